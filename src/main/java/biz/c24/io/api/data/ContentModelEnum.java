package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Constant to describe the contents of a type in an XSD model.
 * <p>This class is used by {@link ComplexDataType} to define the type of contents an element is allowed.
 * @see ComplexDataType#getContentModel
 * @see ComplexDataType#setContentModel
 */
public final class ContentModelEnum implements Serializable
{
  
    /** A type containing a sequence of elements*/
    public static final ContentModelEnum SEQUENCE = new ContentModelEnum("Sequence");
  
    /** A type containing a collection of elements in any order*/
    public static final ContentModelEnum ALL = new ContentModelEnum("All");
  
    /** A type containing a single element */
    public static final ContentModelEnum CHOICE = new ContentModelEnum("Choice");

    /** The name of the enum */
    private final String name;
    

    /** 
     * Private constructor - enums are singletons e.g. they dont need
     * to be equals compared
     */
    private ContentModelEnum(String name)
    {
        this.name = name;
    }

    /**
     * Get the name of this enum.
     * @return the name of this enum.
     */
    public String getName()
    {
        return this.name;    
    }

    /**
     * get the string representation of this enum.
     * @return the string representation of this enum.
     */
    @Override
    public String toString()
    {
        return this.name;    
    }
    
    /**
     * Returns the canonical constant after deserialization, so identity comparison with == keeps
     * working.
     */
    private Object readResolve()
    {
        return INSTANCES[ordinal];
    }
    
    private static int nextOrdinal = 0;
    /**
     * Ordinals follow declaration order: SEQUENCE 0, ALL 1, CHOICE 2. The static counter must come
     * before the constants so each gets the next number.
     */
    private final int ordinal = nextOrdinal++;
    
    // Length of this array must be the same as number of 
    // objects created.
    private static final ContentModelEnum [] INSTANCES =
    {
        SEQUENCE, ALL, CHOICE
    };
    
    /**
     * Gets an array of the possible enum values.
     * <p>This method will allocate a new array each time it is invoked which may be expensive -
     * if required it would be more efficient to call {@link #getEnumValue}.
     *
     * @return An array of enum values.
     * @see biz.c24.io.api.data.ContentModelEnum#getEnumValue
     */
     public static ContentModelEnum [] getEnumArray()
     {
        // A copy is returned so callers cannot alter the shared INSTANCES array.
        final ContentModelEnum [] arr = new ContentModelEnum [INSTANCES.length];
        System.arraycopy (INSTANCES, 0, arr, 0, INSTANCES.length);
        return arr;
     }

    /**
     * Gets the enum with the specified name.
     * @param name The name of the enum.
     * @return The enum with the specified name, or <code>null</code> if the key is not valid.
     */
    public static ContentModelEnum getEnumValue (String name)
    {
        // Matches names case-sensitively, for example "Choice" but not "choice". Unknown or null
        // names return null.
        for (int i = 0; i < INSTANCES.length; i++)
            if (INSTANCES [i].getName().equals (name))
                return INSTANCES [i];
        return null;
    }
}
