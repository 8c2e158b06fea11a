package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.AppInfo;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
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

    /**
     * An MT999 as a generated SWIFT message library defines it: a document root holding the FIN
     * message and the message's own document in namespace urn:swift:xsd:fin.999.*, which block 4 takes.
     */
    private static DocumentRoot sdkMessage() {
        DataModel m = new DataModel();
        m.setTargetNamespace("urn:swift:xsd:fin.base");
        DataModel mt = new DataModel();
        mt.setTargetNamespace("urn:swift:xsd:fin.999.2009");
        ComplexDataType fieldBase = type(mt, "Field", new ComplexDataType(), null, null);
        ComplexDataType mt999 = type(mt, "MT999", new ComplexDataType(), null, null,
            new Element("F20", 1, 1, option(mt, fieldBase, "F20", text(mt, "Reference", 16)), mt),
            new Element("F79", 0, 1, option(mt, fieldBase, "F79", text(mt, "Narrative", 50)), mt));
        Element document = new Element("Document999", 1, 1, type(mt, "Document", new ComplexDataType(), null, null,
            new Element("MT999", 1, 1, mt999, mt)), mt);

        ComplexDataType input = type(m, "Input", new ComplexDataType(), null, null, fixed(m, "IO", 1),
            fixed(m, "MessageType", 3), fixed(m, "Destination", 12), fixed(m, "Priority", 1));
        ComplexDataType output = type(m, "Output", new ComplexDataType(), null, null, fixed(m, "IO", 1),
            fixed(m, "MessageType", 3), fixed(m, "Rest", 43));
        ComplexDataType choice = type(m, "Block2Choice", new ComplexDataType(), null, null,
            group(new Element("Input", 1, 1, input, m)), group(new Element("Output", 1, 1, output, m)));
        choice.setContentModel(ContentModelEnum.CHOICE);
        ComplexDataType fin = type(m, "FinMessage", new ComplexDataType(), null, null,
            new Element("Block1", 1, 1, type(m, "Block1", new ComplexDataType(), null, null, fixed(m, "ApplicationID", 1),
                fixed(m, "ServiceID", 2), fixed(m, "LTAddress", 12), fixed(m, "Session", 4), fixed(m, "Sequence", 6)), m),
            new Element("Block2", 1, 1, type(m, "Block2", new ComplexDataType(), null, null,
                group(new Element("Block2Choice", 1, 1, choice, m))), m),
            new Element("Block4", 1, 1, type(m, "Block4", new ComplexDataType(), null, null,
                new Element("Document", 0, 1, type(m, "AnyDocument", new ComplexDataType(), null, null), m)), m));
        ComplexDataType root = type(m, "DocumentRoot", new ComplexDataType(), null, null,
            new Element("FinMessage", 1, 1, fin, m), document);
        root.setContentModel(ContentModelEnum.CHOICE);
        root.setValidObjectClass(DocumentRoot.class);
        return new DocumentRoot(new Element("DocumentRoot", 1, 1, root, m));
    }

    private static ComplexDataType option(DataModel m, ComplexDataType base, String name, GenericStringDataType value) {
        ComplexDataType t = type(m, name, new ComplexDataType(), null, null, new Element(name, 1, 1, value, m));
        t.setBaseType(base);
        return t;
    }

    private static Element fixed(DataModel m, String name, int size) {
        GenericStringDataType t = text(m, name, size);
        t.setMinLength(size);
        return new Element(name, 1, 1, t, m);
    }

    private static Element group(Element e) {
        e.setGroup(true);
        return e;
    }

    private static ComplexDataType type(DataModel m, String name, ComplexDataType t, String initiator,
        String terminator, Element... elements) {
        t.setName(name);
        t.setModel(m);
        if (initiator != null) {
            t.setInitiator(new String[] {initiator});
        }
        if (terminator != null) {
            t.setTerminator(new String[] {terminator});
        }
        for (Element e : elements) {
            t.addElementDecl(e);
        }
        return t;
    }

    private static <T extends SimpleDataType> T simple(DataModel m, String name, T t) {
        t.setName(name);
        t.setModel(m);
        return t;
    }

    private static GenericStringDataType text(DataModel m, String name, int max) {
        GenericStringDataType t = simple(m, name, new GenericStringDataType());
        t.setMinLength(1);
        t.setMaxLength(max);
        return t;
    }

    /** The annotation SwiftSink writes a block or field tag from. */
    private static Element tagged(Element e, String tag) {
        Annotation a = new Annotation();
        a.addAppInfo(new AppInfo("<Tag value=\"" + tag + "\"></Tag>", null));
        e.setAnnotation(a);
        return e;
    }
}
