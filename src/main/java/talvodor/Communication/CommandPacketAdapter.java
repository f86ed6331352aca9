package talvodor.Communication;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;

/**
 * Data packet or Command packet translator to serialize data and command from server and store it to simple objects (command and simple objects).
 *
 */
public final class CommandPacketAdapter
{
	
	private static final String REMOTING_ENTITY_REQUISITE_TYPE_FIELD_NAME = "Type";
	private static final String REMOTING_ENTITY_REQUISITE_VALUE_FIELD_NAME = "Value";
	
	/**
	 * Both reference maps are cleared at the start of each transform call, so reference ids only
	 * mean something within a single packet.
	 */
	private Hashtable<Object, Integer> __ObjectToReferenceIdMap = new Hashtable<Object, Integer>();
	private Hashtable<Integer, Object> __ReferenceIdToObjectMap = new Hashtable<Integer, Object>();

	/**
	 * Keys of equal type and field name are equal, so each field is looked up once.
	 */
	private Hashtable<TypeWithFieldName, Field> __TypeWithFieldNameToFieldMap = new Hashtable<TypeWithFieldName, Field>();
	
	private Hashtable<Class, Field[]> __ClassToFieldsMap = new Hashtable<Class, Field[]>();
	
	/**
	 * Reset to 1 for each outgoing packet; id 0 is kept to mean "no reference", which is why
	 * incoming values are only looked up when the id is above 0.
	 */
	private int __currentReferenceId;

	/**
	 * Segregate type with field name to get stored field from previous search fo better performance
	 */
	private final class TypeWithFieldName
	{
		private Class __Type;
		private String __Field;
		
		public TypeWithFieldName(Class type, String field)
		{
			__Type = type;
			__Field = field;
		}
		
		public String GetField()
		{
			return __Field;
		}
		
		public void SetField(String field)
		{
			__Field = field;
		}
		
		public Class GetType()
		{
			return __Type;
		}
		
		public void SetType(Class type)
		{
			__Type = type;
		}
		
