package talvodor.Communication;

import java.util.Arrays;

/**
 * A command or its answer as it travels: command name, addressed device and the values. Packets of
 * equal content are equal: TcpPacketManager keys its cache of GPIO replies by them.
 */
public final class DataPacket
{
	/**
	 * All fields are final, so a packet's hash cannot change while it is a cache key.
	 */
	private final String __CommandName;
	private final byte __ControllerIndex;
	private final byte __ChannelIndex;
	private final byte __DeviceIndex;
	private final boolean __IsException;
	/**
	 * Kept by reference: changing an element after the packet is used as a key changes its
	 * equality and hash.
	 */
	private final DataValue[] __DataValues;

	public DataPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, DataValue[] dataValues)
	{
		if (commandName == null)
		{
			throw new IllegalArgumentException("commandName");
		}
		if (dataValues == null)
		{
			throw new IllegalArgumentException("dataValues");
		}

		__CommandName = commandName;
		__ControllerIndex = controllerIndex;
		__ChannelIndex = channelIndex;
		__DeviceIndex = deviceIndex;
		__IsException = isException;
		__DataValues = dataValues;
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

	public DataValue[] DataValues()
	{
		return __DataValues;
	}

	@Override
	public boolean equals(Object obj)
	{
		// getClass() rather than instanceof; the class is final, so both give the same result.
		if (obj == null || getClass() != obj.getClass())
			return false;
		final DataPacket other = (DataPacket) obj;
		return __CommandName.equals(other.__CommandName) && __ControllerIndex == other.__ControllerIndex
				&& __ChannelIndex == other.__ChannelIndex && __DeviceIndex == other.__DeviceIndex
				&& __IsException == other.__IsException && Arrays.equals(__DataValues, other.__DataValues);
	}

	@Override
	public int hashCode()
	{
		// Only the name and the values are hashed. Packets that differ only in indices or
		// exception flag collide but still hash equally whenever they are equal.
		return __CommandName.hashCode() * 31 + Arrays.hashCode(__DataValues);
	}
}
