package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.AlignToBorder;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.SQLBlob;
import biz.c24.io.api.data.SQLClob;
import biz.c24.io.api.data.SQLClobDataType;
import biz.c24.io.api.data.SdoTypeHandlerV1;
import biz.c24.io.api.data.SimpleDataObject;
import biz.c24.io.api.data.SimpleDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

/**
 * Good input through the spreadsheet, SDO, XML/StAX/interchange and text views, one test per view.
 */
public class SheetsSdoViewsTextTest {

    private static final DataModel M = new DataModel();
    private static final SdoTypeHandlerV1 H = new SdoTypeHandlerV1();
    static final Element PAY;

    /** Pay: @kind and ccy required, each with a default, then amt and tag 0..n. */
    static {
        ComplexDataType pay = type("Pay", el("ccy", 1, 1, GenericStringDataType.getInstance(), null),
            el("amt", 1, 1, IntDataType.getInstance(), null),
            el("tag", 0, DataComponent.CARDINALITY_UNBOUNDED, GenericStringDataType.getInstance(), null));
        pay.getElementDecl("ccy").setDefaultValue("USD");
        Attribute kind = new Attribute("kind", 1, 1, GenericStringDataType.getInstance(), M);
        kind.setDefaultValue("std");
        pay.addAttrDecl(kind);
        pay.setValidObjectClass(PayCdo.class);
        PAY = new Element("pay", 1, 1, pay, M);
    }

