package biz.c24.io.api.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.transform.Transform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Validation results, data types with their declarations, and the regular expression evaluators, each
 * on good input.
 */
public class DataTypesAndValidationTest {

    /**
     * One model shared by every type, element and attribute the helpers create.
     */
    private final DataModel m = new DataModel();

    /** A caller's date type, as generated code declares one: its own class and getInstance. */
    public static class DayType extends GenericDateDataType {
        public static DataType getInstance() {
            return new DayType();
        }
    }

    private ComplexDataType type(String name, Element[] decls) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        for (int i = 0; i < decls.length; i++) {
            t.addElementDecl(decls[i]);
        }
        return t;
    }

    private ComplexDataObject object(ComplexDataType t) {
        return (ComplexDataObject) new Element(t.getName(), 1, 1, t, m).createObject();
    }

    private Element string(String name, int min) {
        return new Element(name, min, 1, GenericStringDataType.getInstance(), m);
    }

    /** The result of validateByEvents, then the result of each failure, comma separated. */
    private static String events(ComplexDataObject o) {
        ValidationManager manager = new ValidationManager();
        ValidationEventCollector events = new ValidationEventCollector();
        manager.addValidationListener(events);
        // The buffer starts with true or false and gets one entry for each failure, in the order
        // fired.
        StringBuffer sb = new StringBuffer().append(manager.validateByEvents(o));
        ValidationEvent[] failures = events.getFailEvents();
        for (int i = 0; i < failures.length; i++) {
            sb.append(",").append(failures[i].getValidationResult());
        }
        return sb.toString();
    }

    private static ValidationException byException(ComplexDataObject o) {
        try {
            new ValidationManager().validateByException(o);
        } catch (ValidationException e) {
            return e;
        }
        fail("no exception");
        // fail always throws; the return exists only because every path of the method must return
        // a value.
        return null;
    }

    @Test
    public void validationResults() throws Exception {
        // a breached length constraint and a malformed pattern each make the object invalid
        Element code = string("code", 1);
        // A length of "3" rejects the four-character "ABCD".
        code.setLengthConstraint(new XPathStatement("3", true, false));
        ComplexDataType coded = type("Coded", new Element[] {code});
        Attribute tag = new Attribute("tag", 1, 1, GenericStringDataType.getInstance(), m);
        tag.setLengthConstraint(new XPathStatement("3", true, false));
        coded.addAttrDecl(tag);
        ComplexDataObject o = object(coded);
        o.addElement("code", "ABCD");
        // The attribute satisfies its constraint here, so the only failure comes from the element;
        // the values swap below so that only the attribute fails.
        o.setAttr("tag", "abc");
        assertEquals("false," + ValidationResultEnum.FAILED_INVALID_LENGTH, events(o));
        o.setElement("code", 0, "ABC");
        o.setAttr("tag", "abcd");
        assertEquals("false," + ValidationResultEnum.FAILED_INVALID_LENGTH, events(o));
        GenericStringDataType malformed = new GenericStringDataType();
        // "[A" is not a valid expression, and it is reported as a pattern mismatch, not thrown.
        malformed.setPatternMatch("[A");
        o = object(type("Patterned", new Element[] {new Element("code", 1, 1, malformed, m)}));
        o.addElement("code", "A");
        assertEquals("false," + ValidationResultEnum.FAILED_PATTERN_MISMATCH, events(o));

        // every missing virtual declaration is reported; a value outside a mapped enumeration fails
        DefaultEnumeration abc = new DefaultEnumeration();
        abc.addEntry("A", "a", null);
        abc.addEntry("B", "b", null);
        abc.addEntry("C", "c", null);
        GenericStringDataType ac = new GenericStringDataType();
        // The mapping keeps entries 0 and 2, so only A and C are accepted; B is in the enumeration
        // but outside the mapping.
        ac.addValidator(new MappedEnumeration(abc, new int[] {0, 2}));
        o = object(type("Mapped", new Element[] {new Element("k", 1, 1, ac, m)}));
        o.addElement("k", "C");
        assertEquals("true", events(o));
        o.setElement("k", 0, "B");
        // These declarations are added to this object only; each is required and absent, giving
        // one cardinality failure each after the enumeration failure.
        o.addElementDecl(string("x", 1));
        o.addElementDecl(string("y", 1));
        o.addAttrDecl(new Attribute("z", 1, 1, GenericStringDataType.getInstance(), m));
        assertEquals("false," + ValidationResultEnum.FAILED_ENUMERATION_MISMATCH + "," + ValidationResultEnum.FAILED_CARDINALITY_TEST
                        + "," + ValidationResultEnum.FAILED_CARDINALITY_TEST + "," + ValidationResultEnum.FAILED_CARDINALITY_TEST, events(o));

        // in exception mode a contextual rule's inner failure keeps its result and code, and a transform
        // giving no Boolean is reported
        ComplexDataType ruled = type("Ruled", new Element[] {string("code", 1)});
        ruled.addValidator(new ContextualValidationRule(new XPathStatement("code", true, false), new DefaultValidationRule() {
            public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager)
                            throws ValidationException {
                // The inner rule fires its own event; exception mode must keep this result and the
                // code "R9", not replace them with the contextual rule's.
                manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR,
                                "bad code", "R9"));
                return false;
            }
        }));
        o = object(ruled);
        o.addElement("code", "A");
        ValidationException e = byException(o);
        assertSame(ValidationResultEnum.FAILED_RULE_ERROR, e.getValidationResult());
        assertEquals("R9", e.getUnderlyingEvent().getErrorCode());
        ComplexDataType transformed = type("Transformed", new Element[] {string("code", 1)});
        TransformValidationRule rule = new TransformValidationRule();
        rule.setName("yes");
        rule.setTransform(new Transform(new DataType[] {transformed}, new DataType[] {GenericStringDataType.getInstance()}) {
            public Object[][] transform(Object[][] in) {
                // The transform gives the String "yes", not a Boolean.
                return new Object[][] {{"yes"}};
            }
        });
        transformed.addValidator(rule);
        o = object(transformed);
        o.addElement("code", "A");
        assertSame(ValidationResultEnum.FAILED_INVALID_TRANSFORM, byException(o).getValidationResult());

        // an enumerated type validates a value with no context
        GenericStringDataType kind = new GenericStringDataType();
        kind.addValidator(abc);
        // A null context is accepted when the type itself checks an enumeration.
        assertTrue(kind.validate("A", new Element("kind", 1, 1, kind, m), null));
        try {
            kind.validate("D", new Element("kind", 1, 1, kind, m), null);
            fail("'D' validated");
        } catch (ValidationException expected) {
            assertSame(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, expected.getValidationResult());
        }
    }

    @Test
    public void types() throws Exception {
        // a re-declared element replaces the first; a native index reads back on an extended type
        ComplexDataType twice = type("Twice", new Element[] {string("a", 1), string("a", 0)});
        assertEquals("true", events(object(twice)));
        ComplexDataType extended = type("Extended", new Element[0]);
        extended.setBaseType(twice);
        extended.setExtension(true);
        Element b = string("b", 1);
        extended.addElementDecl(b);
        // Index lookups on native declarations exclude the base type's "a", so b's index reads b
        // back.
        assertSame(b, extended.getNativeElementDecl(extended.getNativeElementDeclIndex(b)));

        // a CHOICE with its option chosen still gets its required attribute and its chosen child
        ComplexDataType inner = type("Inner", new Element[] {string("c", 1)});
        ComplexDataType choice = type("Choice", new Element[] {string("a", 1), new Element("b", 1, 1, inner, m)});
        choice.setContentModel(ContentModelEnum.CHOICE);
        Attribute r = new Attribute("r", 1, 1, GenericStringDataType.getInstance(), m);
        r.setDefaultValue("x");
        choice.addAttrDecl(r);
        ComplexDataObject o = object(choice);
        o.addElement("b", choice.getElementDecl("b").createObject());
        // With b already chosen, filling to minimum cardinality sets the attribute default "x",
        // adds b's required child c, and adds no a.
        o.initToMinCardinality();
        assertEquals("x", o.getAttr("r"));
        assertEquals(0, o.getElementCount("a"));
        assertEquals(1, ((ComplexDataObject) o.getElement("b")).getElementCount("c"));

        // derived types: none for an unknown name, and a removal in another namespace keeps the type
        DataModel other = new DataModel();
        other.setTargetNamespace("urn:a");
        ComplexDataType derived = new ComplexDataType();
        derived.setName("D");
        derived.setModel(other);
        twice.addDerivedType("D", derived);
        assertEquals(0, twice.getDerivedTypes("unknown").length);
        // "D" is registered in urn:a, so a removal for urn:b leaves it in place.
        twice.removeDerivedType("D", "urn:b");
        assertSame(derived, twice.getDerivedType("D"));
        // a type registered under a new key keeps the one already known by its name
        ComplexDataType alias = new ComplexDataType();
        alias.setName("D");
        alias.setModel(other);
        // The alias keeps the name "D" under the key "E", so two types answer to "D", and the
        // first one registered is still returned for urn:a.
        twice.addDerivedType("E", alias);
        assertEquals(2, twice.getDerivedTypes("D").length);
        assertSame(derived, twice.getDerivedType("D", "urn:a"));

        // a loaded element keeps its block, and its date type reads its bounds in its own format
        final Map<String, String> files = new HashMap<String, String>();
        // The dotted name t.Day.Element is read from t/Day/Element.properties, and types refer to
        // their model as t.Model.
        files.put("t/Model.properties", "class=biz.c24.io.api.data.DataModel\nname=M\n");
        files.put("t/Day.properties", "class=" + DayType.class.getName() + "\nname=Day\nmodel=t.Model\n"
                        + "formatPattern=dd/MM/yyyy\nminInclusive=01/02/2000\n");
        files.put("t/Day/Element.properties", "class=biz.c24.io.api.data.Element\nname=day\nminCardinality=1\n"
                        + "maxCardinality=1\ntype=t.Day\nmodel=t.Model\nblock=Extention Restriction\n");
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            public InputStream getResourceAsStream(String name) {
                String text = files.get(name);
                // Any other resource falls back to the parent loader.
                return text == null ? super.getResourceAsStream(name) : new ByteArrayInputStream(text.getBytes());
            }
        };
        Element day = (Element) new ComponentLoader(loader).loadComponent("t.Day.Element");
        assertSame(ElementBlockEnum.EXTENSION_RESTRICTION, day.getBlock());
        o = object(type("Dated", new Element[] {day}));
        o.addElement("day", day.parseObject("01/02/2000"));
        assertEquals("true", events(o));
        // 31/01/2000 is before the minimum 01/02/2000 only when the bound is read as dd/MM/yyyy,
        // that is, as 1 February.
        o.setElement("day", 0, day.parseObject("31/01/2000"));
        assertTrue(events(o).startsWith("false,"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(ElementBlockEnum.EXTENSION_SUBSTITUTION);
        out.close();
        // Deserialising gives back the same constant, so identity checks on block values still
        // hold.
        assertSame(ElementBlockEnum.EXTENSION_SUBSTITUTION, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

        // an ID is a collapsed Name
        Element id = new Element("id", 1, 1, IDDataType.getInstance(), m);
        // Leading and trailing whitespace is collapsed away; the inner space in "a b" is rejected.
        assertEquals("abc", id.parseObject("\n abc\n"));
        try {
            id.parseObject("a b");
            fail("'a b' parsed as an ID");
        } catch (ParserException expected) {
            // expected
        }

        // number formats: a float prints the same each time, an integer keeps every digit
        FloatDataType f = new FloatDataType();
        f.setFormatPattern("0.##########");
        assertEquals("1.1", f.formatObject(1.1f));
        // Formatting is repeated to check that the second call gives the same text as the first.
        assertEquals("1.1", f.formatObject(1.1f));
        IntegerDataType i = new IntegerDataType();
        i.setFormatPattern("#,##0");
        // Twenty-four digits exceed the range of a long, so the value must come back as a
        // BigInteger with every digit.
        assertEquals(new BigInteger("123456789012345678901234"), i.parseObject("123,456,789,012,345,678,901,234"));

        // a date type follows a new time zone and a cleared pattern after its first use
        GenericDateDataType date = new GenericDateDataType();
        date.setFormatPattern("dd/MM/yyyy HH:mm");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("01/01/1970 00:00", date.formatObject(new Date(0)));
        date.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        // The same instant formats two hours later once the zone changes after first use.
        assertEquals("01/01/1970 02:00", date.formatObject(new Date(0)));
        date.setFormatPattern(null);
        // Clearing the pattern must change the output, not reuse the earlier format.
        assertFalse("01/01/1970 02:00".equals(date.formatObject(new Date(0))));
        // a day and month with no year, read after other text: the index counts from the text's start
        GenericDateDataType dayMonth = new GenericDateDataType();
        dayMonth.setFormatPattern("dd/MM");
        // Parsing starts at 4, after "Due ", and on success the index is 9, the end of the text,
        // not a count from 4.
        ParsePosition at = new ParsePosition(4);
        assertNotNull(dayMonth.parseObject("Due 29/02", at));
        assertEquals(9, at.getIndex());

        // ISO 8601: the default day and month-day read back; a date-time before year 0 is negative
        Element gDay = new Element("gDay", 1, 1, ISO8601GDayDataType.getInstance(), m);
        // The default value of each type must format to text that parses back.
        assertNotNull(gDay.parseObject(((SimpleDataType) gDay.getType()).formatObject(gDay.createObject())));
        Element gMonthDay = new Element("gMonthDay", 1, 1, ISO8601GMonthDayDataType.getInstance(), m);
        assertNotNull(gMonthDay.parseObject(((SimpleDataType) gMonthDay.getType()).formatObject(gMonthDay.createObject())));
        assertTrue(new ISO8601DateTime("-0044-03-15T12:00:00").isNegative());
    }

    @Test
    public void regularExpressions() {
        // The comma is replaced at every match.
        assertEquals("a;b;c", new JakartaOroEvaluator(",", JakartaOroEvaluator.PERL5_COMPILE).replace("a,b,c", ";", false));
        JakartaRegExpEvaluator comma = new JakartaRegExpEvaluator(",");
        assertArrayEquals(new String[] {"a", "b", "c"}, comma.split("a,b,c"));
        assertEquals("a;b;c", comma.replace("a,b,c", ";", false));
        // true replaces only the first match.
        assertEquals("a;b,c", comma.replace("a,b,c", ";", true));
        // matches must cover the whole input, so the single comma pattern does not match "a,b".
        assertFalse(comma.matches("a,b"));
    }
}
