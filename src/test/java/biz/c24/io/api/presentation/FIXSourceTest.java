package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * FIX tag=value messages through FIXSource and TagValuePairSink, fixed-width records through
 * FixedLengthSource, and postfix-delimited records through TextualSource.
 */
public class FIXSourceTest {

    private static final String SOH = "\u0001";

    private final DataModel m = new DataModel();

    /** Msg: Header(8, 35), Body(55, 54, Party* (448, 452)), Trailer(10); each field is keyed by its initiator. */
    private Element fixMessage() {
        ComplexDataType party = type("Party", field("PartyID", "448="), field("PartyRole", "452="));
        ComplexDataType msg = type("Msg",
            new Element("Header", 1, 1, type("Header", field("BeginString", "8="), field("MsgType", "35=")), m),
            new Element("Body", 1, 1, type("Body", field("Symbol", "55="), field("Side", "54="),
                new Element("Party", 0, DataComponent.CARDINALITY_UNBOUNDED, party, m)), m),
            new Element("Trailer", 1, 1, type("Trailer", field("CheckSum", "10=")), m));
        return new Element("Msg", 1, 1, msg, m);
    }

    private ComplexDataType type(String name, Element... elements) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        for (Element e : elements) {
            t.addElementDecl(e);
        }
        return t;
    }

    private Element field(String name, String tag) {
        GenericStringDataType t = new GenericStringDataType();
        t.setName(name + "Type");
        t.setModel(m);
        t.setInitiator(new String[] {tag});
        return new Element(name, 0, 1, t, m);
    }

    private static String fix(String... fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) {
            b.append(f).append(SOH);
        }
        return b.toString();
    }

    private ComplexDataObject parse(FIXSource source, String data) throws Exception {
        source.setReader(new StringReader(data));
        return source.readObject(fixMessage());
    }

    @Test
    public void fixMessageWithRepeatingGroupIsReadAndWrittenAsTagValuePairs() throws Exception {
        ComplexDataObject msg = parse(new FIXSource(),
            fix("8=FIX.4.4", "35=D", "55=IBM", "54=1", "448=AAA", "452=1", "448=BBB", "452=3", "10=123"));
        ComplexDataObject body = (ComplexDataObject) msg.getElement("Body");
        assertEquals("IBM", body.getElement("Symbol"));
        assertEquals(2, body.getElementCount("Party"));
        assertEquals("BBB", ((ComplexDataObject) body.getElement("Party", 1)).getElement("PartyID"));
        assertEquals("123", ((ComplexDataObject) msg.getElement("Trailer")).getElement("CheckSum"));

        StringWriter out = new StringWriter();
        new TagValuePairSink(out).writeObject(msg);
        assertEquals("Msg: |Header: ||BeginString: FIX.4.4||MsgType: D|Body: ||Symbol: IBM||Side: 1||Party: |||PartyID: AAA"
            + "|||PartyRole: 1||Party: |||PartyID: BBB|||PartyRole: 3|Trailer: ||CheckSum: 123\n",
            out.toString().replace("\n   ", "|").replace("   ", "|"));
    }

    @Test
    public void optionsDecideOnFieldsOutOfOrderAndUnknownFields() throws Exception {
        String outOfOrder = fix("8=FIX.4.4", "35=D", "54=1", "55=IBM", "10=1");
        String unknown = fix("8=FIX.4.4", "35=D", "55=IBM", "9999=x", "10=1");
        String headerInBody = fix("8=FIX.4.4", "55=IBM", "35=D", "10=1");
        for (String data : new String[] {outOfOrder, unknown, headerInBody}) {
            try {
                parse(new FIXSource(), data);
                fail(data);
            } catch (ParserException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("FIX error"));
            }
        }

        FIXSource lenient = new FIXSource();
        lenient.setAllowFieldsOutOfOrder(true);
        assertEquals("IBM", ((ComplexDataObject) parse(lenient, outOfOrder).getElement("Body")).getElement("Symbol"));
        lenient.setIgnoreUnknownFields(true);
        ComplexDataObject body = (ComplexDataObject) parse(lenient, unknown).getElement("Body");
        assertEquals(1, body.getTotalElementCount());
    }

    @Test
    public void fixedLengthRecordIsReadByWidth() throws Exception {
        GenericStringDataType name = new GenericStringDataType();
        name.setName("Name");
        name.setModel(m);
        name.setMaxLength(6);
        IntegerDataType qty = new IntegerDataType();
        qty.setName("Qty");
        qty.setModel(m);
        qty.setPadAmount(4);
        DoubleDataType price = new DoubleDataType();
        price.setName("Price");
        price.setModel(m);
        price.setMaxTotalDigits(5);
        GenericDateDataType date = new GenericDateDataType();
        date.setName("Day");
        date.setModel(m);
        date.setFormatPattern("yyyyMMdd");
        ComplexDataType record = type("Record", new Element("name", 1, 1, name, m), new Element("qty", 1, 1, qty, m),
            new Element("price", 1, 1, price, m), new Element("day", 1, 1, date, m));

        FixedLengthSource source = new FixedLengthSource();
        source.setSource("ACME    4212.5020240131".getBytes("US-ASCII"));
        ComplexDataObject o = source.readObject(new Element("record", 1, 1, record, m));
        assertEquals("ACME  ", o.getElement("name"));
        assertEquals(42, ((Number) o.getElement("qty")).intValue());
        assertEquals(12.5, ((Number) o.getElement("price")).doubleValue(), 0);
        assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20240131"), o.getElement("day"));
    }

    @Test
    public void postfixDelimitedRecordIsReadBackAsWritten() throws Exception {
        ComplexDataType item = type("Item", new Element("sku", 1, 1, GenericStringDataType.getInstance(), m),
            new Element("qty", 1, 1, IntDataType.getInstance(), m));
        item.setDelimiter(new String[] {","});
        item.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        ComplexDataType order = type("Order", new Element("customer", 1, 1, GenericStringDataType.getInstance(), m),
            new Element("item", 0, DataComponent.CARDINALITY_UNBOUNDED, item, m));
        order.setDelimiter(new String[] {"\n"});
        order.setDelimiterLocation(DelimiterLocationEnum.POSTFIX);
        Element root = new Element("Order", 1, 1, order, m);

        // each field of the record ends with the delimiter
        String text = "ACME Ltd\nX1,2\nY7,1\n";
        ComplexDataObject o = new TextualSource(new StringReader(text)).readObject(root);
        assertEquals("Y7", ((ComplexDataObject) o.getElement("item", 1)).getElement("sku"));
        StringWriter out = new StringWriter();
        new TextualSink(out).writeObject(o);
        assertEquals(text, out.toString());
    }
}
