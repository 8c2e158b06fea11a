package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * A dedicated data type for {@link Blob}s based on {@link StringDataType}.
 * 
 */
public class SQLBlobDataType extends StringDataType
{
  private static SQLBlobDataType instance;

  public SQLBlobDataType()
  {
    this(false);
  }

  SQLBlobDataType(boolean singleton)
  {
    super(singleton);
  }

  public static DataType getInstance()
  {
    if (instance == null)
    {
      instance = new SQLBlobDataType(true);
    }

    return instance;
  }

  /**
   * The default value is an empty blob.
   */
  Object createObject(DataComponent definingDataComponentDecl)
  {
    return new SQLBlob();
  }

  /**
   * @see biz.c24.io.api.data.StringDataType#getValidObjectClass()
   */
  public Class getValidObjectClass()
  {
    return Blob.class;
  }

  /**
   * @return the value of the BLOB as a string or an empty string if the value is 'null'.
   */
  public String formatObjectOverride(Object obj)
  {
    if (obj == null)
    {
      return "";
    }
    else if (obj instanceof Blob)
    {
      // Decodes with the platform default charset, the same one parseObjectOverride uses to
      // encode.
      return new String(readBytes((Blob)obj));
    }
    else
    {
      throw new ClassCastException();
    }
  }

  Object parseObjectOverride(String text) throws ParserException
  {
    // Encodes the text with the platform default charset.
    return new SQLBlob(text.getBytes());
  }

  /**
   * A utility method that returns a byte array representation of the specified {@link Blob} or null
   * if an exception occurred while trying to read the contents of the BLOB.
   * 
   * @param blob the Blob.
   * @return a byte array representation of the specified {@link Blob} or null
   * if an exception occurred while trying to read the contents of the BLOB.
   */
  public static byte[] readBytes(Blob blob)
  {
    // Reads the whole blob from position 1. Content longer than Integer.MAX_VALUE is cut off by
    // the int cast.
    try
    {
      return blob.getBytes(1l, (int)blob.length());
    }
    catch (SQLException e)
    {
      return null;
    }
  }
}
