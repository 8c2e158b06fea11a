/*
 * 8-bit unsigned integer type that stores values 0 to 255 as a Short, reading text directly or
 * through its number formats.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * An 8-bit unsigned integer data type.
 */
public class UnsignedByteDataType
	extends UnsignedShortDataType
{
	private static UnsignedByteDataType instance;

	

	public UnsignedByteDataType()
	{
		this(false);
	}

	UnsignedByteDataType(boolean singleton)
	{
		super(singleton);
	}



	public static DataType getInstance()
	{
		if (instance == null)
			instance = new UnsignedByteDataType(true);
		return instance;
	}



	Object createObject(DataComponent definingDataComponentDecl)
	{
		return new Short((short)0);
	}



	public Class getValidObjectClass()
	{
		return Short.class;
	}



	Object parseObjectOverride(String str, ParsePosition pp)
	{
		Number num = null;

		// Without formats, the text is read as decimal first and then by decode's hex and octal
		// forms, e.g. 0xFF gives 255; a string neither accepts throws NumberFormatException.
		if (!isFormatUsed())
		{
			try
			{
				num = Short.valueOf(str);
				pp.setIndex(str.length());
			}
			catch (NumberFormatException nfe)
			{
				// Fall back to decode, which accepts hex and octal prefixes
				num = Short.decode(str);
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

		// Refuses values outside 0 to 255, e.g. 300 or -1.
		if (num == null || 0 > num.shortValue() || num.shortValue() >= 256)
		{
			return null;
		}
		else if (num instanceof Short)
		{
			return num;
		}
		else if (num.longValue() == num.shortValue())
		{
			return new Short(num.shortValue());
		}
		else
		{
			// A number whose short truncation differs is refused here, such as 65537 from a
			// format, whose shortValue of 1 passed the range check.
			return null;
		}
	}
}
