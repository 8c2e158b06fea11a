package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.util.Date;
import java.util.TimeZone;

/**
 * The ISO-8601 gYear data type.
 */
public class ISO8601GYearDataType extends ISO8601DataType
{
	/**
	 * Created lazily without synchronisation, so concurrent first calls may build more than one.
	 */
	private static ISO8601GYearDataType instance;
	
  private ISO8601GYear minInclusive;
  private ISO8601GYear maxInclusive;
  private ISO8601GYear minExclusive;
  private ISO8601GYear maxExclusive;
	
	/**
	 * Create an ISO8601GYearDataType
	 */
	public ISO8601GYearDataType()
	{
		this(false);
	}
	
	/**
	 * The singleton flag makes checkSingleton reject facet changes on the shared instance.
	 */
	ISO8601GYearDataType(boolean singleton)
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
			instance = new ISO8601GYearDataType(true);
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
    // Rejects non-ISO8601GYear values with ClassCastException; null clears the bound.
    this.maxInclusive = (ISO8601GYear)maxInclusive;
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
    this.minInclusive = (ISO8601GYear)minInclusive;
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
    this.maxExclusive = (ISO8601GYear)maxExclusive;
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
    this.minExclusive = (ISO8601GYear)minExclusive;
  }

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.DataType#isDate()
	 */
	public boolean isDate() 
	{
		// A gYear is a date value and has no time part.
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
	 * Overrides the createObject method to create an ISO 8601 Year object
	 * @param definingDataComponentDecl
	 *            The Data Component declaration for the object.
	 * @return A new object of the ISO8601 Year type.
	 */
	Object createObject(DataComponent definingDataComponentDecl) 
	{
	  // Ignores the declaration and returns a fresh year-1 default.
	  return new ISO8601GYear();
	}

	/**
	 * @see biz.c24.io.api.data.DataType#createObject(java.util.Date)
	 */
	public Object createObject(Date value) 
	{
		return new ISO8601GYear(value);
	}

	/**
	 * @see biz.c24.io.api.data.DataType#createObject(long)
	 */
	public Object createObject(long value) 
	{
		return new ISO8601GYear(value);
	}
	
	/**
	 * @see biz.c24.io.api.data.DataType#createObject(long, java.util.TimeZone)
	 */
	public Object createObject(long value, TimeZone timeZone)
	{
		return new ISO8601GYear(value, timeZone);
	}

	/**
	 * Returns the ISO8601GYear class
	 * @return The ISO8601GYear class
	 */
	public Class getValidObjectClass() 
	{
		return ISO8601GYear.class;
	}
	
	/**
	 * @see biz.c24.io.api.data.DataType#formatObjectOverride(java.lang.Object)
	 */
  public String formatObjectOverride(Object obj)
  {
    // Null formats as the empty string.
    if (null == obj)
      return "";
    if (obj instanceof ISO8601GYear)
      return obj.toString();
    // Values of any other class are rejected here.
    throw new ClassCastException();
  }

  /**
   * @see biz.c24.io.api.data.DataType#parseObjectOverride(java.lang.String)
   */
  Object parseObjectOverride(String str) throws ParserException
  {
    // Any exception from construction is turned into a ParserException labelled with this type's
    // name.
    try{
      return new ISO8601GYear(str);
    }
    catch(Exception e)
    {
      throw new ParserException(e.getMessage(), getName());
    }
  }
}
