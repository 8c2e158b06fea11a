package biz.c24.io.api.data;

import static org.junit.Assert.*;

import biz.c24.io.api.ParserException;
import java.util.TimeZone;
import org.junit.Test;

public class ISO8601DataTypesTest {

    /**
     * Formatting a parsed value must return the exact input text, so zone, fraction digits, year
     * width and sign all have to survive the round trip.
     */
    private static void assertRoundTrip(DataType type, String... texts) throws ParserException {
        SimpleDataType t = (SimpleDataType) type;
        for (String text : texts) {
            assertEquals(text, t.formatObject(t.parseObject(text)));
        }
    }

    private static void assertRefused(DataType type, String... texts) {
        for (String text : texts) {
            try {
                ((SimpleDataType) type).parseObject(text);
                fail("accepted " + text);
            } catch (ParserException expected) {
            }
        }
    }

    @Test
    public void parsesAndPrintsEachLexicalForm() throws Exception {
        // 2024 is a leap year. Five-digit and negative years are allowed, and so is a date
        // carrying a zone.
        assertRoundTrip(ISO8601DateDataType.getInstance(), "2024-02-29", "2024-03-14Z", "-0044-03-15+01:00", "12345-01-02");
        assertRoundTrip(ISO8601TimeDataType.getInstance(), "13:05:07", "13:05:07.25Z", "00:00:00.001-05:00");
        assertRoundTrip(ISO8601DateTimeDataType.getInstance(), "2024-03-14T10:15:30.5+05:30", "1999-12-31T23:59:59");
        assertRoundTrip(ISO8601DurationDataType.getInstance(), "P1Y2M3DT4H5M6.5S", "-P10D", "PT0.25S", "PT0S");
        assertRoundTrip(ISO8601GDayDataType.getInstance(), "---01", "---31Z");
        assertRoundTrip(ISO8601GMonthDataType.getInstance(), "--12", "--03+14:00");
        assertRoundTrip(ISO8601GMonthDayDataType.getInstance(), "--02-29", "--12-25-10:00");
        assertRoundTrip(ISO8601GYearDataType.getInstance(), "2024", "-0001Z");
        assertRoundTrip(ISO8601GYearMonthDataType.getInstance(), "2024-03", "0999-12+00:30");
    }

    @Test
    public void keepsTheZone() throws Exception {
        ISO8601DateTime dt = new ISO8601DateTime("2024-03-14T10:15:30+05:30");
        // isUTC is true whenever a zone is present, even a non-zero one. The unzoned date below
        // reports false.
        assertTrue(dt.isUTC());
        assertEquals(5, dt.getZoneHour());
        assertEquals(30, dt.getZoneMinute());
        // +05:30 is 5.5 h = 19,800,000 ms. getZoneOffset gives it with the opposite sign from the
        // TimeZone raw offset.
        assertEquals(-19800000, dt.getZoneOffset());
        assertEquals(19800000, dt.getTimeZone().getRawOffset());
        // 10:15:30 at +05:30 is 04:45:30 UTC, so both values hold the same instant.
        assertEquals(new ISO8601DateTime("2024-03-14T04:45:30Z").toLong(), dt.toLong());

        ISO8601Time west = new ISO8601Time("10:00:00-01:00");
        assertTrue(west.isZoneNegative());
        // 10:00 at -01:00 is 11:00 UTC, and the times compare equal.
        assertEquals(new ISO8601Time("11:00:00Z"), west);

        // A zone set from a java.util.TimeZone is printed with the value; no zone prints none.
        assertEquals("1970-01-01T05:30:00+05:30", new ISO8601DateTime(0L, TimeZone.getTimeZone("GMT+05:30")).toString());
        ISO8601Date noZone = new ISO8601Date("2024-03-14");
        assertFalse(noZone.isUTC());
        // A date with a zone never equals the same date without one.
        assertNotEquals(new ISO8601Date("2024-03-14Z"), noZone);
    }

    @Test
    public void refusesBadValues() {
        // Refused in turn: a non-leap 29 February, month 13, 31 April, year zero, a leading zero
        // on a five-digit year, a two-digit year, a zone beyond 14:00 and a one-digit month.
        assertRefused(ISO8601DateDataType.getInstance(), "2023-02-29", "2024-13-01", "2024-04-31", "0000-01-01",
                "01234-01-01", "24-03-14", "2024-03-14+15:00", "2024-3-14");
        // Hour 24, minute 60 and a time missing its seconds are all refused.
        assertRefused(ISO8601TimeDataType.getInstance(), "24:00:00", "12:60:00", "12:00");
        // A duration needs at least one component, seconds need the T, and the P is required.
        assertRefused(ISO8601DurationDataType.getInstance(), "P", "PT", "P1S", "1Y", "P99999D");
        assertRefused(ISO8601GMonthDayDataType.getInstance(), "--02-30");
        // A gDay needs three leading dashes.
        assertRefused(ISO8601GDayDataType.getInstance(), "---32", "--01");
    }

    @Test
    public void comparesDurationsByLength() throws Exception {
        // Durations compare by length: a year equals 12 months and a day equals 24 hours. A month
        // is unequal to 30 days and sorts after it.
        assertEquals(new ISO8601Duration("P1Y"), new ISO8601Duration("P12M"));
        assertEquals(new ISO8601Duration("P1D"), new ISO8601Duration("PT24H"));
        assertNotEquals(new ISO8601Duration("P1M"), new ISO8601Duration("P30D"));
        assertTrue(new ISO8601Duration("P1M").compareTo(new ISO8601Duration("P30D")) > 0);
        // 1 day + 2 h + 0.5 s = 86,400,000 + 7,200,000 + 500 = 93,600,500 ms, negated by the sign.
        assertEquals(-93600500L, new ISO8601Duration("-P1DT2H0.5S").toLong());
        // Printing from milliseconds uses days and smaller units only, never years or months.
        assertEquals("P1DT2H0.5S", new ISO8601Duration(93600500L).toString());
    }
}
