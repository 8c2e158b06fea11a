/*
 * Holds an ISO 8601 month value with an optional zone, wrapping a GMonth. Values come from text,
 * or from epoch milliseconds reduced to the month in the instance's zone. toDate places that month
 * in a freshly cleared calendar, and equals, hashCode and compareTo delegate to the wrapped
 * GMonth.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GMonth;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ISO8601GMonth extends ISO8601Value
{
	private GMonth value;

	public ISO8601GMonth()
	{
		// The default is month 1.
		value = new GMonth(1);
	}

	public ISO8601GMonth(String str) throws ParserException
	{
		try
		{
			value = new GMonth(str);
			// Passes the parsed value to the inherited setTimeZone so the instance's zone follows
			// what was parsed.
			setTimeZone(value);
		}
		catch (ParseException pe)
		{
			throw new ParserException(pe.getMessage(), "ISO8601GMonth");
		}
	}

	public ISO8601GMonth(java.util.Date date)
	{
		this(date.getTime());
	}

	public ISO8601GMonth(long date)
	{
		// Uses getDefaultTimeZone for the zone, as ISO8601GDay does.
		this(date, getDefaultTimeZone());
	}

	public ISO8601GMonth(long date, TimeZone timeZone)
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
		// Calendar months are zero-based, so calendar month 0 is stored as 1 and month 11 as 12;
		// the month is taken in the instance's zone.
		value = new GMonth(cal.get(Calendar.MONTH) + 1);
		setZoneOffsetInternal(value);
	}

	public static ISO8601GMonth create(String str) throws DateFormatException
	{
		try
		{
			return new ISO8601GMonth(str);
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

	public short getMonth() { return value.getMonth(); }

	/**
	 * Only the month is set after clear, so the year, the day (the 1st) and the time keep
	 * Calendar's cleared defaults; the minus one undoes the shift made in setInternal.
	 */
	public java.util.Date toDate()
	{
		Calendar cal = getCalendar();
		cal.clear();
		cal.setTimeZone(getTimeZoneInternal());
		cal.set(Calendar.MONTH, value.getMonth() - 1);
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

	/**
	 * Ordering is by the wrapped GMonth, not by toLong, and the cast throws for any other type.
	 */
	public int compareTo(Object o)
	{
		return value.compareTo(((ISO8601GMonth) o).value);
	}
	public boolean equals(Object obj)
	{
		if( obj == this )
			return( true );
		else if( !(obj instanceof ISO8601GMonth)) 
			return( false );
		else
		{
			ISO8601GMonth d = (ISO8601GMonth)obj;
			return( value.equals( d.value ));
		}
	}

	public int hashCode()
	{
		return value.hashCode();
	}

	/**
	 * Loads the shared calendar as toDate does, with the current zone and the stored month, before
	 * passing the value to setZoneOffsetInternal.
	 */
	protected void adjustTimeZoneInternal()
	{
		Calendar cal = getCalendar();
		cal.clear();
		cal.setTimeZone(getTimeZoneInternal());
		cal.set(Calendar.MONTH, value.getMonth() - 1);
		setZoneOffsetInternal(value);
	}
}
