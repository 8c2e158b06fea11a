package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.BinaryContentModelDataType;
import biz.c24.io.api.data.BinaryDataType;
import biz.c24.io.api.data.BitMap;
import biz.c24.io.api.data.BitMapIndex;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteAlignmentEnum;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedLongDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.data.VirtualElement;
import biz.c24.io.api.data.binary.ComplexBinaryFieldInfo;
import biz.c24.io.api.presentation.stream.BitDataWriter;
import biz.c24.io.api.presentation.stream.ByteAlignedBitDataWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * BinarySink is a {@link Sink} which marshals {@link ComplexDataObject}s to an {@link OutputStream} using a binary
 * format.
 *
 * @see Sink
 */
public class BinarySink extends Sink {

	/**
	 * Assigned only in setOutputStream, so every write goes through the writer created for the
	 * current stream. writeObject flushes it after each top-level object and leaves the stream open.
	 */
	private ByteAlignedBitDataWriter writer;

	/**
	 * Creates an empty <code>BinarySink</code> which must have the {@link #setOutputStream(java.io.OutputStream)} method
	 * called in order to be fully initialized.
	 */
	public BinarySink() {
	}

	public BinarySink(final BinarySink clone) {
	}

	/**
	 * Creates a BinarySink instance with an OutputStream. The given CDOs will be written out to that stream.
	 *
	 * @param stream the stream through which the CDOs will be written
	 * @see Sink#Sink(java.io.OutputStream)
	 */
	public BinarySink(final OutputStream stream) {
		super(stream);
		
	}
	
	/**
	 * Sets the OutputStream for this BinarySink.
	 *
	 * @param stream the stream through which the CDOs will be written
	 */
	@Override
	public void setOutputStream(final OutputStream stream) {
		super.setOutputStream(stream);
		writer = new BitDataWriter(stream);
	}
	
	/**
	 * Binary should not really deal with text
	 */
	public BinarySink(final Writer writer) {
		throw new UnsupportedOperationException("Binary data can't be written into writer");
	}
	
	/**
	 * Writes the given {@link ComplexDataObject} to the underlying stream using a binary representation.
	 */
	@Override
	public void writeObject(final ComplexDataObject obj) throws IOException {
		checkInit();
		// A null object writes nothing and leaves the writer open.
		if (obj == null) {
			return;
		}
		// Nested objects go through writeInnerObject, which never flushes, so only the outermost
		// object flushes the output; the caller's stream stays open for further objects.
		writeInnerObject(obj);
		writer.flush();
	}
	
