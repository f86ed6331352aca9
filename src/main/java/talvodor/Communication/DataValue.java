package talvodor.Communication;

import java.util.Arrays;
import java.util.Objects;

/**
 * One typed, named value of a data packet. Objects and arrays carry their fields or elements as a
 * DataValue[] value; a reference id above 0 names an object already sent in the same packet.
 */
public final class DataValue
{
	/**
	 * Only the type is required; name and value may be null.
	 */
	private final Class __Type;
	private final String __Name;
	private final Object __Value;
	private final int __ReferenceId;

	public DataValue(Class type, String name, Object value)
	{
		// Reference id 0 means the value refers to no earlier object.
		this(type, name, value, 0);
	}

	public DataValue(Class type, String name, Object value, int referenceId)
	{
		if (type == null)
		{
			throw new IllegalArgumentException("type");
		}

		__Type = type;
		__Name = name;
		__Value = value;
		__ReferenceId = referenceId;
	}

	public Class GetType()
	{
		return __Type;
	}

	public String GetName()
	{
		return __Name;
	}

	public Object GetValue()
	{
		return __Value;
	}

	public int GetReferenceId()
	{
		return __ReferenceId;
	}

	/**
	 * Values of equal content are equal, arrays and nested values compared element by element.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || getClass() != obj.getClass())
			return false;
		final DataValue other = (DataValue) obj;
		// deepEquals compares nested DataValue[] and primitive arrays by content, so equal trees
		// of values are equal.
		return __Type.equals(other.__Type) && Objects.equals(__Name, other.__Name) && __ReferenceId == other.__ReferenceId
				&& Objects.deepEquals(__Value, other.__Value);
	}

	@Override
	public int hashCode()
	{
		// The fields are wrapped in an array so that deepHashCode hashes array values by content,
		// matching deepEquals.
		return Arrays.deepHashCode(new Object[] { __Type, __Name, __Value, __ReferenceId });
	}
}
