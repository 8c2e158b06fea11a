package biz.c24.io.api.data;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Base class for all the generated data object classes
 */
public abstract class SimpleDataObject implements Serializable, Externalizable {
	/** Data contained inside this SimpleData Object */
	protected ByteBuffer data;
	
	/** Number of bytes used within data */
	protected int byteLength = 0;
	
	/** Explicit limit relative to the buffer's offset, or -1 if none has been set */
	protected int limit = -1;
	
	/** Limit used by the Simple Data Objects where calling getData() only returns a slice of the entire buffer (CSV parse and kbest) */
	protected int getLimit(){
		// Precedence is explicit limit, then byte length when positive, then buffer capacity.
		// getByteLength returns 0 in this class and does not read the byteLength field, so without
		// an override the fallback is the capacity.
		int len = limit != -1 ? limit : getByteLength() > 0 ? getByteLength() : data.capacity();
		
		return len;
	}
	
	protected void setLimit(int newLimit){
		limit = newLimit;
	}

	protected boolean hasLimit(){
		return limit != -1;
	}

	
	/**
	 * Same fallback as getLimit but ignores any explicit limit.
	 */
	protected int getCapacity(){
		int len = getByteLength() > 0 ? getByteLength() : data.capacity();
		
		return len;
	}

	
	private int bufferOffset;	 
	

	public ByteBuffer getData() {
		return data;
	}
	
	/**
	 * Replaces the buffer and offset only; limit, byteLength and any CSV handler stay as they
	 * were.
	 */
	protected void setData(ByteBuffer data, int bufferOffset) {
		this.data = data;
		this.bufferOffset = bufferOffset;
	}
	
	public abstract String getComplexDataObjectName();
	
	protected int getByteLength(){
		return 0;
	}
	
	protected void setByteLength(int value){
		byteLength = value;
	}

    public int getBufferOffset() {
        return bufferOffset;
    }

    public void setBufferOffset(int bufferOffset) {
        this.bufferOffset = bufferOffset;
    }

    /**
     * An empty array gives 0, and a null element throws NullPointerException.
     */
    protected int getTotalByteLength(SimpleDataObject[] array) {
        int result = 0;
        for (SimpleDataObject sdo : array) {
            result += sdo.getByteLength();
        }
        return result;
    }
    
    /**
     * Returns the value at the descendant number in the fields bitmask
     * @param startOffset The start offset of the field in the byte buffer
     * @param bitmask The bitmask which keeps track of the fields in the array and how they are laid out
     * @param bitmaskSize The size of the bitmask
     * @param index The index in the field that is wanted
     * @param sizeOfReturnType The number of bytes that will be needed to read the value
     * @param sizeOfFieldInBytes the number of bytes needed to read one index of the array
     */
    protected int getValueAtBitmaskIndex(final int startOffset, final int bitmask, final int bitmaskSize, final int index, final int sizeOfReturnType, final int sizeOfFieldInBytes){
        return getValueAtBitmaskIndex(startOffset, bitmask, bitmaskSize, index, sizeOfReturnType, sizeOfFieldInBytes, 0);
    }

    /**
     * Returns the value at the descendant number in the fields bitmask
     * @param startOffset The start offset of the field in the byte buffer
     * @param bitmask The bitmask which keeps track of the fields in the array and how they are laid out
     * @param bitmaskSize The size of the bitmask
     * @param index The index in the field that is wanted
     * @param sizeOfReturnType The number of bytes that will be needed to read the value
     * @param sizeOfFieldInBytes the number of bytes needed to read one index of the array
     */
    protected int getValueAtBitmaskIndex(final int startOffset, final byte[] bitmask, final int bitmaskSize, final int index, final int sizeOfReturnType, final int sizeOfFieldInBytes){
        return getValueAtBitmaskIndex(startOffset, bitmask, bitmaskSize, index, sizeOfReturnType, sizeOfFieldInBytes, 0);
    }

