/*
 * Holds an ISO 8601 date-time as a separate date part and time part, with the zone flags and
 * offset kept on the time part. A value comes either from a string split at the first 'T', or from
 * epoch milliseconds broken into calendar fields in the instance's zone. toDate goes the other
 * way, setting those fields on the shared calendar from ISO8601Value to rebuild the instant.
 * equals and hashCode both use that instant together with the UTC flag, and compareTo orders by
 * the instant and breaks ties on the UTC flag.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.Date;
import biz.c24.io.api.data.exolab.castor.types.Time;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public class ISO8601DateTime extends ISO8601Value
{
	/**
	 * Laid out as century, two-digit year, month, day, the same four-part layout setInternal
	 * builds, so this is century 19, year 70, month 1, day 1.
	 */
	private static final short[] INIT_DATE_VALUES = {19,70,1,1};
	private Date valueDate;
	private Time valueTime;

	public ISO8601DateTime()
	{
		valueDate = new Date(INIT_DATE_VALUES);
		valueTime = new Time(0L);
	}

	public ISO8601DateTime(String str) throws ParserException
	{
		try
		{
			// Only the first 'T' splits the text: everything before it goes to the date parser,
			// everything after it, including any zone suffix, goes to the time parser.
			int tIndex = str.indexOf('T');
			if (tIndex == -1)
				throw new ParserException("No date time 'T' delimiter found in data", "ISO8601DateTime");

			valueDate = new Date(str.substring(0, tIndex));
			valueTime = new Time(str.substring(tIndex + 1));
			// Runs only after both parts parsed, handing the time part to the inherited
			// setTimeZone because the time part is where this class keeps its zone.
			setTimeZone(valueTime);
		}
		catch (ParseException pe)
		{
			// Only ParseException from the part parsers is rewrapped here; the missing-'T'
			// ParserException above is thrown directly and is not caught by this block.
			throw new ParserException(pe.getMessage(), "ISO8601DateTime");
		}
	}

	public ISO8601DateTime(java.util.Date date)
	{
		this(date.getTime());
	}

	public ISO8601DateTime(long date)
	{
		// Passes a null zone; which zone that means is left to getTimeZoneInternal when
		// setInternal runs.
		this(date, null);
	}

	public ISO8601DateTime(long date, TimeZone timeZone)
	{
		// Must be assigned before setInternal, which reads it through getTimeZoneInternal to
		// decide which zone the fields are taken in.
		this.timeZone = timeZone;
		setInternal(date);
	}

	protected void setInternal(long date)
	{
		// The calendar is shared state, so it is cleared first; the instant is set before the
		// zone, and Calendar recomputes the fields for the new zone, so the fields read below are
		// local to that zone.
		Calendar cal = getCalendar();
		cal.clear();
		cal.setTimeInMillis(date);
		cal.setTimeZone(getTimeZoneInternal());
		// Splits the year into century and two-digit year and turns Calendar's zero-based month
		// into 1 to 12, so year 1999 in calendar month 11 becomes {19, 99, 12, day}.
		valueDate = new Date(new short[]{(short)(cal.get(Calendar.YEAR)/100),(short)(cal.get(Calendar.YEAR)%100),(short)(cal.get(Calendar.MONTH) + 1),(short)cal.get(Calendar.DAY_OF_MONTH)});
		valueTime = new Time(new short[]{(short)cal.get(Calendar.HOUR_OF_DAY),(short)cal.get(Calendar.MINUTE),(short)cal.get(Calendar.SECOND),(short)cal.get(Calendar.MILLISECOND)});
		// Records the zone offset on the time part only after it has been built from the calendar.
		setZoneOffsetInternal(valueTime);
	}

	/**
	 * Factory for callers that expect DateFormatException rather than ParserException; the message
	 * is carried over unchanged.
	 */
	public static ISO8601DateTime create(String str) throws DateFormatException
	{
		try
		{
			return new ISO8601DateTime(str);
		}
		catch (ParserException pe)
		{
			throw new DateFormatException(pe.getMessage());
		}
	}

	public short getZoneHour()   { return valueTime.getZoneHour(); }
	public short getZoneMinute() { return valueTime.getZoneMinute(); }
	public boolean isZoneNegative() { return valueTime.isZoneNegative(); }
	public int getZoneOffset() { return valueTime.getZoneOffset(); }
	public boolean isUTC()       { return valueTime.isUTC(); }

	public short getCentury() { return valueDate.getCentury(); }
	public short getYear()   { return valueDate.getYear(); }
	public short getMonth()  { return valueDate.getMonth(); }
	public short getDay()    { return valueDate.getDay(); }

	public short getHour()   { return valueTime.getHour(); }
	public short getMinute() { return valueTime.getMinute(); }
	public short getSecond() { return valueTime.getSeconds(); }
	public short getMilliSecond() { return valueTime.getMilli(); }

	/**
	 * True when the date part reports negative.
	 */
	public boolean isNegative() { return valueDate.isNegative(); }

	/**
	 * Rebuilds the instant from the stored fields in the current zone, undoing setInternal: year
	 * is century*100 + year and month goes back to zero-based, so {19, 99, 12, ...} sets year 1999
	 * and month 11.
	 */
	public java.util.Date toDate()
	{
		Calendar cal = getCalendar();
		cal.clear();
		cal.setTimeZone(getTimeZoneInternal());
		cal.set(Calendar.MILLISECOND, valueTime.getMilli());
		cal.set(Calendar.SECOND, valueTime.getSeconds());
		cal.set(Calendar.MINUTE, valueTime.getMinute());
		cal.set(Calendar.HOUR_OF_DAY, valueTime.getHour());
		cal.set(Calendar.YEAR, valueDate.getCentury()*100 + valueDate.getYear());
		cal.set(Calendar.MONTH, valueDate.getMonth() - 1);
		cal.set(Calendar.DAY_OF_MONTH, valueDate.getDay());
		return cal.getTime();
	}

	public long toLong()
	{
		return toDate().getTime();
	}

	public String toString()
	{
	    StringBuffer sb = new StringBuffer(20);
		sb.append(valueDate.toString());
		sb.append("T");
		sb.append(valueTime.toString());
		return sb.toString();
	}

	public int compareTo(Object o)
	{
		// Orders by instant, zones taken into account, and then a value without a zone first, as
		// ISO8601Time does; the cast throws for any other type.
		int comp = Long.compare(toLong(), ((ISO8601DateTime) o).toLong());
		if (comp == 0)
		{
			return Boolean.compare(isUTC(), ((ISO8601DateTime) o).isUTC());
		}
		else
		{
			return comp;
		}
	}
	public boolean equals(Object obj)
	{
		if( obj == this )
			return( true );
		else if( !(obj instanceof ISO8601DateTime)) 
			return( false );
		else
		{
			ISO8601DateTime d = (ISO8601DateTime)obj;
			// Two values at the same instant still differ when only one of them has its UTC flag
			// set, which matches compareTo's tie-break.
			return( toLong() == d.toLong() && isUTC() == d.isUTC() );
		}
	}

	public int hashCode()
	{
		// Consistent with equals, which needs the same instant and zone presence.
		return Long.valueOf(toLong()).hashCode() + (isUTC() ? 1 : 0);
	}

	protected static TimeZone getDefaultTimeZone()
	{
		// Being static, a call to this resolves by the class named at compile time, not by the
		// runtime object.
		return TIME_ZONE_UTC;
	}

	/**
	 * Loads the shared calendar exactly as toDate does, with the current zone and the stored
	 * fields, before passing the time part to setZoneOffsetInternal.
	 */
	protected void adjustTimeZoneInternal()
	{
		Calendar cal = getCalendar();
		cal.clear();
		cal.setTimeZone(getTimeZoneInternal());
		cal.set(Calendar.MILLISECOND, valueTime.getMilli());
		cal.set(Calendar.SECOND, valueTime.getSeconds());
		cal.set(Calendar.MINUTE, valueTime.getMinute());
		cal.set(Calendar.HOUR_OF_DAY, valueTime.getHour());
		cal.set(Calendar.YEAR, valueDate.getCentury()*100 + valueDate.getYear());
		cal.set(Calendar.MONTH, valueDate.getMonth() - 1);
		cal.set(Calendar.DAY_OF_MONTH, valueDate.getDay());
		setZoneOffsetInternal(valueTime);
	}

}
