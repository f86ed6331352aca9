package dalmetix;

import dalmetix.Enums.SCSIResult;

/**
 * <p>Class is intended to transfer any kind of data with errors and statuses</p>
 */
public class SCSIResultWithData {
    
    private SCSIResult __SCSIResult;
    private long __LongResult;
    private int __IntegerResult;
    private int __BytesProcessed;
    private byte[] __ByteData;
    private Exception __Exception;
        
    private SCSIResultWithData() {
        super();
        // The byte data is never null. It defaults to an empty array, so callers can always read
        // its length.
        __ByteData = new byte[0];
    }
    
    /**
     * <p>Initializes SCSI result, when exception throws during method execution</p>
     * @param exception 
     */
    public SCSIResultWithData(Exception exception) {
        this();
        
        if(exception == null) {
            throw new IllegalArgumentException("exception");
        }
        
        __Exception = exception;
        __SCSIResult = SCSIResult.scsiError;
        __BytesProcessed = 0;
    }
    
    /**
     * <p>Initializes SCSI result with result operation status</p>
     * @param scsiResult - operation result
     * @param bytesProcessed - amount of processed bytes
     */
    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed) {
        this();
        
        if(scsiResult == null) {
            throw new IllegalArgumentException("scsiResult");
        }
        
        __SCSIResult = scsiResult;
        __BytesProcessed = bytesProcessed;                
    }
    
    /**
     * <p>Initializes SCSI result with result operation status, result byte data and bytes processed</p>
     * @param scsiResult - operation result
     * @param byteData - byte data that can be filled during operation
     * @param bytesProcessed - amount of bytes processed 
     */
    public SCSIResultWithData(SCSIResult scsiResult, byte[] byteData, int bytesProcessed) {
        // A null byteData is rejected, so the non-null rule for byte data also holds for this
        // constructor.
        this(scsiResult, bytesProcessed);
        
        if(byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        __ByteData = byteData;
    }
    
    /**
     * <p>Initializes SCSI result with result operation status, result byte data, bytes processed 
     * and long result</p>
     * @param scsiResult - operation result
     * @param byteData - byte data that can be filled during operation
     * @param bytesProcessed - amount of bytes processed 
     * @param longResult - long result
     */
    public SCSIResultWithData(SCSIResult scsiResult, byte[] byteData, int bytesProcessed, long longResult) {
        this(scsiResult, byteData, bytesProcessed);
        __LongResult = longResult;
    }
    
    /**
     * <p>Intitializes SCSI result, using when result is represented in the field of the structure
     * instead of status register</p>
     * @param integerResult - integer result of some kind of operation
     * @param bytesProcessed - amount of bytes processed 
     */
    public SCSIResultWithData(int integerResult, int bytesProcessed) {
        // This constructor leaves the SCSI result null, and toString() then answers "null".
        this();
        __LongResult = integerResult;
        __BytesProcessed = bytesProcessed;
    }
    
    /**
     * <p>Intitializes SCSI result with result operation status, bytes processed,
     * long result and integer subresult</p>
     * @param scsiResult - operation result
     * @param bytesProcessed - amount of bytes processed 
     * @param longResult - long result
     * @param integerResult - integer subresult
     */
    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed, long longResult, int integerResult) {
        this(scsiResult, bytesProcessed);
        __LongResult = longResult;
        __IntegerResult = integerResult;
    }
         
    /**
     * <p>Gets amount of bytes that has been processed</p>
     * @return byte count that have been processed
     */
    public final int BytesProcessed() {
        return __BytesProcessed;
    }
    
    /**
     * <p>Get long result represented in long</p>
     * @return long result
     */
    public final long LongResult() {
        return __LongResult;
    }
    
    public final int IntegerSubresult() {
        return __IntegerResult;
    }
        
    /**
     * <p>Gets byte data that can be sent or received</p>
     * @return byte data array
     */
    public final byte[] ByteData() {
        return __ByteData;
    }
    
    /**
     * <p>Gets result of operation</p>
     * @return result of operation
     */
    public final SCSIResult SCSIResult() {
        return __SCSIResult;
    }
    
    /**
     * <p>Gets exception that might be throws during operation</p>
     * @return exception
     */
    public final Exception Exception() {
        return __Exception;
    }
        
    /**
     * <p>Set additional long subresult</p>
     * @param longResult 
     */
    public final void SetLongResult(long longResult) {
        this.__LongResult = longResult;
    }
    
    @Override
    public String toString() {
        return String.valueOf(__SCSIResult);
    }
}
