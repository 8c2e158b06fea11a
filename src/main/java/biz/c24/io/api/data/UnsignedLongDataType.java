/*
 * Narrows the parent's parsing to unsigned 64-bit values: a BigInteger result must lie in 0 to
 * 2^64-1, and any other result passes through unchanged.
 */
package biz.c24.io.api.data;

import java.math.BigInteger;
import java.text.ParsePosition;

public class UnsignedLongDataType
	extends NonNegativeIntegerDataType
{
	private static UnsignedLongDataType instance;

	/**
	 * Long.MIN_VALUE is -2^63, so multiplying by -2 gives 2^64, the exclusive upper bound.
	 */
	private static final BigInteger MAX_VALUE = BigInteger.valueOf(Long.MIN_VALUE).multiply(BigInteger.valueOf(-2L));



	public UnsignedLongDataType()
	{
		this(false);
	}

	UnsignedLongDataType(boolean singleton)
	{
		super(singleton);
	}



	public static DataType getInstance()
	{
		if (instance == null)
			instance = new UnsignedLongDataType(true);
		return instance;
	}



	Object parseObjectOverride(String str, ParsePosition pp)
	{
		final Object obj = super.parseObjectOverride(str, pp);

		if (obj instanceof BigInteger)
		{
			BigInteger num = (BigInteger)obj;
			if (0 > num.compareTo(BigInteger.ZERO) || num.compareTo(MAX_VALUE) >= 0)
			{
				return null;
			}
			else
			{
				return num;
			}
		}
		else
		{
			return obj;
		}
	}
}
