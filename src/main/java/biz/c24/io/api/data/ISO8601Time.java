package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.Time;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class to handle xsd:Time<br/>
 * Contains methods to set the time zone and perform comparisons.
 */
public class ISO8601Time extends ISO8601Value {

    /**
     * Holds hour, minute, second, millisecond and zone offset; every getter, compareTo, equals and
     * hashCode delegates to it.
     */
    private Time value;

    public ISO8601Time() {
        // Midnight with no zone; timeZone stays null, so getTimeZoneInternal falls back to the
        // default zone.
        value = new Time(0L);
    }

    public ISO8601Time(String str) throws ParserException {
        try {
            value = new Time(str);
            // Only a parsed string that carries a zone sets timeZone; without one the field stays
            // null.
            setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601Time");
        }
    }

    public ISO8601Time(Date date) {
        this(date.getTime());
    }

    public ISO8601Time(long date) {
        this(date, getDefaultTimeZone());
    }

    /**
     * The zone must be assigned before setInternal, which reads it to split the instant into clock
     * fields.
     */
    public ISO8601Time(long date, TimeZone timeZone) {
        this.timeZone = timeZone;
        setInternal(date);
    }
    
    /**
     * Keeps only the time of day in the zone. Example: 13:05:07.250 gives 13*3600000 + 5*60000 +
     * 7*1000 + 250 = 47107250 ms.
     */
    protected void setInternal(long date) {
        Calendar cal = getCalendar();
        // Clearing matters because the calendar is shared per thread and may still hold fields
        // from an earlier call.
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.setTimeInMillis(date);
        value = new Time(
            (cal.get(Calendar.HOUR_OF_DAY)*1000*60*60) +
            (cal.get(Calendar.MINUTE)*1000*60) +
            (cal.get(Calendar.SECOND)*1000) +
            cal.get(Calendar.MILLISECOND));
        // Reads ZONE_OFFSET and DST_OFFSET from the same calendar, so no other use of getCalendar
        // may come between these two steps.
        setZoneOffsetInternal(value);
    }

    public static ISO8601Time create(String str) throws DateFormatException {
        try {
            return new ISO8601Time(str);
        } catch (ParserException pe) {
            throw new DateFormatException(pe.getMessage());
        }
    }

    public short getZoneHour() {
        return value.getZoneHour();
    }

    public short getZoneMinute() {
        return value.getZoneMinute();
    }

    public boolean isZoneNegative() {
        return value.isZoneNegative();
    }

    public int getZoneOffset() {
        return value.getZoneOffset();
    }

    public boolean isUTC() {
        return value.isUTC();
    }

    public short getHour() {
        return value.getHour();
    }

    public short getMinute() {
        return value.getMinute();
    }

    public short getSecond() {
        return value.getSeconds();
    }

    public short getMilliSecond() {
        return value.getMilli();
    }

    public boolean isNegative() {
        return value.isNegative();
    }

    /**
     * Clears the calendar first, so the result falls on the calendar's epoch date with the stored
     * clock time in the zone.
     */
    public Date toDate() {
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.MILLISECOND, value.getMilli());
        cal.set(Calendar.SECOND, value.getSeconds());
        cal.set(Calendar.MINUTE, value.getMinute());
        cal.set(Calendar.HOUR_OF_DAY, value.getHour());
        return cal.getTime();
    }

    public long toLong() {
        return toDate().getTime();
    }

    public String toString() {
        return value.toString();
    }

    /**
     * Compares this ISO8601Time to the specified Object to allow sorting
     * @param o the Object to be compared
     * @return the value 0 if the argument is an ISO8601Time equivalent to this ISO8601Time; 
     *   a value less than 0 if this ISO8601Time is before the ISO8601Time argument; 
     *   and a value greater than 0 if this ISO8601Time is after the ISO8601Time argument.
     */
    public int compareTo(Object o) {
        // Throws ClassCastException for an argument that is not an ISO8601Time.
        return value.compareTo(((ISO8601Time) o).value);
    }

    /**
     * Compares this ISO8601Time to the specified Object.
     * @param obj the Object to be compared
     * @return true if the argument is an equivalent ISO8601Time; otherwise false.
     */
    public boolean equals(Object obj) {
        if (obj == this) {return true;}
        if (!(obj instanceof ISO8601Time)) {return false;}
        ISO8601Time d = (ISO8601Time) obj;
        return value.equals(d.value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Hides the base version, so the long and Date constructors default to UTC, not the JVM zone.
     */
    protected static TimeZone getDefaultTimeZone() {
        return TIME_ZONE_UTC;
    }

    /**
     * Changes only the zone offset stored in value; the set calendar fields are never read back.
     */
    protected void adjustTimeZoneInternal() {
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.MILLISECOND, value.getMilli());
        cal.set(Calendar.SECOND, value.getSeconds());
        cal.set(Calendar.MINUTE, value.getMinute());
        cal.set(Calendar.HOUR_OF_DAY, value.getHour());
        setZoneOffsetInternal(value);
    }
}
