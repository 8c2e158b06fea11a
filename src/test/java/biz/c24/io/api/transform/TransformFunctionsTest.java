package biz.c24.io.api.transform;

import static org.junit.Assert.*;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DateDataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601DateTimeDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.presentation.XMLSource;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The transform function library run on good input: arithmetic, XPath and strings, the
 * structure helpers generated transforms call, dates, and the list, path and text functions.
 */
public class TransformFunctionsTest {

    private final DataModel m = new DataModel();

    /** Order {name, qty, items*, item* {@any}}. */
    private final ComplexDataType orderType = type("Order");
    private final Element root = new Element("order", 1, 1, orderType, m);

    public TransformFunctionsTest() {
        ComplexDataType itemType = type("Item");
        // An item takes any attribute. item/@any later yields every attribute value in document
        // order.
        itemType.addAttrDecl(new AnyAttribute(m));
        orderType.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
        orderType.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), m));
        orderType.addElementDecl(new Element("items", 0, DataComponent.CARDINALITY_UNBOUNDED,
                GenericStringDataType.getInstance(), m));
        orderType.addElementDecl(new Element("item", 0, DataComponent.CARDINALITY_UNBOUNDED, itemType, m));
    }

    private ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    /** A transform whose two outputs get two values each, and whose inputs are given. */
    public static class Pairs extends Transform {
        public Pairs(int inputs) {
            // With inputs 0 there are no input types; otherwise there is one string input. There
            // are always two string outputs.
            super(inputs == 0 ? new DataType[0] : new DataType[] {GenericStringDataType.getInstance()},
                    new DataType[] {GenericStringDataType.getInstance(), GenericStringDataType.getInstance()});
        }

        @Override
        public Object[][] transform(Object[][] in) throws ValidationException {
            // The input is ignored, so the row order of the result comes only from here.
            return new Object[][] {{"a", "b"}, {"c", "d"}};
        }

        /** A filter called by name. */
        public Object longWords(Object value, Object[] args) {
            // Keeps values longer than 3 characters. Returning null drops the value, so "red" goes
            // and "blue" and "green" stay.
            return value.toString().length() > 3 ? value : null;
        }
    }

    /**
     * name "pen" (3 characters), qty 3, and three items: red, blue, green.
     */
    private ComplexDataObject order() {
        ComplexDataObject o = (ComplexDataObject) root.createObject();
        o.addElement("name", "pen");
        o.addElement("qty", Integer.valueOf(3));
        for (String item : new String[] {"red", "blue", "green"}) {
            o.addElement("items", item);
        }
        return o;
    }

    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    @Test
    public void arithmeticStaysExact() {
        Transform t = new Pairs(1);
        // Exact decimals give 0.3 / 0.1 = 3. Doubles would give 2.9999999999999996.
        assertEquals(dec("3"), t.DIVIDE.f(dec("0.3"), dec("0.1")));
        // A non-terminating quotient is rounded to 34 significant digits instead of throwing.
        assertEquals(dec("0.3333333333333333333333333333333333"), t.DIVIDE.f(dec("1"), dec("3")));
        // 0.7 = 3 × 0.2 + 0.1, with no binary rounding error.
        assertEquals(dec("0.1"), t.MOD.f(dec("0.7"), dec("0.2")));
        assertEquals(dec("1.21"), t.POW.f(dec("1.1"), Integer.valueOf(2)));
        // (10^10)^2 = 10^20 exceeds Long.MAX_VALUE (about 9.22 × 10^18), so the result stays a
        // BigInteger.
        assertEquals(new BigInteger("100000000000000000000"), t.POW.f(BigInteger.TEN.pow(10), Integer.valueOf(2)));
        assertEquals(dec("0.3"), t.SUM.f(Arrays.asList(dec("0.1"), dec("0.2"))));
        // Mixing Integer and Double in a list sums as Double: 1 + 2.5 = 3.5.
        assertEquals(Double.valueOf(3.5), t.SUM.f(Arrays.asList(Integer.valueOf(1), Double.valueOf(2.5))));
        assertEquals(dec("1.21"), t.PRODUCT.f(Arrays.asList(dec("1.1"), dec("1.1"))));
        // This value has 19 significant digits, more than a double keeps, and the cast leaves it
        // unchanged.
        assertEquals(dec("12345678901234567.89"), t.CAST.f(dec("12345678901234567.89"), DecimalDataType.getInstance()));
    }

    @Test
    public void xpathResultsAndStringReplacement() {
        Transform t = new Pairs(1);
        ComplexDataObject o = order();
        // count(items) is 3 and string-length("pen") is 3, both converted to the requested int
        // type.
        assertEquals(Integer.valueOf(3), t.XPATH.f("count(items)", o, IntDataType.getInstance()));
        assertEquals(Integer.valueOf(3), t.XPATH.f("string-length(name)", o, IntDataType.getInstance()));
        assertEquals(Boolean.TRUE, t.XPATH.f("qty > 2", o, BooleanDataType.getInstance()));
        // The same boolean comes back as the string "true" when a string type is asked for.
        assertEquals("true", t.XPATH.f("qty > 2", o, GenericStringDataType.getInstance()));
        assertEquals("a+b-c", t.REPLACEFIRST.f("a-b-c", "-", "+"));
        // An empty replacement removes only the first "-".
        assertEquals("ab-c", t.REPLACEFIRST.f("a-b-c", "-", ""));
    }

    @Test
    public void structureHelpersKeepOrderAndFindData() throws Exception {
        Transform t = new Pairs(1);
        // The output rows keep the order the nested transform returned them in.
        Object[][] out = t.multiTransform(new Pairs(1), new Object[] {"x"}, null);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(out[0]));
        assertEquals(Arrays.asList("c", "d"), Arrays.asList(out[1]));

        ComplexDataObject o = order();
        // With three items, index 5 resolves to "green", the last one. With the flag true, index 0
        // gives "".
        assertEquals("green", t.resolve(o, "items[5]", false));
        assertEquals("", t.resolve(o, "items[0]", true));

        t.ADDNS.f(o, "p", "urn:p");
        t.ADDNS.f(o, "q", "urn:q");
        // Removing a prefix that has no mapping hands back the same object.
        assertSame(o, t.REMOVENSPREFIX.f(o, "zz"));
        Utils.removeNamespaceMapping(o, "urn:p", "p");
        // Removing p leaves only q, so both mappings were held side by side.
        assertEquals(1, o.getNamespaceMappingCount());
        assertEquals("q", o.getNamespaceMapping(0).getPrefix());
    }

    @Test
    public void datesBeforeTheEpoch() throws Exception {
        Transform t = new Pairs(1);
        DateDataType dt = (DateDataType) ISO8601DateTimeDataType.getInstance();
        // The instants here are before 1970, so their millisecond values are negative.
        assertEquals(new ISO8601DateTime("1969-12-02T00:00:00Z").toLong(),
                ((ISO8601DateTime) t.CHGDAYS.f(new ISO8601DateTime("1969-12-01T00:00:00Z"), Integer.valueOf(1), dt)).toLong());
        assertEquals(Integer.valueOf(1965), t.GETYEARS.f(new ISO8601DateTime("1965-06-01T00:00:00Z")));
        // 1970-01-01 is the zero instant, the boundary between negative and positive values.
        assertEquals(Integer.valueOf(1970), t.GETYEARS.f(new ISO8601DateTime("1970-01-01T00:00:00Z")));
        assertEquals(new ISO8601DateTime("1965-06-03T00:00:00Z").toLong(),
                ((ISO8601DateTime) t.SETDAY.f(new ISO8601DateTime("1965-06-01T00:00:00Z"), Integer.valueOf(3), dt)).toLong());
        assertNotNull(t.SETTIMEZONE.f(new ISO8601DateTime("1965-06-01T00:00:00Z"), "GMT", dt));
        assertNotNull(t.ADJUSTTIMEZONE.f(new ISO8601DateTime("1965-06-01T00:00:00Z"), "GMT", dt));
    }

    @Test
    public void listPathAndTextFunctions() throws Exception {
        Transform t = new Pairs(1);
        DateDataType dt = (DateDataType) ISO8601DateTimeDataType.getInstance();
        // Without a zone designator, the value is taken in the JVM default zone.
        ISO8601DateTime local = new ISO8601DateTime("2024-03-15T10:00:00");
        assertEquals(Integer.valueOf(15), t.GETDAYS.f(local));
        assertEquals(Integer.valueOf(16), t.GETDAYS.f(t.CHGDAYS.f(local, Integer.valueOf(1), dt)));
        assertEquals(Integer.valueOf(1), t.GETDAYS.f(t.SETDAY.f(local, Integer.valueOf(1), dt)));
        assertEquals(TimeZone.getDefault().getID(), t.GETTIMEZONEID.f(local));
        assertEquals(Integer.valueOf(15), t.GETDAYS.f(new ISO8601DateTime("2024-03-15T10:00:00Z")));

        XMLSource source = new XMLSource();
        source.setReader(new StringReader("<order><name>pen</name><qty>1</qty>"
                + "<item color=\"red\"/><item color=\"blue\" size=\"L\"/></order>"));
        ComplexDataObject o = source.readObject(root);
        // Values come from both items in document order; the second item gives two: blue, then L.
        assertEquals(Arrays.asList("red", "blue", "L"), t.resolve(o, "item/@any", false));

        List<String> words = Arrays.asList("red", "blue", "green");
        // The filter is found by method name on t, which is a Pairs instance.
        assertEquals(Arrays.asList("blue", "green"), t.filter("longWords", null, words));
        StopFilter keep = new StopFilter() {
            @Override
            public Object stop(Object value, Object[] args) {
                return value;
            }
        };
        // A stop filter that returns every value leaves the list as it was.
        assertEquals(words, t.stop(keep, null, words));

        // A transform with no inputs runs on an empty argument array and still gives both rows.
        Object[][] out = t.multiTransform(new Pairs(0), new Object[0], null);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(out[0]));
        assertEquals(Arrays.asList("c", "d"), Arrays.asList(out[1]));

        // With the flag false, a word longer than the width of 4 stays whole on its own line.
        assertEquals(Arrays.asList("ab", "cdefghij"), Arrays.asList((Object[]) t.WRAP.f("ab cdefghij", Integer.valueOf(4), Boolean.FALSE)));
        // Start index 1 with end -1 runs to the end of the list: b, c, d.
        assertEquals(Arrays.asList("b", "c", "d"), t.SUBLIST.f(Arrays.asList("a", "b", "c", "d"), Integer.valueOf(1), Integer.valueOf(-1)));
    }
}
