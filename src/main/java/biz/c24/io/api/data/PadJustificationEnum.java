package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * The justification of a padded value: LEFT keeps the value on the left, so the pad goes at the
 * end; RIGHT keeps it on the right, so the pad goes in front.
 */
public final class PadJustificationEnum implements Serializable {

    public static final PadJustificationEnum LEFT = new PadJustificationEnum("Left");
    public static final PadJustificationEnum RIGHT = new PadJustificationEnum("Right");

    private final String name;

    private PadJustificationEnum(String name) {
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
     * Ordinals follow declaration order (LEFT 0, RIGHT 1) and must match the positions in
     * INSTANCES, which readResolve indexes by ordinal. A new constant goes in both places, in the
     * same order.
     */
    private final int ordinal = nextOrdinal++;
    private static final PadJustificationEnum[] INSTANCES = new PadJustificationEnum[]{LEFT, RIGHT};
    /**
     * Swaps a deserialized copy for the shared constant, so comparisons with == keep working.
     */
    private Object readResolve() {
        return INSTANCES[ordinal];
    }

    public static PadJustificationEnum[] getEnumArray() {
        PadJustificationEnum[] arr = new PadJustificationEnum[INSTANCES.length];
        // A copy, so callers cannot change INSTANCES.
        System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
        return arr;
    }

    public static PadJustificationEnum getEnumValue(String name) {
        for (int i = 0; i < INSTANCES.length; i++) {
            if (INSTANCES[i].getName().equals(name))
                return INSTANCES[i];
        }
        // Null for an unknown or null name. Matching is case-sensitive.
        return null;
    }
}
