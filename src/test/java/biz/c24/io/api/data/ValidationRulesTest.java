package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.transform.Transform;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

/**
 * Simple-type facets, validation rules and the ValidationManager's two modes, on a small order model.
 */
public class ValidationRulesTest {

    /**
     * JUnit makes a new instance for each test, so every test starts from its own model and Order
     * type. Validators one test adds to order do not reach another test.
     */
    private final DataModel m = new DataModel();
    private final ComplexDataType order = new ComplexDataType();
    private final GenericStringDataType code = new GenericStringDataType();
    private final GenericStringDataType kind = new GenericStringDataType();
    private final DecimalDataType amount = new DecimalDataType();

    /** Order {code: 2 to 4 characters, kind: A or B, amount} (digit and range facets: NumberDataTypeTest). */
    public ValidationRulesTest() {
        order.setName("Order");
        order.setModel(m);
        code.setMinLength(2);
        code.setMaxLength(4);
        DefaultEnumeration kinds = new DefaultEnumeration();
        kinds.setName("kinds");
        kinds.addEntry("A", "a", null);
        kinds.addEntry("B", "b", null);
        kind.addValidator(kinds);
        order.addElementDecl(new Element("code", 1, 1, code, m));
        order.addElementDecl(new Element("kind", 1, 1, kind, m));
        order.addElementDecl(new Element("amount", 1, 1, amount, m));
    }

    /**
     * DomainConstraintManager is a single shared instance, so its registrations and flag outlive
     * this test object. Without this reset, the colour registration and passWithNoValidator =
     * false would leak into later tests.
     */
    @After
    public void resetDomainConstraints() {
        DomainConstraintManager.getInstance().clear();
        // True is the default that the scheme "size" check in
        // domainConstraintPicksTheValidatorBySelector relies on.
        DomainConstraintManager.getInstance().passWithNoValidator = true;
    }

    private ComplexDataObject order(String c, String k, String a) {
        // Each call wraps the type in a fresh Element, so every order is a new, independent
        // object.
        ComplexDataObject o = (ComplexDataObject) new Element("Order", 1, 1, order, m).createObject();
        o.addElement("code", c);
        o.addElement("kind", k);
        o.addElement("amount", new BigDecimal(a));
        return o;
    }

    private static ValidationEventCollector validate(ComplexDataObject o) {
        ValidationManager manager = new ValidationManager();
        ValidationEventCollector events = new ValidationEventCollector();
        manager.addValidationListener(events);
        boolean valid = manager.validateByEvents(o);
        // The boolean result must agree with whether any fail event reached the collector. The
        // fail string is the assertion message, so a mismatch shows the failures.
        assertEquals(events.toFailString(), !events.hasFailEvents(), valid);
        return events;
    }

    /** The result codes of the failures, in order. */
    private static String results(ComplexDataObject o) {
        // Codes are joined by commas, and the result is empty when nothing failed. One failing
        // facet gives just its own code.
        StringBuffer sb = new StringBuffer();
        ValidationEvent[] failures = validate(o).getFailEvents();
        for (int i = 0; i < failures.length; i++) {
            sb.append(i > 0 ? "," : "").append(failures[i].getValidationResult().toString());
        }
        return sb.toString();
    }

