package biz.c24.io.api.data;

import java.math.BigInteger;
import java.text.NumberFormat;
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

	// Read the string as a decimal Long, then decode it honouring hex and octal prefixes, then
	// try the formats, as the 1, 2 and 4 byte words do.
	Object parseObjectOverride(String str, ParsePosition pp) {
		Object obj = null;

		// Values above Long.MAX_VALUE, which Long.valueOf and Long.decode refuse, are read as a
		// BigInteger.
		if (!isFormatUsed()) {
			try {
				obj = Long.valueOf(str);
			} catch (NumberFormatException nfe) {
				try {
					obj = Long.decode(str);
				} catch (NumberFormatException nfe2) {
					obj = new BigInteger(str);
				}
			}
			pp.setIndex(str.length());
		}

		for (int i = 0, count = getFormatsCount(); i < count && obj == null; i++) {
			final NumberFormat numberFormat = (NumberFormat)formatPool.takeFormat(i);
			obj = numberFormat.parse(str, pp);
			formatPool.giveFormat(i, numberFormat);
		}
		// A negative Long, read directly or by a format, goes to the range check and is refused.
		if (obj instanceof Long && ((Long) obj).longValue() < 0)
			obj = BigInteger.valueOf(((Long) obj).longValue());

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
