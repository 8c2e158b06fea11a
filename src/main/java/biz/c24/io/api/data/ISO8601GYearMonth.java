package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GYearMonth;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An object representing a year and month in the Gregorian calendar. 
 */
public class ISO8601GYearMonth extends ISO8601Value
{
	private GYearMonth value;
	
	/**
	 * Create a new ISO8601GYearMonth object with the default date.
	 */
	public ISO8601GYearMonth()
	{
	  // The default value is built from the arguments 1 and 1.
	  value = new GYearMonth(1,1);
	}
	
	/**
	 * Create a new <code>ISO8601GYearMonth</code> object.
	 * @param str the String to parse.
	 * @throws ParserException
	 */
	public ISO8601GYearMonth(String str) throws ParserException
	{
		try 
		{
			value = new GYearMonth(str);
			// Any offset in the parsed string becomes the object's time zone.
			setTimeZone(value);
		} 
		catch (ParseException pe)
		{
			throw new ParserException(pe.getMessage(), "ISO8601GYearMonth");
		} 
	}
	
	public ISO8601GYearMonth(Date date) 
	{
		this(date.getTime());
	}
	
	public ISO8601GYearMonth(long date)
	{
	  this(date, getDefaultTimeZone());
	}
	
	/**
	 * Constructs a new <code>ISO8601GYearMonth</code>
	 * based on <code>date</code> milliseconds after standard base time
	 * @param date the milliseconds offset from the base time
	 * @param timeZone the time zone
	 */
	public ISO8601GYearMonth(long date, TimeZone timeZone)
	{
	  // Must come before setInternal, which reads the zone to pick year and month.
	  this.timeZone = timeZone;
	  setInternal(date);
	}
	
  @Override
  protected void setInternal(long date)
  {
    Calendar cal = getCalendar();
    // Clearing first drops state left on the shared calendar by earlier calls.
    cal.clear();
    cal.setTimeZone(getTimeZoneInternal());
    cal.setTimeInMillis(date);
    
    // 2024-03 gives century 20, year 24 and month 3; the +1 shifts Calendar's zero-based month.
    value = new GYearMonth((short)(cal.get(Calendar.YEAR) / 100), (short)(cal.get(Calendar.YEAR) % 100), (short)(cal.get(Calendar.MONTH)+1));
    setZoneOffsetInternal(value);
  }	  
	
	/**
	 * Creates an <code>ISO8601GYearMonth</code> object from the provided string. This is a convenience method, equivalent
	 * to calling the constructor of the same signature.
	 * @param str
	 *                  the String to parse.
	 * @return ISO8601GYearMonth the corresponding object.
	 * @throws DateFormatException
	 *                   if the format of the string is not correct.
	 * @see ISO8601GYearMonth#ISO8601GYearMonth(String str)
	 */
	public static ISO8601GYearMonth create(String str) throws DateFormatException
	{
		try 
		{
			return new ISO8601GYearMonth(str);
		} 
		catch (ParserException pe) 
		{
			throw new DateFormatException(pe.getMessage());
		}
	}

	public short getZoneHour()
	{
		return value.getZoneHour();
	}

	public short getZoneMinute()
	{
		return value.getZoneMinute();
	}

	public boolean isZoneNegative()
	{
		return value.isZoneNegative();
	}

	public boolean isUTC()
	{
		return value.isUTC();
	}

	public short getCentury()
	{
		return value.getCentury();
	}

	public short getYear()
	{
		return value.getYear();
	}

	public short getMonth()
	{
		return value.getMonth();
	}

  @Override
  public Date toDate()
  {
    Calendar cal = getCalendar();
    cal.clear();
    cal.setTimeZone(getTimeZoneInternal());
    // Rebuilds the full year from its parts: century 20 and year 24 give 2024. The day is left
    // cleared, so the result is the first instant of that month.
    cal.set(Calendar.YEAR, (int)(value.getCentury() * 100 + value.getYear()));
    cal.set(Calendar.MONTH, value.getMonth()-1); // Calendar months are zero-based
    
    return cal.getTime();
  }
  
  @Override
  public long toLong()
  {
    return toDate().getTime();
  }

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return value.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
   * @see biz.c24.io.api.data.ISO8601Value#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o)
	{
		// Throws ClassCastException when o is not an ISO8601GYearMonth.
		return value.compareTo(((ISO8601GYearMonth) o).value);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof ISO8601GYearMonth))
		{
			return false;
		}
		
		ISO8601GYearMonth d = (ISO8601GYearMonth)obj;
		return value.equals(d.value);
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return value.hashCode();
	}

  @Override
  protected void adjustTimeZoneInternal()
  {
    Calendar cal = getCalendar();
    cal.clear();
    cal.setTimeZone(getTimeZoneInternal());
    // Rebuilds year and month in the current zone, then copies that zone's offset into the value.
    cal.set(Calendar.YEAR, (int)(value.getCentury() * 100 + value.getYear()));
    cal.set(Calendar.MONTH, value.getMonth()-1);
    
    setZoneOffsetInternal(value);
  }	
}
