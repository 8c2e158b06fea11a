package biz.c24.io.api.testsuite;

import static org.junit.Assert.*;

import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.presentation.XMLSource;
import biz.c24.io.api.testsuite.TestSuiteTest.OrderElement;
import biz.c24.io.api.transform.Transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.ComparisonFailure;

import org.junit.Test;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * What the test-suite runner reports: a class that does not load, the failures of user cases
 * written with wrong expectations, and a transform with two outputs. The model and data files are
 * those of TestSuiteTest.
 */
public class TestRunnerReportTest {

    /** User cases whose expectations are wrong, one per assert of the base classes. */
    public static class WrongModelTest extends C24DataModelTest {
        /**
         * The model is named by class, the same way as in TestSuiteTest, so these cases read the
         * same data files.
         */
        public WrongModelTest() {
            super(OrderElement.class.getName(), new XMLSource());
        }

        /**
         * order-invalid.xml has one validation failure, so asserting it valid fails with
         * "expected:<0> but was:<1>".
         */
        public void testCount() {
            assertValid("order-invalid.xml");
        }

        /**
         * The invalid file fails at /order/qty, so this expected location must come back as the
         * ComparisonFailure's expected value.
         */
        public void testLocation() {
            assertInvalid("order-invalid.xml", "/order/name", "The value must be greater than or equal to 1");
        }

        /**
         * The location is right and only the message differs, so the comparison failure carries
         * "wrong message".
         */
        public void testMessage() {
            assertInvalid("order-invalid.xml", "/order/qty", "wrong message");
        }

        public void testParseError() {
            assertParseError("order-broken.xml", "other");
        }
    }

    /** A transform writing the same summary to its two outputs. */
    public static class TwoSummaries extends Transform {
        /**
         * Both outputs use the same type and element, so one expected file can serve for each.
         */
        public TwoSummaries() {
            super(new DataType[] {OrderElement.ORDER.getType()},
                    new DataType[] {OrderElement.SUMMARY.getType(), OrderElement.SUMMARY.getType()},
                    new Element[] {OrderElement.ORDER}, new Element[] {OrderElement.SUMMARY, OrderElement.SUMMARY});
        }

        @Override
        public Object[][] transform(Object[][] in) throws ValidationException {
            // Each output row holds its own summary object, and the loop fills the two rows
            // identically.
            Object[][] out = new Object[][] {{OrderElement.SUMMARY.createObject()}, {OrderElement.SUMMARY.createObject()}};
            for (int i = 0; i < 2; i++) {
                initElement(out[i], null, "label", TOUPPERCASE.f(resolve(in[0], "name", false)), false);
                initElement(out[i], null, "total",
                        MULTIPLY.f(resolve(in[0], "qty", false), resolve(in[0], "price", false)), false);
            }
            return out;
        }
    }

    public static class TwoOutputTest extends C24TransformTest {
        public TwoOutputTest() {
            super(new TwoSummaries());
        }

        public void testBoth() {
            // One expected file per output; this is the only case in the class that passes.
            assertTransform("order-valid.xml", new String[] {"summary-expected.xml", "summary-expected.xml"});
        }

        public void testTooFew() {
            // One expected file for two outputs fails with "expected:<1> but was:<2>".
            assertTransform("order-valid.xml", "summary-expected.xml");
        }

        public void testWrongFile() {
            // The first output is compared with an order file, so the expected text starts with
            // "<order>".
            assertTransform("order-valid.xml", new String[] {"order-valid.xml", "summary-expected.xml"});
        }
    }

    @Test
    public void runnerReportsWhatWasExpected() {
        // a class that fails to load is left out and the others run
        List<String> lines = TestSuiteTest.run("biz.c24.io.api.testsuite.NoSuchTest", TestSuiteTest.OrderModelTest.class.getName());
        // The missing class adds no tests; the 3 are OrderModelTest's.
        assertEquals("\n\nOK (3 tests)", lines.get(lines.size() - 1));

        // Four cases in WrongModelTest and three in TwoOutputTest make 7.
        Result result = new TestRunner().run(new Class[] {WrongModelTest.class, TwoOutputTest.class});
        assertEquals(7, result.getRunCount());
        Map<String, Throwable> failures = new HashMap<String, Throwable>();
        for (Failure failure : result.getFailures()) {
            // Failures are keyed by method name. This works because the seven names differ across
            // both classes; a shared name would drop an entry and the size check would miss it.
            failures.put(failure.getDescription().getMethodName(), failure.getException());
        }
        // All cases but testBoth fail. The key set is the message, so a wrong count shows which
        // cases failed.
        assertEquals(failures.keySet().toString(), 6, failures.size());
        assertTrue(failures.get("testCount").getMessage(), failures.get("testCount").getMessage().endsWith("expected:<0> but was:<1>"));
        assertEquals("/order/name", ((ComparisonFailure) failures.get("testLocation")).getExpected());
        assertEquals("wrong message", ((ComparisonFailure) failures.get("testMessage")).getExpected());
        assertEquals("other", ((ComparisonFailure) failures.get("testParseError")).getExpected());
        assertTrue(failures.get("testTooFew").getMessage().endsWith("expected:<1> but was:<2>"));
        assertTrue(((ComparisonFailure) failures.get("testWrongFile")).getExpected().startsWith("<order>"));
    }
}
