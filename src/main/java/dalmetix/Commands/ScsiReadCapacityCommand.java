package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;

/**
 * <p>Sends SCSI read capacity command to specified device.</p>
 */
public final class ScsiReadCapacityCommand extends ATADiskCommand {
    
    private static final int SCSI_READ_CAPACITY_RESPONSE_LENGTH = 8;

    private byte __LUN;
    private byte __Control;
    private long __LBA;

    public ScsiReadCapacityCommand(ATADisk device, byte LUN, byte control, long LBA) {
        super(device);
        __Result = new SCSIResultWithData(SCSIResult.scsiError,0);
        this.__LUN = LUN;
        this.__LBA = LBA;
        this.__Control = control;
    }
             
    /**
     * <p>Sends SCSI read capacity command and stores the result of operation.</p>
     */
    @Override
    public void run() {
        __Result = new SCSIResultWithData(SCSIResult.scsiError,0);
        try {            
            int deviceId = OpenDevice(true, false);
            __Disk.Channel().TurnOnIRQ();
            // A null response means the command failed, and the preset scsiError result is kept.
            ByteBuffer jniResult = __Disk.ScsiReadCapacity(deviceId, __LUN, __Control, __LBA);
            CloseDevice(deviceId);
                                 
            if (jniResult == null) {
                return;
            }
            
            // In the standard READ CAPACITY(10) response, bytes 0..3 hold the last LBA and bytes
            // 4..7 hold the block length, both big-endian.
            byte[] lbaBytes = new byte[4];
            for(int i = 0; i < SCSI_READ_CAPACITY_RESPONSE_LENGTH / 2; i ++)
            {
                // take bytes 0..3 of the response, turned into ConvertToInt's little-endian order
                lbaBytes[3 - i] = jniResult.get(i);
            }
            
            int lastLBA = Helper.ConvertToInt(lbaBytes);
            jniResult = null;
            // lbaBytes always has length 4, so this condition always yields scsiOk.
            SCSIResult scsiResult = lbaBytes.length == 0 ? SCSIResult.scsiError : SCSIResult.scsiOk;

            // Uses the (SCSIResult, int bytesProcessed) constructor, so the converted value is
            // stored as bytes processed.
            this.__Result = new SCSIResultWithData(scsiResult, lastLBA);
        }
        catch (Exception e) {
            TalvodorLogger.WriteError(e);
            this.__Result = new SCSIResultWithData(e);
        }      
    }
}
