package biz.c24.io.api.data;

import java.io.Serializable;

/** A DelimiterLocationEnum instance represents the location of a delimiter with respect to its
  * associated value.
  * 
  */
public final class DelimiterLocationEnum implements Serializable
    {
    /** The public singleton instances of the enumeration */
    public static final DelimiterLocationEnum INFIX = new DelimiterLocationEnum( "Infix");
    public static final DelimiterLocationEnum PREFIX = new DelimiterLocationEnum( "Prefix");
    public static final DelimiterLocationEnum POSTFIX = new DelimiterLocationEnum( "Postfix");

    /** A human-readable name for the instance.
     */
    private final String name;

    /** Private constructor to enforce enumeration semantics.
     * @param name
     */
    private DelimiterLocationEnum( String name)
        {
        this.name = name;
        }

    /** Return a human-readable name useful for output. */
    public String getName()
        {
        return name;
        }

    /** Return the name of this enumeration instance. */
    @Override
    public String toString()
        {
        return name;
        }

    //
    // Boilerplate code required in order to preserve the 'singleton' property of the
    // enumeration instances across serialisation / deserialisation.
    //

    /** The ordinal of the next enumeration value to be created. */
    private static int nextOrdinal = 0;

    /** The ordinal of this enumeration value. */
    private final int ordinal = nextOrdinal++;

    /** An array of all the enumeration values for this enumeration. */
    private static final DelimiterLocationEnum[] values =
        {
        INFIX,
        PREFIX,
        POSTFIX,
        };

    /**
     * Return the singleton enumeration instance when deserializing.
     * 
     * @return the singleton enumeration instance
     */
    private Object readResolve()
        {
        return values[ ordinal];
        }

    /**
     * Return an array of the possible instances of this enumeration.
     * 
     * @return
     */
    public static DelimiterLocationEnum[] getEnumArray()
        {
        DelimiterLocationEnum[] arr = new DelimiterLocationEnum[ values.length];
        System.arraycopy( values, 0, arr, 0, values.length);
        return arr;
        }
    
    /**
     * Retrieves the <code>DelimiterLocationEnum</code> instance that corresponds to the
     * specified <code>String</code> value
     * 
     * @param name
     * @return
     */
    public static DelimiterLocationEnum getEnumValue(String name)
    	{
    	for (int i = 0; i < values.length; i++)
            {
            if (values[i].getName().equals(name)) return values[i];
            }
    	return null; 
    	}
    }
