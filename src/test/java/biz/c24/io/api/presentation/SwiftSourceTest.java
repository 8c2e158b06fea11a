package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.SwiftParserError;
import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.AppInfo;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.swift.SwiftFieldDataType;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * SWIFT FIN messages through SwiftSource (both the parser for models in the C24 namespace and the
 * SDK parser for generated message libraries) and SwiftSink.
 */
public class SwiftSourceTest {

    private static final String MT999 = "{1:F01BANKBEBBAXXX0000000000}{2:I999BANKDEFFXXXXN}{4:\r\n"
        + ":20:REF123\r\n:79:FREE TEXT\r\n-}";

    /** Blocks 1, 2 and 4 of an MT999 as a message library in the C24 namespace defines them. */
    private static Element nonSdkMessage() {
        ComplexDataType message = messageType("MT999");
        return new Element("MT999", 1, 1, message, message.getModel());
    }

    /** The message type of {@link #nonSdkMessage()} under the given name; also the type of the year-package element. */
    public static ComplexDataType messageType(String name) {
        DataModel m = new DataModel();
        // This namespace puts the model on SwiftSource's path for C24-namespace models rather than
        // the SDK parser.
        m.setTargetNamespace("http://www.c24.biz/IO/SWIFT/Test");
        // Field 20 is mandatory and field 79 is optional; argument order is the order in which the
        // fields are read and written.
        ComplexDataType block4 = type(m, "Block4Type", new ComplexDataType(), "{4:\r\n", "-}",
            tagged(new Element("F20", 1, 1, field(m, "F20", ":20:", text(m, "Reference", 16)), m), "20"),
            tagged(new Element("F79", 0, 1, field(m, "F79", ":79:", text(m, "Narrative", 50)), m), "79"));
        return type(m, name, new ComplexDataType(), null, null,
            tagged(new Element("Block1", 1, 1, type(m, "Block1Type", new ComplexDataType(), "{1:", "}",
                new Element("Header", 1, 1, text(m, "Header", 25), m)), m), "1"),
            tagged(new Element("Block2", 1, 1, type(m, "Block2Type", new ComplexDataType(), "{2:", "}",
                new Element("Header", 1, 1, text(m, "Header2", 20), m)), m), "2"),
            tagged(new Element("Block4", 1, 1, block4, m), "4"));
    }

    /**
     * An MT999 as a generated SWIFT message library defines it: a document root holding the FIN
     * message (blocks 1, 2 and 4; block 2 is a choice of input and output headers, as element groups)
     * and the message's own document in namespace urn:swift:xsd:fin.999.*, which block 4 takes.
     */
    static DocumentRoot sdkMessage() {
        DataModel m = new DataModel();
        m.setTargetNamespace("urn:swift:xsd:fin.base");
        DataModel mt = new DataModel();
        // The message body has its own model, separate from the fin.base envelope.
        mt.setTargetNamespace("urn:swift:xsd:fin.999.2009");
        ComplexDataType fieldBase = type(mt, "Field", new ComplexDataType(), null, null);
        ComplexDataType mt999 = type(mt, "MT999", new ComplexDataType(), null, null,
            new Element("F20", 1, 1, option(mt, fieldBase, "F20", text(mt, "Reference", 16)), mt),
            new Element("F79", 0, 1, option(mt, fieldBase, "F79", text(mt, "Narrative", 50)), mt));
        // Document999 is a second root alternative, yet after parsing the tests find it under
        // Block4.
        Element document = new Element("Document999", 1, 1, type(mt, "Document", new ComplexDataType(), null, null,
            new Element("MT999", 1, 1, mt999, mt)), mt);

        // Input totals 1+3+12+1 = 17 characters, exactly I999BANKDEFFXXXXN. Output needs 1+3+43 =
        // 47, so only Input fits this block 2.
        ComplexDataType input = type(m, "Input", new ComplexDataType(), null, null, fixed(m, "IO", 1),
            fixed(m, "MessageType", 3), fixed(m, "Destination", 12), fixed(m, "Priority", 1));
        ComplexDataType output = type(m, "Output", new ComplexDataType(), null, null, fixed(m, "IO", 1),
            fixed(m, "MessageType", 3), fixed(m, "Rest", 43));
        ComplexDataType choice = type(m, "Block2Choice", new ComplexDataType(), null, null,
            group(new Element("Input", 1, 1, input, m)), group(new Element("Output", 1, 1, output, m)));
        // Input, Output and Block2Choice are groups, so the message type is read as
        // /Block2/MessageType.
        choice.setContentModel(ContentModelEnum.CHOICE);
        // Block 1 fields total 1+2+12+4+6 = 25: F, 01, BANKBEBBAXXX, 0000, 000000.
        ComplexDataType fin = type(m, "FinMessage", new ComplexDataType(), null, null,
            new Element("Block1", 1, 1, type(m, "Block1", new ComplexDataType(), null, null, fixed(m, "ApplicationID", 1),
                fixed(m, "ServiceID", 2), fixed(m, "LTAddress", 12), fixed(m, "Session", 4), fixed(m, "Sequence", 6)), m),
            new Element("Block2", 1, 1, type(m, "Block2", new ComplexDataType(), null, null,
                group(new Element("Block2Choice", 1, 1, choice, m))), m),
            new Element("Block4", 1, 1, type(m, "Block4", new ComplexDataType(), null, null,
                new Element("Document", 0, 1, type(m, "AnyDocument", new ComplexDataType(), null, null), m)), m));
        ComplexDataType root = type(m, "DocumentRoot", new ComplexDataType(), null, null,
            new Element("FinMessage", 1, 1, fin, m), document);
        // The root is either the FIN message or a message document, never both.
        root.setContentModel(ContentModelEnum.CHOICE);
        // A DocumentRoot instance must be a valid object of this type, since the tests hand one to
        // readObject.
        root.setValidObjectClass(DocumentRoot.class);
        return new DocumentRoot(new Element("DocumentRoot", 1, 1, root, m));
    }

