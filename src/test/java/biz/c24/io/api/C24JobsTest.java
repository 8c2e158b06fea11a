package biz.c24.io.api;

import static org.junit.Assert.*;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationEventCollector;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;

import org.junit.Test;

/**
 * The jobs users run through the C24 facade, on models built in code the way generated code
 * builds them: each root type is named as its element and has an object class with a public
 * no-argument constructor.
 */
public class C24JobsTest {

    private static final DataModel M = new DataModel();

    /** order (attribute id 0..1) holds name 1..1, amount 0..1 (decimal 0..100) and line 0..n {qty}; text: "|" between fields. */
    private static final ComplexDataType ORDER_TYPE = type("order");
    /**
     * Not a root type, so its name need not match the element "line".
     */
    private static final ComplexDataType LINE_TYPE = type("Line");
    /**
     * ORDER shares ORDER_TYPE, so the declarations added in the static block are seen through it.
     */
    private static final Element ORDER = new Element("order", 1, 1, ORDER_TYPE, M);

    /** reading holds code (16 bits), label (string after an 8-bit length) and value (32 bits), for binary. */
    private static final ComplexDataType READING_TYPE = type("reading");
    private static final Element READING = new Element("reading", 1, 1, READING_TYPE, M);

    static {
        LINE_TYPE.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), M));
        ORDER_TYPE.addAttrDecl(new Attribute("id", 0, 1, GenericStringDataType.getInstance(), M));
        ORDER_TYPE.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), M));
        DecimalDataType amount = new DecimalDataType();
        // The range is inclusive: "100" is valid, "100.5" fails in the validation test.
        amount.setMinInclusive(new BigDecimal("0"));
        amount.setMaxInclusive(new BigDecimal("100"));
        ORDER_TYPE.addElementDecl(new Element("amount", 0, 1, amount, M));
        ORDER_TYPE.addElementDecl(new Element("line", 0, DataComponent.CARDINALITY_UNBOUNDED, LINE_TYPE, M));
        // "Bob|12.5|2|3\n" is fields split on "|" and ended by a newline: name Bob, amount 12.5,
        // two lines with qty 2 and 3.
        ORDER_TYPE.setDelimiter(new String[] {"|"});
        ORDER_TYPE.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        ORDER_TYPE.setTerminator(new String[] {"\n"});
        ORDER_TYPE.setValidObjectClass(Order.class);

        GenericStringDataType label = new GenericStringDataType();
        // The label's length is an 8-bit field before its text.
        label.setLengthSize(8);
        READING_TYPE.addElementDecl(new Element("code", 1, 1, ShortDataType.getInstance(), M));
        READING_TYPE.addElementDecl(new Element("label", 1, 1, label, M));
        READING_TYPE.addElementDecl(new Element("value", 1, 1, IntDataType.getInstance(), M));
        READING_TYPE.setValidObjectClass(Reading.class);
    }

    private static ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(M);
        return t;
    }

    /** Object classes as generated code has them; the binary sink writes raw values. */
    public static class Order extends ComplexDataObject {
        public Order() {
            super(ORDER);
        }

        public Order(Element decl, ComplexDataType type) {
            super(decl, type);
        }
    }

    public static class Reading extends ComplexDataObject {
        public Reading() {
            super(READING);
        }

        public Reading(Element decl, ComplexDataType type) {
            super(decl, type);
        }

        public Object getRawElement(String name, int index) {
            return getElement(name, index);
        }
    }

    /**
     * Every round trip compares whole strings: four-space indent and a final newline. Any change
     * to the sink's layout breaks them.
     */
    private static final String ORDER_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<order id=\"A1\">\n    <name>Bob</name>\n    <amount>12.5</amount>\n"
        + "    <line>\n        <qty>2</qty>\n    </line>\n    <line>\n        <qty>3</qty>\n    </line>\n</order>\n";

    /**
     * A null amount leaves the element out; one line is added per qty, in the order given.
     */
    private static ComplexDataObject order(String name, String amount, int... qtys) {
        ComplexDataObject o = (ComplexDataObject) ORDER.createObject();
        o.setAttr("id", "A1");
        o.addElement("name", name);
        if (amount != null) {
            o.addElement("amount", new BigDecimal(amount));
        }
        for (int qty : qtys) {
            // The line object is created from the declaration, so it is of LINE_TYPE.
            ComplexDataObject line = (ComplexDataObject) o.getElementDecl("line").createObject();
            line.addElement("qty", Integer.valueOf(qty));
            o.addElement("line", line);
        }
        return o;
    }

    @Test
    public void buildsAndEditsObjectsOfACodedModel() throws Exception {
        ComplexDataObject o = order("Bob", "12.5", 2, 3, 4);
        assertTrue(o instanceof Order);
        assertEquals("A1", o.getAttr("id"));
        assertEquals(3, o.getElementCount("line"));
        assertSame(o, ((ComplexDataObject) o.getElement("line", 1)).getParent());
        // Removing index 0 shifts the rest down, so qty 3 is then at index 0.
        o.removeElement("line", 0);
        o.setElement("name", 0, "Ann");
        assertEquals(2, o.getElementCount("line"));
        assertEquals(Integer.valueOf(3), ((ComplexDataObject) o.getElement("line", 0)).getElement("qty"));
        assertEquals("Ann", o.getElement("name"));
        try {
            o.addElement("colour", "red");
            fail("undeclared element accepted");
        } catch (IllegalArgumentException expected) {
        }

        ComplexDataObject copy = (ComplexDataObject) o.clone();
        assertNotSame(o, copy);
        // equals is not content equality here; equalContents compares the values.
        assertFalse(o.equals(copy));
        assertTrue(o.equalContents(copy, true, true, true, true));
        // Changing the copy leaves o unchanged.
        copy.setElement("name", 0, "Cy");
        assertEquals("Ann", o.getElement("name"));
        assertFalse(o.equalContents(copy, true, true, true, true));
    }

    @Test
    public void xmlRoundTripThroughC24AndThroughXmlSourceAndSink() throws Exception {
        Order o = C24.parse(Order.class).as(C24.Format.XML).from(ORDER_XML);
        assertEquals(new BigDecimal("12.5"), o.getElement("amount"));
        StringWriter w = new StringWriter();
        C24.write(o).as(C24.Format.XML).to(w);
        assertEquals(ORDER_XML, w.toString());

        // XMLSource takes the Element, not the class, and must give back identical text.
        ComplexDataObject again = new XMLSource(new StringReader(w.toString())).readObject(ORDER);
        w = new StringWriter();
        new XMLSink(w).writeObject(again);
        assertEquals(ORDER_XML, w.toString());
    }

    @Test
    public void textRoundTripThroughC24Format() throws Exception {
        String text = "Bob|12.5|2|3\n";
        Order o = C24.parse(Order.class).as(C24.Format.TEXT).from(text);
        assertEquals("Bob", o.getElement("name"));
        assertEquals(2, o.getElementCount("line"));
        StringWriter w = new StringWriter();
        C24.write(o).as(C24.Format.TEXT).to(w);
        assertEquals(text, w.toString());
    }

    @Test
    public void binaryRoundTripThroughC24Format() throws Exception {
        Reading r = new Reading();
        // -2 checks that the sign survives 16 bits; 70000 needs more than 16 bits, so value uses
        // all 32.
        r.addElement("code", Short.valueOf((short) -2));
        r.addElement("label", "hot");
        r.addElement("value", Integer.valueOf(70000));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        C24.write(r).as(C24.Format.BINARY).to(out);

        Reading back = C24.parse(Reading.class).as(C24.Format.BINARY).from(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(Short.valueOf((short) -2), back.getElement("code"));
        assertEquals("hot", back.getElement("label"));
        assertEquals(Integer.valueOf(70000), back.getElement("value"));
    }

    @Test
    public void tagValueIsWriteOnlyThroughC24Format() throws Exception {
        StringWriter w = new StringWriter();
        C24.write(order("Bob", null, 2)).as(C24.Format.TAG_VALUE).to(w);
        // Each nesting level adds three spaces and "@" marks attributes; the null amount writes
        // nothing.
        assertEquals("order: \n   @id: A1\n   name: Bob\n   line: \n      qty: 2\n", w.toString());
        try {
            C24.parse(Order.class).as(C24.Format.TAG_VALUE).from("order: ");
            fail("tag-value read");
        } catch (RuntimeException e) {
            assertEquals("Reading tag-value pairs is not currently supported.", e.getMessage());
        }
    }

    @Test
    public void validationReportsEachFailureToListenersAndCallers() throws Exception {
        ComplexDataObject good = order("Bob", "100", 1);
        // Null means valid.
        assertNull(C24.validateFully(good));
        assertTrue(C24.isValid(good));

        ComplexDataObject bad = order("Bob", "100.5", 1);
        // Removing the required name adds a failure besides amount 100.5 > 100. Failures come in
        // declaration order, name before amount.
        bad.removeElement("name", 0);
        ValidationEventCollector collector = new ValidationEventCollector();
        ValidationManager manager = new ValidationManager();
        manager.addValidationListener(collector);
        assertFalse(manager.validateByEvents(bad));
        ValidationEvent[] failures = C24.validateFully(bad);
        // Listeners see the same failures that validateFully returns.
        assertEquals(collector.getFailEvents().length, failures.length);
        assertEquals(2, failures.length);
        assertEquals("name", failures[0].getFieldName());
        assertEquals("amount", failures[1].getFieldName());
        try {
            // validate throws instead of returning events.
            C24.validate(bad);
            fail("invalid order passed");
        } catch (ValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("name"));
        }
    }

    @Test
    public void parseErrorsComeFromTheSourceOrTheMissingFile() throws Exception {
        try {
            C24.parse(Order.class).as(C24.Format.TEXT).from("Bob|lots|2\n");
            fail("bad amount accepted");
        } catch (ParserException e) {
            // Offset 3 is the "|" after "Bob"; column 4 is the same place counted from 1.
            assertTrue(e.getMessage(), e.getMessage().contains("at offset 3, line 1, column 4"));
        }
        try {
            C24.parse(Order.class).as(C24.Format.XML).from(new File("no-such-order.xml"));
            fail("missing file read");
        } catch (FileNotFoundException e) {
            assertEquals("Unable to open file no-such-order.xml either from the filesystem or classpath", e.getMessage());
        }
    }
}
