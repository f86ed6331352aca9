package talvodor.Common;

/**
 * Constants shared by the server packages.
 */
public final class CommonConstants
{
	/**
	 * Line separator of the output of the Linux commands the server runs (e.g. lspci).
	 */
	public static final String NEW_LINE = "\n";

	/**
	 * Private, so this class only holds constants and has no instances.
	 */
	private CommonConstants()
	{
	}
}
