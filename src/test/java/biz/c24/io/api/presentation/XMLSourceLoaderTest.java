package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;

import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;

/**
 * XML read through XMLSource, SAXSource and the chain of loaders into a model built in code.
 */
public class XMLSourceLoaderTest {

    /**
     * The root element every test reads against. It is rebuilt before each test, so nothing one
     * test adds to its type reaches another.
     */
    private Element order;

    /**
     * order (attributes id, currency default EUR) holds item 0..n, customer {name}, qty 0..1 (int),
     * status 0..1 (default "new") and an any slot.
     */
    @Before
    public void setUp() {
        DataModel m = new DataModel();
        ComplexDataType customerType = type("Customer", m);
        customerType.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
        ComplexDataType orderType = type("Order", m);
        orderType.addAttrDecl(new Attribute("id", 1, 1, GenericStringDataType.getInstance(), m));
        // currency is optional with default EUR, so a document without it still yields EUR,
        // flagged as defaulted.
        Attribute currency = new Attribute("currency", 0, 1, GenericStringDataType.getInstance(), m);
        currency.setDefaultValue("EUR");
        orderType.addAttrDecl(currency);
        orderType.addElementDecl(new Element("item", 0, DataComponent.CARDINALITY_UNBOUNDED, GenericStringDataType.getInstance(), m));
        orderType.addElementDecl(new Element("customer", 1, 1, customerType, m));
        orderType.addElementDecl(new Element("qty", 0, 1, IntDataType.getInstance(), m));
        Element status = new Element("status", 0, 1, GenericStringDataType.getInstance(), m);
        status.setDefaultValue("new");
        orderType.addElementDecl(status);
        // The any slot is what lets an undeclared element such as note be kept when unknown
        // components are allowed.
        orderType.addElementDecl(new AnyElement(0, DataComponent.CARDINALITY_UNBOUNDED, m));
        order = new Element("order", 1, 1, orderType, m);
    }

    private static ComplexDataType type(String name, DataModel m) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    private ComplexDataObject read(String xml, boolean unknownAllowed) throws Exception {
        XMLSource source = new XMLSource(new StringReader(xml));
        // The switch is set on the wrapped SAX source that XMLSource reads through.
        source.getWrappedSource().setUnknownComponentsAllowed(unknownAllowed);
        return source.readObject(order);
    }

    @Test
    public void readsAttributesRepeatsNestedObjectsAndDefaults() throws Exception {
        // " 7 " checks that blanks around the int are trimmed before parsing. The empty status tag
        // takes its default "new".
        ComplexDataObject o = read("<order id='A1'>\n  <item>a</item><item>b</item>\n"
            + "  <customer><name>Bob</name></customer><qty> 7 </qty><status/>\n</order>", true);
        assertEquals("order", o.getName());
        assertEquals("A1", o.getAttr("id"));
        assertEquals("EUR", o.getAttr("currency"));
        assertTrue(o.isDefaultedAttribute("currency"));
        assertEquals(2, o.getElementCount("item"));
        assertEquals("b", o.getElement("item", 1));
        ComplexDataObject customer = (ComplexDataObject) o.getElement("customer");
        assertEquals("Bob", customer.getElement("name"));
        // A nested object is linked back to the object holding it.
        assertSame(o, customer.getParent());
        assertEquals(Integer.valueOf(7), o.getElement("qty"));
        assertEquals("new", o.getElement("status"));
    }

    @Test
    public void unknownElementIsKeptWhenAllowedAndRefusedOtherwise() throws Exception {
        String xml = "<order id='A1'><customer><name>Bob</name></customer><note lang='en'>hi</note></order>";
        ComplexDataObject note = (ComplexDataObject) read(xml, true).getElement("note");
        assertEquals("hi", note.getMixedContent(0));
        assertEquals("en", note.getAttr("lang"));
        try {
            read(xml, false);
            fail("unknown element accepted");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("note"));
        }
    }

    @Test
    public void elementBeyondItsCardinalityIsRefused() throws Exception {
        try {
            read("<order id='A1'><customer><name>A</name></customer><customer><name>B</name></customer></order>", false);
            fail("second customer accepted");
        } catch (ParserException e) {
            // The message names both elements, each with an empty namespace in braces.
            assertTrue(e.getMessage(), e.getMessage().contains("element '{}customer' on '{}order'"));
        }
    }

    @Test
    public void badValueIsReportedWithItsElement() throws Exception {
        try {
            // Unknown components are allowed here, so the failure can only come from the bad int.
            read("<order id='A1'><customer><name>Bob</name></customer><qty>seven</qty></order>", true);
            fail("bad int accepted");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("qty"));
        }
    }

    @Test
    public void rejectedChildIsKeptUnderTheListenersName() throws Exception {
        // The context is shared. Resetting it before and after keeps this test's locator and
        // target out of other tests.
        DefaultContext.getContext().reset();
        DefaultContext.getContext().setLocator(new NullLocator());
        ComplexDataObject target = (ComplexDataObject) order.createObject();
        DefaultContext context = DefaultContext.getContext().push();
        context.setTarget(target);
        ChainedLoader loader = new ChainedLoader();
        loader.setListener(new DefaultParseListener());
        // The refused value is kept under a new element declared just before qty, whose name
        // starts with "qty-error".
        loader.addWrongSimpleElement(new TagName("qty", ""), target.getElementDecl("qty"), "seven");
        // Likewise, the refused attribute value goes to a new attribute at index 0 whose name
        // starts with "id-error".
        loader.addWrongAttribute(new TagName("id", ""), 0, "x");
        Element kept = target.getElementDecl(target.getElementDeclIndex(target.getElementDecl("qty")) - 1);
        assertTrue(kept.getName(), kept.getName().startsWith("qty-error"));
        assertEquals("seven", target.getElement(kept.getName()));
        assertEquals("x", target.getAttr(target.getAttrDecl(0).getName()));
        assertTrue(target.getAttrDecl(0).getName().startsWith("id-error"));
        DefaultContext.getContext().reset();
    }
}
