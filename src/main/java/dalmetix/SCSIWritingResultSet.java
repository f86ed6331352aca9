package dalmetix;

/**
 * The results of the copy-mode writes done since the last flush, and whether a write is running.
 */
public class SCSIWritingResultSet
{
    private final SCSIResultWithData[] __Results;
    private final boolean __IsWritingNow;

    /**
     * results must not be null. An empty array means no writes since the flush. The array is kept
     * as given.
     */
    public SCSIWritingResultSet(SCSIResultWithData[] results, boolean isWritingNow)
    {
        if (results == null)
        {
            throw new IllegalArgumentException("results");
        }
        __Results = results;
        __IsWritingNow = isWritingNow;
    }

    public SCSIResultWithData[] Results()
    {
        return __Results;
    }

    public boolean IsWritingNow()
    {
        return __IsWritingNow;
    }
}
