/*
 * Defines a closed set of three form values, each carrying a display name and looked up by name.
 * Each deserialized copy maps back to its constant through a declaration-order ordinal, so the
 * constants stay unique.
 */
package biz.c24.io.api.data;

import java.io.Serializable;

public final class FormEnum implements Serializable {
    public static final FormEnum UNSPECIFIED = new FormEnum("Unspecified");
    public static final FormEnum QUALIFIED = new FormEnum("Qualified");
    public static final FormEnum UNQUALIFIED = new FormEnum("UnQualified");

    private final String name;

    private FormEnum(String name) {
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
     * The constants are built before nextOrdinal's initializer runs, so they take 0, 1, 2 in
     * declaration order, matching INSTANCES.
     */
    private final int ordinal = nextOrdinal++;
    private static final FormEnum[] INSTANCES = new FormEnum[]{UNSPECIFIED, QUALIFIED, UNQUALIFIED};
    private Object readResolve() {
        return INSTANCES[ordinal];
    }

    public static FormEnum[] getEnumArray() {
        FormEnum[] arr = new FormEnum[INSTANCES.length];
        System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
        return arr;
    }

    /**
     * Exact, case-sensitive match; unknown or null names give null.
     */
    public static FormEnum getEnumValue(String name) {
        for (int i = 0; i < INSTANCES.length; i++) {
            if (INSTANCES[i].getName().equals(name))
                return INSTANCES[i];
        }
        return null;
    }

}
