package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A serialisable type-safe enumeration with exactly three shared instances. Deserialisation maps
 * back to these instances through readResolve.
 */
public final class DatePatternInstanceEnum implements Serializable {

	/** The public singleton instances of the enumeration */
	public static final DatePatternInstanceEnum DATE = new DatePatternInstanceEnum("Date");
	/**
	 * The ordinal comes from declaration order: DATE 0, TIME 1, DATE_TIME 2. The values array
	 * below must list the instances in the same order.
	 */
	public static final DatePatternInstanceEnum TIME = new DatePatternInstanceEnum("Time");
	public static final DatePatternInstanceEnum DATE_TIME = new DatePatternInstanceEnum("Date Time");

	/** A human-readable name for the instance.  */
	private final String name;

	/** Private constructor to enforce enumeration semantics.
	 * @param name
	 */
	private DatePatternInstanceEnum(String name) {
		this.name = name;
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

	//
	// Boilerplate code required in order to preserve the 'singleton' property of the 
	// enumeration instances across serialisation / deserialisation.
	//
	
	/** The ordinal of the next enumeration value to be created. */
	private static int nextOrdinal = 0;

	/** The ordinal of this enumeration value. */
	private final int ordinal = nextOrdinal++;
	
	/** An array of all the enumeration values for this enumeration. */
	private static final DatePatternInstanceEnum[] values =
		{
			DATE,
			TIME,
			DATE_TIME,
		};
	/**
	 * Return the singleton enumeration instance when deserializing.
	 * 
	 * @return the singleton enumeration instance
	 */
	private Object readResolve() {
		// The ordinal is a serialised final field. A deserialised TIME carries ordinal 1 and
		// resolves to values[1], so == comparisons keep working.
		return values[ordinal];
	}
	
	/**
	 * Return an array of the possible instances of this enumeration.
	 * 
	 * @return
	 */
	public static DatePatternInstanceEnum[] getEnumArray()
		{
		// Returns a copy, so a caller changing the array cannot affect values or readResolve.
		DatePatternInstanceEnum[] arr = new DatePatternInstanceEnum[values.length];
		System.arraycopy(values, 0, arr, 0, values.length);
		return arr;
		}

	/**
	 * Retrieves the <code>DatePatternInstanceEnum</code> instance that corresponds to the
	 * specified <code>String</code> value
	 * 
	 * @param name
	 * @return
	 */
	public static DatePatternInstanceEnum getEnumValue(String name)
		{
		// The match is exact and case-sensitive, for example "Date Time" with its space. An
		// unknown or null name returns null.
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
