package biz.c24.io.api.data;

import static biz.c24.io.api.data.ISOReferenceDataValidatorsTest.failures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.fpml.FpMLValidator;
import biz.c24.io.api.data.sepa.IdentifierOfCreditorValidator;
import biz.c24.io.api.data.sepa.IdentifierOfCreditorValidatorXT33;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reference-data validators and the FpML period checks on good input: small reference files named by the
 * system properties the validators read, and values a user would give.
 */
public class ReferenceDataOnGoodInputTest {

    /**
     * The properties are set by index below, so the order matters. All four are cleared after the
     * class.
     */
    private static final String[] PROPERTIES = {"biz.c24.io.api.data.ISO3166CountryCodeFileName",
        "biz.c24.io.api.data.ISO4217CurrencyCodeFileName", "biz.c24.io.api.data.ISO9362BICCodeFileName",
        "biz.c24.io.api.data.SEPARoutingDirectoryFileName"};

    /**
     * A class rule, so the folder exists before loadReferenceData writes into it and lasts through
     * every test.
     */
    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private final DataModel m = new DataModel();

    /**
     * Writes a reference file into the temporary folder and returns its path for a system
     * property.
     */
    private static String write(String name, String content) throws IOException {
        File f = new File(DIR.getRoot(), name);
        Writer w = new FileWriter(f);
        w.write(content);
        w.close();
        return f.getPath();
    }

    /** A BIC directory record: 855 characters and a line feed, "FI" first, the BIC at 3 and the subtype at 224. */
    private static String bicRecord(String bic, String subType) {
        // Fixed width: 855 spaces, then the fields, with "FI" at 0, the BIC at 3 to 13 and the
        // subtype at 224 to 227. The BIC needs at least 11 characters and the subtype 4, or
        // getChars throws.
        char[] record = new char[855];
        Arrays.fill(record, ' ');
        "FI".getChars(0, 2, record, 0);
        bic.getChars(0, 11, record, 3);
        subType.getChars(0, 4, record, 224);
        return new String(record) + "\n";
    }

    /** A SEPA routing directory row: tab-separated, the BIC in columns 3 and 4, adherence, ready date, channel. */
    private static String routingRow(String bic, String adherent, String channel) {
        // An 11-character BIC splits into its first eight characters, in column 3, and its last
        // three, in column 4. Counting from 0, adherence falls in column 10, the ready date in 11
        // and the channel in 12. The BIC needs at least eight characters.
        return "R\tX\tX\t" + bic.substring(0, 8) + "\t" + bic.substring(8) + "\tX\tX\tX\tX\tX\t" + adherent + "\t20000101\t"
            + channel + "\n";
    }

    /**
     * Each validator rereads the reference file its property names, so this runs after every
     * change to the properties.
     */
    private static void load() {
        ISO3166CountryValidator.init();
        ISO4217CurrencyAmountValidator.init();
        ISO9362BICValidator.init();
        ISO9362BICValidationRule.init();
    }

    @BeforeClass
    public static void loadReferenceData() throws IOException {
        // The country list is a classpath resource, not a temporary file.
        System.setProperty(PROPERTIES[0], "biz/c24/io/api/data/iso3166-countries.txt");
        System.setProperty(PROPERTIES[1], write("currencies.txt", "CUUGBPPound Sterling 2\nCUUJPYYen 0\n"));
        // the first record has a blank subtype
        System.setProperty(PROPERTIES[2], write("bic.txt", bicRecord("ACMEGB21XXX", "    ")
            + bicRecord("DEUTDEFFXXX", "BANK") + bicRecord("NWBKGB2LXXX", "CORP")));
        // The first line is a header, not a routing row.
        System.setProperty(PROPERTIES[3], write("sepa.txt", "TAG\tHEADER\n" + routingRow("AAAABBCCXXX", "P", "STEP2")
            + routingRow("DDDDEEFFXXX", "N", "NONE") + routingRow("GGGGHHIIXXX", "P", "TARGET2")));
        load();
    }

