package biz.c24.io.api.data.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.ISO4217CurrencyAmountValidator;
import biz.c24.io.api.data.SwiftFieldValidationRule;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationListener;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.ValidationRule;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SWIFT field validators on good and bad field values, attached to small models as generated
 * SWIFT libraries attach them.
 */
public class SwiftValidatorsTest {

    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    private final DataModel m = new DataModel();

    private final List<String> failures = new ArrayList<String>();

    private final ValidationManager manager = new ValidationManager();

    /**
     * Failed events are kept as messages so tests can check their text. Passed events are ignored.
     */
    public SwiftValidatorsTest() {
        m.setTargetNamespace("urn:swift:xsd:fin.540.2014");
        manager.addValidationListener(new ValidationListener() {
            public void validationPassed(ValidationEvent e) {
            }

            public void validationFailed(ValidationEvent e) {
                failures.add(e.getMessage());
            }
        });
    }

    private ComplexDataType type(String name, ComplexDataType t, Element... elements) {
        t.setName(name);
        t.setModel(m);
        for (Element e : elements) {
            t.addElementDecl(e);
        }
        return t;
    }

    /**
     * "Line" may repeat without limit, and every other field occurs at most once. min decides
     * whether a field is optional.
     */
    private Element text(String name, int min) {
        GenericStringDataType t = new GenericStringDataType();
        t.setName(name);
        t.setModel(m);
        return new Element(name, min, name.equals("Line") ? -1 : 1, t, m);
    }

    /** Runs a rule the way the validation manager does in exception mode. */
    private boolean check(ValidationRule rule, Object object, DataComponent component) {
        try {
            return rule.validate(object, component, null, manager);
        } catch (ValidationException e) {
            failures.add(e.getUnderlyingEvent().getMessage());
            return false;
        }
    }

    private static ComplexDataObject add(ComplexDataObject parent, String name) {
        ComplexDataObject child = (ComplexDataObject) parent.getElementDecl(name).createObject();
        parent.addElement(name, child);
        return child;
    }

    /**
     * Each call adds a new F95a. Option P carries IdentifierCode, and any other option carries
     * ProprietaryCode.
     */
    private static ComplexDataObject option(ComplexDataObject seq, String option, String qualifier, String value) {
        ComplexDataObject o = add(add(seq, "F95a"), option);
        o.addElement("Qualifier", qualifier);
        o.addElement(option.equals("P") ? "IdentifierCode" : "ProprietaryCode", value);
        return o;
    }

