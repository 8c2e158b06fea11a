package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML Schema gYear type: <code>CCYY</code> with an optional zone, and a leading minus sign
 * for years before 1 AD. The year may have more than four digits.
 */
public class GYear
        extends DateTimeBase
{


    private static final Pattern GYEAR = Pattern.compile(YEAR + ZONE);

    private short _century;
    private short _year;


    /**
     * Construct a gYear, without zone.
     *
     * @param year the year; a negative year is before 1 AD
     */
    public GYear(int year) {
        // The sign is kept apart from the digits: -44 gives a negative sign, century 0 and year
        // 44, printed as -0044.
        setNegative(year < 0);
        _century = (short) (Math.abs(year) / 100);
        _year = (short) (Math.abs(year) % 100);
    }

    /**
     * Construct a gYear, without zone, from century and year of century.
     *
     * @param century the century, e.g. 20 for 2024
     * @param year the year of the century, e.g. 24 for 2024
     */
    public GYear(short century, short year) {
        // This constructor leaves the sign positive.
        _century = century;
        _year = year;
    }

    /**
     * Construct a gYear from its text, e.g. <code>2024</code>, <code>-0044</code> or
     * <code>2024Z</code>.
     *
     * @param str the text
     * @throws ParseException if the text is not a valid gYear
     */
    public GYear(String str)
            throws ParseException {
        Matcher m = match(GYEAR, str, "gYear");
        int year = parseYear(m.group(1), m.group(2), str);
        // 2024 splits into century 20 and year 24.
        _century = (short) (year / 100);
        _year = (short) (year % 100);
        parseZone(m.group(3), str);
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

    @Override
    void appendFields(StringBuilder sb) {
        appendYear(sb, _century, _year);
    }

    @Override
    long localMillis() {
        // -0044 starts on 1 January of astronomical year -43.
        return dayMillis(astronomicalYear(_century, _year, isNegative()), 1, 1);
    }

} //-- GYear
