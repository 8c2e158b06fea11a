package biz.c24.io.api.data.binary;

import biz.c24.io.api.data.ComplexDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * DataType representing a complex field that uses bitmasks to extract
 * IDs.
 */
public class ComplexBinaryFieldDataType extends ComplexDataType {
    private int bit_size;
    private boolean isBigEndian;
    private boolean indexFromZero;
    private List<BitMask> masks;
    private boolean lengthInclusive;
    private int lengthUnit;

    /**
     * This sets every scalar setting at once but leaves the masks alone, so it can be called
     * before or after addMask.
     */
    public void setInfo(int bit_size, boolean isBigEndian, boolean indexFromZero, boolean lengthInclusive, int lengthUnit){
        this.bit_size = bit_size;
        this.isBigEndian = isBigEndian;
        this.indexFromZero = indexFromZero;
        this.lengthInclusive = lengthInclusive;
        this.lengthUnit = lengthUnit;
    }
    
    /**
     * The list is created on the first call, and getMasks returns null until then. Masks keep the
     * order in which they were added.
     */
    public void addMask(String name, int startIndex, int length, boolean isLength){
        if(masks == null){
            masks = new ArrayList<>();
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
    
    /**
     * The list passed in is kept as is, not copied, so later addMask calls append to that same
     * list object.
     */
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
     * This is an inner class, so every BitMask is bound to an enclosing instance. Outside this
     * class, create one through addMask or with outer.new BitMask.
     */
    public class BitMask{
        private String name;      
        private int startIndex;
        private int length;
        private boolean isLength;
        
        /**
         * The three-argument form defaults isLength to false.
         */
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
        
        /**
         * This overload changes the isLength flag, not the bit length. The argument type decides
         * which field setLength changes.
         */
        public void setLength(boolean length) {
            isLength = length;
        }
    }
}
