package dalmetix.Commands;

/**
 * A command that runs on a thread of its own and leaves its outcome in Result().
 */
public abstract class CommandBase implements Runnable
{
    protected Object __Result;

    public Object Result()
    {
        return __Result;
    }
}
