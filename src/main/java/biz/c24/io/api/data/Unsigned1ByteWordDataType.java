package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class Unsigned1ByteWordDataType
	extends Unsigned2ByteWordDataType
{
	private static Unsigned1ByteWordDataType instance;

	

	public Unsigned1ByteWordDataType()
	{
		this(false);
	}

	Unsigned1ByteWordDataType(boolean singleton)
	{
		super(singleton);
	}



	public static DataType getInstance()
	{
		if (instance == null)
			instance = new Unsigned1ByteWordDataType(true);
		return instance;
	}



	Object createObject(DataComponent definingDataComponentDecl)
	{
		// Returns a Byte, the class getValidObjectClass reports.
		return new Byte((byte)0);
	}



	public Class getValidObjectClass()
	{
		return Byte.class;
	}

	public int getBitLength()
	{
		return 8;
	}

	

	Object parseObjectOverride(String str, ParsePosition pp)
	{
		Number num = null;

		if (!isFormatUsed())
		{
			try
			{
				// Byte.valueOf rejects anything above 127, so values from 128 to 255 are read by
				// the wider decode fallback or the formats.
				num = Byte.valueOf(str);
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

		// Accepts 0..255, checked through shortValue; a large value can wrap into this range, for
		// example 65537 becomes 1.
		if (num == null || 0 > num.shortValue() || num.shortValue() >= 256)
		{
			return null;
		}
		else if (num instanceof Byte)
		{
			return num;
		}
		else if (num.longValue() == num.shortValue() && num.doubleValue() == num.longValue())
		{
			// A value that is not a Byte comes back as the Byte of its low 8 bits, e.g. 200 as -56.
			return new Byte(num.byteValue());
		}
		else
		{
			return null;
		}
	}
}
