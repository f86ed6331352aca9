/*
 * Runs a TCP server on three ports (send/receive, notify and GPIO), with one ClientDataExchanger
 * thread per port that accepts a single client and reads framed packets from it. A packet is a
 * 5-byte header, decoded by CreateTcpPacketHeader, followed by its payload. RecieveDataFromClient
 * gets the header, ReceiveData the payload and ParseMultiplePackets splits merged ones; one-byte
 * packets are echoed back and longer ones go to the IDataListener. Each thread publishes its
 * socket, streams and buffers into the outer fields, which Send, SendToGPIO and Notify write
 * through while holding a lock on the socket, so Listen must run and a client must connect before
 * sending.
 */
package talvodor.Communication.Tcp;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;
import talvodor.Communication.Crc32Calculator;
import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.IDataListener;
import talvodor.Communication.IPacketGateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class TcpPacketGateway implements IPacketGateway {
	
	protected static final long MAX_TIME_TO_WAIT_STOPPING_THREAD = 500;
	protected static final int SOCKET_TIMEOUT = 40000;
		
	/**
	 * TCP/IP port for GPIO.
	 */
	protected int __GPIOPort;
	
	/**
	 * TCP/IP port for send/receive messages.
	 */
	protected int __SendReceivePort;
	
	/**
	 * TCP/IP port for notify.
	 */
	protected int __NotifyPort;
	
	/**
	 * Thread  used for sending/receiving data.
	 */
	protected ClientDataExchanger __SendReceiveThread;
	
	/**
	 * Thread  used for sends notify data.
	 */
	protected ClientDataExchanger __NotifyThread;

	/**
	 * Thread is used for GPIO.
	 */
	protected ClientDataExchanger __GPIOThread;
	
	/**
	 * Socket used for sending/receiving data.
	 */
	protected Socket __SendReceiveSocket;
	
	/**
	 * Socket used for notify.
	 */
	protected Socket __NotifySocket;
	
	/**
	 * Socket used for GPIO.
	 */
	protected Socket __GPIOSocket;
	
	/**
	 * Buffer for sending/receiving data.
	 */
	protected byte[] __SendReceiveBuffer;
	
	/**
	 * Buffer for sending/receiving header.
	 */
	protected byte[] __SendReceiveHeader;

	/**
	 * Buffer for notify.
	 */
	protected byte[] __NotifyBuffer;
	
	/**
	 * Buffer for notify header.
	 */
	protected byte[] __NotifyHeader;

	/**
	 * Buffer for GPIO header.
	 */
	protected byte[] __GPIOHeader;
	
	/**
	 * Buffer for GPIO data.
	 */
	protected byte[] __GPIOBuffer;
	
	/**
	 * Byte array used for storing GPIO data
	 */
	protected ByteArrayList __GPIOCache;
	
	/**
	 * OutputStream for sending/receiving data.
	 */
	protected OutputStream __SendRecieveOutputStream;
	
	/**
	 * OutputStream for notify data.
	 */
	protected OutputStream __NotifyOutputStream;
	
	/**
	 * OutputStream for GPIO pins.
	 */
	protected OutputStream __GPIOOutputStream;
	
	/**
	 * InputStream for sending/receiving data.
	 */
	protected InputStream __SendRecieveInputStream;

	/**
	 * InputStream for notify data.
	 */
	protected InputStream __NotifyInputStream;
	
	/**
	 * InputStream for GPIO data.
	 */
	protected InputStream __GPIOInputStream;
	
	/**
	 * Set by Ping and cleared when ReceiveHeader takes a one-byte reply, when the ping write
	 * fails, on a socket timeout, or when a notify client is accepted; while it is set, a single
	 * byte read where a header is expected counts as the ping answer.
	 */
	protected boolean __AnswerOnPingExpected;
	
	/**
	 * Header left at the end of the last received data, per receiving thread.
	 */
	protected Map<Thread, TcpPacketHeader> __ThreadToLastHeaderInData;
	
	/**
	 * Listener notified about received data.
	 */
	protected IDataListener __DataListener;
	/**
	 * Thread that accepts a client on one port and exchanges data with it.
	 * 
	 */
	protected class ClientDataExchanger extends Thread {
		
		protected final static int PINGER_PERIOD = 30*1000;
		
		protected int __Port;
		
		/**
		 * Server socket accepting the client connection.
		 */
		protected ServerSocket __ServerSocket;
		
		/**
		 * Accepted client connection; it is also the lock that Ping and SendInternal take, since
		 * the outer socket field for this port refers to the same object.
		 */
		protected Socket __Socket;
		
		protected OutputStream __OutputStream;
		
		protected InputStream __InputStream;
		
		protected boolean __StopListening;
		
		/**
		 * 8120 bytes, the same size as the chunks SendData writes; ReceiveData reads at most this
		 * many bytes per call.
		 */
		protected byte[] __DataBuffer;
		
		/**
		 * Sized by TcpPacketHeader.Size(), which is 5 bytes.
		 */
		protected byte[] __HeaderBuffer;
		
		/**
		 * Constructor.
		 * @param port TCP/IP port to be listened to.
		 */		
		public ClientDataExchanger(int port, Socket socket) throws IOException {
			super( "ClientDataExchanger: " + port );
			__Port = port;
			__Socket = socket;
			// Opened here, so that Listen fails on a port that cannot be opened
			__ServerSocket = new ServerSocket( __Port );
		}

		/**
		 * Reopens the server socket if a previous accept closed it, waits for one client, then
		 * publishes the new socket, streams and fresh buffers into the outer fields for whichever
		 * port this thread serves. The port checks run in order, so if two ports were configured
		 * equal, the first matching branch wins. If accept failed, ListenInternal returns null and
		 * nothing is published.
		 */
		protected void InitializeSocket() throws IOException {
			if( __ServerSocket.isClosed() )
				__ServerSocket = new ServerSocket( __Port );
			// The arguments 0, 1, 2 rank bandwidth above latency, and latency above connection
			// time.
			__ServerSocket.setPerformancePreferences( 0, 1, 2 );
			__Socket = ListenInternal( __ServerSocket );
			if( __Socket == null )
				return;
			__InputStream = __Socket.getInputStream();
			__OutputStream = __Socket.getOutputStream();
			__DataBuffer = new byte[8120];
			__HeaderBuffer = new byte[TcpPacketHeader.Size()];
			if( __Port == __SendReceivePort ) {
				__SendReceiveSocket = __Socket;
				__SendRecieveInputStream = __InputStream;
				__SendRecieveOutputStream = __OutputStream;
				__SendReceiveBuffer = __DataBuffer;
				__SendReceiveHeader = __HeaderBuffer;
			}
			else if( __Port == __NotifyPort ) {
				__NotifySocket = __Socket;
				__NotifyInputStream = __InputStream;
				__NotifyOutputStream = __OutputStream;	
				__NotifyBuffer = __DataBuffer;
				__NotifyHeader = __HeaderBuffer;
				// A newly accepted notify client cannot be answering an earlier ping, so a stale
				// flag is cleared.
				__AnswerOnPingExpected = false;
			}
			else if( __Port == __GPIOPort ) {
				__GPIOSocket = __Socket;
				__GPIOInputStream = __InputStream;
				__GPIOOutputStream = __OutputStream;
				__GPIOBuffer = __DataBuffer;
				__GPIOHeader = __HeaderBuffer;
			}
		}

		protected void InitializePinging() {
			// The ping task is created but never scheduled
			new TimerTask() {
				@Override
				public void run() {
					Ping();
				}
			};
		}

		/**
		 * Writes the one-byte ping, value 4, under the same socket lock as SendInternal, so it
		 * cannot fall between a header and its payload. The flag is set before the write so that a
		 * fast reply is recognised by ReceiveHeader; on any failure it is reset and false is
		 * returned.
		 */
		protected boolean Ping() {
			boolean result = true;
			try {
				synchronized( __Socket ) {
					__AnswerOnPingExpected = true;			
					__OutputStream.write( new byte[] { 4 } );
				}
			}
			catch( Exception ex ) {
				result = false;
			}
			if( result == false )
				__AnswerOnPingExpected = false;
			return result;
		}
		
		/**
		 * Closes this port's streams, its socket and the server socket, then clears the outer
		 * references for the send/receive or notify port so that IsConnected reports false.
		 */
		protected void FinalizeSocket() throws IOException {
			CloseStreams( __InputStream, __OutputStream );
			ShutdownSocket( __Socket );
			__ServerSocket.close();
			
			if( __Port == __SendReceivePort ) {
				__SendReceiveSocket = null;
				__SendRecieveInputStream = null;
				__SendRecieveOutputStream = null;
			}
			else if( __Port == __NotifyPort ) {
				__NotifySocket = null;
				__NotifyInputStream = null;
				__NotifyOutputStream = null;
			}
		}

		/**
		 * Only sets a flag read by the receive loop in run; a thread blocked in a read does not
		 * see it until that read returns.
		 */
		protected void StopListening() {
			__StopListening = true;
		}
		
		/**
		 * Receives data from the client until StopListening() is called,
		 * accepting a new client whenever the connection is lost.
		 */
		@Override
		public void run() {
			// Outer loop: accept a client, then receive until the connection is lost or
			// StopListening is set. On a lost connection the streams of all channels are closed
			// and the loop accepts again; after StopListening the connection is still marked
			// connected, so the loop and the thread end. Any exception that escapes is logged and
			// ends the thread.
			try {			
				boolean isSocketConnected = true;
				do {				
					System.gc();
					InitializeSocket();
					isSocketConnected = true;
					while( ( __StopListening == false ) && ( isSocketConnected == true ) ) {				
						isSocketConnected = RecieveDataFromClient( __Socket, __InputStream, __OutputStream, __HeaderBuffer, __DataBuffer );
					}
					// Closing every channel's streams also closes their sockets, so the other
					// exchangers' reads fail and they too go back to accepting; a drop on one port
					// resets all three.
					if( isSocketConnected == false )
						FinalizeAllSockets();
				} while( isSocketConnected == false );
		  }
		  catch( Exception ex ) {
			  TalvodorLogger.WriteError( ex );
		  }
		}
	}

	/**
	 * Constructor.
	 * @param dataListener Listener of received data.
	 * @param gpioPort GPIO TCP/IP port.
	 * @param sendReceivePort Send/receive TCP/IP port.
	 * @param notifyPort Notify TCP/IP port.
	 */
	public TcpPacketGateway( IDataListener dataListener, int gpioPort, int sendReceivePort, int notifyPort ) {
		// A port of 0 selects the default: 3333 for GPIO, 4444 for send/receive and 5555 for
		// notify.
		if( gpioPort == 0 ) gpioPort = 3333;
		if( sendReceivePort == 0 ) sendReceivePort = 4444;
		if( notifyPort == 0 ) notifyPort = 5555;
		__DataListener = dataListener;
		__GPIOPort = gpioPort;
		__SendReceivePort = sendReceivePort;
		__NotifyPort = notifyPort;
		// ReceiveData reuses this list for every GPIO payload instead of allocating a new one.
		__GPIOCache = new ByteArrayList( 8192, false );
		// Synchronized because each exchanger thread adds and reads its own entry at the same time
		// as the others.
		__ThreadToLastHeaderInData = Collections.synchronizedMap( new HashMap<Thread, TcpPacketHeader>() );
	}
	
	/**
	 * Leaves the ports at zero and the listener, the cache and the map null.
	 */
	protected TcpPacketGateway() {
		
	}
	
	/**
	 * Logs the local port and TcpPacketManager's last command after a receive failure.
	 */
	protected void AddToLogMoreInfo( Socket socket ) {
 		TalvodorLogger.WriteInfo( "Port: " + socket.getLocalPort() );
		TalvodorLogger.WriteInfo( "Last command: " + TcpPacketManager.Instance().LastCommand() );
	}
	
	/**
	 * Either stream may be null for a channel that is not yet connected; null streams are skipped.
	 */
	protected void CloseStreams( InputStream inputStream, OutputStream outputStream ) throws IOException {
		if( inputStream != null )
			inputStream.close();
		if( outputStream != null )
			outputStream.close();
	}
	
	/**
	 * Does nothing for a null or already closed socket; otherwise shuts down both directions
	 * before closing.
	 */
	protected void ShutdownSocket( Socket socket ) throws IOException {
		if(  socket == null )
			return;
		if(  socket.isClosed()  )
			return;
		socket.shutdownInput();
		socket.shutdownOutput();
		socket.close();
	}
	
	/**
	 * Leaves the socket references set; IsConnected then relies on isClosed to report the loss.
	 */
	protected void FinalizeAllSockets() throws IOException {
		CloseStreams( __SendRecieveInputStream, __SendRecieveOutputStream );
		CloseStreams( __NotifyInputStream, __NotifyOutputStream );
		CloseStreams( __GPIOInputStream, __GPIOOutputStream );
	}
	
	/**
	 * Throws when the value Crc32Calculator.ProcessSimpleSum computes over the payload differs
	 * from the header's check value, which CreateTcpPacketHeader reads as an unsigned byte; the
	 * int is widened to long for the comparison.
	 */
	protected static final void CheckAcceptedData( byte[] byteData, TcpPacketHeader header ) throws TcpCommunicationException {
		// Compare CRC32s
		int computedCrc32 = Crc32Calculator.ProcessSimpleSum( byteData );
		if( computedCrc32 != header.Crc32() )
			throw new TcpCommunicationException( "computedCrc32 != header.GetCrc32()" );			
	}
		
	/**
	 * Writes the length bytes from Helper.ConvertToBytes, followed by the low 8 bits of the check
	 * value. With a 4-byte length, for example, the check byte lands at index 4, which is where
	 * CreateTcpPacketHeader reads it.
	 */
	protected static final void CreateHeader( byte[] data, byte[] headerBuffer ) {
		int crc32 = Crc32Calculator.ProcessSimpleSum( data );
		byte[] lengthBytes = Helper.ConvertToBytes( data.length );
		System.arraycopy( lengthBytes, 0, headerBuffer, 0, lengthBytes.length );
		headerBuffer[lengthBytes.length] = ( byte )crc32;
	}
	
	/**
	 * Writes the list size into the header buffer and the low 8 bits of the check value into its
	 * last byte, which is index 4 for the 5-byte header.
	 */
	protected static final void CreateHeader( ByteArrayList data, byte[] headerBuffer ) {
		Helper.ConvertToBytes( data.Size(), headerBuffer );
		int crc32 = Crc32Calculator.ProcessSimpleSum( data.ToArray() );
		headerBuffer[headerBuffer.length - 1] = ( byte )crc32;
	}
	
	/**
	 * Decodes the length with Helper.ConvertToInt and takes byte 4 as an unsigned check value from
	 * 0 to 255, so a byte of -1 becomes 255.
	 */
	protected static final TcpPacketHeader CreateTcpPacketHeader( byte[] headerBytes ) {
		final int length = Helper.ConvertToInt( headerBytes );
		final int crc32 = Helper.ToUByte( headerBytes[4] );
		return new TcpPacketHeader( length, crc32 );		
	}
	
	/**
	 * Walks a buffer that holds several packets: the first uses the given header, and later ones
	 * read a 5-byte header from the buffer itself. For example, 13 bytes with a header length of 3
	 * give a payload at 0..2, a header at 3..7 giving length 5, and a payload at 8..12. A header
	 * that ends exactly at the buffer end is stored for this thread, so the next
	 * RecieveDataFromClient uses it without reading. An ArrayIndexOutOfBoundsException is logged,
	 * and the packets parsed so far are kept.
	 */
	protected void ParseMultiplePackets( TcpPacketHeader header, byte[] headerBuffer, 
			byte[] bytes, ArrayList<byte[]> parsedPackets ) throws TcpCommunicationException {
		// Split the array into the packets stored in it
		int index = 0;
		TcpPacketHeader currentHeader = header;
		try {
			do {
				if( currentHeader == null )  {
					System.arraycopy( bytes, index, headerBuffer, 0, headerBuffer.length );
					index += headerBuffer.length;
					currentHeader = CreateTcpPacketHeader( headerBuffer );
					if( index == bytes.length ) {
						__ThreadToLastHeaderInData.put( Thread.currentThread(), currentHeader );
						return;
					}
					if( index > bytes.length )
						throw new TcpCommunicationException( "index > bytes.length. Unable to parse incoming byte data (1)" );
				}
				// Rejects a negative length or a length longer than the bytes left after index.
				if( ( currentHeader.Length() < 0 ) || ( currentHeader.Length() > bytes.length - index ) )
					throw new TcpCommunicationException( "index > bytes.length. Unable to parse incoming byte data (2)" );
				byte[] onePacket = new byte[currentHeader.Length()];
				System.arraycopy( bytes, index, onePacket, 0, onePacket.length );	
				index += onePacket.length;
				// The packet is added before it is checked, so when CheckAcceptedData throws, the
				// caller's list already holds it.
				parsedPackets.add( onePacket );	
				// Check if obtained data are valid
				CheckAcceptedData( onePacket, currentHeader );
				currentHeader = null;				
			} while( index < bytes.length );			
		}
		catch( ArrayIndexOutOfBoundsException ex ) {
			TalvodorLogger.WriteCritical( ex );
		}
	}
	
	/**
	 * Builds the header for data in the shared header buffer and writes it; an IOException is
	 * logged as critical and rethrown so SendInternal sees the disconnect.
	 */
	protected void SendHeader( OutputStream outputStream, byte[] headerBuffer, byte[] data ) throws IOException {	
		if( outputStream == null )
			throw new IllegalArgumentException( "outputStream" );
		CreateHeader( data, headerBuffer );				
		try {
			outputStream.write( headerBuffer );
		}
		catch( IOException ex ) {
			TalvodorLogger.WriteCritical( ex );
			throw ex;
		}
	}
	
	/**
	 * Same as the array overload, but builds the header from the list's size and contents.
	 */
	protected final void SendHeader( OutputStream outputStream, byte[] headerBuffer, ByteArrayList data ) throws IOException {	
		if( outputStream == null )
			throw new IllegalArgumentException( "outputStream" );
		CreateHeader( data, headerBuffer );				
		try {
			outputStream.write( headerBuffer );
		}
		catch( IOException ex ) {
			TalvodorLogger.WriteCritical( ex );
			throw ex;
		}
	}
	
	/**
	 * Returns Empty when nothing was read, or when the single byte read answers a pending ping; in
	 * both cases RecieveDataFromClient reads again. Otherwise it completes a header that arrived
	 * split: for example, if read gives 2 bytes, readNBytes is asked for the remaining 3. End of
	 * stream at the start, or before all 5 bytes arrive, throws IOException and ends the
	 * connection.
	 */
	protected TcpPacketHeader ReceiveHeader( InputStream inputStream, byte[] headerBytes ) throws IOException {
		if( inputStream == null )
			throw new IllegalArgumentException( "inputStream" );
		TcpPacketHeader result = TcpPacketHeader.Empty();
		int readBytes = inputStream.read( headerBytes );
		if( readBytes == 0 )
			// Nothing was read
			return result;
		if( ( readBytes == 1 ) && __AnswerOnPingExpected ) {
			// Answer on ping
			__AnswerOnPingExpected = false;
			return result;
		}
		if( readBytes == -1 ) {
			// Connection with client has been lost
			throw new IOException( "Connection with client was lost" );
		}
		// The rest of a header split over TCP segments
		readBytes += inputStream.readNBytes( headerBytes, readBytes, headerBytes.length - readBytes );
		if( readBytes < headerBytes.length )
			throw new IOException( "Connection with client was lost" );
		// Calculate header
		result = CreateTcpPacketHeader( headerBytes );
		return result;
	}
	
	/**
	 * Writes data in chunks of at most 8120 bytes, so 20000 bytes go out as 8120, 8120 and 3760.
	 * Empty data still makes one zero-length write. An IOException passes to the caller.
	 */
	protected void SendData( OutputStream outputStream, byte[] data ) throws TcpCommunicationException, IOException {	
		try {
			int sentBytes = 0;
			do {
				final int bytesCount = data.length - sentBytes;
				final int size = bytesCount > 8120 ? 8120 : bytesCount; 
				outputStream.write( data, sentBytes, size );
				sentBytes += size;
			} while( sentBytes < data.length );
		}
		catch( IOException ex ) {
			throw ex;
		}
	}
	
	/**
	 * Like the array overload, but writes from the list's backing array, which is FixedCache or
	 * AsArray depending on IsFixed; an UnsupportedOperationException is logged and ends the send
	 * without an error.
	 */
	protected void SendData( OutputStream outputStream, ByteArrayList data ) throws TcpCommunicationException, IOException {	
		try {
			int sentBytes = 0;
			do {
				final int bytesCount = data.Size() - sentBytes;
				final int size = bytesCount > 8120 ? 8120 : bytesCount; 
				if( data.IsFixed() )
					outputStream.write( data.FixedCache(), sentBytes, size );
				else
					outputStream.write( data.AsArray(), sentBytes, size );
				sentBytes += size;
			} while( sentBytes < data.Size() );
		}
		catch( IOException ex ) {
			throw ex;
		}
		catch( UnsupportedOperationException ex ) {
			TalvodorLogger.WriteCritical( ex );
		}
	}

	/**
	 * Reads header.Length() payload bytes, at most dataBuffer.length per read, into either the
	 * reused GPIO cache or a new list. If the stream ends early or an IOException is logged, the
	 * bytes read so far are still checked. A result longer than the header length is split by
	 * ParseMultiplePackets; otherwise it is returned as one packet after its check.
	 */
	protected ArrayList<byte[]> ReceiveData( InputStream inputStream, TcpPacketHeader header,
			byte[] headerBuffer, byte[] dataBuffer ) throws TcpCommunicationException {
		if( TcpPacketHeader.Empty().equals( header ) )
			throw new IllegalArgumentException( "header" );
		if( inputStream == null )
			throw new IllegalArgumentException( "inputStream" );
		if( header.Length() < 0 )
			throw new TcpCommunicationException( "header.Length() < 0. Unable to receive incoming byte data" );
		ByteArrayList allBytes = null;
		// The GPIO channel is recognised by stream identity; its cache is cleared first because it
		// still holds the previous packet.
		final boolean isGPIOThread = inputStream.equals( __GPIOInputStream );
		if( isGPIOThread ) {
			__GPIOCache.Clear();
			allBytes = __GPIOCache;
		}
		else
			allBytes = new ByteArrayList( Math.min( header.Length(), dataBuffer.length ), false );
		ArrayList<byte[]> result = new ArrayList<byte[]>( 1 );
		int bytesRead = 0;
		int nextBytesRead = 0;
		try {	
			do {
				// Only this packet's bytes are read; the next packet stays in the stream
				nextBytesRead = inputStream.read( dataBuffer, 0, Math.min( dataBuffer.length, header.Length() - bytesRead ) );
				if( nextBytesRead < 0 )
					break;
				bytesRead += nextBytesRead;
				allBytes.Add( dataBuffer, 0, nextBytesRead );
			} while( bytesRead < header.Length() );
		}
		catch( IOException ex ) {
			TalvodorLogger.WriteError( ex );
		}
		byte[] bytes = allBytes.ToArray();
		if( bytes.length > header.Length() ) {
			ParseMultiplePackets( header, headerBuffer, bytes, result );
		}
		else {
			result.add( bytes );
			CheckAcceptedData( bytes, header );
		}
		return result;
	}

	/**
	 * Blocks on accept for one client and closes the server socket in finally, so no second client
	 * is taken until InitializeSocket reopens it. Returns null if accept fails; a failure while
	 * setting options is logged, and the accepted socket is still returned.
	 */
	protected Socket ListenInternal( ServerSocket serverSocket ) throws IOException {
		Socket socket = null;
		try {
			TalvodorLogger.WriteInfo( "Listening: " + serverSocket.getLocalPort() );
			socket = serverSocket.accept();
			TalvodorLogger.WriteInfo( "Connected: " + serverSocket.getLocalPort() );
			// Disabling Nagle's algorithm sends small packets, such as one-byte echoes, without
			// delay; the requested send buffer of 8388708 bytes may be adjusted by the platform.
			socket.setTcpNoDelay( true );
			socket.setSendBufferSize( 8388708 );
			socket.setPerformancePreferences( 0, 1, 2 );
			TalvodorLogger.WriteInfo( " Client '" + socket.getInetAddress().toString() + "' connected to port " + socket.getLocalPort() );
		}
		catch( SocketException ex ) {
			TalvodorLogger.WriteError( ex );
		}
		catch( Exception ex ) {
			TalvodorLogger.WriteError( ex );
		}
		finally {
			serverSocket.close();
			serverSocket = null;
		}
		return socket;
	}
	
	/**
	 * Logs each byte as a signed decimal followed by a space, so 0xFF appears as -1.
	 */
	protected void Dump( String prefix, byte[] bytes ) {
		String s = prefix;
		for( byte b : bytes ) {
			s += b;
			s +=" ";
		}
		TalvodorLogger.Write( s );
	}
	
	/**
	 * Handles one packet exchange and returns false only when the connection is lost, which makes
	 * run reset and accept again. It loops until a non-empty header arrives, first taking any
	 * header left over by ParseMultiplePackets; a real header with length 0 and check value 0
	 * equals Empty and is treated as no header. After a timeout or other error it returns true
	 * with no data. Parsed one-byte packets are echoed, longer ones go to the listener, and empty
	 * ones are dropped.
	 */
	protected boolean RecieveDataFromClient( Socket socket, InputStream inputStream, OutputStream outputStream, byte[] headerBuffer, byte[] dataBuffer ) throws IOException,
			TcpCommunicationException {
		TcpPacketHeader header = TcpPacketHeader.Empty();
		// Registers this thread with null, which means there is no leftover header.
		if( __ThreadToLastHeaderInData.containsKey( Thread.currentThread() ) == false )
			__ThreadToLastHeaderInData.put( Thread.currentThread(), null );
		try {
			if( outputStream == null )
				throw new IllegalArgumentException( "outputStream" );
			if( inputStream == null )
				throw new IllegalArgumentException( "inputStream" );
			if( socket == null )
				throw new IllegalArgumentException( "socket" );
			
			TcpPacketHeader lastHeaderInData = __ThreadToLastHeaderInData.get( Thread.currentThread() );
			while( TcpPacketHeader.Empty().equals( header ) ) {				
				if( lastHeaderInData == null ) {
					header = ReceiveHeader( inputStream, headerBuffer );
				}					
				else {
					header = lastHeaderInData;
					__ThreadToLastHeaderInData.put( Thread.currentThread(), null );					
				}
			}
		}
		catch( SocketTimeoutException ex ) {
			TalvodorLogger.WriteInfo( ex.getMessage() + " - SocketTimeoutException" );
			AddToLogMoreInfo( socket );
			// A timeout while a ping is unanswered means the client stopped replying; closing the
			// streams closes the socket, so the next read fails and this method returns false.
			if( __AnswerOnPingExpected ) {
				__AnswerOnPingExpected = false;
				// Client has probably been switched off
				try {
					outputStream.close();
					inputStream.close();
				}
				catch( IOException ex2 ) {
					TalvodorLogger.WriteWarning( ex2 );
				}
			}
		}
		catch( SocketException ex ) {
			TalvodorLogger.WriteWarning( ex );
			AddToLogMoreInfo( socket );
			return false;
		}
		catch( IOException ex ) {
			TalvodorLogger.WriteWarning( ex );
			AddToLogMoreInfo( socket );
			return false;
		}
		catch( ThreadDeath ex ) {
			TalvodorLogger.WriteInfo( ex.getMessage() );
			AddToLogMoreInfo( socket );
		}
		catch( Exception ex ) {
			TalvodorLogger.WriteError( ex );
			AddToLogMoreInfo( socket );
		}

		if( TcpPacketHeader.Empty().equals( header ) )
			return true;

		try {
			ArrayList<byte[]> bytePackets = ReceiveData( inputStream, header, headerBuffer, dataBuffer );
			byte[] byteData;
			for( int i = 0, count = bytePackets.size(); i < count; i++ ) {
				byteData = bytePackets.get( i );
				if( byteData.length > 0 ) {
					if( byteData.length == 1 ) {
						// One-byte system command is echoed back to the client
						SendInternal( socket, outputStream, headerBuffer, byteData );
					}
					else {			
						// Create event
						if( __DataListener != null ) {
							DataReceivedEventObject eventObject = new DataReceivedEventObject( this, byteData );
							__DataListener.DataRecieved( eventObject );
						}
					}
				}
			}
		}
		catch( Exception ex ) {
			// Errors from ReceiveData, such as a failed check, and errors from the listener are
			// logged, and the connection is kept.
			TalvodorLogger.WriteError( ex );
		}
		return true;
	}
	
	/**
	 * Holds the socket lock across header and payload so concurrent senders and Ping cannot
	 * interleave their bytes; an IOException means the client disconnected and is only logged.
	 */
	protected void SendInternal( Socket socket, OutputStream outputStream, byte[] headerBuffer, byte[] data ) throws TcpCommunicationException {
		try {
			synchronized( socket ) {
				SendHeader( outputStream, headerBuffer, data );
				SendData( outputStream, data );
			}
		}
		catch( IOException ex ) {
			//Client  has been disconnected
			TalvodorLogger.WriteError( ex );
		}		
	}

	protected void SendInternal( Socket socket, OutputStream outputStream, byte[] headerBuffer, ByteArrayList data ) throws TcpCommunicationException {
		try {
			synchronized( socket ) {
				SendHeader( outputStream, headerBuffer, data );
				SendData( outputStream, data );
			}
		}
		catch( IOException ex ) {
			//Client  has been disconnected
			TalvodorLogger.WriteError( ex );
		}		
	} 

	/**
	 * Sets the stop flag, forcibly stops the thread unless it is the caller, then closes its
	 * streams and sockets; when a thread stops itself, the flag alone ends the loop in run.
	 */
	protected void StopClientThread( ClientDataExchanger thread ) throws InterruptedException, IOException	{
		if( thread != null ) {
			thread.StopListening();

			if( Thread.currentThread() != thread )
				thread.stop();
			
			thread.FinalizeSocket();
			thread = null;
		}
	}
	
	/**
	 * Applies the same options as ListenInternal, minus the send buffer size.
	 */
	protected void SetSocketOptions( Socket socket ) throws SocketException {
		socket.setTcpNoDelay( true );
		socket.setPerformancePreferences( 0, 1, 2 );
	}
	
	/**
	 * Stops the send/receive, notify and GPIO threads in that order; an IOException from one
	 * leaves the later threads running.
	 */
	void Stop() throws InterruptedException, IOException {
		StopClientThread( __SendReceiveThread );
		StopClientThread( __NotifyThread );
		StopClientThread( __GPIOThread );		
	}
	
	/**
	 * Writes a framed packet on the send/receive channel; the socket and stream fields are set
	 * only by InitializeSocket, so a client must already be accepted.
	 */
	void Send( byte[] data ) throws TcpCommunicationException {
		if( data == null )
			throw new IllegalArgumentException( "data" );
		SendInternal( __SendReceiveSocket, __SendRecieveOutputStream, __SendReceiveHeader, data );
	}
	void Send( ByteArrayList data ) throws TcpCommunicationException {
		if( data == null )
			throw new IllegalArgumentException( "data" );
		SendInternal( __SendReceiveSocket, __SendRecieveOutputStream, __SendReceiveHeader, data );
	}

	/**
	 * Framed send on the GPIO channel, using that channel's own header buffer.
	 */
	void SendToGPIO( byte[] data ) throws TcpCommunicationException {
		if( data == null )
			throw new IllegalArgumentException( "data" );
		SendInternal( __GPIOSocket, __GPIOOutputStream, __GPIOHeader, data );
	}
	void SendToGPIO( ByteArrayList data ) throws TcpCommunicationException {
		if( data == null )
			throw new IllegalArgumentException( "data" );
		SendInternal( __GPIOSocket, __GPIOOutputStream, __GPIOHeader, data );
	}

	/**
	 * Framed send on the notify channel, using that channel's own header buffer.
	 */
	void Notify( byte[] data ) throws TcpCommunicationException {
		if( data == null )
			throw new IllegalArgumentException( "data" );		
		SendInternal( __NotifySocket, __NotifyOutputStream, __NotifyHeader, data );
	}
	
	/**
	 * Local address of the send/receive connection; requires an accepted client.
	 */
	final String GetIP() {
		return __SendReceiveSocket.getLocalAddress().getHostAddress();
	}

	/**
	 * Address of the client connected on the send/receive port.
	 */
	final String GetRemoteIP() {
		return __SendReceiveSocket.getInetAddress().getHostAddress();
	}

	/**
	 * True only while all three channels have an accepted socket that is not closed.
	 */
	public boolean IsConnected() {
		return ( __GPIOSocket != null ) && ( __SendReceiveSocket != null ) && ( __NotifySocket != null ) && 
				( __GPIOSocket.isClosed() == false ) && ( __SendReceiveSocket.isClosed() == false ) && ( __NotifySocket.isClosed() == false );
	}
	
	/**
	 * Starts one exchanger per port. Each constructor opens its server socket, so a port in use
	 * throws here before that thread starts. Send/receive runs at priority 8, GPIO at MIN_PRIORITY
	 * + 2 (which is 3) and notify at the default; none is a daemon, so the JVM stays up while they
	 * run.
	 */
	public void Listen() throws TcpCommunicationException, IOException {
		// Create threads for sending/receiving, notify and GPIO
		__SendReceiveThread = new ClientDataExchanger( __SendReceivePort, __SendReceiveSocket );
		__SendReceiveThread.setDaemon( false );
		__SendReceiveThread.setPriority( 8 );
		__SendReceiveThread.start();
		
		__NotifyThread = new ClientDataExchanger( __NotifyPort, __NotifySocket );
		__NotifyThread.setDaemon( false );
		__NotifyThread.start();

		__GPIOThread = new ClientDataExchanger( __GPIOPort, __GPIOSocket );
		__GPIOThread.setDaemon( false );
		__GPIOThread.setPriority( Thread.MIN_PRIORITY + 2 );
		__GPIOThread.start();
	}
	
	
}
