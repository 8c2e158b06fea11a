package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.util.Date;
import java.util.TimeZone;

/**
 * The ISO-8601 gYearMonth data type.
 */
public class ISO8601GYearMonthDataType extends ISO8601DataType
{
	/**
	 * Lazily created shared instance; the first-call check is not synchronised.
	 */
	private static ISO8601GYearMonthDataType instance;
	
  private ISO8601GYearMonth minInclusive;
  private ISO8601GYearMonth maxInclusive;
  private ISO8601GYearMonth minExclusive;
  private ISO8601GYearMonth maxExclusive;
	
	/**
	 * Create an <code>ISO8601GYearMonthDataType</code>
	 */
	public ISO8601GYearMonthDataType()
	{
		this(false);
	}
	
	/**
	 * The flag marks the shared instance so checkSingleton refuses bound changes on it.
	 */
	ISO8601GYearMonthDataType(boolean singleton)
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
			instance = new ISO8601GYearMonthDataType(true);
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
    // The cast rejects non-ISO8601GYearMonth values; null clears the bound.
    this.maxInclusive = (ISO8601GYearMonth)maxInclusive;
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
    this.minInclusive = (ISO8601GYearMonth)minInclusive;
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
    this.maxExclusive = (ISO8601GYearMonth)maxExclusive;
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
    this.minExclusive = (ISO8601GYearMonth)minExclusive;
  }

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.DataType#isDate()
	 */
	public boolean isDate() 
	{
		// A year-month is treated as a date with no time part.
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
	 * Overrides the createObject method to create an ISO 8601 Year Month object
	 * @param definingDataComponentDecl
	 *            The Data Component declaration for the object.
	 * @return A new object of the ISO8601 Year Month type.
	 */
	Object createObject(DataComponent definingDataComponentDecl) 
	{
	  // The declaration is ignored; every call returns a new default year-month.
	  return new ISO8601GYearMonth();
	}

	/**
	 * @see biz.c24.io.api.data.DataType#createObject(java.util.Date)
	 */
	public Object createObject(Date value) 
	{
		return new ISO8601GYearMonth(value);
	}

	/**
	 * @see biz.c24.io.api.data.DataType#createObject(long)
	 */
	public Object createObject(long value) 
	{
		return new ISO8601GYearMonth(value);
	}
	
	/**
	 * @see biz.c24.io.api.data.DataType#createObject(long, java.util.TimeZone)
	 */
	public Object createObject(long value, TimeZone timeZone)
	{
		return new ISO8601GYearMonth(value, timeZone);
	}

	/**
	 * Returns the ISO8601GYearMonth class
	 * @return The ISO8601GYearMonth class
	 */
	public Class getValidObjectClass() 
	{
		return ISO8601GYearMonth.class;
	}
	
	/**
	 * @see biz.c24.io.api.data.DataType#formatObjectOverride(java.lang.Object)
	 */
  public String formatObjectOverride(Object obj)
  {
    // Null formats as the empty string.
    if (null == obj)
      return "";
    if (obj instanceof ISO8601GYearMonth)
      return obj.toString();
    // Any other class fails with ClassCastException.
    throw new ClassCastException();
  }

  /**
   * @see biz.c24.io.api.data.DataType#parseObjectOverride(java.lang.String)
   */
  Object parseObjectOverride(String str) throws ParserException
  {
    // The constructor already turns parse errors into a ParserException.
    return new ISO8601GYearMonth(str);
  }
}
