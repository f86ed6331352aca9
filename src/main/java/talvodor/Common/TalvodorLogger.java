package talvodor.Common;

import java.io.PrintStream;

/**
 * Writes log lines to the standard error stream, one line per call with a level prefix, and the
 * stack trace for a Throwable. Calls from several threads never interleave.
 */
public final class TalvodorLogger
{
	private static final String MESSAGE_PREFIX = "MESSAGE: ";
	private static final String INFO_PREFIX = "INFO: ";
	private static final String WARNING_PREFIX = "WARNING: ";
	private static final String ERROR_PREFIX = "ERROR: ";
	private static final String CRITICAL_PREFIX = "CRITICAL: ";

	private TalvodorLogger()
	{
	}

	public static void Write(String message)
	{
		WriteLine(MESSAGE_PREFIX, message);
	}

	public static void WriteInfo(String message)
	{
		WriteLine(INFO_PREFIX, message);
	}

	public static void WriteWarning(String message)
	{
		WriteLine(WARNING_PREFIX, message);
	}

	public static void WriteWarning(Throwable throwable)
	{
		WriteThrowable(WARNING_PREFIX, throwable);
	}

	public static void WriteError(String message)
	{
		WriteLine(ERROR_PREFIX, message);
	}

	public static void WriteError(Throwable throwable)
	{
		WriteThrowable(ERROR_PREFIX, throwable);
	}

	public static void WriteCritical(String message)
	{
		WriteLine(CRITICAL_PREFIX, message);
	}

	public static void WriteCritical(Throwable throwable)
	{
		WriteThrowable(CRITICAL_PREFIX, throwable);
	}

	private static void WriteLine(String prefix, String message)
	{
		// PrintStream also locks itself while printing. Locking it here keeps this line from
		// mixing with other writers' output.
		PrintStream stream = System.err;
		synchronized (stream)
		{
			// Joining first lets one println write the whole line. A null message prints as
			// "null".
			stream.println(prefix + message);
		}
	}

	/**
	 * The stack trace starts with the Throwable's toString, so the prefix goes right before it.
	 * printStackTrace locks the stream too, so the lock here keeps prefix and trace together.
	 */
	private static void WriteThrowable(String prefix, Throwable throwable)
	{
		if (throwable == null)
		{
			// A null Throwable is refused, whereas a null message is printed.
			throw new IllegalArgumentException("throwable");
		}

		PrintStream stream = System.err;
		synchronized (stream)
		{
			stream.print(prefix);
			throwable.printStackTrace(stream);
		}
	}
}
