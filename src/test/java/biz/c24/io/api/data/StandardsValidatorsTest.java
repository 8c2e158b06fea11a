package biz.c24.io.api.data;

import static biz.c24.io.api.data.ISOReferenceDataValidatorsTest.assertOneFailure;
import static biz.c24.io.api.data.ISOReferenceDataValidatorsTest.failures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.fpml.FpMLValidator;
import biz.c24.io.api.data.sepa.IdentifierOfCreditorValidator;
import biz.c24.io.api.data.sepa.IdentifierOfCreditorValidatorXT33;
import biz.c24.io.api.data.target2.TARGET2Validator;
import biz.c24.io.api.data.target2.ValueDateRule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SEPA, TARGET2 and FpML validators, applied to small models as generated models do (the SwapsWire
 * validators are run in XsltValidatorTest).
 */
public class StandardsValidatorsTest {

    /**
     * System properties naming the country list and the TARGET2 directory file.
     */
    private static final String COUNTRIES = "biz.c24.io.api.data.ISO3166CountryCodeFileName";
    private static final String TARGET2 = "biz.c24.io.api.data.target2.DirectoryFileName";

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private final DataModel m = new DataModel();

    /** A TARGET2 directory line: BIC, two more 11-character codes, 155 filler characters, flags, dates, type. */
    private static String target2Line(String bic, String change, String from, String till, String type) {
        // Fixed layout: BIC at 0 to 10, two 11-character codes up to 32, filler 33 to 187, "Y" at
        // 188, change flag at 189, valid-from 190 to 197, valid-till 198 to 205, type 206 to 207,
        // then 23 spaces. The BIC must have 11 characters, the dates 8 and the type 2, or every
        // later field shifts.
        char[] filler = new char[155];
        Arrays.fill(filler, '.');
        return bic + "ADDRESSEE01" + "ACCOUNTHOLD" + new String(filler) + "Y" + change + from + till + type
            + "                       \n";
    }

    @BeforeClass
    public static void loadReferenceData() throws IOException {
        // The XT33 check needs the country list.
        System.setProperty(COUNTRIES, "biz/c24/io/api/data/iso3166-countries.txt");
        ISO3166CountryValidator.init();
        File directory = new File(DIR.getRoot(), "target2.txt");
        Writer w = new FileWriter(directory);
        // Each line sets up one outcome: a current BIC of type 01, one whose validity ended in
        // 2001, one flagged D, and one of type 02.
        w.write(target2Line("BANKDEFFXXX", "A", "20000101", "20991231", "01"));
        w.write(target2Line("OLDBDEFFXXX", "A", "20000101", "20010101", "01"));
        w.write(target2Line("DELBDEFFXXX", "D", "20000101", "20991231", "05"));
        w.write(target2Line("PARTDEFFXXX", "A", "20000101", "20991231", "02"));
        w.close();
        System.setProperty(TARGET2, directory.getPath());
        // The entries are shared by all instances, as getCount on a fresh one shows. Clearing them
        // makes the next lookup read the file just written.
        new TARGET2Validator().getEntries().clear();
    }

    @AfterClass
    public static void unloadReferenceData() {
        System.clearProperty(COUNTRIES);
        System.clearProperty(TARGET2);
        ISO3166CountryValidator.init();
        // Cleared again so no later class sees this directory.
        new TARGET2Validator().getEntries().clear();
    }

    private ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    private GenericStringDataType field(Validator v) {
        GenericStringDataType t = new GenericStringDataType();
        t.setModel(m);
        t.addValidator(v);
        return t;
    }

    @Test
    public void creditorIdentifierChecksCountryAndChecksum() {
        ComplexDataType t = type("Mandate");
        t.addElementDecl(new Element("CdtrId", 1, 1, field(new IdentifierOfCreditorValidator()), m));
        t.addElementDecl(new Element("XT33Id", 1, 1, field(new IdentifierOfCreditorValidatorXT33()), m));
        ComplexDataObject doc = (ComplexDataObject) new Element("Mandate", 1, 1, t, m).createObject();
        doc.addElement("CdtrId", "DE98ZZZ09999999999");
        doc.addElement("XT33Id", "DE98ZZZ09999999999");
        assertEquals(0, failures(doc).length);

        // Check digits 97 instead of 98 fail the modulo 97 check.
        doc.setElement("CdtrId", 0, "DE97ZZZ09999999999");
        assertOneFailure(doc, null, "AT02: The numeric value derived from the supplied Identifier of Creditor fails modulo 97");
        // CdtrId is restored so that only XT33Id fails below.
        doc.setElement("CdtrId", 0, "DE98ZZZ09999999999");
        doc.setElement("XT33Id", 0, "XX98ZZZ09999999999");
        assertOneFailure(doc, null, "XT33_Id: The first two characters of the value do not constitute a valid country code");
        // "DE98" is too short for the pattern.
        doc.setElement("XT33Id", 0, "DE98");
        assertOneFailure(doc, null, "XT33_Id: The value must match pattern");
    }

