package talvodor.Communication;

/**
 * Gives a quick-command handler the formatter of the channel the command came on.
 */
public final class QuickCommandSerializer
{
	private final BinaryDataFormatter __Formatter;

	public QuickCommandSerializer(BinaryDataFormatter formatter)
	{
		// Because of this check, Formatter() never returns null.
		if (formatter == null)
		{
			throw new IllegalArgumentException("formatter");
		}

		__Formatter = formatter;
	}

	public BinaryDataFormatter Formatter()
	{
		return __Formatter;
	}
}
