package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;

import talvodor.Common.Helper;

/**
 * Base for a drive on an ATAChannel. Register access and waits go through the channel using this
 * drive's location.
 */
public abstract class ATADevice
{

    private final static short MAX_VERIFY_28_SECTOR_COUNT = 256;
    private final static int VERIFY_TIMEOUT = 10000;

    /*New methods*/
    abstract boolean IsRegisteredInOS();

    abstract void Uninstall();

    abstract void InitializeDiskToDiskCopying(String unreadableSectorPattern, boolean calculateHash, HashType hashType);

    abstract byte[] StopDiskToDiskCopying();

    abstract void UpdateChecksumCalculationState(byte[] newState);

    abstract byte[] GetChecksumCalculationState();

    abstract SCSIWritingResultSet FlushDiskToDiskCopyModeState();

    /**
     * Replaces the cached identify data. Sector count and LBA48 support are read from this array,
     * so callers see the new values at once.
     */
    void UpdateIdentifyData(byte[] newIdentifyData)
    {
        if (newIdentifyData == null)
        {
            throw new IllegalArgumentException("identifyData");
        }
        __IdentifyData = newIdentifyData;
    }
    
    /*Constructor*/
    public ATADevice(ATAChannel channel,
            ATADeviceLocation location,
            int OSDeviceId, byte[] identifyData)
    {
        if (identifyData == null)
        {
            throw new IllegalArgumentException("identifyData");
        }
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        if (channel == null)
        {
            throw new IllegalArgumentException("channel");
        }
        __Channel = channel;
        __Location = location;
        __OSDeviceId = OSDeviceId;
        __IdentifyData = identifyData;
    }
    /*Members*/
    protected ATAChannel __Channel;
    protected ATADeviceLocation __Location;
    protected int __OSDeviceId;
    protected byte[] __IdentifyData;

    //Function

    public ATADeviceLocation Location()
    {
        return __Location;
    }

    public ATAChannel Channel()
    {
        return __Channel;
    }

    public byte[] IdentifyData()
    {
        return __IdentifyData;
    }

    public int OSDeviceId()
    {
        return __OSDeviceId;
    }

    public void UnregisterIfAvailable()
    {
    }

    public void RegisterIfNotAvailable()
    {
    }

    /*function ReadStatusImmediate():ATAStatus;
     Reads Status register directly from drive
     */
    public ATAStatus ReadStatusImmediate()
    {
        return __Channel.ReadStatusImmediate(__Location);
    }

    /*function ReadStatus():ATAStatus;
     Reads status and takes error flags into account
     */
    public ATAStatus ReadStatus()
    {
        return __Channel.ReadStatus(__Location);
    }

    public ATAResult WaitRDY(int Milliseconds)
    {
        return __Channel.WaitRDY(__Location, Milliseconds);
    }

    public void AbortCurrentOperation()
    {
        __Channel.AbortCurrentOperation();
    }

    public void CancelAbortCurrentOperation()
    {
        __Channel.CancelAbortCurrentOperation(__Location);
    }

    abstract void Stop();
    
    abstract boolean IsInDiskToDiskCopyMode();
    
    public String getHashCode()
    {
        return String.format("%s", __OSDeviceId);
    }

    //Checks the 48-bit addressing support bit in identify data
    public boolean LBA48Supported()
    {
        // Byte 167 is the high byte of identify word 83. Bit 2 there (mask 4) is the 48-bit
        // address feature flag.
        int byteNumber = 167;
        // A short or empty identify array means the drive was never identified, so the method
        // throws instead of reporting false.
        if (__IdentifyData.length <= byteNumber)
        {
            throw new UnsupportedOperationException("LBA48Supported() check: Disk was not identified");
        }
        boolean result = ((__IdentifyData[byteNumber] & 4) == 4);
        return result;
    }

    public long SectorCount()
    {
        long result = 0;
        if (LBA48Supported())
        {
            // Bytes 200..207 (words 100..103) hold a little-endian 64-bit sector count. The loop
            // reads from the top byte down and shifts after each byte except the last, so bytes 01
            // 00 .. 00 give 1.
            for (int i = 207; i >= 200; --i)
            {
                if (__IdentifyData.length <= i)
                {
                    throw new UnsupportedOperationException("SectorCount() check: Disk was not identified");
                }
                //Shift over byte and add last byte to results
                result = result + Helper.ToUByte(__IdentifyData[i]);
                if (i > 200)
                {
                    result = result << 8;
                }
            }
        }
        else
        {
            // Bytes 120..123 (words 60..61) hold the little-endian 28-bit addressable sector count
            // and are read the same way.
            for (int i = 123; i >= 120; --i)
            {
                if (__IdentifyData.length <= i)
                {
                    throw new UnsupportedOperationException("SectorCount() check: Disk was not identified");
                }
                result = result + Helper.ToUByte(__IdentifyData[i]);
                if (i > 120)
                {
                    result = result << 8;
                }
            }
        }
        return result;
    }

