package biz.c24.io.api.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.presentation.XMLSource;
import biz.c24.io.api.transform.Transform;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

/**
 * Data types read, written and validated on good input, then models loaded and validated.
 */
public class MoreDataTypesTest {

    /**
     * Every type and element in these tests refers to this one model.
     */
    private final DataModel m = new DataModel();

    /**
     * Creates a named complex type on the shared model with no declarations; callers add elements,
     * attributes and validators.
     */
    private ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    /**
     * Reads one object from XML text, against the element and type that root gives.
     */
    private static ComplexDataObject read(Element root, String xml) throws Exception {
        return new XMLSource(new StringReader(xml)).readObject(root);
    }

    /**
     * True when the object passes validation by events. No listener is added, so the failing
     * events are not kept; use a collector where the reason matters.
     */
    private static boolean valid(ComplexDataObject o) throws Exception {
        return new ValidationManager().validateByEvents(o);
    }

    @Test
    public void types() throws Exception {
        // a derived type named by xsi:type, and a decimal fixed value and enumeration
        ComplexDataType party = type("Party");
        party.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
        ComplexDataType bank = type("Bank");
        bank.setBaseType(party);
        bank.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
        bank.addElementDecl(new Element("bic", 1, 1, GenericStringDataType.getInstance(), m));
        // The derived type is registered on the base under the name that xsi:type gives, so
        // reading the party element yields a Bank object.
        party.addDerivedType("Bank", bank);
        ComplexDataObject o = read(new Element("party", 1, 1, party, m),
            "<party xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='Bank'><name>X</name></party>");
        assertSame(bank, o.getType());
        // Bank declares bic with a minimum of one and the XML has none, so validation fails even
        // though Party alone would be satisfied.
        assertFalse("bic is required", valid(o));

        // substitutes appended in turn for one group head each keep their own index
        Element price = new Element("price", 0, -1, GenericStringDataType.getInstance(), m);
        Element bid = new Element("bid", 0, 1, GenericStringDataType.getInstance(), m);
        Element ask = new Element("ask", 0, 1, GenericStringDataType.getInstance(), m);
        // The link is set both ways: each substitute names price as its group, and price lists
        // each substitute in turn. price has a maximum of -1, and bid and ask both sit under it.
        bid.setSubstitutionGroup(price);
        ask.setSubstitutionGroup(price);
        price.addSubstitution(bid);
        price.addSubstitution(ask);
        ComplexDataType quotes = type("Quotes");
        quotes.addElementDecl(price);
        ComplexDataObject q = (ComplexDataObject) new Element("quotes", 1, 1, quotes, m).createObject();
        q.addElement(q.makeSubstitution("bid", -1), "1.5");
        q.addElement(q.makeSubstitution("ask", -1), "1.6");
        // Each price index holds the declaration of the substitute actually added there: bid was
        // appended first, so it is index 0, and ask is index 1.
        assertSame(bid, q.getElementDecl("price", 0));
        assertSame(ask, q.getElementDecl("price", 1));

        DecimalDataType rate = new DecimalDataType();
        DefaultEnumeration rates = new DefaultEnumeration();
        rates.setName("rates");
        // The XML below gives each rate exactly as entered here, "2.50" with its trailing zero
        // included, and the whole object is expected to validate.
        rates.addEntry("0.5", "", null);
        rates.addEntry("1.0", "", null);
        rates.addEntry("2.50", "", null);
        rate.addValidator(rates);
        GenericStringDataType city = new GenericStringDataType();
        // COLLAPSE turns the tab in "New\tYork" into one space, giving the "New York" asserted
        // below.
        city.setWhiteSpace(WhiteSpaceEnum.COLLAPSE);
        ListDataType nums = new ListDataType();
        // The members are ints split on whitespace, so "1 2\n  3", newline and indent included,
        // reads as {1, 2, 3}.
        nums.setMemberType((SimpleDataType) IntDataType.getInstance());
        ISO8601DateTimeDataType when = new ISO8601DateTimeDataType();
        // The value read below, 2024-01-02T00:30:00+02:00, is 2024-01-01T22:30:00Z. That is half
        // an hour under this maximum, so it passes even though its local date is later.
        when.setMaxInclusive(ISO8601DateTime.create("2024-01-01T23:00:00Z"));
        ComplexDataType t = type("T");
        Attribute version = new Attribute("version", 1, 1, new DecimalDataType(), m);
        // This fixed value matches the version='1.0' in the XML, and the attribute has a minimum
        // of one.
        version.setFixedValue("1.0");
        t.addAttrDecl(version);
        t.addElementDecl(new Element("rate", 0, -1, rate, m));
        t.addElementDecl(new Element("ent", 1, 1, EntityDataType.getInstance(), m));
        t.addElementDecl(new Element("nums", 1, 1, nums, m));
        t.addElementDecl(new Element("city", 1, 1, city, m));
        t.addElementDecl(new Element("when", 1, 1, when, m));
        // b is optional and absent from the XML; it is added after reading.
        t.addElementDecl(new Element("b", 0, 1, SQLBlobDataType.getInstance(), m));
        o = read(new Element("t", 1, 1, t, m), "<t version='1.0'><rate>0.5</rate><rate>1.0</rate><rate>2.50</rate>"
            + "<ent>logo</ent><nums>1 2\n  3</nums><city>New\tYork</city><when>2024-01-02T00:30:00+02:00</when></t>");
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) o.getElement("nums"));
        assertEquals("New York", o.getElement("city"));
        o.addElement("b", new SQLBlob("hi".getBytes()));
        // string(b) on a blob element gives its bytes as text, "hi" here.
        assertEquals("hi", IOXPathFactory.getInstance("string(b)").getString(o));
        // The collector's fail string becomes the assert message, so a failure names the events
        // that broke validation.
        ValidationEventCollector events = new ValidationEventCollector();
        ValidationManager manager = new ValidationManager();
        manager.addValidationListener(events);
        assertTrue(events.toFailString(), manager.validateByEvents(o));

        // an 8-byte word in decimal and through a format, unbound bytes as hex, mask operands
        Unsigned8ByteWordDataType word = new Unsigned8ByteWordDataType();
        // A leading zero still reads as decimal: "09" gives 9.
        assertEquals(Long.valueOf(9), word.parseObject("09"));
        word.setFormatPattern("#,##0");
        // Formatting 1234 with the grouping pattern and parsing the result must give the same
        // value back, whatever separator the default locale supplies.
        assertEquals(Long.valueOf(1234), word.parseObject(word.formatObject(Long.valueOf(1234))));
        UnboundByteDataType bytes = new UnboundByteDataType();
        // The bytes {65, 66} go out as hex text and come back unchanged.
        assertArrayEquals(new byte[] {65, 66}, (byte[]) bytes.parseObject(bytes.formatObject(new byte[] {65, 66})));
        assertEquals("|", BinaryMask.OperandEnum.OR.getOperand());
        assertEquals("^", BinaryMask.OperandEnum.XOR.getOperand());
    }

    @Test
    public void modelsAndValidation() throws Exception {
        // a recursive type loaded from properties
        final String node = "class=biz.c24.io.api.data.ComplexDataType\nname=Node\nmodel=t.Model\nelementCount=1\n"
            + "element0.class=biz.c24.io.api.data.Element\nelement0.name=child\nelement0.minCardinality=0\n"
            + "element0.maxCardinality=-1\nelement0.type=t.Node\nelement0.model=t.Model\n";
        // The component loader asks for "t.Node" as "t/Node.properties". This loader answers that
        // name and the model's name from the strings here, and leaves every other name to the
        // parent loader.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            public InputStream getResourceAsStream(String name) {
                String text = name.equals("t/Node.properties") ? node
                    : name.equals("t/Model.properties") ? "class=biz.c24.io.api.data.DataModel\n" : null;
                return text == null ? super.getResourceAsStream(name) : new ByteArrayInputStream(text.getBytes());
            }
        };
        ComplexDataType nodeType = (ComplexDataType) new ComponentLoader(loader).loadComponent("t.Node");
        // element0.type names Node itself, so loading must resolve the cycle: the child's type is
        // the very instance that was loaded.
        assertSame(nodeType, nodeType.getElementDecl("child").getType());

        // a union checks its members' own limits and its own pattern
        IntDataType small = new IntDataType();
        small.setMaxInclusive(Integer.valueOf(10));
        GenericStringDataType shortText = new GenericStringDataType();
        shortText.setMaxLength(3);
        UnionDataType union = new UnionDataType();
        union.addMemberType(small);
        union.addMemberType(shortText);
        union.setPatternType(PatternTypeEnum.SCHEMA);
        union.setPatternMatch("[a-z0-9]+");
        ComplexDataType u = type("U");
        u.addElementDecl(new Element("v", 1, 1, union, m));
        Element uRoot = new Element("u", 1, 1, u, m);
        // Only the first two values are valid. "5" is within small's 10 and "abc" within
        // shortText's 3 characters. "50" is over 10, "abcd" is one character too long, and "AB" is
        // upper case against the lower-case pattern.
        String[] values = {"5", "abc", "50", "abcd", "AB"};
        for (int i = 0; i < values.length; i++) {
            ComplexDataObject o = (ComplexDataObject) uRoot.createObject();
            o.addElement("v", union.parseObject(values[i]));
            // The value is the assert message, and i < 2 is the expected result.
            assertEquals(values[i], i < 2, valid(o));
        }

        // the mechanism set is the one reported, and key refs are read through a reference
        ComplexDataObject o = (ComplexDataObject) uRoot.createObject();
        o.setValidationMechanism(ValidationMechanismEnum.VALIDATION_MECHANISM_SYNCHRONOUS_EVENT);
        assertSame(ValidationMechanismEnum.VALIDATION_MECHANISM_SYNCHRONOUS_EVENT, o.getValidationMechanism());
        // This element's type is v's declaration rather than a data type; the key ref is counted
        // on the referring element.
        Element ref = new Element("v", 0, 1, u.getElementDecl("v"), m);
        ref.addDatabaseKeyRef(new DatabaseKeyRef("p", "c"));
        assertEquals(1, ref.getDatabaseKeyRefCount());

        // a transform rule's own message reaches an exception
        TransformValidationRule rule = new TransformValidationRule();
        rule.setName("noBad");
        rule.setErrorMessage("v must not be bad");
        rule.setTrigger(true);
        // The transform declares no input or output types and always yields TRUE, the value set as
        // trigger, so the rule fires whatever v holds.
        rule.setTransform(new Transform(new DataType[0], new DataType[0]) {
            public Object[][] transform(Object[][] inputs) {
                return new Object[][] {{Boolean.TRUE}};
            }
        });
        ComplexDataType r = type("R");
        r.addElementDecl(new Element("v", 1, 1, GenericStringDataType.getInstance(), m));
        r.addValidator(rule);
        o = (ComplexDataObject) new Element("r", 1, 1, r, m).createObject();
        o.addElement("v", "bad");
        try {
            new ValidationManager().validateByException(o);
            fail("no exception");
        } catch (ValidationException e) {
            // The reason is the rule's own error message, word for word.
            assertEquals("v must not be bad", e.getReason());
        }

        // SWIFT qualifiers: any option of each qualifier, and the mandatory message
        ComplexDataType option = type("Option");
        option.addElementDecl(new Element("code", 0, 1, GenericStringDataType.getInstance(), m));
        ComplexDataType buyer = type("Buyer");
        buyer.addElementDecl(new Element("P", 0, 1, option, m));
        ComplexDataType seller = type("Seller");
        seller.addElementDecl(new Element("Q", 0, 1, option, m));
        ComplexDataType field = type("F95");
        field.addElementDecl(new Element("BUYR", 0, 1, buyer, m));
        field.addElementDecl(new Element("SELL", 0, 1, seller, m));
        // PAYE is declared but never filled below, which makes it the missing mandatory qualifier.
        field.addElementDecl(new Element("PAYE", 0, 1, buyer, m));
        ComplexDataType sequence = type("Seq");
        sequence.addElementDecl(new Element("F95", 0, -1, field, m));
        ComplexDataObject seq = (ComplexDataObject) new Element("seq", 1, 1, sequence, m).createObject();
        ComplexDataObject f = (ComplexDataObject) sequence.getElementDecl("F95").createObject();
        // Each row is qualifier, option, code. SELL's code "ZZ" is the one the subfield
        // restriction below rejects.
        String[][] qualifiers = {{"BUYR", "P", "OK"}, {"SELL", "Q", "ZZ"}};
        for (int i = 0; i < qualifiers.length; i++) {
            Element decl = field.getElementDecl(qualifiers[i][0]);
            ComplexDataObject qualifier = (ComplexDataObject) decl.createObject();
            ComplexDataObject opt = (ComplexDataObject) ((ComplexDataType) decl.getType()).getElementDecl(qualifiers[i][1]).createObject();
            opt.addElement("code", qualifiers[i][2]);
            qualifier.addElement(qualifiers[i][1], opt);
            f.addElement(qualifiers[i][0], qualifier);
        }
        seq.addElement("F95", f);
        SwiftFieldValidationRule swift = new SwiftFieldValidationRule();
        // The rule's fields are set directly. swiftFieldCount is 1 for the single F95 added to the
        // sequence.
        swift.swiftFieldName = "F95";
        swift.sequence = seq;
        swift.swiftFieldCount = 1;
        swift.mandatoryQualifiers = new String[][] {{"PAYE"}};
        swift.validateMandatoryQualifiers();
        // The expected text lists PAYE because the one F95 carries only BUYR and SELL; it is read
        // from errorQualifierCardinality after both calls.
        swift.qualifierCardinalityErrorMessage();
        assertEquals("F95 - Failed Qualifier Cardinality Check (Code T89): One of these Qualifiers is mandatory: (PAYE). ",
            swift.errorQualifierCardinality.toString());
        // "*" for qualifier and for option takes every one. Only code "OK" is allowed, so SELL's
        // "ZZ" gives the single message.
        swift.validateSubfieldRestriction(f, new String[] {"*"}, new String[] {"*"}, false, null, "code",
            Arrays.asList("OK"), "code must be OK");
        assertEquals("[code must be OK]", swift.errorSubfieldRestrictions.toString());
    }
}
