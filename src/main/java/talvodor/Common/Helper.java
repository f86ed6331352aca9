package talvodor.Common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static helpers: byte conversions (little-endian), pattern fills, thread sleeps, shell commands.
 */
public final class Helper
{
	private static final String SHELL = "/bin/bash";
	private static final String LIBRARY_PATH_PROPERTY = "java.library.path";

	private Helper()
	{
	}

	/**
	 * @return the byte as an unsigned value 0..255
	 */
	public static int ToUByte(byte value)
	{
		// & 0xFF undoes sign extension: (byte) -1 gives 255, not -1.
		return value & 0xFF;
	}

	/**
	 * An interrupt ends the sleep early and is kept set on the thread, so the caller's next wait
	 * sees it.
	 */
	public static void ThreadSleep(int milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * nanoseconds must be 0..999999, or Thread.sleep throws IllegalArgumentException.
	 */
	public static void ThreadSleep(int milliseconds, int nanoseconds)
	{
		try
		{
			Thread.sleep(milliseconds, nanoseconds);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Swaps the two bytes of each 16-bit word in place: "oMed" becomes "Mode". A last odd byte
	 * stays.
	 */
	public static void SwapWordBytes(byte[] data)
	{
		if (data == null)
		{
			throw new IllegalArgumentException("data");
		}

		// i + 1 < length stops before a last odd byte, so nothing past the end is read.
		for (int i = 0; i + 1 < data.length; i += 2)
		{
			byte first = data[i];
			data[i] = data[i + 1];
			data[i + 1] = first;
		}
	}

	/**
	 * Fills LBCount * sectorSize bytes from index 0 with the pattern repeated. The pattern is hex
	 * digits, two to a byte; a lone last digit is a byte of its own ("A5F" is 0xA5, 0x0F). An
	 * empty pattern leaves the data as it is.
	 */
	public static void FillByteDataWithPattern(byte[] data, String pattern, int LBCount, int sectorSize)
	{
		if (data == null)
		{
			throw new IllegalArgumentException("data");
		}

		// data must hold LBCount * sectorSize bytes. For example, 8 sectors of 512 fill 4096
		// bytes.
		FillWithPattern(data, ParseHexPattern(pattern), LBCount * sectorSize);
	}

	/**
	 * The same fill written with absolute puts from index 0; the buffer's position is not moved.
	 */
	public static void FillByteDataWithPattern(ByteBuffer data, String pattern, int LBCount, int sectorSize)
	{
		if (data == null)
		{
			throw new IllegalArgumentException("data");
		}

		byte[] patternBytes = ParseHexPattern(pattern);
		// Checked before allocating, so an empty pattern leaves the buffer untouched.
		if (patternBytes.length == 0)
		{
			return;
		}

		byte[] filled = new byte[LBCount * sectorSize];
		FillWithPattern(filled, patternBytes, filled.length);
		// The absolute bulk put throws IndexOutOfBoundsException when the buffer's limit is below
		// the fill length.
		data.put(0, filled);
	}

	private static void FillWithPattern(byte[] data, byte[] patternBytes, int length)
	{
		if (patternBytes.length == 0)
		{
			return;
		}

		for (int i = 0; i < length; i++)
		{
			// i % length repeats the pattern: bytes A5, 0F give A5 0F A5 0F and so on.
			data[i] = patternBytes[i % patternBytes.length];
		}
	}

	private static byte[] ParseHexPattern(String pattern)
	{
		if (pattern == null)
		{
			throw new IllegalArgumentException("pattern");
		}

		// (length + 1) / 2 rounds up, so 3 digits give 2 bytes and 4 digits give 2.
		byte[] result = new byte[(pattern.length() + 1) / 2];
		for (int i = 0; i < result.length; i++)
		{
			int end = Math.min(2 * i + 2, pattern.length());
			// A non-hex character throws NumberFormatException. The cast turns values above 0x7F
			// negative: "FF" is stored as -1.
			result[i] = (byte) Integer.parseInt(pattern.substring(2 * i, end), 16);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] ConvertToArray(ArrayList<T> list, Class<T> elementType)
	{
		if (list == null)
		{
			throw new IllegalArgumentException("list");
		}
		if (elementType == null)
		{
			throw new IllegalArgumentException("elementType");
		}

		// The array is sized exactly, so toArray fills and returns it. elementType is needed
		// because T is erased.
		T[] result = (T[]) Array.newInstance(elementType, list.size());
		return list.toArray(result);
	}

	/**
	 * Runs the command with /bin/bash -c and waits for it to end.
	 *
	 * @return its standard output as printed, line ends kept; its error output is discarded; ""
	 *         when the command cannot be run
	 */
	public static String RunShellCommand(String command)
	{
		if (command == null)
		{
			throw new IllegalArgumentException("command");
		}

		ProcessBuilder builder = new ProcessBuilder(SHELL, "-c", command);
		// With stderr discarded and stdin at /dev/null, the command cannot stall on a full error
		// pipe or wait for input.
		builder.redirectError(ProcessBuilder.Redirect.DISCARD);
		builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));

		try
		{
			Process process = builder.start();
			byte[] output;
			try (InputStream stream = process.getInputStream())
			{
				// Output is read fully before waitFor. A process that fills the pipe would
				// otherwise never end, and waitFor would wait forever.
				output = stream.readAllBytes();
			}
			// The exit code is not checked; a failing command still returns what it printed.
			process.waitFor();
			// Decoded with the platform default charset.
			return new String(output);
		}
		catch (IOException ex)
		{
			TalvodorLogger.WriteWarning("Unable to run '" + command + "': " + ex);
			return "";
		}
		catch (InterruptedException ex)
		{
			// The interrupt flag is set again so the caller still sees it.
			Thread.currentThread().interrupt();
			TalvodorLogger.WriteWarning("Interrupted while waiting for '" + command + "'");
			return "";
		}
	}

	/**
	 * Java 17 fixes the native library search path when the JVM starts (the old trick of
	 * resetting ClassLoader.sys_paths by reflection no longer works), so a directory cannot be
	 * added at run time: the start script puts it on LD_LIBRARY_PATH. This only checks that the
	 * directory exists and logs a warning when java.library.path does not hold it.
	 *
	 * @throws IOException when the directory does not exist
	 */
	public static void AddLibraryDirectory(String directory) throws IOException
	{
		if (directory == null)
		{
			throw new IllegalArgumentException("directory");
		}

		File libraryDirectory = new File(directory);
		if (!libraryDirectory.isDirectory())
		{
			throw new IOException("Library directory '" + directory + "' does not exist");
		}

		// Canonical paths let "/a/b/../b" and symbolic links match the same directory.
		String canonicalDirectory = libraryDirectory.getCanonicalPath();
		String libraryPath = System.getProperty(LIBRARY_PATH_PROPERTY, "");
		// An empty property splits into one empty entry, which the check below skips.
		for (String pathEntry : libraryPath.split(File.pathSeparator))
		{
			if (!pathEntry.isEmpty() && new File(pathEntry).getCanonicalPath().equals(canonicalDirectory))
			{
				return;
			}
		}

		TalvodorLogger.WriteWarning("Library directory '" + canonicalDirectory + "' is not on " + LIBRARY_PATH_PROPERTY
				+ " (" + libraryPath + "); set LD_LIBRARY_PATH before starting the JVM");
	}

	/**
	 * @return a copy of the buffer's remaining bytes; its position is not moved
	 */
	public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer)
	{
		if (buffer == null)
		{
			throw new IllegalArgumentException("buffer");
		}

		byte[] result = new byte[buffer.remaining()];
		// The absolute get copies from position without moving it. Position 4 with limit 10 gives
		// 6 bytes.
		buffer.get(buffer.position(), result);
		return result;
	}

	/**
	 * @return the int of the first 4 bytes, little-endian; later bytes are ignored
	 */
	public static int ConvertToInt(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes");
		}

		// Needs at least 4 bytes, else ArrayIndexOutOfBoundsException. 01 00 00 00 gives 1, and &
		// 0xFF stops sign extension.
		return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
	}

