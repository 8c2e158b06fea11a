package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.swapswire.Swdml31Validator;
import biz.c24.io.api.data.swapswire.SwdmlEqd42Validator;

import org.junit.Test;

/**
 * The SWDML validators run their stylesheet over the object and fire an event for each error it reports.
 */
public class XsltValidatorTest {

    private final DataModel m = new DataModel();
    private final ComplexDataType tradeType = new ComplexDataType();
    private final ComplexDataType swdmlType = new ComplexDataType();

    /**
     * In this model an SWDML document holds one or more trades. Each trade has one tradeId and any
     * number of parties, and two parties are added below.
     */
    public XsltValidatorTest() {
        tradeType.setName("Trade");
        tradeType.setModel(m);
        tradeType.addElementDecl(new Element("tradeId", 1, 1, GenericStringDataType.getInstance(), m));
        tradeType.addElementDecl(new Element("party", 0, -1, GenericStringDataType.getInstance(), m));
        swdmlType.setName("SWDMLType");
        swdmlType.setModel(m);
        swdmlType.addElementDecl(new Element("trade", 1, -1, tradeType, m));
    }

    /** A document holding one trade with two parties, and a second trade that is empty if so asked. */
    private ComplexDataObject document(boolean emptyTrade) {
        ComplexDataObject root = (ComplexDataObject) new Element("SWDML", 1, 1, swdmlType, m).createObject();
        ComplexDataObject trade = (ComplexDataObject) swdmlType.getElementDecl("trade").createObject();
        trade.addElement("tradeId", "T1");
        trade.addElement("party", "P1");
        trade.addElement("party", "P2");
        root.addElement("trade", trade);
        if (emptyTrade) {
            root.addElement("trade", swdmlType.getElementDecl("trade").createObject());
        }
        return root;
    }

    @Test
    public void stylesheetErrorsBecomeEvents() throws Exception {
        ValidationManager manager = new ValidationManager();
        ValidationEventCollector events = new ValidationEventCollector();
        manager.addValidationListener(events);
        // Event mode sends failures to the collector, and the test counts them there.
        manager.setEventBased(true);

        ComplexDataObject doc = document(false);
        // The complete document passes with no fail events. Because the collector is shared, any
        // event counted later comes from the second run.
        assertTrue(new SwdmlEqd42Validator().validate(doc, doc.getDefiningDecl(), null, manager));
        assertFalse(events.hasFailEvents());

        doc = document(true);
        // The second trade was added with no children, so exactly one stylesheet error is
        // expected.
        assertFalse(new Swdml31Validator().validate(doc, doc.getDefiningDecl(), null, manager));
        assertEquals(1, events.getFailEvents().length);
        ValidationEvent event = events.getFailEvents()[0];
        // A stylesheet error is reported as a failed rule.
        assertEquals(ValidationResultEnum.FAILED_RULE_ERROR, event.getValidationResult());
        assertTrue(event.getMessage(), event.getMessage().indexOf("Element trade must not be empty") >= 0);
        // the context XPath of the error leads back to the empty trade
        assertSame(doc.getElement("trade", 1), event.getObject());
    }

}
