package biz.c24.io.api.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Implementation of the Clob interface for use in SQL columns.
 * 
 * 
 */
public class SQLClob implements Clob
{
  /**
   * Never null until free is called.
   */
  private String value;

  /**
   * Creates an instance.
   */
  public SQLClob()
  {
    value = "";
  }

  /**
   * Creates an instance with the specified text.
   * 
   * @param text the initial CLOB value.
   */
  public SQLClob(String text)
  {
    if (text == null)
    {
      text = "";
    }
    this.value = text;
  }

  /**
   * @see java.sql.Clob#length()
   */
  public long length() throws SQLException
  {
    return value.length();
  }

  /**
   * @see java.sql.Clob#truncate(long)
   */
  public void truncate(long len) throws SQLException
  {
    // Keeps the first len characters. A len past the end throws.
    value = value.substring(0, (int)len);
  }

  /**
   * Returns this CLOB's content as an Ascii Stream.
   * 
   * @see java.sql.Clob#getAsciiStream()
   */
  public InputStream getAsciiStream() throws SQLException
  {
    // Encodes with the platform default charset, not strictly ASCII.
    return new ByteArrayInputStream(value.getBytes());
  }

  /**
   * Currently not implemented.
   * 
   * @throws SQLException
   * @see java.sql.Clob#setAsciiStream(long)
   */
  public OutputStream setAsciiStream(long pos) throws SQLException
  {
    throw new SQLException("CLOB is read only");
  }

  /**
   * Returns this CLOB's contents as a character stream.
   * 
   * @see java.sql.Clob#getCharacterStream()
   */
  public Reader getCharacterStream() throws SQLException
  {
    return new StringReader(value);
  }

  /**
   * @see java.sql.Clob#getCharacterStream(long, long)
   */
  public Reader getCharacterStream(long pos, long length)
  {
    // pos is 1-based as in getSubString. For pos 2 and length 3 this reads characters 1 to 3
    // counted from 0.
    int start = (new Long(pos)).intValue() - 1;
    int end = start + (new Long(length)).intValue();

    return new StringReader(value.substring(start, end));
  }

  /**
   * @throws SQLException
   * @see java.sql.Clob#setCharacterStream(long)
   */
  public Writer setCharacterStream(long pos) throws SQLException
  {
    throw new SQLException("CLOB is read only");
  }

  /**
   * @see java.sql.Clob#getSubString(long, int)
   */
  public String getSubString(long pos, int length) throws SQLException
  {
    // pos is 1-based as per the Clob contract
    int start = (int)pos - 1;
    // For pos 1 and length 3 this returns characters 0 to 2.
    return value.substring(start, start + length);
  }

  /**
   * Sets the value of this CLOB based on the {@link String}.  CURRENTLY NOT IMPLEMENTED.
   * 
   * @throws SQLException
   * @see java.sql.Clob#setString(long, java.lang.String)
   */
  public int setString(long pos, String str) throws SQLException
  {
    throw new SQLException("CLOB is read only");
  }

  /**
   * Sets the value of this CLOB based on the {@link String}.  CURRENTLY NOT IMPLEMENTED.
   * 
   * @throws SQLException
   * @see java.sql.Clob#setString(long, java.lang.String, int, int)
   */
  public int setString(long pos, String str, int offset, int len) throws SQLException
  {
    throw new SQLException("CLOB is read only");
  }

  /**
   * @throws SQLException
   * @see java.sql.Clob#position(java.lang.String, long)
   */
  public long position(String searchstr, long start) throws SQLException
  {
    throw new SQLException("CLOB position can not be calculated");
  }

  /**
   * @throws SQLException
   * @see java.sql.Clob#position(Clob, long)
   */
  public long position(Clob searchstr, long start) throws SQLException
  {
    throw new SQLException("CLOB position can not be calculated");
  }

  /**
   * Performs any clean up necessary.
   */
  public void free()
  {
    value = null;
  }

  /**
   * Returns the raw value as a string
   */
  public String toString()
  {
    return value.toString();
  }

  /**
   * Compares two SQLClobs for equality.
   */
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof SQLClob)
    {
      SQLClob other = (SQLClob)obj;
      // Content equality, consistent with hashCode.
      return value.equals(other.value);
    }
    else
    {
      return false;
    }
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode()
  {
    return value.hashCode();
  }
}
