package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML Schema gYearMonth type: <code>CCYY-MM</code> with an optional zone, and a leading
 * minus sign for years before 1 AD. The year may have more than four digits.
 */
public class GYearMonth
        extends DateTimeBase
{


    private static final Pattern GYEARMONTH = Pattern.compile(YEAR + "-(\\d{2})" + ZONE);

    private short _century;
    private short _year;
    private short _month;


    /**
     * Construct a gYearMonth, without zone.
     *
     * @param year the year; a negative year is before 1 AD
     * @param month the month, 1 to 12
     */
    public GYearMonth(int year, int month) {
        // The sign is kept apart from the digits: -44 gives a negative sign, century 0 and year
        // 44.
        setNegative(year < 0);
        _century = (short) (Math.abs(year) / 100);
        _year = (short) (Math.abs(year) % 100);
        _month = (short) month;
    }

    /**
     * Construct a gYearMonth, without zone, from century, year of century and month.
     *
     * @param century the century, e.g. 20 for 2024
     * @param year the year of the century, e.g. 24 for 2024
     * @param month the month, 1 to 12
     */
    public GYearMonth(short century, short year, short month) {
        _century = century;
        _year = year;
        // The sign stays positive, and the fields are not range-checked.
        _month = month;
    }

    /**
     * Construct a gYearMonth from its text, e.g. <code>2024-03</code> or
     * <code>2024-03-05:00</code>.
     *
     * @param str the text
     * @throws ParseException if the text is not a valid gYearMonth
     */
    public GYearMonth(String str)
            throws ParseException {
        Matcher m = match(GYEARMONTH, str, "gYearMonth");
        int year = parseYear(m.group(1), m.group(2), str);
        _century = (short) (year / 100);
        _year = (short) (year % 100);
        // The month is checked against 1 to 12, independent of the year.
        _month = parseMonth(m.group(3), str);
        // In "2024-03-05:00" the month is 03 and the zone is -05:00. The pattern fixes the month
        // at two digits, so the trailing part can only be the zone.
        parseZone(m.group(4), str);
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

    @Override
    void appendFields(StringBuilder sb) {
        appendYear(sb, _century, _year);
        sb.append('-');
        appendPadded(sb, _month, 2);
    }

    @Override
    long localMillis() {
        // The value starts on the first day of its month in the astronomical year, so -0044-03
        // starts on 1 March of year -43.
        return dayMillis(astronomicalYear(_century, _year, isNegative()), _month, 1);
    }

} //-- GYearMonth
