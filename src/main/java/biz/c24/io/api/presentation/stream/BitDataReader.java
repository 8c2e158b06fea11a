package biz.c24.io.api.presentation.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * StreamReader implementation for the bytes that does not force read entities
 * to be byte aligned.
 * This implementation supplies methods that enable data reading using length of bits.
 * It is expected that data written using BitDataWriter is eventually read using this class.
 * 
 * This implementation is <b>not thread safe</b>, use only from one thread or else
 * synchronise.
 * 
 */
public class BitDataReader extends ByteAlignedBitDataReader {
	/* Masks keeping the bits of a byte from the given bit position onwards. */
	private static final byte[] MASK;
	/* Single-bit values used for sign handling. */
	private static final byte[] SIGN;
	static{
		MASK = new byte[Byte.SIZE];
		SIGN = new byte[Byte.SIZE];
		for(int i = 0; i<MASK.length; i++){
			/* Is 2^(i+1) -1, stored in reverse order. This way we have 0xff, 0x7f ... 0x3, 0x1 */
			MASK[MASK.length - 1 - i] = (byte)((1<<(i+1))-1);
			/* Is 1 << (i-1), so 0 for i = 0 and 0x1, 0x2, 0x4 ... 0x40 afterwards */
			SIGN[i] = (byte)(1<<(i-1));
			
		}
	}
	/**
	 * Bits already consumed from the byte at pos, 0 to 7, counted from the most significant bit.
	 */
	private int bitPos;

	public BitDataReader(InputStream in) {
		super(in);
	}

	@Override
	public byte readByte(int length) throws IOException {
		byte result = readUnsignedByte(length);
		// Narrower values that checkTheSign reports as negative get their high bits filled with
		// ones: 4 bits 1010 give 0xFA, i.e. -6. Full-width reads come back as read.
		return (Byte.SIZE <= length || 0 <= checkTheSign(result, length)) ? result
                :(byte)((-1<<length) | result);
	}
	
	@Override
	public byte readUnsignedByte(int length) throws IOException {
		checkLength(Byte.SIZE, length);
		return (byte)readPrimitives(length);
	}

	@Override
	public short readShort(int length) throws IOException {
		short result = readUnsignedShort(length);
		return (Short.SIZE <= length || 0 <= checkTheSign(result, length)) ? result
				: (short)((-1<<length) | result);
	}

	@Override
	public short readUnsignedShort(int length) throws IOException {
		checkLength(Short.SIZE, length);
		return (short)readPrimitives(length);
	}

	@Override
	public int readInteger(int length) throws IOException {
		int result = readUnsignedInteger(length);
		return (Integer.SIZE <= length || 0 <= checkTheSign(result, length)) ? result
				: (-1 << length) | result;
	}

	@Override
	public int readUnsignedInteger(int length) throws IOException {
		checkLength(Integer.SIZE, length);
		return (int)readPrimitives(length);
	}

	@Override
	public long readLong(int length) throws IOException {
		long result = readUnsignedLong(length);
		return (Long.SIZE <= length || 0 <= checkTheSign(result, length)) ? result
				: ((long)-1 << length) | result;
	}

	@Override
	public long readUnsignedLong(int length) throws IOException {
		checkLength(Long.SIZE, length);
		return readPrimitives(length);
	}

	@Override
	public byte[] read(int length) throws IOException {
		// Example: bitPos 3 and length 7 give total 10, so 2 bytes are touched, pos moves 1 byte
		// and bitPos becomes 2.
		int total = (length+bitPos);
		int newBitPoss = total%Byte.SIZE;
		int bytesToRead = total/Byte.SIZE + (0<newBitPoss ? 1 : 0);
		ensureOpen(bytesToRead);
		// Returns null without moving when too few bytes are available.
		if (bytesToRead > super.availableBytes()) return null;
		int totalResultBytes = length/Byte.SIZE  + (0<length%Byte.SIZE ? 1 : 0);
		byte[] result = new byte[totalResultBytes];
		// Right-aligns the bits taken from the last byte; it is 0 when the read ends on a byte
		// boundary, and then nothing is borrowed from the preceding byte.
		int shift = (Byte.SIZE - newBitPoss)%Byte.SIZE;
		
		// Fills the result from the last source byte backwards; the first byte is done after the
		// loop so MASK[bitPos] can drop its already-consumed bits.
		for(int i = (length - 1 + bitPos)/Byte.SIZE, j = totalResultBytes - 1;  i>0; i--, j--){
			byte value = (byte)((0xff&buffer[pos+i])>>shift);
			if (0<shift){
				value |= (byte)(((1==i ? MASK[bitPos] : -1)&buffer[pos + i -1])<<newBitPoss);
			}
			updateValue(result, j, value);
		}
		updateValue(result, 0, (byte)((0xff&MASK[bitPos]&buffer[pos])>>shift));
		// Only whole bytes advance pos; a partly read final byte stays current and bitPos records
		// how much of it is used.
		updateLocator(total/Byte.SIZE);
		bitPos = newBitPoss;
		return result;
	}

