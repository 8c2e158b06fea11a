package biz.c24.io.api.presentation.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is common base class of data readers that able to move in the source
 * stream (data). The reader has "cached" (buffered) stream which separated into
 * three logical parts.
 * <p>
 * <ul>
 * <li>Look Behind - short history that needed to roll back
 * <li>Cache range - piece of data in memory (visualized for user)
 * <li>Look Ahead - an area to check further data. It need for restricting
 * unnecessary IO operations
 * </ul>
 * <p>
 * The user possible should not worry about rolling back, because it's used in
 * service and restricted by config options. You should <strong>not modify the
 * cache range directly</strong>, use methods to change position (pointer)
 * instead.
 * <p>
 * The class is not a receiver of data stream. It provides ability to read from
 * underlying stream only. Take care of closing the underlying stream if it
 * needed.
 * 
 * @see #close()
 */
public abstract class DataReader
{
  /**
   * Keeps read window. Corresponds to the count of elements we check while
   * finding delimiter or something else. Can be modified.
   */
  private int lookAhead = 16384;

  /**
   * Keeps roll back window. Corresponds to number of (avalible) marks for
   * rolling backward. Can be modified.
   */
  private int lookBehind = 16384;

  /**
   * claims the end of data stream.
   */
  protected boolean eof = false;

  /**
   * The locator we use for rollback
   */
  protected Locator locator;

  /**
   * The number of buffered data in the collection.
   */
  protected int count;

  /**
   * The position of available data in the collection.
   */
  protected int pos;

  /**
   * Gives read window. Corresponds to the count of elements we check while
   * finding delimiter or something else. It helps to reduce the stream access
   * if it costs. Take care of not using operations which dependens on the
   * large number of input elements.
   * 
   * @return the lookAhead.
   */
  public final int getLookAhead()
  {
    return this.lookAhead;
  }

  /**
   * Gives roll back window. Corresponds to number of (avalible) marks for
   * rolling backward and depends on underlying stream. Can be modified.
   * 
   * @return the lookBehind.
   */
  public final int getLookBehind()
  {
    return lookBehind;
  }

  /**
   * Sets the lookAhead. It's extra stream pick per operation. You can set
   * smaller value to reduce the number or IO operation if needed.
   * 
   * @param lookAhead The lookAhead to set.
   */
  public final void setLookAhead(int lookAhead)
  {
    this.lookAhead = lookAhead;
  }

  /**
   * Sets the lookBehind. You can set smaller value to reduce the usage memory
   * (GC press) if needed.
   * 
   * @param lookBehind The lookBehind to set.
   */
  public final void setLookBehind(int lookBehind)
  {
    this.lookBehind = lookBehind;
  }

  /**
   * Gives the locator which shows current reader <code>offset</code> in the
   * stream. The setter is protected since external code using
   * {@link #mark Mark}/{@link #rollback(Locator) Rollback} for this operation.
   * <p>
   * <em>Note.</em> The locator <b>may be instantiated in the subclass</b>
   * depending on what offset mean and how it applied.
   * 
   * @see biz.c24.io.api.presentation.stream.DataReader.Locator
   * @return current locator
   */
  public final Locator getLocator()
  {
    return this.locator;
  }

  /**
   * Completely skip (purge) specified number of bytes from stream.
   * <p>
   * This method may skip fewer.
   * 
   * @param n the number of bytes to skip
   */
  public int skip(int n)
    throws IOException
  {
    int avail = this.count - this.pos;
    // The cache is filled before avail is computed again, so the first value only serves as a
    // guess.
    this.ensureOpen(n);
    if (avail < n)
    {
      avail = count - pos;
      if (avail <= 0)
      {
        return 0;
      }
    }
    // Never skips more than is buffered; at end of data this can be fewer than n.
    int skipped = (avail < n) ? avail : n;
    updateLocator(skipped);
    return skipped;
  }

  /**
   * Marks the current position in the stream by returning a copy of the
   * current locator, which can be passed later to {@link #rollback(Locator)}.
   * 
   * @return the copy of current locator
   * @throws IllegalStateException if the locator was not instantiated
   */
  public final Locator mark()
  {
    if (null != locator)
    {
      // A copy is returned so later moves of the reader do not shift the marker.
      return (Locator)this.locator.clone();
    }
    else
    {
      throw new IllegalStateException("Locator was not instantiated");
    }
  }

  /**
   * Resets back to a previously marked locator. The distance to roll back
   * must not exceed the look behind window.
   * 
   * @param locator the initializing point as Locator
   * @throws IllegalStateException if either locator is not instantiated
   * @throws IndexOutOfBoundsException if rolling back behind the look behind
   *           window
   */
  public void rollback(Locator locator)
  {
    if ((null == this.locator) || (null == locator))
    {
      throw new IllegalStateException("Locator was not instantiated");
    }
    else
    {
      // The distance back is measured on locator offsets, not on buffer positions.
      int backOn = this.locator.offset - locator.offset;
      // A negative distance, meaning a marker ahead of the current offset, passes this check and
      // moves pos forward.
      if (this.lookBehind < backOn)
      {
        throw new IndexOutOfBoundsException("Trying to roll back bihind the allowed limit");
      }
      // Simply reset: there available data for the count.
      this.pos -= backOn;
      // The given marker becomes the live locator, so a marker should not be reused after rolling
      // back to it.
      this.locator = locator;
    }
  }

  /**
   * Returns an estimate of the number of bytes that can be read (or skipped
   * over) from this input stream without blocking by the next caller of a
   * method for this input stream. The next caller might be the same thread or
   * or another thread.
   * 
   * @return an estimate of the number of bytes that can be read.
   */
  public int available()
  {
    return this.count - this.pos;
  }

