/*
 * 32-bit unsigned integer type holding values 0 to 4294967295 as a Long, read directly or through
 * its number formats.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A 32-bit unsigned integer data type.
 */
public class UnsignedIntDataType
	extends UnsignedLongDataType
{
	private static UnsignedIntDataType instance;

	

	public UnsignedIntDataType()
	{
		this(false);
	}

	UnsignedIntDataType(boolean singleton)
	{
		super(singleton);
	}



	public static DataType getInstance()
	{
		if (instance == null)
			instance = new UnsignedIntDataType(true);
		return instance;
	}



	Object createObject(DataComponent definingDataComponentDecl)
	{
		return new Long(0L);
	}



	public Class getValidObjectClass()
	{
		return Long.class;
	}

	

	Object parseObjectOverride(String str, ParsePosition pp)
	{
		Number num = null;

		if (!isFormatUsed())
		{
			try
			{
				// Decimal is tried first, and decode then adds hex and octal, e.g. 0x10 gives 16;
				// a string neither accepts throws NumberFormatException.
				num = Long.valueOf(str);
				pp.setIndex(str.length());
			}
			catch (NumberFormatException nfe)
			{
				// Fall back to decode, which accepts hex and octal prefixes
				num = Long.decode(str);
				pp.setIndex(str.length());
			}
		}

		if (num == null)
		{
			final int count = getFormatsCount();
			for (int i=0; i<count && num == null; i++)
			{
				final NumberFormat numberFormat = (NumberFormat)formatPool.takeFormat(i);
				
				num = numberFormat.parse(str, pp);
				
				formatPool.giveFormat(i, numberFormat);
			}
		}
		
		// 4294967296 is 2^32, so 4294967295 is the largest value kept, and negative values are
		// refused.
		if (num == null || 0 > num.longValue() || num.longValue() >= 4294967296L)
		{
			return null;
		}
		else if (num instanceof Long)
		{
			return num;
		}
		else
		{
			// Other Number results, such as a Double from a format, are converted with longValue.
			return new Long(num.longValue());
		}
	}
}
