package talvodor.Communication;

import java.util.EventObject;

/**
 * Quick command received event arguments: the command name, the raw packet bytes and the
 * serializer of the channel.
 */
public class QuickCommandReceivedEventObject extends EventObject
{
	private static final long serialVersionUID = 1L;
	private final String __CommandName;
	private final byte[] __ByteData;
	private final QuickCommandSerializer __Serializer;

	public QuickCommandReceivedEventObject(Object source, String commandName, byte[] byteData, QuickCommandSerializer serializer)
	{
		// super must run first; EventObject rejects a null source before the other checks.
		super(source);

		if (commandName == null)
		{
			throw new IllegalArgumentException("commandName");
		}
		if (byteData == null)
		{
			throw new IllegalArgumentException("byteData");
		}
		if (serializer == null)
		{
			throw new IllegalArgumentException("serializer");
		}

		__CommandName = commandName;
		// The raw bytes are stored as given, not copied.
		__ByteData = byteData;
		__Serializer = serializer;
	}
}
