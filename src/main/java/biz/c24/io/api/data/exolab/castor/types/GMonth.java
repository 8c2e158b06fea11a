package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML Schema gMonth type, a month that recurs every year: <code>--MM</code> with an
 * optional zone. The older form <code>--MM--</code> is read too; the short form is printed.
 */
public class GMonth
        extends DateTimeBase
{


    /**
     * The optional "--" lets the older form --MM-- match too. Its zone is group 2 in both forms.
     */
    private static final Pattern GMONTH = Pattern.compile("--(\\d{2})(?:--)?" + ZONE);

    private short _month;


    /**
     * Construct a gMonth, without zone. The month is taken as it is.
     *
     * @param month the month, 1 to 12
     */
    public GMonth(int month) {
        _month = (short) month;
    }

    /**
     * Construct a gMonth from its text, e.g. <code>--03</code> or <code>--03+01:00</code>.
     *
     * @param str the text
     * @throws ParseException if the text is not a valid gMonth
     */
    public GMonth(String str)
            throws ParseException {
        Matcher m = match(GMONTH, str, "gMonth");
        _month = parseMonth(m.group(1), str);
        parseZone(m.group(2), str);
    }

    /**
     * @return the month, 1 to 12
     */
    public short getMonth() {
        return _month;
    }

    @Override
    void appendFields(StringBuilder sb) {
        sb.append("--");
        appendPadded(sb, _month, 2);
    }

    /**
     * The month is placed in the reference year.
     */
    @Override
    long localMillis() {
        // Each month starts on its first day in 1972, so values order by month number.
        return dayMillis(REFERENCE_YEAR, _month, 1);
    }

} //-- GMonth
