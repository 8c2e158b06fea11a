package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SdoTypeHandlerV1;
import biz.c24.io.api.data.SimpleDataObject;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * A record of the four unsigned word types, each holding what its type parses, through C24.toSdo and back.
 */
public class SdoWordTypesTest {

    private static final SdoTypeHandlerV1 H = new SdoTypeHandlerV1();
    private static final DataModel M = new DataModel();
    static final Element WORDS;

    static {
        ComplexDataType t = new ComplexDataType();
        t.setName("Words");
        t.setModel(M);
        t.setValidObjectClass(WordsCdo.class);
        t.addElementDecl(new Element("w1", 1, 1, Unsigned1ByteWordDataType.getInstance(), M));
        t.addElementDecl(new Element("w2", 1, 1, Unsigned2ByteWordDataType.getInstance(), M));
        t.addElementDecl(new Element("w4", 1, 1, Unsigned4ByteWordDataType.getInstance(), M));
        t.addElementDecl(new Element("w8", 1, 1, Unsigned8ByteWordDataType.getInstance(), M));
        WORDS = new Element("words", 1, 1, t, M);
    }

    public static class WordsCdo extends ComplexDataObject {
        public WordsCdo() {
            super(WORDS, (ComplexDataType) WORDS.getType());
        }

        @Override
        public SimpleDataObject createSDO(ByteBuffer buffer) {
            return new WordsSdo(buffer);
        }
    }

    /** Version byte, then the words big-endian in 1, 2, 4 and 8 bytes, each given back in its type's class. */
    public static class WordsSdo extends SimpleDataObject {
        WordsSdo(ByteBuffer b) {
            data = b;
            // One version byte plus words of 1, 2, 4 and 8 bytes: 1 + 1 + 2 + 4 + 8 = 16.
            assertEquals(16, b.capacity());
        }

        public String getComplexDataObjectName() {
            return WordsCdo.class.getName();
        }

        /**
         * Offsets follow the layout: w1 at 1, w2 at 1 + 1 = 2, w4 at 2 + 2 = 4, w8 at 4 + 4 = 8.
         * The casts keep only the low bits, so 200 comes back as the byte -56.
         */
        public Byte getW1() { return (byte) H.readUnsigned1ByteWord(data, 1); }
        public Short getW2() { return (short) H.readUnsigned2ByteWord(data, 2); }
        public Integer getW4() { return (int) H.readUnsigned4ByteWord(data, 4); }
        /**
         * 10000000000000000000 is above Long.MAX_VALUE, so longValue wraps it to
         * -8446744073709551616.
         */
        public Long getW8() { return H.readUnsigned8ByteWord(data, 8).longValue(); }
    }

    @Test
    public void unsignedWordsToSdoAndBack() throws Exception {
        // The first row fits every signed width. Each value in the second row exceeds its width's
        // signed maximum, e.g. 200 > 127 and 40000 > 32767.
        String[][] values = {{"7", "7", "7", "7"}, {"200", "40000", "3000000000", "10000000000000000000"}};
        String[] names = {"w1", "w2", "w4", "w8"};
        for (String[] row : values) {
            WordsCdo o = new WordsCdo();
            for (int i = 0; i < names.length; i++)
                o.addElement(names[i], o.getElementDecl(names[i]).parseObject(row[i]));
            WordsSdo sdo = C24.toSdo(o);
            // Byte 1 holds w1 as stored, read unsigned: 200 is 0xC8.
            assertEquals(row == values[1] ? 0xC8 : 7, sdo.getData().get(1) & 0xFF);
            ComplexDataObject back = C24.toCdo(sdo);
            for (int i = 0; i < names.length; i++)
                assertEquals(names[i], o.getElement(names[i]), back.getElement(names[i]));
        }
    }
}
