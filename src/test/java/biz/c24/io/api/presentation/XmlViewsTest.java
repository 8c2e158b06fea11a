package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.presentation.lazy.LazyXMLSink;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The SAX, StAX, interchange-template and default (textual) views of one object, and LazyXMLSink
 * as a model's sink marker.
 */
public class XmlViewsTest {

    /**
     * The exact text a SAXSink writes for o, and also the input the SAXSource test parses back.
     */
    private static final String XML = "<order id=\"O1\"><item>pen</item><item>ink</item><qty>3</qty></order>";

    private DataModel m;
    private Element order;
    private ComplexDataObject o;

    /** order(@id) {item 1..n, qty 0..1 int}; as text: items and qty joined by ',', ended by ';'. */
    @Before
    public void setUp() {
        m = new DataModel();
        ComplexDataType t = new ComplexDataType();
        t.setName("Order");
        t.setModel(m);
        // Infix ',' with ';' ending the record gives "pen,ink;" for two items and no qty.
        t.setDelimiter(new String[] {","});
        t.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        t.setTerminator(new String[] {";"});
        t.addAttrDecl(new Attribute("id", 0, 1, GenericStringDataType.getInstance(), m));
        t.addElementDecl(new Element("item", 1, DataComponent.CARDINALITY_UNBOUNDED, GenericStringDataType.getInstance(), m));
        t.addElementDecl(new Element("qty", 0, 1, IntDataType.getInstance(), m));
        order = new Element("order", 1, 1, t, m);
        o = (ComplexDataObject) order.createObject();
        o.setAttr("id", "O1");
        o.addElement("item", "pen");
        o.addElement("item", "ink");
        o.addElement("qty", Integer.valueOf(3));
    }

    private static String toXml(SAXSink sink, ComplexDataObject obj) throws Exception {
        // An identity TransformerHandler turns the sink's SAX events into text. The XML
        // declaration is left out so the result can be compared with XML as it stands.
        TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        handler.setResult(new StreamResult(out));
        sink.setContentHandler(handler);
        sink.writeObject(obj);
        return out.toString();
    }

