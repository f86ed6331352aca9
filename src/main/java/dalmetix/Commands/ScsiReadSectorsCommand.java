package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.CopyBuffer;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.CopyBufferAllocationException;
import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <p>Reads sectors of the disk into a copy buffer, which it leaves as Result(): the data stays
 * in the buffer's ByteBuffer when the disk is in byte-buffer usage mode, otherwise it is copied
 * to the buffer's byte array and into the result.</p>
 */
public final class ScsiReadSectorsCommand extends ATADiskCommand {

    private long __LBA;
    private int __LBCount;
    private int __BytesPerLB;
    private IOMode __IOMode;

    public ScsiReadSectorsCommand(ATADisk device, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB, IOMode ioMode) {
        super(device);
        Set(LUN, LBA, LBCount, control, bytesPerLB, ioMode, Timeout());
    }

    public ScsiReadSectorsCommand(ATADisk device, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB, IOMode ioMode, int timeout) {
        super(device);
        Set(LUN, LBA, LBCount, control, bytesPerLB, ioMode, timeout);
    }

    public void Set(byte LUN, long LBA, int LBCount, byte control, int bytesPerLB, IOMode ioMode, int timeout) {
        this.__LBA = LBA;
        this.__LBCount = LBCount;
        this.__BytesPerLB = bytesPerLB;
        this.__IOMode = ioMode;
        SetTimeout(timeout);
        __Result = null;
        __IsNew = true;
    }

    public long LBA() {
        return __LBA;
    }

    public int LBCount() {
        return __LBCount;
    }

    /**
     * <p>Reads the sectors; without a free copy buffer there is no result and the run throws.</p>
     */
    @Override
    public void run() {
        CopyBuffer buffer;
        try {
            buffer = ATADisk.CopyBufferManager().Allocate();
        }
        catch (CopyBufferAllocationException e) {
            TalvodorLogger.WriteCritical(e);
            __Result = null;
            throw new UnsupportedOperationException(e.getMessage());
        }
        __Result = buffer;
        try {
            int deviceId = OpenDevice(true, false);
            __Disk.Channel().TurnOnIRQ();
            ByteBuffer byteBuffer = buffer.ByteBuffer();
            byteBuffer.clear();
            int bytesRead;
            try {
                bytesRead = __Disk.ScsiRead(byteBuffer, deviceId, IOMode.DMA.equals(__IOMode), __LBA, __LBCount, __BytesPerLB);
            }
            finally {
                CloseDevice(deviceId);
            }
            SCSIResult scsiResult = DetermineSCSIResult(bytesRead, 0);
            if (bytesRead < 0) {
                EmulateErrorRegister(bytesRead);
                SetErrorStatus();
                bytesRead = 0;
            }
            boolean isInByteBuffer = __Disk.IsInByteBufferUsageMode();
            byte[] data = new byte[0];
            if (!isInByteBuffer) {
                byteBuffer.get(buffer.ByteData(), 0, bytesRead);
                data = Arrays.copyOf(buffer.ByteData(), bytesRead);
            }
            buffer.SetStaticByteBuffer(isInByteBuffer);
            buffer.Fill(new SCSIResultWithData(scsiResult, data, bytesRead), bytesRead);
        }
        catch (Exception e) {
            TalvodorLogger.WriteError(e);
            buffer.Fill(new SCSIResultWithData(e), 0);
        }
    }
}
