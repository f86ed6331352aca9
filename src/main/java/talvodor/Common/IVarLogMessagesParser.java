package talvodor.Common;

/**
 * Parses a text taken from the system messages log (/var/log/messages).
 */
public interface IVarLogMessagesParser
{
	/**
	 * Takes log text as one string; results stay in the implementation.
	 */
	void Parse(String stringToParse);
}
