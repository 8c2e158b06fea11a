package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML Schema gMonthDay type, a day that recurs every year: <code>--MM-DD</code> with an
 * optional zone. The 29th of February is allowed.
 */
public class GMonthDay
        extends DateTimeBase
{


    private static final Pattern GMONTHDAY = Pattern.compile("--(\\d{2})-(\\d{2})" + ZONE);

    private short _month;
    private short _day;


    /**
     * Construct a gMonthDay, without zone. The fields are taken as they are.
     *
     * @param month the month, 1 to 12
     * @param day the day of the month
     */
    public GMonthDay(int month, int day) {
        _month = (short) month;
        _day = (short) day;
    }

    /**
     * Construct a gMonthDay from its text, e.g. <code>--03-14</code> or <code>--02-29Z</code>.
     *
     * @param str the text
     * @throws ParseException if the text is not a valid gMonthDay
     */
    public GMonthDay(String str)
            throws ParseException {
        Matcher m = match(GMONTHDAY, str, "gMonthDay");
        _month = parseMonth(m.group(1), str);
        // NO_YEAR makes --02-29 valid.
        _day = parseDay(m.group(2), NO_YEAR, _month, str);
        parseZone(m.group(3), str);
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
        sb.append("--");
        appendPadded(sb, _month, 2);
        sb.append('-');
        appendPadded(sb, _day, 2);
    }

    /**
     * The day is placed in the reference year, a leap year.
     */
    @Override
    long localMillis() {
        // 1972 is a leap year, so --02-29 stays on 29 February instead of rolling over to 1 March.
        return dayMillis(REFERENCE_YEAR, _month, _day);
    }

} //-- GMonthDay
