package talvodor.Communication.Tcp;

import talvodor.Communication.CommunicationException;

/**
 * This exception is thrown, when error with TCP connection occurs.
 * 
 */
public class TcpCommunicationException extends CommunicationException {

	public TcpCommunicationException() {
		super();
	}	
	
	/**
	 * Carries a message naming the failed check, such as a checksum mismatch or a packet length
	 * that cannot fit.
	 */
	public TcpCommunicationException( String msg ) {
		super( msg );
	}

}
