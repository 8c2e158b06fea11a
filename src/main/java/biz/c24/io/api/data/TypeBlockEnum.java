package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Type-safe enumeration of block values; instances are compared by identity.
 */
public final class TypeBlockEnum implements Serializable {

	/**
	* Name of the enum
	*/
	private final String name;

	/**
	 * only available constructor, hidden
	 *
	* @param name name of enum value
	 */
	private TypeBlockEnum(String name) {
		this.name = name;
	}

	/**
	* Name of the Enum instance
	*/
	public String getName() {
		return name;
	}

	/**
	* Name of the Enum instance
	*/
	public String toString() {
		return name;
	}

	public static final TypeBlockEnum ALL = new TypeBlockEnum("All");
	/**
	 * The display name is spelled "Extention", so getEnumValue("Extension") returns null for this
	 * constant.
	 */
	public static final TypeBlockEnum EXTENSION = new TypeBlockEnum("Extention");
	public static final TypeBlockEnum RESTRICTION = new TypeBlockEnum("Restriction");
	public static final TypeBlockEnum EXTENSION_RESTRICTION = new TypeBlockEnum("Extension Restriction");
	/**
	 * serialization pattern
	 */
	private static int nextOrdinal = 0;
	/**
	 * Ordinals follow declaration order (0 to 3), which must match the order of INSTANCES for
	 * readResolve to work.
	 */
	private final int ordinal = nextOrdinal++;
	private static final TypeBlockEnum[] INSTANCES = {
			ALL,
			EXTENSION,
			RESTRICTION,
			EXTENSION_RESTRICTION
	};

	/**
	 * Maps a deserialized copy back onto the shared instance, so identity comparison still holds
	 * after serialization.
	 */
	private Object readResolve() {
		return INSTANCES[ordinal];
	}

	/**
	 * retrieve the list of all possible values.
	 *
	 * @return array of EnumTypes
	 */
	public static TypeBlockEnum[] getEnumArray() {
		// A copy is returned so callers cannot reorder or replace the shared instances.
		TypeBlockEnum[] arr = new TypeBlockEnum[INSTANCES.length];
		System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
		return arr;
	}

	/**
	 * retrieve a particular value from the
	 * Set of values.
	 *
	 * @param name name of enumValue
	 * @return equivalent enum value, or null if none matches
	 */
	public static TypeBlockEnum getEnumValue(String name) {
		for (int i = 0; i < INSTANCES.length; i++) {
			if (INSTANCES[i].getName().equals(name)) {
				return INSTANCES[i];
			}
		}
		return null;
	}

}
