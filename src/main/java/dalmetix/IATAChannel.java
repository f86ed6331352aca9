package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;

/**
 * Register-level access to an ATA channel: what a channel offers and what DrivesMediator passes on
 * to the current device's channel.
 */
public interface IATAChannel
{
    /**
     * location picks master or slave. Its ordinal is the device register's slave bit.
     */
    ATAStatus GetStatusForMonitor(ATADeviceLocation location);

    ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout);

    ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSize);

    byte ReadB(IDERegister reg);

    ATAResultWithData ReadSectorDirect();

    ATAStatus ReadStatus(ATADeviceLocation location);

    ATAStatus ReadStatusImmediate(ATADeviceLocation location);

    short ReadW(IDERegister reg, ATADeviceLocation location);

    void Reset(ATADeviceLocation location);

    /**
     * The ordinal of reg is the offset from the channel's base port. irAlt is the alternate status
     * / device control register.
     */
    void WriteB(IDERegister reg, byte value);

    int WriteSectorDirect(byte[] data);

    void WriteW(IDERegister reg, short value);
}
