package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML Schema date type: <code>CCYY-MM-DD</code> with an optional zone (<code>Z</code> or
 * <code>+hh:mm</code>/<code>-hh:mm</code>), and a leading minus sign for years before 1 AD.
 * The year may have more than four digits.
 */
public class Date
        extends DateTimeBase
{


    private static final Pattern DATE = Pattern.compile(YEAR + "-(\\d{2})-(\\d{2})" + ZONE);

    private short _century;
    private short _year;
    private short _month;
    private short _day;


    /**
     * Construct a date from its fields, without zone. The fields are taken as they are.
     *
     * @param values century, year of century, month (1 to 12) and day of month
     */
    public Date(short[] values) {
        // The values are not range-checked: a month of 13 or a day of 40 is stored as given.
        if (values.length != 4) {
            throw new IllegalArgumentException("A date needs 4 values: century, year, month and day");
        }
        _century = values[0];
        _year = values[1];
        _month = values[2];
        _day = values[3];
    }

    /**
     * Construct a date from its ISO 8601 text, e.g. <code>2024-03-14</code>,
     * <code>2024-03-14Z</code>, <code>-0044-03-15+01:00</code>.
     *
     * @param str the text
     * @throws ParseException if the text is not a valid date
     */
    public Date(String str)
            throws ParseException {
        Matcher m = match(DATE, str, "date");
        int year = parseYear(m.group(1), m.group(2), str);
        // For 2024, the century is 20 and the year 24. For 12345, they are 123 and 45. The casts
        // keep the value only while the century fits a short, up to 32767.
        _century = (short) (year / 100);
        _year = (short) (year % 100);
        _month = parseMonth(m.group(3), str);
        // Parsed after the year and month, because the highest valid day depends on both, as with
        // 29 February.
        _day = parseDay(m.group(4), astronomicalYear(_century, _year, isNegative()), _month, str);
        // Group 5 is the optional zone. Groups 1 and 2 hold the year.
        parseZone(m.group(5), str);
    }

    /**
     * @return the century, e.g. 20 for 2024
     */
    public short getCentury() {
        return _century;
    }

    /**
     * @return the year of the century, e.g. 24 for 2024
     */
    public short getYear() {
        return _year;
    }

    /**
     * @return the month, 1 to 12
     */
    public short getMonth() {
        return _month;
    }

    /**
     * @return the day of the month
     */
    public short getDay() {
        return _day;
    }

    @Override
    void appendFields(StringBuilder sb) {
        // Month and day are zero-padded to two digits, so March is written "03".
        appendYear(sb, _century, _year);
        sb.append('-');
        appendPadded(sb, _month, 2);
        sb.append('-');
        appendPadded(sb, _day, 2);
    }

    @Override
    long localMillis() {
        // Built from the date fields alone, without applying the zone.
        return dayMillis(astronomicalYear(_century, _year, isNegative()), _month, _day);
    }

} //-- Date
