package talvodor.Common;

import java.util.Arrays;

/**
 * A list of bytes kept in one array. A fixed list never grows past the capacity it was created
 * with; a growable one reallocates its array when it fills up.
 */
public final class ByteArrayList
{
	private byte[] __Data;
	private int __Size;
	private final boolean __IsFixed;

	/**
	 * capacity is the starting size. Zero works for a growable list, since growth always reaches
	 * at least newSize.
	 */
	public ByteArrayList(int capacity, boolean isFixed)
	{
		__Data = new byte[capacity];
		__IsFixed = isFixed;
	}

	public void Add(byte[] data)
	{
		if (data == null)
		{
			throw new IllegalArgumentException("data");
		}

		Add(data, 0, data.length);
	}

	/**
	 * @throws UnsupportedOperationException when a fixed list has no room for count more bytes
	 */
	public void Add(byte[] data, int offset, int count)
	{
		if (data == null)
		{
			throw new IllegalArgumentException("data");
		}

		// A fixed list throws before anything changes. A bad offset or count makes arraycopy throw
		// before Size moves.
		int newSize = __Size + count;
		if (newSize > __Data.length)
		{
			if (__IsFixed)
			{
				throw new UnsupportedOperationException("Fixed list capacity " + __Data.length + " exceeded");
			}
			// Doubling keeps appends cheap on average. With 256 bytes full, adding 10 grows to
			// 512, while adding 600 grows to 856.
			__Data = Arrays.copyOf(__Data, Math.max(__Data.length * 2, newSize));
		}

		System.arraycopy(data, offset, __Data, __Size, count);
		__Size = newSize;
	}

	/**
	 * @return a copy of the Size() bytes added
	 */
	public byte[] ToArray()
	{
		return Arrays.copyOf(__Data, __Size);
	}

	public int Size()
	{
		return __Size;
	}

	public void Clear()
	{
		// Clear keeps the array and its bytes; only Size goes back to 0.
		__Size = 0;
	}

	public boolean IsFixed()
	{
		return __IsFixed;
	}

	/**
	 * @return the backing array of a fixed list (its first Size() bytes are the data)
	 */
	public byte[] FixedCache()
	{
		if (!__IsFixed)
		{
			throw new UnsupportedOperationException("The list is not fixed");
		}

		return __Data;
	}

	/**
	 * @return the backing array of a growable list without copying (its first Size() bytes are the
	 *         data); it is replaced when the list grows
	 */
	public byte[] AsArray()
	{
		if (__IsFixed)
		{
			throw new UnsupportedOperationException("The list is fixed");
		}

		return __Data;
	}
}
