package biz.c24.io.api.testsuite;

import static org.junit.Assert.*;

import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;
import biz.c24.io.api.transform.Transform;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * A user's data model test and transform test, written against the test-suite base classes with
 * their data files beside this package in src/test/resources, run by TestRunner through JUnit 4.
 */
public class TestSuiteTest {

    /** The user's model: order {name, qty >= 1, price?} read and summary {label, total} written as XML. */
    public static class OrderElement {
        static final Element ORDER;
        static final Element SUMMARY;
        static {
            // With an XML source and sink, orders are read and summaries written as XML.
            DataModel m = new DataModel();
            m.setSource(new XMLSource());
            m.setSink(new XMLSink());
            ComplexDataType order = type("Order", m);
            order.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
            IntDataType quantity = new IntDataType();
            quantity.setName("Quantity");
            quantity.setModel(m);
            // A qty below 1 fails at /order/qty with "The value must be greater than or equal to
            // 1", as order-invalid.xml does in testInvalid.
            quantity.setMinInclusive(Integer.valueOf(1));
            order.addElementDecl(new Element("qty", 1, 1, quantity, m));
            // price may be absent (0..1); name and qty are required (1..1).
            order.addElementDecl(new Element("price", 0, 1, DoubleDataType.getInstance(), m));
            ComplexDataType summary = type("Summary", m);
            summary.addElementDecl(new Element("label", 1, 1, GenericStringDataType.getInstance(), m));
            summary.addElementDecl(new Element("total", 1, 1, DoubleDataType.getInstance(), m));
            // The root elements are built after both types have all their declarations.
            ORDER = new Element("order", 1, 1, order, m);
            SUMMARY = new Element("summary", 1, 1, summary, m);
        }

        private static ComplexDataType type(String name, DataModel m) {
            ComplexDataType t = new ComplexDataType();
            t.setName(name);
            t.setModel(m);
            return t;
        }

        public static Element getInstance() {
            return ORDER;
        }
    }

    /** The user's transform. */
    public static class OrderToSummary extends Transform {
        public OrderToSummary() {
            super(new DataType[] {OrderElement.ORDER.getType()}, new DataType[] {OrderElement.SUMMARY.getType()},
                    new Element[] {OrderElement.ORDER}, new Element[] {OrderElement.SUMMARY});
        }

        @Override
        public Object[][] transform(Object[][] in) throws ValidationException {
            // Required inputs are checked before in[0] is read.
            checkRequiredInputs(in);
            // One output with one row, holding a fresh summary object.
            Object[][] out = new Object[][] {{OrderElement.SUMMARY.createObject()}};
            initElement(out[0], null, "label", TOUPPERCASE.f(resolve(in[0], "name", false)), false);
            // total is qty times price, label is the upper-cased name.
            initElement(out[0], null, "total",
                    MULTIPLY.f(resolve(in[0], "qty", false), resolve(in[0], "price", false)), false);
            return out;
        }
    }

    public static class OrderModelTest extends C24DataModelTest {
        public OrderModelTest() {
            super(OrderElement.class.getName(), new XMLSource());
        }

        public void testValid() {
            assertValid("order-valid.xml");
        }

        public void testInvalid() {
            assertInvalid("order-invalid.xml", "/order/qty", "The value must be greater than or equal to 1");
        }

        public void testParseError() {
            assertParseError("order-broken.xml", "Probable Cause: An error occurred at line 4, column 3: "
                    + "The element type 'order' must be terminated by the matching end-tag '</order>'.");
        }
    }

    public static class OrderTransformTest extends C24TransformTest {
        public OrderTransformTest() {
            super(new OrderToSummary());
        }

        public void testSummary() {
            assertTransform("order-valid.xml", "summary-expected.xml");
        }
    }

    /** A user's case that fails: the invalid file asserted as valid. */
    public static class FailingModelTest extends C24DataModelTest {
        public FailingModelTest() {
            super(OrderElement.class.getName(), new XMLSource());
        }

        public void testInvalidFileAsValid() {
            // This fails on purpose: order-invalid.xml has one failure where none is expected.
            assertValid("order-invalid.xml");
        }
    }

    /** Runs the named classes through TestRunner and returns what it logs. */
    static List<String> run(String... classNames) {
        TestRunner runner = new TestRunner();
        final List<String> lines = new ArrayList<String>();
        // Collects each logged message as a line, so callers can read the summary from the last
        // entry.
        AppenderSkeleton capture = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent e) {
                // String.valueOf turns a null message into "null" rather than throwing.
                lines.add(String.valueOf(e.getMessage()));
            }

            public void close() {
            }

            // No layout is needed, because append reads the raw message.
            public boolean requiresLayout() {
                return false;
            }
        };
        runner.getLog().addAppender(capture);
        try {
            for (String className : classNames) {
                runner.addClassName(className);
            }
            runner.run();
        } finally {
            // The appender is removed even when run throws, so the capture never outlives this
            // call.
            runner.getLog().removeAppender(capture);
        }
        return lines;
    }

    @Test
    public void runsUserModelAndTransformTests() {
        List<String> lines = run(OrderModelTest.class.getName(), OrderTransformTest.class.getName());
        // OrderModelTest has 3 cases and OrderTransformTest has 1, making 4.
        assertEquals("\n\nOK (4 tests)", lines.get(lines.size() - 1));
    }

    @Test
    public void failingCaseReportsTheFailure() {
        List<String> lines = run(FailingModelTest.class.getName());
        String summary = lines.get(lines.size() - 1);
        // The summary lists each failing case by method name after the counts.
        assertTrue(summary, summary.startsWith("\n\nFAILURES!\nTests run: 1,  Failures: 1\n - testInvalidFileAsValid("));
        assertTrue(summary, summary.contains("Failure count (1) doesn't match with the expected one (0)"));
    }
}
