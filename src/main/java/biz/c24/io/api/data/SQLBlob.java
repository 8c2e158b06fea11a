package biz.c24.io.api.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Implementation of the Blob interface for use in SQL columns.
 * 
 * 
 */
public class SQLBlob implements Blob
{
  /**
   * Never null after construction; only free sets it to null, and later calls then fail.
   */
  private byte[] value;

  /**
   * Creates an instance with an empty array of bytes
   */
  public SQLBlob()
  {
    value = new byte[0];
  }

  /**
   * Creates an instance and sets the specified value
   */
  public SQLBlob(byte[] value)
  {
    // A null argument becomes an empty array. A non-null array is kept as given and is not copied.
    if (value == null)
    {
      value = new byte[0];
    }
    this.value = value;
  }

  /**
   * @see java.sql.Blob#length()
   */
  public long length() throws SQLException
  {
    return value.length;
  }

  /**
   * @see java.sql.Blob#truncate(long)
   */
  public void truncate(long len) throws SQLException
  {
    // Keeps the first len bytes. A len larger than the current length throws from arraycopy, and
    // it does not grow the array.
    byte[] temp = new byte[(int)len];
    System.arraycopy(value, 0, temp, 0, (int)len);
    value = temp;
  }

  /**
   * @see java.sql.Blob#getBytes(long, int)
   */
  public byte[] getBytes(long pos, int length) throws SQLException
  {
    byte[] temp = new byte[length];
    // pos is 1-based as per the Blob contract
    System.arraycopy(value, (int)pos - 1, temp, 0, length);
    return temp;
  }

  /**
   * Sets the specified bytes to this blob.  Currently not implemented.
   * 
   * @throws SQLException
   * @see java.sql.Blob#setBytes(long, byte[])
   */
  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    throw new SQLException("BLOB is read only");
  }

  /**
   * Sets the specified bytes to this blob.  Currently not implemented.
   * 
   * @throws SQLException
   * @see java.sql.Blob#setBytes(long, byte[], int, int)
   */
  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
  {
    throw new SQLException("BLOB is read only");
  }

  /**
   * Determines the position of the specified base in the <code>Blob</code>. Currently not implemented.
   * 
   * @throws SQLException
   * @see java.sql.Blob#position(byte[], long)
   */
  public long position(byte[] pattern, long start) throws SQLException
  {
    throw new SQLException("BLOB position can not be calculated");
  }

  /**
   * Retrieves bytes from this blob as an inputstream.
   */
  public InputStream getBinaryStream() throws SQLException
  {
    return new ByteArrayInputStream(value);
  }

  /**
   * @see java.sql.Blob#getBinaryStream(long, long)
   */
  public InputStream getBinaryStream(long pos, long length)
  {
    // pos is 1-based as in getBytes. Out-of-range values are clamped by ByteArrayInputStream
    // rather than rejected.
    int position = (new Long(pos)).intValue() - 1;
    int size = (new Long(length)).intValue();

    return new ByteArrayInputStream(value, position, size);
  }

  /**
   * @throws SQLException
   * @see java.sql.Blob#setBinaryStream(long)
   */
  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    throw new SQLException("BLOB is read only");
  }

  /**
   * Determines the position of the given {@link java.sql.Blob} in the <code>Blob</code>.
   * 
   * @throws SQLException
   * @see java.sql.Blob#position(Blob, long)
   */
  public long position(Blob pattern, long start) throws SQLException
  {
    throw new SQLException("BLOB position can not be calculated");
  }

  /**
   * Performs any clean up necessary.
   */
  public void free()
  {
    value = null;
  }

  /**
   * Returns the string form of the underlying byte array
   */
  public String toString()
  {
    // Decodes with the platform default charset, as SQLBlobDataType formats a BLOB.
    return new String(value);
  }

  /**
   * Compares two SQLBlobs for equality.
   */
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof SQLBlob)
    {
      SQLBlob other = (SQLBlob)obj;
      // Equality and hashCode are by byte content, so they stay consistent with each other.
      return Arrays.equals(value, other.value);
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
    return Arrays.hashCode(value);
  }
}
