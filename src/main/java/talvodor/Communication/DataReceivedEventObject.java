package talvodor.Communication;

import java.util.EventObject;

/**
 * Data received event arguments: the bytes of one received packet.
 */
public class DataReceivedEventObject extends EventObject
{
	private static final long serialVersionUID = 1L;
	/**
	 * Stored as given, not copied.
	 */
	private final byte[] __ByteData;

	public DataReceivedEventObject(Object source, byte[] byteData)
	{
		// super must come first, and EventObject rejects a null source before the byte check runs.
		super(source);

		if (byteData == null)
		{
			throw new IllegalArgumentException("byteData");
		}

		__ByteData = byteData;
	}

	public byte[] GetByteData()
	{
		return __ByteData;
	}
}