    public ATAResultWithData ReadVerify(ATADeviceLocation Location, long LBA, short SectorCount, int Timeout)
    {
        if (Location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ATAResultWithData Result;
        if (!LBA48Supported())
        {
            // A 28-bit command encodes the count in one byte, where 0 means 256, so requests are
            // split into chunks of at most 256. For example, 600 sectors become 256 + 256 + 88.
            short SectorsLeft = SectorCount, SectorsToVerify;
            long StartSector = LBA;
            Result = new ATAResultWithData(ATAResult.ataOk, 0);
            //Split verification by 256 sector range for 28-bit addressing
            while (SectorsLeft > 0)
            {
                SectorsToVerify = ((SectorsLeft > MAX_VERIFY_28_SECTOR_COUNT) ? MAX_VERIFY_28_SECTOR_COUNT : SectorsLeft);
                ATAResultWithData PartialResult = ReadVerifyLBA28(Location, StartSector, SectorsToVerify, Timeout);
                // The first failed chunk is returned as the result, and the chunks after it are
                // not verified.
                if (!PartialResult.AtaResult().equals(ATAResult.ataOk))
                {
                    Result = PartialResult;
                    break;
                }
                // IntegerResult here is the sum of the per-chunk times in microseconds.
                Result.SetIntergerResult(Result.IntegerResult() + PartialResult.IntegerResult());
                SectorsLeft -= SectorsToVerify;
                StartSector += SectorsToVerify;
            }
        }
        else
        {
            Result = ReadVerifyLBA48(Location, LBA, SectorCount, Timeout);
        }
        return Result;
    }

    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException
    {
        long start = System.nanoTime();
        // The location argument is ignored. This device's own Location() is always used.
        ATAResultWithData result = ReadVerify(Location(), LBA, LBCount, VERIFY_TIMEOUT);
        long end = System.nanoTime();
        // Elapsed time is converted from nanoseconds to microseconds, so 2,500,000 ns becomes
        // 2500.
        int time = (int) ((end - start) / 1000);
        result.SetLongResult(time);                                   
        return result;
    }

    /**
     * The 48-bit form needs each register written twice, high bytes first and then low bytes. Only
     * the second ProcessATACommand call carries the command byte.
     */
    private ATAResultWithData ReadVerifyLBA48(ATADeviceLocation Location, long LBA, short SectorCount, int Timeout)
    {
        ATARegisters Regs = new ATARegisters();
        /*High-order bytes are written first, then low-order bytes together with the command*/
        Regs.Set(IDERegister.ir2, (byte) (SectorCount >> 8));
        Regs.Set(IDERegister.ir3, (byte) (LBA >> 24 & 0xFF));
        Regs.Set(IDERegister.ir4, (byte) (LBA >> 32 & 0xFF));
        Regs.Set(IDERegister.ir5, (byte) (LBA >> 40 & 0xFF));
        // 0xE0 sets the LBA mode bit and the two fixed bits. The location ordinal sets bit 4, so
        // master gives 0xE0 and slave gives 0xF0.
        byte ir6Value = (byte) (Location.ordinal() << 4 | 0xE0);
        Regs.Set(IDERegister.ir6, ir6Value);
        int DataTransmitted = 0;
        byte[] EmptyBuffer = new byte[0];
        ATAResultWithData R = __Channel.ProcessATACommand(Regs, EmptyBuffer, DataDirection.ddNone, Timeout, DataTransmitted);
        Regs.Set(IDERegister.ir2, (byte) (SectorCount & 0xFF));
        Regs.Set(IDERegister.ir3, (byte) (LBA & 0xFF));
        Regs.Set(IDERegister.ir4, (byte) (LBA >> 8 & 0xFF));
        Regs.Set(IDERegister.ir5, (byte) (LBA >> 16 & 0xFF));
        ir6Value = (byte) (Location.ordinal() << 4 | 0xE0);
        Regs.Set(IDERegister.ir6, ir6Value);
        //Read verify sectors ext command
        Regs.Set(IDERegister.ir7, (byte) 66);
        long start = System.nanoTime();
        // The first call's result is overwritten. Only the result of the command write is
        // returned, with IntegerResult set to microseconds.
        R = __Channel.ProcessATACommand(Regs, EmptyBuffer, DataDirection.ddNone, Timeout, DataTransmitted);
        long end = System.nanoTime();
        int time = (int) ((end - start) / 1000);
        R.SetIntergerResult(time);                                   
        return R;
    }

    private ATAResultWithData ReadVerifyLBA28(ATADeviceLocation Location, long LBA, short SectorCount, int Timeout)
    {
        ATARegisters Regs = new ATARegisters();
        Regs.Set(IDERegister.ir2, (byte) (SectorCount & 0xFF));
        Regs.Set(IDERegister.ir3, (byte) (LBA & 0xFF));
        Regs.Set(IDERegister.ir4, (byte) (LBA >> 8 & 0xFF));
        Regs.Set(IDERegister.ir5, (byte) (LBA >> 16 & 0xFF));
        // The low 4 bits carry LBA bits 24..27, so an LBA of 0x0ABCDEF with the master drive gives
        // 0xE0.
        byte ir6Value = (byte) (LBA >> 24 & 0x0F | Location.ordinal() << 4 | 0xE0);
        Regs.Set(IDERegister.ir6, ir6Value);
        //Read verify sectors command
        Regs.Set(IDERegister.ir7, (byte) 64);

        int DataTransmitted = 0;
        byte[] EmptyBuffer = new byte[0];
        long start = System.nanoTime();
        ATAResultWithData R = __Channel.ProcessATACommand(Regs, EmptyBuffer, DataDirection.ddNone, Timeout, DataTransmitted);
        long end = System.nanoTime();
        int time = (int) ((end - start) / 1000);
        R.SetIntergerResult(time);                       
        return R;
    }

}
