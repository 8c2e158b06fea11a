package biz.c24.io.api.data;

import biz.c24.C24Cloneable;
import biz.c24.io.api.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A bitmap object is a sequence of parts. The number of parts and the length of each part and the associated number
 * of bits are fixed. A bitmap structure is an object that represents all of the bits that are turned on within a
 * complete sequence of parts.
 */
public class BitMap implements C24Cloneable
{
    /**
     * Holds Part objects. The constructor stores the caller's list as given, and getParts returns
     * the same reference.
     */
    private List parts;

    /**
     * Create a new BitMap from a list of Parts
     * 
     * @param parts
     *                a list of Parts.
     */
    public BitMap(List parts)
    {
        this.parts = parts;
    }

    /**
     * Get parts in the BitMap
     * 
     * @return a list of Parts.
     */
    public List getParts()
    {
        return parts;
    }

    /**
     * Returns this instance rather than a copy, so a clone shares the same parts list.
     */
    public Object clone()
    {
        // BitMap is immutable
        return this;
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof BitMap))
        {
            return false;
        }
        BitMap p = (BitMap) obj;

        return Utils.equals(parts, p.parts);
    }

    public int hashCode()
    {
        return Utils.hashCode(parts);
    }

    public String toString()
    {
        // Parts are joined with '|'. Example: a 64-bit part and a 64-bit part whose parent is
        // index 1;5 give "64|64;1;5".
        StringBuffer result = new StringBuffer();
        for (Iterator i = parts.iterator(); i.hasNext();)
        {
            result.append(i.next().toString());
            if (i.hasNext())
            {
                result.append('|');
            }
        }
        return result.toString();
    }

    /**
     * Create an empty byte image for each part.
     * 
     * @return a list of byte arrays, one per part.
     */
    public List createImages()
    {
        // Images come back in part order, so image i belongs to part number i+1, which matches the
        // partNo - 1 lookup in BitMapIndex.
        List result = new ArrayList();
        for (Iterator i = parts.iterator(); i.hasNext();)
        {
            result.add(((Part) i.next()).getImage());
        }
        return result;
    }

    /**
     * A Bitmap Part. A bitmap part of a size of a number of bits (length > 0). A part can be a child of a bitmap index,
     * which associates the bits in the part with bits in another part. A parent part just acts as a
     * flag; a 1 for a bit means there are bits to examine in a child part and a 0 means unused.
     */
    public static class Part implements C24Cloneable
    {
        private int length;
        private BitMapIndex parent;

        /**
         * Creates a new part, with the specified length and parent.
         * 
         * @param length
         *                No. of bits
         * @param parent
         *                The parent BitMapIndex
         */
        public Part(int length, BitMapIndex parent)
        {
            this.length = length;
            this.parent = parent;
        }

        /**
         * Gets the length of the Part
         * 
         * @return Length of part in bits.
         */
        public int getLength()
        {
            return length;
        }

        /**
         * Gets the parent BitMapIndex of this Part
         * 
         * @return Parent BitMapIndex
         */
        public BitMapIndex getParent()
        {
            return parent;
        }

        public Object clone()
        {
            // BitMap.Part is immutable
            return this;
        }

        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof Part))
            {
                return false;
            }
            Part p = (Part) obj;

            return length == p.length && Utils.equals(parent, p.parent);
        }

        public int hashCode()
        {
            // A null parent adds nothing, so the hash is then just the length.
            int result = length;
            if (null != parent)
            {
                result += 31 * parent.hashCode();
            }
            return result;
        }

        public String toString()
        {
            StringBuffer result = new StringBuffer();
            result.append(length);
            if (null != parent)
            {
                result.append(';').append(parent);
            }
            return result.toString();
        }

        // enough bytes to hold length bits
        protected byte[] getImage()
        {
            // Rounds up to whole bytes: 12 bits need 1 + 1 = 2 bytes, 16 bits need 2, and 0 bits
            // give an empty array. Each call returns a new all-zero array.
            return new byte[length / 8 + (0 < length % 8 ? 1 : 0)];
        }
    }
}
