package biz.c24.io.api.presentation.stream;

import static org.junit.Assert.*;

import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.presentation.BinarySink;
import biz.c24.io.api.presentation.BinarySource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class ByteAlignedBitDataReaderTest {

    private final DataModel m = new DataModel();

    private DataType named(DataType t, String name) {
        t.setName(name);
        t.setModel(m);
        return t;
    }

    /** An unsigned field of the given number of bits, as a generated model would declare it. */
    private DataType bits(final int length) {
        // The anonymous subclass narrows the unsigned byte type to the given number of bits.
        return named(new Unsigned1ByteWordDataType() {
            public int getBitLength() {
                return length;
            }
        }, "Bits" + length);
    }

    /** The object class a generated model gives its record: the binary sink writes raw values. */
    public static class RecordObject extends ComplexDataObject {
        public RecordObject(Element decl, ComplexDataType type) {
            super(decl, type);
        }

        public Object getRawElement(String name, int index) {
            return getElement(name, index);
        }
    }

    /** flag (1 bit), mode (3 bits), level (4 bits), delta (signed byte), offset (signed short), id (unsigned 16 bits). */
    private Element record() {
        BooleanDataType flag = (BooleanDataType) named(new BooleanDataType(), "Flag");
        flag.setBitLength(1);
        ComplexDataType t = new ComplexDataType();
        named(t, "Record");
        t.setValidObjectClass(RecordObject.class);
        t.addElementDecl(new Element("flag", 1, 1, flag, m));
        t.addElementDecl(new Element("mode", 1, 1, bits(3), m));
        t.addElementDecl(new Element("level", 1, 1, bits(4), m));
        t.addElementDecl(new Element("delta", 1, 1, named(new ByteDataType(), "Delta"), m));
        t.addElementDecl(new Element("offset", 1, 1, named(new ShortDataType(), "Offset"), m));
        t.addElementDecl(new Element("id", 1, 1, named(new Unsigned2ByteWordDataType(), "Id"), m));
        return new Element("record", 1, 1, t, m);
    }

    private static ByteAlignedBitDataReader reader(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new ByteAlignedBitDataReader(new ByteArrayInputStream(data));
    }

    @Test
    public void binaryRecordIsReadAndWrittenBack() throws Exception {
        // 0xD9 is 1101 1001: flag 1, mode 101 = 5, level 1001 = 9. Then 0xFB is -5, 0xFED4 is -300
        // as a signed short, and 0xFFFE is the id.
        byte[] data = {(byte) 0xD9, (byte) 0xFB, (byte) 0xFE, (byte) 0xD4, (byte) 0xFF, (byte) 0xFE};
        BinarySource source = new BinarySource();
        source.setInputStream(new ByteArrayInputStream(data));
        ComplexDataObject o = source.readObject(record());
        assertEquals(Boolean.TRUE, o.getElement("flag"));
        assertEquals(Byte.valueOf((byte) 5), o.getElement("mode"));
        assertEquals(Byte.valueOf((byte) 9), o.getElement("level"));
        assertEquals(Byte.valueOf((byte) -5), o.getElement("delta"));
        assertEquals(Short.valueOf((short) -300), o.getElement("offset"));
        // The id comes back in a Short, so it is masked to 16 bits to compare as unsigned.
        assertEquals(0xFFFE, ((Short) o.getElement("id")).intValue() & 0xFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BinarySink(out).writeObject(o);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void bitFieldsAcrossByteBoundariesAreWrittenAndReadBack() throws Exception {
        // 2 bits, a 12-bit short, 2 bits | 6 bits, 5 bits, 5 bits
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitDataWriter writer = new BitDataWriter(out);
        // Bits run most significant first across byte borders. 10, 1111 1111 1010 (-6 in 12 bits),
        // 01, 101010, 00101 and 10011 make the 32 bits 0xBFE9A8B3, with no padding.
        writer.writeByte((byte) 2, 2);
        writer.writeShort((short) -6, 12);
        writer.writeByte((byte) 1, 2);
        writer.writeByte((byte) 0x2A, 6);
        writer.writeByte((byte) 5, 5);
        writer.writeByte((byte) 0x13, 5);
        writer.flush();
        byte[] data = {(byte) 0xBF, (byte) 0xE9, (byte) 0xA8, (byte) 0xB3};
        assertArrayEquals(data, out.toByteArray());
        BitDataReader reader = new BitDataReader(new ByteArrayInputStream(data));
        assertEquals(2, reader.readUnsignedByte(2));
        // A 12-bit field read as signed extends its top bit, giving back -6.
        assertEquals(-6, reader.readShort(12));
        assertEquals(1, reader.readUnsignedByte(2));
        assertEquals(0x2A, reader.readUnsignedByte(6));
        assertEquals(5, reader.readUnsignedByte(5));
        assertEquals(0x13, reader.readUnsignedByte(5));
    }

    @Test
    public void readsSignedAndUnsignedMostSignificantByteFirst() throws Exception {
        ByteAlignedBitDataReader r = reader(0xFF, 0x85, 0x80, 0x00, 0x01, 0x7F);
        // 0xFF85 read as signed 16 bits is -123.
        assertEquals(-123, r.readShort(16));
        assertEquals(0x800001, r.readUnsignedInteger(24));
        assertEquals(0x7F, r.readByte(8));
        // The offset counts bytes: 2+3+1 = 6.
        assertEquals(6, r.getLocator().getOffset());
        // Read signed, an 8-bit field of 0xFF extends to -1. Read unsigned, it stays 255.
        assertEquals(-1, reader(0xFF).readLong(8));
        assertEquals(0xFF, reader(0xFF).readUnsignedLong(8));
    }

    @Test
    public void startsFromSkipAndReadKeepTheirPlace() throws Exception {
        ByteAlignedBitDataReader r = reader('{', ':', 1, 2, 3);
        // startsFrom gives the index of the first string matching at the current place, here "{:"
        // at 1, or -1 when none does. It does not move the reader.
        assertEquals(1, r.startsFrom(new String[] {"}", "{:"}));
        assertEquals(-1, r.startsFrom(new String[] {":"}));
        // Lengths are in bits: 16 bits pass '{' and ':'.
        assertEquals(16, r.skip(16));
        DataReader.Locator mark = r.mark();
        // 32 bits ask for more than the 3 bytes left, so null comes back and nothing is consumed.
        assertNull(r.read(32));
        assertArrayEquals(new byte[] {1, 2, 3}, r.read(24));
        // available counts whole bytes.
        assertEquals(0, r.available());
        r.rollback(mark);
        assertEquals(3, r.available());
    }

    @Test
    public void rejectsUnalignedOrOversizedLengthsAndMissingData() throws Exception {
        try {
            // This reader takes whole bytes only, so a 12-bit length is refused.
            reader(1, 2).readShort(12);
            fail("12 bits are not whole bytes");
        } catch (IllegalArgumentException expected) {
        }
        try {
            reader(1).readByte(16);
            fail("a byte holds 8 bits");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Running out of data is an EOFException, not an IllegalArgumentException.
            reader(1).readInteger(16);
            fail("one byte is left");
        } catch (EOFException expected) {
        }
    }
}
