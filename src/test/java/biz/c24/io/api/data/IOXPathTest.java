package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ValidationResultEnum;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * XPath over a model object through IOXPathFactory, with each implementation, and an XPath-based validation rule.
 */
public class IOXPathTest {

    /**
     * This system property selects the XPath implementation. The Saxon tests run with it unset, so
     * they use the default.
     */
    private static final String IMPLEMENTATION = "biz.c24.io.api.data.XPathImplementation";

    /** order(@id) holding line(code, @qty) three times, then note. */
    private ComplexDataObject order;
    private ComplexDataType orderType;

    public IOXPathTest() {
        DataModel m = new DataModel();
        ComplexDataType lineType = new ComplexDataType();
        lineType.setName("Line");
        lineType.setModel(m);
        lineType.addElementDecl(new Element("code", 1, 1, GenericStringDataType.getInstance(), m));
        lineType.addAttrDecl(new Attribute("qty", 0, 1, GenericStringDataType.getInstance(), m));
        orderType = new ComplexDataType();
        orderType.setName("Order");
        orderType.setModel(m);
        orderType.addAttrDecl(new Attribute("id", 1, 1, GenericStringDataType.getInstance(), m));
        orderType.addElementDecl(new Element("line", 0, -1, lineType, m));
        orderType.addElementDecl(new Element("note", 0, 1, GenericStringDataType.getInstance(), m));
        Element root = new Element("order", 1, 1, orderType, m);

        order = (ComplexDataObject) root.createObject();
        order.setAttr("id", "O1");
        String[][] lines = { { "A", "1" }, { "B", "5" }, { "C", "2" } };
        for (int i = 0; i < lines.length; i++) {
            ComplexDataObject line = (ComplexDataObject) orderType.getElementDecl("line").createObject();
            line.addElement("code", lines[i][0]);
            line.setAttr("qty", lines[i][1]);
            order.addElement("line", line);
        }
        order.addElement("note", "hello");
    }

    @After
    public void restoreImplementation() {
        // Clearing the property after every test keeps the Jaxen selection from carrying into the
        // tests that expect the default.
        System.clearProperty(IMPLEMENTATION);
    }

    @Test
    public void saxonXPathOverModelObject() throws Exception {
        checkXPaths();
    }

    @Test
    public void jaxenXPathOverModelObject() throws Exception {
        System.setProperty(IMPLEMENTATION, "biz.c24.io.api.data.jaxen.JaxenXPath");
        checkXPaths();
    }

    private void checkXPaths() throws Exception {
        assertEquals("hello", IOXPathFactory.getInstance("note").getString(order));
        assertEquals("O1", IOXPathFactory.getInstance("@id").getString(order));
        assertEquals(3, IOXPathFactory.getInstance("count(line)").getNumber(order).intValue());
        // XPath positions start at 1, so line[2] is the second line, B.
        assertEquals("O1-B", IOXPathFactory.getInstance("concat(@id, '-', line[2]/code)").getString(order));

        List hits = IOXPathFactory.getInstance("line[number(@qty) > 1]").getList(order);
        assertEquals(2, hits.size());
        // Each hit is an IOContext that wraps the model object and its parent, not the bare
        // object.
        assertSame(order.getElement("line", 1), ((IOContext) hits.get(0)).getInstance());
        assertSame(order, ((IOContext) hits.get(0)).getParent());
        assertSame(order.getElement("line", 2), ((IOContext) hits.get(1)).getInstance());

        // preceding-sibling is a reverse axis, so [1] is the nearest sibling: B, just before C.
        assertEquals("B", IOXPathFactory.getInstance("line[code = 'C']/preceding-sibling::line[1]/code").getString(order));
        // The @id attribute is not a sibling, so line[2] has exactly one preceding sibling, the
        // first line.
        assertEquals(1, IOXPathFactory.getInstance("count(line[2]/preceding-sibling::*)").getNumber(order).intValue());
        // The nearest element before note is the last line, whose code is C.
        assertEquals("C", IOXPathFactory.getInstance("note/preceding-sibling::*[1]/code").getString(order));
        assertEquals("hello", IOXPathFactory.getInstance("string(line[1]/following-sibling::note)").getString(order));
    }

    @Test
    public void saxonNavigatesFromTheDocumentNodeAndUpwards() throws Exception {
        // An absolute path starts at the document node above order, and ".." climbs back from the
        // last line to order.
        IOXPath xpath = IOXPathFactory.getInstance(new XPathStatement("/order/line[last()]/../note", false, false));
        assertEquals("hello", xpath.getString(order));
        xpath = IOXPathFactory.getInstance(new XPathStatement("count(//code[. = 'B']/ancestor::*)", false, false));
        // A code's element ancestors are its line and order. The document node is not an element,
        // so * does not count it, giving 2.
        assertEquals(2, xpath.getNumber(order).intValue());
        xpath = IOXPathFactory.getInstance(new XPathStatement("string(/order)", false, false));
        // The string value of order joins its text descendants in document order: the three codes,
        // then the note. Attribute values such as id and qty are left out.
        assertEquals("ABChello", xpath.getString(order));
    }

    @Test
    public void saxonReportsAnInvalidExpression() {
        try {
            IOXPathFactory.getInstance("line[").getString(order);
            fail("no exception for an unclosed predicate");
        } catch (IOXPathException e) {
            // expected
        }
    }

    @Test
    public void xpathRuleFailsOnBadData() throws Exception {
        // every line with a quantity above 1 must have a code of one letter
        ContextualValidationRule rule = new ContextualValidationRule(new XPathStatement("line[number(@qty) > 1]/code", true, false),
                        new DefaultValidationRule() {
                            public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                                            ValidationManager manager) throws ValidationException {
                                // One-letter codes pass. Anything longer fires one
                                // FAILED_RULE_ERROR event and fails.
                                if (((String) object).length() == 1) {
                                    return true;
                                }
                                manager.fireValidationEvent(new ValidationEvent(object, component, context,
                                                ValidationResultEnum.FAILED_RULE_ERROR, "code too long"));
                                return false;
                            }
                        });
        rule.setName("codes");
        orderType.addValidator(rule);

        ValidationManager manager = new ValidationManager();
        ValidationEventCollector events = new ValidationEventCollector();
        manager.addValidationListener(events);
        // All codes start as single letters, so the rule passes before the data is changed.
        assertTrue(manager.validateByEvents(order));

        ((ComplexDataObject) order.getElement("line", 2)).setElement("code", 0, "CC");
        assertFalse(manager.validateByEvents(order));
        assertEquals(1, events.getFailEvents().length);
        assertEquals("CC", events.getFailEvents()[0].getObject());
        assertSame(order.getElement("line", 2), events.getFailEvents()[0].getContext());
    }

}