    /** As a generated rule: F95a qualifiers SELL non-repetitive, one of BUYR/SELL mandatory, BUYR and DEAG exclusive. */
    static class F95aQualifierRule extends SwiftFieldValidationRule {
        public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager vm) {
            clearErrors();
            // The fields are set before the validate calls, which read them. The message is kept
            // in the rule's name so tests can read it, and an empty message means the rule passed.
            sequence = (ComplexDataObject) object;
            swiftFieldName = "F95a";
            swiftFieldCount = sequence.getElementCount(swiftFieldName);
            nonRepetitiveQualifiers = new String[] {"SELL"};
            mandatoryQualifiers = new String[][] {{"BUYR", "SELL"}};
            mutuallyExclusiveQualifiers = new String[][] {{"BUYR", "DEAG"}};
            validateNonRepetitiveQualifiers();
            validateMandatoryQualifiers();
            validateMutuallyExclusiveQualifiers();
            qualifierCardinalityErrorMessage();
            setName(errorQualifierCardinality.toString());
            return errorQualifierCardinality.length() == 0;
        }
    }

    @Test
    public void qualifiersOfGenericFieldAreChecked() {
        // F95a has options P (Qualifier, IdentifierCode) and R (Qualifier, DataSourceScheme, ProprietaryCode)
        Element p = new Element("P", 0, 1, type("F95aP", new ComplexDataType(), text("Qualifier", 1),
            text("IdentifierCode", 1)), m);
        Element r = new Element("R", 0, 1, type("F95aR", new ComplexDataType(), text("Qualifier", 1),
            text("DataSourceScheme", 0), text("ProprietaryCode", 1)), m);
        SwiftFieldDataType f95a = (SwiftFieldDataType) type("F95a", new SwiftFieldDataType(), p, r);
        f95a.setQualifierFieldName("Qualifier");
        f95a.setDataSourceSchemeFieldName("DataSourceScheme");
        f95a.setTag("95a");
        f95a.addQualifiedRestrictions("BUYR", new DataComponent[] {p}, false, null, "IdentifierCode",
            new String[] {"BANKDEFF", "BANKBEBB"});
        ComplexDataType seq = type("SeqA", new ComplexDataType(), new Element("F95a", 0, -1, f95a, m));
        // BUYR is allowed on P only, SELL on P or R, and DEAG on R only.
        SwiftQualifierValidator qualifiers = new SwiftQualifierValidator("F95a", new String[] {"BUYR", "SELL", "DEAG"},
            new char[][] {{'P'}, {'P', 'R'}, {'R'}}, new boolean[] {false, false, false},
            new QualifierUsageEnum[] {QualifierUsageEnum.MANDATORY, QualifierUsageEnum.OR, QualifierUsageEnum.OPTIONAL});
        seq.addValidator(qualifiers);
        Element seqA = new Element("SeqA", 1, 1, seq, m);

        ComplexDataObject good = (ComplexDataObject) seqA.createObject();
        // BANKBEBB is one of the two IdentifierCodes allowed for BUYR.
        option(good, "P", "BUYR", "BANKBEBB");
        option(good, "R", "DEAG", "X1");
        assertTrue(failures.toString(), manager.validateByEvents(good));

        ComplexDataObject bad = (ComplexDataObject) seqA.createObject();
        // This model has four faults: an IdentifierCode outside the restriction, BUYR on option R,
        // the unknown qualifier XXXX, and BUYR given twice.
        option(bad, "P", "BUYR", "OTHRGB22");
        option(bad, "P", "SELL", "BANKBEBB");
        option(bad, "R", "BUYR", "X1");
        option(bad, "P", "XXXX", "BANKBEBB");
        assertTrue(!manager.validateByEvents(bad));
        String all = failures.toString();
        // The allowed values are listed sorted, not in the declared order.
        assertTrue(all, all.contains("allowed values of field 'IdentifierCode' are: [BANKBEBB, BANKDEFF]"));
        assertTrue(all, all.contains("Qualifier 'BUYR' is not allowed on option 'R'"));
        assertTrue(all, all.contains("Qualifier 'XXXX' is not allowed on this field"));
        assertTrue(all, all.contains("Qualifier 'BUYR' is non-repetitive but occurs 2 times"));
        assertTrue(all, all.contains("Mutually exclusive qualifiers 'BUYR' and 'SELL'"));
    }

    @Test
    public void qualifierCardinalityRuleReportsT89() {
        // the generated qualifier rules see a field by qualifier, then option
        ComplexDataType option = type("Option", new ComplexDataType(), text("IdentifierCode", 1));
        ComplexDataType qualifier = type("Qual", new ComplexDataType(), new Element("P", 0, 1, option, m));
        ComplexDataType field = type("F95a", new SwiftFieldDataType(), new Element("BUYR", 0, 1, qualifier, m),
            new Element("SELL", 0, 1, qualifier, m), new Element("DEAG", 0, 1, qualifier, m));
        Element seqA = new Element("SeqA", 1, 1, type("SeqA", new ComplexDataType(),
            new Element("F95a", 0, -1, field, m)), m);
        F95aQualifierRule rule = new F95aQualifierRule();

        ComplexDataObject seq = (ComplexDataObject) seqA.createObject();
        add(add(seq, "F95a"), "BUYR");
        // A single BUYR meets the mandatory BUYR/SELL rule and repeats nothing.
        assertTrue(rule.validate(seq, seqA, null, manager));
        add(add(seq, "F95a"), "DEAG");
        add(add(seq, "F95a"), "SELL");
        add(add(seq, "F95a"), "SELL");
        // DEAG conflicts with BUYR, and SELL now occurs twice.
        assertTrue(!rule.validate(seq, seqA, null, manager));
        // The parts of the message appear in check order, each ending with ". ".
        assertEquals("F95a - Failed Qualifier Cardinality Check (Code T89): Non-Repeating Qualifiers: (SELL). "
            + "These Qualifiers are mutually exclusive: (BUYR DEAG). ", rule.getName());
        // An empty sequence has neither BUYR nor SELL. The name holds only the message from the
        // latest run.
        assertTrue(!rule.validate(seqA.createObject(), seqA, null, manager));
        assertTrue(rule.getName(), rule.getName().contains("One of these Qualifiers is mandatory: (BUYR SELL)"));
    }

    @Test
    public void partyFieldJFollowsItsFormats() throws Exception {
        ComplexDataType lines = type("PartyIdentification", new ComplexDataType(), text("Line", 0));
        Element f58j = new Element("F58J", 1, 1, type("F58J", new ComplexDataType(),
            new Element("PartyIdentification", 1, 1, lines, m)), m);
        SwiftPartyFieldJValidator validator = new SwiftPartyFieldJValidator();
        // Case 1 has both codewords. Case 2 lacks /ABIC/, and case 3 has an unknown codeword. Each
        // invalid case adds one failure in order.
        String[][] data = {{"/ABIC/UKWN", "/NAME/ACME CORP"}, {"/NAME/ACME CORP"}, {"/ABIC/UKWN", "/FOO/BAR"}};
        boolean[] valid = {true, false, false};
        for (int i = 0; i < data.length; i++) {
            ComplexDataObject party = (ComplexDataObject) f58j.createObject();
            ComplexDataObject id = add(party, "PartyIdentification");
            for (String line : data[i]) {
                id.addElement("Line", line);
            }
            assertEquals(Arrays.toString(data[i]), valid[i], check(validator, party, f58j));
        }
        assertTrue(failures.get(0), failures.get(0).contains("Mandatory codeword(s) [/ABIC/] for this format was not found"));
        assertTrue(failures.get(1), failures.get(1).contains("/FOO/B is not a valid codeword"));
    }

    @Test
    public void currencyAndLTAddressComeFromReferenceFiles() throws Exception {
        String currencyProperty = "biz.c24.io.api.data.ISO4217CurrencyCodeFileName";
        String bicProperty = "biz.c24.io.api.data.ISO9362BICCodeFileName";
        char[] record = new char[855];
        Arrays.fill(record, ' ');
        "FI BANKBEBBXXX".getChars(0, 14, record, 0);
        // Both properties are set before the inits inside try, so the finally block always
        // restores them.
        System.setProperty(currencyProperty, write("ccy.txt", "CUUEUREuro 2\n"));
        System.setProperty(bicProperty, write("bic.txt", new String(record) + "\n"));
        try {
            ISO4217CurrencyAmountValidator.init();
            LTAddressValidator.init();
            ComplexDataType amountType = type("Amount", new ComplexDataType(), text("Currency", 1));
            Element amount = new Element("Amount", 1, 1, amountType, m);
            SwiftCurrency_PCT_REN_YLD_Validator currency = new SwiftCurrency_PCT_REN_YLD_Validator();
            for (String code : new String[] {"EUR", "PCT", "YLD", "XYZ"}) {
                ComplexDataObject o = (ComplexDataObject) amount.createObject();
                o.addElement("Currency", code);
                // EUR comes from the file, and PCT and YLD are fixed codes. Only XYZ fails.
                assertEquals(code, !code.equals("XYZ"), check(currency, o, amount));
            }
            // The fixed code PCT is at index 0, ahead of EUR from the file at index 3.
            assertEquals("[PCT, EUR]", Arrays.asList(currency.getValue(0), currency.getValue(3)).toString());

            Element ltAddress = text("LTAddress", 1);
            LTAddressValidator lt = new LTAddressValidator();
            // Both the 12-character and the 8-character forms of the BIC in the file are accepted.
            assertTrue(check(lt, "BANKBEBBAXXX", ltAddress));
            assertTrue(check(lt, "BANKBEBB", ltAddress));
            assertTrue(!check(lt, "BANKDEFFAXXX", ltAddress));
            // Exactly two failures are expected, in order. The quoted BIC is "BANKDEFFAXXX"
            // without its ninth character.
            assertEquals("[The value is not a valid SWIFT Currency Code (or PCT, REN, or YLD), "
                + "The value 'BANKDEFFXXX' is not a valid SWIFT BIC]", failures.toString());
        } finally {
            System.clearProperty(currencyProperty);
            System.clearProperty(bicProperty);
            ISO4217CurrencyAmountValidator.init();
            LTAddressValidator.init();
        }
    }

    private String write(String name, String content) throws Exception {
        File f = dir.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        return f.getPath();
    }
}
