/*
 * Wraps a Duration value: it is parsed from text, or built from a millisecond length. Time zones
 * play no part, and the zone hook inherited from ISO8601Value is left empty. equals, hashCode and
 * compareTo all delegate to the wrapped Duration.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.Duration;

import java.text.ParseException;
import java.util.Date;

public class ISO8601Duration extends ISO8601Value
{
	private Duration value;

	public ISO8601Duration()
	{
		// The default is a zero-length duration.
		value = new Duration(0L);
	}

	public ISO8601Duration(String str) throws ParserException
	{
		try
		{
			value = new Duration(str);
		}
		catch (ParseException pe)
		{
			// Rewraps a parse failure with "ISO8601Duration" as the type name.
			throw new ParserException(pe.getMessage(), "ISO8601Duration");
		}
	}

	public ISO8601Duration(java.util.Date date)
	{
		this(date.getTime());
	}

	public ISO8601Duration(long date)
	{
		// No zone is assigned here, unlike the zoned value types, because a duration ignores
		// zones.
		setInternal(date);
	}

	protected void setInternal(long date)
	{
		value = new Duration(date);
	}

	public static ISO8601Duration create(String str) throws DateFormatException
	{
		try
		{
			return new ISO8601Duration(str);
		}
		catch (ParserException pe)
		{
			throw new DateFormatException(pe.getMessage());
		}
	}

	public short getYear()   { return value.getYear(); }
	public short getMonth()  { return value.getMonth(); }
	public short getDay()    { return value.getDay(); }

	public short getHour()   { return value.getHour(); }
	public short getMinute() { return value.getMinute(); }
	public short getSecond() { return value.getSeconds(); }
	public short getMilliSecond() { return value.getMilli(); }

	public boolean isNegative() { return value.isNegative(); }

	public Date toDate()
	{
		// Treats the duration's length in milliseconds as an offset from the epoch, so a
		// one-second duration becomes the Date one second after the epoch.
		return new Date(toLong());
	}

	public long toLong()
	{
		return value.toLong();
	}

	public String toString()
	{
		return value.toString();
	}

	/**
	 * The cast throws ClassCastException for any argument that is not an ISO8601Duration.
	 */
	public int compareTo(Object o)
	{
		return value.compareTo(((ISO8601Duration) o).value);
	}
	public boolean equals(Object obj)
	{
		if( obj == this )
			return( true );
		else if( !(obj instanceof ISO8601Duration)) 
			return( false );
		else
		{
			ISO8601Duration d = (ISO8601Duration)obj;
			return( value.equals( d.value ));
		}
	}

	public int hashCode()
	{
		return value.hashCode();
	}

	protected void adjustTimeZoneInternal()
	{
		//ignore tz as this is not supported for duration
	}

}
