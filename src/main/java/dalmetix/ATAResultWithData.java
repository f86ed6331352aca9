package dalmetix;

import dalmetix.Enums.ATAResult;

/**
 * The result of an ATA command. IntegerResult holds a byte count or a time in microseconds,
 * depending on the caller.
 */
public class ATAResultWithData
{

    private ATAResult __AtaResult;
    private int __IntegerResult;
    private long __LongResult;
    private byte[] __Data;

    /**
     * Data is never null. It starts as an empty array, and the constructors that take data reject
     * null.
     */
    private ATAResultWithData()
    {
        __Data = new byte[0];
    }

    public ATAResultWithData(ATAResult ataResult, int intResult)
    {
        this();
        if (ataResult == null)
        {
            throw new IllegalArgumentException("ataResult");
        }
        __AtaResult = ataResult;
        __IntegerResult = intResult;
    }

    public ATAResultWithData(ATAResult ataResult, int intResult, long longResult)
    {
        this(ataResult, intResult);
        __LongResult = longResult;
    }

    public ATAResultWithData(ATAResult ataResult, int transferredBytes, byte[] data)
    {
        this(ataResult, transferredBytes);
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        __Data = data;
    }

    /**
     * This constructor leaves AtaResult null.
     */
    public ATAResultWithData(int intResult, byte[] data)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        __IntegerResult = intResult;
        __Data = data;
    }

    public ATAResult AtaResult()
    {
        return __AtaResult;
    }

    public int IntegerResult()
    {
        return __IntegerResult;
    }

    public long LongResult()
    {
        return __LongResult;
    }

    public byte[] Data()
    {
        return __Data;
    }

    /**
     * SetIntergerResult is package-private, so only classes in this package can change the result
     * after it is built.
     */
    void SetIntergerResult(int value)
    {
        __IntegerResult = value;
    }
    
    void SetLongResult(long value)
    {
        __LongResult = value;
    }
}