    private static ComplexDataType type(String name, Element... children) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(M);
        for (Element child : children)
            t.addElementDecl(child);
        return t;
    }

    private static Element el(String name, int min, int max, DataType type, String ssOffset) {
        Element e = new Element(name, min, max, type, M);
        e.setSSOffset(ssOffset);
        return e;
    }

    private static ComplexDataObject readSheet(byte[] bytes, String start, Element root) throws Exception {
        SSSource source = new SSSource(new ByteArrayInputStream(bytes));
        source.setStartLocation(start);
        return source.readObject(root);
    }

    /**
     * The timeout makes a reader that never ends an unbounded repeat fail instead of hang.
     */
    @Test(timeout = 20000)
    public void spreadsheets() throws Exception {
        // Data: rows of name | qty (the second one text) | price | date formula | choice of int or text
        Workbook wb = new HSSFWorkbook();
        Sheet data = wb.createSheet("Data");
        // Cell kinds alternate by row. qty is a number in the first row and text in the second.
        // The choice cell is text and then a number, so the choice takes b first and a second.
        Object[][] rows = {{"pen", 3.0, "x"}, {"ink", "42", 7.0}};
        for (int i = 0; i < rows.length; i++) {
            Row row = data.createRow(i);
            row.createCell(0).setCellValue((String) rows[i][0]);
            if (rows[i][1] instanceof String)
                row.createCell(1).setCellValue((String) rows[i][1]);
            else
                row.createCell(1).setCellValue((Double) rows[i][1]);
            // 0.1 is stored as a double, yet the read must give BigDecimal 0.1, not the double's
            // exact binary expansion.
            row.createCell(2).setCellValue(0.1);
            // The date comes from a formula cell, so the read must use its result, not the formula
            // text.
            row.createCell(3).setCellFormula("DATE(2024,1,15)");
            if (rows[i][2] instanceof String)
                row.createCell(4).setCellValue((String) rows[i][2]);
            else
                row.createCell(4).setCellValue((Double) rows[i][2]);
        }
        // Nums: an int column of a number and a text, then nothing
        Sheet nums = wb.createSheet("Nums");
        nums.createRow(0).createCell(0).setCellValue(1);
        // The int column must accept the text "2" as well as the number 1.
        nums.createRow(1).createCell(0).setCellValue("2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);

        ComplexDataType pick = type("Pick", el("a", 1, 1, IntDataType.getInstance(), null),
            el("b", 1, 1, GenericStringDataType.getInstance(), null));
        pick.setContentModel(ContentModelEnum.CHOICE);
        // RC1 steps one column right on the same row and R1C one row down. This matches the
        // layout: name in column 0, qty to pick in columns 1 to 4, one line per row.
        ComplexDataType line = type("Line", el("name", 1, 1, GenericStringDataType.getInstance(), null),
            el("qty", 1, 1, IntDataType.getInstance(), "RC1"), el("price", 1, 1, DecimalDataType.getInstance(), "RC1"),
            el("when", 1, 1, GenericDateDataType.getInstance(), "RC1"), el("pick", 1, 1, pick, "RC1"));
        Element root = new Element("root", 1, 1, type("Root",
            el("line", 1, DataComponent.CARDINALITY_UNBOUNDED, line, "R1C")), M);
        // Start locations read as sheet!RrowCcol, zero-based, so R0C0 is the first cell of Data.
        ComplexDataObject o = readSheet(out.toByteArray(), "Data!R0C0", root);
        assertEquals(2, o.getElementCount("line"));
        ComplexDataObject first = (ComplexDataObject) o.getElement("line", 0);
        ComplexDataObject second = (ComplexDataObject) o.getElement("line", 1);
        assertEquals(new Integer(42), second.getElement("qty"));
        assertEquals(new BigDecimal("0.1"), first.getElement("price"));
        assertEquals("2024-01-15", new SimpleDateFormat("yyyy-MM-dd").format((Date) first.getElement("when")));
        assertEquals("x", ((ComplexDataObject) first.getElement("pick")).getElement("b"));
        assertEquals(new Integer(7), ((ComplexDataObject) second.getElement("pick")).getElement("a"));

        Element numsRoot = new Element("nums", 1, 1, type("Nums",
            el("n", 1, DataComponent.CARDINALITY_UNBOUNDED, IntDataType.getInstance(), "R1C")), M);
        o = readSheet(out.toByteArray(), "Nums!R0C0", numsRoot);
        assertEquals(2, o.getElementCount("n"));
        assertEquals(new Integer(2), o.getElement("n", 1));

        // rows with no offset, each with a CLOB memo, written and read back
        ComplexDataType memoLine = type("MemoLine", el("name", 1, 1, GenericStringDataType.getInstance(), null),
            el("memo", 1, 1, SQLClobDataType.getInstance(), "RC1"));
        Element memos = new Element("memos", 1, 1, type("Memos",
            el("row", 1, DataComponent.CARDINALITY_UNBOUNDED, memoLine, null)), M);
        o = (ComplexDataObject) memos.createObject();
        for (String name : new String[] {"a", "b"}) {
            ComplexDataObject row = (ComplexDataObject) o.getElementDecl("row").createObject();
            row.addElement("name", name);
            row.addElement("memo", new SQLClob("memo " + name));
            o.addElement("row", row);
        }
        SSSink sink = new SSSink();
        out = new ByteArrayOutputStream();
        sink.setOutputStream(out);
        sink.writeObject(o);
        // No sheet name is given, since the sink chose the layout.
        o = readSheet(out.toByteArray(), "R0C0", memos);
        assertEquals(2, o.getElementCount("row"));
        ComplexDataObject row = (ComplexDataObject) o.getElement("row", 1);
        assertEquals("b", row.getElement("name"));
        // getSubString is 1-based, so 1 and 6 cover all of "memo b".
        assertEquals("memo b", ((SQLClob) row.getElement("memo")).getSubString(1, 6));

        // a row block that fails to parse leaves the reader on its row: the failed line attempt on the
        // foot row ends the repeat, and the foot is read from that row
        wb = new HSSFWorkbook();
        Sheet s = wb.createSheet("S");
        // Row 3 holds only the number 3, with no qty cell beside it.
        Object[][] cells = {{"T"}, {"a", 1.0}, {"b", 2.0}, {3.0}};
        for (int i = 0; i < cells.length; i++) {
            Row r = s.createRow(i);
            for (int j = 0; j < cells[i].length; j++)
                if (cells[i][j] instanceof String)
                    r.createCell(j).setCellValue((String) cells[i][j]);
                else
                    r.createCell(j).setCellValue((Double) cells[i][j]);
        }
        out = new ByteArrayOutputStream();
        wb.write(out);
        Element report = new Element("report", 1, 1, type("Report",
            el("head", 1, 1, type("Head", el("title", 1, 1, GenericStringDataType.getInstance(), null)), null),
            el("line", 0, DataComponent.CARDINALITY_UNBOUNDED, type("Pair",
                el("name", 1, 1, GenericStringDataType.getInstance(), null),
                el("qty", 1, 1, IntDataType.getInstance(), "RC1")), null),
            el("foot", 1, 1, type("Foot", el("total", 1, 1, IntDataType.getInstance(), null)), null)), M);
        o = readSheet(out.toByteArray(), "S!R0C0", report);
        assertEquals(2, o.getElementCount("line"));
        assertEquals(new Integer(3), ((ComplexDataObject) o.getElement("foot")).getElement("total"));
        // a choice tries its next alternative from the same row
        wb = new HSSFWorkbook();
        wb.createSheet("S").createRow(0).createCell(0).setCellValue("x");
        out = new ByteArrayOutputStream();
        wb.write(out);
        // A needs q one column right, which the single-cell row lacks. A fails and B reads "x"
        // from the same cell.
        ComplexDataType either = type("Either", el("a", 1, 1, type("A",
            el("p", 1, 1, GenericStringDataType.getInstance(), null), el("q", 1, 1, IntDataType.getInstance(), "RC1")), null),
            el("b", 1, 1, type("B", el("p", 1, 1, GenericStringDataType.getInstance(), null)), null));
        either.setContentModel(ContentModelEnum.CHOICE);
        o = readSheet(out.toByteArray(), "S!R0C0", new Element("either", 1, 1, either, M));
        assertEquals(0, o.getElementCount("a"));
        assertEquals("x", ((ComplexDataObject) o.getElement("b")).getElement("p"));
    }

    public static class PayCdo extends ComplexDataObject {
        public PayCdo() {
            super(PAY, (ComplexDataType) PAY.getType());
        }

        @Override
        public SimpleDataObject createSDO(ByteBuffer buffer) {
            return new PaySdo(buffer);
        }
    }

    /** Reads Pay from its buffer as generated code does: version, kind, ccy, amt, a 1-bit bitmap, tags. */
    public static class PaySdo extends SimpleDataObject {
        public PaySdo() {
        }

        PaySdo(ByteBuffer b) {
            data = b;
        }

        /**
         * Walks the whole buffer on every call. Byte 0 is the version, then the kind and ccy
         * strings, then amt and a one-byte bitmap. When bit 0 is set, a count follows, then that
         * many tags.
         */
        private Object[] fields() {
            Object[] v = new Object[4];
            int p = 1;
            for (int i = 0; i < 2; i++) {
                v[i] = H.readString(data, p, null);
                p += H.skipString(data, p, null);
            }
            v[2] = H.readInt(data, p);
            p += H.skipInt(data, p);
            // With bit 0 clear no tags follow and v[3] stays null.
            if (H.isBitSet(H.readBytes(data, p++, 1), 0)) {
                String[] tags = new String[H.readInt(data, p)];
                p += H.skipInt(data, p);
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = H.readString(data, p, null);
                    p += H.skipString(data, p, null);
                }
                v[3] = tags;
            }
            // Stopping short of or past the capacity means this layout no longer matches what
            // C24.toSdo wrote.
            assertEquals("whole buffer read", data.capacity(), p);
            return v;
        }

        public String getComplexDataObjectName() {
            return PayCdo.class.getName();
        }

        public String getKind() { return (String) fields()[0]; }
        public String getCcy() { return (String) fields()[1]; }
        public Integer getAmt() { return (Integer) fields()[2]; }
        public String[] getTag() { return (String[]) fields()[3]; }
    }

    /** A delimited record as generated code reads it, fields split by "||", its length the whole text. */
    static class Rec extends SimpleDataObject {
        Rec(String text) {
            data = ByteBuffer.wrap(text.getBytes());
            // Fields are split on the two-byte "||" and indexed from zero, so field(1) of "ab||cd"
            // is "cd".
            setDelimiter("||".getBytes());
        }

        public String getComplexDataObjectName() {
            return null;
        }

        /**
         * The record spans all of the wrapped text.
         */
        protected int getByteLength() {
            return data.capacity();
        }

        String field(int i) {
            return calculateStringAtPosition(i);
        }

        int position(List<SimpleDataObject> list, int fieldNum, int offset) {
            return calculateRepeatingElementPosition(list, fieldNum, offset);
        }

        int[] maskLengths(byte[] mask) {
            // The test's 5-byte mask spans 5 * 8 = 40 bits, more than an int holds.
            return new int[] {getByteLengthFromMask(mask, 0), getByteLengthFromMask(mask, 0, mask.length * 8)};
        }
    }

    @Test
    public void sdo() throws Exception {
        PayCdo o = new PayCdo();
        o.setAttr("kind", "std");
        o.addElement("ccy", "USD");
        o.addElement("amt", Integer.valueOf(5));
        o.addElement("tag", "a");
        o.addElement("tag", "b");
        PaySdo sdo = C24.toSdo(o);
        assertEquals("USD", sdo.getCcy());
        ComplexDataObject back = C24.toCdo(sdo);
        assertEquals("std", back.getAttr("kind"));
        assertEquals(Integer.valueOf(5), back.getElement("amt"));
        assertEquals(2, back.getElementCount("tag"));
        assertEquals("b", back.getElement("tag", 1));

        // an SDO on a slice of a larger buffer serialises its own bytes only
        byte[] bytes = sdo.getData().array();
        byte[] larger = new byte[bytes.length + 3];
        System.arraycopy(bytes, 0, larger, 3, bytes.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // slice() keeps the larger array behind the buffer, at array offset 3. Serialising that
        // array whole would add three zero bytes and break the whole-buffer check in fields().
        new ObjectOutputStream(out).writeObject(new PaySdo(ByteBuffer.wrap(larger, 3, bytes.length).slice()));
        PaySdo copy = (PaySdo) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
        assertArrayEquals(new String[] {"a", "b"}, copy.getTag());

        // the handler's unsigned 8-byte word, table-string size and whole-byte bitmaps
        out = new ByteArrayOutputStream();
        H.writeUnsigned(out, BigInteger.valueOf(5));
        assertEquals(BigInteger.valueOf(5), H.readUnsigned8ByteWord(ByteBuffer.wrap(out.toByteArray()), 0));
        String[] common = {"USD", "EUR"};
        char[] text = new char[127];
        Arrays.fill(text, 'x');
        // sizeOf must predict exactly the byte count that write returns for the same string and
        // common table.
        assertEquals(H.write(new ByteArrayOutputStream(), new String(text), common), H.sizeOf(new String(text), common));
        // 16 bits is exactly 2 whole bytes, so every set bit comes back unchanged.
        assertArrayEquals(new byte[] {-1, -1}, H.readBytesWithBitmapDefined(ByteBuffer.wrap(new byte[] {-1, -1}), 0, 2, 16));

        // delimited fields, repeating record positions and masks wider than an int
        Rec rec = new Rec("ab||cd");
        assertEquals("cd", rec.field(1));
        // A field past the last delimiter reads as an empty string rather than failing.
        assertEquals("", rec.field(2));
        List<SimpleDataObject> list = Arrays.<SimpleDataObject>asList(new Rec("ab"), new Rec("cde"), new Rec("f"));
        assertEquals(15, rec.position(list, 1, 10));
        assertArrayEquals(new int[] {9, 9}, rec.maskLengths(new byte[] {1, 0, 0, 0, 0}));

        // JDBC positions are 1-based for streams as for getBytes and getSubString
        byte[] two = new byte[2];
        // Position 2 with length 2 takes the second and third bytes, 2 and 3.
        new SQLBlob(new byte[] {1, 2, 3, 4}).getBinaryStream(2, 2).read(two);
        assertArrayEquals(new byte[] {2, 3}, two);
        char[] three = new char[3];
        new SQLClob("abcdef").getCharacterStream(2, 3).read(three);
        assertEquals("bcd", new String(three));
    }

    /** deal(@ref as Ref) {party: Party or derived Bank, amount: text content with default 0, remark as Remark 0..1} */
    private static ComplexDataObject deal() {
        ComplexDataType party = new ComplexDataType() { }; // a declared type, not the any type
        party.setName("Party");
        party.setModel(M);
        party.addElementDecl(el("name", 1, 1, GenericStringDataType.getInstance(), null));
        ComplexDataType bank = type("Bank", el("name", 1, 1, GenericStringDataType.getInstance(), null),
            el("bic", 1, 1, GenericStringDataType.getInstance(), null));
        // Both links are set: the base type on Bank and its registration on Party. A Bank party
        // can then be written with xsi:type and resolved on reading.
        bank.setBaseType(party);
        party.addDerivedType("Bank", bank);
        ComplexDataType amount = type("Amount");
        amount.setContentType((SimpleDataType) GenericStringDataType.getInstance());
        Element remark = el("remark", 0, 1, GenericStringDataType.getInstance(), null);
        // The XML name is Remark while the object keeps remark; the same holds for Ref and ref.
        remark.setOriginalName("Remark");
        ComplexDataType deal = type("Deal", el("party", 1, 1, party, null), el("amount", 1, 1, amount, null), remark);
        deal.getElementDecl("amount").setDefaultValue("0");
        Attribute ref = new Attribute("ref", 0, 1, GenericStringDataType.getInstance(), M);
        ref.setOriginalName("Ref");
        deal.addAttrDecl(ref);

        ComplexDataObject o = (ComplexDataObject) new Element("deal", 1, 1, deal, M).createObject();
        o.addNamespaceMapping(new NamespaceMapping("urn:p", "p"));
        o.setAttr("ref", "D1");
        ComplexDataObject b = (ComplexDataObject) deal.getElementDecl("party").createObject("Bank", null);
        b.addElement("name", "ACME");
        b.addElement("bic", "ACMEGB2L");
        o.addElement("party", b);
        ComplexDataObject a = (ComplexDataObject) o.getElementDecl("amount").createObject();
        // The content equals the declared default, yet it must still appear as <amount>0</amount>.
        a.setContent("0");
        o.addElement("amount", a);
        // The remark looks like a CDATA section plus a bare ampersand. Written out, the CDATA
        // markup stays as is and & becomes &amp;, so reading back yields "axb & c", not this
        // string.
        o.addElement("remark", "a<![CDATA[x]]>b & c");
        return o;
    }

    @Test
    public void xmlStaxInterchange() throws Exception {
        ComplexDataObject o = deal();
        XMLSink sink = new XMLSink();
        // Without indentation the expected tags sit next to each other, as the contains check
        // needs.
        sink.setHumanReadable(false);
        sink.setWriteOptionalDefaultValues(true);
        sink.getWrappedSink().setWriteEntityReferences(true);
        StringWriter xml = new StringWriter();
        sink.setWriter(xml);
        sink.writeObject(o);
        assertTrue(xml.toString(), xml.toString().contains("<amount>0</amount><Remark>a<![CDATA[x]]>b &amp; c</Remark>"));
        ComplexDataObject back = new XMLSource(new StringReader(xml.toString())).readObject(o.getDefiningElementDecl());
        assertEquals("Bank", ((ComplexDataObject) back.getElement("party")).getType().getName());
        assertEquals("D1", back.getAttr("ref"));
        assertEquals("axb & c", back.getElement("remark"));

        XMLStreamReader r = new CDOStreamReader(o);
        // The first tag is deal, carrying Ref. The second is party, typed Bank through xsi:type.
        r.nextTag();
        assertEquals("D1", r.getAttributeValue(null, "Ref"));
        r.nextTag();
        assertEquals("Bank", r.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type"));
        assertEquals("urn:p", r.getNamespaceURI("p"));
        // the renamed element comes under its XML name
        while (!r.isStartElement() || !"Remark".equals(r.getLocalName()))
            r.next();

        StringWriter out = new StringWriter();
        InterchangeSink interchange = new InterchangeSink(out);
        // Only @{path}@ is replaced. The bare {user} and the @ in the address pass through
        // literally.
        interchange.setContent("Mail {user}@acme.com about @{party/name}@");
        interchange.writeObject(o);
        assertEquals("Mail {user}@acme.com about ACME", out.toString());
    }

    /** rec {skip min..1: ignored, simple or complex, to the nearest of "|" and ";"; rest}, read from "abc;def|" */
    private static Object restAfterSkip(int min, DataType skipType) throws Exception {
        // These calls change the type passed in, so callers pass a new instance rather than a
        // shared getInstance() one.
        skipType.setName("Skip");
        skipType.setModel(M);
        skipType.setTerminator(new String[] {"|", ";"});
        Element skip = el("skip", min, 1, skipType, null);
        skip.setIgnoredElement(true);
        Element rec = new Element("rec", 1, 1, type("Rec", skip, el("rest", 1, 1, GenericStringDataType.getInstance(), null)), M);
        // The nearest terminator is the ";" at index 3, before the "|" at 7. Skip takes "abc" and
        // rest gets "def|".
        return new DefaultSource(new StringReader("abc;def|")).readObject(rec).getElement("rest");
    }

    @Test
    public void text() throws Exception {
        // The result must be the same whether skip is required or optional, simple or complex.
        assertEquals("def|", restAfterSkip(1, new GenericStringDataType()));
        assertEquals("def|", restAfterSkip(0, new GenericStringDataType()));
        assertEquals("def|", restAfterSkip(1, new ComplexDataType()));

        // a line ending on a multiple of its align border gets no padding and reads back as written
        ComplexDataType line = type("AlignedLine", el("code", 1, 1, GenericStringDataType.getInstance(), null));
        line.setTerminator(new String[] {";"});
        line.setAlignToBorder(new AlignToBorder(".", 4));
        Element lineEl = el("line", 1, DataComponent.CARDINALITY_UNBOUNDED, line, null);
        Element rec = new Element("rec", 1, 1, type("AlignedLines", lineEl), M);
        ComplexDataObject o = (ComplexDataObject) rec.createObject();
        for (String code : new String[] {"abc", "de"}) {
            ComplexDataObject l = (ComplexDataObject) lineEl.createObject();
            l.addElement("code", code);
            o.addElement("line", l);
        }
        StringWriter out = new StringWriter();
        new TextualSink(out).writeObject(o);
        // "abc;" is 4 characters, a multiple of 4, so it gets no padding. "de;" ends at 7, and one
        // "." brings it to 8.
        assertEquals("abc;de;.", out.toString());
        ComplexDataObject back = new TextualSource(new StringReader(out.toString())).readObject(rec);
        assertEquals(2, back.getElementCount("line"));
        assertEquals("de", ((ComplexDataObject) back.getElement("line", 1)).getElement("code"));
    }
}
