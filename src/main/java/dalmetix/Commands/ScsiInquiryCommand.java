/*
 * Sends a SCSI INQUIRY with the given LUN, page code, allocation length and control byte to the
 * disk and keeps the outcome in __Result. The result is scsiError until the response arrives, then
 * holds the returned bytes and their count, or the exception thrown.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;

/**
 * <p>Sends SCSI inquiry command to specified device</p>
 */
public final class ScsiInquiryCommand extends ATADiskCommand{

    private byte __LUN;
    private byte __PageCode;
    private short __AllocationLength;
    private byte __Control;
    
    public ScsiInquiryCommand(ATADisk device, byte LUN, byte pageCode, short allocationLength, byte control) {
        super(device);
        // Preset so that reading the result before run gives scsiError.
        __Result = new SCSIResultWithData(SCSIResult.scsiError,0);
        this.__LUN = LUN;
        this.__PageCode = pageCode;
        this.__AllocationLength = allocationLength;        
        this.__Control = control;
    }
    
    /**
     * <p>Sends SCSI inquiry command to specified device and gets the result of operation</p>
     */
    @Override
    public void run() {
        // Reset on each run so that a null response leaves scsiError rather than an earlier
        // outcome.
        __Result = new SCSIResultWithData(SCSIResult.scsiError,0);
        try {
            int deviceId = OpenDevice(true, false);
            __Disk.Channel().TurnOnIRQ();
            
            ByteBuffer jniResult = __Disk.ScsiInquiry(deviceId, __LUN, __PageCode, __AllocationLength, __Control);
            // Closed before the null check so the early return does not leave the handle open.
            CloseDevice(deviceId);
            if(jniResult == null) {
                return;
            }
            
            // The bytes processed equal the length of the copied response.
            byte[] data = Helper.GetBytesFromByteBuffer(jniResult);         
            this.__Result = new SCSIResultWithData(SCSIResult.scsiOk,data,data.length);
            jniResult = null;
            __Disk.Close(deviceId);
        }
        catch (Exception e) {
            // Also catches the exception OpenDevice throws when the device cannot be opened.
            TalvodorLogger.WriteError(e);
            this.__Result = new SCSIResultWithData(e);
        }        
    }
}
