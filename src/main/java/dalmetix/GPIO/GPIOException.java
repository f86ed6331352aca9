package dalmetix.GPIO;

/**
 * The GPIO board could not be reached.
 */
public class GPIOException extends Exception
{
    /**
     * A fixed version id keeps serialized forms of this exception compatible.
     */
    private static final long serialVersionUID = 1L;
}
