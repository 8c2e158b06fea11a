package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.ValidationResultEnum;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ISO 3166, 4217, 9362 and 13616 validators, applied to a model as generated models do, against small
 * reference files named by the system properties they read.
 */
public class ISOReferenceDataValidatorsTest {

    /**
     * The first property names a classpath resource, and the other two name files in DIR. All
     * three are cleared after the class runs.
     */
    private static final String[] PROPERTIES = {"biz.c24.io.api.data.ISO3166CountryCodeFileName",
        "biz.c24.io.api.data.swift.CurrencyCodeFileName", "io.swift.biccode.filename"};

    /**
     * A class rule keeps the folder, and the files the properties point to, for the whole class.
     */
    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private final DataModel m = new DataModel();
    private final ComplexDataType payment = new ComplexDataType();
    private final ComplexDataType currencyAmount = new ComplexDataType();
    private final ComplexDataType money = new ComplexDataType();

    public ISOReferenceDataValidatorsTest() {
        currencyAmount.setName("CurrencyAmount");
        currencyAmount.setModel(m);
        currencyAmount.addElementDecl(new Element("Amount", 1, 1, GenericStringDataType.getInstance(), m));
        currencyAmount.addElementDecl(new Element("Currency", 1, 1, GenericStringDataType.getInstance(), m));
        // This validator checks the digits of Amount against the currency in Currency.
        currencyAmount.addValidator(new ISO4217CurrencyAmountValidator());
        money.setName("Money");
        money.setModel(m);
        // Money holds its amount as simple content. Its Ccy attribute is checked both as a
        // currency code and for the amount's digit count.
        money.setContentType((SimpleDataType) GenericStringDataType.getInstance());
        money.addAttrDecl(new Attribute("Ccy", 1, 1, GenericStringDataType.getInstance(), m));
        money.addValidator(new ISO4217CurrencyAttributeValidator());
        money.addValidator(new ISO4217CurrencyAmountAttributeValidator());
        payment.setName("Payment");
        payment.setModel(m);
        addField("country", new ISO3166CountryValidator());
        addField("country2", new ISO3166CountryValidationRule());
        addField("ccy", new ISO4217CurrencyValidator());
        addField("bic", new ISO9362BICValidator());
        addField("bic2", new ISO9362BICValidationRule());
        addField("iban", new ISO13616IBANValidator());
        payment.addElementDecl(new Element("amount", 0, 1, currencyAmount, m));
        payment.addElementDecl(new Element("money", 0, 1, money, m));
    }

    private void addField(String name, Validator v) {
        // Each field gets its own string type, so its validator applies only to that field and not
        // to every element that uses the shared generic string type.
        GenericStringDataType t = new GenericStringDataType();
        t.setModel(m);
        t.addValidator(v);
        payment.addElementDecl(new Element(name, 0, 1, t, m));
    }

    /** A payment whose every field is valid against the reference files. */
    private ComplexDataObject payment() {
        ComplexDataObject doc = (ComplexDataObject) new Element("Payment", 1, 1, payment, m).createObject();
        doc.addElement("country", "GB");
        doc.addElement("country2", "DE");
        doc.addElement("ccy", "JPY");
        doc.addElement("bic", "DEUTDEFFXXX");
        doc.addElement("bic2", "NWBKGB2L");
        doc.addElement("iban", "GB29NWBK60161331926819");
        ComplexDataObject amount = (ComplexDataObject) payment.getElementDecl("amount").createObject();
        // The comma is the decimal separator, so "12,34" has the 2 fraction digits GBP allows.
        amount.addElement("Amount", "12,34");
        amount.addElement("Currency", "GBP");
        doc.addElement("amount", amount);
        ComplexDataObject cash = (ComplexDataObject) payment.getElementDecl("money").createObject();
        // 1500 has no fraction, which JPY's 0 digits require.
        cash.setContent("1500");
        cash.setAttr("Ccy", "JPY");
        doc.addElement("money", cash);
        return doc;
    }

