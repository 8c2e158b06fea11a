package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * Data type for Unicode character (16 bit) in Java. By default Unicode characters are represented in UTF16 encoding.
 * Using this Datatype allows you to create, handle and process Unicode characters, which can create representation for
 * virtually any character in all human languages.
 */

public class CharDataType extends IntDataType
{
    private static CharDataType instance;

    /** Default constructor */
    public CharDataType()
    {
        this(false);
    }

    CharDataType(boolean singleton)
    {
        super(singleton);
    }

    /** Get a single (static) instance of this type. */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new CharDataType(true);
        }
        return instance;
    }

    public boolean isFormatUsed()
    {
        // Formats are never used, so parsing always takes a single character.
        return false;
    }

    Object parseObjectOverride(String text, ParsePosition position)
    {
        // Reads exactly one UTF-16 char at the position and advances by one. A supplementary
        // character yields only its high surrogate, and at or past the end null is returned.
        if (text.length() > position.getIndex())
        {
            Character c = new Character(text.charAt(position.getIndex()));
            position.setIndex(position.getIndex() + 1);
            return c;
        }
        return null;
    }

    public String formatObjectOverride(Object obj)
    {
        if (obj == null)
        {
            return "";
        }
        if (!(obj instanceof Character))
        {
            // Only Character is formatted, even though the class extends IntDataType.
            throw new IllegalArgumentException("Can not format instance of class " + obj.getClass());
        }
        return obj.toString();
    }

    Object createObject(DataComponent definingDataComponentDecl)
    {
        // The default is the character U+0000.
        return new Character((char) 0);
    }

    public Class getValidObjectClass()
    {
        return Character.class;
    }

}
