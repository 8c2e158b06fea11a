/*
 * Describes the ISO 8601 day-of-month type to the data layer: it parses text into ISO8601GDay,
 * formats only ISO8601GDay values, creates values from a Date or milliseconds with an optional
 * zone, and holds four range facets. getInstance lazily builds one shared instance flagged as a
 * singleton, and each facet setter calls checkSingleton before it changes anything.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.util.Date;
import java.util.TimeZone;

public class ISO8601GDayDataType extends ISO8601DataType
{
	// Singleton instance (ISO8601DataType instances should be preset, polymorphic instances should be constructed explicitly)
	private static ISO8601GDayDataType instance;

	// Facets
	private ISO8601GDay minInclusive;
	/**
	 * Facets hold ISO8601GDay values, and each setter's cast rejects any other type with
	 * ClassCastException.
	 */
	private ISO8601GDay maxInclusive;
	private ISO8601GDay minExclusive;
	private ISO8601GDay maxExclusive;

	public ISO8601GDayDataType(){
		this(false);
	}
	ISO8601GDayDataType(boolean singleton)
	{
		super(singleton);
	}

	public static DataType getInstance()
	{
		if (instance == null)
		{
			instance = new ISO8601GDayDataType(true);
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
		this.maxInclusive = (ISO8601GDay)maxInclusive;
	}


	public Object getMinInclusive()
	{
		return minInclusive;
	}
	public void setMinInclusive(Object minInclusive)
	{
		checkSingleton();
		this.minInclusive = (ISO8601GDay)minInclusive;
	}

	public Object getMaxExclusive()
	{
		return maxExclusive;
	}
	public void setMaxExclusive(Object maxExclusive)
	{
		checkSingleton();
		this.maxExclusive = (ISO8601GDay)maxExclusive;
	}

	public Object getMinExclusive()
	{
		return minExclusive;
	}
	public void setMinExclusive(Object minExclusive)
	{
		checkSingleton();
		this.minExclusive = (ISO8601GDay)minExclusive;
	}

	/**
	 * isDate returns true and isTime returns false, since the value is a day of the month with no
	 * time of day.
	 */
	public boolean isDate()
	{
		return true;
	}

	public boolean isTime()
	{
		return false;
	}

	Object createObject(DataComponent definingDataComponentDecl)
	{
		return new ISO8601GDay();
	}
	public Object createObject(Date value)
	{
		return new ISO8601GDay(value);
	}
	public Object createObject(long value)
	{
		return new ISO8601GDay(value);
	}
	/**
	 * The one-argument long and Date forms fall back to ISO8601GDay's default-zone constructor.
	 */
	public Object createObject(long value, TimeZone timeZone) { return new ISO8601GDay(value, timeZone); }

	public Class getValidObjectClass()
	{
		return ISO8601GDay.class;
	}

	/**
	 * Returns "" for null and throws ClassCastException for anything other than an ISO8601GDay,
	 * including a java.util.Date.
	 */
	public String formatObjectOverride(Object obj)
	{
		if (obj == null)
			return "";
		// only ISO8601GDay is supported
		if (obj instanceof ISO8601GDay)
			return obj.toString();
		throw new ClassCastException();
	}

	/**
	 * Catching Exception turns any failure, a null string included, into ParserException named by
	 * getName.
	 */
	Object parseObjectOverride(String str) throws ParserException
	{
		try
		{
			return new ISO8601GDay(str);
		}
		catch (Exception e)
		{
			throw new ParserException(e.getMessage(), getName());
		}
	}
}
