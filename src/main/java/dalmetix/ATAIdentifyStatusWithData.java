package dalmetix;

import dalmetix.Enums.ATAIdentifyStatus;

/**
 * The outcome of IDENTIFY DEVICE with the identify data read.
 */
public class ATAIdentifyStatusWithData
{
    private final ATAIdentifyStatus __Status;
    private final byte[] __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
    {
        if (status == null)
        {
            throw new IllegalArgumentException("status");
        }
        if (deviceInfo == null)
        {
            throw new IllegalArgumentException("deviceInfo");
        }
        __Status = status;
        __DeviceInfo = deviceInfo;
    }

    public ATAIdentifyStatus Status()
    {
        return __Status;
    }

    public byte[] DeviceInfo()
    {
        return __DeviceInfo;
    }
}
