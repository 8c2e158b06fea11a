package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GYear;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An object representing a year in the Gregorian calendar. 
 */
public class ISO8601GYear extends ISO8601Value
{
	private GYear value;
	
	/**
	 * Create a new ISO8601GYear object with the default date.
	 */
	public ISO8601GYear()
	{
	  // The default is year 1, not the current year.
	  value = new GYear(1);
	}
	
	/**
	 * Create a new ISO8601GYear object.
	 * @param str the String to parse.
	 * @throws ParserException
	 */
	public ISO8601GYear(String str) throws ParserException
	{
		try 
		{
			value = new GYear(str);
			// The parsed zone offset is kept as the object's time zone.
			setTimeZone(value);
		} 
		catch (ParseException pe)
		{
			throw new ParserException(pe.getMessage(), "ISO8601GYear");
		} 
	}
	
	public ISO8601GYear(Date date) 
	{
		this(date.getTime());
	}
	
	public ISO8601GYear(long date)
	{
	  this(date, getDefaultTimeZone());
	}
	
	/**
	 * Constructs a new <code>ISO8601GYear</code>
	 * based on <code>date</code> milliseconds after standard base time
	 * @param date the milliseconds offset from the base time
	 * @param timeZone the time zone
	 */
	public ISO8601GYear(long date, TimeZone timeZone)
	{
	  // Set before setInternal, which needs the zone to work out the year.
	  this.timeZone = timeZone;
	  setInternal(date);
	}
	
  @Override
  protected void setInternal(long date)
  {
    Calendar cal = getCalendar();
    // Clearing first drops fields left on the shared calendar by earlier calls.
    cal.clear();
    cal.setTimeZone(getTimeZoneInternal());
    cal.setTimeInMillis(date);
    
    // The year is split into century and two-digit year; 2024 gives century 20 and year 24.
    value = new GYear((short)(cal.get(Calendar.YEAR) / 100), (short)(cal.get(Calendar.YEAR) % 100));
    setZoneOffsetInternal(value); 
  }	
  
	/**
	 * Creates an <code>ISO8601GYear</code> object from the provided
	 * string. This is a convenience method, equivalent to calling the
	 * constructor of the same signature.
	 * 
	 * @param str
	 *                  the String to parse.
	 * @return ISO8601GYear the corresponding object.
	 * @throws DateFormatException
	 *                   if the format of the string is not correct.
	 * @see ISO8601GYear#ISO8601GYear(String str)
	 */
	public static ISO8601GYear create(String str) throws DateFormatException
	{
		try 
		{
			return new ISO8601GYear(str);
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

  @Override
  public Date toDate()
  {
    Calendar cal = getCalendar();
    cal.clear();
    cal.setTimeZone(getTimeZoneInternal());
    // Rebuilds the full year from its parts: century 20 and year 24 give 2024. All other fields
    // stay cleared, so the result is the start of that year.
    cal.set(Calendar.YEAR, (int)(value.getCentury() * 100 + value.getYear()));
    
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
		// Throws ClassCastException when o is not an ISO8601GYear.
		return value.compareTo(((ISO8601GYear) o).value);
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
		if (!(obj instanceof ISO8601GYear))
		{
			return false;
		}
		
		ISO8601GYear d = (ISO8601GYear)obj;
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
    // Rebuilds the year in the current zone, then copies that zone's offset into the value.
    cal.set(Calendar.YEAR, (int)(value.getCentury() * 100 + value.getYear()));
    
    setZoneOffsetInternal(value);
  }	
}
