package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * The handling of white space in a value, as the XML Schema whiteSpace facet: PRESERVE leaves the
 * value alone, REPLACE turns each tab, carriage return and line feed into a space, and COLLAPSE
 * also trims the value and squeezes each run of spaces into one.
 */
public final class WhiteSpaceEnum implements Serializable {

    public static final WhiteSpaceEnum PRESERVE = new WhiteSpaceEnum("Preserve");
    public static final WhiteSpaceEnum REPLACE = new WhiteSpaceEnum("Replace");
    public static final WhiteSpaceEnum COLLAPSE = new WhiteSpaceEnum("Collapse");

    private final String name;

    private WhiteSpaceEnum(String name) {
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
     * PRESERVE gets 0, REPLACE 1 and COLLAPSE 2, in declaration order. INSTANCES must list them in
     * that order, since readResolve looks a constant up by its ordinal.
     */
    private final int ordinal = nextOrdinal++;
    private static final WhiteSpaceEnum[] INSTANCES = new WhiteSpaceEnum[]{PRESERVE, REPLACE, COLLAPSE};
    /**
     * Returns the shared constant in place of the deserialized copy, so == comparisons still hold.
     */
    private Object readResolve() {
        return INSTANCES[ordinal];
    }

    public static WhiteSpaceEnum[] getEnumArray() {
        WhiteSpaceEnum[] arr = new WhiteSpaceEnum[INSTANCES.length];
        // Callers get a copy and cannot reorder INSTANCES.
        System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
        return arr;
    }

    public static WhiteSpaceEnum getEnumValue(String name) {
        for (int i = 0; i < INSTANCES.length; i++) {
            if (INSTANCES[i].getName().equals(name))
                return INSTANCES[i];
        }
        // Null for an unknown or null name. The match is case-sensitive, so "collapse" is not
        // found.
        return null;
    }
}
