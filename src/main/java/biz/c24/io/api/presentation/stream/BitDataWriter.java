/*
 * Packs values of any bit length into an output stream, most significant bit first, with no byte
 * alignment. Each public write derives shifts from its length and bitPos, then feeds chunks,
 * highest first, to the final write, which ORs them into the one-byte buffer and emits it once all
 * eight bits are filled.
 */
package biz.c24.io.api.presentation.stream;

import java.io.IOException;
import java.io.OutputStream;

public class BitDataWriter extends ByteAlignedBitDataWriter {
	/**
	 * Holds the mask representing subset of number to write.
	 * MASK[0] = 0x01, MASK[1] = 0x03, ... MASK[7] = 0xFF.
	 */
	private final static byte[] MASK;
	static {
		MASK = new byte[Byte.SIZE];
		for(int i = 0; i<MASK.length; i++){
			/* Is 2^(i+1) -1. This way we have 0x1, 0x3, 0x7 ... 0xff... */
			MASK[i] = (byte)((1<<(i+1))-1);
		}
	}
	/** Temporary buffer storing bytes. */
	private byte buffer;
	/** Position in bits in the buffered byte. */
	private int bitPos;
	
	public BitDataWriter(OutputStream out) {
		super(out);
	}

	@Override
	public void writeByte(byte data, int length) throws IOException {
		checkLength(Byte.SIZE, length);
		// rightShift is where the value ends in its last byte and leftShift the free low bits
		// after it; 3 bits at bitPos 0 give 3 and 5, filling the top 3 bits.
		int rightShift = (length + bitPos)%Byte.SIZE;
		int leftShift = (Byte.SIZE - rightShift)%Byte.SIZE;
		write(data, length, leftShift, rightShift);
		writtenBytes += (length/Byte.SIZE);
	}

	@Override
	public void writeShort(short data, int length)  throws IOException {
		checkLength(Short.SIZE, length);
		writePrimitives(data, length);
	}

	@Override
	public void writeInteger(int data, int length)  throws IOException {
		checkLength(Integer.SIZE, length);
		writePrimitives(data, length);
	}

	@Override
	public void writeLong(long data, int length)  throws IOException {
		checkLength(Long.SIZE, length);
		writePrimitives(data, length);
	}

	@Override
	public void write(byte[] data, int length) throws IOException {
		if(null == data) throw new NullPointerException("Written byte array should not be null");
		checkLength(Integer.MAX_VALUE, length);
		int shiftRight = (length + bitPos)%Byte.SIZE;
		int shiftLeft = (Byte.SIZE - shiftRight)%Byte.SIZE;
		// data[0] supplies the leading length%8 bits from its low bits and later elements supply
		// whole bytes; 12 bits take 4 from data[0] and 8 from data[1].
		write(data[0], length%Byte.SIZE, shiftLeft, shiftRight);
		for(int i = (0<length%Byte.SIZE ? 1 : 0); i<(length + Byte.SIZE - 1)/Byte.SIZE; i++)
			write(data[i], Byte.SIZE, shiftLeft, shiftRight);		
		writtenBytes += (length/Byte.SIZE);
	}
	
	public void flush() throws IOException {
		// A partly filled buffer means the total written is not a multiple of eight bits, so
		// flushing is refused.
		if(0!=bitPos) throw new IOException("Probable model bug. Trying to flush the undisclosed byte: " + buffer);
		super.flush();
	}
	
	protected void writePrimitives(long data, int length)  throws IOException {
		int right = (length + bitPos)%Byte.SIZE;
		int left = (Byte.SIZE - right)%Byte.SIZE;
		int i = length/Byte.SIZE;
		// Sends the top length%8 bits first, then whole bytes downward; 12 bits write bits 8-11,
		// then bits 0-7.
		write((byte)(0xFF&(data>>(i*Byte.SIZE))), length%Byte.SIZE, left, right);
		for(i--; 0<=i; i--)
			write((byte)(0xFF&(data>>(i*Byte.SIZE))), Byte.SIZE, left, right);
		writtenBytes += (length/Byte.SIZE);
	}
	
	protected final void write(byte data, int length, int shiftLeft, int shiftRight) throws IOException {
		int needToWrite = length;
		while(0 < needToWrite){
			// The value ends inside the current byte, so it fills up to shiftRight without
			// completing the byte; otherwise the else branch fills the remaining low bits from the
			// top of data.
			if (bitPos < shiftRight){
				buffer |= (MASK[needToWrite - 1]&data)<<(shiftLeft);
				needToWrite -= (Byte.SIZE - bitPos - shiftLeft);
				bitPos = shiftRight;
			} else {
				buffer |= (MASK[Byte.SIZE - 1 -bitPos])&((0xff&data)>>shiftRight);
				needToWrite -= (Byte.SIZE - bitPos);
				bitPos = 0;
			}
			if(0 == bitPos){
				stream.write(buffer);
				buffer = 0;
			}
		}
	}
}
