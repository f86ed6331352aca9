package talvodor.Communication;

/**
 * Receives the packets a packet gateway reads.
 */
public interface IDataListener
{
	/**
	 * Called once for each packet read, with that packet's bytes.
	 */
	void DataRecieved(DataReceivedEventObject eventObject);
}
