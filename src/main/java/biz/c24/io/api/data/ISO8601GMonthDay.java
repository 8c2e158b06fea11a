package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GMonthDay;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An object representing a month and day in the Gregorian calendar. 
 */
public class ISO8601GMonthDay extends ISO8601Value
{
	/**
	 * Holds the month, day and zone; equality, ordering and hashing all go through it.
	 */
	private GMonthDay value;
	
	/**
	 * Create a new ISO8601GMonthDay object with the default date.
	 */
	public ISO8601GMonthDay()
	{
	  // The default is built from month 1 and day 1, not taken from the clock.
	  value = new GMonthDay(1,1);
	}
	
	/**
	 * Create a new ISO8601GMonthDay object.
	 * @param str the String to parse.
	 * @throws ParserException
	 */
	public ISO8601GMonthDay(String str) throws ParserException
	{
		try 
		{
			value = new GMonthDay(str);
			// The time zone is taken from the parsed text, so a string with an offset keeps it.
			setTimeZone(value);
		} 
		catch (ParseException pe)
		{
			// Parse errors are rethrown with this class's name as the type label.
			throw new ParserException(pe.getMessage(), "ISO8601GMonthDay");
		} 
	}
	
	public ISO8601GMonthDay(Date date) 
	{
		this(date.getTime());
	}
	
	public ISO8601GMonthDay(long date)
	{
	  this(date, getDefaultTimeZone());
	}
	
	/**
	 * Constructs a new <code>ISO8601GMonthDay</code>
	 * based on <code>date</code> milliseconds after standard base time
	 * @param date the milliseconds offset from the base time
	 * @param timeZone the time zone
	 */
	public ISO8601GMonthDay(long date, TimeZone timeZone)
	{
	  // The zone must be set before setInternal, which reads it to pick the calendar fields.
	  this.timeZone = timeZone;
	  setInternal(date);
	}
	
  @Override
  protected void setInternal(long date)
  {
    Calendar cal = getCalendar();
    // Clearing first stops fields from an earlier use of the shared calendar leaking into the
    // result.
    cal.clear();
    cal.setTimeZone(getTimeZoneInternal());
    cal.setTimeInMillis(date);
    
    // Calendar months are zero-based, hence the +1; for example, millis falling on 14 March give
    // month 3, day 14.
    value = new GMonthDay(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    setZoneOffsetInternal(value); 
  }
	
	/**
	 * Creates an <code>ISO8601GMonthDay</code> object from the provided
	 * string. This is a convenience method, equivalent to calling the
	 * constructor of the same signature.
	 * 
	 * @param str
	 *                  the String to parse.
	 * @return ISO8601GMonthDay the corresponding object.
	 * @throws DateFormatException
	 *                   if the format of the string is not correct.
	 * @see ISO8601GMonthDay#ISO8601GMonthDay(String str)
	 */
	public static ISO8601GMonthDay create(String str) throws DateFormatException
	{
		try 
		{
			return new ISO8601GMonthDay(str);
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

	public short getMonth()
	{
		return value.getMonth();
	}

	public short getDay()
	{
		return value.getDay();
	}

  @Override
  public Date toDate()
  {
    // Year and time fields stay at their cleared defaults, so only month and day carry meaning in
    // the result.
    Calendar cal = getCalendar();
    cal.clear();
    cal.setTimeZone(getTimeZoneInternal());
    cal.set(Calendar.MONTH, value.getMonth() - 1);
    cal.set(Calendar.DAY_OF_MONTH, value.getDay());
    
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
		// Throws ClassCastException when o is not an ISO8601GMonthDay.
		return value.compareTo(((ISO8601GMonthDay) o).value);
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
		if (!(obj instanceof ISO8601GMonthDay))
		{
			return false;
		}
		
		ISO8601GMonthDay d = (ISO8601GMonthDay)obj;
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
    // Builds the calendar in the current zone before the zone offset is copied into the value.
    cal.set(Calendar.MONTH, value.getMonth() - 1);
    cal.set(Calendar.DAY_OF_MONTH, value.getDay());
    
    setZoneOffsetInternal(value);
  }	
}
