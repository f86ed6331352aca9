package dalmetix.Enums;

/**
 * Outcome codes for SCSI operations; the last two separate a missing source or target power from a
 * plain error.
 */
public enum SCSIResult
{
    scsiOk,
    scsiError,
    scsiTimeout,
    scsiLinuxDeviceDisabled,
    /* Source device is power off*/
    sourcePowerOff,
    /* Target device is power off*/
    targetPowerOff,
}