    /**
     * Returns the value at the descendant number in the fields bitmask
     * @param startOffset The start offset of the field in the byte buffer
     * @param bitmask The bitmask which keeps track of the fields in the array and how they are laid out
     * @param bitmaskSize The size of the bitmask
     * @param index The index in the field that is wanted
     * @param sizeOfReturnType The number of bytes that will be needed to read the value
     * @param sizeOfFieldInBytes the number of bytes needed to read one index of the array
     * @param fieldOffset the offset of the length field
     */
    protected int getValueAtBitmaskIndex(final int startOffset, final int bitmask, final int bitmaskSize, final int index, final int sizeOfReturnType, final int sizeOfFieldInBytes, final int fieldOffset){
        // A field whose bit is clear reads as 0, the same as a stored zero.
        if(isElementIdMaskBitSet(bitmask, index)){
            // Only present entries are stored, so the slot is the count of set bits below index.
            // Example: bitmask 0b1011, index 3, startOffset 10, fieldOffset 0, bitmaskSize 4 and
            // sizeOfFieldInBytes 2 give two set bits below bit 3 and a byte offset of 10 + 0 + 4 +
            // 2 * 2 = 18.
            int byteOffset = startOffset + fieldOffset + bitmaskSize + ((elementIdMaskBitSetCountToOffset(bitmask, index)) * sizeOfFieldInBytes);
            switch(sizeOfReturnType){
                case 1:
                    // Absolute reads leave the buffer's position alone; 1 and 2 byte values are
                    // widened without sign.
                    return data.get(byteOffset) & 0xFF;
                case 2:
                    return data.getShort(byteOffset) & 0xFFFF;
                case 4:
                    return data.getInt(byteOffset) & 0xFFFFFFFF;
                case 8:
                    // An 8-byte value is narrowed to int, keeping only its low 32 bits.
                    return (int)(data.getLong(byteOffset) & 0xFFFFFFFFFFFFFFFFL);
                default:
                    // Any other size reads a single byte.
                    return data.get(byteOffset) & 0xFF;
            }
        }
        return 0;
    }

    /**
     * Returns the value at the descendant number in the fields bitmask
     * @param startOffset The start offset of the field in the byte buffer
     * @param bitmask The bitmask which keeps track of the fields in the array and how they are laid out
     * @param bitmaskSize The size of the bitmask
     * @param index The index in the field that is wanted
     * @param sizeOfReturnType The number of bytes that will be needed to read the value
     * @param sizeOfFieldInBytes the number of bytes needed to read one index of the array
     * @param fieldOffset the offset of the length field
     */
    protected int getValueAtBitmaskIndex(final int startOffset, final byte[] bitmask, final int bitmaskSize, final int index, final int sizeOfReturnType, final int sizeOfFieldInBytes, final int fieldOffset){
        if(isElementIdMaskBitSet(bitmask, index)){
            // Same layout as the int-mask overload; bit 0 is in the last byte of the mask array.
            int byteOffset = startOffset + fieldOffset + bitmaskSize + ((elementIdMaskBitSetCountToOffset(bitmask, index)) * sizeOfFieldInBytes);
            switch(sizeOfReturnType){
                case 1:
                    return data.get(byteOffset) & 0xFF;
                case 2:
                    return data.getShort(byteOffset) & 0xFFFF;
                case 4:
                    return data.getInt(byteOffset) & 0xFFFFFFFF;
                case 8:
                    return (int)(data.getLong(byteOffset) & 0xFFFFFFFFFFFFFFFFL);
                default:
                    return data.get(byteOffset) & 0xFF;
            }
        }
        return 0;
    }

    /**
    * Returns a {@link ByteBuffer} containing the field requested. The ByteBuffer will
    * only contain exactly the data for the field and no more data. If the field was not
    * created this will return null. Calls the seven-argument overload with index used as the field lengths index.
    * @param startOffset The start offset of the field in the byte buffer
     * @param bitmask The bitmask which keeps track of the fields in the array and how they are laid out
     * @param bitmaskSize The size of the bitmask
     * @param index The index in the field that is wanted
     * @param fieldLengths the lengths of the fields that preceeded the field at the given index
     * @param tlvLength The number of bytes needed to read the value
    */
    protected ByteBuffer getFieldAtBitmaskIndex(final int startOffset, final int bitmask, final int bitmaskSize, final int index, final int[] fieldLengths, final int tlvLength){
        return getFieldAtBitmaskIndex(startOffset, bitmask, bitmaskSize, index, fieldLengths, index, tlvLength);
    }

    /**
    * Returns a {@link ByteBuffer} containing the field requested. The ByteBuffer will
    * only contain exactly the data for the field and no more data. If the field was not
    * created this will return null. Calls the seven-argument overload with index used as the field lengths index.
    * @param startOffset The start offset of the field in the byte buffer
     * @param bitmask The bitmask which keeps track of the fields in the array and how they are laid out
     * @param bitmaskSize The size of the bitmask
     * @param index The index in the field that is wanted
     * @param fieldLengths the lengths of the fields that preceeded the field at the given index
     * @param tlvLength The number of bytes needed to read the value
    */
    protected ByteBuffer getFieldAtBitmaskIndex(final int startOffset, final byte[] bitmask, final int bitmaskSize, final int index, final int[] fieldLengths, final int tlvLength){
        return getFieldAtBitmaskIndex(startOffset, bitmask, bitmaskSize, index, fieldLengths, index, tlvLength);
    }
    
