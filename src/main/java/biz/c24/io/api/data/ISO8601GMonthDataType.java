package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.util.Date;
import java.util.TimeZone;

/**
 * The ISO-8601 gMonth data type.
 */
public class ISO8601GMonthDataType extends ISO8601DataType
{
	/**
	 * Shared instance built on first use by getInstance; the check-then-create has no lock, so two
	 * threads may each build one.
	 */
	private static ISO8601GMonthDataType instance;
	
  private ISO8601GMonth minInclusive;
  private ISO8601GMonth maxInclusive;
  private ISO8601GMonth minExclusive;
  private ISO8601GMonth maxExclusive;
	
	/**
	 * Create an ISO8601GMonthDataType
	 */
	public ISO8601GMonthDataType()
	{
		this(false);
	}
  
  /**
   * The flag goes to the base class; checkSingleton is called before every facet setter so the
   * shared instance's bounds stay fixed.
   */
  ISO8601GMonthDataType(boolean singleton)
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
			instance = new ISO8601GMonthDataType(true);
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
    // The cast throws ClassCastException for any value that is not an ISO8601GMonth; null is
    // accepted and clears the bound.
    this.maxInclusive = (ISO8601GMonth)maxInclusive;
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
    this.minInclusive = (ISO8601GMonth)minInclusive;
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
    this.maxExclusive = (ISO8601GMonth)maxExclusive;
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
    this.minExclusive = (ISO8601GMonth)minExclusive;
  }

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.DataType#isDate()
	 */
	public boolean isDate() 
	{
		// A gMonth counts as a date value with no time part.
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
	 * Overrides the createObject method to create an ISO 8601 gMonth object
	 * @param definingDataComponentDecl
	 *            The Data Component declaration for the object.
	 * @return A new object of the ISO8601 gMonth type.
	 */
	Object createObject(DataComponent definingDataComponentDecl) 
	{
	  // The declaration is ignored; every call yields a new default month.
	  return new ISO8601GMonth();
	}

	/**
	 * @see biz.c24.io.api.data.DataType#createObject(java.util.Date)
	 */
	public Object createObject(Date value) 
	{
		return new ISO8601GMonth(value);
	}

	/**
	 * @see biz.c24.io.api.data.DataType#createObject(long)
	 */
	public Object createObject(long value) 
	{
		return new ISO8601GMonth(value);
	}
	
	/**
	 * @see biz.c24.io.api.data.DataType#createObject(long, java.util.TimeZone)
	 */
	public Object createObject(long value, TimeZone timeZone)
	{
		return new ISO8601GMonth(value, timeZone);
	}

	/**
	 * Returns the ISO8601GMonth class
	 * @return The ISO8601GMonth class
	 */
	public Class getValidObjectClass() 
	{
		return ISO8601GMonth.class;
	}
	
	/**
	 * @see biz.c24.io.api.data.DataType#formatObjectOverride(java.lang.Object)
	 */
  public String formatObjectOverride(Object obj)
  {
    // Null formats as the empty string rather than failing.
    if (null == obj)
      return "";
    if (obj instanceof ISO8601GMonth)
      return obj.toString();
    // Any other type is rejected, so callers must pass the class from getValidObjectClass.
    throw new ClassCastException();
  }

  /**
   * @see biz.c24.io.api.data.DataType#parseObjectOverride(java.lang.String)
   */
  Object parseObjectOverride(String str) throws ParserException
  {
    // Every failure, not only parse errors, is reported as a ParserException tagged with this
    // type's name.
    try{
      return new ISO8601GMonth(str);
    }
    catch(Exception e)
    {
      throw new ParserException(e.getMessage(), getName());
    }
  }
}
