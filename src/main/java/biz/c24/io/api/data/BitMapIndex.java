package biz.c24.io.api.data;

import biz.c24.C24Cloneable;

import java.util.List;

/**
 * Specifies a single bit within a sequence of parts.
 */
public class BitMapIndex implements C24Cloneable
{
    /**
     * One-based: part 1 is image 0 in the list.
     */
    private int partNo;
    private int index;

    /**
     * Create a new BitMapIndex with a specified index and part number
     * 
     * @param partNo
     *                Number of the part needed
     * @param index
     *                The index of the bit to be got/set
     */
    public BitMapIndex(int partNo, int index)
    {
        this.partNo = partNo;
        this.index = index;
    }

    /**
     * Get the index of the bit to be got/set
     * 
     * @return The index.
     */
    public int getIndex()
    {
        return this.index;
    }

    /**
     * Get the number of the part needed.
     * 
     * @return The part number.
     */
    public int getPartNo()
    {
        return this.partNo;
    }

    public Object clone()
    {
        // BitMapIndex is immutable
        return this;
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof BitMapIndex))
        {
            return false;
        }
        BitMapIndex p = (BitMapIndex) obj;

        return this.index == p.index && this.partNo == p.partNo;
    }

    public int hashCode()
    {
        // Consistent with equals, since it uses the same two fields.
        return 31 * partNo + index;
    }

    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append(partNo).append(';').append(index);
        return result.toString();
    }

    public void updateImage(List map)
    {
        // Throws if the part number or index is out of range.
        byte[] image = (byte[]) map.get(partNo - 1);
        // Bits are numbered from the least significant bit of each byte. Example: index 10 sets
        // byte 1 with mask 0x04.
        image[index / 8] |= (1 << (index % 8));
    }

    public boolean isSetIn(List map)
    {
        // Throws if the part number or index is out of range.
        byte[] image = (byte[]) map.get(partNo - 1);
        // The byte is sign-extended to int, but masking with a single bit below 8 leaves a
        // non-negative value, so bit 7 (mask 128) still tests as set.
        return 0 < (image[index / 8] & (1 << (index % 8)));
    }
}
