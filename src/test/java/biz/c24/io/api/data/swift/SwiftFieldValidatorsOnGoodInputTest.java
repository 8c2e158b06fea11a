package biz.c24.io.api.data.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.ISO4217CurrencyAmountValidator;
import biz.c24.io.api.data.ISO9362BICValidator;
import biz.c24.io.api.data.SwiftFieldValidationRule;
import biz.c24.io.api.data.ValidationManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SWIFT field validators on good field values, attached to small models as generated SWIFT
 * libraries attach them.
 */
public class SwiftFieldValidatorsOnGoodInputTest {

    /**
     * These are system property keys that name the reference files the validators load when init
     * is called.
     */
    private static final String CURRENCY_FILE = "biz.c24.io.api.data.ISO4217CurrencyCodeFileName";

    private static final String BIC_FILE = "biz.c24.io.api.data.ISO9362BICCodeFileName";

    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    private final DataModel m = new DataModel();

    private final ValidationManager manager = new ValidationManager();

    /** As a generated rule: on F95a, qualifier BUYR, option R, scheme XX allows ProprietaryCode X1 only. */
    static class SchemeRestrictionRule extends SwiftFieldValidationRule {
        /**
         * This method resets the errors left by any earlier call. It passes only when no subfield
         * restriction failed.
         */
        public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager vm) {
            clearErrors();
            validateSubfieldRestriction((ComplexDataObject) object, new String[] {"R"}, new String[] {"BUYR"}, true,
                Arrays.asList("XX"), "ProprietaryCode", Arrays.asList("X1"), "X1 only with scheme XX");
            return errorSubfieldRestrictions.isEmpty();
        }
    }

    @Test
    public void swiftFieldValidators() throws Exception {
        m.setTargetNamespace("urn:swift:xsd:fin.540.2014");
        // The BIC reference file holds one fixed-width record: 855 characters padded with spaces,
        // with the text at the start, ended by a newline.
        char[] record = new char[855];
        Arrays.fill(record, ' ');
        "FI DEUTDEFFXXX".getChars(0, 14, record, 0);
        System.setProperty(BIC_FILE, write("bic.txt", new String(record) + "\n"));
        // init reads the file named by the property, so the property must be set before init is
        // called.
        ISO9362BICValidator.init();
        ISO4217CurrencyAmountValidator.init();
        try {
            // a BIC followed by another codeword on the same line
            Element f58j = new Element("F58J", 1, 1, type("F58J", new ComplexDataType(),
                new Element("PartyIdentification", 1, 1, type("PartyIdentification", new ComplexDataType(),
                    new Element("Line", 0, -1, text("Line"), m)), m)), m);
            ComplexDataObject party = (ComplexDataObject) f58j.createObject();
            ComplexDataObject id = add(party, "PartyIdentification");
            id.addElement("Line", "/ABIC/DEUTDEFF/NAME/DEUTSCHE BANK");
            // The BIC in the /ABIC/ line is the one in the file, and the /NAME/ codeword that
            // follows on the same line is accepted.
            assertTrue(new SwiftPartyFieldJValidator().validate(party, f58j, null, manager));

            // without currency data the currency check falls back as its parent's does
            Element amount = new Element("Amount", 1, 1, type("Amount", new ComplexDataType(),
                new Element("Currency", 1, 1, text("Currency"), m)), m);
            ComplexDataObject usd = (ComplexDataObject) amount.createObject();
            usd.addElement("Currency", "USD");
            SwiftCurrency_PCT_REN_YLD_Validator currency = new SwiftCurrency_PCT_REN_YLD_Validator();
            // No currency file property is set yet, so USD is accepted.
            assertTrue(currency.validate(usd, amount, null, manager));
            // with currency data, getIndex agrees with getValue
            System.setProperty(CURRENCY_FILE, write("ccy.txt", "CUUEUREuro 2\n"));
            ISO4217CurrencyAmountValidator.init();
            // The fixed codes come first (YLD is at 2), followed by the codes from the file (EUR
            // is at 3).
            assertEquals(Arrays.asList(2, 3), Arrays.asList(currency.getIndex("YLD"), currency.getIndex("EUR")));
        } finally {
            // Clearing the properties and calling init again keeps this file data from reaching
            // other tests.
            System.clearProperty(BIC_FILE);
            System.clearProperty(CURRENCY_FILE);
            ISO9362BICValidator.init();
            ISO4217CurrencyAmountValidator.init();
        }

        // F95a: option P (Qualifier, IdentifierCode) and option R (Qualifier, DataSourceScheme, ProprietaryCode)
        GenericStringDataType identifierCode = enumerated("IdentifierCode", "BANKDEFF", "BANKBEBB");
        GenericStringDataType proprietaryCode = enumerated("ProprietaryCode", "X1", "X2");
        Element p = new Element("P", 0, 1, type("F95aP", new ComplexDataType(), new Element("Qualifier", 1, 1,
            text("Qualifier"), m), new Element("IdentifierCode", 1, 1, identifierCode, m)), m);
        Element r = new Element("R", 0, 1, type("F95aR", new ComplexDataType(), new Element("Qualifier", 1, 1,
            text("Qualifier"), m), new Element("DataSourceScheme", 0, 1, text("DataSourceScheme"), m),
            new Element("ProprietaryCode", 1, 1, proprietaryCode, m)), m);
        SwiftFieldDataType f95a = (SwiftFieldDataType) type("F95a", new SwiftFieldDataType(), p, r);
        f95a.setQualifierFieldName("Qualifier");
        f95a.setDataSourceSchemeFieldName("DataSourceScheme");
        // For BUYR on option P, the Qualifier is restricted to BUYR and IdentifierCode to
        // BANKDEFF. On option R, ProprietaryCode is restricted to X1.
        f95a.addQualifiedRestrictions("BUYR", new DataComponent[] {p}, false, null, "Qualifier", new String[] {"BUYR"});
        f95a.addQualifiedRestrictions("BUYR", new DataComponent[] {p}, false, null, "IdentifierCode",
            new String[] {"BANKDEFF"});
        f95a.addQualifiedRestrictions("BUYR", new DataComponent[] {r}, true, null, "ProprietaryCode", new String[] {"X1"});
        Element f95aElement = new Element("F95a", 1, 1, f95a, m);
        ComplexDataObject buyerP = (ComplexDataObject) f95aElement.createObject();
        add(buyerP, "P").addElement("Qualifier", "BUYR");
        // The BUYR qualifier on P narrows IdentifierCode from two values to BANKDEFF.
        assertEquals("BANKDEFF", SwiftFieldDataType.getSpecificRestrictions(buyerP, identifierCode).toString());
        ComplexDataObject buyerR = (ComplexDataObject) f95aElement.createObject();
        ComplexDataObject optionR = add(buyerR, "R");
        optionR.addElement("Qualifier", "BUYR");
        optionR.addElement("DataSourceScheme", "XX");
        // Option R with scheme XX narrows ProprietaryCode to X1.
        assertEquals("X1", SwiftFieldDataType.getSpecificRestrictions(buyerR, proprietaryCode).toString());

        // a generated rule: scheme XX with ProprietaryCode X2 breaks the restriction
        ComplexDataType option = type("Option", new ComplexDataType(), new Element("DataSourceScheme", 0, 1,
            text("DataSourceScheme"), m), new Element("ProprietaryCode", 1, 1, text("ProprietaryCode"), m));
        // Generated rules see a field by qualifier, then by option, so BUYR is nested above R.
        Element field = new Element("F95a", 1, 1, type("F95aByQualifier", new SwiftFieldDataType(), new Element("BUYR",
            0, 1, type("Qual", new ComplexDataType(), new Element("R", 0, 1, option, m)), m)), m);
        ComplexDataObject byQualifier = (ComplexDataObject) field.createObject();
        ComplexDataObject codeR = add(add(byQualifier, "BUYR"), "R");
        codeR.addElement("DataSourceScheme", "XX");
        codeR.addElement("ProprietaryCode", "X2");
        // With scheme XX, X2 is outside the allowed X1.
        assertTrue(!new SchemeRestrictionRule().validate(byQualifier, field, null, manager));
    }

    /**
     * Declarations are added in argument order. The same instance is returned, so callers can pass
     * a subtype and cast the result.
     */
    private ComplexDataType type(String name, ComplexDataType t, Element... elements) {
        t.setName(name);
        t.setModel(m);
        for (Element e : elements) {
            t.addElementDecl(e);
        }
        return t;
    }

    private GenericStringDataType text(String name) {
        GenericStringDataType t = new GenericStringDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    /**
     * Each value also serves as its own entry name.
     */
    private GenericStringDataType enumerated(String name, String... values) {
        GenericStringDataType t = text(name);
        DefaultEnumeration e = new DefaultEnumeration();
        for (String v : values) {
            e.addEntry(v, v, null);
        }
        t.addValidator(e);
        return t;
    }

    /**
     * The child is created from the parent's own declaration and is returned so calls can be
     * chained.
     */
    private static ComplexDataObject add(ComplexDataObject parent, String name) {
        ComplexDataObject child = (ComplexDataObject) parent.getElementDecl(name).createObject();
        parent.addElement(name, child);
        return child;
    }

    /**
     * The file lives in the temporary folder, which the rule removes after the test. The returned
     * path is what the system property expects.
     */
    private String write(String name, String content) throws Exception {
        File f = dir.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        return f.getPath();
    }
}