		@Override
		public int hashCode()
		{
			int result = (__Type == null ? 0 : __Type.hashCode()) ^ (__Field == null ? 0 : __Field.hashCode());
			
			return result;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj == null || getClass() != obj.getClass())
			{
				return false;
			}
			final TypeWithFieldName other = (TypeWithFieldName) obj;
			return Objects.equals(__Type, other.__Type) && Objects.equals(__Field, other.__Field);
		}
	}
	
	
	// Deserialize data value from data packet /////////////////////////////////////////////
	
	/**
	 * Transform from data value.
	 *
	 * @param dataValue the data value
	 * @return the object
	 * @throws ClassNotFoundException the class not found exception
	 * @throws InstantiationException the instantiation exception
	 * @throws IllegalAccessException the illegal access exception
	 * @throws CommunicationException 
	 */
	private Object TransformFromDataValue(DataValue dataValue) throws ClassNotFoundException, InstantiationException, IllegalAccessException, CommunicationException
	{
		Object result = null;
		
		Class type = dataValue.GetType();
		
		// A positive id that is already in the map means the server sent only a back-reference
		// with no value, so the object built earlier is returned as is.
		if (dataValue.GetReferenceId() > 0)
		{
			result = __ReferenceIdToObjectMap.get(dataValue.GetReferenceId());
			
			if (result != null)
			{
				// the object already has been created in the layer above
				return result;
			}
		}
		
		// A null that is no back-reference stays null, whatever its type.
		if (dataValue.GetValue() == null)
		{
			return null;
		}
		
		if (CommunicationClassMapping.IsObjectType(type))
		{
			Class objectType = dataValue.GetType();
			// Needs a no-argument constructor the adapter can reach, or InstantiationException or
			// IllegalAccessException is thrown.
			result = objectType.newInstance();
			
			DataValue[] dataValues = CastToDataValues(dataValue);
			
			if (dataValues != null)
			{
				// The object is registered before its fields are filled in, so a child that points
				// back to its parent resolves to this same instance and recursion stops.
				if (dataValue.GetReferenceId() > 0)
				{
					__ReferenceIdToObjectMap.put(dataValue.GetReferenceId(), result);
				}
				
				for(DataValue childDataValue : dataValues)
				{
					CreateObjectProperty(result, objectType, childDataValue);
				}				
			}		
		}
		else if (type.isArray())
		{
			Class objectType = dataValue.GetType().getComponentType();
			
			DataValue[] dataValues = CastToDataValues(dataValue);
			Object array = Array.newInstance(objectType, dataValues.length);
			// Unlike objects, arrays and strings are put in the map even when the id is 0, so
			// several of them can overwrite one another under key 0.
			__ReferenceIdToObjectMap.put(dataValue.GetReferenceId(), array);
			
			for(int i = 0; i < dataValues.length; i++)
			{
				DataValue childDataValue = dataValues[i];
				Object childObject = TransformFromDataValue(childDataValue);
				Array.set(array, i, childObject);
			}
			
			result = array;
		}
		else if (String.class.isAssignableFrom(type))
		{
			// do not forget to reuse the string
			result = dataValue.GetValue();
			
			__ReferenceIdToObjectMap.put(dataValue.GetReferenceId(), result);
		}
		else if (Enum.class.isAssignableFrom(type))
		{
			// The enum constant is matched by name, so renaming a constant breaks decoding of
			// values sent under the old name.
			result = Enum.valueOf(type, dataValue.GetValue().toString());
		}
		else
		{
			// build in simple types
			result = dataValue.GetValue();
		}
			
		return result;
	}
	/**
	 * Gets the field.
	 *
	 * @param objectType the object type
	 * @param childDataValue the child data value
	 * @return the field
	 * @throws SecurityException the security exception
	 * @throws NoSuchFieldException the no such field exception
	 */
	private Field GetField(Class objectType, DataValue childDataValue) throws SecurityException, NoSuchFieldException
	{
		Field result = null;
		
		String fieldName = childDataValue.GetName();
		TypeWithFieldName typeWithField = new TypeWithFieldName(objectType, fieldName);		
						
		result = __TypeWithFieldNameToFieldMap.get(typeWithField);
		
		if (result == null)
		{
			result = objectType.getDeclaredField(fieldName);
			// Lets private fields be written by reflection.
			result.setAccessible(true);
			
			__TypeWithFieldNameToFieldMap.put(typeWithField, result);
		}
		
		return result;
	}
	
	/**
	 * Creates the object property.
	 *
	 * @param parentObject the parent object
	 * @param objectType the object type
	 * @param childDataValue the child data value
	 * @throws CommunicationException the communication exception
	 * @throws InstantiationException the instantiation exception
	 * @throws IllegalAccessException the illegal access exception
	 * @throws ClassNotFoundException the class not found exception
	 */
	private void CreateObjectProperty(Object parentObject, Class objectType, DataValue childDataValue) throws CommunicationException, InstantiationException, IllegalAccessException, ClassNotFoundException 

	{	
		Field field = null;
		
		try 
		{
			field = GetField(objectType, childDataValue);
		} catch (SecurityException ex)
		{
			TalvodorLogger.WriteError(ex);
		} catch (NoSuchFieldException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
		
		// GetField errors are only logged here, and the missing field is reported as a
		// CommunicationException naming both the field and the type.
		if (field == null)
		{
			throw new CommunicationException(String.format("Field '%s' not found in '%s'", childDataValue.GetName(), objectType.getCanonicalName()));
		}				
		
		Object childObj = TransformFromDataValue(childDataValue);		

		field.set(parentObject, childObj);
	}
	
	/**
	 * Cast to data values.
	 *
	 * @param dataValue the data value
	 * @return the data value[]
	 */
	private DataValue[] CastToDataValues(DataValue dataValue)
	{
		// Object and array values carry their children as a DataValue[]; any other payload makes
		// this cast throw ClassCastException.
		DataValue[] dataValues = (DataValue[])dataValue.GetValue();
		return dataValues;
	}	
	// Serialize and transform data value to data packet /////////////////////////////////////////////
	
	/**
	 * Get incremented reference id in case if an object is already stored in the map else new reference id
	 *
	 * @param obj the obj
	 * @return the and increase reference id
	 */
	private int GetAndIncreaseReferenceId(Object obj)
	{
		// Each call hands out a new id even if obj is already mapped; callers check the map first
		// through TransformToDataValue.
		int referenceId = __currentReferenceId;
		
		__ObjectToReferenceIdMap.put(obj, referenceId);
		
		__currentReferenceId++;
		return referenceId;
	}
	
	/**
	 * Transform object to data value array.
	 *
	 * @param obj the obj
	 * @param objectType the object type
	 * @return the object
	 * @throws IllegalArgumentException the illegal argument exception
	 * @throws IllegalAccessException the illegal access exception
	 */
	private Object TransformObjectToDataValueArray(Object obj, Class objectType) throws IllegalArgumentException, IllegalAccessException
	{
		Object value = null;
		Field[] fields = __ClassToFieldsMap.get(objectType);
		
		if (fields == null)
		{
			// getDeclaredFields returns only this class's own fields, static ones included, so
			// inherited fields are not sent.
			fields = objectType.getDeclaredFields();
			
			__ClassToFieldsMap.put(objectType, fields);
		}
		
		ArrayList<DataValue> childValues = new ArrayList<DataValue>(fields.length);
		
		for(Field field : fields)
    	{ 
    		field.setAccessible(true);
    		
    		Object childObject = field.get(obj);
    		Class childType = field.getType();

    		DataValue propertyValue = TransformToDataValue(childObject, childType, field.getName()); 
        		
    		childValues.add(propertyValue);
    	}     		
		
		value = Helper.ConvertToArray(childValues, DataValue.class);
		
		return value;
	}	
	
	/**
	 * Transform Array To Data Value Array
	 * 
	 * @param obj
	 * @return 
	 */
	private Object TransformArrayToDataValueArray(Object obj)
	{		
		Object value = null;
		
		
		int arrayLength = Array.getLength(obj);
		
		ArrayList<DataValue> elementValues = new ArrayList<DataValue>(arrayLength);
		
		Class elementType = obj.getClass().getComponentType();
		
		for(int i = 0; i < arrayLength; i++)
    	{ 
			Object arrayElement = Array.get(obj, i);
			
    		// For Object[] arrays each element is tagged with its own runtime type. elementType is
    		// not reset, so a later null element keeps the type of the last non-null one.
    		if(arrayElement != null && Object.class.equals(elementType))
        	{
        		// recheck type as object type indicates that because the array can have objects of different types.
        		
        		Class arrayElementType = arrayElement.getClass();
        		  		
        		if (!elementType.equals(arrayElementType))
        		{
        			elementType = arrayElementType;
        		}
        	}
    		    		    		
    		DataValue propertyValue = TransformToDataValue(arrayElement, elementType, ""); 
    		
    		
    		
    		elementValues.add(propertyValue);
    	}  
		
		value = Helper.ConvertToArray(elementValues, DataValue.class);
						
		return value;
	}
	
	/**
	 * Transform object to data value
	 * 
	 * @param obj
	 * @param objectType
	 * @return
	 */
	private DataValue TransformToDataValue(Object obj, Class objectType, String name)
	{
		if (objectType == null)
		{
			throw new IllegalArgumentException("objectType");
		}
		
		int referenceId = 0;
		Object value = obj;
		
		if (obj != null)
		{
			// Optimization: to prevent from changing already set actual data for different property
			
			// if type does not Number and is already in the object map: do not include it into request, 
			// as it has been already created earlier
			
			
			if (Number.class.isAssignableFrom(objectType) == false && __ObjectToReferenceIdMap.containsKey(obj))
			{
				referenceId = __ObjectToReferenceIdMap.get(obj).intValue();
				value = null;
			}
			
			// check for object must be a next line after the Optimization because object can be in the map already 
			// but its name can be different and has to be serialized into the response
			
			if (referenceId == 0)
			{
				// create new object.
				
				if (CommunicationClassMapping.IsObjectType(objectType)) 
				{
					// reference type and has fields
					
					referenceId = GetAndIncreaseReferenceId(obj);
					
					try
		        	{
						// If reflection fails the error is only logged and the value stays the
						// object itself, not a DataValue[].
						value = TransformObjectToDataValueArray(obj, objectType);
					} catch (IllegalArgumentException ex)
					{
						TalvodorLogger.WriteError(ex);
					} catch (IllegalAccessException ex)
					{
						TalvodorLogger.WriteError(ex);
					}  					
				}
				else if(objectType.isArray()) // true for arrays but false for generic lists
		    	{   				
					// Get all data into the single list of data
					
					referenceId = GetAndIncreaseReferenceId(obj);
					
					value = TransformArrayToDataValueArray(obj);    					
		    	}
				else if (String.class.isAssignableFrom(objectType))
				{
					referenceId = GetAndIncreaseReferenceId(obj);
				}
			}
		}
		
		DataValue result = new DataValue(objectType, name, value, referenceId);
		
		return result;
	}
	
	/**
	 * Creates data value with original exception to safe throw it to client server
	 */
	private DataValue CreateExceptionDataValue(Exception exception)
	{
		if (exception == null)
		{
			throw new IllegalArgumentException("exception");
		}
		
		// The exception is sent as a String value named after the exception class and carrying its
		// message; the stack trace is not sent.
		DataValue dataValue = new DataValue(String.class, exception.getClass().getCanonicalName(), exception.getMessage());
		
		return dataValue;
	}	

	/**
	 * Transforms data packet into command packet
	* @param dataPacket
	 * @return
	 * @throws CommunicationException 
	 */
	public CommandPacket TransformToCommandPacket(DataPacket dataPacket) throws CommunicationException 
	{
		if (dataPacket == null)
		{
			throw new IllegalArgumentException("dataPacket");
		}
	
		ArrayList<Object> parameters = new ArrayList<Object>(dataPacket.DataValues().length);
		
		// Incoming reference ids only apply within one packet.
		__ReferenceIdToObjectMap.clear();
		
		for(DataValue dataValue : dataPacket.DataValues())
    	{ 
			Object parameter; 
			try 
			{
				// A null value is a null parameter, or the object its reference id names.
				parameter = TransformFromDataValue(dataValue);
			} catch (ClassNotFoundException ex)
			{
				throw new CommunicationException(ex.toString());
			} catch (InstantiationException ex)
			{
				throw new CommunicationException(ex.toString());
			} catch (IllegalAccessException ex)
			{
				throw new CommunicationException(ex.toString());
			}
    		parameters.add(parameter);
    	}
		
		CommandPacket result = new CommandPacket(dataPacket.CommandName(), dataPacket.ControllerIndex(), dataPacket.ChannelIndex(), dataPacket.DeviceIndex(), dataPacket.IsException(), Helper.ConvertToArray(parameters, Object.class));
		
		return result;
	}
	
	/**
	 * Transforms command packet into data packet
	 * 
	 * @param commandPacket
	 * @return
	 */
	public DataPacket TransformToDataPacket(CommandPacket commandPacket)
	{
		if (commandPacket == null)
		{
			throw new IllegalArgumentException("commandPacket");
		}
	
		DataPacket result = null;
				
		// Starting at 1 keeps 0 free to mean "no reference".
		__ObjectToReferenceIdMap.clear();
		
		__currentReferenceId = 1;
		
		ArrayList<DataValue> values = new ArrayList<DataValue>(commandPacket.Parameters().length);		
		
		boolean isException = commandPacket.IsException();		

    	try
    	{
			for(Object parameter : commandPacket.Parameters())
	    	{ 		
	    		if (parameter == null)
	        	{
	        		// A null parameter is sent typed as Object with an empty name.
	        		DataValue nullDataValue = new DataValue(Object.class, "", null);
	        		values.add(nullDataValue);
	        	}
	    		else
	    		{
	    			Class parameterClass = parameter.getClass();
	    			
	    			
	    			DataValue dataValue = TransformToDataValue(parameter, parameterClass, "");    			
	    			
	    			values.add(dataValue); 
	    		}
	    	}    
    	}
    	catch(Exception e)
    	{
    		// If any parameter fails, all parameters already done are dropped and the packet
    		// carries only the exception, flagged as an exception.
    		isException = true;
    		
    		values.clear();
    		values.add(CreateExceptionDataValue(e));
    	}
   	
		result = new DataPacket(commandPacket.CommandName(), commandPacket.ControllerIndex(), commandPacket.ChannelIndex(), commandPacket.DeviceIndex(), isException, Helper.ConvertToArray(values, DataValue.class));		
		
		return result;
	}
}
