/*
 * Describes the xsd:time type: it creates, parses and formats ISO8601Time values and keeps four
 * optional range bounds. Each bound setter runs checkSingleton before storing, and formatDate
 * changes the value's time zone according to a system property before printing it.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Represents the xsd:time built in data type
 */
public class ISO8601TimeDataType extends ISO8601DataType {

	/**
	 * Built on the first getInstance call with the singleton flag set, then returned unchanged on
	 * every later call.
	 */
	private static ISO8601TimeDataType instance;
	
    private ISO8601Time minInclusive;
    private ISO8601Time maxInclusive;
    private ISO8601Time minExclusive;
    private ISO8601Time maxExclusive;
	
	/**
	 * Creates a new ISO8601TimeDataType instance.
	 */
	public ISO8601TimeDataType() {
		this(false);
	}
	
	/**
	 * Internal constructor to allow the creation of a singleton instance when necessary
	 * 
	 * @param singleton <code>true</code> if the ISO8601TimeDataType instance should be the
	 * singleton instance
	 */
	ISO8601TimeDataType(boolean singleton) {
		super(singleton);
	}

	/**
	 * Singleton instance.
	 */
	public static DataType getInstance() {
		if (instance == null) {
			instance = new ISO8601TimeDataType(true);
		}
		
		return instance;
	}
	
    /**
     * {@inheritDoc}
     */
    public Object getMaxInclusive() {
        return maxInclusive;
    }

    /**
     * {@inheritDoc}
     */
    public void setMaxInclusive(Object maxInclusive) {
        checkSingleton();
        // The cast throws ClassCastException for any argument that is not an ISO8601Time; null is
        // stored as is.
        this.maxInclusive = (ISO8601Time) maxInclusive;
    }

    /**
     * {@inheritDoc}
     */
    public Object getMinInclusive() {
        return minInclusive;
    }

    /**
     * {@inheritDoc}
     */
    public void setMinInclusive(Object minInclusive) {
        checkSingleton();
        this.minInclusive = (ISO8601Time) minInclusive;
    }

    /**
     * {@inheritDoc}
     */
    public Object getMaxExclusive() {
        return maxExclusive;
    }

    /**
     * {@inheritDoc}
     */
    public void setMaxExclusive(Object maxExclusive) {
        checkSingleton();
        this.maxExclusive = (ISO8601Time) maxExclusive;
    }

    /**
     * {@inheritDoc}
     */
    public Object getMinExclusive() {
        return minExclusive;
    }

    /**
     * {@inheritDoc}
     */
    public void setMinExclusive(Object minExclusive) {
        checkSingleton();
        this.minExclusive = (ISO8601Time) minExclusive;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDate() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isTime() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    Object createObject(DataComponent definingDataComponentDecl) {
        // Yields a time of zero milliseconds, built from Time(0L).
        return new ISO8601Time();
    }

    /**
     * {@inheritDoc}
     */
    public Object createObject(Date value) {
        return new ISO8601Time(value);
    }

    /**
     * {@inheritDoc}
     */
    public Object createObject(long value) {
        // Uses ISO8601Time's default zone, UTC, so 3600000 gives hour 1, minute 0 in UTC.
        return new ISO8601Time(value);
    }

    /**
     * {@inheritDoc}
     */
    public Object createObject(long value, TimeZone timeZone) {
        return new ISO8601Time(value, timeZone);
    }

    public Class getValidObjectClass() {
        return ISO8601Time.class;
    }

    Object parseObjectOverride(String str) throws ParserException {
        return new ISO8601Time(str);
    }

    public String formatObjectOverride(Object obj) {
        // Null formats as an empty string; any type other than Date or ISO8601Time throws
        // ClassCastException.
        if (obj == null) {
            return "";
        } else if (obj instanceof Date) {
            return formatDate((Date) obj);
        } else if (obj instanceof ISO8601Time) {
            return obj.toString();
        } else
            throw new ClassCastException();
    }

    public Date parseDate(String str) throws ParserException {
        // toDate sets only the time fields on a cleared calendar, so the Date falls on the
        // calendar's epoch day in the value's zone.
        return new ISO8601Time(str).toDate();
    }

    public String formatDate(Date date) {
        ISO8601Time d = new ISO8601Time(date);

        // An unset property becomes "NULL", which clears the zone; any other non-empty value names
        // the zone, and an empty value keeps UTC.
        String tzId = Utils.stringSystemProperty("biz.c24.io.api.data.GenericDateTimeZoneAsISO8601", null);
        if (tzId == null) {
            tzId = "NULL";
        }
        if (tzId != null && tzId.length() > 0) {
            if (tzId.equalsIgnoreCase("NULL")) {
                // setTimeZone reads the instant under UTC first, then recomputes the fields in the
                // JVM default zone with the offset cleared, so 12:00 UTC under a +02:00 default
                // becomes 14:00.
                d.setTimeZone((TimeZone) null);
            }
            else {
                // TimeZone.getTimeZone returns GMT for an unknown ID.
                d.setTimeZone(TimeZone.getTimeZone(tzId));
            }
        }

        return d.toString();
    }
}
