/*
 * Describes the ISO 8601 duration type to the data layer: it parses text into ISO8601Duration,
 * formats only ISO8601Duration values, creates values from a Date or a millisecond length, and
 * holds four range facets. getInstance lazily builds one shared instance flagged as a singleton,
 * and each facet setter calls checkSingleton before it changes anything.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.util.Date;
import java.util.TimeZone;

public class ISO8601DurationDataType extends ISO8601DataType
{
	// Singleton instance (ISO8601DataType instances should be preset, polymorphic instances should be constructed explicitly)
	private static ISO8601DurationDataType instance;

	// Facets
	private ISO8601Duration minInclusive;
	/**
	 * Facets hold ISO8601Duration values, and each setter's cast rejects any other type with
	 * ClassCastException.
	 */
	private ISO8601Duration maxInclusive;
	private ISO8601Duration minExclusive;
	private ISO8601Duration maxExclusive;

	public ISO8601DurationDataType(){
		this(false);
	}
	ISO8601DurationDataType(boolean singleton)
	{
		super(singleton);
	}

	public static DataType getInstance()
	{
		if (instance == null)
		{
			instance = new ISO8601DurationDataType(true);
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
		this.maxInclusive = (ISO8601Duration)maxInclusive;
	}


	public Object getMinInclusive()
	{
		return minInclusive;
	}
	public void setMinInclusive(Object minInclusive)
	{
		checkSingleton();
		this.minInclusive = (ISO8601Duration)minInclusive;
	}

	public Object getMaxExclusive()
	{
		return maxExclusive;
	}
	public void setMaxExclusive(Object maxExclusive)
	{
		checkSingleton();
		this.maxExclusive = (ISO8601Duration)maxExclusive;
	}

	public Object getMinExclusive()
	{
		return minExclusive;
	}
	public void setMinExclusive(Object minExclusive)
	{
		checkSingleton();
		this.minExclusive = (ISO8601Duration)minExclusive;
	}

	/**
	 * isDate returns false and isTime returns true, so a duration is treated as time-like but not
	 * as a calendar date.
	 */
	public boolean isDate()
	{
		return false;
	}

	public boolean isTime()
	{
		return true;
	}

	Object createObject(DataComponent definingDataComponentDecl)
	{
		return new ISO8601Duration();
	}
	public Object createObject(Date value)
	{
		return new ISO8601Duration(value);
	}
	public Object createObject(long value)
	{
		return new ISO8601Duration(value);
	}
	/**
	 * The zone argument is dropped because a duration carries no zone.
	 */
	public Object createObject(long value, TimeZone timeZone) { return createObject(value); }

	public Class getValidObjectClass()
	{
		return ISO8601Duration.class;
	}

	/**
	 * Returns "" for null and throws ClassCastException for anything other than an
	 * ISO8601Duration, including a java.util.Date.
	 */
	public String formatObjectOverride(Object obj)
	{
		if (obj == null)
			return "";
		// only ISO8601Duration is supported
		if (obj instanceof ISO8601Duration)
			return obj.toString();
		throw new ClassCastException();
	}

	/**
	 * Unlike the date-time type, nothing is rewrapped here: a parse failure keeps the
	 * "ISO8601Duration" name instead of getName, and runtime exceptions propagate as thrown.
	 */
	Object parseObjectOverride(String str) throws ParserException 
	{
		return new ISO8601Duration(str);
	}
}
