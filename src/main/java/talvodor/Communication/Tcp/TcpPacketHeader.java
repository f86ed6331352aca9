/*
 * Holds the payload length and check value decoded from a 5-byte packet header; Size returns that
 * byte count. The shared Empty instance, with length 0 and check 0, is the no-header marker, and
 * callers compare against it through equals, which matches on both fields.
 */
package talvodor.Communication.Tcp;

final class TcpPacketHeader {

	/**
	 * Length of the Data. 4 bytes.
	 */
	private int __Length;
	
	/**
	 * CRC32 of the Data.
	 */
	private int __Crc32;	
	
	private static final int __Size = 5;
	
	private static final TcpPacketHeader __Empty = new TcpPacketHeader();
	
	TcpPacketHeader() {
		__Length = 0;
		__Crc32 = 0;
	}
	
	TcpPacketHeader( int length, int crc32 ) {
		__Length = length;
		__Crc32 = crc32;
	}
	
	static final TcpPacketHeader Empty() {
		return __Empty;
	}
	
	static final int Size() {
		return __Size;
	}
	
	final int Length() {
		return __Length;
	}
	
	final long Crc32() {
		return __Crc32;
	}

	public final void SetCrc32( int __Crc32 ) {
		this.__Crc32 = __Crc32;
	}

	public final void SetLength( int __Length ) {
		this.__Length = __Length;
	}
	
	@Override
	public boolean equals( Object obj ) {
		if( obj == null )
			return false;
	    if( getClass() != obj.getClass() )
	        return false;
	    final TcpPacketHeader other = (TcpPacketHeader)obj;
	    if( this.__Length != other.__Length )
	        return false;
	    if( this.__Crc32 != other.__Crc32 )
	        return false;
		return true;
	}
}
