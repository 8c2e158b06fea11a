package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.Date;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A Date supporting the ISO8601 representation:
 * <p>
 * <code>CCYY-MM-DD</code><br>
 * or<br>
 * <code>CCYY-MM-DDX</code><br>
 * or<br>
 * <code>CCYY-MM-DDxHH:mm
 * </code><br>
 * Where x = + or -<br>
 * Or preceeded by the - sign for Year &lt; 0<br>
 * <p>
 * <b>Not immutable</b><br>
 */
public class ISO8601Date extends ISO8601Value
{

	/**
	 * Date of 1970-01-01
	 */
	private static final short[] INIT_DATE_VALUES = new short[] { 19, 70, 1, 1 };

    /**
     * Internal representation
     */
    private Date value;

    /**
     * Create an <code>ISO8601Date</code> holding 1970-01-01.<br>
     */
    public ISO8601Date()
    {
    	// The values are century, year in century, month and day, so 19 and 70 give 1970.
    	this.value = new Date(INIT_DATE_VALUES);
    }


    /**
     * Create an <code>ISO8601Date</code> from the value provided.<br>
     * Expects values fitting the ISO8601 date format.
     * <ul>
     *   <li><code>CCYY-MM-DD</code></li>
     *   <li><code>CCYY-MM-DDX</code></li>
     *   <li><code>CCYY-MM-DDxHH:mm</code></li>
     * </ul>
     * <code>X</code> must be either <code>+</code> or <code>-</code>.
     * Also leading negative symbol "-" is necessary for
     * years less than 0AD.
     *
     * @param str a String representation of the date in the ISO8601 format
     * @throws ParserException If the parsing fails.
     */
    public ISO8601Date(String str) throws ParserException
    {
        try
        {
            value = new Date(str);
            // The zone is taken from the parsed text, so a date without a zone gets none.
            setTimeZone(value);
        }
        catch (ParseException pe)
        {
            throw new ParserException(pe.getMessage(), "ISO8601Date");
        }
    }

    /**
     * Create an <code>ISO8601Date</code> holding the date passed in.
     *
     * @param date The java.util.Date to clone
     */
    public ISO8601Date(java.util.Date date)
    {
        // Only the instant is kept; the given Date object is not referenced afterwards.
        this(date.getTime());
    }

    /**
     * Create an <code>ISO8601Date</code> from a value in the internal representation.<br>
     * No time zone is specified.
     * @param date the date in long format
     */
    public ISO8601Date(long date)
    {
      this(date, null);
    }

    /**
     * Create an <code>ISO8601Date</code> from a value in the internal representation.<br>
     * @param date the date in long format
     * @param timeZone specified timeZone
     */
    public ISO8601Date(long date, TimeZone timeZone)
    {
        // The zone must be set before setInternal, as it decides which calendar day the instant
        // falls on.
        this.timeZone = timeZone;
        setInternal(date);
    }

    /**
     * Override of the {@link ISO8601Value#setInternal(long)} for Dates. We assume that the instance has
     * already been set up correctly (with timezone) for adjustments.
     *
     * @param date the date in milliseconds since 1970-01-01
     */
    @Override
    protected void setInternal(long date)
    {
        Calendar cal = getCalendar();
        // Clearing first stops fields left on the shared calendar from an earlier use leaking into
        // this value.
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.setTimeInMillis(date);
        // The year is split into century and year in century, for example 2024 gives 20 and 24.
        this.value = new Date(new short[]{
        		(short)(cal.get(Calendar.YEAR) / 100), 
        		(short)(cal.get(Calendar.YEAR) % 100), 
        		(short)(cal.get(Calendar.MONTH) + 1), 
        		(short)(cal.get(Calendar.DAY_OF_MONTH)) 
        });
        
        setZoneOffsetInternal(value);
    }

    /**
     * Create an ISO8601Date from a String which must be a valid
     * ISO8601 date string
     * e.g. <code>CCYY-MM-DD, CCYY-MM-DDZ, CCYY-MM-DD+hh:mm, -CCYY-MM-DD etc</code>.
     *
     * @param str The string
     * @return The created object
     * @throws biz.c24.io.api.DateFormatException
     *          If the parse fails
     */
    public static ISO8601Date create(String str) throws DateFormatException
    {
        try
        {
            return new ISO8601Date(str);
        }
        catch (ParserException p)
        {
            throw new DateFormatException(p.getMessage());
        }
    }

