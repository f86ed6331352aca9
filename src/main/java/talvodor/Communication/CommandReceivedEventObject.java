/*
 * Wraps a received DataPacket as an event for listeners; the constructor rejects a null packet, so
 * GetDataPacket returns the packet given at construction.
 */
package talvodor.Communication;

import java.util.EventObject;

/**
 * Command received event arguments
 *
 */
public class CommandReceivedEventObject extends EventObject
	{
		private static final long serialVersionUID = 5516075349620653482L;
		private DataPacket __DataPacket;
		
		public CommandReceivedEventObject(Object source, DataPacket dataPacket)
		{
			// EventObject rejects a null source here, before the packet is checked.
			super(source);
			
			if (dataPacket == null)
			{
				throw new IllegalArgumentException("dataPacket");
			}
			
			__DataPacket = dataPacket;
		}
		
		public DataPacket GetDataPacket()
		{
			return __DataPacket;
		}
	}
