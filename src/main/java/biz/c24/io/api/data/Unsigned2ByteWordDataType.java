package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A 16-bit unsigned integer data type.
 */
public class Unsigned2ByteWordDataType
	extends Unsigned4ByteWordDataType
{
	private static Unsigned2ByteWordDataType instance;

	

	public Unsigned2ByteWordDataType()
	{
		this(false);
	}

	Unsigned2ByteWordDataType(boolean singleton)
	{
		super(singleton);
	}



	public static DataType getInstance()
	{
		if (instance == null)
			instance = new Unsigned2ByteWordDataType(true);
		return instance;
	}



	Object createObject(DataComponent definingDataComponentDecl)
	{
		// Returns a Short, the class getValidObjectClass reports.
		return new Short((short)0);
	}



	public Class getValidObjectClass()
	{
		return Short.class;
	}

	public int getBitLength()
	{
		return 16;
	}

	

	Object parseObjectOverride(String str, ParsePosition pp)
	{
		Number num = null;

		if (!isFormatUsed())
		{
			try
			{
				// Short.valueOf only accepts up to 32767, so higher values are read by the wider
				// decode fallback or the formats.
				num = Short.valueOf(str);
				pp.setIndex(str.length());
			}
			catch (NumberFormatException nfe)
			{
				// Fall back to decode, which accepts hex and octal prefixes
				num = Integer.decode(str);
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

		// Accepts 0..65535 by intValue; a larger long can wrap into this range.
		if (num == null || 0 > num.intValue() || num.intValue() >= 65536)
		{
			return null;
		}
		else if (num instanceof Short)
		{
			return num;
		}
		else if (num.longValue() == num.intValue() && num.doubleValue() == num.longValue())
		{
			// Values from 32768 to 65535 pass the range check but become negative Shorts here, for
			// example 40000 becomes -25536.
			return new Short(num.shortValue());
		}
		else
		{
			return null;
		}
	}
}