    /**
     * Returns a {@link ByteBuffer} containing the field requested. The ByteBuffer will
     * only contain exactly the data for the field and no more data. If the field was not
     * created this will return null.
     * @param startOffset The start offset of the field in the byte buffer
     * @param bitmask The bitmask which keeps track of the fields in the array and how they are laid out
     * @param bitmaskSize The size of the bitmask
     * @param index The bit in the bitmask that marks the field as present
     * @param fieldLengths the lengths of the fields that preceeded the field at the given index
     * @param mapBitIndex the number of entries of fieldLengths to skip
     * @param tlvLength The number of bytes needed to read the length of the value
     */
    protected ByteBuffer getFieldAtBitmaskIndex(final int startOffset, final int bitmask, final int bitmaskSize, final int index, final int[] fieldLengths, final int mapBitIndex, final int tlvLength){
        // Returns null when the presence bit is clear.
        if(isElementIdMaskBitSet(bitmask, index)){
            // Example: startOffset 0, bitmaskSize 4, fieldLengths {3, 5} and mapBitIndex 2 put the
            // length prefix at 12; with tlvLength 1 the value starts at 13.
            int byteOffset = startOffset + bitmaskSize;
            for(int i = 0; i < mapBitIndex; i++){
                byteOffset += fieldLengths[i];
            }
            // An unrecognised tlvLength keeps this length of 1.
            int thisFieldLength = 1;
            switch(tlvLength){
                case 1:
                    thisFieldLength = data.get(byteOffset) & (0x000000FF);
                    break;
                case 2:
                    thisFieldLength = data.getShort(byteOffset) & (0x0000FFFF);
                    break;
                case 3:
                    // A three-byte prefix is read as a four-byte int and masked to its low 24
                    // bits, so the byte after the prefix must still lie inside the buffer.
                    thisFieldLength = data.getInt(byteOffset) & (0x00FFFFFF);
                    break;
                case 4:
                    thisFieldLength = data.getInt(byteOffset) & (0xFFFFFFFF);
                    break;
                case 8:
                	thisFieldLength = (int)(data.getLong(byteOffset) & 0xFFFFFFFFFFFFFFFFL);
                	break;
                default:
                    break;
            }
            // This moves the shared buffer's position as a side effect, and the slice below starts
            // there.
            data.position(byteOffset + tlvLength);
            // The slice shares content with data, so writes through it change this object's bytes.
            ByteBuffer thisField = data.slice();
            thisField.position(0);
            thisField.limit(thisFieldLength);
            return thisField;
        }
        return null;
    }
    
    /**
     * Returns a {@link ByteBuffer} containing the field requested. The ByteBuffer will
     * only contain exactly the data for the field and no more data. If the field was not
     * created this will return null.
     * @param startOffset The start offset of the field in the byte buffer
     * @param bitmask The bitmask which keeps track of the fields in the array and how they are laid out
     * @param bitmaskSize The size of the bitmask
     * @param index The bit in the bitmask that marks the field as present
     * @param fieldLengths the lengths of the fields that preceeded the field at the given index
     * @param mapBitIndex the number of entries of fieldLengths to skip
     * @param tlvLength The number of bytes needed to read the length of the value
     */
    protected ByteBuffer getFieldAtBitmaskIndex(final int startOffset, final byte[] bitmask, final int bitmaskSize, final int index, final int[] fieldLengths, final int mapBitIndex, final int tlvLength){
        if(isElementIdMaskBitSet(bitmask, index)){
            // Same steps as the int-mask overload, with presence taken from the byte-array mask.
            int byteOffset = startOffset + bitmaskSize;
            for(int i = 0; i < mapBitIndex; i++){
                byteOffset += fieldLengths[i];
            }
            int thisFieldLength = 1;
            switch(tlvLength){
                case 1:
                    thisFieldLength = data.get(byteOffset) & (0x000000FF);
                    break;
                case 2:
                    thisFieldLength = data.getShort(byteOffset) & (0x0000FFFF);
                    break;
                case 3:
                    thisFieldLength = data.getInt(byteOffset) & (0x00FFFFFF);
                    break;
                case 4:
                    thisFieldLength = data.getInt(byteOffset) & (0xFFFFFFFF);
                    break;
                case 8:
                	thisFieldLength = (int)(data.getLong(byteOffset) & 0xFFFFFFFFFFFFFFFFL);
                	break;
                default:
                    break;
            }
            data.position(byteOffset + tlvLength);
            ByteBuffer thisField = data.slice();
            thisField.position(0);
            thisField.limit(thisFieldLength);
            return thisField;
        }
        return null;
    }
    
