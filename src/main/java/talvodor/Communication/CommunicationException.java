package talvodor.Communication;

/**
 * Error while exchanging or translating packets.
 */
public class CommunicationException extends Exception
{
	/**
	 * Exception is Serializable, so the class pins its stream version.
	 */
	private static final long serialVersionUID = 1L;

	public CommunicationException()
	{
		super();
	}

	public CommunicationException(String message)
	{
		super(message);
	}
}
