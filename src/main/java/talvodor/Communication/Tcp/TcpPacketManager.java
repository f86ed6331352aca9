/*
 * Routes packets between the program and a TCP gateway that has three ports: GPIO, send/receive
 * and notify. Outgoing DataPackets are serialized to bytes by a formatter and handed to the
 * gateway, while quick commands already in byte form pass straight through. Incoming bytes arrive
 * in DataRecieved, where the command name picks a serializer. The command listener is first
 * offered the data as a quick command and gets the fully deserialized packet only when it
 * declines. The single shared instance must go through Initialize, which sets the gateway and
 * listener, before any send or receive call, and transmission errors are logged rather than
 * thrown.
 */
package talvodor.Communication.Tcp;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.CommandReceivedEventObject;
import talvodor.Communication.DataPacket;
import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.ICommandListener;
import talvodor.Communication.IDataListener;
import talvodor.Communication.QuickCommandReceivedEventObject;
import talvodor.Communication.QuickCommandSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TcpPacketManager implements IDataListener
{
	/**
	 * The single shared instance; Initialize configures it, and every caller reaches it through
	 * Instance().
	 */
	private final static TcpPacketManager __Instance =
		new TcpPacketManager();

	public static final TcpPacketManager Instance()
	{
		return __Instance;
	}

	/**
	 * Static and null until Initialize runs; the send methods use it without a null check, so they
	 * need Initialize first, while Stop checks for null.
	 */
	private static TcpPacketGateway __TcpPacketGateway;

	private ICommandListener __CommandListener; 

	private BinaryDataFormatter __SendReceiveFormatter = new BinaryDataFormatter();
	private BinaryDataFormatter __NotifyFormatter;
	private BinaryDataFormatter __GPIOFormatter;

	private BinaryDataFormatter __CommandNameFormatter;

	private QuickCommandSerializer __SendReceiveQuickSerializer =
		new QuickCommandSerializer(__SendReceiveFormatter);
	private QuickCommandSerializer __NotifyQuickSerializer;
	private QuickCommandSerializer __GPIOQuickSerializer;

	/**
	 * Holds serialized bytes per packet for SendToGPIO, so a packet matching an earlier key is
	 * sent with the bytes serialized the first time; entries are never removed here.
	 */
	private Map<DataPacket, byte[]> __GPIODataPacketToBytesCache;

	protected TcpPacketManager()
	{
		__NotifyFormatter = new BinaryDataFormatter();
		__NotifyQuickSerializer = new QuickCommandSerializer(__NotifyFormatter);

		__GPIOFormatter = new BinaryDataFormatter();
		__GPIOQuickSerializer = new QuickCommandSerializer(__GPIOFormatter);

		__CommandNameFormatter = new BinaryDataFormatter();

		__GPIODataPacketToBytesCache = new HashMap<DataPacket, byte[]>();
	}

	/**
	 * The listener is checked before the gateway is built, so a null listener fails with
	 * IllegalArgumentException and no ports are opened.
	 */
	public static void Initialize(
		ICommandListener commandListener, int gpioPort, int sendReceivePort,
		int notifyPort) throws TcpCommunicationException
	{
        try 
		{
			if (commandListener == null)
				throw new IllegalArgumentException("commandListener");

			__Instance.__CommandListener = commandListener;
			__TcpPacketGateway = new TcpPacketGateway( __Instance, gpioPort, sendReceivePort, notifyPort);
			__TcpPacketGateway.Listen();
		}
		catch(IOException ex)
		{
			// A port of the gateway that cannot be opened fails the start, and the ports already
			// opened are closed.
			TalvodorLogger.WriteCritical(ex);
			__Instance.Stop();
			throw new TcpCommunicationException(ex.toString());
		}
	}


	/**
	 * A gateway failure is logged and the packet dropped, so callers get no error.
	 */
	public void Send(final DataPacket dataPacket)
	{
		byte[] byteData = __SendReceiveFormatter.Serialize(dataPacket);

		try
		{
			__TcpPacketGateway.Send(byteData);
		}
		catch(final TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	public void SendToGPIO(final DataPacket dataPacket)
	{
		// The cache is checked first; serialization happens only on a miss, and its result is
		// stored for later sends.
		byte[] byteData = __GPIODataPacketToBytesCache.get(dataPacket);
		if (byteData == null)
		{
			byteData = __SendReceiveFormatter.Serialize(dataPacket);

			__GPIODataPacketToBytesCache.put(dataPacket, byteData);
		}

		try
		{
			__TcpPacketGateway.SendToGPIO(byteData);
		}
		catch(final TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	public void Notify(final DataPacket dataPacket)
	{
		if (dataPacket == null)
			throw new IllegalArgumentException("dataPacket");

		byte[] byteData = __NotifyFormatter.Serialize(dataPacket);

		try
		{
			__TcpPacketGateway.Notify(byteData);
		}
		catch(final TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}

	}

	/**
	 * The bytes are already in wire form, so no formatter is involved.
	 */
	public void SendQuickCommand(final ByteArrayList byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("responseData");

		try
		{
			__TcpPacketGateway.Send(byteData);
		}
		catch(final TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	public void SendQuickCommandToGPIO(final ByteArrayList byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("responseData");

		try
		{
			__TcpPacketGateway.SendToGPIO(byteData);
		}
		catch(final TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	/**
	 * Does nothing when Initialize never built a gateway; any exception from closing is logged and
	 * swallowed, so Stop never throws.
	 */
	public void Stop()
	{
		try
		{
			if(__TcpPacketGateway != null)
				__TcpPacketGateway.Stop();
		}
		catch (Exception ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	public void DataRecieved(final DataReceivedEventObject eventObject)
	{
		if (eventObject == null)
		{
			throw new IllegalArgumentException("eventObject");
		}
		if (eventObject.GetByteData() == null)
		{
			throw new IllegalArgumentException("eventObject.GetByteData()");
		}

		byte[] byteData = eventObject.GetByteData();

		DataPacket dataPacket = null;
		try
		{
			String commandName;

			// The command-name formatter is one shared object, so the lock keeps parsing the name,
			// recording the last command and resetting the formatter together as one step between
			// concurrent receipts.
			synchronized (__CommandNameFormatter)
			{
				commandName = __CommandNameFormatter.DeserializeCommandName(byteData);
				__LastCommand = commandName;

				__CommandNameFormatter.Reinitialize();
			}

			QuickCommandSerializer serializer;

			// The checks run in this order, so a name the listener reports as both GPIO and notify
			// uses the GPIO serializer, and a name that is neither falls to send/receive.
			if(__CommandListener.IsGPIOCommand(commandName))
			{
				serializer = __GPIOQuickSerializer;
			}
			else if (__CommandListener.IsNotifyCommand(commandName)) 
			{
				serializer = __NotifyQuickSerializer;
			} 
			else 
			{
				serializer = __SendReceiveQuickSerializer;
			}

			// The listener sees the raw bytes and the chosen serializer first; returning true
			// means it handled the command, and the rest of the method is skipped.
			boolean isQuickCommand = __CommandListener.QuickCommandReceived(
					new QuickCommandReceivedEventObject(
							this, commandName, byteData, serializer));

			if(isQuickCommand)
				return;

			// Reached only when the quick-command offer is declined: the full packet is
			// deserialized with the chosen serializer's formatter and cast to DataPacket.
			dataPacket = (DataPacket)serializer.Formatter().Deserialize(byteData);
		}
		catch (final ClassNotFoundException ex) 
		{
			// An unknown packet class is logged and the data discarded without notifying the
			// listener.
			TalvodorLogger.WriteError(ex);
			return;
		}

		// Reached only for commands that were not quick and that deserialized without error.
		__CommandListener.CommandReceived(
				new CommandReceivedEventObject(this, dataPacket));
	}

	private String __LastCommand;

	/**
	 * Returns the name from the most recent DataRecieved call, or null before any data has
	 * arrived.
	 */
	public String LastCommand()
	{
		return __LastCommand;
	}

}