    /**
     * calculates the offset of the field that is wanted: the sum of the first
     * lengthsIndex field lengths plus the given byte offset
     */
    protected int calculateOffset(final int[] fieldLengths, final int givenByteOffset, final int lengthsIndex){
    	// Example: fieldLengths {3, 5, 7}, givenByteOffset 10 and lengthsIndex 2 give 3 + 5 + 10 =
    	// 18. A lengthsIndex beyond the array length throws ArrayIndexOutOfBoundsException.
    	int result = 0;
    	for(int i = 0; i < lengthsIndex; i++){
            result += fieldLengths[i];
    	}
        result += givenByteOffset;
    	return result;
    }

    protected int alignTo(int value, int alignment, int offset) {
        // Pads value so that value + offset lands on the alignment. Example: value 13, alignment
        // 8, offset 2: 15 needs 1 byte, so 14 is returned. Alignments other than 2, 4 and 8 add
        // nothing.
        return value + computeByteAlignment(value + offset, alignment);
    }
    
    protected int numberOfSetBits(int i) {
    	// Parallel bit count over all 32 bits. Example: 0b1011 gives 3. The arithmetic shifts do
    	// no harm because each step masks away copied sign bits, and the final total is at most
    	// 32, so it fits in the top byte without turning negative.
    	i = (i & (0x55555555)) + ((i >> 1)  & (0x55555555)); // put count of each 2 bits into those 2 bits
    	i = (i & (0x33333333)) + ((i >> 2)  & (0x33333333)); // put count of each 4 bits into those 4 bits 
    	i = (i + (i >> 4)) & (0x0f0f0f0f);   // put count of each 8 bits into those 8 bits 
    	return (i * (0x01010101)) >> 24;     // returns left 8 bits of x + (x<<8) + (x<<16) + (x<<24)
    }
    
    /**
     * For a List or an array, elements 0 through fieldNum inclusive are added. Any other type
     * returns offset unchanged. The casts are unchecked, so an element that is not a
     * SimpleDataObject fails with ClassCastException during iteration.
     */
    protected int calculateRepeatingElementPosition(Object list, int fieldNum, int offset){
        if (list instanceof List) {
            List<SimpleDataObject> sdoList = (List<SimpleDataObject>) list;
            for(int i = 0; i <= fieldNum; i++){
                offset += sdoList.get(i).getByteLength();
            }
        } else if (list instanceof SimpleDataObject[]) {
            SimpleDataObject[] sdoArray = (SimpleDataObject[])list;
            for(int i = 0; i <= fieldNum; i++){
                offset += sdoArray[i].getByteLength();
            }
        }
        return offset;
    }
    
    protected void increasePosition(int value){
    	// byteLength grows by the full value even when the position below is clamped to the limit.
    	byteLength += value;
        // Only an explicit limit clamps; without one, a move past the buffer's own limit throws
        // IllegalArgumentException.
        if(hasLimit() && (data.position() + value) > getLimit()){
        	data.position(getLimit());
        }
        else{
        	data.position(data.position() + value);
        }
    }
    
    /**
     * Slice the given ByteBuffer if it does not start at position 0.
     */
    protected ByteBuffer slice(ByteBuffer data) {
        // When position is 0 the same buffer is returned, so the caller shares its position and
        // limit; otherwise index 0 of the new buffer is the old position.
        return data.position() == 0 ? data : data.slice();
    }
    
    protected void setDelimiter(byte[] delimiter){
    	getByteBufferCSVHandler().setDelimiter(delimiter);
    }
    
    protected void setTerminator(byte[] terminator){
    	getByteBufferCSVHandler().setTerminator(terminator);
    }

    ByteBufferCSVHandler csvHandler;
    
    protected ByteBufferCSVHandler getByteBufferCSVHandler(){
    	// Created once on first use; later setData calls do not replace it.
    	if(csvHandler == null){
    		csvHandler = new ByteBufferCSVHandler(data);
    	}
    	return csvHandler;
    }
    
    protected class ByteBufferCSVHandler{
    	private byte[] delimiter;
    	private byte[] terminator;

    	public ByteBufferCSVHandler(ByteBuffer buf){
    		// The handler has no buffer field of its own, so this assigns the enclosing object's
    		// data.
    		data = buf;
    	}
    	
    	public void setDelimiter(byte[] delimiter){
    		this.delimiter = delimiter;
    	}

    	public void setTerminator(byte[] terminator){
    		this.terminator = terminator;
    		// Narrows data's limit to the first terminator at or after the current position. If
    		// none is found (a last record), the data runs to the end as it stands.
    		int end = findNextOccurrenceOf(this.terminator, data.position());
    		if(end != -1){
    			data.limit(end);
    		}
    	}
    	