    /** Validate by events and return the failures, checking they agree with the result. */
    static ValidationEvent[] failures(ComplexDataObject doc) {
        ValidationManager manager = new ValidationManager();
        ValidationEventCollector events = new ValidationEventCollector();
        manager.addValidationListener(events);
        boolean valid = manager.validateByEvents(doc);
        // The collected failures are the assertion message, so a mismatch between the result and
        // the events shows what failed.
        assertEquals(events.toFailString(), valid, !events.hasFailEvents());
        return events.getFailEvents();
    }

    /** Exactly one rule failure, with the given error code (or none) and a message containing the given text. */
    static void assertOneFailure(ComplexDataObject doc, String errorCode, String text) {
        ValidationEvent[] failures = failures(doc);
        assertEquals(Arrays.asList(failures).toString(), 1, failures.length);
        assertSame(ValidationResultEnum.FAILED_RULE_ERROR, failures[0].getValidationResult());
        assertEquals(errorCode, failures[0].getErrorCode());
        assertTrue(failures[0].getMessage(), failures[0].getMessage().indexOf(text) >= 0);
    }

    private static File write(String name, String content) throws IOException {
        File f = new File(DIR.getRoot(), name);
        Writer w = new FileWriter(f);
        w.write(content);
        w.close();
        return f;
    }

    /** A BIC directory record: 855 characters and a line feed, "FI" first, the BIC at 3 and the subtype at 224. */
    private static String bicRecord(String bic, String subType) {
        // The fields are zero-based offsets. getChars needs an 11-character BIC and a 4-character
        // subtype; shorter strings throw StringIndexOutOfBoundsException.
        char[] record = new char[855];
        Arrays.fill(record, ' ');
        "FI".getChars(0, 2, record, 0);
        bic.getChars(0, 11, record, 3);
        subType.getChars(0, 4, record, 224);
        return new String(record) + "\n";
    }

    private static void load() {
        // Reference data is held statically and read from the current properties, so init must run
        // again after every change to them.
        ISO3166CountryValidator.init();
        ISO3166CountryValidationRule.init();
        ISO4217CurrencyAmountValidator.init();
        ISO4217CurrencyAmountAttributeValidator.init();
        ISO9362BICValidator.init();
        ISO9362BICValidationRule.init();
    }

    @Before
    public void loadReferenceData() throws IOException {
        // the country list is a classpath resource, the others are files; the currency and BIC files are named
        // by the second and third of the property names the validators try
        System.setProperty(PROPERTIES[0], "biz/c24/io/api/data/iso3166-countries.txt");
        System.setProperty(PROPERTIES[1], write("currencies.txt",
            "CUUGBPPound Sterling 2\nCUUJPYYen 0\nCUUEUREuro 2\n").getPath());
        System.setProperty(PROPERTIES[2], write("bic.txt", bicRecord("DEUTDEFFXXX", "BANK")
            + bicRecord("NWBKGB2LXXX", "BANK") + bicRecord("ACMEGB21XXX", "CORP")).getPath());
        load();
    }

