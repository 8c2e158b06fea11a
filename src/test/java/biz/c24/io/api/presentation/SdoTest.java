package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateDataType;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601DateTimeDataType;
import biz.c24.io.api.data.ISO8601Duration;
import biz.c24.io.api.data.ISO8601DurationDataType;
import biz.c24.io.api.data.ISO8601GYearMonth;
import biz.c24.io.api.data.ISO8601GYearMonthDataType;
import biz.c24.io.api.data.ISO8601Time;
import biz.c24.io.api.data.ISO8601TimeDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.SQLTimestampDataType;
import biz.c24.io.api.data.SdoTypeHandlerV1;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.SimpleDataObject;
import biz.c24.io.api.presentation.sdo.SdoContextTextualWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * A caller's ComplexDataObject and SimpleDataObject classes (as generated code writes them) converted
 * with C24.toSdo/toCdo, SdoSink/SdoSource, and the byte layout shown by SdoContextTextualWriter.
 */
public class SdoTest {

    private static final SdoTypeHandlerV1 H = new SdoTypeHandlerV1();
    private static final DataModel M = new DataModel();
    /** Trade: one required element of each simple type, then note 0..1 and line 0..n {code}. */
    private static final String[] NAMES = {"id", "flag", "b", "s", "i", "l", "big", "dec", "f", "d", "c",
        "when", "date", "dateTime", "time", "dur", "bin", "stamp", "yearMonth"};
    private static final DataType[] TYPES = {GenericStringDataType.getInstance(), BooleanDataType.getInstance(),
        ByteDataType.getInstance(), ShortDataType.getInstance(), IntDataType.getInstance(),
        LongDataType.getInstance(), IntegerDataType.getInstance(), DecimalDataType.getInstance(),
        FloatDataType.getInstance(), DoubleDataType.getInstance(), CharDataType.getInstance(),
        GenericDateDataType.getInstance(), ISO8601DateDataType.getInstance(),
        ISO8601DateTimeDataType.getInstance(), ISO8601TimeDataType.getInstance(),
        ISO8601DurationDataType.getInstance(), Base64BinaryDataType.getInstance(),
        SQLTimestampDataType.getInstance(), ISO8601GYearMonthDataType.getInstance()};
    static final Element LINE;
    static final Element TRADE;

    static {
        ComplexDataType lineType = type("Line", LineCdo.class);
        lineType.addElementDecl(new Element("code", 1, 1, GenericStringDataType.getInstance(), M));
        ComplexDataType tradeType = type("Trade", TradeCdo.class);
        for (int i = 0; i < NAMES.length; i++)
            tradeType.addElementDecl(new Element(NAMES[i], 1, 1, TYPES[i], M));
        tradeType.addElementDecl(new Element("note", 0, 1, GenericStringDataType.getInstance(), M));
        tradeType.addElementDecl(new Element("line", 0, DataComponent.CARDINALITY_UNBOUNDED, lineType, M));
        // This is a 1..1 root for a single line, apart from the 0..n line declared inside the
        // trade.
        LINE = new Element("line", 1, 1, lineType, M);
        TRADE = new Element("trade", 1, 1, tradeType, M);
    }

