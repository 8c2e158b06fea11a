package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.C24;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.SdoTypeHandlerV1;
import biz.c24.io.api.data.SimpleDataObject;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.presentation.stream.ByteAlignedBitDataWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsers and writers run on good input, one test per group of formats: each check is a case that
 * once gave a wrong result.
 */
public class ParsersWritersOnGoodInputTest {

    private static ComplexDataType type(String name, DataModel m) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    private static Element string(String name, int min, int max, DataModel m) {
        return new Element(name, min, max, GenericStringDataType.getInstance(), m);
    }

    /** A document root element, as generated models declare one, holding the given root. */
    private static Element document(String name, Element root, DataModel m) {
        ComplexDataType t = type(name, m);
        t.setContentModel(ContentModelEnum.CHOICE);
        t.setValidObjectClass(DocumentRoot.class);
        t.addElementDecl(root);
        return new Element(name, 1, 1, t, m);
    }

    private static ComplexDataObject readXml(String xml, Element root) throws Exception {
        return new XMLSource(new StringReader(xml)).readObject(root);
    }

    private static String writeXml(ComplexDataObject o) throws Exception {
        StringWriter out = new StringWriter();
        XMLSink sink = new XMLSink(out);
        // The header and indentation are turned off, and the result is trimmed, so the output can
        // be compared character for character with the input XML.
        sink.setWriteXMLHeader(false);
        sink.setHumanReadable(false);
        sink.writeObject(o);
        return out.toString().trim();
    }

    /** Records the batch entries it is given; entries must be objects. */
    static class Entries implements ParseListener {
        final List<ComplexDataObject> parsed = new ArrayList<ComplexDataObject>();

        public void onStartBatch(Element el) {
        }

        public void onEndBatch(Element el) {
        }

        public Object onBatchEntryParsed(Object obj) {
            parsed.add((ComplexDataObject) obj);
            return obj;
        }

        public void onBatchEntryFailed(Object obj, ParserException e) {
        }

        public String generateFailedName(String sourceName) {
            return sourceName;
        }

        public boolean isAdditionalBatch(Element el) {
            return false;
        }
    }

