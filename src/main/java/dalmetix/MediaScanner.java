package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Runs one scan on its own thread and hands results over through a map keyed by the start LBA of
 * each verify; a consumer must keep taking results out, or the scan stops itself after
 * MEDIA_SCAN_TAKEOUT_TIMEOUT.
 */
public class MediaScanner extends Thread {
    
    /** 
     * <p> Number of sectors that will be verified during one iteration </p>
     */
    private static final int BLOCK_SIZE = 2048;
    
    /**
     * <p> Define number of sectors that will be skipped during fast scan</p>
     */
    private static final long SKIP_SECTORS_DIVIDER = 2000;
    
    /**
     * <p> Read verify command timeout in milliseconds</p>
     */
    private static final int VERIFY_TIMEOUT = 10000;
    
    /**
     * <p> Timeout for taking out scan result</p>
     */
    private static final int MEDIA_SCAN_TAKEOUT_TIMEOUT = 40000;
    
    /**
     * <p> Max result to keep in the cache. Prevent large memory consumption</p>
     */
    private static final int MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT = 1000;
        
    /**
     * <p> Start LBA to scan</p>
     */
    private final long __StartLBA;
    
    /**
     * <p> End LBA to scan</p>
     */
    private final long __EndLBA;
    
    /**
     * <p> Scan type</p>
     */
    private final MediaScanType __Type;
    
    /**
     * <p> ATA device that will be verified</p>
     */
    private final ATADisk __Disk;
    
    /**
     * <p> Defines whether media scan is stopped</p>
     */
    private boolean __Stopped;
    
    /**
     * <p> Map to store verified result the 
     * <i>Key</i> is verification start LBA and the <i>value</i> is verification result</p>
     */
    private final Hashtable<Long, ATAResultWithData> __LBAToVerifyResultMap;
    
    /**
     * <p> The last time scan result has been taken out</p>
     */
    private long __LastTakeOutTime;
    
    /**
     * <p> Initialize media scanner</p>
     * @param disk - disk that will be verified
     * @param startLBA - start LBA to start scan
     * @param endLBA - end LBA to end scan. Calculated verify size depends on this parameter
     * @param type - scan type
     * @see MediaScanType
     */
    public MediaScanner(ATADisk disk, long startLBA, long endLBA, MediaScanType type) {
        super("MediaScanner");
        
        // Equal start and end LBAs are allowed, and the scan then covers a single sector.
        if (endLBA < startLBA) {
            throw new IllegalArgumentException("MediaScanner: endLBA < startLBA");
        }
        
        if (type == null) {
            throw new IllegalArgumentException("type");
        }
        
        if (disk == null) {
            throw new IllegalArgumentException("disk");
        }
        
        this.__Disk = disk;
        this.__StartLBA = startLBA;
        this.__EndLBA = endLBA;
        this.__Type = type;
        this.__Stopped = false;        
        this.__LBAToVerifyResultMap = new Hashtable<Long, ATAResultWithData>();
    }
    
    /**
     * <p> Stores verification result in the cache, waiting while the cache is full</p>
     * @param currentLBA - currently verified LBA
     * @param res - verification result
     */
    private void PutResultToCache(long currentLBA, ATAResultWithData res) {
        
        // Make thread wait until some result is taken out
        while(__LBAToVerifyResultMap.size() >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT) {
            Helper.ThreadSleep(1);
        }

        // This put is the only step that needs the lock, because TakeOutAllResults iterates a
        // snapshot of the keys while holding the same monitor.
        synchronized(__LBAToVerifyResultMap) {
            __LBAToVerifyResultMap.put(currentLBA, res);
        }   
    }
    
    /**
     * <p>Defines whether scan end is reached</p>
     * @param currentLBA
     * @return true if scan has reached scan end; otherwise false.
     * @see MediaScanType
     */
    private boolean IsEndReached(long currentLBA) {
        boolean result;
        
        // Both forward types finish once the LBA moves past the end LBA, so the end LBA itself is
        // still verified.
        if(__Type == MediaScanType.Linear || __Type == MediaScanType.Fast) {
            result = currentLBA > __EndLBA;
        } else if(__Type == MediaScanType.Backward) {
            result = currentLBA < __StartLBA;
        } else {
            // New MediaScanType values must be added here, otherwise a scan of that type throws on
            // its first check.
            throw new UnsupportedOperationException("MediaScanType: " + __Type);
        }
        
        return result;
    }
    
