package talvodor.Communication;

import talvodor.Common.TalvodorLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Class mapping.
 *
 */
public class CommunicationClassMapping
{	
	/**
	 * The Constant ARRAY_BRACKETS.
	 */
	public static final String ARRAY_BRACKETS = "[]";
	/**
	 * Raised when a new server or client name matches any existing server or client name, in
	 * either direction.
	 */
	private static final String MAPPING_ERROR_MESSAGE = "Error: Name duplication of class mapping";
	
	private static int __ForNameCounter = 0;
	private static ArrayList<ClassMapping> __classMappings;
	private static ArrayList<String> __simpleTypes = new ArrayList<String>();	
	private static Hashtable<String, Class> __NameToClassMap;
	
	/**
	 * Both primitive and wrapper names are listed, because lookups compare Class.getName() strings
	 * such as "int" and "java.lang.Integer".
	 */
	static
	{
		__simpleTypes.add(String.class.getName());
		__simpleTypes.add(Long.TYPE.getName());
		__simpleTypes.add(Short.TYPE.getName());
		__simpleTypes.add(Integer.TYPE.getName());
		__simpleTypes.add(Byte.TYPE.getName());
		__simpleTypes.add(Double.TYPE.getName());
		__simpleTypes.add(Float.TYPE.getName());	
		__simpleTypes.add(Date.class.getName());
		__simpleTypes.add(BigDecimal.class.getName());				
		__simpleTypes.add(Character.TYPE.getName());
		__simpleTypes.add(Boolean.TYPE.getName());
		
		__simpleTypes.add(Long.class.getName());
		__simpleTypes.add(Short.class.getName());
		__simpleTypes.add(Integer.class.getName());
		__simpleTypes.add(Byte.class.getName());
		__simpleTypes.add(Double.class.getName());
		__simpleTypes.add(Float.class.getName());			
		__simpleTypes.add(Character.class.getName());
		__simpleTypes.add(Boolean.class.getName());
		
		__classMappings = new ArrayList<ClassMapping>();
		
		// A duplicate mapping only gets logged here and the static initializer goes on, so the
		// mappings after the duplicate are not added.
		try
		{
			AddClassMapping("dalmetix.ATAStatus", "DalmeTix.ATAStatus");
			AddClassMapping("dalmetix.ATARegisters", "DalmeTix.ATARegisters");
			AddClassMapping("dalmetix.Enums.IDERegister", "DalmeTix.IDERegister");
			AddClassMapping("dalmetix.Enums.ATADeviceLocation", "DalmeTix.ATADeviceLocation");
			AddClassMapping("dalmetix.Enums.DataDirection", "DalmeTix.DataDirection");
			AddClassMapping("dalmetix.Enums.ATAResult", "DalmeTix.ATAResult");
			AddClassMapping("dalmetix.Enums.FillType", "DalmeTix.FillType");
			AddClassMapping("dalmetix.Enums.HashType", "NetFSTools.HashType");
			AddClassMapping("dalmetix.Enums.MediaScanType", "DalmeTix.MediaScanType");
			AddClassMapping("dalmetix.Enums.IOMode", "DalmeTix.IOMode");
		}
		catch(CommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
		
		__NameToClassMap = new Hashtable<String, Class>();
	}
	
	private static void AddClassMapping(String serverName, String clientName) throws CommunicationException
	{
		for(ClassMapping  classMapping : __classMappings)
		{
			// Names are checked across both sides, so one name can never be both a server name of
			// one mapping and a client name of another.
			if (classMapping.GetServerName().equals(serverName) || classMapping.GetClientName().equals(serverName))
			{
				throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - '" + serverName + "'");
			}
			if (classMapping.GetClientName().equals(clientName) || classMapping.GetServerName().equals(clientName))
			{
				throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - '" + clientName + "'");
			}
		}
		
		ClassMapping newMapping = new ClassMapping(serverName, clientName);
		__classMappings.add(newMapping);
	}	
	
	/**
	 * Gets the server class name.
	 *
	 * @param clientClassName the client class name
	 * @return the server class name
	 */
	
	public static String GetServerClassName(String clientClassName)
	{
		if (clientClassName == null || clientClassName.length() == 0)
		{
		   throw new IllegalArgumentException("clientClassName");
		}
		
		String result = null;
		
		// Simple types and their arrays use the same name on both sides, as in GetClientClassName.
		if(IsArrayOfSimpleType(clientClassName) || IsSimpleType(clientClassName))
		{
			result = clientClassName;
		}
		else
		{
			for(ClassMapping  classMapping : __classMappings)
			{
				if (classMapping.GetClientName().equals(clientClassName))
				{
					result = classMapping.GetServerName();	
					break;
				}
				
				// A mapped class also covers its array form, with "[]" added to the name: for
				// example "DalmeTix.ATAStatus[]" gives "dalmetix.ATAStatus[]".
				String arrayClassName = classMapping.GetClientName() + ARRAY_BRACKETS;
				
				if (arrayClassName.equals(clientClassName))
				{
					result = classMapping.GetServerName() + ARRAY_BRACKETS;
					break;
				}
			}		
		}		
		
		// Returns null when no mapping matches.
		return result;
	}
	
	/**
	 * Gets the client class name.
	 *
	 * @param serverClassName the server class name
	 * @return the client class name
	 */
	public static String GetClientClassName(String serverClassName)
	{
		String result = null;
		
		if (serverClassName == null || serverClassName.length() == 0)
		{
			throw new IllegalArgumentException("serverClassName");
		}
		
		if(IsArrayOfSimpleType(serverClassName) || IsSimpleType(serverClassName))
		{
			result = serverClassName; 	
		}
		else
		{
			for(ClassMapping  classMapping : __classMappings)
			{
				if (classMapping.GetServerName().equals(serverClassName))
				{
					result = classMapping.GetClientName();		
					break;
				}
				
				String arrayClassName = classMapping.GetServerName() + ARRAY_BRACKETS;
				
				if (arrayClassName.equals(serverClassName))
				{
					result = classMapping.GetClientName() + ARRAY_BRACKETS;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Checks for client class name.
	 *
	 * @param clientClassName the client class name
	 * @return true, if successful
	 */
	public static boolean HasClientClassName(String clientClassName)
	{
		if (clientClassName == null || clientClassName.length() == 0)
		{
			throw new IllegalArgumentException("clientClassName");
		}
		
		if(IsSimpleType(clientClassName) || IsArrayOfSimpleType(clientClassName))
		{
			 return true; 	
		}
		else
		{
			for(ClassMapping  classMapping : __classMappings)
			{
				String arrayClassMapping = classMapping.GetClientName() + ARRAY_BRACKETS;
				
				if (classMapping.GetClientName().equals(clientClassName) || arrayClassMapping.equals(clientClassName))
				{					
					return true;					
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks for server class name.
	 *
	 * @param serverClassName the server class name
	 * @return true, if successful
	 */
	public static boolean HasServerClassName(String serverClassName)
	{
		if (serverClassName == null || serverClassName.length() == 0)
		{
			throw new IllegalArgumentException("serverClassName");
		}
		
		if(IsSimpleType(serverClassName) || IsArrayOfSimpleType(serverClassName))
		{
			 return true; 	
		}
		else
		{
			for(ClassMapping  classMapping : __classMappings)
			{
				String arrayClassMapping = classMapping.GetServerName() + ARRAY_BRACKETS;
				
				if (classMapping.GetServerName().equals(serverClassName) || arrayClassMapping.equals(serverClassName))
				{					
					return true;					
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if is simple type.
	 *
	 * @param type the type
	 * @return true, if is simple type
	 */
	public static boolean IsSimpleType(Class type)
	{
		if (type == null)
		{
			throw new IllegalArgumentException("type");
		}
		
		// Only Number subclasses count here, so this overload is narrower than the name-based one
		// (no String, Date, char or boolean).
		return Number.class.isAssignableFrom(type);
	}	
	
	/**
	 * Checks if is simple type.
	 *
	 * @param typeName the type name
	 * @return true, if is simple type
	 */
	public static boolean IsSimpleType(String typeName)
	{
		if (typeName == null || typeName.length() == 0)
		{
			throw new IllegalArgumentException("typeName");
		}
		
		return __simpleTypes.contains(typeName);
	}
	
	/**
	 * Checks if is array of simple type.
	 *
	 * @param typeName the type name
	 * @return true, if is array of simple type
	 */
	public static boolean IsArrayOfSimpleType(String typeName)
	{
		if (typeName == null || typeName.length() == 0)
		{
			throw new IllegalArgumentException("typeName");
		}
		
		if(typeName.endsWith(ARRAY_BRACKETS) == false)
		{
			return false;
		}
		
		// Strips the trailing "[]": "int[]" becomes "int".
		typeName = typeName.substring(0, typeName.length() - ARRAY_BRACKETS.length());
		
		return IsSimpleType(typeName);
	}	
	
	/**
	 * Checks if is object type.
	 *
	 * @param type the type
	 * @return true, if is object type
	 */
	public static boolean IsObjectType(Class type)
	{    		
		if (type == null)
		{
			throw new IllegalArgumentException("type");
		}
		
		// Always true for non-primitive classes; the checks that decide the result are the ones
		// after it.
		boolean isDerivedFromObject = Object.class.isAssignableFrom(type);
		boolean isArray = type.isArray();
		boolean isSimpleType = IsSimpleType(type.getName());
		boolean isString = String.class.isAssignableFrom(type);
		boolean isEnum = Enum.class.isAssignableFrom(type);
		
		// Primitives fail the first check, so they never count as object types.
		return (isDerivedFromObject && isArray == false && isSimpleType == false && isString == false && isEnum == false);
	}
	
	/**
	 * Gets the server class.
	 *
	 * @param clientClassName the client class name
	 * @return the server class
	 * @throws ClassNotFoundException the class not found exception
	 */
	public static Class GetServerClass(String clientClassName) throws ClassNotFoundException
	{
		if (clientClassName == null || clientClassName.length() == 0)
		{
			throw new IllegalArgumentException("clientClassName");
		}
		
		Class result = null;
		
		// The array suffix is stripped before the lookup, so the class returned is the element
		// class, not the array class.
		if (clientClassName != null && clientClassName.endsWith(ARRAY_BRACKETS))
		{
			clientClassName = clientClassName.substring(0, clientClassName.length() - ARRAY_BRACKETS.length());
		}
		
		String className = GetServerClassName(clientClassName);
		
		if (className == null)
		{
			throw new ClassNotFoundException(clientClassName);
		}
		
		result = Class.forName(className);
		
		return result;
	}	
}