    @Test
    public void xmlAndJsonReading() throws Exception {
        DataModel m = new DataModel();
        // the batch's own text between and after the entries is not an entry
        ComplexDataType entry = type("Entry", m);
        entry.addElementDecl(string("v", 1, 1, m));
        ComplexDataType batch = type("Batch", m);
        // With batch processing on, each entry is handed to the listener as it is parsed. The
        // newlines and indentation in the input must not count as a third entry.
        batch.setProcessAsBatch(true);
        batch.addElementDecl(new Element("entry", 0, DataComponent.CARDINALITY_UNBOUNDED, entry, m));
        XMLSource source = new XMLSource(new StringReader("<batch>\n  <entry><v>1</v></entry>\n  <entry><v>2</v></entry>\n</batch>"));
        Entries entries = new Entries();
        source.setParseListener(entries);
        source.readObject(new Element("batch", 1, 1, batch, m));
        assertEquals(2, entries.parsed.size());
        assertEquals("2", entries.parsed.get(1).getElement("v"));

        // content of an xs:any slot keeps its place between its neighbours
        ComplexDataType shop = type("Shop", m);
        shop.addElementDecl(string("customer", 1, 1, m));
        // The any slot lies between customer and note. The round trip is equal to the input only
        // if extra is written back in that same place.
        shop.addElementDecl(new AnyElement(0, DataComponent.CARDINALITY_UNBOUNDED, m));
        shop.addElementDecl(string("note", 0, 1, m));
        Element shopRoot = new Element("shop", 1, 1, shop, m);
        String xml = "<shop><customer>c</customer><extra>x</extra><note>n</note></shop>";
        assertEquals(xml, writeXml(readXml(xml, shopRoot)));

        // a required element of the base type is missing before the extension's own element
        ComplexDataType base = type("Base", m);
        base.addElementDecl(string("a", 1, 1, m));
        ComplexDataType derived = type("Derived", m);
        // As an extension, the base type's a must come before the derived type's own z, so the
        // input below lacks a required element.
        derived.setBaseType(base);
        derived.setExtension(true);
        derived.addElementDecl(string("z", 1, 1, m));
        try {
            readXml("<E><z>1</z></E>", new Element("E", 1, 1, derived, m));
            fail("missing base element accepted");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'a' before 'z'"));
        }

        // xsi:nil="1" is nil
        ComplexDataType priced = type("Priced", m);
        Element amount = string("amount", 1, 1, m);
        amount.setNillable(true);
        priced.addElementDecl(amount);
        Element pricedRoot = new Element("priced", 1, 1, priced, m);
        // XML Schema booleans accept 1 as well as true.
        ComplexDataObject nil = readXml("<priced xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
            + "<amount xsi:nil='1'/></priced>", pricedRoot);
        assertNull(nil.getElement("amount"));

        // error paths of the next document start at its own root
        readXml("<priced><amount>1</amount></priced>", document("PricedDocument", pricedRoot, m));
        try {
            readXml("<E><z>1</z></E>", document("EDocument", new Element("E", 1, 1, derived, m), m));
            fail("missing base element accepted");
        } catch (ParserException e) {
            // The doubled backslash in the Java literal is a single backslash in the message,
            // which is the separator between path steps.
            assertTrue(e.getMessage(), e.getMessage().contains("EDocument\\E"));
        }

        // an array the parent does not declare is skipped over whole
        ComplexDataObject json = new JsonSource(new StringReader("{\"shop\":{\"customer\":\"c\",\"extras\":[\"a\",\"b\"],"
            + "\"note\":\"n\"}}")).readObject(shopRoot);
        assertEquals("c", json.getElement("customer"));
        assertEquals("n", json.getElement("note"));
        // and so is an object, with the objects and fields nested in it
        json = new JsonSource(new StringReader("{\"shop\":{\"customer\":\"c\",\"extra\":{\"x\":\"1\",\"y\":{\"z\":\"2\"}},"
            + "\"note\":\"n\"}}")).readObject(shopRoot);
        assertEquals("c", json.getElement("customer"));
        assertEquals("n", json.getElement("note"));
    }

