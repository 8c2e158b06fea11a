/*
 * Defines the three format kinds, implied, fixed and delimited, each with a display name. Lookup
 * is by exact name, and deserialized copies resolve to the matching constant through a
 * declaration-order ordinal.
 */
package biz.c24.io.api.data;

import java.io.Serializable;

public final class FormatTypeEnum implements Serializable {
  
    public static final FormatTypeEnum IMPLIED = new FormatTypeEnum("Implied");
    public static final FormatTypeEnum FIXED = new FormatTypeEnum("Fixed");
    public static final FormatTypeEnum DELIMITED = new FormatTypeEnum("Delimited");

    private final String name;

    private FormatTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return this.name;
    }
    
    // Needed for de/serialization
    private static int nextOrdinal =0;
    /**
     * The constants take ordinals 0, 1, 2 before nextOrdinal's own initializer runs, and
     * readResolve relies on INSTANCES listing them in that order.
     */
    private final int ordinal = nextOrdinal++;
    private static final FormatTypeEnum[] INSTANCES = new FormatTypeEnum[]{IMPLIED, FIXED, DELIMITED};
    private Object readResolve() {
        return INSTANCES[ordinal];
    }

    public static FormatTypeEnum[] getEnumArray() {
        // A copy, so callers cannot reorder the array readResolve uses.
        FormatTypeEnum[] arr = new FormatTypeEnum[INSTANCES.length];
        System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
        return arr;
    }

    public static FormatTypeEnum getEnumValue(String name) {
        for (int i = 0; i < INSTANCES.length; i++) {
            if (INSTANCES[i].getName().equals(name))
                return INSTANCES[i];
        }
        return null;
    }
}
