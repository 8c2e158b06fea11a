package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static biz.c24.io.api.presentation.SwiftSourceTest.sdkMessage;
import static biz.c24.io.api.presentation.SwiftSourceTest.tagged;
import static biz.c24.io.api.presentation.SwiftSourceTest.text;
import static biz.c24.io.api.presentation.SwiftSourceTest.type;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.data.swift.SwiftFieldDataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.Test;

/**
 * SWIFT and FIX messages that are good input, read and written back as a user would.
 */
public class SwiftFixOnGoodInputTest {

    private static final String MT999 = "{1:F01BANKBEBBAXXX0000000000}{2:I999BANKDEFFXXXXN}{3:{433:AOK}}{4:\r\n"
        + ":20:REF123\r\n:32A:240315EUR1234,56\r\n-}";

    private static final String SDK_MT999 = "{1:F01BANKBEBBAXXX0000000000}{2:I999BANKDEFFXXXXN}{4:\r\n"
        + ":20:REF123\r\n:79:FREE TEXT\r\n-}";

    @Test
    public void swiftParseAndWrite() throws Exception {
        // a typed subfield is written in its own format and block 4 is found after block-3 tag {433:}
        SwiftSource source = new SwiftSource(new StringReader(MT999));
        ComplexDataObject mt = source.readObject(nonSdkMessage());
        StringWriter out = new StringWriter();
        new SwiftSink(out).writeObject(mt);
        assertEquals(MT999, out.toString());

        // a writer that fails is reported
        try {
            new SwiftSink(new Writer() {
                public void write(char[] c, int off, int len) throws IOException {
                    throw new IOException("disk full");
                }

                public void flush() {
                }

                public void close() {
                }
            }).writeObject(mt);
            fail();
        } catch (IOException expected) {
            assertEquals("disk full", expected.getMessage());
        }

        // after setReader the same source reads a generated library's model, here two FIN messages in one stream
        source.setReader(new StringReader(SDK_MT999 + SDK_MT999.replace("REF123", "REF456")));
        source.setEndOfDataRequired(false);
        source.readObject(sdkMessage());
        DocumentRoot second = sdkMessage();
        source.readObject(second);
        assertEquals("REF456", IOXPathFactory.getInstance("//F20/F20").getString(second));
    }

    @Test
    public void fix() throws Exception {
        // a document root whose discriminator picks the message type by tag 35; both types share tags 8, 35 and 55
        DataModel m = new DataModel();
        final Element order = fixMessage(m, "NewOrderSingle", field(m, "Side", "54="));
        final Element report = fixMessage(m, "ExecutionReport", field(m, "ExecType", "150="));
        ComplexDataType rootType = new ComplexDataType() {
            public Element lookupExpectedElement(InputStream in, Element docRoot, ComplexDataType docRootType)
                throws IOException {
                byte[] peek = new byte[64];
                String head = new String(peek, 0, in.read(peek), "US-ASCII");
                return head.contains("\u000135=D\u0001") ? order : report;
            }
        };
        type(m, "FixRoot", rootType, null, null, order, report);
        rootType.setValidObjectClass(DocumentRoot.class);
        DocumentRoot root = new DocumentRoot(new Element("FixRoot", 1, 1, rootType, m));
        new FIXSource(new StringReader(fix("8=FIX.4.4", "35=D", "55=IBM", "54=1", "10=123"))).readObject(root);
        assertEquals("IBM", IOXPathFactory.getInstance("NewOrderSingle/Body/Symbol").getString(root));

        // with unknown fields ignored, a known field sized by another keeps its SOH
        FIXSource lenient = new FIXSource(new StringReader(fix("8=FIX.4.4", "35=D", "95=5", "96=ab\u0001cd", "9999=x",
            "55=IBM", "54=1", "10=123")));
        lenient.setIgnoreUnknownFields(true);
        ComplexDataObject msg = lenient.readObject(order);
        assertEquals("ab\u0001cd", IOXPathFactory.getInstance("Header/RawData").getString(msg));
    }

