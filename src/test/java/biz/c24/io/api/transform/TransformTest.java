package biz.c24.io.api.transform;

import static org.junit.Assert.*;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601DateTimeDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.ValidationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;

/**
 * A caller's Transform subclass mapping an order to a summary through the Map function library,
 * run by C24.transform and Transform.transform, and the rules the function families rest on.
 */
public class TransformTest {

    private DataModel m;
    private ComplexDataType orderType;
    private ComplexDataType summaryType;

    /** Order {name, qty, price?, placed?, items*} and Summary {label, total, due?, count, first?}. */
    @Before
    public void setUp() {
        // Rebuilt before every test, so no test sees another's declarations.
        m = new DataModel();
        orderType = type("Order");
        orderType.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
        orderType.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), m));
        orderType.addElementDecl(new Element("price", 0, 1, DoubleDataType.getInstance(), m));
        orderType.addElementDecl(new Element("placed", 0, 1, ISO8601DateTimeDataType.getInstance(), m));
        orderType.addElementDecl(new Element("items", 0, DataComponent.CARDINALITY_UNBOUNDED,
                GenericStringDataType.getInstance(), m));
        summaryType = type("Summary");
        summaryType.addElementDecl(new Element("label", 1, 1, GenericStringDataType.getInstance(), m));
        summaryType.addElementDecl(new Element("total", 1, 1, DoubleDataType.getInstance(), m));
        summaryType.addElementDecl(new Element("due", 0, 1, ISO8601DateTimeDataType.getInstance(), m));
        summaryType.addElementDecl(new Element("count", 1, 1, IntDataType.getInstance(), m));
        summaryType.addElementDecl(new Element("first", 0, 1, GenericStringDataType.getInstance(), m));
    }

    private ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    /** The caller's transform, written as generated transforms are. */
    public static class OrderToSummary extends Transform {

        public OrderToSummary(DataType in, DataType out) {
            super(new DataType[] {in}, new DataType[] {out});
            // Both sides are required. A null input or output raises AbsentDataException naming
            // its index.
            setInputRequired(0, true);
            setOutputRequired(0, true);
        }

        @Override
        public Object[][] transform(Object[][] in) throws ValidationException {
            checkRequiredInputs(in);
            Object[][] out = init(in);
            // Resolved once; count and first both read this same value.
            Object items = resolve(in[0], "items", false);
            initElement(out[0], null, "label",
                    TOUPPERCASE.f(CONCAT.f(resolve(in[0], "name", false), "-x")), false);
            initElement(out[0], null, "total",
                    MULTIPLY.f(resolve(in[0], "qty", false), resolve(in[0], "price", false)), false);
            // due is placed plus one calendar month. An absent placed leaves due absent.
            initElement(out[0], null, "due", CHGMONTHS.f(resolve(in[0], "placed", false),
                    Integer.valueOf(1), ISO8601DateTimeDataType.getInstance()), false);
            initElement(out[0], null, "count", SIZE.f(items), false);
            // When there are no items, first is "none".
            initElement(out[0], null, "first", IFEXISTS.f(items, FIRST.f(items), "none",
                    GenericStringDataType.getInstance()), false);
            // Outputs are checked only after every element is set.
            checkRequiredOutputs(out);
            return out;
        }
    }

    private ComplexDataObject order(String name, int qty, Double price, String... items) {
        Element root = orderType.getNullDefiningElementDecl();
        ComplexDataObject o = (ComplexDataObject) root.createObject();
        o.addElement("name", name);
        o.addElement("qty", Integer.valueOf(qty));
        // A null price is left out, so the optional element is absent rather than holding null.
        if (price != null) {
            o.addElement("price", price);
        }
        for (String item : items) {
            o.addElement("items", item);
        }
        return o;
    }

    @Test
    public void mapsOneObjectToAnother() throws Exception {
        ComplexDataObject o = order("pen", 3, Double.valueOf(1.5), "red", "blue");
        o.addElement("placed", new ISO8601DateTime(iso("2021-01-31T10:00:00Z"), TimeZone.getTimeZone("UTC")));
        ComplexDataObject s = C24.transform(o, new OrderToSummary(orderType, summaryType));
        assertEquals("Summary", s.getName());
        assertEquals("PEN-X", s.getElement("label"));
        // 3 × 1.5 = 4.5.
        assertEquals(Double.valueOf(4.5), s.getElement("total"));
        assertEquals(Integer.valueOf(2), s.getElement("count"));
        assertEquals("red", s.getElement("first"));
        ISO8601DateTime due = (ISO8601DateTime) s.getElement("due");
        assertEquals(2, due.getMonth());
        // Jan 31 plus one month is clamped to Feb 28, since 2021 is not a leap year.
        assertEquals(28, due.getDay());
        // The array overload gives the same result as C24.transform.
        ComplexDataObject[] again = new OrderToSummary(orderType, summaryType).transform(new ComplexDataObject[] {o});
        assertEquals(Double.valueOf(4.5), again[0].getElement("total"));
    }

    @Test
    public void requiredInputsAndOutputsAreChecked() throws Exception {
        try {
            C24.transform(null, new OrderToSummary(orderType, summaryType));
            fail("absent input accepted");
        } catch (AbsentDataException e) {
            assertEquals("Input 0 is required but not present", e.getMessage());
        }
        Transform empty = new OrderToSummary(orderType, summaryType) {
            @Override
            public Object[][] transform(Object[][] in) throws ValidationException {
                checkRequiredInputs(in);
                // A row whose only entry is null counts as an absent output.
                Object[][] out = new Object[][] {{null}};
                checkRequiredOutputs(out);
                return out;
            }
        };
        try {
            empty.transform(new Object[][] {{order("pen", 1, null)}});
            fail("absent output accepted");
        } catch (AbsentDataException e) {
            assertEquals("Output 0 is required but not present", e.getMessage());
        }
        try {
            // A non-order input is rejected with IllegalArgumentException, not with
            // AbsentDataException.
            empty.transform(new Object[][] {{"not an order"}});
            fail("wrong input class accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid input 0"));
        }
        // an optional input may hold a null entry
        Transform optional = new OrderToSummary(orderType, summaryType);
        optional.setInputRequired(0, false);
        // An optional input accepts a row holding a null entry without throwing.
        optional.checkRequiredInputs(new Object[][] {{null, order("pen", 1, null)}});
        // run as a nested transform, a row with absent data yields no output
        Transform t = new OrderToSummary(orderType, summaryType);
        // The null row is dropped and the others keep their order, so sums[1] is order b: 2 × 2.0
        // = 4.0.
        Object[] sums = t.transform(t, new Object[] {Arrays.asList(order("a", 1, 2.0), null, order("b", 2, 2.0))}, 0);
        assertEquals(2, sums.length);
        assertEquals(Double.valueOf(4.0), ((ComplexDataObject) sums[1]).getElement("total"));
    }

    /** newNumber promotes to the wider of the operands' classes; big numbers stay exact. */
    @Test
    public void arithmeticPromotesToTheWiderType() {
        Transform t = new OrderToSummary(orderType, summaryType);
        assertEquals(Double.valueOf(3.5), t.ADD.f(Integer.valueOf(1), Double.valueOf(2.5)));
        // Operand order does not change the result class.
        assertEquals(Double.valueOf(3.5), t.ADD.f(Double.valueOf(2.5), Integer.valueOf(1)));
        assertEquals(Long.valueOf(6), t.MULTIPLY.f(Integer.valueOf(2), Long.valueOf(3)));
        assertEquals(Float.valueOf(1.5f), t.SUBTRACT.f(Integer.valueOf(2), Float.valueOf(0.5f)));
        // 0.1 + 0.2 gives exactly 0.3 as BigDecimal, where doubles give 0.30000000000000004.
        assertEquals(new BigDecimal("0.3"), t.ADD.f(new BigDecimal("0.1"), Double.valueOf(0.2)));
        assertEquals(Integer.valueOf(6), t.SUM.f(Arrays.asList(1, 2, 3)));
        assertEquals(Long.valueOf(7), t.newNumber(Long.class, Integer.valueOf(7)));
        // 0.1f becomes 0.1, not the float's binary expansion 0.100000001490116119384765625.
        assertEquals(new BigDecimal("0.1"), t.newNumber(BigDecimal.class, Float.valueOf(0.1f)));
        // A class newNumber does not handle gives null.
        assertNull(t.newNumber(String.class, Integer.valueOf(1)));
        // a list argument maps the function over its members
        assertEquals(Arrays.asList(Integer.valueOf(11), Integer.valueOf(12)),
                t.ADD.f(Arrays.asList(1, 2), Integer.valueOf(10)));
    }

    @Test
    public void nullsShortCircuitExceptForExistenceTests() throws Exception {
        Transform t = new OrderToSummary(orderType, summaryType);
        DataType str = GenericStringDataType.getInstance();
        // Most functions return null for null. The existence tests, IF and SIZE still give an
        // answer.
        assertNull(t.TOUPPERCASE.f(null));
        assertEquals(Boolean.FALSE, t.EXISTS.f(null));
        assertEquals(Boolean.TRUE, t.NOTEXISTS.f(null));
        assertEquals("b", t.IFEXISTS.f(null, "a", "b", str));
        // A null condition takes the else branch.
        assertEquals("b", t.IF.f(null, "a", "b", str));
        assertEquals("a", t.IF.f(Boolean.TRUE, "a", "b", str));
        assertEquals(Integer.valueOf(0), t.SIZE.f(null));
        // a missing optional price counts as zero and the item list as empty
        ComplexDataObject s = C24.transform(order("ink", 2, null), t);
        assertEquals(Double.valueOf(0), s.getElement("total"));
        assertEquals(Integer.valueOf(0), s.getElement("count"));
        assertEquals("none", s.getElement("first"));
        assertEquals(0, s.getElementCount("due"));
    }

    /** Calendar arithmetic is done in the value's own zone and clamps to the month end. */
    @Test
    public void dateArithmeticAcrossAMonthEnd() throws Exception {
        Transform t = new OrderToSummary(orderType, summaryType);
        DataType dt = ISO8601DateTimeDataType.getInstance();
        TimeZone plus5 = TimeZone.getTimeZone("GMT+05:00");
        // In UTC this is Jan 30 21:00. Adding a month there would land on Feb 28 21:00 UTC, which
        // is Mar 1 02:00 at +05:00. The Feb 28 expected below therefore shows the sum is done at
        // +05:00.
        ISO8601DateTime jan31 = new ISO8601DateTime(iso("2021-01-31T02:00:00+05:00"), plus5);
        ISO8601DateTime feb = (ISO8601DateTime) t.CHGMONTHS.f(jan31, Integer.valueOf(1), dt);
        assertEquals(iso("2021-02-28T02:00:00+05:00"), feb.toLong());
        // The result keeps the +05:00 zone of its input.
        assertEquals(plus5.getRawOffset(), feb.getTimeZone().getRawOffset());
        ISO8601DateTime next = (ISO8601DateTime) t.CHGDAYS.f(jan31, Integer.valueOf(1), dt);
        // One day after Jan 31 crosses into Feb 1 at the same local time.
        assertEquals(iso("2021-02-01T02:00:00+05:00"), next.toLong());
        // In UTC this instant is Jan 31 21:00, so a day of 1 shows the getters read at +05:00.
        // GETMONTHS gives 1 here for February, while getMonth earlier gives 2.
        assertEquals(Integer.valueOf(1), t.GETMONTHS.f(next));
        assertEquals(Integer.valueOf(1), t.GETDAYS.f(next));
        // a UTC read of the getter must not shift a later sum done for a +05:00 value
        t.GETDAYS.f(new ISO8601DateTime(iso("2021-03-01T00:00:00Z"), TimeZone.getTimeZone("UTC")));
        ISO8601DateTime back = (ISO8601DateTime) t.CHGMONTHS.f(feb, Integer.valueOf(-1), dt);
        // Feb 28 minus one month is Jan 28. The clamp from Jan 31 is not undone.
        assertEquals(iso("2021-01-28T02:00:00+05:00"), back.toLong());
        ISO8601DateTime apr31 = (ISO8601DateTime) t.SETDAY.f(
                new ISO8601DateTime(iso("2021-04-30T02:00:00+05:00"), plus5), Integer.valueOf(31), dt);
        // SETDAY does not clamp: day 31 of April rolls over to May 1.
        assertEquals(iso("2021-05-01T02:00:00+05:00"), apr31.toLong());
    }

    @Test
    public void listFunctionsAndXPathOverTheInput() throws Exception {
        Transform t = new OrderToSummary(orderType, summaryType);
        ComplexDataObject o = order("pen", 1, null, "red", "blue", "green");
        Object items = t.resolve(o, "items", false);
        // The list is sorted in natural string order.
        assertEquals(Arrays.asList("blue", "green", "red"), t.SORT.f(items));
        assertEquals("green", t.LAST.f(items));
        assertEquals(Boolean.TRUE, t.CONTAINS.f(items, "blue"));
        // The first list's order is kept, and gold, absent from it, is ignored.
        assertEquals(Arrays.asList("red", "green"), t.DIFFERENCE.f(items, Arrays.asList("blue", "gold")));
        DataType str = GenericStringDataType.getInstance();
        // Several matches come back as a list, one match as a single value, and no match as null.
        assertEquals(Arrays.asList("red", "blue", "green"), t.XPATH.f("items", o, str));
        assertEquals("pen", t.XPATH.f("name", o, str));
        assertNull(t.XPATH.f("price", o, str));
    }

    public static class LongItems extends Filter {
        @Override
        public Object filter(Object value, Object[] args) {
            // args[0] is the exclusive minimum length. Returning null drops the value.
            return value.toString().length() > ((Integer) args[0]).intValue() ? value : null;
        }
    }

    public static class NoGreen extends StopFilter {
        @Override
        public Object stop(Object value, Object[] args) {
            if ("green".equals(value)) {
                // The error is recorded and null is returned, so the value does not pass.
                setError("NoGreen", "green is not allowed");
                return null;
            }
            return value;
        }
    }

    @Test
    public void filtersAndStopFiltersSelectValuesAndReportErrors() throws Exception {
        Transform t = new OrderToSummary(orderType, summaryType);
        NoGreen stop = new NoGreen();
        // Once registered, errors set by the stop filter show up in t's error list.
        t.register(stop);
        assertEquals(0, t.getErrorsCount());
        List items = Arrays.asList("red", "blue", "green");
        assertEquals(Arrays.asList("blue", "green"), t.filter(new LongItems(), new Object[] {3}, items));
        // A single match comes back as the value itself, not a list; no match gives null.
        assertEquals("green", t.filter(new LongItems(), new Object[] {4}, items));
        assertNull(t.filter(new LongItems(), new Object[] {5}, items));
        assertEquals("red", t.stop(stop, null, "red"));
        // A value that passes records no error.
        assertEquals(0, t.getErrorsCount());
        assertNull(t.stop(stop, null, "green"));
        assertEquals(Arrays.asList("green is not allowed"), t.getErrors());
    }

    @Test
    public void binaryEncodingsRoundTrip() {
        Transform t = new OrderToSummary(orderType, summaryType);
        Object bytes = t.GETBYTES.f("hello", "UTF-8");
        assertEquals("aGVsbG8=", t.TOBASE64.f(bytes));
        // Hex comes out in upper case, yet lower case is accepted when reading back.
        assertEquals("68656C6C6F", t.TOHEX.f(bytes));
        assertEquals("hello", t.FROMBYTES.f(t.FROMBASE64.f("aGVsbG8="), "UTF-8"));
        assertEquals("hello", t.FROMBYTES.f(t.FROMHEX.f("68656c6c6f"), "UTF-8"));
        // 9 is the compression level handed to ZIP.
        assertEquals("hello", t.FROMBYTES.f(t.UNZIP.f(t.ZIP.f(bytes, Integer.valueOf(9))), "UTF-8"));
        assertEquals("hello", t.FROMBYTES.f(t.UNGZIP.f(t.GZIP.f(bytes)), "UTF-8"));
        // The checksum comes back as a Long.
        assertEquals(Long.valueOf(907060870L), t.CRC32.f(bytes));
    }

    @Test
    public void propertiesAreSharedAndFunctionsLogThroughCreateLogEntry() {
        Transform t = new OrderToSummary(orderType, summaryType);
        NoGreen child = new NoGreen();
        t.register(child);
        ComplexDataObject o = order("pen", 1, null);
        // PUTTRANSFORMPROPERTY returns its first argument, and the property set on t is visible to
        // the registered child.
        assertSame(o, t.PUTTRANSFORMPROPERTY.f(o, "rate", Double.valueOf(1.2)));
        assertEquals(Double.valueOf(1.2), child.GETTRANSFORMPROPERTY.f("rate", DoubleDataType.getInstance()));
        t.PUTJVMPROPERTY.f(o, "biz.c24.test.transform", "on");
        assertEquals("on", t.GETJVMPROPERTY.f("biz.c24.test.transform"));
        // Cleared so the JVM property does not carry into other tests.
        System.clearProperty("biz.c24.test.transform");

        final List<String> lines = new ArrayList<String>();
        Logger log = Logger.getLogger("biz.c24.test.transform");
        // Additivity off keeps these lines out of the root appenders. DEBUG lets the per-call
        // entries through.
        log.setAdditivity(false);
        log.setLevel(Level.DEBUG);
        log.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent e) {
                lines.add(e.getLevel() + " " + e.getMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        });
        // Set on the parent, yet the child's CONCAT call is logged here too.
        t.setLog(log);
        t.ADD.f(Integer.valueOf(1), Double.valueOf(2.5));
        child.CONCAT.f("a", null);
        t.LOGEVENT.f(o, "checked", "biz.c24.test.transform", "INFO");
        // The logger is looked up by a global name, so its appender is removed before the
        // assertions.
        log.removeAllAppenders();
        // Each entry reads "NAME(args) : result", with strings quoted and null bare; CONCAT("a",
        // null) gives "a".
        assertEquals(Arrays.asList("DEBUG ADD(1, 2.5) : 3.5", "DEBUG CONCAT(\"a\", null) : \"a\"",
                "INFO Order : checked"), lines);
    }

    private static long iso(String s) throws Exception {
        return new ISO8601DateTime(s).toLong();
    }
}
