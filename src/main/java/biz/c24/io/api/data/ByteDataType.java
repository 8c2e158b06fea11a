/*
 * Byte variant of the short data type: supplies a zero default and turns text into a Byte, first
 * by plain Java parsing and then through the pooled number formats, rejecting values outside the
 * byte range.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A class that deals with the byte data type.
 */
public class ByteDataType extends ShortDataType
{
    private static ByteDataType instance;

    /** Default constructor */
    public ByteDataType()
    {
        this(false);
    }

    ByteDataType(boolean singleton)
    {
        super(singleton);
    }

    /** Get a single (static) instance of this type. */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new ByteDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new Byte((byte) 0);
    }

    public Class getValidObjectClass()
    {
        return Byte.class;
    }

    Object parseObjectOverride(String text, ParsePosition position)
    {
        Number num = null;
        // With no format in use, Byte.valueOf is tried on the whole text; a failure such as "300"
        // is swallowed so the pooled formats still get a chance.
        if (!isFormatUsed())
        {
            try
            {
                num = Byte.valueOf(text);
                position.setIndex(text.length());
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        if (num == null)
        {
            int count = getFormatsCount();
            // Formats are tried in order until one returns a number; each borrowed format goes
            // back to the pool under the same index.
            for (int i = 0; i < count && num == null; i++)
            {
                NumberFormat numberFormat = (NumberFormat) formatPool.takeFormat(i);
                num = numberFormat.parse(text, position);
                formatPool.giveFormat(i, numberFormat);
            }
        }
        if (num != null)
        {
            if (num instanceof Byte)
            {
                return num;
            }
            else if (num.longValue() == num.byteValue())
            {
                return new Byte(num.byteValue());
            }
            else
            {
                // out of range
                return null;
            }
        }
        return null;
    }

}
