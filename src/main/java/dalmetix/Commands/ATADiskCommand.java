/*
 * Abstract base for disk commands: each instance holds the target disk, a timeout preset to
 * DEFAULT_COMMAND_TIMEOUT, a start time and a new flag. Subclasses open a device handle through
 * OpenDevice, run their operation and release it with CloseDevice, reporting errors by writing
 * error and status values to the disk's channel. Working buffers of 2 MB are handed out per thread
 * from static maps, except that threads named by THREAD_THAT_USES_COMMON_BUFFERS all share one
 * static pair. The base run always throws, so each subclass must override it.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.Constants;
import dalmetix.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.util.Hashtable;

 public abstract class ATADiskCommand extends CommandBase {
  
    /**
     * This is the only thread that uses buffers, shared between all classes.
     */
    public static String THREAD_THAT_USES_COMMON_BUFFERS = "THREAD_THAT_USES_COMMON_BUFFERS"; 
    /**
     * Assigned to every new command by the constructor; SetTimeout replaces it per instance.
     */
    private static int DEFAULT_COMMAND_TIMEOUT = 600000;
    
    protected ATADisk __Disk;
    protected boolean __IsNew;
        
    protected int __Timeout;
    protected long __StartTime;
    
    /**
     * Keyed by the Thread object itself, and an entry stays until RemoveBuffers is called for that
     * thread.
     */
    protected static final Hashtable<Thread, byte[]> __ThreadToArrayBufferMap = new Hashtable<Thread, byte[]>();
    protected static final Hashtable<Thread, ByteBuffer> __ThreadToByteBufferMap = new Hashtable<Thread, ByteBuffer>();
    
    /**
     * Returned to every thread whose name equals THREAD_THAT_USES_COMMON_BUFFERS, so such threads
     * all write into the same array.
     */
    protected static byte[] __CommonArrayBuffer = new byte[2097152]; // 2MB
   
    protected static ByteBuffer __CommonByteBuffer = ByteBuffer.allocateDirect(2097152);
    
    public ATADiskCommand(ATADisk device) {
        if(device == null) {
            throw new IllegalArgumentException("device");
        }
        
        this.__Disk = device;        
        this.__Timeout = DEFAULT_COMMAND_TIMEOUT;
        this.__StartTime = 0;
    }
     
    /**
     * Any negative operation result gives scsiError; zero or positive gives scsiOk, e.g. -1 gives
     * scsiError and 512 gives scsiOk.
     */
    protected SCSIResult DetermineSCSIResult(int operationResult, long time) {
        SCSIResult result = SCSIResult.scsiOk;
        
        if(operationResult < 0) {
            result = SCSIResult.scsiError;
        } 
            
        return result;
    }
    
    /**
     * Open scsi device
     * @param readMode
     * @param writeMode
     * @return valid scsi device id; throws if the device cannot be opened
     */
    protected int OpenDevice(boolean readMode, boolean writeMode) {
        int deviceId = __Disk.OpenDevice(readMode, writeMode);
        // The disk reports failure as -1, which becomes an exception here, so callers never
        // receive -1 as a handle.
        if(deviceId == -1) {
            throw new UnsupportedOperationException("Open device error: sd" + __Disk.DeviceLetter());
        }
        return deviceId;
    }
    
    protected void CloseDevice(int deviceId) {
        __Disk.Close(deviceId);
    }
    
    protected ByteBuffer GetByteBuffer()
    {
        Thread currentThread = Thread.currentThread();
        
        // The name test comes before the map lookup, so the common-buffer thread never gets its
        // own map entry.
        if(currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) {
            return __CommonByteBuffer;
        }
        
        ByteBuffer result = __ThreadToByteBufferMap.get(currentThread);
        
        if(result == null) {
            // Allocated on a thread's first call and reused on each later call from the same
            // thread.
            result = ByteBuffer.allocateDirect(2097152);
            __ThreadToByteBufferMap.put(currentThread, result);
        }
        
        return result;  
    }
    
    protected byte[] GetArrayBuffer() {
        Thread currentThread = Thread.currentThread();
        
        if(currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) {
            return __CommonArrayBuffer;
        }
        
        byte[] result = __ThreadToArrayBufferMap.get(currentThread);
        
        if(result == null) {
            result = new byte[2097152];
            __ThreadToArrayBufferMap.put(currentThread, result);
        }
        
        return result;
    }
    
    protected void EmulateErrorRegister(int scsiCommandResult) {
         // Abort and other codes map to their own register values, and any unrecognised code
         // writes 0.
         if(scsiCommandResult == Constants.SCSI_ABRT_ERROR_CODE) {
            __Disk.Channel().EmulateError((byte)0x04); 
        } else if (scsiCommandResult == Constants.SCSI_UNC_ERROR_CODE) {
            __Disk.Channel().EmulateError((byte)0x40); 
        } else if (scsiCommandResult == Constants.SCSI_OTHER_ERROR_CODE) {
            __Disk.Channel().EmulateError((byte)0x40);
        } else {
            __Disk.Channel().EmulateError((byte)0);
        }
    }

    protected void SetErrorStatus() {
        __Disk.Channel().EmulateStatus((byte)1);
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("Implement in child classes.");
    }
        
    public boolean IsNew() {
        return __IsNew;
    }
    
    public void MakeOld(){
        this.__IsNew = false;
    }
    
    /**
     * Until called, the static maps keep both 2 MB buffers of the thread reachable.
     */
    public static void RemoveBuffers(Thread thread) {
        __ThreadToArrayBufferMap.remove(thread);
        __ThreadToByteBufferMap.remove(thread);
    }
           
    public int Timeout() {
        return __Timeout;        
    }
    
    public void SetTimeout(int timeout) {
        this.__Timeout = timeout;
    }
    
    public static long CalculateCommandTime(long startTime) {
        // Converts elapsed nanoseconds to microseconds, e.g. 5,000,000 ns gives 5000; startTime
        // must come from System.nanoTime.
        return (System.nanoTime() - startTime) / 1000;
    }
}
