package dalmetix;

import dalmetix.Commands.ATADiskCommand;
import dalmetix.Commands.ScsiWriteSectorsCommand;
import dalmetix.Enums.HashType;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Writes the disk-to-disk copy blocks of one disk: runs the command set by SetCommand once for
 * each SetWritingAllowed, reports its result to the disk, frees the written copy buffer and feeds
 * the written bytes to the checksum calculator, if one is running.
 */
public class ATADiskWritingThread extends Thread
{
    private final ATADisk __Disk;
    private final Object __Monitor;
    /**
     * The longest time, in milliseconds, that a checksum read waits for a running write.
     */
    private final int __Timeout;
    private final Object __CalculatorLock = new Object();
    private MessageDigest __Calculator;
    private volatile ScsiWriteSectorsCommand __Command;
    private volatile boolean __Stopped;
    private volatile boolean __IsWritingAllowed;

    public ATADiskWritingThread(ATADisk disk, Object monitor, int timeout)
    {
        super("DiskWriting");
        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }
        if (monitor == null)
        {
            throw new IllegalArgumentException("monitor");
        }
        __Disk = disk;
        __Monitor = monitor;
        __Timeout = timeout;
    }

    public void SetCommand(ScsiWriteSectorsCommand command)
    {
        __Command = command;
    }

    public void SetWritingAllowed()
    {
        __IsWritingAllowed = true;
    }

    public boolean IsWritingNow()
    {
        return __IsWritingAllowed;
    }

    /**
     * Setting the allowed flag releases the wait, so that the thread sees the stop and ends.
     */
    public void Stop()
    {
        __Stopped = true;
        __IsWritingAllowed = true;
    }

    /**
     * Drops the command that is set; a write that is running goes on.
     */
    public void Clear()
    {
        __Command = null;
    }

    public void CreateCalculator(HashType hashType)
    {
        if (!HashType.htMD5.equals(hashType))
        {
            throw new UnsupportedOperationException(String.valueOf(hashType));
        }
        try
        {
            synchronized (__CalculatorLock)
            {
                __Calculator = MessageDigest.getInstance("MD5");
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    public boolean IsChecksumBeingCalculated()
    {
        synchronized (__CalculatorLock)
        {
            return __Calculator != null;
        }
    }

    public void UpdateHashCalculation(ScsiWriteSectorsCommand command)
    {
        ByteBuffer written = command.WrittenData();
        if (written == null)
        {
            return;
        }
        synchronized (__CalculatorLock)
        {
            if (__Calculator != null)
            {
                __Calculator.update(written.duplicate());
            }
        }
    }

    public void UpdateChecksumCalculationState(byte[] newState)
    {
        synchronized (__CalculatorLock)
        {
            if (__Calculator == null)
            {
                throw new UnsupportedOperationException("Checksum is not being calculated");
            }
            __Calculator.update(newState);
        }
    }

    /**
     * The digest of all written so far: a running write is waited for, and the calculation goes
     * on. An empty array when no checksum is calculated.
     */
    public byte[] GetChecksum()
    {
        long start = System.currentTimeMillis();
        while (__IsWritingAllowed && !__Stopped && System.currentTimeMillis() - start < __Timeout)
        {
            Helper.ThreadSleep(1);
        }
        synchronized (__CalculatorLock)
        {
            if (__Calculator == null)
            {
                return new byte[0];
            }
            try
            {
                return ((MessageDigest) __Calculator.clone()).digest();
            }
            catch (CloneNotSupportedException e)
            {
                throw new UnsupportedOperationException(e.getMessage());
            }
        }
    }

    public void StopChecksumCalculator()
    {
        synchronized (__CalculatorLock)
        {
            __Calculator = null;
        }
    }

    private void WaitMonitor() throws InterruptedException
    {
        synchronized (__Monitor)
        {
            while (!__IsWritingAllowed)
            {
                __Monitor.wait();
            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            while (!__Stopped)
            {
                try
                {
                    WaitMonitor();
                }
                catch (InterruptedException ex)
                {
                    return;
                }
                ScsiWriteSectorsCommand command = __Command;
                try
                {
                    if (__Stopped || command == null || !command.IsNew())
                    {
                        continue;
                    }
                    command.run();
                    UpdateHashCalculation(command);
                    __Disk.AddWrittenSectorToCache((SCSIResultWithData) command.Result(), command.LBA());
                    if (command.CopyBuffer() != null)
                    {
                        ATADisk.CopyBufferManager().Free(command.CopyBuffer());
                    }
                }
                catch (Exception e)
                {
                    TalvodorLogger.WriteError(e);
                }
                finally
                {
                    if (command != null)
                    {
                        command.MakeOld();
                    }
                    __IsWritingAllowed = false;
                }
            }
        }
        finally
        {
            ATADiskCommand.RemoveBuffers(this);
        }
    }
}
