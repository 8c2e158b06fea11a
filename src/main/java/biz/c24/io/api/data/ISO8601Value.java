package biz.c24.io.api.data;

import biz.c24.io.api.data.exolab.castor.types.DateTimeBase;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Abstract base class of ISO8601Date/Time/DateTime<br/>
 * Contains methods to set the time zone and perform comparisons.
 */
public abstract class ISO8601Value implements Serializable, Comparable {

    /**
     * Each thread gets its own calendar, because callers clear and set its fields across several
     * steps.
     */
    protected static final ThreadLocal<Calendar> CALENDAR = new ThreadLocal<> ();
    protected static Calendar getCalendar() {
        Calendar retVal = CALENDAR.get();
        if (retVal == null) {
            retVal = new GregorianCalendar();
            CALENDAR.set(retVal);
        }
        return retVal;
    }

    /**
     * Returns a standard JDK Date object equivalent to this instance.
     *
     * @return DateObject containing the equivalent data.
     */
    public abstract Date toDate();

    /**
     * Returns a long object equivalent to this instance.
     *
     * @return a long representing this object.
     */
    public abstract long toLong();

    protected static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");
    /**
     * ObjectProperty name. If this property is present and its value is "true" then the
     * generated components include a dateProperty that indicates whether a time zone
     * was present when the object was formatted.  This is included to allow a lossless
     * conversion back to the original representation when formatting.
     */
    public static final String IO_ISO8601_TIME_ZONE_PRESENT = "io.iso8601.timezone.present";
    /**
     * ObjectProperty name. if the <code>io.iso8601.timezone.present</code> is also
     * present but does not have value "true" then the presence or otherwise of the
     * time zone is indicated by this property. If this property is present and it's
     * value is "true" then the time zone was present.
     */
    public static final String IO_ISO8601_TIME_ZONE_ZERO = "io.iso8601.timezone.zero";
    protected TimeZone timeZone;

    /**
     * Cached on first use, so a later change to the JVM default zone is not seen.
     */
    private static TimeZone defaultTimeZone = null;

    /**
     * Returns the default TimeZone.
     *
     * @return the default TimeZone
     */
    protected static TimeZone getDefaultTimeZone() {
        if (defaultTimeZone == null) {
            defaultTimeZone = java.util.TimeZone.getDefault();
        }
        return defaultTimeZone;
    }

    /**
     * Sets the TimeZone associated with this Date/Time/DateTime.
     *
     * @param timeZone the new TimeZone to be associated.
     */
    public final void setTimeZone(TimeZone timeZone) {
        // Reads the instant under the old zone before replacing it, so the point in time is kept
        // and the clock fields move.
        long time = toLong();
        this.timeZone = timeZone;
        setInternal(time);
    }
    
    protected abstract void setInternal(long date);

    protected void setTimeZone(DateTimeBase dateTimeBase) {
        if (dateTimeBase.isUTC()) {
            // The zone offset is negated before lookup and use; the first available ID names the
            // zone, or "offset" plus the negated value when there is none.
            String[] availableIDs = java.util.TimeZone.getAvailableIDs(-dateTimeBase.getZoneOffset());
            String tzID = (availableIDs.length > 0)? availableIDs[0]: "offset"+ Integer.toString(-dateTimeBase.getZoneOffset());
            TimeZone timeZone;
            // A zero offset reuses the shared UTC zone instead of building a SimpleTimeZone.
            if (dateTimeBase.getZoneOffset() == 0) {
                timeZone = TIME_ZONE_UTC;
            } else {
                timeZone = new java.util.SimpleTimeZone(-dateTimeBase.getZoneOffset(), tzID);
            }
            this.timeZone = timeZone;
        }
    }

    protected TimeZone getTimeZoneInternal() {
        // Null means no zone was given; calculations use the default zone but
        // setZoneOffsetInternal still treats it as absent.
        return (timeZone == null)? getDefaultTimeZone(): timeZone;
    }

    /**
     * Returns the TimeZone associated with this Date/Time/DateTime.
     *
     * @return the associated TimeZone.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Associates a new TimeZone while keeping the stored date/time fields.
     *
     * @param timeZone the new TimeZone to be associated.
     */
    public void adjustTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        adjustTimeZoneInternal();
    }
    
    protected abstract void adjustTimeZoneInternal();

    protected void setZoneOffsetInternal(DateTimeBase value) {
        // No zone clears the offset and the UTC flag, so output carries no zone designator.
        if (timeZone == null) {
            value.setZoneOffset(0);
            value.setUTC(false);
        }
        else {
            // Relies on the shared calendar having just been set by the caller in the target zone.
            value.setZoneOffset(getCalendar().get(Calendar.ZONE_OFFSET), getCalendar().get(Calendar.DST_OFFSET));
        }
    }
}