    @AfterClass
    public static void unloadReferenceData() {
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.clearProperty(PROPERTIES[i]);
        }
        // Reloading with the properties cleared leaves the validators without this class's files
        // for whatever runs next.
        load();
    }

    @Test
    public void validPaymentPasses() {
        assertEquals(0, failures(payment()).length);
        assertTrue(ISO9362BICValidator.isBank("DEUTDEFFXXX"));
        assertTrue(!ISO9362BICValidationRule.isBank("ACMEGB21XXX"));
    }

    @Test
    public void unknownCountryFailsWithT73() {
        ComplexDataObject doc = payment();
        doc.setElement("country", 0, "XX");
        assertOneFailure(doc, "T73", "not a valid SWIFT Country Code");
        doc = payment();
        // The country check is case-sensitive, so "gb" fails although "GB" is listed.
        doc.setElement("country2", 0, "gb");
        assertOneFailure(doc, "T73", "not a valid SWIFT Country Code");
        assertEquals("United Kingdom", ISO3166CountryValidationRule.getCountryNames()[0]);
    }

    @Test
    public void unknownCurrencyFailsWithT52() {
        ComplexDataObject doc = payment();
        doc.setElement("ccy", 0, "XXX");
        assertOneFailure(doc, "T52", "not a valid SWIFT Currency Code");
        doc = payment();
        ((ComplexDataObject) doc.getElement("money")).setAttr("Ccy", "XXX");
        assertOneFailure(doc, "T52", "not a valid SWIFT Currency Code");

        // loaded through a fallback property name, the index is that of the code
        ISO4217CurrencyValidator currencies = new ISO4217CurrencyValidator();
        assertEquals(1, currencies.getIndex("JPY"));
        assertEquals(-1, currencies.getIndex("XXX"));
        assertEquals("Pound Sterling", currencies.getName(0));
    }

    @Test
    public void amountDigitsFollowTheCurrency() {
        ComplexDataObject doc = payment();
        ((ComplexDataObject) doc.getElement("amount")).setElement("Amount", 0, "12,345");
        // "12,345" has 3 fraction digits, but GBP allows 2. This failure carries no error code;
        // "C03" appears in the message instead.
        assertOneFailure(doc, null, "C03: Too many digits were specified for currency 'GBP', should be 2 not 3");
        doc = payment();
        ((ComplexDataObject) doc.getElement("money")).setContent("1500.5");
        assertOneFailure(doc, null, "Too many digits were specified for currency 'JPY', should be 0 not 1");
        doc = payment();
        ((ComplexDataObject) doc.getElement("money")).setAttr("Ccy", "EUR");
        ((ComplexDataObject) doc.getElement("money")).setContent("1500.5");
        assertEquals(0, failures(doc).length);
    }

    @Test
    public void unknownBicFails() {
        ComplexDataObject doc = payment();
        // The eight-character BIC matches the ACMEGB21XXX record, and BIC validation accepts it
        // despite its CORP subtype.
        doc.setElement("bic", 0, "ACMEGB21");
        assertEquals(0, failures(doc).length);
        doc.setElement("bic", 0, "DEUTDEFFABC");
        assertOneFailure(doc, null, "The value 'DEUTDEFFABC' is not a valid SWIFT BIC");
        doc = payment();
        doc.setElement("bic2", 0, "NWBKGB2");
        assertOneFailure(doc, null, "The value 'NWBKGB2' is not a valid SWIFT BIC");
    }

    @Test
    public void ibanChecksCountryAndChecksum() {
        ComplexDataObject doc = payment();
        // Changing the check digits from 29 to 28 fails only the modulo 97 test.
        doc.setElement("iban", 0, "GB28NWBK60161331926819");
        assertOneFailure(doc, null, "IBAN: The numeric value derived from the supplied IBAN fails modulo 97 checksum test");
        doc.setElement("iban", 0, "XX29NWBK60161331926819");
        assertOneFailure(doc, null, "do not constitute a valid country code");
        // Each shorter value trips an earlier check: "GB29NWBK" is under 12 characters, and "GB2"
        // does not even match the pattern.
        doc.setElement("iban", 0, "GB29NWBK");
        assertOneFailure(doc, null, "IBAN code must be at least 12 characters");
        doc.setElement("iban", 0, "GB2");
        assertOneFailure(doc, null, "The value must match pattern");
    }

    @Test
    public void withoutReferenceDataValuesPassWithAWarning() {
        // With the reference data unloaded, every code and digit count below passes without a
        // failure event.
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.clearProperty(PROPERTIES[i]);
        }
        load();
        ComplexDataObject doc = payment();
        doc.setElement("country", 0, "XX");
        doc.setElement("country2", 0, "XX");
        doc.setElement("ccy", 0, "XXX");
        doc.setElement("bic", 0, "XXXXXXXX");
        doc.setElement("bic2", 0, "XXXXXXXX");
        doc.setElement("iban", 0, "XX29NWBK60161331926819");
        ((ComplexDataObject) doc.getElement("amount")).setElement("Amount", 0, "1,2345");
        ((ComplexDataObject) doc.getElement("money")).setAttr("Ccy", "XXX");
        assertEquals(0, failures(doc).length);
        assertEquals(0, new ISO4217CurrencyValidator().getIndex("XXX"));
    }
}
