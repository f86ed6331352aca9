package dalmetix;

import java.util.ArrayList;

/**
 * A disk controller with its channels.
 */
public abstract class ATAController
{
    private final ArrayList<ATAChannel> __Channels = new ArrayList<ATAChannel>();
    private final String __FriendlyName;

    public ATAController(String friendlyName)
    {
        __FriendlyName = friendlyName;
    }

    public ArrayList<ATAChannel> Channels()
    {
        return __Channels;
    }

    public String FriendlyName()
    {
        return __FriendlyName;
    }
}
