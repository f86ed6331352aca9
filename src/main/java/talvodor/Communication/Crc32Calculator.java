package talvodor.Communication;

/**
 * Check sum of packet data.
 */
public final class Crc32Calculator
{
	private Crc32Calculator()
	{
	}

	/**
	 * @return the sum of the unsigned bytes kept to one byte (0..255), as the packet header
	 *         carries it in one byte
	 */
	public static int ProcessSimpleSum(byte[] data)
	{
		// Null is rejected rather than read as a sum of 0.
		if (data == null)
		{
			throw new IllegalArgumentException("data");
		}

		int sum = 0;
		for (byte value : data)
		{
			// The mask reads the byte as unsigned; without it 0xFF would add -1.
			sum += value & 0xFF;
		}
		// Example: bytes 0xFF and 0x02 sum to 257, which is kept as 1.
		return sum & 0xFF;
	}
}