    @Test
    public void saxSinkWritesEventsToContentHandler() throws Exception {
        assertEquals(XML, toXml(new SAXSink(), o));
        try {
            // Without a content handler the sink has nowhere to send events and refuses to write.
            new SAXSink().writeObject(o);
            fail("no content handler accepted");
        } catch (IllegalArgumentException expected) {
        }

        // a derived type from another namespace is named by xsi:type, with both prefixes mapped
        DataModel a = new DataModel();
        a.setTargetNamespace("urn:a");
        DataModel b = new DataModel();
        b.setTargetNamespace("http://www.bank.com/b");
        ComplexDataType party = new ComplexDataType();
        party.setName("Party");
        party.setModel(a);
        party.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), a));
        ComplexDataType bank = new ComplexDataType();
        bank.setName("Bank");
        bank.setModel(b);
        bank.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), a));
        bank.setBaseType(party);
        // Registering Bank under its name is what lets createObject("Bank", null) build the party
        // from the derived type.
        party.addDerivedType("Bank", bank);
        ComplexDataType deal = new ComplexDataType();
        deal.setName("Deal");
        deal.setModel(a);
        deal.addElementDecl(new Element("party", 1, 1, party, a));
        ComplexDataObject d = (ComplexDataObject) new Element("deal", 1, 1, deal, a).createObject();
        ComplexDataObject p = (ComplexDataObject) deal.getElementDecl("party").createObject("Bank", null);
        p.addElement("name", "ACME");
        d.addElement("party", p);
        String xml = toXml(new SAXSink(), d);
        assertTrue(xml, xml.contains("xmlns:bank=\"http://www.bank.com/b\""));
        assertTrue(xml, xml.contains("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""));
        assertTrue(xml, xml.contains("xsi:type=\"bank:Bank\""));
    }

    @Test
    public void saxSourceIsFedByCallersXmlReader() throws Exception {
        SAXSource source = new SAXSource();
        // This source does not parse by itself, so readObject gives null. The caller's XMLReader
        // drives it through the handlers set below.
        assertNull(source.readObject(order));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser report elements by namespace and local name.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(source.getContentHandler());
        reader.setErrorHandler(source.getErrorHandler());
        reader.parse(new InputSource(new StringReader(XML)));
        ComplexDataObject read = source.getRootObject();
        assertEquals("O1", read.getAttr("id"));
        assertEquals(2, read.getElementCount("item"));
        assertEquals(Integer.valueOf(3), read.getElement("qty"));

        // an element the model does not allow fails the parse
        source.setUnknownComponentsAllowed(false);
        reader.setContentHandler(source.getContentHandler());
        try {
            // The refusal surfaces as a SAXException out of reader.parse.
            reader.parse(new InputSource(new StringReader("<order><colour>red</colour></order>")));
            fail("unknown element accepted");
        } catch (org.xml.sax.SAXException expected) {
        }
    }

    @Test
    public void cdoStreamReaderGivesStaxView() throws Exception {
        // Walks o as StAX events. textualizeState names each one, giving the trace asserted below.
        XMLStreamReader r = new CDOStreamReader(o);
        StringBuilder events = new StringBuilder();
        while (r.hasNext()) {
            int event = r.next();
            events.append(CDOStreamReader.textualizeState(event));
            if (r.isStartElement()) {
                events.append('(').append(r.getLocalName());
                for (int i = 0; i < r.getAttributeCount(); i++)
                    events.append(' ').append(r.getAttributeLocalName(i)).append('=').append(r.getAttributeValue(i));
                events.append(')');
            } else if (r.hasText()) {
                events.append('(').append(r.getText()).append(')');
            }
            events.append(' ');
        }
        assertEquals("START_DOCUMENT START_ELEMENT(order id=O1) START_ELEMENT(item) CHARACTERS(pen) END_ELEMENT "
            + "START_ELEMENT(item) CHARACTERS(ink) END_ELEMENT START_ELEMENT(qty) CHARACTERS(3) END_ELEMENT "
            + "END_ELEMENT END_DOCUMENT ", events.toString());

        r = new CDOStreamReader(o);
        assertEquals(XMLStreamConstants.START_DOCUMENT, r.next());
        // nextTag skips to the order start tag, whose attribute is looked up with no namespace.
        assertEquals(XMLStreamConstants.START_ELEMENT, r.nextTag());
        assertEquals("O1", r.getAttributeValue(null, "id"));
        r.nextTag();
        // getElementText leaves the reader on the item's end tag. There a local name is still
        // available but text is not, as StAX requires.
        assertEquals("pen", r.getElementText());
        try {
            r.getLocalName();
            r.getText();
            fail("text read on an end element");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void interchangeSinkFillsTemplate() throws Exception {
        StringWriter out = new StringWriter();
        InterchangeSink sink = new InterchangeSink(out);
        // Placeholders sit between "@{" and "}@", and "@id" names an attribute. The two item
        // values come out separated by one space.
        sink.readContent(new StringReader("Order @{@id}@: @{item}@ x@{/qty}@"));
        sink.writeObject(o);
        assertEquals("Order O1: pen ink x3", out.toString());

        try {
            // A sink with no template read in refuses to write.
            new InterchangeSink(new StringWriter()).writeObject(o);
            fail("missing template accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void defaultSourceAndSinkReadAndWriteText() throws Exception {
        // qty is optional and absent here, so only the two items are read before ';'.
        ComplexDataObject read = new DefaultSource(new StringReader("pen,ink;")).readObject(order);
        assertEquals(2, read.getElementCount("item"));
        assertEquals("ink", read.getElement("item", 1));
        StringWriter out = new StringWriter();
        DefaultSink sink = new DefaultSink(out);
        sink.writeObject(read);
        // Infix delimiters put no ',' after the last item and nothing for the missing qty, so the
        // text comes back unchanged.
        assertEquals("pen,ink;", out.toString());
    }

    @Test
    public void lazyXmlSinkMarksModelForXml() throws Exception {
        // LazyXMLSink only marks the model. sink() then hands out a new XMLSink on each call.
        m.setSink(LazyXMLSink.INSTANCE);
        Sink sink = m.sink();
        assertTrue(sink instanceof XMLSink);
        assertNotSame(sink, m.sink());
        StringWriter out = new StringWriter();
        sink.setWriter(out);
        sink.writeObject(o);
        assertTrue(out.toString(), out.toString().contains("<item>ink</item>"));
        try {
            // The marker itself refuses to write.
            LazyXMLSink.INSTANCE.writeObject(o);
            fail("marker wrote");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
