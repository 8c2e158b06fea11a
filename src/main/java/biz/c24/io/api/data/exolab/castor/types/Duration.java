package biz.c24.io.api.data.exolab.castor.types;

import java.io.Serializable;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML Schema duration type: <code>PnYnMnDTnHnMnS</code>, with a leading minus sign for a
 * negative duration. Seconds may have a fraction, kept to the millisecond. The fields are kept
 * as given; each must fit a short.
 * <p>
 * Years and months have no fixed length. Where a length in milliseconds is needed
 * ({@link #toLong()}, {@link #compareTo(Duration)}) a month counts as an average Gregorian month,
 * a twelfth of 365.2425 days. Two durations are equal when they have the same total of months
 * and the same total of days and time, so <code>P1Y</code> equals <code>P12M</code> and
 * <code>P1D</code> equals <code>PT24H</code>, but <code>P1M</code> never equals a number of
 * days.
 */
public class Duration
        implements Serializable
{


    /**
     * Every part is optional in the pattern, so the constructor refuses an empty "P". Group 5 is
     * the whole T part.
     */
    private static final Pattern DURATION = Pattern.compile(
            "(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.(\\d+))?S)?)?");

    private static final long MS_PER_SECOND = 1000L;
    private static final long MS_PER_MINUTE = 60L * MS_PER_SECOND;
    private static final long MS_PER_HOUR = 60L * MS_PER_MINUTE;
    private static final long MS_PER_DAY = 24L * MS_PER_HOUR;

    /**
     * A twelfth of 365.2425 days.
     */
    private static final long MS_PER_MONTH = MS_PER_DAY * 3652425L / 120000L;

    private boolean _negative = false;
    private short _year;
    private short _month;
    private short _day;
    private short _hour;
    private short _minute;
    private short _second;
    private short _milli;


    /**
     * Construct a duration of the length given, in days, hours, minutes, seconds and
     * milliseconds.
     *
     * @param ms the length in milliseconds; negative for a negative duration
     * @throws IllegalArgumentException if the days do not fit a short
     */
    public Duration(long ms) {
        // Division truncates toward zero. -90000000 ms gives -1 day, and the rest has 3600000
        // taken as its absolute value, so the result is a negative P1DT1H. The fields are never
        // negative; the sign is held apart.
        long days = ms / MS_PER_DAY;
        // Checked before any field is set.
        if (Math.abs(days) > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Duration of " + ms + " ms has too many days");
        }
        _negative = (ms < 0);
        long rest = Math.abs(ms % MS_PER_DAY);
        _day = (short) Math.abs(days);
        _hour = (short) (rest / MS_PER_HOUR);
        _minute = (short) ((rest / MS_PER_MINUTE) % 60);
        _second = (short) ((rest / MS_PER_SECOND) % 60);
        _milli = (short) (rest % MS_PER_SECOND);
    }

    /**
     * Construct a duration from its ISO 8601 text, e.g. <code>P1Y2M3DT4H5M6.5S</code>,
     * <code>-P10D</code> or <code>PT0.25S</code>.
     *
     * @param str the text
     * @throws ParseException if the text is not a valid duration
     */
    public Duration(String str)
            throws ParseException {
        Matcher m = DateTimeBase.match(DURATION, str, "duration");
        // "P", "PT" and "P1DT" are refused: a T needs at least one time field.
        boolean noDate = m.group(2) == null && m.group(3) == null && m.group(4) == null;
        boolean noTime = m.group(6) == null && m.group(7) == null && m.group(8) == null;
        if ((noDate && noTime) || (m.group(5) != null && noTime)) {
            throw new ParseException("'" + str + "' is not a valid duration", 0);
        }
        _negative = (m.group(1) != null);
        _year = parseField(m.group(2), str);
        _month = parseField(m.group(3), str);
        _day = parseField(m.group(4), str);
        _hour = parseField(m.group(6), str);
        _minute = parseField(m.group(7), str);
        _second = parseField(m.group(8), str);
        // Digits of the fraction past the third are dropped.
        _milli = DateTimeBase.parseMillis(m.group(9));
    }

    /**
     * Reads one field, 0 when absent.
     */
    private static short parseField(String digits, String str)
            throws ParseException {
        if (digits == null) {
            return 0;
        }
        // The length test comes first, so parseInt never overflows. 99999 is refused because it is
        // larger than 32767.
        if (digits.length() > 5 || Integer.parseInt(digits) > Short.MAX_VALUE) {
            throw new ParseException("Value " + digits + " too large in duration '" + str + "'", 0);
        }
        return Short.parseShort(digits);
    }

    public short getYear() {
        return _year;
    }

    public short getMonth() {
        return _month;
    }

    public short getDay() {
        return _day;
    }

    public short getHour() {
        return _hour;
    }

    public short getMinute() {
        return _minute;
    }

    public short getSeconds() {
        return _second;
    }

    public short getMilli() {
        return _milli;
    }

    /**
     * Is this a negative duration?
     *
     * @return <code>true</code> if the duration was given with a leading minus sign
     */
    public boolean isNegative() {
        return _negative;
    }

    /**
     * Gives the length of this duration in milliseconds, counting each month as an average
     * Gregorian month.
     *
     * @return the length, negative for a negative duration
     */
    public long toLong() {
        // P1M gives 2629746000, and P1D gives 86400000.
        long ms = totalMonths() * MS_PER_MONTH + dayTimeMillis();
        return _negative ? -ms : ms;
    }

    /**
     * The years and months, in months, without sign.
     */
    private long totalMonths() {
        return _year * 12L + _month;
    }

    /**
     * The days and time, in milliseconds, without sign.
     */
    private long dayTimeMillis() {
        // The constants are long, so even 32767 days cannot overflow.
        return _day * MS_PER_DAY + _hour * MS_PER_HOUR + _minute * MS_PER_MINUTE
                + _second * MS_PER_SECOND + _milli;
    }

    /**
     * Compares by length ({@link #toLong()}); durations of the same length but different
     * months are ordered by their months.
     *
     * @param other the duration to compare to
     * @return &lt; 0, 0 or &gt; 0
     */
    public int compareTo(Duration other) {
        int comp = Long.compare(toLong(), other.toLong());
        if (comp == 0) {
            // toLong() is the sign applied to months * MS_PER_MONTH + days and time. A tie on both
            // means the signed day-time totals match too, so compareTo gives 0 exactly when equals
            // is true.
            comp = Long.compare(signed(totalMonths()), other.signed(other.totalMonths()));
        }
        return comp;
    }

    private long signed(long value) {
        return _negative ? -value : value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Duration)) {
            return false;
        }
        Duration other = (Duration) obj;
        // Zero totals lose their sign, so -PT0S equals PT0S.
        return signed(totalMonths()) == other.signed(other.totalMonths())
                && signed(dayTimeMillis()) == other.signed(other.dayTimeMillis());
    }

    @Override
    public int hashCode() {
        // Uses the same signed totals as equals.
        long h = signed(totalMonths()) * 31 + signed(dayTimeMillis());
        return (int) (h ^ (h >>> 32));
    }

    /**
     * Gives the ISO 8601 text of this duration. Zero fields are left out; a zero duration is
     * <code>PT0S</code>.
     */
    @Override
    public String toString() {
        // A zero duration prints as PT0S whatever its sign.
        if (totalMonths() == 0 && dayTimeMillis() == 0) {
            return "PT0S";
        }
        StringBuilder sb = new StringBuilder();
        if (_negative) {
            sb.append('-');
        }
        sb.append('P');
        appendField(sb, _year, 'Y');
        appendField(sb, _month, 'M');
        appendField(sb, _day, 'D');
        // The T is printed only when a time field is non-zero.
        if (_hour != 0 || _minute != 0 || _second != 0 || _milli != 0) {
            sb.append('T');
            appendField(sb, _hour, 'H');
            appendField(sb, _minute, 'M');
            if (_second != 0 || _milli != 0) {
                // Seconds are printed even when 0 if there are milliseconds, as in PT0.5S.
                sb.append(_second);
                DateTimeBase.appendMillis(sb, _milli);
                sb.append('S');
            }
        }
        return sb.toString();
    }

    private static void appendField(StringBuilder sb, short value, char designator) {
        if (value != 0) {
            sb.append(value).append(designator);
        }
    }

} //-- Duration
