package dalmetix;

/**
 * Sizes, timeouts and the error codes that the native SCSI calls answer.
 */
public final class Constants
{
    public static final int STANDARD_SECTOR_SIZE = 512;

    /**
     * Milliseconds a read-ahead of a compared block may take.
     */
    public static final int READY_TIMEOUT = 20000;

    /**
     * Negative results of the native SCSI calls: the command was aborted (e.g. a range past the
     * end), a sector could not be read, or any other failure.
     */
    public static final int SCSI_ABRT_ERROR_CODE = -2;
    public static final int SCSI_UNC_ERROR_CODE = -3;
    public static final int SCSI_OTHER_ERROR_CODE = -4;

    private Constants()
    {
    }
}
