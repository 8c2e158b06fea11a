package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.text.ParsePosition;

/**
 * Data type for boolean. Parses text matching the true and false values (by default "true" and "false") into
 * Boolean objects.
 */
public class BooleanDataType extends AtomicDataType
{
    private static BooleanDataType instance;
    private String trueValue = "true";
    private String falseValue = "false";
    /**
     * Zero means not specified.
     */
    private int bitLength;

    /** Default constructor */
    public BooleanDataType()
    {
        this(false);
    }

    BooleanDataType(boolean singleton)
    {
        super(singleton);
    }

    /** Get a single (static) instance of this type. */
    public static DataType getInstance()
    {
        // Created on the first call and reused afterwards.
        if (instance == null)
        {
            instance = new BooleanDataType(true);
        }
        return instance;
    }

    /**
     * Get the minimum size of this data type.
     * 
     * @return the size of the smaller of the two values;
     */
    public int getMinSize()
    {
        // With the defaults "true" and "false", this is 4 and getMaxSize is 5.
        return Math.min(trueValue.length(), falseValue.length());
    }

    /**
     * Get the maximum size of this data type.
     * 
     * @return the size of the larger of the two values;
     */
    public int getMaxSize()
    {
        return Math.max(trueValue.length(), falseValue.length());
    }

    /**
     * Get the text value for true. The text value is the string that is used to represent "true" in source xml. The
     * form of this string is arbitrary, but should be an XML valid string.
     * 
     * @return The string representation for true.
     */
    public String getTrueValue()
    {
        return trueValue;
    }

    /**
     * Get the text value for false. The text value is the string that is used to represent "false" in source xml. The
     * form of this string is arbitrary, but should be an XML valid string.
     * 
     * @return The string representation for false.
     */
    public String getFalseValue()
    {
        return falseValue;
    }

    /**
     * Set the text value for true. The text value is the string that is used to represent "true" in source xml. The
     * form of this string is arbitrary, but should be an XML valid string.
     * 
     * @param trueValue
     *            The string representation for true.
     */
    public void setTrueValue(String trueValue)
    {
        checkSingleton();
        this.trueValue = trueValue;
    }

    /**
     * Set the text value for false. The text value is the string that is used to represent "false" in source xml. The
     * form of this string is arbitrary, but should be an XML valid string.
     * 
     * @param falseValue
     *            The string representation for false.
     */
    public void setFalseValue(String falseValue)
    {
        checkSingleton();
        this.falseValue = falseValue;
    }

    /**
     * Get the number of bits for a boolean in a binary representation.
     * 
     * @return 0 if not specified; otherwise, the number of bits allocated to a logical boolean.
     */
    public int getBitLength()
    {
        return bitLength;
    }

    /**
     * Set the number of bits for a boolean in a binary representation.
     * 
     * @param bitLength
     *            >=0
     * @throws IllegalArgumentException
     *             if bitLength < 0
     */
    public void setBitLength(int bitLength)
    {
        checkSingleton();
        if (bitLength < 0)
        {
            throw new IllegalArgumentException("Illegal bit length < 0");
        }
        this.bitLength = bitLength;
    }

    public Object parseObject(String text, ParsePosition position)
    {

        // A non-null result from parseObjectExternal is returned as is; only null falls through to
        // the built-in matching.
        Object obj = parseObjectExternal(text, position);
        if (obj != null)
        {
            return obj;
        }
        int oldIndex = position.getIndex();
        // The text is cut to the remainder, so startsWith compares from the current position.
        text = text.substring(oldIndex);
        // The true value is tried first, so if it is a prefix of the false value, input that
        // spells the false value still parses as true.
        if (text.startsWith(getTrueValue()))
        {
            obj = Boolean.TRUE;
            position.setIndex(oldIndex + getTrueValue().length());
        }
        else if (text.startsWith(getFalseValue()))
        {
            obj = Boolean.FALSE;
            position.setIndex(oldIndex + getFalseValue().length());
        }
        else
        {
            // On a failed match the index is reset to 0, the error index marks where matching
            // started, and null is returned.
            position.setIndex(0);
            position.setErrorIndex(oldIndex);
        }
        return obj;
    }

    Object parseObjectOverride(String text) throws ParserException
    {
        // Unlike parseObject, this needs the whole text to match exactly, and the match is
        // case-sensitive.
        if (text.equals(getTrueValue()))
            return Boolean.TRUE;
        else if (text.equals(getFalseValue()))
            return Boolean.FALSE;
        else
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, this.getName(), "The value '" + text
                    + "' is not equal to the expected true value '" + getTrueValue() + "' or the expected false value '" + getFalseValue() + "'");
    }

    public String formatObjectOverride(Object obj)
    {
        if (obj == null)
        {
            return "";
        }

        // A non-Boolean object fails this cast.
        if (((Boolean) obj).booleanValue())
        {
            return getTrueValue();
        }
        else
        {
            return getFalseValue();
        }
    }

    /**
     * Create an object of this data type initialised to the default value.
     * 
     * @param definingDataComponentDecl
     *            The data type declared in the decoration of the component
     * @return The new object (Boolean.FALSE).
     */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        // The default value is always Boolean.FALSE.
        return Boolean.FALSE;
    }

    public Class getValidObjectClass()
    {
        return Boolean.class;
    }
}