	/**
	 * @return the short of the first 2 bytes, little-endian
	 */
	public static short ConvertToShort(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes");
		}

		// Needs at least 2 bytes. 0x34, 0x12 gives 0x1234.
		return (short) ((bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8));
	}

	public static byte[] ConvertToBytes(short value)
	{
		// Low byte first: 0x1234 gives 0x34, 0x12. The casts keep only 8 bits each.
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static byte[] ConvertToBytes(int value)
	{
		byte[] result = new byte[4];
		ConvertToBytes(value, result);
		return result;
	}

	/**
	 * Writes the 4 bytes of the value, little-endian, to target[0..3].
	 */
	public static void ConvertToBytes(int value, byte[] target)
	{
		// target needs at least 4 bytes. Any bytes beyond index 3 are untouched.
		if (target == null)
		{
			throw new IllegalArgumentException("target");
		}

		target[0] = (byte) value;
		target[1] = (byte) (value >> 8);
		target[2] = (byte) (value >> 16);
		target[3] = (byte) (value >> 24);
	}

	/**
	 * @return the number of decimal digits of the value (1 for 0, no sign counted)
	 */
	public static int CalculateNumberCount(long value)
	{
		int result = 1;
		// Testing both signs counts negatives without negating, which would overflow for
		// Long.MIN_VALUE. 999 gives 3, and -1000 gives 4.
		while (value >= 10 || value <= -10)
		{
			value /= 10;
			result++;
		}
		return result;
	}

	/**
	 * Writes the decimal digits of a non-negative value as ASCII from target[0] and zeroes the rest
	 * of the array: 1005 in 6 bytes gives '1','0','0','5',0,0.
	 */
	public static void ConvertLongToStringBytes(long value, byte[] target)
	{
		if (target == null)
		{
			throw new IllegalArgumentException("target");
		}

		// target must hold digitCount bytes, else ArrayIndexOutOfBoundsException. Digits are
		// written from the last one back.
		int digitCount = CalculateNumberCount(value);
		for (int i = digitCount - 1; i >= 0; i--)
		{
			target[i] = (byte) ('0' + value % 10);
			value /= 10;
		}
		// Zeroing the tail clears a longer earlier value. 1005 written over 123456 leaves no stale
		// '5','6'.
		Arrays.fill(target, digitCount, target.length, (byte) 0);
	}
}
