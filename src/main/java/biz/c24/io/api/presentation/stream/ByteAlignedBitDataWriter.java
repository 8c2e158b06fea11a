package biz.c24.io.api.presentation.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is minimal implementation of BitDataWriter just to support byte aligned
 * writing.
 */
public class ByteAlignedBitDataWriter
{
  protected OutputStream stream;
  protected int writtenBytes = 0;

  /**
   * Instantiates the object around specified stream.
   * 
   * @param out the output stream
   */
  public ByteAlignedBitDataWriter(OutputStream out)
  {
    // The stream is required up front so that no write has to check it again.
    if (null == out)
    {
      throw new IllegalArgumentException("Underlying output stream is NULL");
    }

    // The stream belongs to the caller and is closed by close().
    this.stream = out;
  }

  /**
   * Writes byte with specified length.
   * 
   * @param data the byte data to write.
   * @param length the length to write.
   * @throws IOException
   */
  public void writeByte(byte data, int length)
    throws IOException
  {
    checkLength(Byte.SIZE, length);
    writePrimitives(data, length);
  }

  /**
   * Writes short with specified length.
   * 
   * @param data the short data to write.
   * @param length the length to write.
   * @throws IOException
   */
  public void writeShort(short data, int length)
    throws IOException
  {
    checkLength(Short.SIZE, length);
    writePrimitives(data, length);
  }

  /**
   * Writes integer with specified length.
   * 
   * @param data the integer data to write.
   * @param length the length to write.
   * @throws IOException
   */
  public void writeInteger(int data, int length)
    throws IOException
  {
    checkLength(Integer.SIZE, length);
    writePrimitives(data, length);
  }

  /**
   * Writes long with specified length.
   * 
   * @param data the long data to write.
   * @param length the length to write.
   * @throws IOException
   */
  public void writeLong(long data, int length)
    throws IOException
  {
    checkLength(Long.SIZE, length);
    writePrimitives(data, length);
  }

  /**
   * Writes byte array with specified length into the stream.
   * 
   * @param data the data to write
   * @param length the number of bites to write
   * @throws IOException
   */
  public void write(byte[] data, int length)
    throws IOException
  {
    // Only the first length/8 bytes of the array are written and counted, and the length is not
    // checked against the array size.
    this.stream.write(data, 0, acquireLength(length));
    this.writtenBytes += acquireLength(length);
  }

  /**
   * Flushes the stream.
   * 
   * @throws IOException
   */
  public void flush()
    throws IOException
  {
    this.stream.flush();
  }

  /**
   * Closes the stream.
   * 
   * @throws IOException
   */
  public void close()
    throws IOException
  {
    // Flushing first makes buffered bytes reach the stream before it closes.
    this.stream.flush();
    this.stream.close();
  }

  /**
   * Converts the length to bytes. Throws the Exception is length is not a
   * multiple of byte, i.e., is not a byte aligned.
   * 
   * @param length the length to check and convert
   * @return the length converted to bytes
   */
  protected int acquireLength(int length)
  {
    // Check is it aligned to byte
    if (0 != length % Byte.SIZE)
    {
      // Any bit count that is not a whole number of bytes is rejected, so this writer never holds
      // a partial byte between calls.
      throw new IllegalArgumentException("Data to write is not aligned to byte border");
    }
    // For a length of 24 bits this gives 3 bytes.
    return length / Byte.SIZE;
  }

  /**
   * Checks given (write) length is not overheads the limit of underlying
   * primitive.
   * 
   * @param limit the limit of primitive, i.e. bit number for type
   * @param actual the actual bit number to write
   */
  protected final void checkLength(int limit, int actual)
  {
    // Zero and negative lengths are refused before acquireLength, which would otherwise turn 0
    // into an empty write.
    if (0 >= actual)
    {
      throw new IllegalArgumentException("Possible model failure. Attempt to write the 0 bits");
    }
    if (limit < actual)
    {
      throw new IllegalArgumentException("Write " + actual
        + " bits overhead the allowed limit (" + limit + ")");
    }
  }

  /**
   * Writes the numeric to the underlying stream, most significant byte first.
   * 
   * @param data the data to write
   * @param length the number of bits <strong>to write</strong>
   * @throws IOException
   */
  protected void writePrimitives(long data, int length)
    throws IOException
  {
    // Bits above the requested length are dropped: writeInteger(0x01020304, 16) sends only 0x03
    // and 0x04.
    for (int i = acquireLength(length) - 1; 0 <= i; --i)
    {
      // Shifting by i bytes and masking keeps one byte per pass, most significant first; for data
      // 0x1234 and length 16 this writes 0x12 then 0x34.
      this.stream.write((byte)((data >> (i * Byte.SIZE)) & 0xFF));
    }
    // The counter grows by the byte count: writing an int with length 32 adds 4.
    this.writtenBytes += acquireLength(length);
  }

  /**
   * Gives the number of bytes written, accumulated from the lengths passed to
   * the writers.
   * 
   * @return the written counter
   */
  public int getWrittenBytes()
  {
    return writtenBytes;
  }

  /**
   * Gives ability to set the written counter
   *
   * @param writtenBytes the new counter value
   */
  public void setWrittenBytes(int writtenBytes)
  {
    this.writtenBytes = writtenBytes;
  }
}
