/*
 * Drives one ATA disk that Linux exposes as a SCSI block device. It finds the sd letter through
 * sysfs, registers or deletes the device with shell commands, and runs native SCSI inquiry,
 * capacity, read and write calls. Commands that must be watched run on a short-lived daemon
 * thread, and the caller polls channel power and interrupts that thread on power loss or abort.
 * For disk-to-disk copying, a read-ahead thread fills the reading cache with the planned next
 * block, read results are queued in the static __SectorsToWrite table, and WriteSectors hands each
 * block to a writing thread through a monitor, optionally feeding a hash. One CopyBufferManager is
 * shared by all disks, so buffers go back to it when their block is consumed or the caches are
 * cleared.
 */
package dalmetix;

import dalmetix.Commands.ATADiskCommand;
import dalmetix.Commands.ScsiInquiryCommand;
import dalmetix.Commands.ScsiReadCapacityCommand;
import dalmetix.Commands.ScsiReadSectorsCommand;
import dalmetix.Commands.ScsiWriteSectorsCommand;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.GPIO.GPIOMediator;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CopyBufferAllocationException;
import talvodor.Common.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class ATADisk extends ATADevice implements ISCSI
{

    /**
     * Pause passed to Helper.ThreadSleep at the end of UnregisterInOS, taken while the channel's
     * Linux operation lock is still held.
     */
    protected static final int DEVICE_REGISTRATION_DELAY = 1500;
    
    /**
     * Formatted with the OS device id and the master or slave suffix, e.g.
     * /sys/class/scsi_device/2:0:0:0/device/delete for OS device 2 as master; writing 1 to that
     * sysfs file makes Linux drop the SCSI device.
     */
    protected static final String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";
    /**
     * Writing "0 0 0" to a host's scan file asks Linux to rescan channel 0, target 0, LUN 0 of
     * that host; for OS device id 2 the path is /sys/class/scsi_host/host2/scan.
     */
    private static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected static final String BASH_COMMAND = "/bin/bash";
    protected static final String BASH_COMMAND_OPTION = "-c";
    /**
     * Paths are joined as prefix + OS device id + suffix, e.g. /sys/class/scsi_device/3:0:0:0 for
     * a master and 3:0:1:0 for a slave on OS device 3.
     */
    protected static final String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";
    protected static final String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";
    protected static final String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";
    public static final String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";
    protected static final String SCSI_DEVICE_SUBDIRECTORY = "/device";
    protected static final String SCSI_DEVICE_BLOCK_SUBDIRECTORY = "/device/block";
    /**
     * Entry prefix found in the /device folder on the CentOS layout; the drive letter is the
     * character right after it, as in block:sdb.
     */
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:sd";    
    /**
     * Marks that the drive letter is not known yet; OpenDevice, IsRegisteredInOS and
     * RegisterIfNotAvailable look it up again when they see this value.
     */
    protected static final char NO_DEVICE_LETTER = '-';
    /**
     * Timeout handed to both worker threads, to reused reading commands and to ReadSectors.
     */
    private static final int DEFAULT_TIMEOUT = 20000;
    /**
     * Per-disk lock that serializes the power check and the abort handling in
     * InterruptThreadIfAborted.
     */
    private final Object __LockObject;
    /**
     * Static, so opening and closing devices is serialized across every disk, not only within one
     * disk.
     */
    private static final Object __OpenCloseDeviceLockObject = new Object();
    
    /**
     * Blocks filled by ReadInCacheThread, keyed by LBA and count; every access synchronizes on the
     * map itself.
     */
    private final HashMap<BlockOfSectors, CopyBuffer> __ReadingCache;
    
    /**
     * Read results waiting to be written in disk-to-disk mode; static, so all disk instances share
     * one table, and each Hashtable call is synchronized on its own.
     */
    protected static final Hashtable<BlockOfSectors, CopyBuffer> __SectorsToWrite = new Hashtable<BlockOfSectors, CopyBuffer>();
    /**
     * Results of finished writes, added by AddWrittenSectorToCache and drained by
     * FlushDiskToDiskCopyModeState under this list's monitor.
     */
    private final ArrayList<SCSIResultWithData> __WritingCache;
    protected String __DeviceBlockFolder; 
    protected char __DeviceLetter;
    /**
     * Text written into unreadable sectors before they are copied; an empty string turns the
     * filling off (see MustUnreadableSectorsBeWritten).
     */
    protected String __UnreadableSectorsPattern;
    /**
     * When true, read results are queued in __SectorsToWrite for the writing thread instead of
     * being held in __ReadBufferToBeSent.
     */
    protected boolean __DiskToDiskCopyMode;
    private ReadInCacheThread __ReadInCacheThread;
    private ATADiskWritingThread __WritingThread;
    /**
     * The single reading command reused for every read-ahead; its IsNew flag tells the thread
     * there is work, and MakeOld clears it after one run.
     */
    private ScsiReadSectorsCommand __PlannedCacheReadCommand;
    /**
     * ReadInCacheThread waits on this monitor until reading is allowed; PerformReadingInCache,
     * RestartThreads and Stop notify it after setting the flag.
     */
    private final Object __ReadInCacheMonitor;
    private final Object __WritingMonitor;
    /**
     * Buffer and LBA of the last block handed to the writing thread, so a copy-mode WriteSectors
     * call whose block is missing from __SectorsToWrite can resend it; cleared once
     * AddWrittenSectorToCache sees a full-size result for that LBA.
     */
    private CopyBuffer __LastNotWrittenData;
    private long __LastNotWrittenLBA;
    /**
     * Reused write command; see SetWritingCommand for why it must not change while the writing
     * thread still runs it.
     */
    private ScsiWriteSectorsCommand __WritingCommand;
    /**
     * Only Initialize assigns this field in this class, setting it to -1; DeviceId returns it.
     */
    private int __DeviceId;
    private MediaScanner __MediaScanner;
    /**
     * Static buffer pool shared by all disks, created by the first public constructor that runs.
     */
    protected static CopyBufferManager __CopyBufferManager;
    /**
     * Static buffer last returned to a caller outside copy mode; it is freed when the next read or
     * cache lookup replaces it, whichever disk performs it.
     */
    protected static CopyBuffer __ReadBufferToBeSent;
    public static final boolean ENABLE_BLOCK_LOGGING = false;
    /**
     * Set only while a read runs through RunInThread, so IsDiskReading also covers work done on
     * the common thread and not just the read-ahead thread.
     */
    private boolean __IsReadingUsingCommonThread;
    private boolean __IsWritingUsingCommonThread;
    
    /**
     * Only changed through SetByteBufferUsageMode and ClearByteBufferUsageMode.
     */
    private boolean __IsInByteBufferUsageMode = false;
    
    /**
     * Creates the disk without the reading and writing threads
     */
    protected ATADisk(ATAChannel channel, ATADeviceLocation location,
            int deviceId, byte[] identifyData, boolean notUsedParameter) 
    {
        super(channel, location, deviceId, identifyData);
        __LockObject = new Object();
        
        __ReadingCache = new HashMap<BlockOfSectors, CopyBuffer>();
        __WritingCache = new ArrayList<SCSIResultWithData>();
        __ReadInCacheMonitor = new Object();
        __WritingMonitor = new Object();
        
        // No worker threads are started and no buffer pool is created here, so __ReadInCacheThread
        // and __WritingThread stay null and the pool exists only if a public constructor ran
        // before.
        Initialize();
    }
    
    public ATADisk(ATAChannel channel, ATADeviceLocation location,
            int deviceId, byte[] identifyData) 
    {
        super(channel, location, deviceId, identifyData);
        // Only the first disk creates the pool; later disks reuse it with the buffer size chosen
        // then.
        CreateCopyBufferManagerIfNotExists(2097152);
        __LockObject = new Object();
        __IsReadingUsingCommonThread = false;
        __IsWritingUsingCommonThread = false;
        // Initialize runs before the caches exist, which works because it only sets the block
        // folder path, the letter, the pattern and the id.
        Initialize();
        
        __ReadingCache = new HashMap<BlockOfSectors, CopyBuffer>();
        __ReadInCacheMonitor = new Object();
        // The read-ahead thread starts at once and clears the reading cache on start, so the cache
        // must be assigned before this call.
        StartReadInCacheThread();
        
        __WritingCache = new ArrayList<SCSIResultWithData>();
        __WritingMonitor = new Object();
        // StartWritingThread also clears the static __SectorsToWrite and calls FreeAll on the pool
        // shared by every disk.
        StartWritingThread();
    }
    
    public native void CloseDevice(int deviceId);
    public native void Test(int Test);
    /**
     * Returns a device id, negative on failure; OpenDevice(boolean, boolean) wraps it with up to
     * 10 attempts.
     */
    public native int OpenDevice(char deviceLetter, boolean readingEnabled, boolean writingEnabled);
    public native ByteBuffer ScsiInquiry(int deviceId,  byte evpd, byte pageCode, short allocationLength, byte control);
    public native int ScsiRead(ByteBuffer byteBuffer, int deviceId,  boolean dma, long LBA, int LBCount, int bytesPerLB);
    public native int ReadPassThrough(ByteBuffer byteBuffer, int deviceId,  boolean dma, boolean EFLBA, long LBA, int LBCount, int bytesPerLB, int timeout);    
    public native ByteBuffer ScsiReadCapacity(int deviceId,  byte reladdr, byte pmi, long LBA);
    public native double ScsiVerify(int deviceId,  boolean dma, byte LUN,long LBA,int LBCount,byte Control);
    public native int ScsiWrite(int deviceId, boolean dma, ByteBuffer data, long LBA, int LBCount, int bytesPerLB);
    public native int ScsiWrite10(int deviceId, boolean dma, byte[] data, byte lun, long LBA, int LBCount, int bytesPerLB);
    public native static boolean CompareByteBuffers(ByteBuffer buffer1,ByteBuffer buffer2,int count1,int count2);
    
    private void Initialize()
    {
        // Builds the block folder path from the OS device id and location; a location other than
        // master or slave makes GetDirectorySuffix throw UnsupportedOperationException.
        SetFedoraDeviceBlockFolder();        
        __DeviceLetter = NO_DEVICE_LETTER;
        // The default pattern "0" is not empty, so unreadable sectors are filled during copying
        // until a caller changes it.
        __UnreadableSectorsPattern = "0";
        __DeviceId = -1;
    }
    
    /**
     * True when a finished write matches the pending last block: same LBA and as many bytes
     * processed as the buffer holds, e.g. LBA 1000 with a 65536-byte buffer needs exactly 65536
     * bytes processed.
     */
    private boolean IsLastNotWrittenBlockWasWritten(long LBA, SCSIResultWithData resultWithData)
    {
        return __LastNotWrittenData != null && __LastNotWrittenLBA == LBA && resultWithData.BytesProcessed() == __LastNotWrittenData.DataSize();
    }
    
    private void StartReadInCacheThread()
    {
        // Forgets cached blocks and the last returned buffer without freeing them one by one, then
        // starts a fresh read-ahead thread just below maximum priority.
        __ReadingCache.clear();
        __ReadBufferToBeSent = null;
        __ReadInCacheThread = new ReadInCacheThread(DEFAULT_TIMEOUT);
        __ReadInCacheThread.setPriority(Thread.MAX_PRIORITY - 1);
        __ReadInCacheThread.start();
    }
    
    /**
     * Reuses one writing command instead of creating a new one for every block
     */
    private void SetWritingCommand(CopyBuffer copyBuffer, byte lun, long LBA, int LBCount, byte control, int bytesPerLB)
    {
        // The first call creates the command and later calls overwrite its fields, so WriteSectors
        // waits until the writing thread stops reporting IsWritingNow before calling this.
        if(__WritingCommand == null)
            __WritingCommand = new ScsiWriteSectorsCommand(this, copyBuffer, lun, LBA, LBCount, control, bytesPerLB);
        else
            __WritingCommand.Set(copyBuffer, lun, LBA, LBCount, control, bytesPerLB);
    }
    
    private void StartWritingThread()
    {
        // Clears the shared write queue and calls FreeAll on the shared pool before starting the
        // new writing thread with the writing monitor and DEFAULT_TIMEOUT.
        __SectorsToWrite.clear();
        __CopyBufferManager.FreeAll();        
        __WritingThread = new ATADiskWritingThread(this, __WritingMonitor, DEFAULT_TIMEOUT);
        __WritingThread.start();
        __WritingThread.setPriority(Thread.MAX_PRIORITY - 1);
    }
    
    protected void SetFedoraDeviceBlockFolder()
    {
        // For OS device 2 as master this yields /sys/class/scsi_device/2:0:0:0/device/block.
        __DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix() + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
    }
    
    
    private void ClearAllCaches()
    {
        // Used when entering or leaving copy mode and on Uninstall; buffers dropped from the maps
        // here are released by the FreeAll at the end.
        __SectorsToWrite.clear();
        synchronized(__ReadingCache)
        {
            __ReadingCache.clear();
        }
        __ReadBufferToBeSent = null;
        synchronized(__WritingCache)
        {
            __WritingCache.clear();
        }
        if(__WritingThread != null)
            __WritingThread.Clear();
        __CopyBufferManager.FreeAll();
    }
    

    protected void InitializeFields()
    {
        // Called after registration so a planned read or a pending last block from before the
        // device was re-registered is not reused.
        __PlannedCacheReadCommand = null;
        __LastNotWrittenData = null;
    }
    

    protected void RestartThreads()
    {
        // Stops each worker, wakes it so it can see the stop flag, waits 200 ms and interrupts it
        // if it is still alive, then starts fresh threads for both.
        __ReadInCacheThread.Stop();
        ATADiskCommand.RemoveBuffers(__ReadInCacheThread);
        try
        {
            synchronized(__ReadInCacheMonitor)
            {
                __ReadInCacheMonitor.notify();
            }
            // Stop also set __IsReadingAllowed, so the notify lets WaitReadInCacheMonitor return
            // and the loop see __Stopped within this pause.
            Thread.sleep(200);            
            if(__ReadInCacheThread.isAlive())
                __ReadInCacheThread.interrupt();
            
            __WritingThread.Stop();
            ATADiskCommand.RemoveBuffers(__WritingThread);
            synchronized(__WritingMonitor)
            {
                __WritingMonitor.notify();
            }
            Thread.sleep(200);            
            if(__WritingThread.isAlive())
                __WritingThread.interrupt();
        }
        catch (InterruptedException e)
        {
            // Whether or not a sleep was interrupted, both threads are started again below.
            TalvodorLogger.WriteError(e);
        }
        StartReadInCacheThread();
        StartWritingThread();
    }

    protected String GetDirectorySuffix()
    {
        String suffix;
        // Master maps to SCSI target 0 and slave to target 1; any other location throws
        // UnsupportedOperationException.
        if(__Location.equals(ATADeviceLocation.dlMaster))
            suffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
        else if(__Location.equals(ATADeviceLocation.dlSlave))
            suffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
        else
            throw new UnsupportedOperationException(__Location.toString());
        return suffix;
    }

    protected String GetCentOsDeviceBlockPath()
    {
        String suffix = GetDirectorySuffix();
        // Same path as the Fedora one but ending at /device, where entries such as block:sdb are
        // listed.
        return SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + suffix + SCSI_DEVICE_SUBDIRECTORY;
    }
    
    /**
     * Looks up the drive letter in the Fedora block folder, then in the CentOS one
     *
     * @param throwException whether to throw when no block folder exists
     * @throws UnsupportedOperationException 
     */
    protected void InitializeDeviceLetter(boolean throwException) throws UnsupportedOperationException
    {
        // Only the Fedora routine is called; it falls back to the CentOS folder by itself.
        InitializeDeviceLetterFedora(throwException);
    }
    
    private boolean IsDiskReading()
    {    	
    	// True while a command runs on the common thread or the read-ahead thread has reading
    	// allowed; && binds tighter than ||, so a null thread only matters when the flag is false.
    	return __IsReadingUsingCommonThread || __ReadInCacheThread != null && __ReadInCacheThread.IsReadingNow();
    }
    
    private boolean IsDiskWriting()
    {
    	return __IsWritingUsingCommonThread || __WritingThread != null && __WritingThread.IsWritingNow();
    }
    
    private void InitializeDeviceLetterFedora(boolean throwException) throws UnsupportedOperationException
    {
        this.SetFedoraDeviceBlockFolder();
        File deviceBlockFolderFile = new File(__DeviceBlockFolder);
        // When the /device/block folder is missing, the /device folder is searched for block:sdX
        // entries instead.
        if(!deviceBlockFolderFile.exists())
        {
            __DeviceBlockFolder = this.GetCentOsDeviceBlockPath();
            deviceBlockFolderFile = new File(__DeviceBlockFolder);
            
            if(!deviceBlockFolderFile.exists())
            {
                // Without throwing, the method returns and leaves the letter unchanged.
                if(throwException)
                    throw new UnsupportedOperationException("Disk is not detected as SCSI-device: '" + 
                        __DeviceBlockFolder + "' doesn't exist");
                else
                    return;
            }

            String[] deviceFiles = deviceBlockFolderFile.list();
            for(String folder : deviceFiles)
            {
                if(folder.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS))
                {
                    // The letter is the character after the prefix, e.g. 'b' from block:sdb; only
                    // the first matching entry is used.
                    __DeviceLetter = folder.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
                    TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                    break;
                }
            }
        }
        else
        {
            // Here an entry named sda gives 'a', and a block:sd entry is accepted as well; the
            // first match wins.
            String[] deviceFiles = deviceBlockFolderFile.list();
            for(String folder : deviceFiles)
            {
                
                if(folder.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX))
                {
                    __DeviceLetter = folder.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX.length());
                    TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                    break;
                }
                else if(folder.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS))
                {
                    __DeviceLetter = folder.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
                    TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                    break;
                }
                
            }
        }
    }
    
    /**
     * Waits until the cache reading is over; on power loss restarts the threads and unregisters the disk
     * @return - true when reading is over, false when the power is lost
     */
    boolean WaitReading()
    {
         // Busy-waits with no sleep of its own; each pass calls GetPowerOnChannel, which pauses
         // briefly while the disk is reading.
         boolean isReading = __ReadInCacheThread.IsReadingNow();
        while(isReading)
        {
            SCSIResult powerResult = GetPowerOnChannel();
            if(powerResult != SCSIResult.scsiOk)
            {
                RestartThreads();
                UnregisterIfAvailable();
                return false;
            }
            
            isReading = __ReadInCacheThread.IsReadingNow();
        }
        
        return true;
    }
    
    /**
     * Waits like {@link #WaitReading()}, but checks the power on every 100th iteration only
     * @return - false when reading is over or the power is lost
     */
    boolean WaitReadingWithRarePowerChecks()
    {
         // Power is checked on passes 0, 100, 200 and so on with a Helper.ThreadSleep(1) between
         // passes; the loop exits only when reading is over, so the value returned after it is
         // false.
         boolean isReading = __ReadInCacheThread.IsReadingNow();
         int i = 0;
        while(isReading)
        {
            if(i % 100 == 0)
            {
                SCSIResult powerResult = GetPowerOnChannel();
                if(powerResult != SCSIResult.scsiOk)
                {
                    RestartThreads();
                    UnregisterIfAvailable();
                    return false;
                }
            }
            Helper.ThreadSleep(1);
            isReading = __ReadInCacheThread.IsReadingNow();
            i++;
        }
        
        return isReading;
    }
    
    private SCSIResult RunInThread(ATADiskCommand command)
    {
        
        // The command runs on a new daemon thread named for the common buffers, and the caller
        // polls until it terminates; each poll checks power and interrupts the thread on power
        // loss or abort.
        Thread thread = new Thread(command, ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS);
        //		Start thread
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();

        // The returned status is the one from the last poll, so it stays scsiOk if the thread ends
        // before the first poll.
        SCSIResult result = SCSIResult.scsiOk;
        while(IsThreadRunning(thread))
            result = InterruptThreadIfAborted(thread);
        
        return result;
    }

    protected CopyBuffer ProcessReadingResult(ScsiReadSectorsCommand command, long LBA, int LBCount, int sectorSize)
    {
        // In copy mode the read buffer is queued for writing; otherwise it replaces
        // __ReadBufferToBeSent and the previous buffer goes back to the pool unless it is the same
        // object.
        CopyBuffer copyBuffer = (CopyBuffer) command.Result();
        if(__DiskToDiskCopyMode)
        {
            AddSectorsToWrite(copyBuffer, LBA, LBCount, sectorSize);
        }
        else
        {
            if(__ReadBufferToBeSent != null && __ReadBufferToBeSent != copyBuffer)
                __CopyBufferManager.Free(__ReadBufferToBeSent);
            __ReadBufferToBeSent = copyBuffer;
        }
        return copyBuffer;
    }
    
    /**
     * 
     * @param LBA
     * @param LBCount
     * @return - block of sectors data if EXISTS, null otherwise 
     */
    private CopyBuffer TryGetSectorsFromCache(long LBA, int LBCount, int sectorSize)
    {
        CopyBuffer copyBuffer = null;
        synchronized(__ReadingCache)
        {
            if(__ReadingCache.isEmpty())
                return null;
            
            BlockOfSectors block = new BlockOfSectors(LBA, LBCount, 0);
            copyBuffer = __ReadingCache.get(block);
            // Outside copy mode the previously returned buffer is freed on every lookup in a
            // non-empty cache, hit or miss.
            if(!__DiskToDiskCopyMode && __ReadBufferToBeSent != null)
            {
                __CopyBufferManager.Free(__ReadBufferToBeSent);
                __ReadBufferToBeSent = null;
            }

            if(copyBuffer != null)
            {
                // A hit is removed from the cache, so each read-ahead block is served only once.
                __ReadingCache.remove(block);
                if(__DiskToDiskCopyMode)
                    AddSectorsToWrite(copyBuffer, LBA, LBCount, sectorSize);
                else 
                    __ReadBufferToBeSent = copyBuffer;
            }
            
            return copyBuffer;
        }
    }
    
    /**
     * Removes the block from the reading cache
     * @param block
     * @return - the cached data of the block, null if absent
     */
    CopyBuffer TakeBlockFromReadCache(BlockOfSectors block)
    {
        // Unlike TryGetSectorsFromCache, the buffer is neither queued for writing nor freed here;
        // the caller now holds it.
        if(block == null)
            throw new IllegalArgumentException("block");
        CopyBuffer cp = null;
        synchronized(__ReadingCache)
        {
            if(__ReadingCache.isEmpty())
                return null;
        
            cp = __ReadingCache.get(block);
            __ReadingCache.remove(block);
            return cp;
        }
    }
    
    void PerformReadingInCache(int timeout)
    {
        // Starts a read-ahead only when the planned command has not run yet; the timeout is set
        // before reading is allowed, then the thread is woken.
        if(__PlannedCacheReadCommand != null && __PlannedCacheReadCommand.IsNew())
        {
            __ReadInCacheThread.SetTimeout(timeout);
            __ReadInCacheThread.SetReadingAllowed();
            synchronized(__ReadInCacheMonitor)
            {
                __ReadInCacheMonitor.notify();
            }
        }
    }
    
    /**
     * Reuses __PlannedCacheReadCommand instead of creating a new reading command every time
     * @param lun
     * @param LBA
     * @param LBCount
     * @param control
     * @param bytesPerLB
     * @param ioMode
     */
    private void SetReadingCommand(byte lun, long LBA, int LBCount, byte control, 
            int bytesPerLB, IOMode ioMode)
    {
        if(__PlannedCacheReadCommand == null)
            __PlannedCacheReadCommand = 
                new ScsiReadSectorsCommand(this, lun, LBA, LBCount, control, bytesPerLB, ioMode);
        else
            __PlannedCacheReadCommand.Set(lun, LBA, LBCount, control, bytesPerLB, 
                    ioMode, DEFAULT_TIMEOUT);
    }
    
    /**
     * Adds the read data to the collection that is to be written
     * <br>Unreadable data is filled with the unreadable sectors pattern if one is set
     * @param copyBuffer 
     */
    protected void AddSectorsToWrite(CopyBuffer copyBuffer, long LBA, int LBCount,
            int sectorSize)
    {
        // A buffer already returned to the pool is not queued.
        if(copyBuffer.IsFree())
            return;
        // Rebuilds the stored result with an empty byte array but the same status, byte count and
        // long result, and puts it back into the buffer.
        SCSIResultWithData result = new SCSIResultWithData(copyBuffer.SCSIResultWithData().SCSIResult(),new byte[0],copyBuffer.SCSIResultWithData().BytesProcessed(),copyBuffer.SCSIResultWithData().LongResult());
        copyBuffer.Fill(result,copyBuffer.SCSIResultWithData().BytesProcessed());
        // Failed reads get the pattern only when it is not empty; Helper.FillByteDataWithPattern
        // receives the block's count and sector size, e.g. 8 and 512 for a failed 8-sector read.
        if(!copyBuffer.SCSIResultWithData().SCSIResult().equals(SCSIResult.scsiOk) && MustUnreadableSectorsBeWritten())
        {
            // A static byte buffer and a byte array go to different Helper overloads.
            if(copyBuffer.IsStaticByteBuffer())
                Helper.FillByteDataWithPattern(copyBuffer.ByteBuffer(), __UnreadableSectorsPattern, LBCount, sectorSize);
            else
                Helper.FillByteDataWithPattern(copyBuffer.ByteData(), __UnreadableSectorsPattern, LBCount, sectorSize);
        }
        
        // Keyed by LBA and count with 0 in the third field, matching the keys WriteSectors and
        // RemoveBlockFromSectorsToWrite build.
        BlockOfSectors key = new BlockOfSectors(LBA, LBCount, 0L);
        __SectorsToWrite.put(key, copyBuffer);
    }
    
    /**
     * One CopyBufferManager object is shared by all disks
     * @param copyBufferSize
     */
    protected void CreateCopyBufferManagerIfNotExists(int copyBufferSize)
    {
        // Only the first call creates the pool; later sizes passed in are ignored.
        if(__CopyBufferManager == null)
            __CopyBufferManager = new CopyBufferManager(copyBufferSize);
    }
    
    public static CopyBufferManager CopyBufferManager()
    {
        return __CopyBufferManager;
    }
    
    SCSIResult InterruptThreadIfAborted(Thread thread)
    {
        SCSIResult result = SCSIResult.scsiOk;
        synchronized(__LockObject)
        {
            // A power failure marks the channel aborted; any abort, from power or set elsewhere,
            // is then cleared, the worker thread interrupted and the disk unregistered, and the
            // power status is returned for RunInThread to report.
            result = GetPowerOnChannel();
            if(result != SCSIResult.scsiOk)
            {
                Channel().__Aborted = true;
            }
            
            if(Channel().__Aborted)
            {
                Channel().ClearAborted();
                thread.interrupt();
                UnregisterIfAvailable();
            }
        }
        return result;
    }

    boolean IsThreadRunning(Thread thread)
    {
        // A thread in the NEW state counts as running too, so polling begins even before the
        // thread is scheduled.
        return !thread.getState().equals(Thread.State.TERMINATED);
    }

    
    @Override
    public boolean IsRegisteredInOS()
    {
             // Registered means both the sysfs device directory and /dev/sdX exist; with no known
             // letter it first tries to find one without throwing, and if that fails the file
             // checked is /dev/sd-.
             String suffix = GetDirectorySuffix();
             File deviceDirectory = new File(SCSI_DEVICE_DIRECTORY_PREFIX + 
                   __OSDeviceId + suffix);
             
             if(DeviceLetter() == NO_DEVICE_LETTER)
            	 InitializeDeviceLetter(false);
             
             File deviceFile = new File(SCSI_DEVICE_FILE_PREFIX + DeviceLetter());
             
             boolean registered = deviceDirectory.exists() && deviceFile.exists();
            return registered;           
    }
    
    public int DeviceId()
    {
        return __DeviceId;
    }
    
    void UnregisterInOS() throws IOException
    {
        // Holds the channel's Linux operation lock, which RegisterInOS also takes, so on one
        // channel deletion and rescan never run together.
        synchronized(__Channel.LinuxOperationLock())
        {
            __SectorsToWrite.clear();
            __ReadingCache.clear();
            
            String suffix = GetDirectorySuffix();
            String command = String.format(UNREGISTER_COMMAND_TEMPLATE, __OSDeviceId, suffix);
            // Runs through bash -c because the echo redirection needs a shell.
            Process p = Runtime.getRuntime().exec(new String[] { BASH_COMMAND, BASH_COMMAND_OPTION, command });
            try
            {
                p.waitFor();
            }
            catch(InterruptedException ex)
            {
                TalvodorLogger.WriteError("ATADisk.UnregisterInOS: " + ex.toString());
            }
            finally
            {
                p.destroy();
                // The letter is forgotten even if the wait was interrupted, so the next
                // registration looks it up again.
                __DeviceLetter = NO_DEVICE_LETTER;
            }
            Helper.ThreadSleep(DEVICE_REGISTRATION_DELAY);
        }
    }
    
    void RegisterInOS() throws IOException
    {
    	synchronized(__Channel.LinuxOperationLock())
    	{
    		{
    			// Rescans target 0, LUN 0 on the host numbered by the OS device id, under the same
    			// lock as UnregisterInOS.
    			String command = String.format(REGISTER_COMMAND_TEMPLATE, __OSDeviceId);
    			Process p = Runtime.getRuntime().
    			exec(new String[] { BASH_COMMAND, BASH_COMMAND_OPTION, command });
    			try
    			{
    				p.waitFor();
    			}
    			catch(InterruptedException ex)
    			{
    				TalvodorLogger.WriteError("ATADisk.RegisterInOS: " + ex.toString());
    			}
    			catch(IllegalMonitorStateException ex)
    			{
    				TalvodorLogger.WriteWarning("ATADisk.RegisterInOS: Didn't manage to wait till the end of p.wait()");
    			}
    			finally
    			{
    				p.destroy();
    			}
    		}
    	}
    }
    
    public boolean PlanReadingInCache(byte lun, ATADeviceLocation location,
            long LBA, int LBCount, byte control, int bytesPerLB, 
            IOMode ioMode)
    {
        // Waits for any read-ahead in progress, then points the reused command at the next block;
        // the read itself starts only in PerformReadingInCache. Returns false if power was lost
        // while waiting.
        boolean success = WaitReading();
    	
        SetReadingCommand(lun, LBA, LBCount, control, bytesPerLB, ioMode);
        
        return success;
    }
    
    @Override
    public void InitializeDiskToDiskCopying(String unreadableSectorPattern, boolean calculateHash, HashType hashType)
    {
        // The pattern is stored before the caches are cleared, and a hash calculator is created on
        // the writing thread only when calculateHash is true.
        if(unreadableSectorPattern == null)
            throw new IllegalArgumentException("unreadableSectorsPattern");
        if(hashType == null)
            throw new IllegalArgumentException("hashType");
        
        __UnreadableSectorsPattern = unreadableSectorPattern;
        __DiskToDiskCopyMode = true;
        ClearAllCaches();
        
        if(calculateHash)
            __WritingThread.CreateCalculator(hashType);
    }
    
    public void ChangeDiskSettings(String unreadableSectorPattern)
    {
        if(unreadableSectorPattern == null)
            throw new IllegalArgumentException("unreadableSectorPattern");

    }
    
    /**
     * Removes 'sending' sectors from {@link ATADisk#__SectorsToWrite} and frees their buffer
     * @param LBA
     * @param LBCount 
     */
    void RemoveBlockFromSectorsToWrite(long LBA, int LBCount)
    {
        BlockOfSectors blockOfSectors = 
                new BlockOfSectors(LBA, LBCount, 0L);
        // A missing block is only logged; removal is still attempted and no buffer is freed.
        CopyBuffer cp = __SectorsToWrite.get(blockOfSectors);
        if(cp == null)
            TalvodorLogger.WriteWarning("RemoveBlockFromSectorsToWrite(): CopyBuffer is not found in __SectorsToWrite");

        __SectorsToWrite.remove(blockOfSectors);
        if(cp != null)
            __CopyBufferManager.Free(cp);
    }

    /**
     * @return Returns true, if Checksum is being calculated at the moment
     */
    boolean IsChecksumBeingCalculated()
    {
        return __WritingThread.IsChecksumBeingCalculated();
    }

    @Override
    void UpdateChecksumCalculationState(byte[] firstPartialChecksumPart)
    {
        if(firstPartialChecksumPart == null)
            throw new IllegalArgumentException("checksumState");
        __WritingThread.UpdateChecksumCalculationState(firstPartialChecksumPart);
    }

    @Override
    byte[] GetChecksumCalculationState()
    {
        return __WritingThread.GetChecksum();
    }

    @Override
    public byte[] StopDiskToDiskCopying()
    {
        // The checksum is read before the calculator stops and the caches are cleared, so the hash
        // of the copied data is returned.
        byte[] result = __WritingThread.GetChecksum();
        
        __WritingThread.StopChecksumCalculator();
        __DiskToDiskCopyMode = false;
        ClearAllCaches();
        
        return result;
    }
    
    public void ChangeDiskToDiskCopyMode(boolean value)
    {
        __DiskToDiskCopyMode = value;
    }

    @Override
    void Uninstall()
    {
        // Only the read-ahead thread is stopped here; the caches and pool buffers are then
        // cleared.
        if(__ReadInCacheThread != null)
            __ReadInCacheThread.Stop();
        ClearAllCaches();
    }

    void AddWrittenSectorToCache(SCSIResultWithData result, long LBA)
    {
        if(result == null)
            throw new IllegalArgumentException("result");

        synchronized(__WritingCache)
        {
            // When this write completes the pending last block, that block is no longer kept for
            // resending.
            if(IsLastNotWrittenBlockWasWritten(LBA, result))
            {
                __LastNotWrittenLBA = -1;
                __LastNotWrittenData = null;
            }
            
            __WritingCache.add(result);
        }
    }
        
    @Override
    SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        SCSIWritingResultSet result = null;
        synchronized(__WritingCache)
        {
            // Returns the results gathered since the last flush with whether the writing thread is
            // still busy, and empties the list under the same monitor so no result is returned
            // twice.
            SCSIResultWithData[] array = Helper.ConvertToArray(__WritingCache, SCSIResultWithData.class);
            result = new SCSIWritingResultSet(array, __WritingThread.IsWritingNow());
            __WritingCache.clear();
        }
        return result;
    }
    
    @Override
    public final void UnregisterIfAvailable()
    {
       // The base class runs first; the OS device is deleted only if it is currently registered,
       // and IO failures are logged rather than thrown.
       super.UnregisterIfAvailable();
       try
       {
           if(IsRegisteredInOS())
                UnregisterInOS();
       }
       catch (IOException ex)
       {
           TalvodorLogger.WriteError("ATADisk.UnregisterIfAvailalble: " + ex.toString());
       }
    }
    
    @Override
    public void RegisterIfNotAvailable()
    {
        super.RegisterIfNotAvailable();
        try 
        {
            synchronized(__ReadingCache)
            {
                __ReadingCache.clear();
            }
            // The letter is looked up, registration is checked and a rescan run if needed, and the
            // letter is looked up again because it was reset before the rescan; the planned read
            // and pending block are then reset.
            if(__DeviceLetter == NO_DEVICE_LETTER)
                InitializeDeviceLetter(false);
            
            if(!IsRegisteredInOS())
            {
                __DeviceLetter = NO_DEVICE_LETTER;
                RegisterInOS();
            }
            
            if(__DeviceLetter == NO_DEVICE_LETTER)
                InitializeDeviceLetter(false);
            InitializeFields();
        }
        catch (IOException ex) 
        {
            TalvodorLogger.WriteError("ATADisk.RegisterIfNotAvailable: " + ex.toString());
        }
    }

    public int OpenDevice(boolean readingEnabled, boolean writingEnabled)
    {
        synchronized (__OpenCloseDeviceLockObject)
        {
        	// Tries the native open up to 10 times and sleeps only after a result of exactly -1;
        	// e.g. two -1 results then 5 returns 5 after two sleeps.
        	if(__DeviceLetter == NO_DEVICE_LETTER)
        		InitializeDeviceLetter(false);        		
            if(__DeviceLetter == NO_DEVICE_LETTER)
               throw new UnsupportedOperationException(
            		   "Drive letter is not initialized. Disk must be registered by one of InsightHelper methods.");
           
			int deviceId = -1;
			// Up to 10 attempts to open the device
			int i = 0;
			while(deviceId < 0 && i < 10)
			{
				deviceId = OpenDevice(__DeviceLetter, readingEnabled, writingEnabled);
				i++;
				if(deviceId == -1)
					Helper.ThreadSleep(500);
			}

			// The message separates a device file that exists but won't open from one that is
			// missing.
			if(deviceId < 0)
			{
				File deviceFile = new File(SCSI_DEVICE_FILE_PREFIX + __DeviceLetter);
				if(deviceFile.exists())
					throw new UnsupportedOperationException("Unable to open device: deviceId < 0 after OpenDevice()");
				else
					throw new UnsupportedOperationException("Unable to open device. Device file 'sd" + __DeviceLetter + "'" + " doesn't exist!");
			}
			return deviceId;
        }
    }

    public void Close(int deviceId)
    {
        synchronized (__OpenCloseDeviceLockObject)
        {
            // Takes the same static lock as OpenDevice, so a close never runs alongside an open on
            // any disk.
            CloseDevice(deviceId);
        }
    }
    
    public char DeviceLetter()
    {
        return __DeviceLetter;
    }

    @Override
    public byte[] Inquiry(byte lun, ATADeviceLocation location, byte pageCode,
            short allocationLength, byte control) throws ATADeviceException
    {
        // Runs the inquiry on the watched thread and rethrows any exception stored in its result;
        // the power status from RunInThread is not looked at here.
        ScsiInquiryCommand command =
                new ScsiInquiryCommand(this, lun, pageCode, allocationLength, control);
            RunInThread(command);
            
            SCSIResultWithData result = (SCSIResultWithData) command.Result();
            if(result.Exception() != null)
                throw new ATADeviceException(result.Exception());
            return result.ByteData();
    }
    
    @Override
    public SCSIResultWithData ReadCapacity(byte lun, ATADeviceLocation location, 
            byte control, long LBA) throws ATADeviceException
    {
        // Same pattern as Inquiry: watched thread, then any stored exception is rethrown.
        ScsiReadCapacityCommand command = new ScsiReadCapacityCommand(this, lun, control, LBA);
        RunInThread(command);
        
        SCSIResultWithData result = (SCSIResultWithData) command.Result();
        if(result.Exception() != null)
            throw new ATADeviceException(result.Exception());
        return result;
    }

    @Override
    public SCSIResultWithData ReadSectors(byte lun, ATADeviceLocation location,
            long LBA, int LBCount, byte control, int bytesPerLB)
            throws ATADeviceException
    {
        // Uses DMA mode and DEFAULT_TIMEOUT.
        return ReadSectorsTimeout(lun, location, LBA, LBCount, control,
                bytesPerLB, IOMode.DMA, DEFAULT_TIMEOUT);
    }

    @Override
    public SCSIResultWithData WriteSectors(byte[] buffer, byte lun, ATADeviceLocation location, 
           long LBA, int LBCount, byte control, int bytesPerLB) throws ATADeviceException
    {
        if(location == null)
            throw new IllegalArgumentException("location");
        if(buffer == null)
            throw new IllegalArgumentException("byteData");
           
        SCSIResultWithData resultWithData;
           // In copy mode the buffer argument is not written; the data comes from the block queued
           // by an earlier read with the same LBA and count.
           if(__DiskToDiskCopyMode)
           {
               BlockOfSectors blockOfSectors = 
                       new BlockOfSectors(LBA, LBCount, 0L);

               CopyBuffer cp = __SectorsToWrite.get(blockOfSectors);
               __SectorsToWrite.remove(blockOfSectors);
               // If the block is missing, the last block handed to the writing thread is resent
               // once; with none pending the call reports scsiTimeout with 0 bytes.
               if(cp == null)
               {
                   TalvodorLogger.WriteWarning(blockOfSectors.toString() + ". " + "WriteSectors(): readingBuffer is null. It wasn't found in __Sectors to write");
                   if(__LastNotWrittenData == null)
                   {
                       TalvodorLogger.WriteInfo("Block of sectors was not read: LBA - " + LBA + ", LBCount = " + LBCount);
                       return new SCSIResultWithData(SCSIResult.scsiTimeout,0);                       
                   }
                   cp = __LastNotWrittenData;
                   __LastNotWrittenData = null;
                   __LastNotWrittenLBA = -1;
               }
               else
               {
                   // The block stays pending until AddWrittenSectorToCache confirms it was written
                   // in full.
                   __LastNotWrittenData = cp;
                   __LastNotWrittenLBA = LBA;
               }

               // Busy-waits for the previous write because the command object is reused; power
               // loss restarts both threads and returns the power status.
               while(__WritingThread.IsWritingNow())
               {
                   SCSIResult powerResult = GetPowerOnChannel();
                   if(powerResult != SCSIResult.scsiOk)
                   {
                       RestartThreads();
                       resultWithData = new SCSIResultWithData(powerResult, 0);
                       return resultWithData;
                   }
               }                
               SetWritingCommand(cp, lun, LBA, LBCount, control, bytesPerLB);
               __WritingThread.SetCommand(__WritingCommand);
               
               __WritingThread.SetWritingAllowed();
               synchronized(__WritingMonitor)
               {
                    __WritingMonitor.notify();
               }
               // Reported at once as scsiOk with LBCount times BytesPerLB bytes, e.g. 128 sectors
               // of 512 bytes gives 65536; real outcomes are gathered by AddWrittenSectorToCache
               // and returned by FlushDiskToDiskCopyModeState.
               resultWithData = new SCSIResultWithData(SCSIResult.scsiOk, 
                       __WritingCommand.LBCount() * __WritingCommand.BytesPerLB());
           }
           else
           {
               ScsiWriteSectorsCommand command = new ScsiWriteSectorsCommand(this, buffer, lun, LBA, LBCount, 
                       control, bytesPerLB);
               SCSIResult powerResult = SCSIResult.scsiError;
               try
               {                  	
                   // The flag is set only while the command runs so GetPowerOnChannel adds its
                   // pause, and finally clears it even if the thread fails.
                   __IsWritingUsingCommonThread = true;
                   powerResult = RunInThread(command);
               }
               finally
               {
            	   __IsWritingUsingCommonThread = false;
               }
               // Power loss is returned with 0 bytes instead of the command's own result.
               if(powerResult == SCSIResult.sourcePowerOff || powerResult == SCSIResult.targetPowerOff)
               {
                   return new SCSIResultWithData(powerResult, 0);
               }

               resultWithData = (SCSIResultWithData) command.Result();
               // A direct write still feeds the hash when a checksum is being calculated.
               if(__WritingThread.IsChecksumBeingCalculated())
               {
                   __WritingThread.UpdateHashCalculation(command);
               }
           }
           if(resultWithData.Exception() != null)
               throw new ATADeviceException(resultWithData.Exception());
           return resultWithData;
    }
    
    public SCSIResultWithData WriteSectors(CopyBuffer copyBuffer, byte lun, ATADeviceLocation location, 
           long LBA, int LBCount, byte control, int bytesPerLB) throws ATADeviceException
    {
        if(location == null)
            throw new IllegalArgumentException("location");
        if(copyBuffer == null)
            throw new IllegalArgumentException("copyBuffer");
            
           // Writes a pooled buffer directly on the watched thread, outside the copy-mode queue; a
           // power status from RunInThread is not returned separately.
           ScsiWriteSectorsCommand writingCommand = 
                   new ScsiWriteSectorsCommand(this, copyBuffer, lun, LBA, LBCount, 
                           control, bytesPerLB);

           try
           {
        	   __IsWritingUsingCommonThread = true;
        	   RunInThread(writingCommand);
           }
           finally
           {
        	   __IsWritingUsingCommonThread = false;
           }
           
           SCSIResultWithData result = (SCSIResultWithData) writingCommand.Result();
           if(result.Exception() != null)
               throw new ATADeviceException(result.Exception());
           return result;
    }

    /**
     * Takes the sectors from the reading cache if they are there, otherwise reads them
     * @param lun
     * @param location
     * @param LBA
     * @param LBCount
     * @param control
     * @param bytesPerLB
     * @param ioMode
     * @param timeout
     * @return
     */
    @Override    
    public SCSIResultWithData ReadSectorsTimeout(byte lun, ATADeviceLocation location,
            long LBA, int LBCount, byte control, int bytesPerLB, IOMode ioMode, int timeout)
            throws ATADeviceException
    {
        if(location == null)
            throw new IllegalArgumentException("location");
        if(ioMode == null)
            throw new IllegalArgumentException("mode");
        
        // A cache hit skips the disk: a freed buffer yields scsiOk with 0 bytes, and a successful
        // hit starts the next planned read-ahead.
        CopyBuffer copyBuffer = TryGetSectorsFromCache(LBA, LBCount, bytesPerLB);
        if(copyBuffer != null)
        {
            if(copyBuffer.IsFree())
                return new SCSIResultWithData(SCSIResult.scsiOk, 0);
            if(SCSIResult.scsiOk.equals(copyBuffer.SCSIResultWithData().SCSIResult()))
                PerformReadingInCache(timeout);
            return copyBuffer.SCSIResultWithData();
        }
        
        SCSIResult powerResult = SCSIResult.scsiError;
        ScsiReadSectorsCommand command = new ScsiReadSectorsCommand(this, lun, LBA, LBCount, 
                control, bytesPerLB, ioMode, timeout);
        try
        {
        	__IsReadingUsingCommonThread = true;
            powerResult = RunInThread(command);
            // The result is processed before power is checked, so even after power loss the buffer
            // is queued or kept.
            copyBuffer = ProcessReadingResult(command, LBA, LBCount, bytesPerLB);
            if(powerResult == SCSIResult.sourcePowerOff || powerResult == SCSIResult.targetPowerOff)
            {
                return new SCSIResultWithData(powerResult, 0);
            }
        }
        finally
        {
        	__IsReadingUsingCommonThread = false;        	
        }
        
        if(copyBuffer.IsFree())
            return new SCSIResultWithData(SCSIResult.scsiOk, 0);
        
        // Read-ahead continues only after a successful read; an exception stored in the result is
        // rethrown after that.
        if(SCSIResult.scsiOk.equals(copyBuffer.SCSIResultWithData().SCSIResult()))
            PerformReadingInCache(timeout);
        if(copyBuffer.SCSIResultWithData().Exception() != null)
            throw new ATADeviceException(copyBuffer.SCSIResultWithData().Exception());
        
        return copyBuffer.SCSIResultWithData();
    }
    
    void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType)
    {
        // Any running scan is stopped before a new scanner thread starts.
        MediaScanEnd();
        __MediaScanner = new MediaScanner(this, startLBA, endLBA, mediaScanType);
        __MediaScanner.start();            
    }
    
    void MediaScanEnd()
    {
        if(__MediaScanner != null)
        {
            __MediaScanner.Stop();
            __MediaScanner = null;
        }
    }
    
    /**
     * Waits up to 30000 ms for the needed result
     * @param LBA the result LBA
     * @return ATAResult.ataRDYTimeout if nothing found
     */
    ATAResultWithData MediaScanRead(Long LBA)
    {
        ATAResultWithData result = null;
        int TIMEOUT = 30000;
        int timePassed = 0;
        // Polls every 5 ms, so up to 6000 polls for 30000 ms; time spent inside TakeOutResult is
        // not counted, so the real wait can be longer.
        while(result == null && timePassed < TIMEOUT)
        {
            result = __MediaScanner.TakeOutResult(LBA);
            try
            {
                Thread.sleep(5);
                timePassed += 5;
            }
            catch(InterruptedException e)
            {
                TalvodorLogger.WriteError(e);
            }
        }
        
        if(result == null)
            result = new ATAResultWithData(ATAResult.ataRDYTimeout, 0);
        
        return result;
    }
    
    ATAResultWithData[] MediaScanFlushResults()
    {
        // Hands over every result the scanner holds.
        ATAResultWithData[] result = __MediaScanner.TakeOutAllResults();
        return result;
    }    
    
    @Override
    void Stop()
    {
        // Stops the media scan and both workers; the notifies below come after Stop so woken
        // threads find their stop flags already set.
        MediaScanEnd();
        
        if(__ReadInCacheThread != null)
            __ReadInCacheThread.Stop();
        if(__WritingThread != null)
            __WritingThread.Stop();
        
        /**
         * Setting the thread free
         */
        synchronized(__ReadInCacheMonitor)
        {
            __ReadInCacheMonitor.notify();
        }
        
        synchronized(__WritingMonitor)
        {
            __WritingMonitor.notify();
        }
    }
    
    /**
     * Stays set until {@link #ClearByteBufferUsageMode} is called
     */
    public void SetByteBufferUsageMode()
    {
        __IsInByteBufferUsageMode = true;
    }
    
    public void ClearByteBufferUsageMode()
    {
        __IsInByteBufferUsageMode = false;
    }
    
    public boolean IsInByteBufferUsageMode()
    {
        return __IsInByteBufferUsageMode;
    }

    @Override
    public boolean IsInDiskToDiskCopyMode()
    {
        return __DiskToDiskCopyMode;
    }

    @Override
    public void AbortCurrentOperation()
    {
        // After the base abort, both worker threads are replaced so no planned read or write from
        // before the abort continues.
        super.AbortCurrentOperation();
        this.RestartThreads();
    }

    public SCSIResult GetPowerOnChannel() 
    {        
        boolean boolResult = false ;        	
    	{	
    		// Reads target or source power through GPIO depending on the channel and retries once
    		// before reporting power off; e.g. false then true counts as powered.
    		if(__Channel.IsTarget())
            {
            	boolResult = GPIOMediator.Instance().TargetDevicePower();
            	if(!boolResult)
            		boolResult = GPIOMediator.Instance().TargetDevicePower();
                if(!boolResult)
                	return SCSIResult.targetPowerOff;
               
            }
            else
            {        	    
            	boolResult = GPIOMediator.Instance().SourceDevicePower();
            	if(!boolResult)
                {
            		boolResult = GPIOMediator.Instance().SourceDevicePower();
            	}
            	if(!boolResult)
            		return SCSIResult.sourcePowerOff;
            }	    	  
        }
    	
    	// When powered and a read or write is running, a short pause slows the busy-wait loops
    	// that call this method.
    	if(IsDiskReading() || IsDiskWriting())
    		//Short pause while a reading or writing is in progress
    		Helper.ThreadSleep(0, 200);
    	
        return SCSIResult.scsiOk;        
        
    }
    
    public String SerialNumber()
    {
        // ATA IDENTIFY strings store two characters per 16-bit word, so bytes are swapped in pairs
        // before decoding; the serial takes bytes 20 to 39 and the padding is trimmed.
        byte[] result = new byte[20];
        System.arraycopy(__IdentifyData, 20, result, 0, result.length);
        Helper.SwapWordBytes(result);
        return (new String(result)).trim();
        
    }
    
    public String Model()
    {
        // The model takes bytes 54 to 93, swapped and trimmed in the same way.
        byte[] data = new byte[40];
        System.arraycopy(__IdentifyData, 54, data, 0, data.length);
        Helper.SwapWordBytes(data);
        return (new String(data)).trim();
    }
    
    public String FirmwareRevision()
    {
        // The firmware revision takes bytes 46 to 53.
        byte[] data = new byte[8];
        System.arraycopy(__IdentifyData, 46, data, 0, data.length);
        Helper.SwapWordBytes(data);
        return (new String(data)).trim();
    }
    
    /**
     * @return Model, firmware revision and serial number, separated by commas
     */
    public String ToModelString()
    {
        return Model() + ", " + FirmwareRevision() + ", "+ SerialNumber();
    }
    
    @Override
    public boolean equals(Object object)
    {
        if(!(object instanceof ATADisk))
            return false;

        ATADisk other = (ATADisk)object;
        // Two disks are equal when model, firmware and serial match, whatever their channel or
        // location.
        boolean result = other.Model().equals(this.Model()) && other.FirmwareRevision().equals(this.FirmwareRevision()) &&
                other.SerialNumber().equals(this.SerialNumber());
        return result;
    }

    @Override
    public int hashCode()
    {
        // A constant hash keeps equal disks in the same bucket, so it agrees with equals.
        int hash = 7;
        return hash;
    }
    
    public boolean MustUnreadableSectorsBeWritten()
    {
        // An empty pattern means failed sectors are written as they were read.
        return __UnreadableSectorsPattern.length() > 0;
    }
    
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern)
    {
        if(pattern == null)
            throw new IllegalArgumentException("pattern");
        
        __UnreadableSectorsPattern = pattern;
    }
    
    /**
     * Clears the reading cache and the sectors waiting to be written
     */
    public void ClearCaches()
    {
        synchronized(__ReadingCache)
        {
            __ReadingCache.clear();
        }
        // Synchronizing on the Hashtable uses the same lock as its own methods.
        synchronized(__SectorsToWrite)
        {
            __SectorsToWrite.clear();
        }
        TalvodorLogger.WriteInfo("ReadInCache and SectorToWrite caches were cleared");
    }
    
    /**
     * Read-ahead worker: waits until reading is allowed, runs the planned command once, stores its
     * buffer in the reading cache, then marks the command old and clears the flag that
     * IsReadingNow reports.
     */
    private class ReadInCacheThread extends Thread
    {
        private int __Timeout;
        private volatile boolean __Stopped;
        private volatile boolean __IsReadingAllowed;
        private long __StartTime;
        private ReadInCacheThread(int timeout)
        {
            super("ReadInCache - " + __DeviceLetter);
            this.__Timeout = timeout;
            __Stopped = false;
            __IsReadingAllowed = false;
        }
        
        public void Stop()
        {
            __Stopped = true;
            // Setting the allowed flag too lets a thread blocked in WaitReadInCacheMonitor leave
            // its loop once notified.
            __IsReadingAllowed = true;
        }
        
        public void SetTimeout(int timeout)
        {
            this.__Timeout = timeout;
            __PlannedCacheReadCommand.SetTimeout(timeout);
        }
        
        public void SetReadingAllowed()
        {
            this.__IsReadingAllowed = true;
        }
        
        public boolean IsReadingNow()
        {
            // Reading counts as in progress from SetReadingAllowed until the run loop's finally
            // clears the flag.
            return __IsReadingAllowed;
        }
        
        private void PutBlockToReadCache(BlockOfSectors blockOfSectors, CopyBuffer result)
        {
            synchronized(__ReadingCache)
            {
                __ReadingCache.put(blockOfSectors, result);
            }

        }
        
        private void WaitReadInCacheMonitor() throws InterruptedException
        {
            synchronized(__ReadInCacheMonitor)
            {
                while(!__IsReadingAllowed)
                    __ReadInCacheMonitor.wait();
            }
        }
        
        public boolean IsTimeout()
        {
            long ms = ATADiskCommand.CalculateCommandTime(this.__StartTime) / 1000;
            return ms >= __PlannedCacheReadCommand.Timeout();
        }
        @Override
        public void run()
        {           

            Object operationResult;
            while(!__Stopped)
            {
                
                try
                {
                    WaitReadInCacheMonitor();
                }
                catch(InterruptedException ex)
                {
                    return;
                }
                
                
                // A wake-up with no new command loops back to waiting.
                if(__PlannedCacheReadCommand == null || !__PlannedCacheReadCommand.IsNew())
                    continue;
                
                // The key gets the current time as its third field.
                BlockOfSectors blockOfSectors = new BlockOfSectors(__PlannedCacheReadCommand.LBA(),
                        __PlannedCacheReadCommand.LBCount(), (new Date()).getTime());
                
                try
                {
                    this.__StartTime = System.nanoTime();
                    __PlannedCacheReadCommand.run();
                    
                    // A stop during the read leaves the buffer out of the cache.
                    if(__Stopped)
                        return;
                    if(__PlannedCacheReadCommand == null)
                        continue;

                    CopyBuffer result = (CopyBuffer) __PlannedCacheReadCommand.Result();
                    PutBlockToReadCache(blockOfSectors, result);
                }
                catch(Exception e)
                {
                    // If the failed command produced a buffer, the block is not cached and the buffer
                    // is freed, so a later read goes to the disk.
                    operationResult = __PlannedCacheReadCommand.Result();
                    if(operationResult != null)
                    {
                        CopyBuffer cp = (CopyBuffer) operationResult;
                        CopyBufferManager().Free(cp);
                        continue;
                    }
                    
                    // When the command left no buffer, a placeholder holding
                    // scsiLinuxDeviceDisabled and 0 bytes is cached, so a later lookup of this
                    // block returns that failure.
                    try
                    {
                        CopyBuffer cp = CopyBufferManager().Allocate();
                        cp.Fill(new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0),0);
                        PutBlockToReadCache(blockOfSectors, cp);
                    }
                    catch(CopyBufferAllocationException ex)
                    {
                        // An allocation failure is only logged; the block is then not cached and a
                        // later read goes to the disk.
                        TalvodorLogger.WriteCritical(ex);
                    }
                }
                finally
                {
                    /**
                     * Marks the planned command as done so it isn't run again
                     */
                    if(__PlannedCacheReadCommand != null)
                        __PlannedCacheReadCommand.MakeOld();
                    
                    // Clearing the flag ends IsReadingNow, which releases WaitReading and
                    // PlanReadingInCache.
                    this.__IsReadingAllowed = false;
                }
            }
        }
    }

   }
