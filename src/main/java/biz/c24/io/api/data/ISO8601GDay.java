/*
 * Holds an ISO 8601 day-of-month value with an optional zone, wrapping a GDay. Values come from
 * text, or from epoch milliseconds reduced to the day of month in the instance's zone. toDate
 * places that day in a freshly cleared calendar, and equals, hashCode and compareTo delegate to
 * the wrapped GDay.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GDay;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ISO8601GDay extends ISO8601Value
{
	private GDay value;

	public ISO8601GDay()
	{
		// Day 1 is used as the default value.
		value = new GDay(1);
	}

	public ISO8601GDay(String str) throws ParserException
	{
		try
		{
			value = new GDay(str);
			// Passes the parsed value to the inherited setTimeZone so the instance's zone follows
			// what was parsed.
			setTimeZone(value);
		}
		catch (ParseException pe)
		{
			throw new ParserException(pe.getMessage(), "ISO8601GDay");
		}
	}

	public ISO8601GDay(java.util.Date date)
	{
		this(date.getTime());
	}

	public ISO8601GDay(long date)
	{
		// Uses getDefaultTimeZone, whereas ISO8601DateTime passes null for the same constructor.
		this(date, getDefaultTimeZone());
	}

	public ISO8601GDay(long date, TimeZone timeZone)
	{
		// Assigned before setInternal because setInternal reads the zone through
		// getTimeZoneInternal.
		this.timeZone = timeZone;
		setInternal(date);
	}

	protected void setInternal(long date)
	{
		Calendar cal = getCalendar();
		cal.clear();
		cal.setTimeZone(getTimeZoneInternal());
		cal.setTimeInMillis(date);
		// The day is taken in the instance's zone, so the same instant can yield different days in
		// zones on either side of midnight.
		value = new GDay(cal.get(Calendar.DAY_OF_MONTH));
		setZoneOffsetInternal(value);
	}

	public static ISO8601GDay create(String str) throws DateFormatException
	{
		try
		{
			return new ISO8601GDay(str);
		}
		catch (ParserException pe)
		{
			throw new DateFormatException(pe.getMessage());
		}
	}

	public short getZoneHour()   { return value.getZoneHour(); }
	public short getZoneMinute() { return value.getZoneMinute(); }
	public boolean isZoneNegative() { return value.isZoneNegative(); }
	public boolean isUTC()       { return value.isUTC(); }

	public short getDay() { return value.getDay(); }

	public java.util.Date toDate()
	{
		// After clear only the day of month is set, so the other fields keep Calendar's cleared
		// defaults (the epoch year and January, at midnight in the zone), and day 15 becomes the
		// 15th of that January.
		Calendar cal = getCalendar();
		cal.clear();
		cal.setTimeZone(getTimeZoneInternal());
		cal.set(Calendar.DAY_OF_MONTH, value.getDay());
		return cal.getTime();
	}

	public long toLong()
	{
		return toDate().getTime();
	}

	public String toString()
	{
		return value.toString();
	}

	public int compareTo(Object o)
	{
		// Ordering is by the wrapped GDay, not by toLong, and the cast throws for any other type.
		return value.compareTo(((ISO8601GDay) o).value);
	}
	public boolean equals(Object obj)
	{
		if( obj == this )
			return( true );
		else if( !(obj instanceof ISO8601GDay)) 
			return( false );
		else
		{
			ISO8601GDay d = (ISO8601GDay)obj;
			return( value.equals( d.value ));
		}
	}

	public int hashCode()
	{
		return value.hashCode();
	}

	/**
	 * Loads the shared calendar as toDate does, with the current zone and the stored day, before
	 * passing the value to setZoneOffsetInternal.
	 */
	protected void adjustTimeZoneInternal()
	{
		Calendar cal = getCalendar();
		cal.clear();
		cal.setTimeZone(getTimeZoneInternal());
		cal.set(Calendar.DAY_OF_MONTH, value.getDay());
		setZoneOffsetInternal(value);
	}

}
