package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML Schema time type: <code>hh:mm:ss</code> with optional fractional seconds and an
 * optional zone (<code>Z</code> or <code>+hh:mm</code>/<code>-hh:mm</code>). Fractional seconds
 * are kept to the millisecond.
 */
public class Time
        extends DateTimeBase
{


    /**
     * Groups 1 to 3 are hour, minute and second, group 4 the fraction digits without the dot, and
     * group 5 the zone text.
     */
    private static final Pattern TIME = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?" + ZONE);

    private short _hour;
    private short _minute;
    private short _second;
    private short _milli;


    /**
     * Construct a time, without zone, from the milliseconds since midnight.
     *
     * @param msOfDay the milliseconds since midnight, 0 up to (not including) one day
     */
    public Time(long msOfDay) {
        // The upper bound is excluded, so this constructor never produces 24:00:00.
        if (msOfDay < 0 || msOfDay >= MS_PER_DAY) {
            throw new IllegalArgumentException("Not a time of day: " + msOfDay + " ms");
        }
        // For example, 45,907,250 ms gives 12 h, 45 min, 7 s and 250 ms.
        _hour = (short) (msOfDay / (60 * 60 * 1000));
        _minute = (short) ((msOfDay / (60 * 1000)) % 60);
        _second = (short) ((msOfDay / 1000) % 60);
        _milli = (short) (msOfDay % 1000);
    }

    /**
     * Construct a time from its fields, without zone. The fields are taken as they are.
     *
     * @param values hour, minute, second and millisecond
     */
    public Time(short[] values) {
        // Only the length is checked. No field is range-checked, so an hour of 25 is kept and
        // printed as given.
        if (values.length != 4) {
            throw new IllegalArgumentException("A time needs 4 values: hour, minute, second and millisecond");
        }
        _hour = values[0];
        _minute = values[1];
        _second = values[2];
        _milli = values[3];
    }

    /**
     * Construct a time from its ISO 8601 text, e.g. <code>13:05:07</code>,
     * <code>13:05:07.25Z</code>, <code>13:05:07-05:00</code>.
     *
     * @param str the text
     * @throws ParseException if the text is not a valid time
     */
    public Time(String str)
            throws ParseException {
        Matcher m = match(TIME, str, "time");
        _hour = (short) parseInRange(m.group(1), 0, 23, "hour", str);
        _minute = (short) parseInRange(m.group(2), 0, 59, "minute", str);
        _second = (short) parseInRange(m.group(3), 0, 59, "second", str);
        _milli = parseMillis(m.group(4));
        parseZone(m.group(5), str);
    }

    /**
     * @return the hour, 0 to 23
     */
    public short getHour() {
        return _hour;
    }

    /**
     * @return the minute, 0 to 59
     */
    public short getMinute() {
        return _minute;
    }

    /**
     * @return the whole seconds, 0 to 59
     */
    public short getSeconds() {
        return _second;
    }

    /**
     * @return the milliseconds, 0 to 999
     */
    public short getMilli() {
        return _milli;
    }

    @Override
    void appendFields(StringBuilder sb) {
        appendPadded(sb, _hour, 2);
        sb.append(':');
        appendPadded(sb, _minute, 2);
        sb.append(':');
        appendPadded(sb, _second, 2);
        appendMillis(sb, _milli);
    }

    @Override
    long localMillis() {
        // This is the inverse of the milliseconds constructor: 12:45:07.250 gives ((12 * 60 + 45)
        // * 60 + 7) * 1000 + 250 = 45,907,250. The zone is not applied.
        return ((_hour * 60L + _minute) * 60L + _second) * 1000L + _milli;
    }

} //-- Time