    /**
     * The hour of the TimeZone offset
     *
     * @return the hour of the offset
     */
    public short getZoneHour()
    {
        return value.getZoneHour();
    }

  /**
   * The minute of the TimeZone offset
   *
   * @return the minute of the offset
   */
  public short getZoneMinute()
  {
      return value.getZoneMinute();
  }
  
    /**
     * Is the TimeZone offset negative
     * @return <code>true</code> if the offset is negative
     */
    public boolean isZoneNegative()
    {
        return (value.isZoneNegative());
    }


    /**
     * Gets the time zone offset in milliseconds, with the sign inverted: west of UTC is
     * positive, so <code>+05:30</code> gives -19800000
     *
     * @return the inverted offset in milliseconds
     */
    public int getZoneOffset()
    {
        return value.getZoneOffset();
    }

    /**
     * Is this date in UTC?
     * @return <code>true it is</code>
     */
    public boolean isUTC()
    {
        return value.isUTC();
    }

    /**
     * Gets the century part of a date in the format CCYY-MM-DDX
     *
     * @return short
     */
    public short getCentury()
    {
        return value.getCentury();
    }

    /**
     * Gets the year part of a date in the format CCYY-MM-DDX
     *
     * @return short
     */
    public short getYear()
    {
        return value.getYear();
    }

    /**
     * Gets the month part of a date in the format CCYY-MM-DDX
     *
     * @return short
     */
    public short getMonth()
    {
        return value.getMonth();
    }

    /**
     * Gets the day part of a date in the format CCYY-MM-DDX
     *
     * @return short
     */
    public short getDay()
    {
        return value.getDay();
    }
  
    /**
     * Is this Date a negative year
     * @return <code>true</code> if the year is &lt; 1AD
     */
    public boolean isNegative()
    {
        return (value.isNegative());
    }
    
    /**
     * Create a java Date object from this ISO8601Date
     * @return the equivalent java.util.Date
     */
    @Override
    public java.util.Date toDate()
    {
    	// The calendar is cleared so the time fields are zero, giving midnight of this date in the
    	// held zone.
    	Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
            
        cal.set(Calendar.YEAR, value.getCentury() * 100 + value.getYear());
        // Calendar months start at 0 while the stored month starts at 1.
        cal.set(Calendar.MONTH, value.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, value.getDay());

        return(cal.getTime());
    }

    /**
     * Gets the value in milliseconds since 1970-01-01
     * @return the value as a <code>long</code>
     */
    @Override
    public long toLong()
    {
        return toDate().getTime();
    }

    /**
     * @return the String ISO8601 Date representation
     */
    @Override
    public String toString()
    {
        return value.toString();
    }

    /**
     * Compare this date to another ISO8601Date.
     *
     * @param obj the <code>ISO8601Date</code> to compare to
     * @return &lt; 0, 0 or &gt; 0
     */
    public int compareTo(Object obj)
    {
    	// Throws ClassCastException when obj is not an ISO8601Date.
    	return (this.value.compareTo(((ISO8601Date) obj).value));
    }

    /**
     * Does this date equal another
     *
     * @param obj the <code>ISO8601Date</code> to compare
     * @return <code>true</code> if the values correspond
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        // Not comparable unless it is an ISO8601Date.
        if (!(obj instanceof ISO8601Date))
        {
            return false;
        }

        ISO8601Date d = (ISO8601Date) obj;
        
        // Equality and hash both come from the internal value, keeping them consistent.
        return this.value.equals(d.value);
    }

    /**
     * Override of the {@link Object#hashCode()} for Dates. We assume that the instance has
     * already been set up correctly (with current timezone) for adjustments.
     *
     */
    @Override
    public int hashCode()
    {
        return value.hashCode();
    }
    
    /**
     * Override of the {@link ISO8601Value#adjustTimeZoneInternal()} for Dates. We assume that the instance has
     * already been set up correctly (with everything but timezone) for adjustments.
     *
     */
    @Override
    protected void adjustTimeZoneInternal()
    {
        // The calendar fields set here are used by setZoneOffsetInternal, which sees this date in
        // the new zone.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        
        cal.set(Calendar.YEAR, value.getCentury() * 100 + value.getYear());
        cal.set(Calendar.MONTH, value.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, value.getDay());

        setZoneOffsetInternal(value);
    }
}