	@Override
	public int skip(int n) throws IOException {
		bitPos = (bitPos + n)%Byte.SIZE;
		return super.skip(n) + n%Byte.SIZE;
	}

	@Override
	public void rollback(Locator locator) {
		super.rollback(locator);
		// A plain Locator restores only the byte offset and leaves bitPos as it is.
		if(locator instanceof BitLocator) bitPos = ((BitLocator)locator).bitOffset;
	}

	@Override
	protected Locator instantiateLocator() {
		return new BitLocator(0,0);
	}

	/**
	 * Internal method that performs all low level black magic, to read data.
	 * @param length number of bits to read.
	 * @return value of bits representing length interpreted as unsigned.
	 */
	protected long readPrimitives(int length) throws IOException {
		int total = (length+bitPos);
		int newBitPoss = total%Byte.SIZE;
		int bytesToRead = total/Byte.SIZE + (0<newBitPoss ? 1 : 0);
		ensureOpen(bytesToRead);
		// Returns -1 without moving when too few bytes are available.
		if (bytesToRead > super.availableBytes()) return -1;
		int shift = (Byte.SIZE - newBitPoss)%Byte.SIZE;
		long result = 0;
		int j = 0;
		for(int i = (length - 1 + bitPos)/Byte.SIZE;  i>0; i--, j++){
			result = updateValue(result, j, (byte)((0xff&buffer[pos+i])>>shift));
			if (0<shift){
				result = updateValue(result, j, (byte)(((1==i ? MASK[bitPos] : -1)&buffer[pos + i -1])<<newBitPoss));
			}
		}
		result = updateValue(result, j, (byte)((0xff&MASK[bitPos]&buffer[pos])>>shift));
		updateLocator(total/Byte.SIZE);
		bitPos = newBitPoss;
		return result;
	}

	class BitLocator extends Locator {
		private int bitOffset;

		public BitLocator(int offset, int bitOffset) {
			super(offset);
			this.bitOffset = bitOffset;
		}

		public int getBitOffset() {
			return bitOffset;
		}

		@Override
		protected void update(int pos) {
			super.update(pos);
			// Copies the enclosing reader's bitPos, so a BitLocator follows the reader that
			// created it.
			bitOffset = BitDataReader.this.bitPos;
		};
		
		@Override
		protected void reset(){
			super.reset();
			bitOffset = 0;
		}
		
		@Override
		public Object clone() {
			return new BitLocator(super.getOffset(), bitOffset);
		}
		
		@Override
		public int hashCode() {
			final int prime = 1000003;
			int result = super.hashCode();
			result = prime * result + bitOffset;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal only to another BitLocator with the same bit offset; hashCode folds in
			// bitOffset to match.
			return super.equals(obj) && obj instanceof BitLocator && bitOffset == ((BitLocator)obj).bitOffset;
		}
		
		@Override
		public String toString() {
			StringBuffer result = new StringBuffer(super.toString());
			if(0<=bitOffset) result.append(" bit ").append(bitOffset);
			return result.toString();
		}
	}
	
	/**
	 * Absolute end offsets, innermost at index 0; setLimit pushes and unsetLimit pops, so calls
	 * must nest. unsetLimit with no limit set throws IndexOutOfBoundsException.
	 */
	private List<Integer> limit = new ArrayList<Integer>();
	
	public void setLimit(int size) throws IOException {
		if(size<0) throw new IOException("Invalid length value: trying to assign a length value lower than 0.");
		limit.add(0, getLocator().getOffset() + size);
	}
	
	public void unsetLimit() {
		limit.remove(0);
	}
	
	@Override
	public int available() {
		if(limit.size()>0) {
			// Bytes left before the innermost limit: at offset 10, setLimit(4) stores 14, and
			// after 3 more bytes this returns 1.
			return limit.get(0) - getLocator().getOffset();
		} else {
			return super.available();
		}
	}
}
