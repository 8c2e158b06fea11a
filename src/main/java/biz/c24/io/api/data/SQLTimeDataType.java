package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.sql.Time;
import java.util.Date;
import java.util.TimeZone;

/**
 * A data type representing a time of day, without any date information.
 * 
 */
public class SQLTimeDataType extends DateDataType
{
  private static SQLTimeDataType instance;
  /**
   * These bounds are per instance. Their setters call checkSingleton, so the shared instance
   * cannot be changed.
   */
  private Time minInclusive;
  private Time maxInclusive;
  private Time minExclusive;
  private Time maxExclusive;

  public SQLTimeDataType()
  {
    this(false);
  }

  SQLTimeDataType(boolean singleton)
  {
    super(singleton);
  }

  public static DataType getInstance()
  {
    if (instance == null)
    {
      instance = new SQLTimeDataType(true);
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

    // The cast requires a java.sql.Time or null.
    this.maxInclusive = (Time)maxInclusive;
  }

  public Object getMinInclusive()
  {
    return minInclusive;
  }

  public void setMinInclusive(Object minInclusive)
  {
    checkSingleton();

    this.minInclusive = (Time)minInclusive;
  }

  public Object getMaxExclusive()
  {
    return maxExclusive;
  }

  public void setMaxExclusive(Object maxExclusive)
  {
    checkSingleton();

    this.maxExclusive = (Time)maxExclusive;
  }

  public Object getMinExclusive()
  {
    return minExclusive;
  }

  public void setMinExclusive(Object minExclusive)
  {
    checkSingleton();

    this.minExclusive = (Time)minExclusive;
  }

  Object createObject(DataComponent definingDataComponentDecl)
  {
    // The default is epoch millisecond 0.
    return new Time(0);
  }

  /**
   * Creates a new {@link Time} instance using the specified {@link java.util.Date}'s time value.
   * 
   * @param value creates a new {@link Time} instance based upon the specified {@link java.util.Date}.
   * @return a new {@link Time} instance based upon the specified {@link java.util.Date}.
   */
  public Object createObject(Date value)
  {
    return new Time(value.getTime());
  }

  /**
   * Creates an {@link Time} instance using the specified time in milliseconds.
   * 
   * @param value creates a new {@link Time} instance based upon the specified time.
   * @return a new {@link Time} instance based upon the specified time.
   */
  public Object createObject(long value)
  {
    return new Time(value);
  }

  /**
   * Creates an {@link Time} instance using the specified time in milliseconds.
   * Time zones currently not supported.
   * 
   * @param value creates a new {@link Time} instance based upon the specified time.
   * @param timeZone time zone to use (currently not used)
   * @return a new {@link Time} instance based upon the specified time.
   */
  public Object createObject(long value, TimeZone timeZone)
  {
    // The time zone argument is ignored.
    return createObject(value);
  }

  /**
   * @return {@link Time}.class
   * @see biz.c24.io.api.data.DateDataType#getValidObjectClass()
   */
  public Class getValidObjectClass()
  {
    return Time.class;
  }

  /**
   * @return the {@link Time}'s String value.
   */
  public String formatObjectOverride(Object obj)
  {
    if (obj == null)
    {
      return "";
    }
    else if (obj instanceof Time)
    {
      // Time.toString gives hh:mm:ss, which Time.valueOf parses back.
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
      // Requires the hh:mm:ss form. Any failure becomes a ParserException carrying the type's
      // name.
      return Time.valueOf(text);
    }
    catch (Exception e)
    {
      throw new ParserException(e.getMessage(), getName());
    }
  }

  public boolean isDate()
  {
    return false;
  }

  public boolean isTime()
  {
    return true;
  }

  public final boolean isISO8601Based()
  {
    return false;
  }

}
