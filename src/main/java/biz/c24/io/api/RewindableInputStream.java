package biz.c24.io.api;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be rewound to a mark over any stream, whether or not that stream
 * supports marks itself.
 * <p>
 * Once {@link #mark(int)} is called, every byte read is kept until the next mark replaces it, so
 * {@link #reset()} can rewind to the mark any number of times and the read limit is ignored. Bytes read
 * while no mark is set are not kept.
 * </p>
 */
public class RewindableInputStream extends FilterInputStream {

  /** The bytes read since the mark, replayed after a reset */
  private byte[] buffer = new byte[0];
  /** The number of bytes held in the buffer */
  private int count;
  /** The position in the buffer of the next byte to replay; count when none is left */
  private int pos;
  /** Whether a mark is set */
  private boolean marked;

  /**
   * Creates a stream reading from the given one.
   *
   * @param in the stream to read
   */
  public RewindableInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    if (pos < count) {
      // The mask turns the signed byte back into 0 to 255, so a stored 0xFF is not taken for end
      // of stream (-1).
      return buffer[pos++] & 0xff;
    }
    int b = in.read();
    // Bytes are kept only while marked; pos follows count, so nothing just read is replayed before
    // a reset.
    if (b != -1 && marked) {
      ensureCapacity(count + 1);
      buffer[count++] = (byte) b;
      pos = count;
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    // Arguments are checked before any byte is consumed or kept.
    if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }
    if (pos < count) {
      // Replayed bytes are given on their own, as a short read
      int n = Math.min(len, count - pos);
      System.arraycopy(buffer, pos, b, off, n);
      pos += n;
      return n;
    }
    int n = in.read(b, off, len);
    if (n > 0 && marked) {
      ensureCapacity(count + n);
      System.arraycopy(b, off, buffer, count, n);
      count += n;
      pos = count;
    }
    return n;
  }

  public long skip(long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    // With no mark and nothing to replay, no byte must be kept, so the underlying stream may skip.
    if (!marked && pos >= count) {
      return in.skip(n);
    }
    // Skipped bytes must be kept for a reset, so they are read
    byte[] skipped = new byte[(int) Math.min(n, 8192)];
    long total = 0;
    while (total < n) {
      int r = read(skipped, 0, (int) Math.min(n - total, skipped.length));
      // End of stream ends the skip early, so the total may be less than n.
      if (r < 0) {
        break;
      }
      total += r;
    }
    return total;
  }

  public int available() throws IOException {
    // The replayable bytes are exact; the underlying part is only that stream's estimate.
    return (count - pos) + in.available();
  }

  public boolean markSupported() {
    return true;
  }

  /**
   * Marks the current position. Bytes before it that are still to be replayed are kept; those
   * already replayed are dropped.
   *
   * @param readlimit ignored, as all bytes after the mark are kept
   */
  public synchronized void mark(int readlimit) {
    // E.g. count 10 and pos 4: the six bytes not yet replayed move to the front and count becomes
    // 6.
    if (pos < count) {
      System.arraycopy(buffer, pos, buffer, 0, count - pos);
      count -= pos;
    }
    else {
      count = 0;
    }
    pos = 0;
    marked = true;
  }

  /**
   * Rewinds to the mark. The mark stays, so the stream can be rewound to it again.
   *
   * @throws IOException if no mark is set
   */
  public synchronized void reset() throws IOException {
    if (!marked) {
      throw new IOException("Resetting to invalid mark");
    }
    // Bytes read before the mark cannot be reached again.
    pos = 0;
  }

  private void ensureCapacity(int size) {
    if (size > buffer.length) {
      // Grows to at least 64 bytes, else doubles, so appending one byte at a time costs amortised
      // constant time.
      byte[] larger = new byte[Math.max(size, Math.max(64, buffer.length * 2))];
      System.arraycopy(buffer, 0, larger, 0, count);
      buffer = larger;
    }
  }
}