    /**
     * <p> Defines verify block change amount, that change verify LBA</p>
     * @param currentLBA - currently verified LBA
     * @param lastLBA - last LBA that verify command will be called
     * @return LBA change amount
     */
    private long SetVerifiedBlockChange(long currentLBA, long lastLBA) {
        long lbaDifference;
        
        if(__Type.equals(MediaScanType.Backward)) {
            lbaDifference = currentLBA - lastLBA;
        } else {
            lbaDifference = lastLBA - currentLBA;
        }
        
        long size;
       
        // Once the scan reaches lastLBA the step becomes 0, which the scan loops treat as "no more
        // full steps".
        if(lbaDifference < BLOCK_SIZE) {
            size = lbaDifference;
        } else {
            size = BLOCK_SIZE;
        }
        
        long result;
        
        if(__Type.equals(MediaScanType.Backward)) {
            result = -size;
        } else {
            result = size;
        }
       
        return result;
    }
    
    /**
     * <p>Converts ATA Result to SCSI result</p>
     * @param ataResult - ATA result
     * @return SCSI result
     * @see SCSIResultWithData
     */
    private SCSIResultWithData ConvertATAResultToSCSIResult(ATAResultWithData ataResult) {
        SCSIResultWithData result;
        
        switch (ataResult.AtaResult()) {
            case ataOk:
                result = new SCSIResultWithData(SCSIResult.scsiOk, 0);
                break;
            case ataERR:
                result = new SCSIResultWithData(SCSIResult.scsiError, 0);
                break;
            // Any ATA result other than ok or ERR, hang-up included, is reported as a SCSI
            // timeout.
            default:
                result = new SCSIResultWithData(SCSIResult.scsiTimeout,0);
                break;
        }
        
        // The ATA integer result is carried over into the long result of the SCSI object.
        result.SetLongResult(ataResult.IntegerResult());
        return result;
    }
    /**
     * <p>Virtually scans disk in two ways</p>
     * <li>Linear - verifies sectors of disk block by block from start LBA to end</li>
     * <li>Backward - verifies sectors of disk block by block from end LBA to start</li>
     * @param location - current ATA device location
     * @see ATADeviceLocation
     * @see ATADisk
     */
    private void ScanLinearOrBackward(ATADeviceLocation location) {
       
        long currentLBA;
        long lastLBA;
        
        // Backward starts at the end LBA and then moves its starting point down by one block
        // before the first verify, so each verify covers the block that lies above the new
        // currentLBA.
        if(__Type.equals(MediaScanType.Backward)) {
            currentLBA = __EndLBA;
            lastLBA = __StartLBA;
        } else {
            currentLBA = __StartLBA;
            lastLBA = __EndLBA;
        }
                
        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
        
        if(__Type.equals(MediaScanType.Backward)) {
            currentLBA+= verifyChange;
            // When the first backward step is a full block, it moves up by one, so the first
            // verify ends at the end LBA. For example, end 10000 gives 10000 - 2048 + 1 = 7953.
            if(Math.abs(verifyChange) == BLOCK_SIZE) {
                currentLBA++;
            }
        }
        
        // Starting the takeout timer here gives the consumer the whole timeout to fetch its first
        // result.
        __LastTakeOutTime = System.nanoTime();
        ATAStatus status;
        int time;
        ATAResultWithData res;
        long verifySize;
        long currentTakeOutTime;
        boolean isDiskHangUp = false;
        
        // Surround all the code inside while loop with try-finally. To be able track statuses of hang up disks
        try {
            do {
                if(IsEndReached(currentLBA)) {
                    return;
                }

                if(__Stopped) {
                    return;
                }

                // A short final block is widened by one so that the range still includes lastLBA.
                // For example, start 0 and end 100 give a single verify of 101 sectors.
                verifySize = Math.abs(verifyChange);

                if(verifySize < BLOCK_SIZE && (currentLBA != 0 || __EndLBA < BLOCK_SIZE)) {
                    verifySize++;
                }
                // Status is checked before every verify, so a busy or not-ready drive ends the
                // scan instead of having commands sent to it.
                status = __Disk.ReadStatusImmediate();
                
                // if in some reason status from disk is invalid, stop
                if(status.busy || !status.ready || !status.drsc) {
                    isDiskHangUp = true;
                    Stop();
                    return;
                }
                // The cast to short is safe because verifySize never exceeds BLOCK_SIZE + 1.
                res = __Disk.ReadVerify(location, currentLBA, (short)verifySize, VERIFY_TIMEOUT);
                PutResultToCache(currentLBA, res);

                if(__Stopped) {
                    return;
                }

                // Linear advances here, by the sectors just verified, while Backward advances only
                // after the step has been recomputed below.
                if(__Type == MediaScanType.Linear) {
                    currentLBA+=verifySize;
                } 

                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                if(__Type == MediaScanType.Backward) {
                    currentLBA+= verifyChange;
                    // A zero backward step means the start LBA has been reached. Stepping one
                    // below it makes IsEndReached end the loop.
                    if(verifyChange == 0) {
                        currentLBA--;
                    }
                }

                // This timer is reset only by the TakeOut methods, so a consumer that never
                // fetches results stops the scan after 40 s.
                currentTakeOutTime = System.nanoTime();

                // Calculate time between current scan result and scan result taken out time.
                time = (int)((currentTakeOutTime - __LastTakeOutTime) / 1000000);
                
                // break from verification if result is not being taken out
            } while(time < MEDIA_SCAN_TAKEOUT_TIMEOUT);
            // Stop clears the cache before the finally block stores the final marker.
            Stop();
        } finally {
            if(isDiskHangUp) {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp,0));
            } else {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataOk,0));
            }
        }
    }
    
    /**
     * <p>Virtually scans disk in "Fast" way - verifies two blocks, skips
     * a range of disk sector count / SKIP_SECTORS_DIVIDER sectors, then verifies three more blocks,
     * repeating until scan end.</p>
     * @param location - current ATA device location
     * @see ATADeviceLocation
     * @see ATADisk
     */
    private void ScanFast(ATADeviceLocation location) {
        long currentLBA = __StartLBA;
        long lastLBA = __EndLBA;
        
        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
        __LastTakeOutTime = System.nanoTime();
        
        // The skip distance is sectorCount / 2000 sectors. For example, 1,000,000,000 sectors give
        // a skip of 500,000 sectors.
        long skipChange = __Type.equals(MediaScanType.Fast) ? __Disk.SectorCount() / SKIP_SECTORS_DIVIDER : 0;
        
        ATAStatus status;
        int time;
        ATAResultWithData res;
        long verifySize;
        long currentTakeOutTime;
        boolean isDiskHangUp = false;

        // Surround all the code inside while loop with try-finally. To be able track statuses of hang up disks
        try {
            while(!IsEndReached(currentLBA) && verifyChange != 0) {
                if(__Stopped) {
                    break;
                }

                // BLOCK_SIZE / 1000 uses integer division, so 2048 / 1000 gives two blocks per
                // round.
                for(int i = 0; i < BLOCK_SIZE / 1000; i++) {
                    verifySize = Math.abs(verifyChange);

                    status = __Disk.ReadStatusImmediate();

                    // if in some reason status from disk is invalid, stop
                    if(status.busy || !status.ready || !status.drsc) {
                        isDiskHangUp = true;
                        Stop();
                        return;
                    }
                    
                    res = __Disk.ReadVerify(location, currentLBA, (short)verifySize, VERIFY_TIMEOUT);
                    PutResultToCache(currentLBA, res);

                    if(__Stopped) {
                        return;
                    }
                    currentLBA += verifyChange;                                              
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                    if(verifyChange == 0) {
                        break;
                    }
                }                
                
                // The block just after the skip still begins at a valid LBA, or the loop stops at
                // the check below.
                currentLBA += skipChange;               
                // if current LBA is greater than last verify lba, stop.
                if(currentLBA > lastLBA) {
                    break;
                }

                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                if(verifyChange == 0) {
                    break;
                }
                
                for(int i = 0; i < 3; i++) {
                    verifySize = Math.abs(verifyChange);

                    status = __Disk.ReadStatusImmediate();

                    // if in some reason status from disk is invalid, stop
                    if(status.busy || !status.ready || !status.drsc) {
                        isDiskHangUp = true;
                        Stop();
                        return;
                    }
                    
                    // Results of these three blocks are not put into the cache, so consumers see
                    // only the first two blocks of each round.
                    __Disk.ReadVerify(location,currentLBA, (short)verifySize, VERIFY_TIMEOUT);

                    if(__Stopped) {
                        return;
                    }
                    
                    currentLBA+= verifyChange;
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                    if(verifyChange == 0) {
                        break;
                    }
                }

                currentTakeOutTime = System.nanoTime();

                // Calculate time between current scan result and scan result taken out time.
                time = (int)((currentTakeOutTime - __LastTakeOutTime) / 1000000);
                
                // break from verification if result is not being taken out
                if(time >= MEDIA_SCAN_TAKEOUT_TIMEOUT) {
                    Stop();
                    break;
                }
            } 
        } finally {
            if(isDiskHangUp) {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp,0));
            } else {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataOk,0));
            }
        }
    }
    
    /**
     * <p> Start media scan operation</p>
     */
    @Override
    public void run() {
        try {
            ATADeviceLocation location = __Disk.Location();
            if(__Type.equals(MediaScanType.Fast)) {               
                ScanFast(location);
            } else {                      
                ScanLinearOrBackward(location);
            }
        }
        catch (Exception e) {
            TalvodorLogger.WriteError(e);
        }
    }
    
    /**
     * <p>Stops media scan</p>
     */
    public void Stop() {
        // Clearing the map also releases a PutResultToCache that is waiting for room.
        __Stopped = true;
        __LBAToVerifyResultMap.clear();
    }
    
    /**
     * <p>Takes out media scan result and removes it from map</p>
     * @param LBA - LBA of taken out result
     * @return verify result or null if verify result with specified LBA does not exist
     * @see ATAResultWithData
     */
    public ATAResultWithData TakeOutResult(long LBA) {
        // Every takeout call resets the idle timer, even when no result is found.
        __LastTakeOutTime = System.nanoTime();
        ATAResultWithData result = __LBAToVerifyResultMap.get(LBA);
        
        if(result != null) {
            __LBAToVerifyResultMap.remove(LBA);
        }
        
        return result;
    }
    
    /**
     * <p>Takes out scan results and removes them from map</p>
     * @return array of taken out results
     */
    public ATAResultWithData[] TakeOutAllResults() {
        __LastTakeOutTime = System.nanoTime();
        int currentResultCount = 0;
        ArrayList<ATAResultWithData> result;

        synchronized(__LBAToVerifyResultMap) {
            Object[] LBAs = __LBAToVerifyResultMap.keySet().toArray();
            result = new ArrayList<ATAResultWithData>(LBAs.length);
            Long LBA;
            ATAResultWithData ataRes;
            
            for(int i = 0; i < LBAs.length; i++) {
                LBA = (Long)LBAs[i];
                ataRes = __LBAToVerifyResultMap.get(LBA);
                // The LBA is written into the long result so that callers of this method can still
                // tell which block each result belongs to.
                ataRes.SetLongResult(LBA);
                result.add(ataRes);
                currentResultCount++;
                __LBAToVerifyResultMap.remove(LBA);

                // Take out no more than @MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT. This variable is 
                // responsible for memory usage.
                if(currentResultCount >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT) {
                    break;
                }                
            }
        }
        
       return Helper.ConvertToArray(result, ATAResultWithData.class);
    }
}
