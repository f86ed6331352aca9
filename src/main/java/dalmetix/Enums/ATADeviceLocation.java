package dalmetix.Enums;

/**
 * Drive position on a channel; the ordinal is the slave bit of the device register.
 */
public enum ATADeviceLocation
{
    /**
     * Keep this order: dlMaster must stay ordinal 0 for the slave bit.
     */
    dlMaster,
    dlSlave
}
