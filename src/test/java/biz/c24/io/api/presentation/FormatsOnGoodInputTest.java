package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.C24;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteAlignmentEnum;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.binary.BinaryTLVValueDataType;
import biz.c24.io.api.data.binary.BinaryTLVValueOptionDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Good input through the JSON, binary, fixed-length, XML and Java object sources and sinks, one test a format.
 */
public class FormatsOnGoodInputTest {

    private final DataModel m = new DataModel();

    private ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    /**
     * Names a simple type and registers it in the model, then returns it with its own type so its
     * setters can be called next.
     */
    private <T extends DataType> T named(T t, String name) {
        t.setName(name);
        t.setModel(m);
        return t;
    }

    @Test
    public void json() throws Exception {
        ComplexDataType t = type("T");
        t.addElementDecl(new Element("amount", 1, 1, named(new DecimalDataType(), "Amount"), m));
        t.addElementDecl(new Element("count", 1, 1, named(new DecimalDataType(), "Count"), m));
        t.addElementDecl(new Element("code", 1, 1, GenericStringDataType.getInstance(), m));
        t.addElementDecl(new Element("big", 1, 1, LongDataType.getInstance(), m));
        t.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), m));
        // The number 42 read into a string element gives "42". 5000000000 is above the int range
        // and is read as a Long. Decimals keep the scale as written, 99.5 and 7.
        ComplexDataObject o = new JsonSource(new StringReader(
            "{\"T\": {\"amount\": 99.5, \"count\": 7, \"code\": 42, \"big\": 5000000000, \"qty\": 3}}"))
            .readObject(new Element("T", 1, 1, t, m));
        assertEquals(new BigDecimal("99.5"), o.getElement("amount"));
        assertEquals(new BigDecimal("7"), o.getElement("count"));
        assertEquals("42", o.getElement("code"));
        assertEquals(Long.valueOf(5000000000L), o.getElement("big"));
        assertEquals(Integer.valueOf(3), o.getElement("qty"));
        // validateFully returns null when the object has no validation errors.
        assertNull(C24.validateFully(o));
    }

    @Test
    public void binary() throws Exception {
        ComplexDataType aligned = type("A");
        aligned.addElementDecl(new Element("b", 1, 1, ByteDataType.getInstance(), m));
        aligned.addElementDecl(new Element("s", 1, 1, ShortDataType.getInstance(), m));
        // b takes 1 byte and s takes 2, so a is padded with one zero byte to 4 bytes before its
        // terminator '|'.
        aligned.setByteAlignment(ByteAlignmentEnum.FOUR_BYTES);
        aligned.setTerminator(new String[] {"|"});
        GenericStringDataType text = named(new GenericStringDataType(), "S3");
        text.setMinLength(3);
        text.setMaxLength(3);
        BooleanDataType flag = named(new BooleanDataType(), "F");
        flag.setBitLength(8);
        IntegerDataType big = named(new IntegerDataType(), "Big");
        big.setMaxTotalDigits(6);
        DecimalDataType dec = named(new DecimalDataType(), "Dec");
        dec.setMaxTotalDigits(4);
        ComplexDataType r = type("R");
        String[] names = {"n", "s", "f", "big", "dec", "ub", "w1", "a", "z"};
        DataType[] types = {IntDataType.getInstance(), text, flag, big, dec, UnsignedByteDataType.getInstance(),
            Unsigned1ByteWordDataType.getInstance(), aligned, Signed1ByteWordDataType.getInstance()};
        for (int i = 0; i < names.length; i++)
            r.addElementDecl(new Element(names[i], 1, 1, types[i], m));
        Element root = new Element("R", 1, 1, r, m);

        ComplexDataObject o = (ComplexDataObject) root.createObject();
        ComplexDataObject a = (ComplexDataObject) r.getElementDecl("a").createObject();
        a.addElement("b", (byte) 1);
        a.addElement("s", (short) 2);
        // The unsigned byte is given as the short 200 because 200 is above the byte range. w1 is
        // parsed so that it holds the type's own value class.
        Object[] values = {7, "abc", true, new BigInteger("-300"), new BigDecimal("-12.5"), (short) 200,
            r.getElementDecl("w1").parseObject("7"), a, (byte) 6};
        for (int i = 0; i < names.length; i++)
            o.addElement(names[i], values[i]);
        assertNull(C24.validateFully(o));

        // two records to one stream, the {byte, short} padded to 4 bytes before its terminator
        File file = File.createTempFile("formats", ".bin");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        BinarySink sink = new BinarySink(out);
        sink.writeObject(o);
        sink.writeObject(o);
        out.close();
        // Layout: n as 4 bytes 0,0,0,7; "abc"; the flag true as -1; big -300 as three bytes FF FE
        // D4; dec as the text "-012.5"; ub 200 as 0xC8; w1 7; a as 1, s as 0,2, pad 0, then '|'; z
        // 6.
        byte[] record = {0, 0, 0, 7, 'a', 'b', 'c', -1, -1, -2, -44, '-', '0', '1', '2', '.', '5', (byte) 0xC8, 7, 1, 0,
            2, 0, '|', 6};
        byte[] both = Files.readAllBytes(file.toPath());
        assertArrayEquals(record, Arrays.copyOfRange(both, 0, record.length));
        assertArrayEquals(record, Arrays.copyOfRange(both, record.length, both.length));

        BinarySource source = new BinarySource();
        // Without an end of data check, the first read stops after one record and leaves the
        // second in the stream for the next readObject.
        source.setEndOfDataRequired(false);
        source.setInputStream(new ByteArrayInputStream(both));
        source.readObject(root);
        ComplexDataObject back = source.readObject(root);
        // a is left out of this loop and is checked below through its s field.
        for (String name : new String[] {"n", "s", "f", "big", "dec", "ub", "w1", "z"})
            assertEquals(name, o.getElement(name), back.getElement(name));
        assertEquals(Short.valueOf((short) 2), ((ComplexDataObject) back.getElement("a")).getElement("s"));
        assertNull(C24.validateFully(back));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        new BinarySink(again).writeObject(back);
        // Writing the read-back object gives the same bytes, so the round trip is stable.
        assertArrayEquals(record, Arrays.copyOfRange(again.toByteArray(), 0, record.length));

        // the word types validate what they parse, and parse the upper half of each unsigned word in its own width
        ComplexDataType w = type("W");
        DataType[] words = {Signed1ByteWordDataType.getInstance(), Unsigned1ByteWordDataType.getInstance(),
            Unsigned2ByteWordDataType.getInstance(), Unsigned4ByteWordDataType.getInstance(),
            Unsigned8ByteWordDataType.getInstance()};
        ComplexDataObject word = (ComplexDataObject) new Element("W", 1, 1, w, m).createObject();
        for (int i = 0; i < words.length; i++) {
            w.addElementDecl(new Element("w" + i, 1, 1, words[i], m));
            // Each word type parses "7" into its own value class, and all of them must validate.
            word.addElement("w" + i, w.getElementDecl(i).parseObject("7"));
        }
        assertNull(C24.validateFully(word));
        // Values past the signed range wrap into the type's width: 200 becomes byte -56, 40000
        // short -25536, 3000000000 int -1294967296, and 10^19 long -8446744073709551616.
        assertEquals(Byte.valueOf((byte) 200), new Unsigned1ByteWordDataType().parseObject("200"));
        assertEquals(Short.valueOf((short) 40000), new Unsigned2ByteWordDataType().parseObject("40000"));
        assertEquals(Integer.valueOf((int) 3000000000L), new Unsigned4ByteWordDataType().parseObject("3000000000"));
        assertEquals(Long.valueOf(new BigInteger("10000000000000000000").longValue()),
            new Unsigned8ByteWordDataType().parseObject("10000000000000000000"));
    }

    /**
     * The timeout makes a read that never ends fail the test instead of hanging it.
     */
    @Test(timeout = 10000)
    public void binaryFieldsThatReadNothing() throws Exception {
        // an optional tagged field whose terminator is missing gives its initiator back to the next field
        GenericStringDataType tagged = named(new GenericStringDataType(), "Tagged");
        tagged.setMinLength(2);
        tagged.setMaxLength(2);
        tagged.setInitiator(new String[] {"X"});
        tagged.setTerminator(new String[] {";"});
        GenericStringDataType four = named(new GenericStringDataType(), "S4");
        four.setMinLength(4);
        four.setMaxLength(4);
        ComplexDataType r = type("R");
        r.addElementDecl(new Element("x", 0, 1, tagged, m));
        r.addElementDecl(new Element("y", 1, 1, four, m));
        BinarySource source = new BinarySource();
        // X looks like x's initiator, but YZ is not followed by ';', so x is absent and y reads
        // all four bytes from X on.
        source.setInputStream(new ByteArrayInputStream("XYZW".getBytes("US-ASCII")));
        ComplexDataObject o = source.readObject(new Element("R", 1, 1, r, m));
        assertEquals(0, o.getElementCount("x"));
        assertEquals("XYZW", o.getElement("y"));

        // a TLV value of length 0 selects an option with nothing to read, and the next field follows
        BinaryTLVValueOptionDataType option = named(new BinaryTLVValueOptionDataType(), "Option7");
        option.setValue("7");
        option.addElementDecl(new Element("v", 0, 1, ByteDataType.getInstance(), m));
        BinaryTLVValueDataType tlv = named(new BinaryTLVValueDataType(), "TLV");
        tlv.setTypeFieldReference("type");
        tlv.setLengthFieldReference("len");
        tlv.addElementDecl(new Element("empty", 0, 1, option, m));
        ComplexDataType t = type("T");
        t.addElementDecl(new Element("type", 1, 1, ByteDataType.getInstance(), m));
        t.addElementDecl(new Element("len", 1, 1, ByteDataType.getInstance(), m));
        t.addElementDecl(new Element("value", 1, 1, tlv, m));
        t.addElementDecl(new Element("z", 1, 1, ByteDataType.getInstance(), m));
        source = new BinarySource();
        // Type 7 selects Option7, whose optional v reads nothing, so z takes the third byte, 9.
        source.setInputStream(new ByteArrayInputStream(new byte[] {7, 2, 9}));
        assertEquals(Byte.valueOf((byte) 9), source.readObject(new Element("T", 1, 1, t, m)).getElement("z"));
    }

    @Test
    public void fixedLength() throws Exception {
        IntDataType q = named(new IntDataType(), "Q");
        q.setMaxTotalDigits(3);
        LongDataType l = named(new LongDataType(), "L");
        l.setMaxTotalDigits(12);
        IntegerDataType b = named(new IntegerDataType(), "B");
        b.setMaxTotalDigits(4);
        ComplexDataType t = type("T");
        t.addElementDecl(new Element("q", 1, 1, q, m));
        t.addElementDecl(new Element("l", 1, 1, l, m));
        t.addElementDecl(new Element("b", 1, 1, b, m));
        FixedLengthSource source = new FixedLengthSource();
        // Widths come from the digit counts: q reads " 42" (3), l reads "005000000000" (12), b
        // reads "  17" (4); 5000000000 does not fit an int.
        source.setSource(" 42005000000000  17".getBytes("US-ASCII"));
        ComplexDataObject o = source.readObject(new Element("T", 1, 1, t, m));
        assertEquals(Integer.valueOf(42), o.getElement("q"));
        assertEquals(Long.valueOf(5000000000L), o.getElement("l"));
        assertEquals(BigInteger.valueOf(17), o.getElement("b"));
        assertNull(C24.validateFully(o));
    }

    private ComplexDataObject readXml(String xml, Element root, boolean skipWrongData, boolean orderChecked)
            throws Exception {
        XMLSource source = new XMLSource(new StringReader(xml));
        // skipWrongData lets an unknown element be skipped, nested content included; order
        // validation decides whether a after b is rejected.
        source.getWrappedSource().setSkipWrongData(skipWrongData);
        source.getWrappedSource().setElementOrderValidationEnabled(orderChecked);
        return source.readObject(root);
    }

    @Test
    public void xmlLoaders() throws Exception {
        ComplexDataType t = type("T");
        t.addElementDecl(new Element("a", 1, DataComponent.CARDINALITY_UNBOUNDED, GenericStringDataType.getInstance(), m));
        t.addElementDecl(new Element("b", 0, 1, GenericStringDataType.getInstance(), m));
        Element root = new Element("T", 1, 1, t, m);
        ComplexDataObject o = readXml("<T><a>1</a><extra><extra/>x</extra><b>2</b></T>", root, true, false);
        assertEquals("2", o.getElement("b"));
        try {
            readXml("<T><a>1</a><b>2</b><a>3</a></T>", root, false, true);
            fail("a after b accepted");
        } catch (ParserException expected) {
        }
        // The same elements in declared order are accepted with order validation on.
        assertEquals(2, readXml("<T><a>1</a><a>3</a><b>2</b></T>", root, false, true).getElementCount("a"));

        ComplexDataType noteType = type("Note");
        noteType.setMixed(true);
        Element note = new Element("note", 1, 1, noteType, m);
        // An empty mixed element takes the default value as its first piece of mixed content.
        note.setDefaultValue("none");
        assertEquals("none", readXml("<note></note>", note, false, false).getMixedContent(0));

        DataModel remote = new DataModel();
        remote.setTargetNamespace("urn:x");
        ComplexDataType anyType = type("Any");
        anyType.addAttrDecl(new AnyAttribute(m));
        XMLSource source = new XMLSource(new StringReader("<A xmlns:x='urn:x' x:level='5'/>"));
        // x:level is matched through namespace urn:x to the registered level attribute, so
        // AnyAttribute keeps it as the Integer 5.
        source.getWrappedSource().registerRemoteComponent(new Attribute("code", 0, 1, GenericStringDataType.getInstance(), remote));
        source.getWrappedSource().registerRemoteComponent(new Attribute("level", 0, 1, IntDataType.getInstance(), remote));
        assertEquals(Integer.valueOf(5), source.readObject(new Element("A", 1, 1, anyType, m)).getAttr("level"));

        DefaultSink sink = new DefaultSink();
        assertTrue(sink.equals(sink));
        assertTrue(sink.clone() instanceof DefaultSink);
        DefaultSource text = new DefaultSource();
        assertTrue(text.equals(text));
        assertTrue(text.clone() instanceof DefaultSource);
    }

    /**
     * The field names match the element names code, counts and lines, which the Java object source
     * and sink rely on.
     */
    public static class Line implements Serializable {
        private String code;
    }

    public static class Bag implements Serializable {
        private int[] counts;
        private List<Line> lines;
    }

    @Test
    public void javaObjects() throws Exception {
        ComplexDataType lineType = type("Line");
        lineType.addElementDecl(new Element("code", 1, 1, GenericStringDataType.getInstance(), m));
        ComplexDataType bagType = type("Bag");
        bagType.addElementDecl(new Element("counts", 0, DataComponent.CARDINALITY_UNBOUNDED, IntDataType.getInstance(), m));
        bagType.addElementDecl(new Element("lines", 0, DataComponent.CARDINALITY_UNBOUNDED, lineType, m));
        Bag bag = new Bag();
        bag.counts = new int[] {3, 1, 4};
        bag.lines = new ArrayList<Line>();
        for (String code : new String[] {"A", "B"}) {
            Line line = new Line();
            line.code = code;
            bag.lines.add(line);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(bag);
        out.close();

        ComplexDataObject cdo = new JavaClassSource(new ByteArrayInputStream(bytes.toByteArray()))
            .readObject(new Element("bag", 1, 1, bagType, m));
        assertEquals(3, cdo.getElementCount("counts"));
        assertEquals(Integer.valueOf(4), cdo.getElement("counts", 2));
        assertEquals(2, cdo.getElementCount("lines"));

        JavaClassSink sink = new JavaClassSink();
        // Without a root class the sink has no class to build; here it rebuilds a Bag from the
        // object.
        sink.setRootClass(Bag.class);
        bytes = new ByteArrayOutputStream();
        sink.setOutputStream(bytes);
        sink.writeObject(cdo);
        Bag back = (Bag) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertArrayEquals(bag.counts, back.counts);
        assertEquals("B", back.lines.get(1).code);
    }
}
