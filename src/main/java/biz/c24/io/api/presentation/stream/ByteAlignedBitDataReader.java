package biz.c24.io.api.presentation.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is minimal implementation of BitDataReader just to support byte aligned
 * reading. It reads what {@link ByteAlignedBitDataWriter} writes: lengths are
 * given in bits and must be whole bytes, and numerics are read most
 * significant byte first.
 * <p>
 * The locator offset counts bytes.
 */
public class ByteAlignedBitDataReader
  extends DataReader
{
  protected InputStream stream;

  /**
   * The bytes read from the stream; the data at the locator offset is at
   * <code>pos</code>.
   */
  protected byte[] buffer = new byte[0];

  /**
   * Instantiates the object around specified stream.
   * 
   * @param in the input stream
   */
  public ByteAlignedBitDataReader(InputStream in)
  {
    // The stream is required up front so that no read has to check it again.
    if (null == in)
    {
      throw new IllegalArgumentException("Underlying input stream is NULL");
    }
    this.stream = in;
    // Runs from the constructor, so an override sees the stream but none of its own class's fields
    // initialised yet.
    this.locator = instantiateLocator();
  }

  /**
   * Reads a signed byte of the specified length.
   * 
   * @param length the number of bits to read
   * @return the value, sign extended
   * @throws IOException if an I/O error occurs or the data ends
   */
  public byte readByte(int length)
    throws IOException
  {
    // Checked before reading, so a bad length consumes nothing.
    checkLength(Byte.SIZE, length);
    return (byte)signed(readPrimitives(length), length);
  }

  /**
   * Reads an unsigned byte of the specified length.
   * 
   * @param length the number of bits to read
   * @return the bits read
   * @throws IOException if an I/O error occurs or the data ends
   */
  public byte readUnsignedByte(int length)
    throws IOException
  {
    checkLength(Byte.SIZE, length);
    // The bits are returned as they are; 0xFF comes back as (byte)-1, and the caller masks to see
    // 255.
    return (byte)readPrimitives(length);
  }

  /**
   * Reads a signed short of the specified length.
   * 
   * @param length the number of bits to read
   * @return the value, sign extended
   * @throws IOException if an I/O error occurs or the data ends
   */
  public short readShort(int length)
    throws IOException
  {
    checkLength(Short.SIZE, length);
    return (short)signed(readPrimitives(length), length);
  }

  /**
   * Reads an unsigned short of the specified length.
   * 
   * @param length the number of bits to read
   * @return the bits read
   * @throws IOException if an I/O error occurs or the data ends
   */
  public short readUnsignedShort(int length)
    throws IOException
  {
    checkLength(Short.SIZE, length);
    return (short)readPrimitives(length);
  }

  /**
   * Reads a signed integer of the specified length.
   * 
   * @param length the number of bits to read
   * @return the value, sign extended
   * @throws IOException if an I/O error occurs or the data ends
   */
  public int readInteger(int length)
    throws IOException
  {
    checkLength(Integer.SIZE, length);
    return (int)signed(readPrimitives(length), length);
  }

  /**
   * Reads an unsigned integer of the specified length.
   * 
   * @param length the number of bits to read
   * @return the bits read
   * @throws IOException if an I/O error occurs or the data ends
   */
  public int readUnsignedInteger(int length)
    throws IOException
  {
    checkLength(Integer.SIZE, length);
    return (int)readPrimitives(length);
  }

  /**
   * Reads a signed long of the specified length.
   * 
   * @param length the number of bits to read
   * @return the value, sign extended
   * @throws IOException if an I/O error occurs or the data ends
   */
  public long readLong(int length)
    throws IOException
  {
    checkLength(Long.SIZE, length);
    return signed(readPrimitives(length), length);
  }

  /**
   * Reads an unsigned long of the specified length.
   * 
   * @param length the number of bits to read
   * @return the bits read
   * @throws IOException if an I/O error occurs or the data ends
   */
  public long readUnsignedLong(int length)
    throws IOException
  {
    checkLength(Long.SIZE, length);
    return readPrimitives(length);
  }

  /**
   * Reads a byte array of the specified length.
   * 
   * @param length the number of bits to read
   * @return the bytes read, or null (and nothing read) if there is not enough
   *         data
   * @throws IOException if an I/O error occurs
   */
  public byte[] read(int length)
    throws IOException
  {
    int size = acquireLength(length);
    ensureOpen(size);
    if (size > availableBytes())
    {
      // Unlike the numeric reads, a short read here returns null and leaves the position where it
      // was.
      return null;
    }
    byte[] result = new byte[size];
    System.arraycopy(this.buffer, this.pos, result, 0, size);
    updateLocator(size);
    return result;
  }

  /**
   * Skips the whole bytes of the specified number of bits.
   * 
   * @param n the number of bits to skip
   * @return the number of bits skipped, fewer at the end of data
   */
  public int skip(int n)
    throws IOException
  {
    // Zero or negative skips nothing and reads nothing.
    if (0 >= n)
    {
      return 0;
    }
    // Partial bytes are dropped: skip(12) skips one byte and reports 8 bits.
    return super.skip(n / Byte.SIZE) * Byte.SIZE;
  }

  /**
   * Tells which of the signs, taken one byte a character, stands at the
   * current position.
   * 
   * @param signs the signs to test
   * @return the index of the first sign found, or -1
   * @throws IOException if an I/O error occurs
   */
  public int startsFrom(String[] signs)
    throws IOException
  {
    if (null != signs)
    {
      for (int i = 0; i < signs.length; i++)
      {
        String sign = signs[i];
        ensureOpen(sign.length());
        if (sign.length() <= availableBytes())
        {
          int j = 0;
          // Each character is cut to its low eight bits before comparing.
          while (j < sign.length() && this.buffer[this.pos + j] == (byte)sign.charAt(j))
          {
            j++;
          }
          // An empty sign matches at once; a match does not move the position.
          if (j == sign.length())
          {
            return i;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Gives the number of bytes left, reading ahead if none is buffered.
   * 
   * @return the number of bytes that can be read
   */
  public int available()
  {
    try
    {
      ensureOpen(1);
    }
    catch (IOException ignored)
    {
      // reported again by the next read
    }
    return availableBytes();
  }

  /**
   * Closes the stream.
   * 
   * @throws IOException
   */
  public void close()
    throws IOException
  {
    this.stream.close();
  }

  /**
   * Creates the locator; subclasses may keep more than the byte offset.
   * 
   * @return the new locator at offset 0
   */
  protected Locator instantiateLocator()
  {
    return new Locator(0);
  }

  /**
   * Gives the number of bytes buffered after the current position.
   * 
   * @return the buffered bytes left
   */
  protected int availableBytes()
  {
    return this.count - this.pos;
  }

  /**
   * Converts the length to bytes. Throws the exception if the length is not a
   * multiple of byte, i.e., is not byte aligned.
   * 
   * @param length the length to check and convert
   * @return the length converted to bytes
   */
  protected int acquireLength(int length)
  {
    // Twelve bits are rejected; sixteen give two bytes.
    if (0 != length % Byte.SIZE)
    {
      throw new IllegalArgumentException("Data to read is not aligned to byte border");
    }
    return length / Byte.SIZE;
  }

  /**
   * Checks given (read) length is not overheads the limit of underlying
   * primitive.
   * 
   * @param limit the limit of primitive, i.e. bit number for type
   * @param actual the actual bit number to read
   */
  protected final void checkLength(int limit, int actual)
  {
    if (0 >= actual)
    {
      throw new IllegalArgumentException("Possible model failure. Attempt to read the 0 bits");
    }
    if (limit < actual)
    {
      throw new IllegalArgumentException("Read " + actual + " bits overhead the allowed limit (" + limit + ")");
    }
  }

  /**
   * Gives the sign of the value taken as a two's complement number of the
   * given number of bits: negative when bit <code>bits - 1</code> is set.
   * 
   * @param value the value
   * @param bits the number of significant bits
   * @return -1, 0 or 1
   */
  protected int checkTheSign(long value, int bits)
  {
    // At 64 bits 1L << bits is 1L, which would give an empty mask, so the full-width sign comes
    // from the value itself.
    if (Long.SIZE <= bits)
    {
      return Long.signum(value);
    }
    // For 12 bits the mask is 0xFFF and the sign bit 0x800, so 0x800 is negative and 0x7FF
    // positive.
    long significant = value & ((1L << bits) - 1);
    if (0 != (significant & (1L << (bits - 1))))
    {
      return -1;
    }
    return (0 == significant) ? 0 : 1;
  }

  /**
   * Adds (ORs) the byte into the array element.
   * 
   * @param data the array
   * @param idx the element
   * @param value the byte to add
   */
  protected void updateValue(byte[] data, int idx, byte value)
  {
    // ORs rather than stores, so the element must start at zero to end up equal to the byte.
    data[idx] |= value;
  }

  /**
   * Adds (ORs) the byte into the value at the given byte position, 0 being
   * the least significant byte.
   * 
   * @param data the value
   * @param idx the byte position
   * @param value the byte to add
   * @return the new value
   */
  protected long updateValue(long data, int idx, byte value)
  {
    // The mask stops a negative byte from setting every higher bit: (byte)0x80 adds 0x80, not
    // 0xFFFFFFFFFFFFFF80.
    return data | ((value & 0xFFL) << (idx * Byte.SIZE));
  }

  /**
   * Reads the numeric from the stream, most significant byte first.
   * 
   * @param length the number of bits <strong>to read</strong>
   * @return the bits read, not sign extended
   * @throws IOException if an I/O error occurs or the data ends
   */
  protected long readPrimitives(int length)
    throws IOException
  {
    int size = acquireLength(length);
    ensureOpen(size);
    if (size > availableBytes())
    {
      // Nothing has been consumed yet, so the offset is where the numeric should have started.
      throw new EOFException("Expected " + size + " bytes at offset " + this.locator.getOffset() + ", found "
        + availableBytes());
    }
    long result = 0;
    for (int i = 0; i < size; i++)
    {
      // Byte i lands at position size - 1 - i, so the first byte read is the most significant; for
      // length 16 the bytes 0x12 0x34 give 0x1234.
      result = updateValue(result, size - 1 - i, this.buffer[this.pos + i]);
    }
    // The position moves only after every byte is taken, so a failed read leaves it unchanged.
    updateLocator(size);
    return result;
  }

  /**
   * Reads from the stream until the buffer holds the requested number of
   * bytes or the stream ends; at the end of stream sets {@link #eof}.
   * 
   * @param requested the number of bytes the buffer should hold
   * @return the number of bytes read
   */
  protected int fill(int requested)
    throws IOException
  {
    if (this.buffer.length < requested)
    {
      // Grows to exactly the requested size, keeping only the count bytes already held.
      byte[] grown = new byte[requested];
      System.arraycopy(this.buffer, 0, grown, 0, this.count);
      this.buffer = grown;
    }
    int total = 0;
    while (this.count + total < requested)
    {
      // A read may return fewer bytes than asked, so the loop appends after what is already held
      // until the request is met or the stream ends.
      int actual = this.stream.read(this.buffer, this.count + total, requested - this.count - total);
      if (0 > actual)
      {
        this.eof = true;
        break;
      }
      total += actual;
    }
    return total;
  }

  /**
   * Drops the first size bytes of the buffer.
   * 
   * @param size the number of bytes to drop
   * @param offset the number of bytes kept
   */
  protected void compact(int size, int offset)
  {
    // The ranges overlap; System.arraycopy copies as if through a temporary array, so the kept
    // bytes arrive intact.
    System.arraycopy(this.buffer, size, this.buffer, 0, offset);
  }

  /**
   * Extends the sign of a value of the given number of bits.
   */
  private long signed(long value, int length)
  {
    // Extends only below 64 bits, since Java masks a long shift to six bits and -1L << 64 is -1L,
    // which would turn every full-width value into -1; for length 8, 0xF0 becomes -16.
    return (Long.SIZE > length && 0 > checkTheSign(value, length)) ? value | (-1L << length) : value;
  }
}
