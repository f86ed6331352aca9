package talvodor.Communication;

import talvodor.Common.ByteArrayList;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Binary layout of a DataPacket. All numbers are little-endian; a string is its 4-byte UTF-8
 * length (-1 for null) and its UTF-8 bytes. A packet is: command name, controller, channel and
 * device index bytes, exception flag byte, value count (int), values. A value is: type name
 * (client name of CommunicationClassMapping), name, reference id (int), a one-byte tag of the
 * value's kind and the value itself. Serialize keeps no state; reading moves a cursor.
 */
public final class BinaryDataFormatter
{
	/**
	 * Tag numbers are wire format shared with the client. Never renumber one; add new tags at the
	 * end.
	 */
	private static final byte TAG_NULL = 0;
	private static final byte TAG_STRING = 1;
	private static final byte TAG_INTEGER = 2;
	private static final byte TAG_LONG = 3;
	private static final byte TAG_SHORT = 4;
	private static final byte TAG_BYTE = 5;
	private static final byte TAG_BOOLEAN = 6;
	private static final byte TAG_DOUBLE = 7;
	private static final byte TAG_FLOAT = 8;
	private static final byte TAG_CHARACTER = 9;
	private static final byte TAG_DATE = 10;
	private static final byte TAG_BIG_DECIMAL = 11;
	private static final byte TAG_ENUM = 12;
	private static final byte TAG_DATA_VALUES = 13;

	/**
	 * Starting size of the growable output list; longer packets simply grow it.
	 */
	private static final int INITIAL_CAPACITY = 256;

	/**
	 * Read state only. One formatter must not deserialize on two threads at once.
	 */
	private int __Cursor;

	// Serialization ///////////////////////////////////////////////////////////////////////////

	public byte[] Serialize(DataPacket dataPacket)
	{
		if (dataPacket == null)
		{
			throw new IllegalArgumentException("dataPacket");
		}

		ByteArrayList output = new ByteArrayList(INITIAL_CAPACITY, false);
		WriteString(output, dataPacket.CommandName());
		output.Add(new byte[] { dataPacket.ControllerIndex(), dataPacket.ChannelIndex(), dataPacket.DeviceIndex(), (byte) (dataPacket.IsException() ? 1 : 0) });
		WriteDataValues(output, dataPacket.DataValues());
		// ToArray copies exactly Size() bytes, so spare capacity is never sent.
		return output.ToArray();
	}

	private static void WriteDataValues(ByteArrayList output, DataValue[] dataValues)
	{
		// dataValues must not be null. An empty array writes a count of 0 and nothing more.
		WriteNumber(output, dataValues.length, 4);
		for (DataValue dataValue : dataValues)
		{
			// The type name is written first so the reader can resolve the class before the value,
			// which enums need.
			WriteString(output, ClientTypeName(dataValue.GetType()));
			WriteString(output, dataValue.GetName());
			WriteNumber(output, dataValue.GetReferenceId(), 4);
			WriteValue(output, dataValue.GetValue());
		}
	}

	/**
	 * @throws IllegalArgumentException for a value of a kind the layout has no tag for
	 */
	private static void WriteValue(ByteArrayList output, Object value)
	{
		// Only these boxed kinds, Date, BigDecimal, enums and DataValue[] have tags. A primitive
		// array such as byte[] throws.
		if (value == null)
		{
			WriteTag(output, TAG_NULL);
		}
		else if (value instanceof String)
		{
			WriteTag(output, TAG_STRING);
			WriteString(output, (String) value);
		}
		else if (value instanceof Integer)
		{
			WriteTag(output, TAG_INTEGER);
			WriteNumber(output, (Integer) value, 4);
		}
		else if (value instanceof Long)
		{
			WriteTag(output, TAG_LONG);
			WriteNumber(output, (Long) value, 8);
		}
		else if (value instanceof Short)
		{
			WriteTag(output, TAG_SHORT);
			WriteNumber(output, (Short) value, 2);
		}
		else if (value instanceof Byte)
		{
			WriteTag(output, TAG_BYTE);
			WriteNumber(output, (Byte) value, 1);
		}
		else if (value instanceof Boolean)
		{
			WriteTag(output, TAG_BOOLEAN);
			// One byte, 1 or 0. The reader takes any nonzero byte as true.
			WriteNumber(output, ((Boolean) value) ? 1 : 0, 1);
		}
		else if (value instanceof Double)
		{
			WriteTag(output, TAG_DOUBLE);
			// Raw IEEE bits, so NaN, infinities and -0.0 round-trip.
			WriteNumber(output, Double.doubleToLongBits((Double) value), 8);
		}
		else if (value instanceof Float)
		{
			WriteTag(output, TAG_FLOAT);
			WriteNumber(output, Float.floatToIntBits((Float) value), 4);
		}
		else if (value instanceof Character)
		{
			WriteTag(output, TAG_CHARACTER);
			// The 16-bit code unit. The reader's cast to char recovers it even though ReadNumber
			// sign-extends.
			WriteNumber(output, (Character) value, 2);
		}
		else if (value instanceof Date)
		{
			WriteTag(output, TAG_DATE);
			// Milliseconds since the epoch, so time zones play no part.
			WriteNumber(output, ((Date) value).getTime(), 8);
		}
		else if (value instanceof BigDecimal)
		{
			// The string form gives back the same unscaled value and scale.
			WriteTag(output, TAG_BIG_DECIMAL);
			WriteString(output, value.toString());
		}
		else if (value instanceof Enum)
		{
			WriteTag(output, TAG_ENUM);
			// Only the constant name goes; the reader finds the enum class from the value's type
			// name.
			WriteString(output, ((Enum<?>) value).name());
		}
		else if (value instanceof DataValue[])
		{
			WriteTag(output, TAG_DATA_VALUES);
			WriteDataValues(output, (DataValue[]) value);
		}
		else
		{
			throw new IllegalArgumentException("Unable to serialize a value of " + value.getClass().getName());
		}
	}

