package biz.c24.io.api.data.exolab.castor.types;

import java.io.Serializable;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the XML Schema date and time types (date, time, gYear, gYearMonth, gMonth,
 * gMonthDay, gDay). It holds the sign of the year and the optional time zone, and orders and
 * compares values by the instant they start at.
 * <p>
 * The zone is kept as an offset east of UTC. {@link #getZoneOffset()} gives it in milliseconds
 * with the sign inverted, the way java.util.TimeZone is fed by its callers: <code>+05:30</code>
 * gives -19800000. {@link #isUTC()} tells whether a zone is present at all.
 */
public abstract class DateTimeBase
        implements Serializable
{


    /**
     * Regular expression of the year: an optional minus sign and at least four digits.
     */
    static final String YEAR = "(-)?(\\d{4,})";

    /**
     * Regular expression of the optional zone: Z, or a sign with hours and minutes.
     */
    static final String ZONE = "(Z|[+-]\\d{2}:\\d{2})?";

    /**
     * Month lengths used where no year is known; February may have 29 days.
     */
    private static final int[] MAX_DAYS = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * The leap year used to place values that have no year of their own.
     */
    static final int REFERENCE_YEAR = 1972;

    /**
     * Stands for the year of a value that has none, when checking its day.
     */
    static final int NO_YEAR = Integer.MIN_VALUE;

    /**
     * MS_PER_DAY is a long, so products with it are done in long arithmetic: 24 * 3600000 =
     * 86400000 per day.
     */
    private static final int MS_PER_MINUTE = 60 * 1000;
    private static final int MS_PER_HOUR = 60 * MS_PER_MINUTE;
    static final long MS_PER_DAY = 24L * MS_PER_HOUR;

    /**
     * True when the year is before 1 AD.
     */
    private boolean _negative = false;

    /**
     * True when a time zone is present.
     */
    private boolean _utc = false;

    /**
     * The zone offset in milliseconds, positive east of UTC.
     */
    private int _zoneMillis = 0;


    /**
     * Is the year of this value before 1 AD?
     *
     * @return <code>true</code> if the value was given with a leading minus sign
     */
    public boolean isNegative() {
        return _negative;
    }

    void setNegative(boolean negative) {
        _negative = negative;
    }

    /**
     * Is a time zone present? The name is historical: an offset other than zero may be present
     * too.
     *
     * @return <code>true</code> if this value carries a zone
     */
    public boolean isUTC() {
        return _utc;
    }

    /**
     * Marks the zone as present or absent. Marking it absent also resets the offset to zero.
     *
     * @param utc <code>true</code> if a zone is present
     */
    public void setUTC(boolean utc) {
        _utc = utc;
        // Resetting the offset makes getZoneOffset() give 0 whenever no zone is present, as its
        // contract says.
        if (!utc) {
            _zoneMillis = 0;
        }
    }

    /**
     * Gets the zone offset in milliseconds, with the sign inverted relative to
     * java.util.TimeZone: a zone west of UTC is positive, <code>+05:30</code> gives -19800000.
     *
     * @return the inverted zone offset, 0 when no zone is present
     */
    public int getZoneOffset() {
        // Stored east-positive, returned west-positive: +05:30 is held as 19800000 and returned as
        // -19800000.
        return -_zoneMillis;
    }

    /**
     * Sets the zone offset in the form {@link #getZoneOffset()} returns it, and marks the zone
     * as present.
     *
     * @param zoneOffset the offset in milliseconds, west of UTC positive
     */
    public void setZoneOffset(int zoneOffset) {
        // The zone is marked present even for 0, so such a value prints with Z.
        _zoneMillis = -zoneOffset;
        _utc = true;
    }

    /**
     * Sets the zone offset from the raw and daylight saving offsets of a java.util.Calendar
     * (milliseconds, east of UTC positive), and marks the zone as present.
     *
     * @param zoneOffset the raw offset, as Calendar.ZONE_OFFSET
     * @param dstOffset the daylight saving offset, as Calendar.DST_OFFSET
     */
    public void setZoneOffset(int zoneOffset, int dstOffset) {
        // Raw and daylight offsets add up: 3600000 + 3600000 = 7200000, printed as +02:00.
        _zoneMillis = zoneOffset + dstOffset;
        _utc = true;
    }

    /**
     * Gets the hours of the zone offset, without sign.
     *
     * @return the hours of the offset
     */
    public short getZoneHour() {
        // 19800000 / 3600000 = 5 hours; the sign is given by isZoneNegative().
        return (short) (Math.abs(_zoneMillis) / MS_PER_HOUR);
    }

    /**
     * Gets the minutes of the zone offset, without sign.
     *
     * @return the minutes of the offset
     */
    public short getZoneMinute() {
        // 19800000 / 60000 = 330 minutes, and 330 % 60 = 30.
        return (short) ((Math.abs(_zoneMillis) / MS_PER_MINUTE) % 60);
    }

    /**
     * Is the zone west of UTC?
     *
     * @return <code>true</code> if the offset is negative
     */
    public boolean isZoneNegative() {
        return _zoneMillis < 0;
    }

    /**
     * Compares this value to another value of the same class by the instant each starts at,
     * zones taken into account. A value without a zone is placed as if it were in UTC, and sorts
     * before an equal one with a zone.
     *
     * @param other the value to compare to
     * @return &lt; 0, 0 or &gt; 0
     * @throws ClassCastException if other is not of the same class
     */
    public int compareTo(DateTimeBase other) {
        // Only the exact class is accepted, so a GDay never compares to a GMonth, even though both
        // place their instants in the same reference year.
        if (other.getClass() != getClass()) {
            throw new ClassCastException(other.getClass().getName() + " is not a " + getClass().getName());
        }
        // Values are ordered by their instant in UTC, not by their fields as written.
        int comp = Long.compare(normalisedMillis(), other.normalisedMillis());
        if (comp == 0) {
            // false sorts before true, so a value without a zone comes first. compareTo gives 0
            // only when equals is true, because equals also needs the same zone flag.
            comp = Boolean.compare(_utc, other._utc);
        }
        return comp;
    }

    /**
     * Two values are equal when they are of the same class, both have a zone or both have none,
     * and they start at the same instant; so <code>10:00:00+01:00</code> equals
     * <code>09:00:00Z</code>.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DateTimeBase other = (DateTimeBase) obj;
        // Both the zone flag and the UTC instant must match, the same inputs hashCode uses.
        return _utc == other._utc && normalisedMillis() == other.normalisedMillis();
    }

    @Override
    public int hashCode() {
        long millis = normalisedMillis();
        // Equal values have the same instant and the same flag, so they get the same hash.
        return (int) (millis ^ (millis >>> 32)) + (_utc ? 1 : 0);
    }

    /**
     * Gives the ISO 8601 text of this value, with its zone if one is present.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendFields(sb);
        if (_utc) {
            // Any zero offset is printed as Z, so +00:00 and -00:00 read back as Z.
            if (_zoneMillis == 0) {
                sb.append('Z');
            }
            else {
                // The hours and minutes are printed unsigned; the single sign comes from the
                // offset.
                sb.append(isZoneNegative() ? '-' : '+');
                appendPadded(sb, getZoneHour(), 2);
                sb.append(':');
                appendPadded(sb, getZoneMinute(), 2);
            }
        }
        return sb.toString();
    }

    /**
     * Appends the fields of this value, without the zone, in their ISO 8601 form.
     *
     * @param sb the buffer to append to
     */
    abstract void appendFields(StringBuilder sb);

    /**
     * Gives the start of this value in milliseconds since 1970-01-01, reading the fields as UTC.
     *
     * @return the local start of this value
     */
    abstract long localMillis();

    /**
     * The start of this value in UTC: the zone offset is taken off when a zone is present.
     */
    private long normalisedMillis() {
        // Example: 10:00+01:00 is 36000000 locally, minus 3600000, giving 32400000, the same as
        // 09:00Z.
        return localMillis() - (_utc ? _zoneMillis : 0);
    }

    //--------------------------------------------------------------------
    // Helpers for the subclasses: parsing and printing of the shared parts
    //--------------------------------------------------------------------

    /**
     * Matches the whole text against the lexical form of a type.
     *
     * @param pattern the lexical form
     * @param str the text
     * @param typeName the type named in the error message
     * @return the successful matcher
     * @throws ParseException if the text is null or does not match
     */
    static Matcher match(Pattern pattern, String str, String typeName)
            throws ParseException {
        // Checked first, because Pattern.matcher cannot be given null.
        if (str == null) {
            throw new ParseException("No " + typeName + " given", 0);
        }
        Matcher m = pattern.matcher(str);
        // matches() needs the whole text to fit, not just a prefix.
        if (!m.matches()) {
            throw new ParseException("'" + str + "' is not a valid " + typeName, 0);
        }
        return m;
    }

    /**
     * Reads the sign and digits of a year. Year 0000 is refused, as are leading zeros beyond
     * four digits, and years too large for a short century.
     *
     * @param sign the matched minus sign, or null
     * @param digits the matched digits
     * @param str the whole text, for the error message
     * @return the year, without sign (the sign is stored as {@link #isNegative()})
     * @throws ParseException if the year is not allowed
     */
    int parseYear(String sign, String digits, String str)
            throws ParseException {
        // "0044" is accepted, while "02024" is refused.
        if (digits.length() > 4 && digits.charAt(0) == '0') {
            throw new ParseException("Leading zero in year of '" + str + "'", 0);
        }
        // The pattern allows any number of digits. The length test comes first, so parseInt never
        // sees more than 7 digits. The century must fit a short, so 3276799 is the largest year;
        // 3276800 / 100 = 32768 is refused.
        if (digits.length() > 7 || Integer.parseInt(digits) / 100 > Short.MAX_VALUE) {
            throw new ParseException("Year out of range in '" + str + "'", 0);
        }
        int year = Integer.parseInt(digits);
        // Checked after the range test, so a year of 0000 is refused here.
        if (year == 0) {
            throw new ParseException("Year 0000 is not allowed in '" + str + "'", 0);
        }
        // The sign is stored only after every check has passed, so a refused year leaves it
        // unchanged.
        _negative = (sign != null);
        return year;
    }

    /**
     * Reads a month, 01 to 12.
     */
    static short parseMonth(String digits, String str)
            throws ParseException {
        return (short) parseInRange(digits, 1, 12, "month", str);
    }

    /**
     * Reads a day of month, refusing days past the month's end. Without a year the 29th of
     * February is allowed.
     *
     * @param digits the matched day
     * @param year the astronomical year (1 BC is 0), or {@link #NO_YEAR}
     * @param month the month, 1 to 12
     * @param str the whole text, for the error message
     * @return the day
     * @throws ParseException if the day does not exist
     */
    static short parseDay(String digits, int year, int month, String str)
            throws ParseException {
        // With a year, its real length is used: February of 2023 has 28 days, February of 2024 has
        // 29. YearMonth counts 1 BC as year 0.
        int max = (year == NO_YEAR) ? MAX_DAYS[month - 1] : YearMonth.of(year, month).lengthOfMonth();
        return (short) parseInRange(digits, 1, max, "day", str);
    }

    /**
     * Reads a whole number between the bounds given.
     */
    static int parseInRange(String digits, int min, int max, String field, String str)
            throws ParseException {
        // Every shown caller passes two digits matched by a pattern, so parseInt cannot fail here.
        int value = Integer.parseInt(digits);
        if (value < min || value > max) {
            throw new ParseException("Invalid " + field + " " + digits + " in '" + str + "'", 0);
        }
        return value;
    }

    /**
     * Reads the zone matched by {@link #ZONE}, if any: Z, or a sign with hours (up to 14) and
     * minutes.
     *
     * @param zone the matched zone, or null when there is none
     * @param str the whole text, for the error message
     * @throws ParseException if the offset is out of range
     */
    void parseZone(String zone, String str)
            throws ParseException {
        if (zone == null) {
            // Going through setUTC also clears any earlier offset.
            setUTC(false);
            return;
        }
        if (zone.equals("Z")) {
            setZoneOffset(0, 0);
            return;
        }
        // The zone text is "+hh:mm": hours sit at 1 to 3 and minutes at 4 to 6. At hour 14 only 00
        // minutes are allowed, so +14:30 is refused.
        int hours = parseInRange(zone.substring(1, 3), 0, 14, "zone hour", str);
        int minutes = parseInRange(zone.substring(4, 6), 0, (hours == 14) ? 0 : 59, "zone minute", str);
        int millis = hours * MS_PER_HOUR + minutes * MS_PER_MINUTE;
        // A west zone is stored negative: "-05:00" gives -18000000.
        setZoneOffset(zone.charAt(0) == '-' ? -millis : millis, 0);
    }

    /**
     * Gives the astronomical year (1 BC is 0) of a year held as century, year of century and
     * sign.
     */
    static int astronomicalYear(int century, int yearOfCentury, boolean negative) {
        // 44 BC is 1 - 44 = -43, and 1 BC is 0.
        int year = century * 100 + yearOfCentury;
        return negative ? 1 - year : year;
    }

    /**
     * Gives the start of a day in milliseconds since 1970-01-01, in UTC. Months and days outside
     * their range roll over into the next or previous ones.
     */
    static long dayMillis(int year, int month, int day) {
        // Months and days are added in steps, so out-of-range values roll over: month 1, day 32
        // gives 1 February, and month 0 gives December of the year before.
        return LocalDate.of(year, 1, 1).plusMonths(month - 1).plusDays(day - 1).toEpochDay() * MS_PER_DAY;
    }

    /**
     * Appends the year, with its sign, in at least four digits.
     */
    void appendYear(StringBuilder sb, int century, int yearOfCentury) {
        if (_negative) {
            sb.append('-');
        }
        // Century 20 and year 24 print as 2024; century 0 and year 44 print as 0044.
        appendPadded(sb, century * 100 + yearOfCentury, 4);
    }

    /**
     * Appends a number padded with leading zeros to the width given.
     */
    static void appendPadded(StringBuilder sb, int value, int width) {
        String digits = Integer.toString(value);
        // Padding only, never truncating: 12345 with width 4 stays 12345.
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        sb.append(digits);
    }

    /**
     * Reads a fraction of a second given as digits after the point, as milliseconds. Digits past
     * the third are dropped.
     */
    static short parseMillis(String fraction) {
        if (fraction == null) {
            return 0;
        }
        // The digits are padded to three and cut to three: "5" is 500, "25" is 250 and "123456" is
        // 123.
        return Short.parseShort((fraction + "00").substring(0, 3));
    }

    /**
     * Appends milliseconds as a fraction of a second, without trailing zeros, or nothing for 0.
     */
    static void appendMillis(StringBuilder sb, int millis) {
        if (millis != 0) {
            StringBuilder fraction = new StringBuilder();
            appendPadded(fraction, millis, 3);
            // For 1 to 999 the loop stops at a non-zero digit: 500 becomes "5", and 7 becomes
            // "007".
            while (fraction.charAt(fraction.length() - 1) == '0') {
                fraction.setLength(fraction.length() - 1);
            }
            sb.append('.').append(fraction);
        }
    }

} //-- DateTimeBase
