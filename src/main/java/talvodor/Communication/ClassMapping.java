package talvodor.Communication;

/**
 * Class (class name) mapping - class representation in client and in server
 *
 */
class ClassMapping
{
	/**
	 * Both names are checked non-empty in the constructor and never change, so the lookups in
	 * CommunicationClassMapping can call equals on them without a null check.
	 */
	private final String __ServerName;
	private final String __ClientName;
	
	/**
	 * Class mapping
	 * @param serverName - class (byte code) name in server
	 * @param clientName - class (byte code) name in client
	 */
	ClassMapping(String serverName, String clientName)
	{
		// An empty name is rejected as well as null; an empty client name would otherwise match
		// nothing but still take a slot in the mapping list.
		if (serverName == null || serverName.length() == 0)
		{
			throw new IllegalArgumentException("serverName");
		}
		if (clientName == null || clientName.length() == 0)
		{
			throw new IllegalArgumentException("clientName");
		}
		
		__ServerName = serverName;
		__ClientName = clientName;
	}
	
	/**
	 * Get class (byte code) name in server
	 * @return
	 */
	String GetServerName()
	{
		return __ServerName;
	}
	/**
	 * Get class (byte code) name in client
	 * @return
	 */
	String GetClientName()
	{
		return __ClientName;
	}	
}
