package dalmetix;

/**
 * A device operation failed.
 */
public class ATADeviceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ATADeviceException(String message)
    {
        super(message);
    }

    public ATADeviceException(Exception cause)
    {
        super(cause.toString(), cause);
    }
}
