/*
 * Describes the ISO 8601 date-time type to the data layer: it parses text into ISO8601DateTime,
 * formats ISO8601DateTime or java.util.Date values back to text, creates values from milliseconds
 * or a Date, and holds four range facets. getInstance lazily builds one shared instance flagged as
 * a singleton, and every facet setter calls checkSingleton before it changes anything. How a plain
 * Date is formatted can be steered by a system property that names a zone.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

import java.util.Date;
import java.util.TimeZone;

public class ISO8601DateTimeDataType extends ISO8601DataType
{
	// Singleton instance (ISO8601DataType instances should be preset, polymorphic instances should be constructed explicitly)
	private static ISO8601DateTimeDataType instance;

	// Facets
	private ISO8601DateTime minInclusive;
	/**
	 * Facets hold ISO8601DateTime values; each setter casts its argument, so any other type fails
	 * with ClassCastException.
	 */
	private ISO8601DateTime maxInclusive;
	private ISO8601DateTime minExclusive;
	private ISO8601DateTime maxExclusive;

	public ISO8601DateTimeDataType(){
		this(false);
	}
	/**
	 * Package-private; true marks the shared instance created by getInstance, while the public
	 * constructor always passes false.
	 */
	ISO8601DateTimeDataType(boolean singleton)
	{
		super(singleton);
	}

	public static DataType getInstance()
	{
		if (instance == null)
		{
			instance = new ISO8601DateTimeDataType(true);
		}
		return instance;
	}

	// Facet
	public Object getMaxInclusive()
	{
		return maxInclusive;
	}

	public void setMaxInclusive(Object maxInclusive)
	{
		checkSingleton();
		this.maxInclusive = (ISO8601DateTime)maxInclusive;
	}


	public Object getMinInclusive()
	{
		return minInclusive;
	}
	public void setMinInclusive(Object minInclusive)
	{
		checkSingleton();
		this.minInclusive = (ISO8601DateTime)minInclusive;
	}

	public Object getMaxExclusive()
	{
		return maxExclusive;
	}
	public void setMaxExclusive(Object maxExclusive)
	{
		checkSingleton();
		this.maxExclusive = (ISO8601DateTime)maxExclusive;
	}

	public Object getMinExclusive()
	{
		return minExclusive;
	}
	public void setMinExclusive(Object minExclusive)
	{
		checkSingleton();
		this.minExclusive = (ISO8601DateTime)minExclusive;
	}

	/**
	 * Both isDate and isTime return true because the value carries a calendar date and a time of
	 * day.
	 */
	public boolean isDate()
	{
		return true;
	}

	public boolean isTime()
	{
		return true;
	}

	Object createObject(DataComponent definingDataComponentDecl)
	{
		return new ISO8601DateTime();
	}
	public Object createObject(Date value)
	{
		return new ISO8601DateTime(value);
	}
	public Object createObject(long value)
	{
		return new ISO8601DateTime(value);
	}
	/**
	 * The zone is passed through; the one-argument forms end up with a null zone through
	 * ISO8601DateTime(long).
	 */
	public Object createObject(long value, TimeZone timeZone){ return new ISO8601DateTime(value, timeZone); }

	public Class getValidObjectClass()
	{
		return ISO8601DateTime.class;
	}

	/**
	 * Catching Exception also turns runtime failures, such as a null string, into ParserException,
	 * reported under this type's getName rather than the value class name.
	 */
	Object parseObjectOverride(String str) throws ParserException 
	{
		try
		{
			return new ISO8601DateTime(str);
		}
		catch (Exception e)
		{
			throw new ParserException(e.getMessage(), getName());
		}
	}

	/**
	 * Returns "" for null, formats a Date through formatDate, uses toString for an
	 * ISO8601DateTime, and throws ClassCastException for anything else.
	 */
	public String formatObjectOverride(Object obj)
	{
		if (obj == null)
			return "";
		// java.util.Date and ISO8601DateTime are supported
		if (obj instanceof Date)
			return formatDate((Date)obj);
		if (obj instanceof ISO8601DateTime)
			return obj.toString();
		throw new ClassCastException();
	}

	public Date parseDate(String str) throws ParserException
	{
		// Unlike parseObjectOverride, a ParserException from the constructor propagates as thrown,
		// and runtime exceptions are not wrapped.
		return new ISO8601DateTime(str).toDate();
	}
	public String formatDate(Date date)
	{
		ISO8601DateTime d = new ISO8601DateTime(date);
		// The property is read on every call. If it is absent, the zone from construction is kept.
		// If it equals "NULL" in any letter case, the zone is set to null explicitly. Any other
		// value goes to TimeZone.getTimeZone, which falls back to GMT for an unrecognised ID.
		String tzId = Utils.stringSystemProperty("biz.c24.io.api.data.GenericDateTimeZoneAsISO8601", null);
		if (tzId != null)
		{
			if (tzId.equalsIgnoreCase("NULL"))
				d.setTimeZone((TimeZone)null); 
			else
				d.setTimeZone(TimeZone.getTimeZone(tzId));
		}
		return d.toString();
	}
}
