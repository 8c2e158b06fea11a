package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * A dedicated data type for {@link Clob}s based on {@link StringDataType}.
 * 
 */
public class SQLClobDataType extends StringDataType
{
  private static SQLClobDataType instance;

  public SQLClobDataType()
  {
    this(false);
  }

  SQLClobDataType(boolean singleton)
  {
    super(singleton);
  }

  public static DataType getInstance()
  {
    if (instance == null)
    {
      instance = new SQLClobDataType(true);
    }

    return instance;
  }

  /**
   * @return a new empty {@link SQLClob}.
   */
  Object createObject(DataComponent definingDataComponentDecl)
  {
    // The default value is an empty CLOB.
    return new SQLClob();
  }

  /**
   * @return {@link Clob}.class
   * 
   * @see biz.c24.io.api.data.StringDataType#getValidObjectClass()
   */
  public Class getValidObjectClass()
  {
    return Clob.class;
  }

  /**
   * @return a string representing the CLOB's value.
   */
  public String formatObjectOverride(Object obj)
  {
    if (obj == null)
    {
      return "";
    }
    else if (obj instanceof Clob)
    {
      return readString((Clob)obj);
    }
    else
    {
      throw new ClassCastException();
    }
  }

  /**
   * A null text is turned into an empty clob by SQLClob.
   */
  Object parseObjectOverride(String text) throws ParserException
  {
    return new SQLClob(text);
  }

  /**
   * A utility method that returns a String representation of the specified {@link Clob}.
   * 
   * @param clob the Clob.
   * @return a String representation of the specified {@link Clob}.
   */
  public static String readString(Clob clob)
  {
    // Reads the full text from 1-based position 1. A failure returns null, which
    // formatObjectOverride then passes on.
    try
    {
      return clob.getSubString(1l, (int)clob.length());
    }
    catch (SQLException e)
    {
      return null;
    }
  }
}
