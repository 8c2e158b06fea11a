package biz.c24.io.api.data;

import java.io.Serializable;
import java.text.DateFormat;

/**
  * A DateStyleEnum instance represents a java style as specified by {@link java.text.DateFormat}
  * 
  */
public final class DateStyleEnum implements Serializable {

	/** The public singleton instances of the enumeration */
	public static final DateStyleEnum SHORT = new DateStyleEnum("Short", DateFormat.SHORT);
	/**
	 * The ordinal follows declaration order: SHORT 0, MEDIUM 1, LONG 2, FULL 3. It is separate
	 * from the DateFormat style constant held in format.
	 */
	public static final DateStyleEnum MEDIUM = new DateStyleEnum("Medium", DateFormat.MEDIUM);
	public static final DateStyleEnum LONG = new DateStyleEnum("Long", DateFormat.LONG);
	public static final DateStyleEnum FULL = new DateStyleEnum("Full", DateFormat.FULL);

	/** A human-readable name for the instance.  */
	private final String name;
	
	/** The corresponding java.text.DateFormat style to use */
	private final int format;	

	/** Private constructor to enforce enumeration semantics.
	 * @param name
	 * @param format
	 */
	private DateStyleEnum(String name, int format) {
		this.name = name;
		// This style value is what getFormat hands to java.text.DateFormat. readResolve does not
		// use it.
		this.format = format;
	}
	
	/** Return a human-readable name useful for output. */
	public String getName() {
		return name;
	}
	
	/** Return the name of this enumeration instance. */
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Return the underlying java.text.DateFormat integer to use when generating formatter objects
	 * @return DateFormat
	 */
	public int getFormat() {
	    return format;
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
	private static final DateStyleEnum[] values =
		{
			SHORT,
			MEDIUM,
			LONG,
			FULL,
		};
	/**
	 * Return the singleton enumeration instance when deserializing.
	 * 
	 * @return the singleton enumeration instance
	 */
	private Object readResolve() {
		// Resolves through the ordinal, not the DateFormat style, so the values array must stay in
		// declaration order.
		return values[ordinal];
	}
	
	/**
	 * Return an array of the possible instances of this enumeration.
	 * 
	 * @return
	 */
	public static DateStyleEnum[] getEnumArray()
		{
		// Returns a copy, so the internal array cannot be changed from outside.
		DateStyleEnum[] arr = new DateStyleEnum[values.length];
		System.arraycopy(values, 0, arr, 0, values.length);
		return arr;
		}

	/**
	 * Retrieves the <code>DateStyleEnum</code> instance that corresponds to the
	 * specified <code>String</code> value
	 * 
	 * @param name
	 * @return
	 */
	public static DateStyleEnum getEnumValue(String name)
		{
		// The match is exact and case-sensitive on the display name, such as "Medium". An unknown
		// or null name returns null.
		for (int i = 0; i < values.length; i++)
			{
			if (values[i].getName().equals(name))
				{
				return values[i];
				}
			}
		return null; 
		}
}
