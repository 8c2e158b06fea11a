package biz.c24.io.api.data.binary;

import java.util.ArrayList;
import java.util.List;

/**
 * This holds the same settings and mask list as ComplexBinaryFieldDataType, without being a data
 * type, and adds lookups by mask name.
 */
public class ComplexBinaryFieldInfo {
    private int bit_size;
    private boolean isBigEndian;
    private boolean indexFromZero;
    private List<BitMask> masks;
    private boolean lengthInclusive;
    private int lengthUnit;

    public void setInfo(int bit_size, boolean isBigEndian, boolean indexFromZero, boolean lengthInclusive, int lengthUnit){
        this.bit_size = bit_size;
        this.isBigEndian = isBigEndian;
        this.indexFromZero = indexFromZero;
        this.lengthInclusive = lengthInclusive;
        this.lengthUnit = lengthUnit;
    }

    /**
     * The list is created lazily, so getMasks returns null until a mask is added or a list is set.
     */
    public void addMask(String name, int startIndex, int length, boolean isLength){
        if(masks == null){
            masks = new ArrayList<BitMask>();
        }
        masks.add(new BitMask(name, startIndex, length, isLength));
    }

    public int getBit_size() {
        return bit_size;
    }

    public void setBit_size(int bit_size) {
        this.bit_size = bit_size;
    }

    public boolean isBigEndian() {
        return isBigEndian;
    }

    public void setBigEndian(boolean bigEndian) {
        isBigEndian = bigEndian;
    }

    public boolean isIndexFromZero() {
        return indexFromZero;
    }

    public void setIndexFromZero(boolean indexFromZero) {
        this.indexFromZero = indexFromZero;
    }

    public List<BitMask> getMasks() {
        return masks;
    }

    public void setMasks(List<BitMask> masks) {
        this.masks = masks;
    }

    public boolean isLengthInclusive() {
        return lengthInclusive;
    }

    public void setLengthInclusive(boolean lengthInclusive) {
        this.lengthInclusive = lengthInclusive;
    }

    public int getLengthUnit() {
        return lengthUnit;
    }

    public void setLengthUnit(int lengthUnit) {
        this.lengthUnit = lengthUnit;
    }

    /**
     * The first mask with exactly this name decides the result, and false means no mask has that
     * name. The mask list must exist and every mask name must be non-null.
     */
    public boolean isLength(String name){
        for(BitMask mask : getMasks()) {            
            if(mask.getName().equals(name)){
                return mask.isLength();
            }
        }
        return false;
    }

    public boolean isBitOnly(String name){
        for(int i = 0; i < getMasks().size(); i++) {
            BitMask mask = getMasks().get(i);
            // Spaces are stripped from the stored name only, not from the argument, so a stored "a
            // b" matches "ab". A mask counts only if it is narrower than 8 bits and is not the
            // last one. For example, with masks of lengths 3, 5 and 4, the first two names count
            // and the last does not.
            if(mask.getName().replace(" ", "").equals(name) && mask.getLength() < 8 && i != getMasks().size() - 1){
                return true;
            }
        }
        return false;
    }

    /**
     * This mirrors ComplexBinaryFieldDataType.BitMask. Here too, setLength(boolean) changes the
     * isLength flag rather than the length.
     */
    public class BitMask{
        private String name;
        private int startIndex;
        private int length;
        private boolean isLength;

        private BitMask(String name, int startIndex, int length){
            this(name, startIndex, length, false);
        }

        /**
         * <p>isLength should be set to true if this bitmask represents the part of the field that gives its parent
         * field's length. In binary the format of some fields is to have some bits at the start indicating the size
         * of the field.</p>
         */
        public BitMask(String name, int startIndex, int length, boolean isLength) {
            this.name = name;
            this.startIndex = startIndex;
            this.length = length;
            this.isLength = isLength;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        /**
         * <p>True if the bitmask represents the part of the field that gives its parent (complex) field's length. In binary the format of some fields is
         * to have some bits at the start indicating the size of the field.</p>
         */
        public boolean isLength() {
            return isLength;
        }

        public void setLength(boolean length) {
            isLength = length;
        }
    }
}