    @Test
    public void xmlStaxTagValueInterchangeWriting() throws Exception {
        DataModel m = new DataModel();
        // Elements fall in urn:shop while attributes stay unqualified. For that reason id is
        // expected with an empty namespace URI, written as {}id.
        m.setTargetNamespace("urn:shop");
        ComplexDataType amountType = type("Amount", m);
        // Amount has decimal simple content plus a required ccy attribute.
        amountType.setContentType((SimpleDataType) DecimalDataType.getInstance());
        amountType.addAttrDecl(new Attribute("ccy", 1, 1, GenericStringDataType.getInstance(), m));
        ComplexDataType para = type("Para", m);
        para.setMixed(true);
        para.addElementDecl(string("b", 0, DataComponent.CARDINALITY_UNBOUNDED, m));
        GenericDateDataType day = new GenericDateDataType();
        day.setFormatPattern("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        ComplexDataType order = type("Order", m);
        order.addAttrDecl(new Attribute("id", 1, 1, GenericStringDataType.getInstance(), m));
        Element amount = new Element("amount", 1, 1, amountType, m);
        // Amount is required and nillable, and o is given no amount before the XML is written, so
        // it comes out as a nil element.
        amount.setNillable(true);
        order.addElementDecl(amount);
        order.addElementDecl(new Element("p", 0, 1, para, m));
        order.addElementDecl(string("name", 0, 1, m));
        order.addElementDecl(new Element("due", 0, 1, day, m));
        Element orderRoot = new Element("order", 1, 1, order, m);

        // an unqualified attribute is reported in no namespace
        ComplexDataObject o = (ComplexDataObject) orderRoot.createObject();
        o.setAttr("id", "O1");
        final List<String> attributes = new ArrayList<String>();
        SAXSink sax = new SAXSink();
        sax.setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                for (int i = 0; i < atts.getLength(); i++)
                    attributes.add("{" + atts.getURI(i) + "}" + atts.getLocalName(i));
            }
        });
        sax.writeObject(o);
        assertTrue(attributes.toString(), attributes.contains("{}id"));

        // a nil element built in code is written with the xsi prefix and reads back as nil
        String xml = writeXml(o);
        assertTrue(xml, xml.contains("xsi:nil=\"true\""));
        ComplexDataObject back = readXml(xml, orderRoot);
        assertNull(back.getElement("amount"));

        // the StAX view keeps mixed text after the last child
        ComplexDataObject mixed = readXml("<order xmlns='urn:shop' id='O1'><amount ccy='EUR'>1</amount>"
            + "<p>Hello <b>big</b> world</p></order>", orderRoot);
        StringBuilder text = new StringBuilder();
        XMLStreamReader r = new CDOStreamReader((ComplexDataObject) mixed.getElement("p"));
        // Each text event is followed by a bar. The three events are the text before b, the text
        // inside b, and the trailing text after the last child.
        while (r.hasNext())
            if (r.next() == XMLStreamConstants.CHARACTERS)
                text.append(r.getText()).append('|');
        assertEquals("Hello |big| world|", text.toString());

        // getTextCharacters copies up to length characters and gives the count
        o.addElement("name", "Zed");
        r = new CDOStreamReader(o);
        // This skips ahead to the first text event, which is name's Zed because o has no other
        // text content yet.
        while (r.next() != XMLStreamConstants.CHARACTERS) {
        }
        char[] buf = new char[16];
        // The buffer holds 16 characters but only 3 are available, so the return value is the 3
        // characters copied, not the buffer size.
        assertEquals(3, r.getTextCharacters(0, buf, 0, 16));
        assertEquals("Zed", new String(buf, 0, 3));

        // simple content is written before the attribute entries
        ComplexDataObject price = (ComplexDataObject) amount.createObject();
        // The expected 12.50 keeps the BigDecimal's scale of 2.
        price.setContent(new BigDecimal("12.50"));
        price.setAttr("ccy", "EUR");
        o.addElement("amount", price);
        StringWriter tags = new StringWriter();
        TagValuePairSink tagSink = new TagValuePairSink(tags);
        tagSink.setHumanReadable(false);
        tagSink.writeObject(price);
        // Each entry is name colon value, with attributes after an @ sign, and the record ends
        // with a newline.
        assertEquals("amount: 12.50@ccy: EUR\n", tags.toString());

        // interchange values are written in their type's format
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.addElement("due", utc.parse("2024-03-15"));
        StringWriter out = new StringWriter();
        InterchangeSink interchange = new InterchangeSink(out);
        // Text outside @{...}@ is copied as it is, and the placeholder is replaced by due
        // formatted with its type's pattern.
        interchange.setContent("by @{due}@");
        interchange.writeObject(o);
        assertEquals("by 2024-03-15", out.toString());
    }

    /**
     * Because SELL has a body, SELL.getClass() is an anonymous subclass of Side. Its toString
     * gives sell, while the expected value is the name SELL.
     */
    enum Side {
        BUY, SELL {
            public String toString() {
                return "sell";
            }
        }
    }

    /**
     * The field is private and has no accessor, and the model maps it to a string element.
     */
    static class Trade {
        private Side side = Side.SELL;
    }

    /**
     * The initiator is the tag text that comes before each value, such as E: or F:.
     */
    private static GenericStringDataType tagged(String name, String initiator, DataModel m) {
        GenericStringDataType t = new GenericStringDataType();
        t.setName(name);
        t.setModel(m);
        t.setInitiator(new String[] {initiator});
        return t;
    }

    @Test
    public void javaFixedTaggedBinary() throws Exception {
        DataModel m = new DataModel();
        // an enum constant with its own body is stored by its name
        ComplexDataType trade = type("Trade", m);
        trade.addElementDecl(string("side", 1, 1, m));
        ComplexDataObject fromJava = new JavaClassSource().convertObject(new Element("trade", 1, 1, trade, m), new Trade());
        assertEquals("SELL", fromJava.getElement("side"));

        // a date with a format pattern is read in the type's time zone
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        GenericDateDataType day = new GenericDateDataType();
        day.setName("Day");
        day.setModel(m);
        day.setFormatPattern("yyyyMMdd");
        day.setTimeZone(newYork);
        ComplexDataType record = type("Record", m);
        record.addElementDecl(new Element("day", 1, 1, day, m));
        FixedLengthSource fixed = new FixedLengthSource();
        fixed.setSource("20240131".getBytes("US-ASCII"));
        SimpleDateFormat nyDay = new SimpleDateFormat("yyyyMMdd");
        nyDay.setTimeZone(newYork);
        assertEquals(nyDay.parse("20240131"), fixed.readObject(new Element("record", 1, 1, record, m)).getElement("day"));

        // a mandatory repeating tagged field ends at the next field's tag
        ComplexDataType tags = type("Tags", m);
        // e is mandatory and may repeat, but the input has only one e. Its value has to stop at
        // the F: tag and not run on to the end.
        tags.addElementDecl(new Element("e", 1, DataComponent.CARDINALITY_UNBOUNDED, tagged("EType", "E:", m), m));
        tags.addElementDecl(new Element("f", 1, 1, tagged("FType", "F:", m), m));
        ComplexDataObject tagged = new TextualSource(new StringReader("E:abcF:xyz")).readObject(new Element("tags", 1, 1, tags, m));
        assertEquals("abc", tagged.getElement("e"));
        assertEquals("xyz", tagged.getElement("f"));

        // a string of 128 to 255 bytes behind an 8-bit length prefix reads back
        GenericStringDataType text = new GenericStringDataType();
        text.setName("Text");
        text.setModel(m);
        // The length prefix is one 8-bit byte. A length of 200 becomes the byte 0xC8, which is -56
        // as a signed Java byte, so the reader has to treat it as unsigned.
        text.setLengthSize(8);
        ComplexDataType message = type("Message", m);
        message.addElementDecl(new Element("text", 1, 1, text, m));
        // This pads x on the left with 199 spaces, giving 200 characters.
        String longText = String.format("%200s", "x");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(200);
        bytes.write(longText.getBytes("US-ASCII"));
        BinarySource binarySource = new BinarySource();
        binarySource.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(longText, binarySource.readObject(new Element("message", 1, 1, message, m)).getElement("text"));

        // the byte-aligned writer counts bytes for numbers and byte arrays
        ByteAlignedBitDataWriter writer = new ByteAlignedBitDataWriter(new ByteArrayOutputStream());
        // 32 bits make 4 bytes for the integer and another 4 for the array, so 8 bytes in all.
        writer.writeInteger(7, 32);
        writer.write(new byte[] {1, 2, 3, 4}, 32);
        assertEquals(8, writer.getWrittenBytes());
    }

    private static final SdoTypeHandlerV1 H = new SdoTypeHandlerV1();
    private static final DefaultEnumeration LEVELS = new DefaultEnumeration();
    /** counts {ub xs:unsignedByte, us xs:unsignedShort, ui xs:unsignedInt, level int enumerated 1|2|3} */
    static final Element COUNTS;

    static {
        DataModel m = new DataModel();
        for (String level : new String[] {"1", "2", "3"})
            LEVELS.addEntry(level, null, null);
        IntDataType level = new IntDataType();
        level.setName("Level");
        level.setModel(m);
        level.addValidator(LEVELS);
        ComplexDataType counts = type("Counts", m);
        // Objects of this type are CountsCdo instances, whose createSDO supplies CountsSdo.
        counts.setValidObjectClass(CountsCdo.class);
        counts.addElementDecl(new Element("ub", 1, 1, UnsignedByteDataType.getInstance(), m));
        counts.addElementDecl(new Element("us", 1, 1, UnsignedShortDataType.getInstance(), m));
        counts.addElementDecl(new Element("ui", 1, 1, UnsignedIntDataType.getInstance(), m));
        counts.addElementDecl(new Element("level", 1, 1, level, m));
        COUNTS = new Element("counts", 1, 1, counts, m);
    }

    public static class CountsCdo extends ComplexDataObject {
        public CountsCdo() {
            super(COUNTS, (ComplexDataType) COUNTS.getType());
        }

        @Override
        public SimpleDataObject createSDO(ByteBuffer buffer) {
            return new CountsSdo(buffer);
        }
    }

    /** Decodes the version byte, ub as one byte, us and ui as integers and level as its index. */
    public static class CountsSdo extends SimpleDataObject {
        CountsSdo(ByteBuffer b) {
            data = b;
        }

        public String getComplexDataObjectName() {
            return CountsCdo.class.getName();
        }

        /**
         * Offset 0 is the version byte, so ub is at 1. The mask turns the stored byte back into
         * 200 and not -56.
         */
        public Short getUb() {
            return Short.valueOf((short) (H.readByte(data, 1) & 0xFF));
        }

        /**
         * us starts right after ub's single byte and is variable-length, so the fields after it
         * have to skip over its encoded size.
         */
        public Integer getUs() {
            return Integer.valueOf(H.readBigInteger(data, 2).intValue());
        }

        public Long getUi() {
            return Long.valueOf(H.readBigInteger(data, 2 + H.skipBigInteger(data, 2)).longValue());
        }

        public Integer getLevel() {
            // level comes after both variable-length integers. The stored index goes through
            // LEVELS, so index 1 gives entry "2", which is then parsed to 2.
            int p = 2 + H.skipBigInteger(data, 2);
            p += H.skipBigInteger(data, p);
            return Integer.valueOf(LEVELS.getValue(H.readInt(data, p)));
        }
    }

    /** A record of comma separated fields ended by a new line, as generated CSV classes read one. */
    static class CsvRecord extends SimpleDataObject {
        CsvRecord(String text) {
            data = ByteBuffer.wrap(text.getBytes());
            setDelimiter(new byte[] {','});
            setTerminator(new byte[] {'\n'});
        }

        public String getComplexDataObjectName() {
            return null;
        }

        /**
         * The position is zero-based, so field(1) is the second field.
         */
        String field(int position) {
            return calculateStringAtPosition(position);
        }
    }

    @Test
    public void spreadsheetsAndSdo() throws Exception {
        DataModel m = new DataModel();
        // a numeric cell read into a string gives the number as the cell shows it
        ComplexDataType row = type("Row", m);
        row.addElementDecl(string("code", 1, 1, m));
        Workbook wb = new HSSFWorkbook();
        // The numeric cell holds a double, and the expected string is 12345 with no .0 after it.
        wb.createSheet("Data").createRow(0).createCell(0).setCellValue(12345);
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        wb.write(xls);
        SSSource sheet = new SSSource(new ByteArrayInputStream(xls.toByteArray()));
        // This names the sheet and then row 0, column 0, which is the cell written above.
        sheet.setStartLocation("Data!R0C0");
        assertEquals("12345", sheet.readObject(new Element("row", 1, 1, row, m)).getElement("code"));

        // unsigned and enumerated int values are written to an SDO and read back
        CountsCdo counts = new CountsCdo();
        // Each value is outside its signed Java range: 200 for a byte, 60000 for a short and
        // 4000000000 for an int.
        counts.addElement("ub", Short.valueOf((short) 200));
        counts.addElement("us", Integer.valueOf(60000));
        counts.addElement("ui", Long.valueOf(4000000000L));
        counts.addElement("level", Integer.valueOf(2));
        ComplexDataObject back = C24.toCdo(C24.toSdo(counts));
        assertEquals(Short.valueOf((short) 200), back.getElement("ub"));
        assertEquals(Integer.valueOf(60000), back.getElement("us"));
        assertEquals(Long.valueOf(4000000000L), back.getElement("ui"));
        assertEquals(Integer.valueOf(2), back.getElement("level"));

        // fields end at the record's terminator, and a last record without one runs to the end
        assertEquals("b", new CsvRecord("a,b\nc,d").field(1));
        assertEquals("d", new CsvRecord("c,d").field(1));
    }
}
