package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * The code a binary word must hold for its element to be kept. The code is either a single
 * value or an inclusive range written "min-max" (see Utils.compareEnumMask).
 */
public class EnumMask implements Serializable
{
    /**
     * The only state: the whole word is compared with this code, so masks with the same value act
     * alike whatever their index and length.
     */
    private final String value;

    /**
     * @param index the position of the first bit of the field; not kept, as the whole word is
     * compared
     * @param length the number of bits in the field; not kept, as the whole word is compared
     * @param value the code, or "min-max" range of codes, the word must hold
     */
    public EnumMask(int index, int length, String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
