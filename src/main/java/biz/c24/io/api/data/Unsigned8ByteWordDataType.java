package biz.c24.io.api.data;

import java.math.BigInteger;
import java.text.ParsePosition;

/**
 * A 64-bit unsigned integer data type.
 */
public class Unsigned8ByteWordDataType
	extends NonNegativeIntegerDataType
{
	private static Unsigned8ByteWordDataType instance;

	private EnumMask enumMask;
	
	/**
	 * Long.MIN_VALUE times -2 is 2^64, used as the exclusive upper bound.
	 */
	private static final BigInteger MAX_VALUE = BigInteger.valueOf(Long.MIN_VALUE).multiply(BigInteger.valueOf(-2L));

	

	public Unsigned8ByteWordDataType()
	{
		this(false);
	}

	Unsigned8ByteWordDataType(boolean singleton)
	{
		super(singleton);
	}



	public static DataType getInstance()
	{
		if (instance == null)
			instance = new Unsigned8ByteWordDataType(true);
		return instance;
	}



	Object createObject(DataComponent decl)
	{
		return new Long(0L);
	}



	public Class getValidObjectClass()
	{
		return Long.class;
	}

	public int getBitLength()
	{
		return 64;
	}


	public EnumMask getEnumMask()
	{
		return enumMask;
	}

	public void setEnumMask(int index, int length, String value)
	{
		enumMask = new EnumMask(index, length, value);
	}

	// Decode the string as a Long, honouring hex and octal prefixes.
	Object parseObjectOverride(String str, ParsePosition pp) {
		Object obj;

		// Values above Long.MAX_VALUE, which Long.decode refuses, are read as a BigInteger.
		try {
			obj = Long.decode(str);
		} catch (NumberFormatException nfe) {
			obj = new BigInteger(str);
		}
		pp.setIndex(str.length());

		// Range check when the value is a BigInteger.
		if (obj instanceof BigInteger) {
			BigInteger num = (BigInteger) obj;

			// Keeps 0 <= value < 2^64, as the Long of its low 64 bits.
			if (0 > num.compareTo(BigInteger.ZERO) || num.compareTo(MAX_VALUE) >= 0) {
				obj = null;
			} else {
				obj = new Long(num.longValue());
			}
		}
		return obj;
	}


}