	/**
	 * An array is the name of its component with "[]" (byte[][] gives "byte[][]"); any other class
	 * is its client name, or its own name when it has none (java.lang.Object).
	 */
	private static String ClientTypeName(Class type)
	{
		if (type.isArray())
		{
			return ClientTypeName(type.getComponentType()) + CommunicationClassMapping.ARRAY_BRACKETS;
		}

		String clientName = CommunicationClassMapping.GetClientClassName(type.getName());
		// A primitive such as int has getName "int", which ServerType maps back.
		return clientName != null ? clientName : type.getName();
	}

	private static void WriteTag(ByteArrayList output, byte tag)
	{
		output.Add(new byte[] { tag });
	}

	private static void WriteString(ByteArrayList output, String value)
	{
		if (value == null)
		{
			// -1 marks null, so an empty string (length 0) stays distinct from it.
			WriteNumber(output, -1, 4);
			return;
		}

		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not chars: "é" is 1 char but 2 bytes.
		WriteNumber(output, bytes.length, 4);
		output.Add(bytes);
	}

	private static void WriteNumber(ByteArrayList output, long value, int byteCount)
	{
		byte[] bytes = new byte[byteCount];
		for (int i = 0; i < byteCount; i++)
		{
			// Low byte first, and only byteCount bytes are kept: 300 written in 1 byte becomes 44.
			bytes[i] = (byte) (value >> (8 * i));
		}
		output.Add(bytes);
	}

	// Deserialization /////////////////////////////////////////////////////////////////////////

	/**
	 * Reads a whole packet from offset 0.
	 *
	 * @return the DataPacket
	 * @throws ClassNotFoundException when a type name names no class
	 */
	public Object Deserialize(byte[] byteData) throws ClassNotFoundException
	{
		if (byteData == null)
		{
			throw new IllegalArgumentException("byteData");
		}

		// Each packet read starts at 0. Nested value lists share this one cursor.
		__Cursor = 0;
		String commandName = ReadString(byteData);
		byte controllerIndex = ReadByte(byteData);
		byte channelIndex = ReadByte(byteData);
		byte deviceIndex = ReadByte(byteData);
		// Any nonzero flag byte marks an exception packet.
		boolean isException = ReadByte(byteData) != 0;
		DataValue[] dataValues = ReadDataValues(byteData);
		return new DataPacket(commandName, controllerIndex, channelIndex, deviceIndex, isException, dataValues);
	}

	/**
	 * Reads only the command name, which comes first; the cursor is left after it.
	 */
	public String DeserializeCommandName(byte[] byteData)
	{
		if (byteData == null)
		{
			throw new IllegalArgumentException("byteData");
		}

		__Cursor = 0;
		return ReadString(byteData);
	}

	/**
	 * @return the 4-byte little-endian int at the read cursor, which moves past it
	 */
	public int TakeIntegerBytes(byte[] byteData)
	{
		if (byteData == null)
		{
			throw new IllegalArgumentException("byteData");
		}

		// Read as a sign-extended long and cast, so FF FF FF FF gives -1.
		return (int) ReadNumber(byteData, 4);
	}

	/**
	 * Lets a caller skip bytes. A cursor past the end makes the next read throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void IncreaseDeserializationCursor(int byteCount)
	{
		__Cursor += byteCount;
	}

	/**
	 * Only resets the cursor; Deserialize and DeserializeCommandName do this themselves.
	 */
	public void Reinitialize()
	{
		__Cursor = 0;
	}