	/**
	 * Does the work of writing fields to the bitdata writer.
	 *
	 * @param obj the CDO to write
	 * @throws IOException
	 */
	private void writeInnerObject(final ComplexDataObject obj) throws IOException {
		ComplexDataType type = obj.getType();
		// Any other content model throws before a single byte of this object is written.
		if (ContentModelEnum.SEQUENCE != type.getContentModel()) {
			throw new IOException("Only sequence content model is supported in binary format!");
		}
		/*
		 * Get the writer's current written bytes count. If the qualifier is byte aligned then we'll need the number of
		 * bytes written out to the stream at the end of the object so that the correct number of bytes can be appended
		 * to the stream.
		 */
		int writtenBytes = 0;
		// Taken before the initiator, so the alignment padding counts the initiator, bitmap and
		// children. It does not count the terminator, which is written after the padding.
		if (type.getByteAlignment() != null) {
			writtenBytes = writer.getWrittenBytes();
		}

		/*
		 * If the Type has an Initiator, write it out.
		 */
		if (type.getInitiator() != null) {
			// Only the first initiator is used. Its bit length is the byte count shifted by 3,
			// e.g. 2 bytes give 16 bits. getBytes() uses the platform default charset.
			final byte[] si = type.getInitiator()[0].getBytes();
			writer.write(si, si.length << 3);
		}

		/*
		 * If the Type has a BitMap then write it out
		 */
		writeBitMap(type.getBitMap(), obj);
		
		// Once a BinaryContentModelDataType supplies field info, it stays in force for later
		// simple elements until another one replaces it.
		ComplexBinaryFieldInfo info = null;
		/*
		 * Write out the object's children.
		 */
		final int eDeclCount = obj.getElementDeclCount();
		for (int i = 0; i < eDeclCount; i++) {
			final Element e = obj.getElementDecl(i);
			// Virtual elements are skipped entirely and produce no output.
			if (!(e instanceof VirtualElement)) {
				final DataType dataType = e.getType();
				if (dataType instanceof SimpleDataType) {
					// the field info stays in effect for the following simple elements
					if (e.getType() instanceof BinaryContentModelDataType) {
						info = ((BinaryContentModelDataType) e.getType()).getInfo();
					}
					writeSimplePack(obj, e, info);
				} else if (e.getType() instanceof ComplexDataType) {
					// Get the number of instances of this element in this CDO
					final int eCount = obj.getElementCount(e.getName());
					for (int j = 0; j < eCount; j++) {
						// Each occurrence is written in index order. The value must be a
						// ComplexDataObject or the cast fails.
						final Object eObj = obj.getElement(e.getName(), j);
						/*
						 * Write out each instance of the child CDO
						 */
						writeInnerObject((ComplexDataObject) eObj);
					}
				}
			}
		}
		info = null;
		
		/*
		 * If the qualifier is byte aligned then append the correct number of bytes to the stream.
		 */
		if (type.getByteAlignment() != null) {
			// The length passed is the number of bytes this object has produced so far, so padding
			// aligns the object itself rather than the stream position.
			writeAlignment(writer.getWrittenBytes() - writtenBytes, type.getByteAlignment());
		}
		
		/*
		 * If the Type has an Terminator, write it out.
		 */
		if (type.getTerminator() != null) {
			final byte[] et = type.getTerminator()[0].getBytes();
			writer.write(et, et.length << 3);
		}
	}

	/**
	 * Writes unused bytes out to the stream to ensure that this object maintains its correct byte alignment.
	 *
	 * @param length the number of bytes in this object
	 * @param alignment the byte alignment
	 * @throws IOException
	 */
	private void writeAlignment(final int length, final ByteAlignmentEnum alignment) throws IOException {
		// NO_ALIGNMENT writes nothing. Otherwise the padding bytes computed by Utils are all zero,
		// and a count of 0 writes nothing.
		if (!alignment.equals(ByteAlignmentEnum.NO_ALIGNMENT)) {
			final byte[] toSkip = new byte[Utils.computeByteAlignment(length, alignment)];
			if (toSkip.length > 0) {
				writer.write(toSkip, toSkip.length * 8);
			}
		}
	}
	
	/**
	 * Writes a CDO's BitMap out to the stream.
	 *
	 * @param map the BitMap to write
	 * @param o the CDO owning the BitMap
	 * @throws IOException
	 */
	private void writeBitMap(final BitMap map, final ComplexDataObject o) throws IOException {
		// A null bitmap writes nothing. Element bits are then never set.
		if (null != map) {
			// One byte array per bitmap part. Both loops below read images and map.getParts() with
			// the same index.
			final List images = map.createImages();
			int elementDeclCount = o.getElementDeclCount();
			for (int i = 0; i < elementDeclCount; i++) {
				final Element e = o.getElementDecl(i);
				final BitMapIndex idx = e.getBitMapIndex();
				final int elementCount = o.getElementCount(e.getName());
				// A bit is set only for a declared element that has a bitmap index and at least
				// one occurrence in this object.
				if ((null != idx) && (0 < elementCount)) {
					idx.updateImage(images);
				}
			}
			// check whether all bits from the images are related to the particular indices
			final int size = images.size();
			// Runs from the last part to the first. A part with any non-zero bit sets its parent's
			// bit, so a bit set in a later part reaches a parent part ordered before it in one
			// pass.
			for (int i = size - 1; 0 <= i; i--) {
				final BitMap.Part part = (BitMap.Part) map.getParts().get(i);
				final BitMapIndex ref = part.getParent();
				final byte[] bytes = (byte[]) images.get(i);
				if ((null != ref) && (isNotEmpty(bytes))) {
					ref.updateImage(images);
				}
			}
			// write out the parts that have no parent or whose parent bit is set
			for (int i = 0; i < size; i++) {
				final BitMap.Part part = (BitMap.Part) map.getParts().get(i);
				final BitMapIndex ref = part.getParent();
				final byte[] bytes = (byte[]) images.get(i);
				// A part is written only when it has no parent or its parent bit is set.
				// part.getLength() gives its bit length.
				if ((null == ref) || (ref.isSetIn(images))) {
					writer.write(bytes, part.getLength());
				}
			}
		}
	}
	
