/*
 * Type-safe enumeration of four byte alignments that keeps one instance per value across Java
 * serialization and looks values up by display name.
 */
package biz.c24.io.api.data;

import java.io.Serializable;

public final class ByteAlignmentEnum implements Serializable {

    public static final ByteAlignmentEnum NO_ALIGNMENT = new ByteAlignmentEnum("No Alignment");
    public static final ByteAlignmentEnum TWO_BYTES = new ByteAlignmentEnum("2-bytes alignment");
    public static final ByteAlignmentEnum FOUR_BYTES = new ByteAlignmentEnum("4-bytes alignment");
    public static final ByteAlignmentEnum EIGTH_BYTES = new ByteAlignmentEnum("8-bytes alignment");


    private final String name;

    private ByteAlignmentEnum(String name) {
        this.name = name;
    }
    public String getName() {
        return this.name;
    }

        public String toString() {
        return name;
    }

    // Declare ordinal to represent this enum's position in the list of
    // declared enums.
    private static int nextOrdinal = 0;
    /**
     * Static initializers run in source order, so the four constants take ordinals 0 to 3 before
     * the later "= 0" reset runs. That reset does no harm because the private constructor is not
     * called again, and the ordinals match the INSTANCES positions.
     */
    private final int ordinal = nextOrdinal++;

    private static final ByteAlignmentEnum[] INSTANCES = {NO_ALIGNMENT, TWO_BYTES, FOUR_BYTES, EIGTH_BYTES};

    // Declare serialization methods
    private Object readResolve() {
        // Replaces a deserialized copy with the matching constant, so == comparisons keep working.
        return INSTANCES[ordinal];
    }

    public static ByteAlignmentEnum getEnumArray()[] {
        ByteAlignmentEnum[] arr = new ByteAlignmentEnum[INSTANCES.length];
        System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
        return arr;
    }

    /**
     * Case-sensitive exact match on the display name, e.g. "2-bytes alignment" gives TWO_BYTES; an
     * unknown or null name yields null.
     */
    public static ByteAlignmentEnum getEnumValue(String name) {
        for (int i=0; i < INSTANCES.length; i++) {
            if (INSTANCES[i].getName().equals(name)) {
                return INSTANCES[i];
            }
        }
        return null;
    }

}
