package biz.c24.io.api.presentation.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Buffered character reader used by the textual parsers (textual, SWIFT and
 * FIX). Besides the look ahead/behind window of {@link DataReader} it keeps a
 * stack of <em>borders</em>: a border is an absolute offset, normally the
 * position of the nearest delimiter, terminator or closing field wrapper,
 * which the parser must not read past while it parses one field.
 * <p>
 * The innermost border is the current one. {@link #available()},
 * {@link #lookUpmost(int)} and {@link #startsFrom(String)} see the data up to
 * the current border only (at the border, startsFrom tests the sign standing
 * on it), and the signs of a new border are searched for between the cursor
 * and the enclosing border, the innermost one the cursor has not passed. When
 * no sign is found, the enclosing border (or the end of data when there is
 * none) becomes the border, so the end of the enclosing field, or of the data,
 * is a border too.
 * {@link #indexOf(String)}, {@link #lookUp(int)}, {@link #read(int)} and the
 * message helpers look at the raw data and ignore the borders.
 * <p>
 * Offsets given and returned are absolute, counted in characters from the
 * start of the data. The locator is a {@link CharDataLocator} which also
 * keeps 1-based line and column numbers.
 * <p>
 * The reader may be created with quoted field support. Then the
 * {@link LimitHandler limit handler} is told, field by field, the delimiters,
 * field wrappers and terminators in force; a border set on the wrappers of a
 * quoted field is placed on the closing wrapper, the one followed by a
 * delimiter, a terminator or the end, and a second border behind it marks the
 * end of the whole field (see {@link #removeLimit(String[])}).
 * <p>
 * This implementation is <b>not thread safe</b>.
 */
public class BorderedCharDataReader extends DataReader
{
  /**
   * The number of characters the message helpers show.
   */
  private static final int MESSAGE_LENGTH = 20;

  /**
   * Stands for "no border": the end of data.
   */
  private static final int NO_BORDER = Integer.MAX_VALUE;

  /**
   * The characters read from the underlying reader; the character at the
   * locator offset is at <code>pos</code>.
   */
  private char[] buffer = new char[0];

  /**
   * The underlying reader.
   */
  private Reader reader;

  /**
   * Borders, innermost last.
   */
  private final List<Border> borders = new ArrayList<Border>();

  /**
   * Tells how borders of quoted fields are computed; used only when
   * {@link #quotedFields} is set.
   */
  private final LimitHandler limitHandler = new LimitHandler();

  /**
   * Whether borders of quoted fields are computed through the limit handler.
   */
  private final boolean quotedFields;

  /**
   * Creates the reader without quoted field support. Call
   * {@link #initialize(Reader)} before reading.
   */
  public BorderedCharDataReader()
  {
    this(false);
  }

  /**
   * Creates the reader. Call {@link #initialize(Reader)} before reading.
   * 
   * @param quotedFields true to compute the borders of quoted (wrapped) fields
   *          through the {@link #getLimitHandler() limit handler}
   */
  public BorderedCharDataReader(boolean quotedFields)
  {
    this.quotedFields = quotedFields;
    // The locator exists before initialize, so getOffset works on a reader that has not been bound
    // yet.
    this.locator = new CharDataLocator(0);
  }

  /**
   * Binds the reader to the given data and resets the buffer, the borders and
   * the locator, so reading starts at offset 0, line 1, column 1.
   * 
   * @param reader the data to read
   * @throws IOException if the reader can not be bound
   */
  public void initialize(Reader reader)
    throws IOException
  {
    if (null == reader)
    {
      throw new IOException("Underlying reader is NULL");
    }
    this.reader = reader;
    this.buffer = new char[0];
    this.count = 0;
    this.pos = 0;
    this.eof = false;
    this.borders.clear();
    // Clears the quoted state, so no field setting carries over from earlier data.
    this.limitHandler.setValues(null, null, null, false);
    this.locator = new CharDataLocator(0);
  }

  /**
   * Gives the handler that tells how the borders of quoted fields are
   * computed.
   * 
   * @return the limit handler
   */
  public LimitHandler getLimitHandler()
  {
    return this.limitHandler;
  }

  /**
   * @return the absolute offset of the cursor
   */
  public int getOffset()
  {
    return this.locator.getOffset();
  }

  /**
   * @return the 1-based line of the cursor
   */
  public int getLineNumber()
  {
    return ((CharDataLocator)this.locator).getLine();
  }

  /**
   * @return the 1-based column of the cursor
   */
  public int getColumnNumber()
  {
    return ((CharDataLocator)this.locator).getColumn();
  }

  /**
   * Gives the number of characters before the current border, or, when no
   * border is set, the number of characters left within the look ahead window
   * (all that is left when the data ends within it).
   * 
   * @return the number of characters that may be read
   */
  public int available()
  {
    int border = currentBorder();
    if (NO_BORDER == border)
    {
      // With no border only the look-ahead window is filled, so the result never exceeds that
      // window.
      fillQuietly(getLookAhead());
    }
    else
    {
      fillQuietly(border - getOffset());
    }
    // The border may lie behind the read data or behind the cursor. With cursor 10, border 15 and
    // data ending at 13 the result is 3; with border 8 it is 0.
    return Math.max(0, Math.min(border, endOffset()) - getOffset());
  }

  /**
   * Tells whether unread data remains, whatever the borders.
   * 
   * @return false at the end of data
   */
  public boolean ready()
  {
    // If filling fails, this reads as end of data; the error comes again at the next read that can
    // report it.
    fillQuietly(1);
    return this.pos < this.count;
  }

  /**
   * Skips the given number of characters, ignoring the borders. A count of
   * zero or less skips nothing.
   * 
   * @param n the number of characters to skip
   * @return the number of characters skipped, fewer at the end of data
   */
  public int skip(int n)
    throws IOException
  {
    if (0 >= n)
    {
      return 0;
    }
    return super.skip(n);
  }

  /**
   * Finds the next occurrence of the string at or after the cursor, in the
   * data read so far and the look ahead window.
   * 
   * @param str the string to find
   * @return the absolute offset of the occurrence, or -1
   */
  public int indexOf(String str)
    throws IOException
  {
    return indexOf(str, getOffset());
  }

  /**
   * Finds the next occurrence of the string at or after the given absolute
   * offset, in the data read so far and the look ahead window.
   * 
   * @param str the string to find
   * @param from the absolute offset to search from
   * @return the absolute offset of the occurrence, or -1
   */
  public int indexOf(String str, int from)
    throws IOException
  {
    ensureOpen(getLookAhead());
    // Offsets before the first held character were dropped, so the search starts no earlier than
    // that. A string lying past the look-ahead window gives -1.
    return find(str, Math.max(from, startOffset()), NO_BORDER);
  }

  /**
   * Peeks exactly n characters at the cursor, ignoring the borders. The data
   * is read ahead as needed, so the call also serves to fill the window.
   * 
   * @param n the number of characters
   * @return the characters, or null if fewer than n are left
   */
  public String lookUp(int n)
    throws IOException
  {
    if (0 > n)
    {
      return null;
    }
    ensureOpen(n);
    // At the end of data, n larger than what is left gives null and moves nothing; n of 0 gives
    // "".
    if (this.count - this.pos < n)
    {
      return null;
    }
    return new String(this.buffer, this.pos, n);
  }

  /**
   * Peeks at most n characters at the cursor, not past the current border.
   * 
   * @param n the maximum number of characters
   * @return the characters, possibly fewer than n, never null
   */
  public String lookUpmost(int n)
    throws IOException
  {
    // The size never exceeds what available() filled, so the buffer holds every character copied.
    int size = Math.min(Math.max(0, n), available());
    return new String(this.buffer, this.pos, size);
  }

  /**
   * Reads exactly n characters, ignoring the borders.
   * 
   * @param n the number of characters
   * @return the characters read, or null (and nothing read) if fewer than n
   *         are left
   */
  public String read(int n)
    throws IOException
  {
    String result = lookUp(n);
    if (null != result)
    {
      // The locator moves only when all n characters were there, so a failed read leaves the
      // cursor in place.
      updateLocator(n);
    }
    return result;
  }

  /**
   * Reads up to and including the next occurrence of the character within
   * the look ahead window.
   * 
   * @param delimiter the character to read up to
   * @return the characters read, the delimiter included, or null (and nothing
   *         read) if the character is not found
   */
  public String read(char delimiter)
    throws IOException
  {
    int idx = indexOf(String.valueOf(delimiter));
    if (0 > idx)
    {
      return null;
    }
    // With the cursor at 5 and the delimiter at 8, this reads 4 characters, 5 through 8.
    return read(idx - getOffset() + 1);
  }

  /**
   * Tells whether the data at the cursor, up to the current border, starts
   * with the given string. At the border, the sign standing on it is tested.
   * 
   * @param str the string to test
   * @return true if the data starts with the string
   */
  public boolean startsFrom(String str)
    throws IOException
  {
    return startsFrom(str, true);
  }

  /**
   * Tells whether the data at the cursor, up to the current border, starts
   * with the given string. At the border, the sign standing on it is tested.
   * 
   * @param str the string to test
   * @param caseSensitive false to ignore the case
   * @return true if the data starts with the string
   */
  public boolean startsFrom(String str, boolean caseSensitive)
    throws IOException
  {
    if (null == str)
    {
      return false;
    }
    // At the border nothing is visible but the sign standing on it, which the next field of the
    // same level may begin with (its infix delimiter, say).
    String data = (0 == available()) ? lookUp(str.length()) : lookUpmost(str.length());
    if (null == data)
    {
      return false;
    }
    return caseSensitive ? data.equals(str) : data.equalsIgnoreCase(str);
  }

  /**
   * Skips repeated occurrences of the pad string at the cursor, not past the
   * current border and not more than max characters.
   * 
   * @param pad the pad string
   * @param max the maximum number of characters to skip
   * @return the number of characters skipped
   */
  public int skipIf(String pad, int max)
    throws IOException
  {
    if (null == pad || 0 == pad.length() || 0 >= max)
    {
      return 0;
    }
    String data = lookUpmost(max);
    int skipped = 0;
    // Whole pads only, bounded by max. Pad "ab", max 5 and data "ababab" give the view "ababa", so
    // 4 characters are skipped.
    while (data.startsWith(pad, skipped) && skipped + pad.length() <= max)
    {
      skipped += pad.length();
    }
    // The count lies within the visible data, so skipping past the border check stays inside the
    // border.
    return skip(skipped);
  }

  /**
   * Skips the spaces at the cursor that stand before one of the field
   * wrappers, so the wrapped value starts at the cursor. Nothing is skipped
   * when there are no wrappers or no wrapper follows the spaces.
   * 
   * @param wrappers the field wrappers, or null
   */
  public void trimSpaces(String[] wrappers)
    throws IOException
  {
    if (null == wrappers)
    {
      return;
    }
    String data = lookUpmost(available());
    int spaces = 0;
    while (spaces < data.length() && ' ' == data.charAt(spaces))
    {
      spaces++;
    }
    if (0 < spaces)
    {
      for (int i = 0; i < wrappers.length; i++)
      {
        // With wrapper '"', the text (two spaces, then "abc" in quotes) skips the two spaces,
        // while two spaces then abc skips nothing.
        if (null != wrappers[i] && 0 < wrappers[i].length() && data.startsWith(wrappers[i], spaces))
        {
          skip(spaces);
          return;
        }
      }
    }
  }

  /**
   * Peeks the text from the cursor up to the next occurrence of the
   * terminator, ignoring the borders.
   * 
   * @param terminator the terminator
   * @return the text before the terminator, or null if it is not found
   */
  public String getNextToken(String terminator)
    throws IOException
  {
    int idx = indexOf(terminator);
    if (0 > idx)
    {
      return null;
    }
    // The terminator was found in held data, so this peek does not return null; the terminator is
    // excluded and the cursor stays.
    return lookUp(idx - getOffset());
  }

  /**
   * Sets a new border at the nearest of the signs found between the cursor
   * and the current border. When none is found, the current border, or the
   * end of data when there is none, becomes the border, so the rest of the
   * enclosing field can still be read; a sign that was required is then
   * reported missing by the caller, which tests for it after the field. A
   * border on the wrappers of a quoted field is computed through the
   * {@link LimitHandler}: it is pushed together with a border behind it that
   * ends the whole field.
   * 
   * @param signs the signs (delimiters, terminators or wrappers)
   * @param endIsBorder true if the end of the enclosing field or of the data
   *          ends this field normally (infix delimiters), false if the sign is
   *          expected; the border falls on the end in both cases when the sign
   *          is missing
   */
  public void setLimit(String[] signs, boolean endIsBorder)
    throws IOException
  {
    // Signs are searched only in held data; a sign past the look-ahead window is not found, and
    // the border then falls on the enclosing one.
    ensureOpen(getLookAhead());
    // The enclosing border is used rather than the current one. Once the cursor has read the sign
    // on the current border, a search bounded by it would find nothing.
    int enclosing = enclosingBorder();
    if (this.quotedFields && this.limitHandler.isQuotedBy(signs))
    {
      // Without a closing wrapper the value runs to the end of the enclosing field.
      int closing = this.limitHandler.findClosingWrapper(getOffset(), enclosing);
      int fieldEnd = enclosing;
      if (0 > closing)
      {
        // With no closing wrapper, both borders fall on the enclosing border.
        closing = enclosing;
      }
      else
      {
        // The field end is searched after the whole wrapper, using the longest wrapper standing at
        // the closing offset.
        fieldEnd = this.limitHandler.findFieldEnd(closing + this.limitHandler.lengthAt(closing), enclosing);
      }
      // The field end goes in first so the closing wrapper is innermost; removeLimit pops it and
      // leaves the field end current.
      this.borders.add(new Border(fieldEnd, null));
      this.borders.add(new Border(closing, signs));
      return;
    }
    int idx = findNearest(signs, getOffset(), enclosing);
    // With no sign found the enclosing border is used, which may be NO_BORDER.
    this.borders.add(new Border((0 > idx) ? enclosing : idx, signs));
  }

  /**
   * Removes the current border. Nothing happens when no border is set.
   */
  public void unsetLimit()
  {
    if (!this.borders.isEmpty())
    {
      this.borders.remove(this.borders.size() - 1);
    }
  }

  /**
   * Removes the current border only if it was set on the given signs (the
   * closing wrapper of a quoted field). The border behind the closing wrapper
   * then becomes current, so the wrapper can be read and the field's own
   * border is removed later by {@link #unsetLimit()}.
   * 
   * @param signs the signs the border must have been set on
   * @return true if the border was removed
   */
  public boolean removeLimit(String[] signs)
  {
    if (!this.borders.isEmpty())
    {
      Border top = this.borders.get(this.borders.size() - 1);
      // Signs are compared by content, so an equal array matches too. A field-end border (null
      // signs) is never removed here.
      if (null != top.signs && Arrays.equals(top.signs, signs))
      {
        this.borders.remove(this.borders.size() - 1);
        return true;
      }
    }
    return false;
  }

  /**
   * Widens the current border so that any of the signs which starts between
   * the cursor and the border, and reaches past it, is seen whole. Used before
   * testing an initiator or a postfix delimiter that may stand on the border.
   * 
   * @param signs the signs to make visible
   */
  public void acquireLimit(String[] signs)
    throws IOException
  {
    if (this.borders.isEmpty() || null == signs)
    {
      return;
    }
    Border top = this.borders.get(this.borders.size() - 1);
    // NO_BORDER is left alone: adding a sign's length to Integer.MAX_VALUE would overflow.
    if (NO_BORDER == top.offset)
    {
      return;
    }
    int widest = top.offset;
    for (int i = 0; i < signs.length; i++)
    {
      String sign = signs[i];
      if (null == sign || 0 == sign.length())
      {
        continue;
      }
      // Reads far enough to hold a sign that begins just before the border.
      ensureOpen(top.offset + sign.length() - getOffset());
      // A sign standing on the border is seen already (see startsFrom); widening over it would
      // keep the cursor from passing the border once the sign is read.
      for (int at = Math.max(getOffset(), top.offset - sign.length() + 1); at < top.offset; at++)
      {
        if (matches(sign, at))
        {
          widest = Math.max(widest, at + sign.length());
        }
      }
    }
    // The border is only ever widened, since widest starts at its old offset.
    top.offset = widest;
  }

  /**
   * Gives up to 20 characters at the cursor, whatever the borders, for
   * messages.
   * 
   * @return the characters, empty at the end of data
   */
  public String get20Characters()
  {
    fillQuietly(MESSAGE_LENGTH);
    return new String(this.buffer, this.pos, Math.min(MESSAGE_LENGTH, this.count - this.pos));
  }

  /**
   * Gives up to 20 characters that stand before the given absolute offset
   * and are still held (see the look behind window), for messages.
   * 
   * @param offset the absolute offset the characters end at
   * @return the characters, possibly fewer than 20
   */
  public String get20CharactersBeforeOffset(int offset)
  {
    // Fills up to the offset when it lies ahead of the cursor; an offset behind the cursor reads
    // nothing.
    fillQuietly(offset - getOffset());
    int end = Math.min(offset, endOffset());
    // Characters already dropped are not shown. With offset 100 and the first held character at
    // 90, only 10 are given.
    int start = Math.max(end - MESSAGE_LENGTH, startOffset());
    if (end <= start)
    {
      return "";
    }
    return new String(this.buffer, toIndex(start), end - start);
  }

  /**
   * Gives a markable byte stream (UTF-8) over the data from the cursor on.
   * Reading it does not move the cursor, and closing it does not close the
   * reader, so the caller can peek at the data before parsing it.
   * 
   * @return the data stream
   */
  public InputStream getDataStream()
  {
    // The start offset is fixed now. Characters dropped from the buffer later end the stream early
    // (see ensureHeld).
    return new DataStream(getOffset());
  }

  /**
   * Closes the underlying reader.
   */
  public void close()
    throws IOException
  {
    if (null != this.reader)
    {
      this.reader.close();
    }
  }

  /**
   * Reads from the underlying reader until the buffer holds the requested
   * number of characters or the data ends; at the end of data sets
   * {@link #eof}.
   * 
   * @param requested the number of characters the buffer should hold
   * @return the number of characters read
   */
  protected int fill(int requested)
    throws IOException
  {
    if (null == this.reader)
    {
      // An unbound reader behaves as empty data.
      this.eof = true;
      return 0;
    }
    // The argument is the total the buffer should hold, not the amount to add, and the buffer
    // grows to exactly that size.
    if (this.buffer.length < requested)
    {
      char[] grown = new char[requested];
      System.arraycopy(this.buffer, 0, grown, 0, this.count);
      this.buffer = grown;
    }
    int total = 0;
    // Reader.read may return fewer characters than asked, so reading repeats until the total is
    // reached or the data ends.
    while (this.count + total < requested)
    {
      int actual = this.reader.read(this.buffer, this.count + total, requested - this.count - total);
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
   * Drops the first size characters of the buffer.
   * 
   * @param size the number of characters to drop
   * @param offset the number of characters kept
   */
  protected void compact(int size, int offset)
  {
    // System.arraycopy copies overlapping ranges within one array correctly, moving the kept
    // characters to index 0.
    System.arraycopy(this.buffer, size, this.buffer, 0, offset);
  }

  /**
   * @return the current border, or {@link #NO_BORDER}
   */
  private int currentBorder()
  {
    return this.borders.isEmpty() ? NO_BORDER : this.borders.get(this.borders.size() - 1).offset;
  }

  /**
   * Gives the innermost border not behind the cursor; a border the cursor
   * has passed (reading the sign on it) no longer bounds the search for the
   * next one.
   * 
   * @return the enclosing border, or {@link #NO_BORDER}
   */
  private int enclosingBorder()
  {
    int offset = getOffset();
    for (int i = this.borders.size() - 1; 0 <= i; i--)
    {
      if (offset <= this.borders.get(i).offset)
      {
        // With borders [20, 12] and the cursor at 13, border 12 is passed, so 20 is returned.
        return this.borders.get(i).offset;
      }
    }
    return NO_BORDER;
  }

  /**
   * @return the absolute offset of the first character held in the buffer
   */
  private int startOffset()
  {
    // With offset 100, pos 4 and count 30, the held data spans 96 to 126, and endOffset gives 126.
    return getOffset() - this.pos;
  }

  /**
   * @return the absolute offset behind the last character held in the buffer
   */
  private int endOffset()
  {
    return getOffset() - this.pos + this.count;
  }

  /**
   * @param offset an absolute offset held in the buffer
   * @return its index in the buffer
   */
  private int toIndex(int offset)
  {
    return offset - getOffset() + this.pos;
  }

  /**
   * Reads ahead for calls that can not report an I/O error. The error comes
   * again at the next read that can.
   * 
   * @param length the number of characters wanted after the cursor
   */
  private void fillQuietly(int length)
  {
    if (0 < length)
    {
      try
      {
        ensureOpen(length);
      }
      catch (IOException ignored)
      {
        // reported by the next read
      }
    }
  }

  /**
   * Tells whether the held data at the absolute offset starts with the sign.
   */
  private boolean matches(String sign, int at)
  {
    // Data outside the held range never matches; this method never reads ahead.
    if (at < startOffset() || at + sign.length() > endOffset())
    {
      return false;
    }
    int idx = toIndex(at);
    for (int i = 0; i < sign.length(); i++)
    {
      if (this.buffer[idx + i] != sign.charAt(i))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Finds the sign in the held data, starting at from and at the latest at
   * last (both absolute).
   * 
   * @return the absolute offset of the occurrence, or -1
   */
  private int find(String sign, int from, int last)
  {
    if (null == sign || 0 == sign.length())
    {
      return -1;
    }
    // The last offset is inclusive, so a sign standing on the enclosing border is found. A
    // 3-character sign in data ending at 126 can start at 123 at the latest.
    int end = Math.min(last, endOffset() - sign.length());
    for (int at = from; at <= end; at++)
    {
      if (matches(sign, at))
      {
        return at;
      }
    }
    return -1;
  }

  /**
   * Finds the nearest of the signs, starting at from and at the latest at
   * last (both absolute).
   * 
   * @return the absolute offset of the nearest occurrence, or -1
   */
  private int findNearest(String[] signs, int from, int last)
  {
    int result = -1;
    if (null != signs)
    {
      for (int i = 0; i < signs.length; i++)
      {
        // Each later sign is searched only before the best match so far, so on a tie the sign
        // listed first wins. For signs [",", ",,"] both at 5, "," wins.
        int idx = find(signs[i], from, (0 > result) ? last : result - 1);
        if (0 <= idx)
        {
          result = idx;
        }
      }
    }
    return result;
  }

  /**
   * A border and the signs it was set on (null for the end of a quoted
   * field).
   */
  private static class Border
  {
    /**
     * Not final: acquireLimit widens it.
     */
    private int offset;

    private final String[] signs;

    Border(int offset, String[] signs)
    {
      this.offset = offset;
      this.signs = signs;
    }
  }

  /**
   * Tells the reader the delimiters, field wrappers and terminators in force
   * for the field about to be read, and whether its value is wrapped
   * (quoted). A wrapped value ends at the first wrapper followed by a
   * delimiter, a terminator or the end of the enclosing field, so a wrapper
   * inside the value does not end it.
   */
  public class LimitHandler
  {
    private String[] delimiters;

    private String[] wrappers;

    private String[] terminators;

    private boolean quoted;

    /**
     * Sets the values for the next field.
     * 
     * @param delimiters the delimiters of the enclosing field, or null
     * @param wrappers the field wrappers of the enclosing field, or null
     * @param terminators the terminators of the field, or null
     * @param quoted true if the value starts with a wrapper (already read)
     */
    public void setValues(String[] delimiters, String[] wrappers, String[] terminators, boolean quoted)
    {
      this.delimiters = delimiters;
      this.wrappers = wrappers;
      this.terminators = terminators;
      this.quoted = quoted;
    }

    /**
     * Tells whether a border on these signs is the closing wrapper of a
     * quoted value.
     */
    boolean isQuotedBy(String[] signs)
    {
      return this.quoted && null != signs && Arrays.equals(signs, this.wrappers);
    }

    /**
     * Finds the closing wrapper between from and the enclosing border: the
     * first wrapper followed by a delimiter, a terminator, the enclosing
     * border or the end of data; else the first wrapper.
     * 
     * @return the absolute offset of the wrapper, or -1
     */
    int findClosingWrapper(int from, int enclosing)
    {
      int first = findNearest(this.wrappers, from, enclosing);
      for (int at = first; 0 <= at; at = findNearest(this.wrappers, at + 1, enclosing))
      {
        int after = at + lengthAt(at);
        // A wrapper counts as closing if the enclosing border or a delimiter or terminator follows
        // it, or if it ends the data once eof is set.
        if (after >= enclosing || (eof && after >= endOffset()) || startsAny(this.delimiters, after)
          || startsAny(this.terminators, after))
        {
          return at;
        }
      }
      // If no wrapper is followed by an end, the first one closes. In a"b"c, the quote at 1 is
      // taken.
      return first;
    }

    /**
     * Finds the end of the quoted field behind its closing wrapper: the
     * nearest terminator, if the field has any, else the nearest delimiter,
     * else the enclosing border.
     */
    int findFieldEnd(int from, int enclosing)
    {
      // Terminators take precedence even when a delimiter comes first, since the whole field runs
      // to its terminator.
      String[] signs = (null != this.terminators) ? this.terminators : this.delimiters;
      int idx = findNearest(signs, from, enclosing);
      return (0 > idx) ? enclosing : idx;
    }

    /**
     * @return the length of the wrapper standing at the absolute offset
     */
    int lengthAt(int at)
    {
      int result = 0;
      for (int i = 0; i < this.wrappers.length; i++)
      {
        if (null != this.wrappers[i] && matches(this.wrappers[i], at))
        {
          // The longest wrapper standing there wins, so with wrappers " and "" a doubled quote
          // gives 2.
          result = Math.max(result, this.wrappers[i].length());
        }
      }
      return result;
    }

    private boolean startsAny(String[] signs, int at)
    {
      if (null != signs)
      {
        for (int i = 0; i < signs.length; i++)
        {
          if (null != signs[i] && 0 < signs[i].length() && matches(signs[i], at))
          {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * The locator of the reader: the absolute offset and the 1-based line and
   * column. A carriage return, a line feed, or both in this order, end a
   * line.
   */
  public class CharDataLocator
    extends Locator
  {
    private int line = 1;

    private int column = 1;

    /**
     * Whether the last character passed was a carriage return, so that a line
     * feed right after it does not start another line.
     */
    private boolean afterCarriageReturn;

    /**
     * Instantiates the locator at the given offset, on line 1, column 1.
     * 
     * @param offset the offset
     */
    CharDataLocator(int offset)
    {
      super(offset);
    }

    /**
     * @return the 1-based line
     */
    public int getLine()
    {
      return this.line;
    }

    /**
     * @return the 1-based column
     */
    public int getColumn()
    {
      return this.column;
    }

    /**
     * Moves forward over the characters just passed, which stand before the
     * reader's position.
     * 
     * @param n the number of characters passed
     */
    protected void update(int n)
    {
      super.update(n);
      // "\r\n" ends one line, while "\n\r" and "\r\r" each end two.
      for (int i = BorderedCharDataReader.this.pos - n; i < BorderedCharDataReader.this.pos; i++)
      {
        char c = BorderedCharDataReader.this.buffer[i];
        if ('\r' == c)
        {
          this.line++;
          this.column = 1;
          this.afterCarriageReturn = true;
        }
        else if ('\n' == c)
        {
          // The flag survives between calls, so a CR read at the end of one call and an LF at the
          // start of the next still end only one line.
          if (!this.afterCarriageReturn)
          {
            this.line++;
            this.column = 1;
          }
          this.afterCarriageReturn = false;
        }
        else
        {
          this.column++;
          this.afterCarriageReturn = false;
        }
      }
    }

    /**
     * @see biz.c24.io.api.presentation.stream.DataReader.Locator#toString()
     */
    public String toString()
    {
      return super.toString() + " line " + this.line + " column " + this.column;
    }
  }

  /**
   * A markable UTF-8 byte view of the data from a given offset on, which does
   * not move the reader.
   */
  private class DataStream
    extends InputStream
  {
    /**
     * The absolute offset of the next character to encode.
     */
    private int next;

    /**
     * The bytes of the current character not yet returned.
     */
    private byte[] pending = new byte[0];

    private int pendingPos;

    private int markNext;

    private byte[] markPending;

    private int markPendingPos;

    DataStream(int offset)
    {
      this.next = offset;
      // Marking at once lets reset() without an earlier mark return to the start.
      mark(0);
    }

    public int read()
      throws IOException
    {
      if (this.pendingPos >= this.pending.length)
      {
        if (!encodeNext())
        {
          return -1;
        }
      }
      // Masking gives 128 to 255 for high bytes, so -1 still means only end of data.
      return this.pending[this.pendingPos++] & 0xFF;
    }

    public int available()
    {
      // Each held character is counted as one byte, though it may encode to more.
      return Math.max(0, endOffset() - this.next) + this.pending.length - this.pendingPos;
    }

    public boolean markSupported()
    {
      return true;
    }

    public void mark(int readlimit)
    {
      this.markNext = this.next;
      // Keeping the array reference is enough: pending is always replaced by a new array, never
      // changed in place.
      this.markPending = this.pending;
      this.markPendingPos = this.pendingPos;
    }

    public void reset()
    {
      this.next = this.markNext;
      this.pending = this.markPending;
      this.pendingPos = this.markPendingPos;
    }

    /**
     * Leaves the reader open.
     */
    public void close()
    {
      // the reader belongs to its parser
    }

    /**
     * Encodes the next character (or surrogate pair) into the pending bytes.
     * 
     * @return false at the end of data
     */
    private boolean encodeNext()
      throws IOException
    {
      if (!ensureHeld(this.next))
      {
        return false;
      }
      int length = 1;
      // A surrogate pair is encoded as one character; a high surrogate without its low half is
      // encoded alone.
      if (Character.isHighSurrogate(buffer[toIndex(this.next)]) && ensureHeld(this.next + 1)
        && Character.isLowSurrogate(buffer[toIndex(this.next + 1)]))
      {
        length = 2;
      }
      // For example, 'é' gives 2 bytes and a surrogate pair gives 4.
      this.pending = new String(buffer, toIndex(this.next), length).getBytes("UTF-8");
      this.pendingPos = 0;
      this.next += length;
      return true;
    }

    /**
     * Reads ahead until the character at the absolute offset is held.
     * 
     * @return false if the data ends before it, or if it was dropped
     */
    private boolean ensureHeld(int offset)
      throws IOException
    {
      if (offset >= endOffset())
      {
        // Asks for enough characters after the cursor to reach the offset, inclusive.
        ensureOpen(offset - getOffset() + 1);
      }
      // An offset before the first held character was dropped and counts as unavailable.
      return offset >= startOffset() && offset < endOffset();
    }
  }
}
