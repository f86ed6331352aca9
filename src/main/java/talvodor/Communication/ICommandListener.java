package talvodor.Communication;

/**
 * Handles received commands and tells which channel a command belongs to.
 */
public interface ICommandListener
{
	/**
	 * Both answer from the command name alone.
	 */
	boolean IsGPIOCommand(String commandName);

	boolean IsNotifyCommand(String commandName);

	/**
	 * @return true when the command was handled from its raw bytes, so no packet is built for it
	 */
	boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject);

	/**
	 * Receives the command as a built packet.
	 */
	void CommandReceived(CommandReceivedEventObject eventObject);
}
