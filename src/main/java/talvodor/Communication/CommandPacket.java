package talvodor.Communication;

/**
 * A command or its answer with plain parameter objects; CommandPacketAdapter turns it into a
 * DataPacket and back.
 */
public final class CommandPacket
{
	/**
	 * Set once in the constructor; neither name nor parameters are ever null.
	 */
	private final String __CommandName;
	private final byte __ControllerIndex;
	private final byte __ChannelIndex;
	private final byte __DeviceIndex;
	private final boolean __IsException;
	private final Object[] __Parameters;

	/**
	 * The parameters array is stored as given, not copied, so later changes by the caller show
	 * through Parameters().
	 */
	public CommandPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, Object[] parameters)
	{
		if (commandName == null)
		{
			throw new IllegalArgumentException("commandName");
		}
		if (parameters == null)
		{
			throw new IllegalArgumentException("parameters");
		}

		__CommandName = commandName;
		__ControllerIndex = controllerIndex;
		__ChannelIndex = channelIndex;
		__DeviceIndex = deviceIndex;
		__IsException = isException;
		// An empty array is allowed and stands for a command without parameters.
		__Parameters = parameters;
	}

	public String CommandName()
	{
		return __CommandName;
	}

	public byte ControllerIndex()
	{
		return __ControllerIndex;
	}

	public byte ChannelIndex()
	{
		return __ChannelIndex;
	}

	public byte DeviceIndex()
	{
		return __DeviceIndex;
	}

	public boolean IsException()
	{
		return __IsException;
	}

	public Object[] Parameters()
	{
		return __Parameters;
	}
}