    	/**
    	 * Find the position of the given characters in the data starting from offset,
    	 * searching up to the lower of getLimit() and the data's limit. Returns offset if
    	 * the characters would run past the limit, and -1 if not found.
    	 * 
    	 * @param chars
    	 * @param offset
    	 */
    	public int findNextOccurrenceOf(byte[] chars, int offset){
    		// Needs an array-backed, writable buffer, since ByteBuffer.array throws for direct or
    		// read-only ones. Indexes here count from the buffer start, hence arrayOffset below.
    		final byte[] array = data.array();
            final int limit = Math.min(getLimit(), data.limit());

    		// A limit of 0 or less finds nothing.
    		if(limit > 0){
    			// Search for the delimiter
    			for(int i = offset; i < limit; i++){
    				boolean found = true;
    				// Check if chars are all valid characters
    				for(int k = 0; k < chars.length; k++){
                        // Reached only when the bytes just before the limit match the start of
                        // chars; the search then reports offset rather than -1.
                        if((i + k) >= limit){
                            return offset;
                        }
                        if(chars[k] != array[data.arrayOffset() + i + k]){
                            found = false;
                            break;
                        }
                    }
                    // found the delimiter return the index
                    if(found){
    					// An empty chars array matches at once, so the result is offset whenever
    					// offset is below the limit.
    					return i;
    				}
    			}
    		}
    		return -1;
    	}
    	
    	/**
    	 * Find the position of the next delimiter starting from offset.
    	 * If not found, returns -1
    	 * 
    	 * @param offset
    	 */
    	public int getNextDelimiterIndex(int offset){
    		// With limit above 0 and no delimiter set, this throws NullPointerException.
    		return findNextOccurrenceOf(delimiter, offset);
    	}
    	
    	/**
    	 * Get the size of the set terminator
    	 */
    	public int getTerminatorSize(){
    		// Throws NullPointerException until setTerminator has been called.
    		return terminator.length;
    	}
    }

    /**
     * Returns the field at the given position as a String.
     * Fields are separated by the delimiter of the ByteBufferCSVHandler
     * 
     * @param position
     */
    protected String calculateStringAtPosition(int position){
    	// Get the delimiter indices
    	ByteBuffer bb = calculateDelimiterIndices(position);

    	// Return the slice as a string
            return byteBufferToString(bb, 0, getLimit());
    }

    /**
     * Returns the field at the given position as a double.
     * Fields are separated by the delimiter of the ByteBufferCSVHandler
     * 
     * @param position
     */
    protected double calculateDoubleAtPosition(int position){
    	// Get the delimiter indices
    	ByteBuffer bb = calculateDelimiterIndices(position);
    	
    	// Return the slice as a double
    	return byteBufferToDouble(bb, 0, bb.limit());
    }

    /**
     * Returns the field at the given position as a long.
     * Fields are separated by the delimiter of the ByteBufferCSVHandler
     * 
     * @param position
     */
    protected long calculateLongAtPosition(int position){
    	// Get the delimiter indices
    	ByteBuffer bb = calculateDelimiterIndices(position);
    	
    	// Return the slice as a long
    	return byteBufferToLong(bb, 0, bb.limit());
    }
    
    private ByteBuffer calculateDelimiterIndices(int position){
    	// Reset the start index
		int startIndex = 0;
		
		// Iterate up the delimiter incrementation upwards in the ByteBufferCSVHandler
		for(int i = 0; i < position; i++){
			// Each step skips past the whole delimiter found; with none left the field is empty
			// at the end of the data.
			int index = getByteBufferCSVHandler().getNextDelimiterIndex(startIndex);
			startIndex = index == -1 ? data.limit() : index + getByteBufferCSVHandler().delimiter.length;
		}
		
		// Find the end index
		int endIndex = getByteBufferCSVHandler().getNextDelimiterIndex(startIndex);
		if(endIndex == -1){ // No further delimiter, so the field runs to the end of the data
			endIndex = data.limit();
		}
		
		// Slice the data buffer
		ByteBuffer slice = data.slice();
		// The slice starts at data's current position, so startIndex and endIndex match the search
		// indexes only when that position is 0. Example: data "12,3.5,x" at position 0 and
		// position 1 give startIndex 3 and endIndex 6, and byteBufferToDouble then reads "3.5".
		slice.position(startIndex);
		slice.limit(endIndex);
		
    	return slice;
    }

    /**
    * Read and initialize an object of this type from the provided data
    * buffer. The bufferOffset will be 0.
    *
    * @param data the ByteBuffer containing the data for this object.
    */
    public void init(java.nio.ByteBuffer data){
        init(data, 0);
    }

