package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML Schema gDay type, a day that recurs every month: <code>---DD</code> with an optional
 * zone.
 */
public class GDay
        extends DateTimeBase
{


    private static final Pattern GDAY = Pattern.compile("---(\\d{2})" + ZONE);

    private short _day;


    /**
     * Construct a gDay, without zone. The day is taken as it is.
     *
     * @param day the day of the month
     */
    public GDay(int day) {
        // No range check is made here.
        _day = (short) day;
    }

    /**
     * Construct a gDay from its text, e.g. <code>---14</code> or <code>---14Z</code>.
     *
     * @param str the text
     * @throws ParseException if the text is not a valid gDay
     */
    public GDay(String str)
            throws ParseException {
        Matcher m = match(GDAY, str, "gDay");
        // With no month known, any day from 01 to 31 is accepted.
        _day = (short) parseInRange(m.group(1), 1, 31, "day", str);
        parseZone(m.group(2), str);
    }

    /**
     * @return the day of the month
     */
    public short getDay() {
        return _day;
    }

    @Override
    void appendFields(StringBuilder sb) {
        sb.append("---");
        appendPadded(sb, _day, 2);
    }

    /**
     * The day is placed in January of the reference year.
     */
    @Override
    long localMillis() {
        // January has 31 days, so every day accepted by the parser stays in January, and values
        // order by day.
        return dayMillis(REFERENCE_YEAR, 1, _day);
    }

} //-- GDay