	private DataValue[] ReadDataValues(byte[] byteData) throws ClassNotFoundException
	{
		// The count comes straight from the data. A negative count throws
		// NegativeArraySizeException.
		DataValue[] result = new DataValue[TakeIntegerBytes(byteData)];
		for (int i = 0; i < result.length; i++)
		{
			// The fields are read in the order WriteDataValues wrote them: type, name, reference
			// id, value.
			Class type = ServerType(ReadString(byteData));
			String name = ReadString(byteData);
			int referenceId = TakeIntegerBytes(byteData);
			Object value = ReadValue(byteData, type);
			result[i] = new DataValue(type, name, value, referenceId);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private Object ReadValue(byte[] byteData, Class type) throws ClassNotFoundException
	{
		byte tag = ReadByte(byteData);
		switch (tag)
		{
			case TAG_NULL:
				return null;
			case TAG_STRING:
				return ReadString(byteData);
			case TAG_INTEGER:
				return (int) ReadNumber(byteData, 4);
			case TAG_LONG:
				return ReadNumber(byteData, 8);
			case TAG_SHORT:
				return (short) ReadNumber(byteData, 2);
			case TAG_BYTE:
				return ReadByte(byteData);
			case TAG_BOOLEAN:
				return ReadByte(byteData) != 0;
			case TAG_DOUBLE:
				return Double.longBitsToDouble(ReadNumber(byteData, 8));
			case TAG_FLOAT:
				return Float.intBitsToFloat((int) ReadNumber(byteData, 4));
			case TAG_CHARACTER:
				return (char) ReadNumber(byteData, 2);
			case TAG_DATE:
				return new Date(ReadNumber(byteData, 8));
			case TAG_BIG_DECIMAL:
				return new BigDecimal(ReadString(byteData));
			case TAG_ENUM:
				// type must be the enum class of the name. valueOf throws IllegalArgumentException
				// for an unknown constant.
				return Enum.valueOf(type, ReadString(byteData));
			case TAG_DATA_VALUES:
				return ReadDataValues(byteData);
			default:
				// __Cursor - 1 is the offset of the tag just read.
				throw new IllegalArgumentException("Unknown value tag " + tag + " at " + (__Cursor - 1));
		}
	}

	/**
	 * A name ending in "[]" is the array class of its element; primitive names are the primitive
	 * classes; a client name goes through the class mapping; anything else is Class.forName.
	 */
	private static Class ServerType(String typeName) throws ClassNotFoundException
	{
		if (typeName.endsWith(CommunicationClassMapping.ARRAY_BRACKETS))
		{
			String elementName = typeName.substring(0, typeName.length() - CommunicationClassMapping.ARRAY_BRACKETS.length());
			// "byte[][]" strips to "byte[]" and then to "byte". arrayType then adds one dimension
			// per level on the way back.
			return ServerType(elementName).arrayType();
		}

		// Primitives are handled before Class.forName, which cannot load them by name.
		switch (typeName)
		{
			case "int":
				return int.class;
			case "long":
				return long.class;
			case "short":
				return short.class;
			case "byte":
				return byte.class;
			case "boolean":
				return boolean.class;
			case "double":
				return double.class;
			case "float":
				return float.class;
			case "char":
				return char.class;
			default:
				break;
		}

		if (CommunicationClassMapping.HasClientClassName(typeName))
		{
			return CommunicationClassMapping.GetServerClass(typeName);
		}
		return Class.forName(typeName);
	}

	private String ReadString(byte[] byteData)
	{
		int length = TakeIntegerBytes(byteData);
		// Any negative length reads as null, matching the -1 that WriteString writes.
		if (length < 0)
		{
			return null;
		}

		// The String constructor throws IndexOutOfBoundsException when length runs past the data,
		// and the cursor only moves after it succeeds.
		String result = new String(byteData, __Cursor, length, StandardCharsets.UTF_8);
		__Cursor += length;
		return result;
	}

	private byte ReadByte(byte[] byteData)
	{
		// Reads at the cursor, then moves it by one byte.
		return byteData[__Cursor++];
	}

	private long ReadNumber(byte[] byteData, int byteCount)
	{
		long result = 0;
		for (int i = 0; i < byteCount; i++)
		{
			// & 0xFFL stops each byte's sign from spreading into the higher bits.
			result |= (byteData[__Cursor + i] & 0xFFL) << (8 * i);
		}
		// Shorter numbers are sign-extended, so the casts to int or short above keep negatives.
		int unusedBits = 64 - 8 * byteCount;
		__Cursor += byteCount;
		// Shifting left then arithmetically right copies the top byte's sign bit: 2 bytes FF FF
		// give -1. For 8 bytes the shift is 0 and nothing changes.
		return (result << unusedBits) >> unusedBits;
	}
}