    @Test
    public void facetsReportTheirResultCodes() {
        assertEquals("", results(order("AB", "A", "123.45")));
        // "ABCDE" has 5 characters, one above the maximum of 4. Kind and amount are valid, so
        // exactly one code comes back.
        assertEquals(ValidationResultEnum.FAILED_INVALID_LENGTH.toString(), results(order("ABCDE", "A", "1")));
        // "C" is not among the entries A and B.
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH.toString(), results(order("AB", "C", "1")));
    }

    @Test
    public void patternWithEachRegExpEvaluator() {
        // Each pattern must accept "ABC" and reject "AB1" under its own engine's syntax. That is
        // why the Jakarta regexp pattern carries explicit anchors and the ORO awk and glob
        // patterns spell out the class three times.
        Object[][] patterns = {{PatternTypeEnum.JAVA_REGEX, "[A-Z]{3}"}, {PatternTypeEnum.SWIFT, "[A-Z]{3}"},
            {PatternTypeEnum.CREST, "[A-Z]{3}"}, {PatternTypeEnum.SCHEMA, "[A-Z]{3}"},
            {PatternTypeEnum.JAKARTA_REGEXP, "^[A-Z]{3}$"}, {PatternTypeEnum.JAKARTA_ORO_AWK, "[A-Z][A-Z][A-Z]"},
            {PatternTypeEnum.JAKARTA_ORO_GLOB, "[A-Z][A-Z][A-Z]"}, {PatternTypeEnum.JAKARTA_ORO_PERL5, "[A-Z]{3}"}};
        for (int i = 0; i < patterns.length; i++) {
            GenericStringDataType t = new GenericStringDataType();
            t.setPatternType((PatternTypeEnum) patterns[i][0]);
            t.setPatternMatch((String) patterns[i][1]);
            ComplexDataType holder = new ComplexDataType();
            holder.setName("Holder");
            holder.setModel(m);
            holder.addElementDecl(new Element("value", 1, 1, t, m));
            ComplexDataObject o = (ComplexDataObject) new Element("Holder", 1, 1, holder, m).createObject();
            o.addElement("value", "ABC");
            // The engine's name is the message, so a failure shows which evaluator disagreed.
            assertEquals(patterns[i][0].toString(), "", results(o));
            // This replaces the value at index 0 in place, so the same holder is validated again.
            o.setElement("value", 0, "AB1");
            assertEquals(patterns[i][0].toString(), ValidationResultEnum.FAILED_PATTERN_MISMATCH.toString(), results(o));
        }
    }

    @Test
    public void exceptionModeStopsAtTheFirstFailure() throws Exception {
        // "A" is one character below the minimum of 2, and "C" is outside the enumeration. That
        // makes two failures.
        ComplexDataObject o = order("A", "C", "1");
        try {
            o.validate();
            fail("no exception");
        } catch (ValidationException e) {
            // Exception mode throws on the first failure, the code, and carries the failing value
            // itself.
            assertSame(ValidationResultEnum.FAILED_INVALID_LENGTH, e.getValidationResult());
            assertEquals("A", e.getObject());
        }
        // events: every failure reaches the collector, and the statistics count the elements
        ValidationManager manager = new ValidationManager();
        ValidationEventCollector events = new ValidationEventCollector();
        manager.addValidationListener(events);
        // Event mode goes on past the first failure, so both failures arrive here.
        assertFalse(manager.validateByEvents(o));
        assertEquals(2, events.getFailEvents().length);
        assertTrue(events.toFailString().startsWith("2 validation failures were reported:"));
        // The amount is valid, and pass events are reported alongside failures.
        assertTrue(events.hasPassEvents());
        // The counts are amount valid, code and kind invalid.
        assertEquals("Elements: 1 valid, 2 invalid", manager.getStatistics().getElements().toString());

        // With the synchronous-event mechanism, validate() returns false instead of throwing.
        o.setValidationMechanism(ValidationMechanismEnum.VALIDATION_MECHANISM_SYNCHRONOUS_EVENT);
        assertFalse(o.validate());
        o.setElement("code", 0, "AB");
        o.setElement("kind", 0, "A");
        assertTrue(o.validate());
    }

    /** A rule that fails, with its own error code, an order whose amount is above 100. */
    private static DefaultValidationRule bigAmountRule(ValidationSeverityEnum severity) {
        DefaultValidationRule rule = new DefaultValidationRule() {
            public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                            ValidationManager manager) throws ValidationException {
                // When a dependent predicate is absent, the rule passes without looking at the
                // amount.
                if (!manager.checkPredicates(this, getContextForPredicateChecking(object, context))) {
                    return true;
                }
                // intValue truncates, so an amount of 100.9 counts as 100 and passes.
                if (((BigDecimal) ((ComplexDataObject) object).getElement("amount")).intValue() <= 100) {
                    return true;
                }
                // The event carries the rule's own error code, so callers can tell which rule
                // failed.
                manager.fireValidationEvent(new ValidationEvent(object, component, context,
                                ValidationResultEnum.FAILED_RULE_ERROR, "amount above 100", getErrorCode()));
                return false;
            }
        };
        rule.setName("bigAmount");
        rule.setErrorCode("R01");
        rule.setSeverity(severity);
        return rule;
    }

    @Test
    public void rulesRunByPredicateAndSeverity() throws Exception {
        // the predicate KIND_B is present when its rule reports an order of kind B
        DefaultValidationRule kindB = new DefaultValidationRule() {
            public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                            ValidationManager manager) {
                // This false result adds no fail event of its own: the kind B order below reports
                // only R01.
                return !"B".equals(((ComplexDataObject) object).getElement("kind"));
            }
        };
        kindB.setPredicateCode("KIND_B");
        DefaultValidationRule rule = bigAmountRule(ValidationSeverityEnum.ERROR);
        rule.addDependentPredicateCode("KIND_B");
        order.addValidator(kindB);
        order.addValidator(rule);
        // Kind A leaves KIND_B absent, so an amount of 150 is never checked.
        assertEquals("", results(order("AB", "A", "150")));
        ValidationEvent[] failures = validate(order("AB", "B", "150")).getFailEvents();
        assertEquals(1, failures.length);
        assertEquals("R01", failures[0].getErrorCode());
        // A fresh manager keeps the statistics to this one validation.
        ValidationManager manager = new ValidationManager();
        manager.validateByEvents(order("AB", "B", "150"));
        assertEquals("Rules: 0 valid, 1 invalid", manager.getStatistics().getRules().toString());
        // Removed highest index first, so index 0 still refers to kindB when it is removed.
        order.removeValidator(1);
        order.removeValidator(0);

        // a warning rule runs only when the constraints ask for warnings, and no rule runs when rules are off
        order.addValidator(bigAmountRule(ValidationSeverityEnum.WARN));
        ComplexDataObject o = order("AB", "A", "150");
        // Default validation leaves out warning rules, so 150 passes.
        assertTrue(o.validate());
        ValidationConstraints constraints = new ValidationConstraints();
        // Asking for warnings brings the WARN rule in. In exception mode it then throws with R01.
        constraints.severity = ValidationSeverityEnum.WARN;
        try {
            o.validate(constraints);
            fail("no exception");
        } catch (ValidationException e) {
            assertEquals("R01", e.getUnderlyingEvent().getErrorCode());
        }
        // With rules off, no rule runs, even with warnings requested.
        constraints.validateRules = false;
        assertTrue(o.validate(constraints));
    }

    @Test
    public void domainConstraintPicksTheValidatorBySelector() throws Exception {
        ComplexDataType price = new ComplexDataType();
        price.setName("Price");
        price.setModel(m);
        GenericStringDataType value = new GenericStringDataType();
        DomainConstraint constraint = new DomainConstraint();
        constraint.setName("valueDomain");
        // The value of the sibling scheme element names the registered validator to apply.
        constraint.setSelector(new XPathStatement("scheme", true, false));
        value.addValidator(constraint);
        price.addElementDecl(new Element("scheme", 1, 1, GenericStringDataType.getInstance(), m));
        price.addElementDecl(new Element("value", 1, 1, value, m));
        DefaultEnumeration colours = new DefaultEnumeration();
        colours.addEntry("red", "red", null);
        DomainConstraintManager.getInstance().register("colour", colours);

        ComplexDataObject p = (ComplexDataObject) new Element("Price", 1, 1, price, m).createObject();
        p.addElement("scheme", "colour");
        p.addElement("value", "red");
        assertEquals("", results(p));
        // "blue" is not in the colour enumeration.
        p.setElement("value", 0, "blue");
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH.toString(), results(p));
        // an identifier with no validator passes unless the manager is told otherwise
        p.setElement("scheme", 0, "size");
        assertEquals("", results(p));
        // This sets the flag on the shared manager; the @After method sets it back.
        DomainConstraintManager.getInstance().passWithNoValidator = false;
        ValidationEvent[] failures = validate(p).getFailEvents();
        assertEquals(1, failures.length);
        assertSame(ValidationResultEnum.FAILED_RULE_ERROR, failures[0].getValidationResult());
        assertTrue(failures[0].getMessage(), failures[0].getMessage().indexOf("No validator registered for identifier 'size'") >= 0);

        // An unterminated predicate cannot compile. It is reported as a failure event, not thrown.
        constraint.setSelector(new XPathStatement("scheme[", true, false));
        assertEquals(ValidationResultEnum.FAILED_INVALID_XPATH.toString(), results(p));
        // a contextual rule whose query cannot be compiled fails the object
        value.removeValidator(0);
        price.addValidator(new ContextualValidationRule(new XPathStatement("value[", true, false), colours));
        // An uncompilable query in a contextual rule reports plain FAILED, not
        // FAILED_INVALID_XPATH.
        assertEquals(ValidationResultEnum.FAILED.toString(), results(p));
    }

    @Test
    public void transformRuleFiresOnItsTrigger() throws Exception {
        Transform isSmall = new Transform(new DataType[] {order}, new DataType[] {BooleanDataType.getInstance()}) {
            public Object[][] transform(Object[][] in) throws ValidationException {
                ComplexDataObject o = (ComplexDataObject) in[0][0];
                if (o.getElement("amount") == null) {
                    // A missing amount is thrown rather than returned.
                    throw new ValidationException(new ValidationEvent(o, ValidationResultEnum.FAILED, "no amount"));
                }
                // This is true below 100 after truncation: an amount of 99.9 gives 99, which is
                // true.
                return new Object[][] {{Boolean.valueOf(((BigDecimal) o.getElement("amount")).intValue() < 100)}};
            }
        };
        TransformValidationRule rule = new TransformValidationRule();
        rule.setName("small");
        order.addValidator(rule);
        // A rule with no transform set fails with FAILED_MISSING_TRANSFORM.
        assertEquals(ValidationResultEnum.FAILED_MISSING_TRANSFORM.toString(), results(order("AB", "A", "1")));

        rule.setTransform(isSmall);
        rule.setErrorMessage("The amount must be below 100");
        assertEquals("", results(order("AB", "A", "1")));
        ValidationEvent[] failures = validate(order("AB", "A", "150")).getFailEvents();
        assertEquals(1, failures.length);
        assertSame(ValidationResultEnum.FAILED_RULE_ERROR, failures[0].getValidationResult());
        // The configured error message becomes the event message.
        assertEquals("The amount must be below 100", failures[0].getMessage());
        // The trigger reverses which result fails: now a true result, the small amount 1, is the
        // failure.
        rule.setTrigger(true);
        assertEquals(ValidationResultEnum.FAILED_RULE_ERROR.toString(), results(order("AB", "A", "1")));

        ComplexDataObject noAmount = order("AB", "A", "1");
        noAmount.removeElement("amount", 0);
        // The required amount is also missing, so other failures can come with it. Only the
        // transform's code is looked for.
        assertTrue(results(noAmount).indexOf(ValidationResultEnum.FAILED_INVALID_TRANSFORM.toString()) >= 0);
    }
}
