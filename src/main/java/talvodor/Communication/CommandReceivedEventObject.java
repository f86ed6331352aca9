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
		
		public CommandReceivedEventObject(Object source, DataPacket byteData)
		{
			super(source);
			
			// The packet is checked after super(source), which itself rejects a null source.
			if (byteData == null)
			{
				throw new IllegalArgumentException("byteData");
			}
			
			__DataPacket = byteData;
		}
		
		public DataPacket GetDataPacket()
		{
			return __DataPacket;
		}
	}
