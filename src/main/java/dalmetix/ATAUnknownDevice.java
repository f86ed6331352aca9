package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.HashType;

/**
 * The slot of a channel where no disk has been identified: it has no identify data, no OS device
 * and no threads, so there is nothing to stop, uninstall or copy.
 */
public class ATAUnknownDevice extends ATADevice
{
    private static final String NO_DISK_MESSAGE = "No disk is identified in this slot";

    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId)
    {
        super(channel, location, osDeviceId, new byte[0]);
    }

    @Override
    boolean IsRegisteredInOS()
    {
        return false;
    }

    @Override
    void Uninstall()
    {
        // Nothing was installed for an empty slot.
    }

    @Override
    void Stop()
    {
        // An empty slot runs no threads.
    }

    @Override
    boolean IsInDiskToDiskCopyMode()
    {
        return false;
    }

    @Override
    void InitializeDiskToDiskCopying(String unreadableSectorPattern, boolean calculateHash, HashType hashType)
    {
        throw new UnsupportedOperationException(NO_DISK_MESSAGE);
    }

    @Override
    byte[] StopDiskToDiskCopying()
    {
        throw new UnsupportedOperationException(NO_DISK_MESSAGE);
    }

    @Override
    void UpdateChecksumCalculationState(byte[] newState)
    {
        throw new UnsupportedOperationException(NO_DISK_MESSAGE);
    }

    @Override
    byte[] GetChecksumCalculationState()
    {
        throw new UnsupportedOperationException(NO_DISK_MESSAGE);
    }

    @Override
    SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        throw new UnsupportedOperationException(NO_DISK_MESSAGE);
    }
}