	/**
	 * Checks whether any byte of the given array is non-zero.
	 *
	 * @param bytes the bytes to check
	 * @return true if at least one byte is non-zero
	 */
	private boolean isNotEmpty(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			// Any non-zero byte counts. An empty array counts as empty.
			if (0 != (bytes[i] & 0xff)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes a lists of Elements as a "pack" into the stream
	 *
	 * @param obj
	 * @param e
	 * @param info
	 * @throws IOException
	 */
	private void writeSimplePack(final ComplexDataObject obj, final Element e, final ComplexBinaryFieldInfo info)
		throws IOException {
		final int eCount = obj.getElementCount(e.getName());

		for (int j = 0; j < eCount; j++) {

			// Returns from the whole method, so a bit-only element writes none of its occurrences
			// here.
			if ((info != null) && (info.isBitOnly(e.getName()))) {
				// Only possible for pack with a single element and that would have been encoded in the BinaryContentModelDataType
				return;
			}
			// A data object that keeps no raw values answers null here; its element value is used.
			final Object rawObj = obj.getRawElement(e.getName(), j);
			final Object eObj = (rawObj != null) ? rawObj : obj.getElement(e.getName(), j);
			final DataType type = e.getType();

			if (type instanceof BinaryContentModelDataType) {
				BitMap bitmap = ((BinaryContentModelDataType) type).getBitMap();
				// Has BitMap support, must be only field in pack
				if (bitmap != null) {
					// Write out the bitmap here
					writer.writeInteger(((Integer) eObj).intValue(), bitmap.getParts().size() * 8);
				}
			} else {
				/*
				 * If the simple type has an initiator then write it out.
				 */
				if (type.getInitiator() != null) {
					final byte[] si = type.getInitiator()[0].getBytes();
					writer.write(si, si.length << 3);
				}
				// Initiator and terminator surround each occurrence, not the whole pack.
				write((SimpleDataType) type, eObj);
				/*
				 * If the simple type has a terminator then write it out.
				 */
				if (type.getTerminator() != null) {
					final byte[] et = type.getTerminator()[0].getBytes();
					writer.write(et, et.length << 3);
				}
			}
		}
	}

	/**
	 * Writes out a data value to the stream according to the given data type.
	 *
	 * @param type the data type by which to write out to the stream
	 * @param value the value to write out
	 * @throws IOException
	 */
	private void write(final SimpleDataType type, final Object value) throws IOException {
		if (type instanceof BooleanDataType) {
			final BooleanDataType booleanType = (BooleanDataType) type;
			// Only Boolean.TRUE writes the all-ones byte. Anything else, null included, writes
			// zero.
			if (Boolean.TRUE.equals(value)) {
				writer.writeByte((byte) 0xFF, booleanType.getBitLength());
			} else {
				writer.writeByte((byte) 0, booleanType.getBitLength());
			}
			return;
		} else if (type instanceof NumberDataType) {
			final NumberDataType numberType = (NumberDataType) type;
			writeNumericData(numberType, value);
			return;
		} else if (type instanceof BinaryDataType) {
			final byte[] data = (byte[]) value;
			BinaryDataType binaryType = (BinaryDataType) type;
			// A length prefix is written only when lengthSize is positive, using lengthSize as the
			// bit count. An empty array still gets its prefix and then nothing else.
			if (0 < binaryType.getLengthSize()) {
				writer.writeLong(data.length, binaryType.getLengthSize());
			}
			if (data.length == 0) {
				return;
			}
			writer.write(data, data.length << 3);
		} else if (type instanceof StringDataType) {
			// Uses the sink's encoding when one is set, otherwise the platform default. The prefix
			// counts encoded bytes, not characters.
			final byte[] data = (null != getEncoding()) ? ((String) value).getBytes(getEncoding())
				: ((String) value).getBytes();
			StringDataType stringType = (StringDataType) type;
			if (0 < stringType.getLengthSize()) {
				writer.writeLong(data.length, stringType.getLengthSize());
			}
			writer.write(data, data.length << 3);
		} else {
			throw new IOException("Type " + type + " is not supported in binary format!");
		}
	}

	/**
	 * Clones this BinarySink
	 */
	@Override
	public Object clone() {
		return new BinarySink(this);
	}

	/**
	 * Writes out a numerical data value based on the given type.
	 *
	 * @param t the numeric data type
	 * @param value the data to write out
	 * @throws IOException
	 */
	private void writeNumericData(final NumberDataType t, final Object value) throws IOException {
		// Unsigned types arrive in the next wider Java type and only the low bits are passed on.
		// For example, UnsignedByte 200 held as a Short becomes byte -56, bit pattern 0xC8.
		if ((t instanceof ByteDataType) || (t instanceof Signed1ByteWordDataType) || (t instanceof Unsigned1ByteWordDataType)) {
			writer.writeByte(((Byte) value).byteValue(), t.getBitLength());
		} else if ((t instanceof ShortDataType) || (t instanceof Signed2ByteWordDataType) || (t instanceof Unsigned2ByteWordDataType)) {
			writer.writeShort(((Short) value).shortValue(), t.getBitLength());
		} else if ((t instanceof IntDataType) || (t instanceof Signed4ByteWordDataType) || (t instanceof Unsigned4ByteWordDataType)) {
			writer.writeInteger(((Integer) value).intValue(), t.getBitLength());
		} else if ((t instanceof LongDataType) || (t instanceof Signed8ByteWordDataType) || (t instanceof Unsigned8ByteWordDataType)) {
			writer.writeLong(((Long) value).longValue(), t.getBitLength());
		} else if (t instanceof UnsignedByteDataType) {
			writer.writeByte(((Short) value).byteValue(), t.getBitLength());
		} else if (t instanceof UnsignedShortDataType) {
			writer.writeShort(((Integer) value).shortValue(), t.getBitLength());
		} else if (t instanceof UnsignedIntDataType) {
			writer.writeInteger(((Long) value).intValue(), t.getBitLength());
		} else if (t instanceof UnsignedLongDataType) {
			writer.writeLong(((BigInteger) value).longValue(), t.getBitLength());
		} else if (t instanceof FloatDataType) {
			// Floats and doubles are written as their IEEE 754 bit patterns.
			writer.writeInteger(Float.floatToIntBits(((Float) value).floatValue()), t.getBitLength());
		} else if (t instanceof DoubleDataType) {
			writer.writeLong(Double.doubleToLongBits(((Double) value).doubleValue()), t.getBitLength());
		} else if (t instanceof IntegerDataType) {
			// BigInteger bytes are big-endian two's complement, sign-extended to the type's width,
			// which BinarySource reads.
			final byte[] raw = ((BigInteger) value).toByteArray();
			final byte[] data = new byte[Math.max(raw.length, t.getBitLength() >> 3)];
			for (int i = 0; i < data.length - raw.length; i++) {
				data[i] = (byte) (raw[0] >> 7);
			}
			System.arraycopy(raw, 0, data, data.length - raw.length, raw.length);
			writer.write(data, t.getBitLength());
		} else if (t instanceof DecimalDataType) {
			// decimals are written as the bytes of their textual form, zero-filled after the sign to
			// the type's width
			final StringBuilder text = new StringBuilder(((BigDecimal) value).toString());
			final int sign = (text.charAt(0) == '-') ? 1 : 0;
			while (text.length() < (t.getBitLength() >> 3)) {
				text.insert(sign, '0');
			}
			final byte[] data = text.toString().getBytes();
			writer.write(data, t.getBitLength());
		}

	}
}
