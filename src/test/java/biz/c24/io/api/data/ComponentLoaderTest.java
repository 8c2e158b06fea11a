package biz.c24.io.api.data;

import static org.junit.Assert.*;

import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.TextualSink;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * A model described by the .properties files under biz/c24/io/api/data/orders (model, types with
 * elements, attributes, content model and hex delimiters, an enumeration, the root element), loaded
 * by ComponentLoader.SYSTEM and used to read and write text.
 */
public class ComponentLoaderTest {

    /**
     * Component names are dotted; the loader reads each one from the .properties resource at the
     * matching path.
     */
    private static final String PKG = "biz.c24.io.api.data.orders.";

    /** A caller's string type, as generated code declares one: its own class and getInstance. */
    public static class CurrencyType extends GenericStringDataType {
        /**
         * Each call returns a new instance.
         */
        public static DataType getInstance() {
            return new CurrencyType();
        }
    }

    private static Element fileElement() {
        return (Element) ComponentLoader.loadSystemComponent(PKG + "FileElement");
    }

    @Test
    public void propertiesModelParsesAndWritesText() throws Exception {
        Element file = fileElement();
        DataModel m = file.getModel();
        assertEquals("Orders", m.getName());
        assertEquals("http://example.com/orders", m.getTargetNamespace());
        assertTrue(((ComplexDataType) file.getType()).getAttrDecl("batch").isOptional());
        Source source = m.source();
        // The second line has no currency; the element is optional and is left null.
        source.setReader(new StringReader("A1,3,EUR\nB2,5\n"));
        ComplexDataObject o = source.readObject(file);
        assertEquals(2, o.getElementCount("order"));
        ComplexDataObject first = (ComplexDataObject) o.getElement("order", 0);
        assertEquals("A1", first.getElement("id"));
        assertEquals(Integer.valueOf(3), first.getElement("qty"));
        assertEquals("EUR", first.getElement("currency"));
        assertNull(((ComplexDataObject) o.getElement("order", 1)).getElement("currency"));
        assertTrue(new ValidationManager().validateByEvents(o));

        // GBP is not one of the two entries in Currencies, so validation fails.
        first.setElement("currency", 0, "GBP");
        assertFalse("enumeration from Currencies.properties", new ValidationManager().validateByEvents(o));

        Sink sink = m.sink();
        assertTrue(sink instanceof TextualSink);
        StringWriter out = new StringWriter();
        sink.setWriter(out);
        // The second order has no currency, so its line is written with no third field.
        first.setElement("currency", 0, "USD");
        sink.writeObject(o);
        assertEquals("A1,3,USD\nB2,5\n", out.toString());
    }

    @Test
    public void annotationsAreReadUnderTheirOwnPrefix() throws Exception {
        Element file = fileElement();
        assertEquals("Order files", file.getModel().getAnnotation().getDocumentation(0).getText());
        ComplexDataType type = (ComplexDataType) file.getType();
        assertEquals("A file of orders", type.getAnnotation().getDocumentation(0).getText());
        Documentation doc = type.getElementDecl("order").getAnnotation().getDocumentation(0);
        assertEquals("One order", doc.getText());
        assertEquals("en", doc.getLanguage());
        // An element's annotation comes only from keys under its own prefix, not from its type's.
        assertNull("no keys under its prefix", file.getAnnotation());
        assertNull(type.getAttrDecl("batch").getAnnotation());

        DefaultEnumeration currencies = (DefaultEnumeration) ComponentLoader.loadSystemComponent(PKG + "Currencies");
        assertEquals("Accepted currencies", currencies.getAnnotation().getDocumentation(0).getText());
        assertEquals(2, currencies.getCount());
        assertNull("entries have no annotation keys", currencies.getAnnotation(0));
        assertNull(currencies.getAnnotation(1));
    }

    @Test
    public void unknownComponentFails() throws Exception {
        try {
            ComponentLoader.loadSystemComponent(PKG + "Missing");
            fail("unknown component loaded");
        } catch (RuntimeException e) {
            // The loader wraps a missing class in a RuntimeException.
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }
}