    private static ComplexDataType option(DataModel m, ComplexDataType base, String name, GenericStringDataType value) {
        ComplexDataType t = type(m, name, new ComplexDataType(), null, null, new Element(name, 1, 1, value, m));
        // Every field type shares the base Field. The single child carries the type's own name, so
        // paths repeat it, as in F20/F20.
        t.setBaseType(base);
        return t;
    }

    private static Element fixed(DataModel m, String name, int size) {
        GenericStringDataType t = text(m, name, size);
        // Setting the minimum equal to the maximum makes the field exactly size characters; text
        // alone allows 1 to size.
        t.setMinLength(size);
        return new Element(name, 1, 1, t, m);
    }

    private static Element group(Element e) {
        // A group adds no level of its own to paths.
        e.setGroup(true);
        return e;
    }

    private static ComplexDataType field(DataModel m, String name, String tag, GenericStringDataType value) {
        // The single child is named after its value type, for example Reference inside F20.
        return type(m, name, new SwiftFieldDataType(), tag, "\r\n", new Element(value.getName(), 1, 1, value, m));
    }

    static ComplexDataType type(DataModel m, String name, ComplexDataType t, String initiator,
        String terminator, Element... elements) {
        t.setName(name);
        t.setModel(m);
        // A null initiator or terminator leaves that delimiter unset on the type.
        if (initiator != null) {
            t.setInitiator(new String[] {initiator});
        }
        if (terminator != null) {
            t.setTerminator(new String[] {terminator});
        }
        // Elements are declared in argument order, which is their sequence order.
        for (Element e : elements) {
            t.addElementDecl(e);
        }
        return t;
    }

    static GenericStringDataType text(DataModel m, String name, int max) {
        GenericStringDataType t = new GenericStringDataType();
        t.setName(name);
        t.setModel(m);
        // At least one character, so an empty value does not satisfy the type.
        t.setMinLength(1);
        t.setMaxLength(max);
        return t;
    }

    /** The annotation SwiftSink writes a block or field tag from. */
    static Element tagged(Element e, String tag) {
        Annotation a = new Annotation();
        // The value is the bare block or field number, such as 4 or 32A, without braces or colons.
        a.addAppInfo(new AppInfo("<Tag value=\"" + tag + "\"></Tag>", null));
        e.setAnnotation(a);
        return e;
    }

    /** The annotation that ends the element's text at a line break, after the given annotations. */
    private static Element lineEnded(Element e, String before) {
        Annotation a = new Annotation();
        // Any earlier annotation on e is replaced. The before text goes first, for example a '/'
        // prefix for row lines, or nothing for the tail.
        a.addAppInfo(new AppInfo(before + "<SepSuffix value=\"\n\"></SepSuffix>", null));
        e.setAnnotation(a);
        return e;
    }

    private static ComplexDataObject read(Element message, String data) throws Exception {
        return new SwiftSource(new StringReader(data)).readObject(message);
    }

