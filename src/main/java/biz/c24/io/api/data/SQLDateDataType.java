package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.sql.Date;
import java.util.TimeZone;

/**
 * A data type representing a calendar date, with no time component, in the standard Gregorian calendar
 * 
 */
public class SQLDateDataType extends DateDataType
{
  private static SQLDateDataType instance;
  /**
   * These bounds are per instance. Their setters refuse the shared singleton through
   * checkSingleton.
   */
  private Date minInclusive;
  private Date maxInclusive;
  private Date minExclusive;
  private Date maxExclusive;

  public SQLDateDataType()
  {
    this(false);
  }

  SQLDateDataType(boolean singleton)
  {
    super(singleton);
  }

  public static DataType getInstance()
  {
    if (instance == null)
    {
      instance = new SQLDateDataType(true);
    }

    return instance;
  }

  public Object getMaxInclusive()
  {
    return maxInclusive;
  }

  public void setMaxInclusive(Object maxInclusive)
  {
    checkSingleton();

    // Throws ClassCastException unless the argument is a java.sql.Date or null.
    this.maxInclusive = (Date)maxInclusive;
  }

  public Object getMinInclusive()
  {
    return minInclusive;
  }

  public void setMinInclusive(Object minInclusive)
  {
    checkSingleton();

    this.minInclusive = (Date)minInclusive;
  }

  public Object getMaxExclusive()
  {
    return maxExclusive;
  }

  public void setMaxExclusive(Object maxExclusive)
  {
    checkSingleton();

    this.maxExclusive = (Date)maxExclusive;
  }

  public Object getMinExclusive()
  {
    return minExclusive;
  }

  public void setMinExclusive(Object minExclusive)
  {
    checkSingleton();

    this.minExclusive = (Date)minExclusive;
  }

  Object createObject(DataComponent definingDataComponentDecl)
  {
    // The default is epoch millisecond 0.
    return new Date(0);
  }

  /**
   * Creates a {@link Date} instance using the specified {@link java.util.Date} object's time value.
   * 
   * @param value creates a new {@link Date} instance based upon the specified {@link java.util.Date}.
   * @return a new {@link Date} instance based upon the specified {@link java.util.Date}.
   */
  public Object createObject(java.util.Date value)
  {
    return new Date(value.getTime());
  }

  /**
   * Creates a {@link Date} instance using the specified time in milliseconds.
   * 
   * @param value creates a new {@link Date} instance based upon the specified time.
   * @return a new {@link Date} instance based upon the specified time.
   */
  public Object createObject(long value)
  {
    return new Date(value);
  }

  /**
   * Creates a {@link Date} instance using the specified time in milliseconds.
   * Currently time zones are not supported.
   * 
   * @param value creates a new {@link Date} instance based upon the specified time.
   * @param timeZone the timezone to use (currently not used)
   * @return a new {@link Date} instance based upon the specified time.
   */
  public Object createObject(long value, TimeZone timeZone)
  {
    // The time zone is ignored, and millis are used as given.
    return createObject(value);
  }

  /**
   * @return {@link Date}.class
   * 
   * @see biz.c24.io.api.data.DateDataType#getValidObjectClass()
   */
  public Class getValidObjectClass()
  {
    return Date.class;
  }

  /**
   * @return the {@link Date}'s String value.
   */
  public String formatObjectOverride(Object obj)
  {
    if (obj == null)
    {
      return "";
    }
    else if (obj instanceof Date)
    {
      // java.sql.Date.toString gives the yyyy-mm-dd form, which valueOf in parseObjectOverride
      // reads back.
      return obj.toString();
    }
    else
    {
      throw new ClassCastException();
    }
  }

  Object parseObjectOverride(String text) throws ParserException
  {
    try
    {
      // Accepts only the yyyy-[m]m-[d]d form. Any failure, including a null text, is rethrown as
      // ParserException.
      return Date.valueOf(text);
    }
    catch (Exception e)
    {
      throw new ParserException(e.getMessage(), getName());
    }
  }

  public boolean isDate()
  {
    return true;
  }

  public boolean isTime()
  {
    return false;
  }

  public final boolean isISO8601Based()
  {
    return false;
  }

}