    /** name: Header (8, 35, 95, 96 sized by 95), Body (55 and the given field), Trailer (10), each field keyed by its initiator. */
    private static Element fixMessage(DataModel m, String name, Element bodyField) {
        Element rawData = field(m, "RawData", "96=");
        rawData.setLengthConstraint(new XPathStatement("number(RawDataLength)", true, false));
        ComplexDataType message = type(m, name, new ComplexDataType(), null, null,
            new Element("Header", 1, 1, type(m, name + "Header", new ComplexDataType(), null, null, field(m, "BeginString", "8="),
                field(m, "MsgType", "35="), field(m, "RawDataLength", "95="), rawData), m),
            new Element("Body", 1, 1, type(m, name + "Body", new ComplexDataType(), null, null, field(m, "Symbol", "55="),
                bodyField), m),
            new Element("Trailer", 1, 1, type(m, name + "Trailer", new ComplexDataType(), null, null,
                field(m, "CheckSum", "10=")), m));
        return new Element(name, 0, 1, message, m);
    }

    private static Element field(DataModel m, String name, String tag) {
        GenericStringDataType t = simple(m, name + "Type", new GenericStringDataType());
        t.setInitiator(new String[] {tag});
        return new Element(name, 0, 1, t, m);
    }

    private static String fix(String... fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) {
            b.append(f).append('\u0001');
        }
        return b.toString();
    }

    /** An MT999 in the C24 namespace: blocks 1, 2, 3 (tag 433) and 4 (fields 20 and 32A). */
    private static Element nonSdkMessage() {
        DataModel m = new DataModel();
        m.setTargetNamespace("http://www.c24.biz/IO/SWIFT/Test");
        GenericDateDataType date = new GenericDateDataType();
        date.setFormatPattern("yyMMdd");
        DecimalDataType amount = new DecimalDataType();
        amount.setDecimalSeparator(',');
        amount.setDecimalSeparatorAlwaysShown(true);
        GenericStringDataType code = text(m, "Code", 20);
        code.setInitiator(new String[] {"{433:"});
        code.setTerminator(new String[] {"}"});
        ComplexDataType block4 = type(m, "Block4Type", new ComplexDataType(), "{4:\r\n", "-}",
            tagged(new Element("F20", 1, 1, type(m, "F20", new SwiftFieldDataType(), ":20:", "\r\n",
                new Element("Reference", 1, 1, text(m, "Reference", 16), m)), m), "20"),
            tagged(new Element("F32A", 1, 1, type(m, "F32A", new SwiftFieldDataType(), ":32A:", "\r\n",
                new Element("Date", 1, 1, simple(m, "Date", date), m),
                new Element("Currency", 1, 1, text(m, "Currency", 3), m),
                new Element("Amount", 1, 1, simple(m, "Amount", amount), m)), m), "32A"));
        ComplexDataType message = type(m, "MT999", new ComplexDataType(), null, null,
            tagged(new Element("Block1", 1, 1, type(m, "Block1Type", new ComplexDataType(), "{1:", "}",
                new Element("Header", 1, 1, text(m, "Header", 25), m)), m), "1"),
            tagged(new Element("Block2", 1, 1, type(m, "Block2Type", new ComplexDataType(), "{2:", "}",
                new Element("Header", 1, 1, text(m, "Header2", 20), m)), m), "2"),
            tagged(new Element("Block3", 0, 1, type(m, "Block3Type", new ComplexDataType(), "{3:", "}",
                tagged(new Element("F433", 1, 1, code, m), "433")), m), "3"),
            tagged(new Element("Block4", 1, 1, block4, m), "4"));
        return new Element("MT999", 1, 1, message, m);
    }

    private static <T extends SimpleDataType> T simple(DataModel m, String name, T t) {
        t.setName(name);
        t.setModel(m);
        return t;
    }
}
