package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.CopyBuffer;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;

/**
 * <p>Writes sectors to the disk from a copy buffer or a byte array; Result() is a
 * SCSIResultWithData.</p>
 */
public final class ScsiWriteSectorsCommand extends ATADiskCommand {

    private CopyBuffer __CopyBuffer;
    private byte[] __Data;
    private long __LBA;
    private int __LBCount;
    private int __BytesPerLB;
    private ByteBuffer __WrittenData;

    public ScsiWriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB) {
        super(device);
        Set(copyBuffer, LUN, LBA, LBCount, control, bytesPerLB);
    }

    public ScsiWriteSectorsCommand(ATADisk device, byte[] data, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB) {
        this(device, (CopyBuffer) null, LUN, LBA, LBCount, control, bytesPerLB);
        __Data = data;
    }

    public void Set(CopyBuffer copyBuffer, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB) {
        this.__CopyBuffer = copyBuffer;
        this.__LBA = LBA;
        this.__LBCount = LBCount;
        this.__BytesPerLB = bytesPerLB;
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        __WrittenData = null;
        __IsNew = true;
    }

    public long LBA() {
        return __LBA;
    }

    public int LBCount() {
        return __LBCount;
    }

    public int BytesPerLB() {
        return __BytesPerLB;
    }

    public CopyBuffer CopyBuffer() {
        return __CopyBuffer;
    }

    /**
     * <p>The bytes handed to the disk by the last run, from position 0 to the written size; null
     * before a run.</p>
     */
    public ByteBuffer WrittenData() {
        return __WrittenData;
    }

    /**
     * <p>Data already in a direct buffer is written from there; a byte array is first copied into
     * this thread's direct buffer.</p>
     */
    @Override
    public void run() {
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        try {
            int size = __LBCount * __BytesPerLB;
            ByteBuffer byteBuffer;
            if (__CopyBuffer != null && (__CopyBuffer.IsStaticByteBuffer() || __Disk.IsInByteBufferUsageMode())) {
                byteBuffer = __CopyBuffer.ByteBuffer();
            }
            else {
                byteBuffer = GetByteBuffer();
                byteBuffer.clear();
                byteBuffer.put(__CopyBuffer != null ? __CopyBuffer.ByteData() : __Data, 0, size);
            }

            int deviceId = OpenDevice(false, true);
            __Disk.Channel().TurnOnIRQ();
            int bytesWritten;
            try {
                bytesWritten = __Disk.ScsiWrite(deviceId, true, byteBuffer, __LBA, __LBCount, __BytesPerLB);
            }
            finally {
                CloseDevice(deviceId);
            }
            SCSIResult scsiResult = DetermineSCSIResult(bytesWritten, 0);
            if (bytesWritten < 0) {
                EmulateErrorRegister(bytesWritten);
                SetErrorStatus();
                bytesWritten = 0;
            }
            __WrittenData = byteBuffer.duplicate().clear().limit(size);
            this.__Result = new SCSIResultWithData(scsiResult, bytesWritten);
        }
        catch (Exception e) {
            TalvodorLogger.WriteError(e);
            this.__Result = new SCSIResultWithData(e);
        }
    }
}