    @Test
    public void target2DirectoryDecidesTheBic() {
        ComplexDataType t = type("Payment");
        t.addElementDecl(new Element("Receiver", 1, 1, field(new TARGET2Validator()), m));
        ComplexDataObject doc = (ComplexDataObject) new Element("Payment", 1, 1, t, m).createObject();
        // the logical terminal code, the ninth character, is not part of the directory BIC
        doc.addElement("Receiver", "BANKDEFFAXXX");
        // The ninth character 'A' is dropped, leaving BANKDEFFXXX, which the directory holds with
        // type 01 and validity through 2099.
        assertEquals(0, failures(doc).length);
        // All four lines were loaded.
        assertEquals(4, new TARGET2Validator().getCount());

        doc.setElement("Receiver", 0, "UNKNDEFFAXXX");
        assertOneFailure(doc, null, "BIC code not found in the TARGET2 Directory");
        // OLDB's validity ended with 20010101.
        doc.setElement("Receiver", 0, "OLDBDEFFAXXX");
        assertOneFailure(doc, null, "BIC code not date valid in the TARGET2 Directory");
        // PART is current, but its type is 02.
        doc.setElement("Receiver", 0, "PARTDEFFAXXX");
        assertOneFailure(doc, null, "BIC code does not have a status of \"01\"");
        // DELB carries change flag D.
        doc.setElement("Receiver", 0, "DELBDEFFAXXX");
        assertOneFailure(doc, null, "BIC code record has a status of Deleted");
        // an 8-character BIC has no logical terminal code to drop
        doc.setElement("Receiver", 0, "BANKDEFF");
        // Nothing is dropped from eight characters, and BANKDEFF alone is not in the directory.
        assertOneFailure(doc, null, "BIC code not found in the TARGET2 Directory");
    }

    /**
     * A line too short for the layout is skipped and loading goes on, so two of the three lines
     * are counted.
     */
    @Test
    public void target2DirectorySkipsALineItCannotRead() throws IOException {
        File directory = new File(DIR.getRoot(), "target2-bad-line.txt");
        Writer w = new FileWriter(directory);
        w.write(target2Line("BANKDEFFXXX", "A", "20000101", "20991231", "01"));
        w.write("not a directory line\n");
        w.write(target2Line("LATEDEFFXXX", "A", "20000101", "20991231", "01"));
        w.close();
        // The class-wide directory path is kept. It is restored in finally, with the entries
        // cleared, so later tests reload that directory.
        String loaded = System.getProperty(TARGET2);
        System.setProperty(TARGET2, directory.getPath());
        new TARGET2Validator().getEntries().clear();
        try {
            ComplexDataType t = type("Payment");
            t.addElementDecl(new Element("Receiver", 1, 1, field(new TARGET2Validator()), m));
            ComplexDataObject doc = (ComplexDataObject) new Element("Payment", 1, 1, t, m).createObject();
            // the BIC after the bad line is still in the directory
            doc.addElement("Receiver", "LATEDEFFAXXX");
            assertEquals(0, failures(doc).length);
            assertEquals(2, new TARGET2Validator().getCount());
        } finally {
            System.setProperty(TARGET2, loaded);
            new TARGET2Validator().getEntries().clear();
        }
    }

    @Test
    public void valueDateMustBeToday() throws Exception {
        // These element names form the path ValueDateRule follows from the message down to the
        // date.
        ComplexDataType a = type("A");
        a.addElementDecl(new Element("DateYYMMDD", 1, 1, GenericDateDataType.getInstance(), m));
        ComplexDataType field32a = type("Field32a");
        field32a.addElementDecl(new Element("A", 1, 1, a, m));
        ComplexDataType block4 = type("Block4");
        block4.addElementDecl(new Element("Field32aDatesAndAmounts", 1, 1, field32a, m));
        ComplexDataType message = type("MT103");
        message.addElementDecl(new Element("Block4", 1, 1, block4, m));
        message.addValidator(new ValueDateRule());

        // the rule's path starts from the message, whose children are the blocks
        ComplexDataObject doc = (ComplexDataObject) new Element("MT103", 1, 1, message, m).createObject();
        ComplexDataObject block = (ComplexDataObject) message.getElementDecl("Block4").createObject();
        doc.addElement("Block4", block);
        ComplexDataObject f = (ComplexDataObject) block4.getElementDecl("Field32aDatesAndAmounts").createObject();
        ComplexDataObject date = (ComplexDataObject) field32a.getElementDecl("A").createObject();
        date.addElement("DateYYMMDD", new Date());
        f.addElement("A", date);
        block.addElement("Field32aDatesAndAmounts", f);
        assertEquals(0, failures(doc).length);

        // 48 hours back rather than 24: after a 25-hour day, 24 hours back can still land on
        // today's date.
        date.setElement("DateYYMMDD", 0, new Date(System.currentTimeMillis() - 48L * 3600 * 1000));
        assertOneFailure(doc, null, "Value Date must be today's date");
    }

