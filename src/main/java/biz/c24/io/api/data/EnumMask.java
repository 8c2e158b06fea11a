package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Selects a bit field of a binary word and the code it must hold. The code is either a single
 * value or an inclusive range written "min-max" (see Utils.compareEnumMask).
 */
public class EnumMask implements Serializable
{
    private final int index;
    private final int length;
    private final String value;

    /**
     * @param index the position of the first bit of the field
     * @param length the number of bits in the field
     * @param value the code, or "min-max" range of codes, the field must hold
     */
    public EnumMask(int index, int length, String value)
    {
        this.index = index;
        this.length = length;
        this.value = value;
    }

    public int getIndex()
    {
        return index;
    }

    public int getLength()
    {
        return length;
    }

    public String getValue()
    {
        return value;
    }
}
