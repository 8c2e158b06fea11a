package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A 32-bit unsigned integer data type.
 */
public class Unsigned4ByteWordDataType
	extends Unsigned8ByteWordDataType
{
	private static Unsigned4ByteWordDataType instance;

	

	public Unsigned4ByteWordDataType()
	{
		this(false);
	}

	Unsigned4ByteWordDataType(boolean singleton)
	{
		super(singleton);
	}



	public static DataType getInstance()
	{
		if (instance == null)
			instance = new Unsigned4ByteWordDataType(true);
		return instance;
	}



	Object createObject(DataComponent definingDataComponentDecl)
	{
		return new Integer(0);
	}



	public Class getValidObjectClass()
	{
		return Integer.class;
	}

	public int getBitLength()
	{
		return 32;
	}

	

	Object parseObjectOverride(String str, ParsePosition pp)
	{
		Number num = null;

		if (!isFormatUsed())
		{
			try
			{
				// Integer.valueOf accepts up to 2147483647 only, so larger values are read by the
				// wider decode fallback or the formats.
				num = Integer.valueOf(str);
				pp.setIndex(str.length());
			}
			catch (NumberFormatException nfe)
			{
				// Just use a standard Long decode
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
		
		// Accepts whole numbers from 0 to 2^32-1 (4294967296 is 2^32), checked as a long.
		if (num == null || 0 > num.longValue() || num.longValue() >= 4294967296L
		        || num.doubleValue() != num.longValue())
		{
			return null;
		}
		else if (num instanceof Integer)
		{
			return num;
		}
		else
		{
			// Values above 2147483647 pass the range check but wrap to negative ints.
			return new Integer(num.intValue());
		}
	}
}