    @Test
    public void fpmlCalculationPeriodChecks() throws Exception {
        ComplexDataType date = type("IdentifiedDate");
        date.setContentType((SimpleDataType) ISO8601DateDataType.getInstance());
        ComplexDataType adjustable = type("AdjustableDate");
        adjustable.addElementDecl(new Element("unadjustedDate", 1, 1, date, m));
        ComplexDataType frequency = type("CalculationPeriodFrequency");
        frequency.addElementDecl(new Element("periodMultiplier", 1, 1, IntDataType.getInstance(), m));
        frequency.addElementDecl(new Element("period", 1, 1, GenericStringDataType.getInstance(), m));
        frequency.addElementDecl(new Element("rollConvention", 1, 1, GenericStringDataType.getInstance(), m));
        ComplexDataType dates = type("CalculationPeriodDates");
        dates.addElementDecl(new Element("effectiveDate", 1, 1, adjustable, m));
        dates.addElementDecl(new Element("terminationDate", 1, 1, adjustable, m));
        dates.addElementDecl(new Element("calculationPeriodFrequency", 1, 1, frequency, m));
        dates.addElementDecl(new Element("firstRegularPeriodStartDate", 0, 1, ISO8601DateDataType.getInstance(), m));
        dates.addElementDecl(new Element("lastRegularPeriodEndDate", 0, 1, ISO8601DateDataType.getInstance(), m));
        ComplexDataType cashflows = type("Cashflows");
        cashflows.addElementDecl(new Element("cashflowsMatchParameters", 1, 1, BooleanDataType.getInstance(), m));
        ComplexDataType stream = type("InterestRateStream");
        stream.addElementDecl(new Element("calculationPeriodDates", 1, 1, dates, m));
        stream.addElementDecl(new Element("cashflows", 0, 1, cashflows, m));

        ComplexDataObject swap = (ComplexDataObject) new Element("swapStream", 1, 1, stream, m).createObject();
        ComplexDataObject periods = (ComplexDataObject) stream.getElementDecl("calculationPeriodDates").createObject();
        // Effective 2020-01-15 to termination 2021-01-15 is 12 months. Every 3 months on the 15th
        // gives four regular periods, so 2020-07-15 is a period date and 2020-07-16 is not.
        periods.addElement("effectiveDate", adjustableDate(dates, "effectiveDate", "2020-01-15"));
        periods.addElement("terminationDate", adjustableDate(dates, "terminationDate", "2021-01-15"));
        ComplexDataObject every = (ComplexDataObject) dates.getElementDecl("calculationPeriodFrequency").createObject();
        every.addElement("periodMultiplier", new Integer(3));
        every.addElement("period", "M");
        every.addElement("rollConvention", "15");
        periods.addElement("calculationPeriodFrequency", every);
        swap.addElement("calculationPeriodDates", periods);

        // With no cashflows the stream counts as parametric. Below, cashflowsMatchParameters false
        // makes it not parametric, and true makes it parametric again.
        assertTrue(FpMLValidator.isParametric(swap));
        assertTrue(FpMLValidator.dividesRegularPeriod(periods));
        assertTrue(FpMLValidator.matchesUnadjustedCalcPeriodDates(swap, new ISO8601Date("2020-07-15")));
        assertFalse(FpMLValidator.matchesUnadjustedCalcPeriodDates(swap, new ISO8601Date("2020-07-16")));
        // the same quarterly walk over dates in a zone west of the machine's
        periods.setElement("effectiveDate", 0, adjustableDate(dates, "effectiveDate", "2020-01-15-12:00"));
        periods.setElement("terminationDate", 0, adjustableDate(dates, "terminationDate", "2021-01-15-12:00"));
        assertTrue(FpMLValidator.matchesUnadjustedCalcPeriodDates(swap, new ISO8601Date("2020-07-15-12:00")));
        // Five months does not divide the 12-month term.
        every.setElement("periodMultiplier", 0, new Integer(5));
        assertFalse(FpMLValidator.dividesRegularPeriod(periods));

        ComplexDataObject flows = (ComplexDataObject) stream.getElementDecl("cashflows").createObject();
        flows.addElement("cashflowsMatchParameters", Boolean.FALSE);
        swap.addElement("cashflows", flows);
        assertFalse(FpMLValidator.isParametric(swap));
        flows.setElement("cashflowsMatchParameters", 0, Boolean.TRUE);
        assertTrue(FpMLValidator.isParametric(swap));
    }

    /**
     * Builds an AdjustableDate that holds the date as the content of its unadjustedDate.
     */
    private static ComplexDataObject adjustableDate(ComplexDataType dates, String name, String date) throws Exception {
        ComplexDataObject adjustable = (ComplexDataObject) dates.getElementDecl(name).createObject();
        ComplexDataObject unadjusted = (ComplexDataObject) adjustable.getElementDecl("unadjustedDate").createObject();
        unadjusted.setContent(new ISO8601Date(date));
        adjustable.addElement("unadjustedDate", unadjusted);
        return adjustable;
    }
}
