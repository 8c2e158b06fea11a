package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.util.Date;
import java.util.TimeZone;

/**
 * The ISO-8601 gMonthDay data type.
 */
public class ISO8601GMonthDayDataType extends ISO8601DataType
{
	/**
	 * Shared instance created on first use; it is not thread-safe.
	 */
	private static ISO8601GMonthDayDataType instance;
	
  private ISO8601GMonthDay minInclusive;
  private ISO8601GMonthDay maxInclusive;
  private ISO8601GMonthDay minExclusive;
  private ISO8601GMonthDay maxExclusive;
	
	/**
	 * Create an ISO8601GMonthDayDataType
	 */
	public ISO8601GMonthDayDataType()
	{
		this(false);
	}
	
	/**
	 * The singleton flag makes checkSingleton block bound changes on the shared instance.
	 */
	ISO8601GMonthDayDataType(boolean singleton)
	{
	  super(singleton);
	}
	
	/**
	 * Return the instance if its defined otherwise create it.
	 */
	public static DataType getInstance()
	{
		if(instance == null)
		{
			instance = new ISO8601GMonthDayDataType(true);
		}
		return instance;
	}

  @Override
  public Object getMaxInclusive()
  {
    return maxInclusive;
  }

  @Override
  public void setMaxInclusive(Object maxInclusive)
  {
    checkSingleton();
    // Non-ISO8601GMonthDay values fail here with ClassCastException; null clears the bound.
    this.maxInclusive = (ISO8601GMonthDay)maxInclusive;
  }

  @Override
  public Object getMinInclusive()
  {
    return minInclusive;
  }

  @Override
  public void setMinInclusive(Object minInclusive)
  {
    checkSingleton();
    this.minInclusive = (ISO8601GMonthDay)minInclusive;
  }

  @Override
  public Object getMaxExclusive()
  {
    return maxExclusive;
  }

  @Override
  public void setMaxExclusive(Object maxExclusive)
  {
    checkSingleton();
    this.maxExclusive = (ISO8601GMonthDay)maxExclusive;
  }

  @Override
  public Object getMinExclusive()
  {
    return minExclusive;
  }

  @Override
  public void setMinExclusive(Object minExclusive)
  {
    checkSingleton();
    this.minExclusive = (ISO8601GMonthDay)minExclusive;
  }

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.DataType#isDate()
	 */
	public boolean isDate() 
	{
		// A month-day is treated as a date and has no time part.
		return true;
	}

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.DataType#isTime()
	 */
	public boolean isTime() 
	{
		return false;
	}

	/**
	 * Overrides the createObject method to create an ISO 8601 Month Day object
	 * @param definingDataComponentDecl
	 *            The Data Component declaration for the object.
	 * @return A new object of the ISO8601 Month Day type.
	 */
	Object createObject(DataComponent definingDataComponentDecl) 
	{
	  // The declaration is ignored and a new default month-day is returned.
	  return new ISO8601GMonthDay();
	}

	/**
	 * @see biz.c24.io.api.data.DataType#createObject(java.util.Date)
	 */
	public Object createObject(Date value) 
	{
		return new ISO8601GMonthDay(value);
	}

	/**
	 * @see biz.c24.io.api.data.DataType#createObject(long)
	 */
	public Object createObject(long value) 
	{
		return new ISO8601GMonthDay(value);
	}
	
	/**
	 * @see biz.c24.io.api.data.DataType#createObject(long, java.util.TimeZone)
	 */
	public Object createObject(long value, TimeZone timeZone)
	{
		return new ISO8601GMonthDay(value, timeZone);
	}

	/**
	 * Returns the ISO8601GMonthDay class
	 * @return The ISO8601GMonthDay class
	 */
	public Class getValidObjectClass() 
	{
		return ISO8601GMonthDay.class;
	}
	
	/**
	 * @see biz.c24.io.api.data.DataType#formatObjectOverride(java.lang.Object)
	 */
  public String formatObjectOverride(Object obj)
  {
    // Null formats as the empty string.
    if (null == obj)
      return "";
    if (obj instanceof ISO8601GMonthDay)
      return obj.toString();
    // Objects of any other class are rejected.
    throw new ClassCastException();
  }

  /**
   * @see biz.c24.io.api.data.DataType#parseObjectOverride(java.lang.String)
   */
  Object parseObjectOverride(String str) throws ParserException
  {
    // The constructor already wraps parse errors in a ParserException, so there is no extra catch
    // here.
    return new ISO8601GMonthDay(str);
  }
}