    /**
     * Initialize an object of this type from the provided data buffer.
     * 
     * @param data The ByteBuffer containing the data for this object
     * @param bufferOffset the offset in the ByteBuffer of the data for this object.
     */
    public void init(ByteBuffer data, int bufferOffset){
    	setData(data, bufferOffset);
    }
    
    /**
     * Because the class is Externalizable, Java serialization calls writeExternal and readExternal
     * and does not use these private hooks.
     */
    private void writeObject(java.io.ObjectOutputStream oos) throws java.io.IOException {
		//FIXME this won't work for buffers mapped to files
    	oos.writeObject(getData().array());
    }

    private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, java.io.IOException { 
		byte [] bytes = (byte[])ois.readObject();
		init(ByteBuffer.wrap(bytes), 0);
	}
	
	/** Required for the Externalizable interface. Allows the correct serialization of the data buffer
	 * @param out the output stream to write the data to
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes everything from bufferOffset to the end of the buffer's capacity, whatever its
		// position or limit. Example: a 100-byte buffer with bufferOffset 20 writes the int 80
		// followed by 80 bytes, and readExternal restores them at offset 0.
		ByteBuffer data = getData();
		int numBits = data.capacity() - getBufferOffset();
		out.writeInt(numBits);
		out.write(data.array(), data.arrayOffset() + getBufferOffset(), numBits);
	}
	
	/** Required for the Externalizable interface. Allows the correct deserialization of the data buffer.
	 * @param in the inputstream containing the externalized object
	 * @throws IOException 
	 */	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int numBits = in.readInt();
		if (numBits < 0) {
			throw new StreamCorruptedException("Invalid data length: " + numBits);
		}
		// Reading in chunks means memory grows only with the bytes actually received, so a corrupt
		// large length ends in EOFException rather than one large allocation up front.
		byte[] readIn = readBytes(in, numBits);
		setData(ByteBuffer.wrap(readIn), 0);
	}

	private static byte[] readBytes(ObjectInput in, int length) throws IOException {
		final int chunk = 8192;
		// Lengths up to 8192 bytes are read straight into an exact-size array.
		if (length <= chunk) {
			byte[] bytes = new byte[length];
			in.readFully(bytes);
			return bytes;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Computes the number of bytes required to align to the given byteAlignment
	 * 
	 * @return number of bytes required to pad to be aligned to the given byteAlignment
	 */
	protected int computeByteAlignment(int bytes, ByteAlignmentEnum byteAlignment){
		// Padding needed to reach the next multiple. Example: 13 bytes at FOUR_BYTES needs 3. Any
		// alignment not listed returns 0.
		int value = 0;
		
		if(byteAlignment.equals(ByteAlignmentEnum.TWO_BYTES)){
			value = (bytes % 2 == 0) ? 0 : 2 - (bytes % 2);
		}
		else if(byteAlignment.equals(ByteAlignmentEnum.FOUR_BYTES)){
			value = (bytes % 4 == 0) ? 0 : 4 - (bytes % 4);
		}
		else if(byteAlignment.equals(ByteAlignmentEnum.EIGTH_BYTES)){
			value = (bytes % 8 == 0) ? 0 : 8 - (bytes % 8);
		}
		
		return value;
	}
	
	/**
	 * Computes the number of bytes required to align to the given byteAlignment
	 * 
	 * @return number of bytes required to pad to be aligned to the given byteAlignment
	 */
	protected int computeByteAlignment(int bytes, int byteAlignment){
		// Only 2, 4 and 8 pad; any other value returns 0.
		int value = 0;

		if(byteAlignment == 2){
			value = (bytes % 2 == 0) ? 0 : 2 - (bytes % 2);
		}
		else if(byteAlignment == 4){
			value = (bytes % 4 == 0) ? 0 : 4 - (bytes % 4);
		}
		else if(byteAlignment == 8){
			value = (bytes % 8 == 0) ? 0 : 8 - (bytes % 8);
		}

		return value;
	}

	/**
	 * Checks if the bit (offset) with the given value is set
	 * 
	 * @return true if the bit (offset) with the given value is set
	 */
	protected boolean isBitSet(int value, int bitOffset){
		// The shift is done on a long, so bitOffset is taken modulo 64 and bits 32 to 63 of the
		// widened value copy its sign bit.
		return (value & (1L << bitOffset)) != 0;
	}
	
	/**
	 * Checks if the bit (offset) with the given value is set
	 * 
	 * @return true if the bit (offset) with the given value is set
	 */
    protected boolean isBitSet(byte value, int mapBitIndex){
        //mapBitIndex should never be past the end of the byte
        if (mapBitIndex > 7) {
            // Only the upper bound is checked here.
            throw new IndexOutOfBoundsException("Requested bit offset is greater than 8: " + mapBitIndex);
        }
        return (value & (1 << mapBitIndex)) != 0;
    }

	/**
	 * Checks if the bit (offset) with the given value is set
	 *
	 * @return true if the bit (offset) with the given value is set
	 */
	protected boolean isBitSet(byte[] value, int bitOffset){
        //index = last index in byte array - bit offset.
        //ie. For an 8-bit mask, to reach the equivalent bitwise mask 0x01, bitMaskIdx needs to be 7.
		boolean isBitSet = false;
		// Bit 0 lives in the last byte, so the array is read most significant byte first. Example:
		// a 2-byte mask with bitOffset 9 tests bit 1 of value[0]. A bitOffset at or beyond length
		// * 8 gives a negative byteNum and ArrayIndexOutOfBoundsException.
		int byteNum = value.length - 1 - bitOffset/8;
		int bitIndex = bitOffset % 8;
        isBitSet = isBitSet(value[byteNum], bitIndex);
		return isBitSet;
	}
    
    /**
     * Checks if the bit with the given value is set
     * 
     * @param elementIdMask The full elementIdMap
     * @param elementId
     * @return true if the bit with the given id is set
     */
    protected boolean isElementIdMaskBitSet(byte[] elementIdMask, int elementId){
        return isBitSet(elementIdMask, elementId);
    }
    
    /**
     * Checks if the bit with the given value is set
     * 
     * @param elementIdMask The full elementIdMap
     * @param elementId
     * @return true if the bit with the given id is set
     */
    protected boolean isElementIdMaskBitSet(int elementIdMask, int elementId){
        return isBitSet(elementIdMask, elementId);
    }
    
    /**
     * Works out the offset into an array with holes (caused by elementIds that are not set) given the values element id offset
     */
    protected int elementIdMaskBitSetCountToOffset(byte[] elementIDMap, int elementIDOffset){
        // Counts set bits strictly below elementIDOffset. Example: mask 0b1101 with
        // elementIDOffset 3 counts bits 0 and 2, giving 2.
        int arrayByteOffset = 0;
        for(int i = 0; i < elementIDOffset; i++){
            if(isElementIdMaskBitSet(elementIDMap, i)){
                arrayByteOffset++;
            }
        }
        return arrayByteOffset;
    }
    
    /**
     * Works out the offset into an array with holes (caused by elementIds that are not set) given the values element id offset
     */
    protected int elementIdMaskBitSetCountToOffset(int elementIDMap, int elementIDOffset){
        int arrayByteOffset = 0;
        for(int i = 0; i < elementIDOffset; i++){
            if(isElementIdMaskBitSet(elementIDMap, i)){
                arrayByteOffset++;
            }
        }
        return arrayByteOffset;
    }

	/**
	 * Get a Java Object (byte[]) out of a ByteBuffer.
	 * @param bb The ByteBuffer to use
	 * @param offset offset in the returned array at which the data is placed
	 * @param length length containing the data
	 * @return Java representation of the data in the buffer
	*/
	public static byte[] getByteArray(ByteBuffer bb, int offset, int length) {
		// A length of 0 returns an empty array without touching bb; otherwise reading starts at
		// bb's position and advances it.
		byte[] bytes = new byte[length];
		if(length > 0){
			bb.get(bytes,offset,length);
		}
		return bytes;
	}

    /** 
     * Returns the java representation of the ByteBuffer puts it starting from a start offset and adds a given length to the stream
     * @param bb the ByteBuffer to use
     * @param startOffset The offset at which the java array will start to cotain data
     * @param length the length of the byte[] to retrieve
     * */
    public static byte[] byteBufferToByteArray(ByteBuffer bb, int startOffset, int length) {
        if (bb == null) {
            // A null buffer yields an empty array whatever length was asked for.
            return new byte[0];
        }
        byte[] retVal = new byte[length];
        // Reads from bb's current position and advances it.
        bb.get(retVal, startOffset, length);
        return retVal;
    }

    /** Returns the java representation of the ByteBuffer, placing everything from the buffer from position to limit. This doesn't do ANY slicing. Users should take care to consider offset of the underlying array*/
    public static byte[] byteBufferToByteArray(ByteBuffer bb) {
        if (bb == null) {
            return new byte[0];
        }
        byte[] retVal = new byte[bb.remaining()];
        // Leaves bb's position at its limit.
        bb.get(retVal);
        return retVal;
    }

    protected double byteBufferToDouble(ByteBuffer bb, int offset, int size) {
        // Working on a slice leaves bb's position and limit untouched; offset counts from bb's
        // position, and the range is cut at bb's remaining bytes.
        ByteBuffer copy = bb.slice();
        copy.position(offset);
        copy.limit(offset + size < copy.limit() ? offset + size : copy.limit());
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);

        boolean isNegative = false;
        int pos = 0, decPos = -1;
        double val = 0;
        for (; pos < bytes.length; pos++) {
            // A minus sign counts only as the first byte. Every other byte except '.' is taken as
            // a digit without checking, and an empty range gives 0.
            if (pos == 0 && (isNegative = bytes[0] == '-'))
                continue;
            if (bytes[pos] == '.') {
                decPos = pos;
                continue;
            }
            val *= 10;
            val += (bytes[pos] - '0');
        }
        if (decPos > -1) {
            // Divides by ten to the power of the number of bytes after the point. Example:
            // "-12.50" builds 1250, divides by 100 to get 12.5 and returns -12.5.
            val /= Math.pow(10, (bytes.length - decPos - 1));
        }

        return isNegative ? val * -1 : val;
    }

    protected long byteBufferToLong(ByteBuffer bb, int offset, int size) {
    	ByteBuffer copy = bb.slice();
        copy.position(offset);
        copy.limit(offset + size < copy.limit() ? offset + size : copy.limit());
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);

        boolean isNegative = false;
        long val = 0;
        int pos = 0;
        for (; pos < bytes.length; pos++) {
            if (pos == 0 && (isNegative = bytes[0] == '-'))
                continue;
            val *= 10;
            // Example: "-42" gives -42. Long arithmetic wraps silently on overflow.
            val += (bytes[pos] - '0');
        }
        
        return isNegative ? val * -1 : val;
    }
    
    protected String byteBufferToString(ByteBuffer bb, int offset, int size){
        ByteBuffer copy = bb.slice();
        copy.position(offset);
        copy.limit(offset + size < copy.limit() ? offset + size : copy.limit());
        byte[] retVal = new byte[copy.remaining()];
        copy.get(retVal);
        // Decodes with the platform default charset.
        return new String(retVal);
    }

    protected int getByteLengthFromMask(int mask, int mapBitSize){
    	// The top three bits of the mask are left out of the count. Example: mask 0x7 with
    	// mapBitSize 1 gives 3 * 2 + 4 = 10.
    	int lengthFromMask = numberOfSetBits(mask & 0x1FFFFFFF) * getElementIDLookupValue(mapBitSize) + 4;
        return lengthFromMask;
    }
    protected int getByteLengthFromMask(byte[] mask, int mapBitSize){
        long value = 0;
        for(int i = 0; i < mask.length; i++){
            if(i == 0){
                // The top three bits of the first byte are left out of the count, as in the int
                // overload.
                value += numberOfSetBits(mask[i] & 0x1F);
            }
            else{
                value += numberOfSetBits(mask[i] & 0xFF);
            }
        }
        // value counts the set bits of every mask byte. Example: mask {0x00, 0x05} with
        // mapBitSize 0 gives 2 * 4 + 2 = 10.
        int lengthFromMask = (int)value * getElementIDLookupValue(mapBitSize) + mask.length;
        return lengthFromMask;
    }

    protected int getByteLengthFromMask(byte[] mask, int mapBitSize, int bitLength){
        long value = 0;
        for(int i = 0; i < mask.length; i++){
            if(i == 0){
                value += numberOfSetBits(mask[i] & 0x1F);
            }
            else{
                value += numberOfSetBits(mask[i] & 0xFF);
            }
        }
        int lengthFromMask = (int)value * getElementIDLookupValue(mapBitSize) + mask.length;
        return lengthFromMask;
    }

    private int getElementIDLookupValue(int mapBitSize){
        // Bytes counted per set bit: 4 for mapBitSize 0, 2 for 1, and 0 for anything else.
        switch(mapBitSize){
            case 0: return 4;
            case 1: return 2;
            case 2: return 0;
            case 4: return 0;
            default: return 0;
        }
    }

    protected int getTotalVariableLengthsFromByteArray(int[] fieldLengths, boolean includePadding){
		int max = fieldLengths.length;
		// Starts from 4 before adding the lengths. Example: {3, 6} totals 13 and pads to 16. The
		// padding adds 4 - total % 4, so it is always between 1 and 4 bytes, and a total of 12
		// becomes 16.
		int total = 4;
		for(int i = 0; i < max; i++){
			total += fieldLengths[i];
		}
		if(includePadding == false){
			return total;
		}
		int modulo = total % 4;
		return total + (4 - modulo);
	}

    protected int getTotalVariableLengthsFromByteArray(int[] fieldLengths){
    	return getTotalVariableLengthsFromByteArray(fieldLengths, true);
    }

}