    @AfterClass
    public static void unloadReferenceData() {
        // Clearing the properties and reloading leaves the validators without these files for
        // later test classes in the same JVM.
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.clearProperty(PROPERTIES[i]);
        }
        load();
    }

    private GenericStringDataType field(Validator v) {
        GenericStringDataType t = new GenericStringDataType();
        t.setModel(m);
        t.addValidator(v);
        return t;
    }

    @Test
    public void isoValidatorsAndRoutingDirectoryAnswerForTheGivenValue() {
        ComplexDataType money = new ComplexDataType();
        money.setName("Money");
        money.setModel(m);
        // Money has string content and an optional Ccy attribute, which the currency validator
        // checks.
        money.setContentType((SimpleDataType) GenericStringDataType.getInstance());
        money.addAttrDecl(new Attribute("Ccy", 0, 1, GenericStringDataType.getInstance(), m));
        money.addValidator(new ISO4217CurrencyAttributeValidator());
        ComplexDataType payment = new ComplexDataType();
        payment.setName("Payment");
        payment.setModel(m);
        payment.addElementDecl(new Element("iban", 1, 1, field(new ISO13616IBANValidator()), m));
        payment.addElementDecl(new Element("money", 1, 1, money, m));
        ComplexDataObject doc = (ComplexDataObject) new Element("Payment", 1, 1, payment, m).createObject();
        // lower-case country and bank codes, as the IBAN pattern allows; an amount without its optional currency
        doc.addElement("iban", "gb29nwbk60161331926819");
        ComplexDataObject cash = (ComplexDataObject) payment.getElementDecl("money").createObject();
        cash.setContent("1500");
        doc.addElement("money", cash);
        // No failures: the lower-case IBAN is accepted, and an amount with no Ccy is not flagged.
        assertEquals(0, failures(doc).length);

        // DEUT's record has subtype BANK and NWBK's has CORP. Both validators read the same
        // directory file.
        assertTrue(ISO9362BICValidator.isBank("DEUTDEFFXXX"));
        assertFalse(ISO9362BICValidator.isBank("NWBKGB2LXXX"));
        assertTrue(ISO9362BICValidationRule.isBank("DEUTDEFFXXX"));
        assertFalse(ISO9362BICValidationRule.isBank("NWBKGB2LXXX"));

        // each BIC gets its own channel; a non-adherent one gets none and the caller goes on
        assertEquals("STEP2", StandardsUtils.returnRoutingChannel("AAAABBCCXXX"));
        // DDDD is not adherent ("N"), so its channel is the empty string rather than an error.
        assertEquals("", StandardsUtils.returnRoutingChannel("DDDDEEFFXXX"));
        assertTrue(StandardsUtils.getInstance().doesBicExist("GGGGHHIIXXX"));
        assertFalse(StandardsUtils.getInstance().doesBicExist("ZZZZZZZZXXX"));
    }

    /**
     * Parses an ISO date and moves it into the named zone.
     */
    private static ISO8601Date date(String iso, String zone) throws Exception {
        ISO8601Date d = new ISO8601Date(iso);
        d.adjustTimeZone(TimeZone.getTimeZone(zone));
        return d;
    }

    private ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    @Test
    public void fpmlPeriodsAndSepaCreditorIdentifiersPassGoodInput() throws Exception {
        // across a leap day, across a daylight saving change, and by days
        assertTrue(FpMLValidator.isPeriodMultiple(new ISO8601Date("2023-06-15"), new ISO8601Date("2024-06-15"), "Y", 1));
        // 2024-03-04 to 2024-04-01 is 28 days, two periods of two weeks, even though one day in
        // that span is 23 hours long in London.
        assertTrue(FpMLValidator.isPeriodMultiple(date("2024-03-04", "Europe/London"), date("2024-04-01", "Europe/London"), "W", 2));
        // Three days is not a multiple of two.
        assertFalse(FpMLValidator.isPeriodMultiple(new ISO8601Date("2024-01-01"), new ISO8601Date("2024-01-04"), "D", 2));
        // the same frequency in either order
        assertTrue(FpMLValidator.isFrequencyEquivalent("Y", 1, "M", 12));
        // One year equals twelve months, both as an equivalent frequency and as an integer
        // multiple.
        assertTrue(FpMLValidator.isIntegerMultiple("Y", 1, "M", 12));

        // a creditor identifier with a lower-case country code
        ComplexDataType mandate = type("Mandate");
        mandate.addElementDecl(new Element("CdtrId", 1, 1, field(new IdentifierOfCreditorValidator()), m));
        mandate.addElementDecl(new Element("XT33Id", 1, 1, field(new IdentifierOfCreditorValidatorXT33()), m));
        ComplexDataObject doc = (ComplexDataObject) new Element("Mandate", 1, 1, mandate, m).createObject();
        // The country code is lower case, and both validators accept it.
        doc.addElement("CdtrId", "de98zzz09999999999");
        doc.addElement("XT33Id", "de98zzz09999999999");
        assertEquals(0, failures(doc).length);
    }
}
