package biz.c24.io.api.presentation.stream;

import java.util.Stack;

import org.apache.poi.ss.usermodel.Workbook;

public abstract class SpreadSheet
{
  /**
   * Cell address in the workbook: sheet index, row and column.
   */
  public class Locator
    implements Cloneable
  {
    /**
     * The separator betweet sheet name and coordinates in the text representation
     */
    static final char EXCLAMATION = '!';
    
    /**
     * The char marker to show the row coordinate in the cell address
     */
    static final char ROW = 'R';
    
    /**
     * The char marker to show the column coordinate in the cell address
     */
    static final char COLUMN = 'C';
    
    /**
     * Show number of sheet, zerro shows current/previous.
     */
    protected int sheet;
    
    /**
     * The row number, zerro based
     */
    protected int row;
    
    /**
     * The column number, zerro based
     */
    protected int column;

    /**
     * Instantiates the class with the given coordinates.
     * 
     * @param sheet the sheet index
     * @param row the row number
     * @param column the column number
     */
    protected Locator(int sheet, int row, int column)
    {
      this.sheet = sheet;
      this.row = row;
      this.column = column;
    }
    
    /**
     * Parses the given address and populates coordinates.
     * 
     * @param address the address to parse
     * @return the {@link Locator} for chaining calls
     */
    protected Locator parse(String address)
    {
      if ((null != address) && (0 != address.length()))
      {
        // Sheet name is optional and precedes the separator
        int pos = address.indexOf(EXCLAMATION);
        // With no '!' the sheet is resolved from null; otherwise the text before '!' is the sheet
        // name.
        sheet = resolveSheet(0 > pos ? null : address.substring(0, pos));
        if (0 > sheet)
        {
          throw new IndexOutOfBoundsException("Can't resolve sheet for '"
            + address + "': non-existing sheet");
        }
        // With no '!' pos is -1, so the increment makes 'R' the first character; with one, 'R'
        // must follow right after it.
        if (ROW != address.charAt(++pos))
        {
          throw new IllegalArgumentException("Expected 'R' in address but found: "
            + address.charAt(pos));
        }
        // The search starts at the 'R', so a 'C' in the sheet name does not count.
        int posC = address.indexOf(COLUMN, pos);
        if (0 > posC)
        {
          throw new IllegalArgumentException("Expected 'C' was not found in: "
            + address.substring(pos));
        }
        // Empty numbers read as 0, so "RC" is row 0, column 0; "R2C3" gives row 2, column 3.
        row = resolveNumberFromZero(address.substring(pos + 1, posC));
        if (0 > row)
        {
          throw new IllegalArgumentException("Can't resolve row for '"
            + address + "': should be greater than 0");
        }
        column = resolveNumberFromZero(address.substring(posC + 1));
        if (0 > column)
        {
          throw new IllegalArgumentException("Can't resolve column for '"
            + address + "': should be greater than 0");
        }
      }
      else
      {
        // A null or empty address is reported as NullPointerException, not
        // IllegalArgumentException.
        throw new NullPointerException("Address can't be null or empty");
      }
      return this;
    }
    
    /**
     * Helps to get number from the substring. Normally used to resolve coordinates.
     * 
     * @param number the textual representation of the row, column
     * @return the correct number, zero for empty text
     */
    private int resolveNumberFromZero(String number)
    {
      if (0 < number.length())
      {
        return Integer.parseInt(number);
      }
      return 0;
    }
    
    /**
     * Checks whether the other locator refers to this sheet; a zero sheet of the other
     * locator is treated as the same sheet.
     * 
     * @param other the locator to compare with
     * @return true if both refer to the same sheet
     */
    private boolean isSameSheet(Locator other)
    {
      // Sheet 0 on the other locator stands for the current sheet, so it always matches.
      return (0 == other.sheet) || (sheet == other.sheet);
    }
    
    /**
     * Takes relative addressing into account
     * 
     * @param other the locator to shift by this one; it is modified in place
     * @return the shifted other locator, or a clone of this one if other is null
     */
    public Locator add(Locator other)
    {
      if (null != other)
      {
        if (isSameSheet(other))
        {
          // Shifts other in place and returns it; this locator stays unchanged.
          other.row += row;
          other.column += column;
        }
        // else nothing to change, because we have another sheet anyway
        return other;
      }
      // With no other locator a copy is returned, never this instance.
      return (Locator)clone();
    }
    
    /**
     * Extends this locator to the maximum row and column of the other locator on the same sheet.
     * 
     * @param other the locator to extend by
     */
    public void extendBy(Locator other)
    {
      if ((null != other) && isSameSheet(other))
      {
        row = Math.max(row, other.row);
        column = Math.max(column, other.column);
      }
    }

    /**
     * Converts this object to the simple text representation. Should be enough if you don't work
     * with headeres and like.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
      StringBuffer result = new StringBuffer();
      // A negative sheet, as in a freshly made parser locator, prints without a sheet name.
      if (0 <= sheet)
      {
        result.append(getSheetName(sheet)).append(EXCLAMATION);
      }
      result.append(ROW).append(row);
      result.append(COLUMN).append(column);
      return result.toString();
    }
    
    /**
     * Converts this object to text representation given by excel.
     * 
     * @return the address in the human friendly form
     */
    public String toExcelForm()
    {
      StringBuffer result = new StringBuffer();
      if (0 <= sheet)
      {
        result.append(getSheetName(sheet)).append(EXCLAMATION);
      }
      // Excel form is one based: row 0 and column 0 print as R1C1.
      result.append(ROW).append(row + 1);
      result.append(COLUMN).append(column + 1);
      return result.toString();
    }

    /**
     * Creates a shallow copy of this locator.
     * 
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
      try
      {
        return super.clone();
      }
      catch (CloneNotSupportedException cause)
      {
        // Should not occur for our ojects
        throw new Error("Unbelievable! Failure to clone the SpreadSheet.Locator!");
      }
    }

    public void increaseRow()
    {
      row++;
    }
  }
  
  /**
   * The intrnal model of the workbook (data)
   */
  protected final Workbook workbook;
  
  /**
   * The current locator
   */
  protected Locator location;
  
  protected final Stack ditches;

  /**
   * Gives the current location in the workbook.
   * 
   * @return the location
   */
  public Locator getLocation()
  {
    return location;
  }

  /**
   * Sets start location.
   * 
   * @param start the start point (cell address)
   */
  public void setStartLocation(String start)
  {
    // The start address is parsed on its own, with no relative step from the current location.
    location = parse(start);
  }

  /**
   * Goes to next cell in the workbook. Uses relative addressing (like excel does) and extends the
   * current ditch, if any, by the new location.
   * 
   * @param step the relative offset
   */
  public void next(String step)
  {
    // Parsing the step resolves its sheet, so an unnamed step gets index of the first sheet and is
    // relative only when that index is 0.
    final Locator next = parse(step);
    location = calculateNext(next);
    if (!ditches.isEmpty())
    {
      // The innermost ditch grows to cover every cell visited while it is open.
      getDitch().extendBy(location);
    }
  }

  /**
   * Occupies the space and sets for it withdraw point using current location.
   * 
   * @return the current location
   */
  public Locator occupy()
  {
    // A copy is pushed so later moves of location do not change the stored ditch.
    ditches.push(location.clone());
    return location;
  }
  
  /**
   * Steps back extending the previous ditch (if any) using the last ditch, restores the location
   * using backPoint.
   * 
   * @param backPoint the location to restore
   */
  // FIXME think to add ditches stack instance as special type and rename backPoint to restoreLocation everywhere
  public void withdraw(Locator backPoint)
  {
    // Popping an empty stack throws, so each withdraw needs an earlier occupy.
    final Locator last = (Locator)ditches.pop();
    if (!ditches.empty())
    {
      // The closed ditch widens the enclosing one, so nested areas add up outward.
      getDitch().extendBy(last);
    }
    location = backPoint;
  }
  
  /**
   * Mark current ditch for rollback.
   * 
   * @return the copy of the current ditch
   */
  public Locator mark()
  {
    // Needs at least one occupied ditch; with none, peek throws.
    return (Locator)getDitch().clone();
  }
  
  /**
   * Resets the current ditch to the coordinates of the given locator.
   * 
   * @param ditch the locator with the coordinates to restore
   */
  // FIXME rename dicth in it
  public void rollback(Locator ditch)
  {
    // The ditch on the stack is changed in place rather than swapped, so references held elsewhere
    // see the restore.
    final Locator last = getDitch();
    last.sheet = ditch.sheet;
    last.row = ditch.row;
    last.column = ditch.column;
  }

  /**
   * Parses the cell address into a new locator
   * 
   * @param address the address of cell
   * @return the correct cell location representation
   */
  protected Locator parse(String address)
  {
    // -1 marks coordinates that parse has not set yet.
    return new Locator(-1, -1, -1).parse(address);
  }
  
  /**
   * Constructor to instantiate the root properly
   * 
   * @param workbook the constructed workbook
   */
  protected SpreadSheet(Workbook workbook)
  {
    this.workbook = workbook;
    location = new Locator(0, 0, 0);
    ditches = new Stack();
  }

  /**
   * Resolves the next point from the relative step
   * 
   * @param step the relative step; it is modified in place
   * @return the resolved location
   */
  protected Locator calculateNext(Locator step)
  {
    // TODO maybe we need to provide errors like Unknown sheet if we have non zero sheet
    if (location.isSameSheet(step))
    {
      // Same sheet, relative addressing
      // Related to ditch and not raw location!!
      final Locator ditch = ditches.isEmpty() ? location : getDitch();
      // With no open ditch the current location serves as the ditch corner.
      step.sheet = location.sheet;
      // A positive step counts from the ditch corner, a zero step from the current location; with
      // ditch row 5, location row 2, "R1" gives row 6 and "R" gives row 2.
      step.row += (0 < step.row) ? ditch.row : location.row;
      step.column += (0 < step.column) ? ditch.column : location.column;
    }
    return step;
  }
  
  /**
   * Peeks the data in the ditches stack
   * 
   * @return the locaion in the stack
   */
  // FIXME considere more Stack friendly name fir that pettern to be userd in other methods
  protected Locator getDitch()
  {
    return (Locator)ditches.peek();
  }

  /**
   * Finds the sheet for given name and resolves index.
   * 
   * @param name the sheet name
   * @return the index of sheet or -1
   */
  protected abstract int resolveSheet(String name);
  
  /**
   * Gives the sheet name for given index
   * 
   * @param idx the sheet index
   * @return the name of the sheet
   */
  protected String getSheetName(int idx)
  {
    return workbook.getSheetName(idx);
  }
}
