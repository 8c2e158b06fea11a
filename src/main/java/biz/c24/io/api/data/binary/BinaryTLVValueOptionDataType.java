package biz.c24.io.api.data.binary;

import biz.c24.io.api.data.ComplexDataType;

/**
 * <p>One option of a Type-Length-Value structure ({@link BinaryTLVValueDataType}). The option is
 * chosen when the tag read from the input equals its value, or lies within it when the value is a
 * range "min-max" (see {@link biz.c24.io.api.Utils#isValueWithinRange}).</p>
 * <p>The length read from the input for the chosen option is stored here, so that its content can
 * be read with that size. The length is state of the parse in progress, so one instance of this
 * type must not be used by two parses at once.</p>
 */
public class BinaryTLVValueOptionDataType extends ComplexDataType {
    
    /**
     * A single tag code or a "min-max" range, checked against the tag read from the input.
     */
    private String value;
    
    /**
     * The length of the value in bytes, or -1 if none has been read.
     */
    private int length = -1;
    
    /**
     * @return the tag code, or "min-max" range of codes, that selects this option
     */
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * @return the length in bytes of the value last read for this option, or -1 if none has been
     * read
     */
    public int getLength() {
        return length;
    }
    
    /**
     * Set during a parse for the option chosen. This is why one instance must not serve two parses
     * at once.
     */
    public void setLength(int length) {
        this.length = length;
    }
}
