package biz.c24.io.api.data;

import static org.junit.Assert.*;

import biz.c24.io.api.ParserException;
import org.junit.Test;

public class Base64BinaryDataTypeTest {

    @Test
    public void roundTripsBytes() throws Exception {
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            // i * 7 passes 127 for i above 18, so the byte cast wraps and negative byte values are
            // covered too.
            bytes[i] = (byte) (i * 7);
        }
        SimpleDataType type = (SimpleDataType) Base64BinaryDataType.getInstance();
        String text = type.formatObject(bytes);
        // One line, as the canonical base64Binary form: 100 bytes give 136 characters.
        assertEquals(136, text.length());
        assertArrayEquals(bytes, (byte[]) type.parseObject(text));
        assertEquals("aGVsbG8=", Base64Utils.encode("hello".getBytes("US-ASCII")));
        // The decoder skips the line break and accepts the missing padding.
        assertEquals("hello", new String(Base64Utils.decode("aGVs\nbG8"), "US-ASCII"));
    }

    /**
     * One character after the padding leaves an incomplete unit.
     */
    @Test(expected = ParserException.class)
    public void refusesAnIncompleteUnit() throws Exception {
        ((SimpleDataType) Base64BinaryDataType.getInstance()).parseObject("aGVsbG8=a");
    }
}
