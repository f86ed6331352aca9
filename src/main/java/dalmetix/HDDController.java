package dalmetix;

/**
 * A SATA or IDE controller found by lspci; its channels are HDDChannels.
 */
public class HDDController extends ATAController
{
    /**
     * Adds no state to ATAController; friendlyName goes to the superclass.
     */
    public HDDController(String name, String friendlyName)
    {
        super(friendlyName);
    }
}