  /**
   * Indicated if the reader is exausted.
   * 
   * @return true if the end of data reached
   */
  public final boolean eof()
  {
    // End of data means the source ran out and every buffered element was also consumed.
    return this.eof && (this.count <= this.pos);
  }

  /**
   * Retrieves the current binary data stream (if available) from the stream.
   * The user need this method if there is a demand to transfer stream (data) to
   * one or more receivers.
   * <p>
   * This method is optional because you should know to use it. Unsupported
   * operation by default.
   * 
   * @return the data stream
   * @throws UnsupportedOperationException if not supported by the reader
   */
  public InputStream getDataStream()
  {
    throw new UnsupportedOperationException("Underlied data stream is not supported");
  }

  /**
   * Simply closes the underlying resources. For example, fies closing makes
   * sense for file reader.
   * 
   * @throws IOException if an I/O error occurs.
   */
  public abstract void close()
    throws IOException;

  /**
   * Fills the cache if there is no available data there, etc.
   * 
   * @param requested the needed byte
   * @throws IOException if an I/O error occurs.
   * @return number of actually read
   */
  protected abstract int fill(int requested)
    throws IOException;

  /**
   * Compacts the stream (cache) to keep look behind content. It's called only
   * when slots grow to avoid intensive use of memory (GC press).
   * 
   * @param size the portion of data to shift (arraycopy) by the size of cut
   *          represented by first parameter
   * @param offset the portion of data to shift (arraycopy) according the cut
   *          obtained with first parameter <code>size</code>
   * @see #fill(int)
   */
  protected abstract void compact(int size, int offset)
    throws IOException;

  /**
   * Ensures there is enough enough data. It uses slots created on each
   * {@link #fill(int)} call to maintain the total memory usage by reusing the
   * byte array. Extends it only if needed. Absolutely, extends the
   * <code>buffer</code> after that checks if we need to compact the stream and
   * does it if it so.
   * 
   * @param length the needed number of bytes
   * @throws IOException if an IO error occurs.
   * @see #compact
   */
  protected final void ensureOpen(int length)
    throws IOException
  {
    // After end of data no more reading or compacting takes place.
    if (this.eof)
    {
      return;
    }
    if ((this.pos + length) > this.count)
    {
      // A request larger than the look ahead window still proceeds.
      if (this.lookAhead < length)
      {
        // Exceeding the look ahead window is tolerated
      }
      // Compact stream (data slot).
      if (this.pos > this.lookBehind)
      {
        // Only the data more than lookBehind behind pos is dropped; with pos 20000 and lookBehind
        // 16384, 3616 elements are cut and pos becomes 16384.
        final int size = this.pos - this.lookBehind;
        this.compact(size, this.count - size);
        // pos and count move by the same cut so available() stays the same after compacting.
        this.pos -= size;
        this.count -= size;
      }
      // Read more data, if needed.
      if ((this.pos + length) > this.count)
      {
        // Asks for twice the end of the needed range, so a reader advancing in small steps fills
        // less often; with pos 10 and length 6 it requests 32.
        final int size = (this.pos + length) << 1;
        final int actual = this.fill(size);
        // A zero or negative result leaves count alone and does not set eof.
        if (0 < actual)
        {
          this.count += actual;
          // A fill that returns less than requested is taken as the end of data, and once eof is
          // set this method never fills again.
          this.eof = this.count < size;
        }
      }
    }
  }

  /**
   * Updates the offset at underlying locator.
   * 
   * @param skipped th number to skip
   */
  protected void updateLocator(int skipped)
  {
    if (null != this.locator)
    {
      // pos moves even for zero or negative counts, but the locator only moves forward.
      this.pos += skipped;
      if (0 < skipped)
      {
        this.locator.update(skipped);
      }
    }
    else
    {
      throw new IllegalStateException("Locator was not instantiated");
    }
  }

  /**
   * This is simple class which is used in the readers to work wit "cursor"
   * or "point".
   * <p>
   * Should identify stream position/offset.
   */
  public class Locator
    implements Cloneable
  {
    /**
     * The <b>prime</b> number to calculate HASH.
     */
    protected static final int HASH_PRIME = 1000003;

    /**
     * Keeps the stream offset, i.e. relatively start.
     */
    private int offset;

    /**
     * Instantiates the Locator with specified offset
     * 
     * @param offset the offset to instantiate
     */
    public Locator(int offset)
    {
      this.offset = offset;
    }

    /**
     * @return the offset
     */
    public final int getOffset()
    {
      return offset;
    }

    /**
     * Creates and returns a shallow copy of this object.
     * 
     * @return a clone of this instance.
     */
    public Object clone()
    {
      try
      {
        return super.clone();
      }
      catch (CloneNotSupportedException cause)
      {
        throw new IllegalStateException("Can't clone Locator");
      }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
      int result = 0;
      // With result starting at 0 the hash equals the offset.
      result = HASH_PRIME * result + this.offset;
      return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
      return (obj instanceof Locator) && (this.offset == ((Locator)obj).offset);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
      StringBuffer result = new StringBuffer();
      // A negative offset gives an empty string.
      if (0 <= offset)
      {
        result.append("offset ").append(offset);
      }
      return result.toString();
    }

    /**
     * Moves the offset in the {@link Locator} object forward. This operation
     * is used by {@link DataReader#updateLocator(int)}.
     * 
     * @param pos the number to add to the offset
     */
    protected void update(int pos)
    {
      this.offset += pos;
    }

    /**
     * Reset the position to zero
     */
    protected void reset()
    {
      this.offset = 0;
    }
  }
}
