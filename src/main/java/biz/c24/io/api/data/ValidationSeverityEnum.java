package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * ValidationSeverityEnum, an instance of which describes the severity of a
 * validation failure. The enumeration contains three values: Warn, Error, Fatal.
 * 
 * 
 */
public final class ValidationSeverityEnum implements Serializable,Comparable {

	/**
	 * A warning indicates that a non critical rule has emitted.
	 * <p>
	 */
	public final static ValidationSeverityEnum WARN = new ValidationSeverityEnum("Warn");

	/**
	 * A Error indicates that a non critical rule has emitted.
	 * <p>
	 */
	public final static ValidationSeverityEnum ERROR = new ValidationSeverityEnum("Error");

	/**
	 * A fatal error indicates that a serious problem has occured.
	 * <p>
	 */
	public final static ValidationSeverityEnum FATAL = new ValidationSeverityEnum("Fatal");

	/**
	 * @param name
	 *            descriptive name.
	 */
	private ValidationSeverityEnum(String name) {
		this.name = name;
	}

	/**
	 * @return enumeration name.
	 */
	public String getName() {
		return name;
	}

	/** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		return name;
	}

	private final String name;

	/**
	 * For sorting.
	 * 
	 * @param o
	 *            indicates the object with which to compare.
	 * @return a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object.
	 * 
	 */
	public int compareTo(Object o) {
		// Ordering is by declaration order: WARN < ERROR < FATAL. The subtraction cannot overflow
		// because there are only three ordinals.
		return ordinal - ((ValidationSeverityEnum) o).ordinal;
	}

	private static int nextOrdinal = 0;
	/**
	 * Declaration order sets the ordinals, and readResolve and compareTo depend on it; new
	 * constants must be added in order and also appended to INSTANCES.
	 */
	private final int ordinal = nextOrdinal++;
	private static final ValidationSeverityEnum[] INSTANCES = { WARN,
			ERROR, FATAL, };

	private Object readResolve() {
		return INSTANCES[ordinal];
	}

	/**
	 * @return An array containing all the instances of this enumeration. No
	 *         particular order should be assumed.
	 */
	public static ValidationSeverityEnum[] getEnumArray() {
		ValidationSeverityEnum[] arr = new ValidationSeverityEnum[INSTANCES.length];
		// Returns a copy, so callers cannot change the lookup table.
		System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
		return arr;
	}

	/**
	 * Looks up the ValidationSeverityEnum with the given name.
	 * 
	 * @param name
	 *            value to test against asserted instances.
	 * @return An instance of this class suitable for the value String specified.
	 *         Will return null if value was not legal.
	 */
	public static ValidationSeverityEnum getEnumValue(String name) {
		for (int i = 0; i < INSTANCES.length; i++) {
			// Matching is exact and case-sensitive; a null name returns null.
			if(INSTANCES[i].getName().equals(name)) {
				return INSTANCES[i];
			}
		}
		return null;
	}

}