    private static ComplexDataType type(String name, Class cdoClass) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(M);
        t.setValidObjectClass(cdoClass);
        return t;
    }

    public static class TradeCdo extends ComplexDataObject {
        public TradeCdo() {
            this(TRADE, (ComplexDataType) TRADE.getType());
        }

        public TradeCdo(Element e, ComplexDataType t) {
            super(e, t);
        }

        @Override
        public SimpleDataObject createSDO(ByteBuffer buffer) {
            return new TradeSdo(buffer);
        }
    }

    /**
     * LineCdo does not override createSDO. Line SDOs are built inside TradeSdo from their own
     * length-prefixed slices.
     */
    public static class LineCdo extends ComplexDataObject {
        public LineCdo() {
            this(LINE, (ComplexDataType) LINE.getType());
        }

        public LineCdo(Element e, ComplexDataType t) {
            super(e, t);
        }
    }

    /** Decodes the Trade layout: version byte, the required fields, a 2-bit presence bitmap, then note and lines. */
    public static class TradeSdo extends SimpleDataObject {
        private final Object[] v = new Object[NAMES.length];
        private String note;
        private LineSdo[] lines;

        TradeSdo(ByteBuffer b) {
            data = b;
            // Offset 0 is the version byte. Boolean, byte, short, float, double and char take
            // fixed widths of 1, 1, 2, 4, 8 and 2. Every other field is measured with its skip
            // method, so reads must stay in NAMES order.
            int p = 1;
            v[0] = H.readString(b, p, null);        p += H.skipString(b, p, null);
            v[1] = H.readBoolean(b, p);             p += 1;
            v[2] = H.readByte(b, p);                p += 1;
            v[3] = H.readShort(b, p);               p += 2;
            v[4] = H.readInt(b, p);                 p += H.skipInt(b, p);
            v[5] = H.readLong(b, p);                p += H.skipLong(b, p);
            v[6] = H.readBigInteger(b, p);          p += H.skipBigInteger(b, p);
            v[7] = H.readBigDecimal(b, p);          p += H.skipBigDecimal(b, p);
            v[8] = H.readFloat(b, p);               p += 4;
            v[9] = H.readDouble(b, p);              p += 8;
            v[10] = H.readCharacter(b, p);          p += 2;
            v[11] = H.readDateTime(b, p, true, true).getTime(); p += H.skipDateTime(b, p, true, true);
            v[12] = H.readISO8601Date(b, p);        p += H.skipISO8601Date(b, p);
            v[13] = H.readISO8601DateTime(b, p);    p += H.skipISO8601DateTime(b, p);
            v[14] = H.readISO8601Time(b, p);        p += H.skipISO8601Time(b, p);
            v[15] = H.readISO8601Duration(b, p);    p += H.skipISO8601Duration(b, p);
            v[16] = H.readBytes(b, p);              p += H.skipBytes(b, p);
            v[17] = H.readSqlTimestamp(b, p);       p += H.skipSqlTimestamp(b, p);
            v[18] = H.readISO8601GYearMonth(b, p);  p += H.skipISO8601GYearMonth(b, p);
            // The one-byte bitmap marks the optional elements in declaration order: bit 0 is note
            // and bit 1 is line.
            byte[] bitmap = H.readBytes(b, p, 1);   p += 1;
            if (H.isBitSet(bitmap, 0)) {
                note = H.readString(b, p, null);
                p += H.skipString(b, p, null);
            }
            if (H.isBitSet(bitmap, 1)) {
                // A count comes first, then each line as a length followed by that many bytes.
                // Each slice is wrapped in its own buffer, so LineSdo reads from offset 0.
                lines = new LineSdo[H.readInt(b, p)];
                p += H.skipInt(b, p);
                for (int i = 0; i < lines.length; i++) {
                    int length = H.readInt(b, p);
                    p += H.skipInt(b, p);
                    lines[i] = new LineSdo(ByteBuffer.wrap(H.readBytes(b, p, length)));
                    p += length;
                }
            }
            // Every byte must be used up. A field decoded with the wrong width or out of order
            // shows up here as a leftover or an overrun.
            assertEquals("whole buffer decoded", b.capacity(), p);
        }

        public String getComplexDataObjectName() {
            return TradeCdo.class.getName();
        }

        public String getId() { return (String) v[0]; }
        public Boolean getFlag() { return (Boolean) v[1]; }
        public Byte getB() { return (Byte) v[2]; }
        public Short getS() { return (Short) v[3]; }
        public Integer getI() { return (Integer) v[4]; }
        public Long getL() { return (Long) v[5]; }
        public BigInteger getBig() { return (BigInteger) v[6]; }
        public BigDecimal getDec() { return (BigDecimal) v[7]; }
        public Float getF() { return (Float) v[8]; }
        public Double getD() { return (Double) v[9]; }
        public Character getC() { return (Character) v[10]; }
        public Date getWhen() { return (Date) v[11]; }
        public ISO8601Date getDate() { return (ISO8601Date) v[12]; }
        public ISO8601DateTime getDateTime() { return (ISO8601DateTime) v[13]; }
        public ISO8601Time getTime() { return (ISO8601Time) v[14]; }
        public ISO8601Duration getDur() { return (ISO8601Duration) v[15]; }
        public byte[] getBin() { return (byte[]) v[16]; }
        public Timestamp getStamp() { return (Timestamp) v[17]; }
        public ISO8601GYearMonth getYearMonth() { return (ISO8601GYearMonth) v[18]; }
        public String getNote() { return note; }
        public LineSdo[] getLine() { return lines; }
    }

    public static class LineSdo extends SimpleDataObject {
        LineSdo(ByteBuffer b) {
            data = b;
        }

        public String getComplexDataObjectName() {
            return LineCdo.class.getName();
        }

        /**
         * Line buffers have no version byte, so code starts at offset 0.
         */
        public String getCode() {
            return H.readString(data, 0, null);
        }
    }

    private static Object[] values() throws Exception {
        TimeZone utc = TimeZone.getTimeZone("GMT");
        // The values are chosen at edges: a negative byte, a short that needs two bytes, a long
        // beyond int range, and a BigInteger beyond long range. They also include a BigDecimal
        // whose scale of 3 must survive, because its equals compares scale, and a byte of 255.
        return new Object[] {"T-1", Boolean.TRUE, Byte.valueOf((byte) -7), Short.valueOf((short) 300),
            Integer.valueOf(-123456), Long.valueOf(1L << 40), new BigInteger("-98765432109876543210"),
            new BigDecimal("-1234.500"), Float.valueOf(1.25f), Double.valueOf(-2.5e10), Character.valueOf('Z'),
            new Date(1300000000123L), new ISO8601Date("2024-02-29"), new ISO8601DateTime(1300000000000L, utc),
            new ISO8601Time(45296000L, utc), new ISO8601Duration("P1DT2H"), new byte[] {0, 1, (byte) 255},
            new Timestamp(1300000000456L), new ISO8601GYearMonth("2024-02")};
    }

    private static TradeCdo trade(boolean withOptionals) throws Exception {
        TradeCdo o = new TradeCdo();
        Object[] values = values();
        for (int i = 0; i < NAMES.length; i++)
            o.addElement(NAMES[i], values[i]);
        if (withOptionals) {
            o.addElement("note", "n");
            for (String code : new String[] {"A", "BB"}) {
                LineCdo line = new LineCdo();
                line.addElement("code", code);
                o.addElement("line", line);
            }
        }
        return o;
    }

    private static void assertSameValues(ComplexDataObject o, boolean withOptionals) throws Exception {
        Object[] values = values();
        for (int i = 0; i < NAMES.length; i++) {
            Object actual = o.getElement(NAMES[i]);
            // Byte arrays are compared by content, and the ISO 8601 values by their text form.
            if (values[i] instanceof byte[])
                assertArrayEquals((byte[]) values[i], (byte[]) actual);
            else if (values[i] instanceof ISO8601DateTime || values[i] instanceof ISO8601Time || values[i] instanceof ISO8601Date
                    || values[i] instanceof ISO8601GYearMonth)
                assertEquals(NAMES[i], values[i].toString(), actual.toString());
            else
                assertEquals(NAMES[i], values[i], actual);
        }
        assertEquals(withOptionals ? "n" : null, o.getElement("note"));
        assertEquals(withOptionals ? 2 : 0, o.getElementCount("line"));
        if (withOptionals)
            assertEquals("BB", ((ComplexDataObject) o.getElement("line", 1)).getElement("code"));
    }

    @Test
    public void complexDataObjectToSdoAndBack() throws Exception {
        TradeSdo sdo = C24.toSdo(trade(true));
        // The first data byte is the spec version.
        assertEquals(SdoSink.SDO_SPEC_VERSION, sdo.getData().get(0));
        assertEquals("A", sdo.getLine()[0].getCode());
        ComplexDataObject back = C24.toCdo(sdo);
        assertTrue(back instanceof TradeCdo);
        assertSameValues(back, true);
        // absent optionals are left out of the bitmap and stay absent
        sdo = C24.toSdo(trade(false));
        assertNull(sdo.getNote());
        assertSameValues(C24.toCdo(sdo), false);
    }

    @Test
    public void contextWriterListsEveryEncodedField() throws Exception {
        SdoSink.SdoContext context = new SdoSink().writeToSdoWithContext(trade(true));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SdoContextTextualWriter.writeTo(new PrintStream(bytes, true), context);
        String text = bytes.toString();
        assertTrue(text, text.contains("SDO Spec Version byte"));
        // 300 as a big-endian short, then the 2 optional bits (note, line) both set
        assertTrue(text, text.matches("(?s).*1 2c \\s+  s\\[0\\] - java.lang.Short 2 bytes \\(300\\).*"));
        assertTrue(text, text.contains("trade Bitmap - [B 1 bytes"));
        // The second line's slice is 3 bytes long, which is exactly the encoded BB code below.
        assertTrue(text, text.contains("line[1] Length - java.lang.Integer 1 bytes (3)"));
        assertTrue(text, text.contains("    code[0] - java.lang.String 3 bytes (BB)"));
    }

    @Test
    public void varintAndCommonValueEncodings() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // As a varint, 300 is 44 with the continuation bit set, which gives 0xAC or -84, followed
        // by 300 >> 7 = 2.
        assertEquals(2, H.write(out, 300));
        // -1 is encoded as an unsigned 32-bit value: four 7-bit groups with continuation bytes of
        // 0xFF, then the top 4 bits as 15.
        assertEquals(5, H.write(out, -1));
        String[] common = {"USD", "EUR"};
        // A string found in the common list is written in a single byte. GB is not in the list and
        // takes a prefix byte plus its two ASCII bytes, 71 and 66.
        assertEquals(1, H.write(out, "EUR", common));
        assertEquals(3, H.write(out, "GB", common));
        byte[] b = out.toByteArray();
        assertEquals("[-84, 2, -1, -1, -1, -1, 15, 1, 4, 71, 66]", Arrays.toString(b));
        ByteBuffer buffer = ByteBuffer.wrap(b);
        // The offsets follow the widths above: 0, 2, 2 + 5 = 7, and 8.
        assertEquals(300, H.readInt(buffer, 0));
        assertEquals(-1, H.readInt(buffer, 2));
        assertEquals("EUR", H.readString(buffer, 7, common));
        assertEquals("GB", H.readString(buffer, 8, common));
    }

    @Test
    public void sdoEntryPointsRefuseStreamsAndPlainObjects() throws Exception {
        try {
            new SdoSink().writeObject(trade(false));
            fail("stream write accepted");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            new SdoSource().readObject(TRADE);
            fail("stream read accepted");
        } catch (UnsupportedOperationException expected) {
        }
        // The line type's object has no SDO class of its own, so toSdo has nothing to convert it
        // to.
        ComplexDataObject plain = (ComplexDataObject) LINE.createObject();
        plain.addElement("code", "A");
        try {
            C24.toSdo(plain);
            fail("object without SDO class converted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