    @Test
    public void finMessageInC24NamespaceIsReadAndWrittenBack() throws Exception {
        ComplexDataObject mt = read(nonSdkMessage(), MT999);
        assertEquals("F01BANKBEBBAXXX0000000000", ((ComplexDataObject) mt.getElement("Block1")).getElement("Header"));
        ComplexDataObject block4 = (ComplexDataObject) mt.getElement("Block4");
        assertEquals("REF123", ((ComplexDataObject) block4.getElement("F20")).getElement("Reference"));
        assertEquals("FREE TEXT", ((ComplexDataObject) block4.getElement("F79")).getElement("Narrative"));

        StringWriter out = new StringWriter();
        new SwiftSink(out).writeObject(mt);
        // The written message must equal the input character for character.
        assertEquals(MT999, out.toString());
    }

    @Test
    public void finMessageOfGeneratedLibraryIsRead() throws Exception {
        DocumentRoot root = sdkMessage();
        new SwiftSource(new StringReader(MT999)).readObject(root);
        ComplexDataObject fin = (ComplexDataObject) root.getElement("FinMessage");
        assertEquals("BANKBEBBAXXX", ((ComplexDataObject) fin.getElement("Block1")).getElement("LTAddress"));
        assertEquals("999", IOXPathFactory.getInstance("/Block2/MessageType").getString(fin));
        ComplexDataObject mt = (ComplexDataObject) ((ComplexDataObject) ((ComplexDataObject) fin.getElement("Block4"))
            .getElement("Document999")).getElement("MT999");
        assertEquals("REF123", ((ComplexDataObject) mt.getElement("F20")).getElement("F20"));
        assertEquals("FREE TEXT", ((ComplexDataObject) mt.getElement("F79")).getElement("F79"));
    }

    /**
     * JUnit fails the test after 20 seconds if reading does not end.
     */
    @Test(timeout = 20000)
    public void multiLineFieldOfGeneratedLibraryIsRead() throws Exception {
        // an MT199 whose field 79 holds lines led by '/' and then a closing line; each line ends
        // with a line break but the last
        DataModel mt = new DataModel();
        mt.setTargetNamespace("urn:swift:xsd:fin.199.2009");
        ComplexDataType fieldBase = type(mt, "Field", new ComplexDataType(), null, null);
        ComplexDataType row = type(mt, "Row", new ComplexDataType(), null, null,
            lineEnded(new Element("Line", 1, 1, text(mt, "Line", 50), mt), "<SepPrefix value=\"/\"></SepPrefix>"));
        ComplexDataType narrative = type(mt, "Narrative", new ComplexDataType(), null, null,
            new Element("Row", 0, 35, row, mt), lineEnded(new Element("Tail", 1, 1, text(mt, "Tail", 50), mt), ""));
        ComplexDataType f79 = type(mt, "F79", new ComplexDataType(), null, null, new Element("F79", 1, 1, narrative, mt));
        f79.setBaseType(fieldBase);
        ComplexDataType mt199 = type(mt, "MT199", new ComplexDataType(), null, null,
            new Element("F20", 1, 1, option(mt, fieldBase, "F20", text(mt, "Reference", 16)), mt),
            new Element("F79", 1, 1, f79, mt));
        DocumentRoot root = sdkMessage();
        // The root gains Document199 as a further alternative for the message whose block 2 reads
        // I199.
        root.getType().addElementDecl(new Element("Document199", 1, 1, type(mt, "Document", new ComplexDataType(), null, null,
            new Element("MT199", 1, 1, mt199, mt)), mt));

        new SwiftSource(new StringReader(MT999.replace("I999", "I199")
            .replace("FREE TEXT", "/FREE TEXT\r\n/MORE TEXT\r\nEND"))).readObject(root);
        assertEquals("2", IOXPathFactory.getInstance("count(//F79/F79/Row)").getString(root));
        assertEquals("MORE TEXT", IOXPathFactory.getInstance("//F79/F79/Row[2]/Line").getString(root));
        assertEquals("END", IOXPathFactory.getInstance("//F79/F79/Tail").getString(root));
    }

    @Test
    public void malformedFieldIsReportedWithItsPosition() throws Exception {
        try {
            read(nonSdkMessage(), MT999.replace(":20:REF123", ":2O:REF123"));
            fail();
        } catch (ParserException e) {
            ParserError error = e.getErrors()[0];
            assertTrue(error.toString(), error instanceof SwiftParserError);
            assertEquals(error.toString(), 55, error.getOffset());
            assertEquals(2, error.getLineNumber());
            assertEquals(1, error.getColumnNumber());
        }
    }
}
