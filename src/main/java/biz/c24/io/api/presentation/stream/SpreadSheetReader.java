package biz.c24.io.api.presentation.stream;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class SpreadSheetReader
  extends SpreadSheet
{
  /**
   * The internal implementation of the formula evaluator for EXCEL
   */
  protected final FormulaEvaluator evaluator;
  
  public SpreadSheetReader(InputStream stream)
    throws Exception
  {
    this(WorkbookFactory.create(stream));
  }

  /**
   * Gives the current cell content as text; formulas are returned with leading '='.
   * 
   * @return the text or null for a blank cell
   */
  public String getStringValue()
  {
    // Chances it cell formula
    Cell cell = getCellAt(location, false);
    // Reads without evaluating, so a formula comes back as its text and not its result. A number
    // comes back as the cell shows it.
    switch (cell.getCellType())
    {
    case Cell.CELL_TYPE_NUMERIC: return new DataFormatter().formatCellValue(cell);
    case Cell.CELL_TYPE_FORMULA: return "=" + cell.getCellFormula();
    case Cell.CELL_TYPE_BLANK: return null;
    case Cell.CELL_TYPE_BOOLEAN: return String.valueOf(cell.getBooleanCellValue());
    // Strings, errors and any other type fall through to the text reader of the cell.
    default: return cell.getStringCellValue();
    }
  }
  
  public double getNumericValue()
  {
    CellValue value = getCellValueAt(location);
    if (null == value)
    {
      // A missing or blank cell has no number; the caller takes this as an empty cell.
      throw new NullPointerException("Empty cell");
    }
    if (Cell.CELL_TYPE_STRING == value.getCellType())
    {
      // As in getBooleanValue, a text cell falls back to its text
      return Double.parseDouble(value.getStringValue());
    }
    return value.getNumberValue();
  }
  
  public Date getDateValue()
  {
    Cell cell = getCellAt(location);
    if (null == cell)
    {
      return null;
    }
    switch (cell.getCellType())
    {
    case Cell.CELL_TYPE_FORMULA:
      CellValue value = getCellValueAt(location);
      if (null == value)
      {
        return cell.getDateCellValue();
      }
      // The evaluated number is a spreadsheet date serial.
      return DateUtil.getJavaDate(value.getNumberValue());
    default:
      return cell.getDateCellValue();
    }
  }

  public boolean getBooleanValue()
  {
    Cell cell = getCellAt(location);
    try
    {
      // Tries boolean, then numeric (non-zero is true), then text parsed as "true" ignoring case.
      return cell.getBooleanCellValue();
    }
    catch (Exception cause)
    {
      // Try to fallback with numeric representation
      try
      {
        return 0. != cell.getNumericCellValue();
      }
      catch (Exception ee)
      {
        // Last resort: parse the text representation
        return Boolean.parseBoolean(cell.getStringCellValue());
      }
    }
  }

  /**
   * @param workbook
   */
  protected SpreadSheetReader(Workbook workbook)
  {
    super(workbook);
    evaluator = workbook.getCreationHelper().createFormulaEvaluator();
  }
  
  /**
   * Gives the cell at position, evaluating its formula
   * 
   * @param position the cursor, sheet number starts at zero
   * @return the cell
   */
  protected Cell getCellAt(Locator position)
  {
    return getCellAt(position, true);
  }
  
  /**
   * Evaluate flag controls we should execute formula evaluation due to some cases like increment
   * the static cell leads to damage the actual input name. In principal read action field should
   * not have any side effects in the original document. But for other operations like write this is
   * not an issue, for example when update formula. Hence the bahavior is the way different for
   * reader hence uhe user should do evaluation his or she self.
   * <p>
   * In case you don't tell we should "evaluate" you should do it outside the method.
   * 
   * @param position
   * @param evaluate
   * @return the cell or a blank placeholder cell if there is none
   */
  protected Cell getCellAt(Locator position, boolean evaluate)
  {
    // getSheetAt with an index out of range throws from the workbook instead of returning null.
    Sheet sheet = workbook.getSheetAt(position.sheet);
    if (null != sheet)
    {
      Row row = sheet.getRow(position.row);
      if (null != row)
      {
        Cell cell = row.getCell(position.column);
        if (null != cell)
        {
          if (evaluate)
          {
            // REVIEW seems this evaluate does not required do not call it manually
            evaluator.evaluateFormulaCell(cell);
          }
          return cell;
        }
      }
    }
    // A missing sheet row or cell gives a shared blank cell, so callers get no null from here.
    return NullCell.INSTANCE;
  }
  
  /**
   * Gets the cell value at current cursor. It's good way to get right value.
   * 
   * @param position the cursor, sheet number starts from zero
   * @return the value or null for a missing or blank cell
   */
  protected CellValue getCellValueAt(Locator position)
  {
    // NOTE it's possible to avoid copy/paste by saving cell in the location
    Sheet sheet = workbook.getSheetAt(position.sheet);
    if (null != sheet)
    {
      Row row = sheet.getRow(position.row);
      if (null != row)
      {
        // Evaluate in any case, we don't have side effect in the real source
        // REVIEW improve performance by optimization when we calling twice with same location 
        Cell cell = row.getCell(position.column);
        if (null != cell)
        {
          return evaluator.evaluate(cell);
        }
      }
    }
    // Missing cells have no value.
    return null;
  }
  
  /* (non-Javadoc)
   * @see biz.c24.io.api.presentation.stream.SpreadSheet#resolveSheet(java.lang.String)
   */
  protected int resolveSheet(String name)
  {
    Sheet result;
    if (null != name)
    {
      result = workbook.getSheet(name);
    }
    else
    {
      // With no name the first sheet is used; a workbook with no sheets fails here.
      result = workbook.getSheetAt(0);
    }
    if (null != result)
    {
      return workbook.getSheetIndex(result);
    }
    // -1 makes parse reject the address as a missing sheet.
    return -1;
  }

  /**
   * We normally not going to have reader with null cells. Hence just make this way fancy
   * 
   * TODO maybe add this stuff to the config
   * 
   */
  private static final class NullCell
    implements Cell
  {
    /**
     * One shared instance; its setters do nothing, so writes to it are lost.
     */
    static final NullCell INSTANCE = new NullCell();
    
    /**
     * @see org.apache.poi.ss.usermodel.Cell#getColumnIndex()
     */
    public int getColumnIndex()
    {
      return -1;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getRowIndex()
     */
    public int getRowIndex()
    {
      return -1;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getSheet()
     */
    public Sheet getSheet()
    {
      return null;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getRow()
     */
    public Row getRow()
    {
      return null;
    }

    public void setCellType(int cellType)
    {
      
    }

    public int getCellType()
    {
      // Reports blank so getStringValue returns null for missing cells.
      return Cell.CELL_TYPE_BLANK;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getCachedFormulaResultType()
     */
    public int getCachedFormulaResultType()
    {
      return Cell.CELL_TYPE_BLANK;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellValue(double)
     */
    public void setCellValue(double value)
    {
      
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellValue(java.util.Date)
     */
    public void setCellValue(Date value)
    {
      
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellValue(java.util.Calendar)
     */
    public void setCellValue(Calendar value)
    {
      
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellValue(org.apache.poi.ss.usermodel.RichTextString)
     */
    public void setCellValue(RichTextString value)
    {
      
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellValue(java.lang.String)
     */
    public void setCellValue(String value)
    {
      
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellFormula(java.lang.String)
     */
    public void setCellFormula(String formula)
    {
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getCellFormula()
     */
    public String getCellFormula()
    {
      return null;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getNumericCellValue()
     */
    public double getNumericCellValue()
    {
      return 0.;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getDateCellValue()
     */
    public Date getDateCellValue()
    {
      return null;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getRichStringCellValue()
     */
    public RichTextString getRichStringCellValue()
    {
      return null;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getStringCellValue()
     */
    public String getStringCellValue()
    {
      // An empty string makes Boolean.parseBoolean give false in getBooleanValue.
      return "";
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellValue(boolean)
     */
    public void setCellValue(boolean value)
    {
      
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellErrorValue(byte)
     */
    public void setCellErrorValue(byte value)
    {
      
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getBooleanCellValue()
     */
    public boolean getBooleanCellValue()
    {
      return false;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getErrorCellValue()
     */
    public byte getErrorCellValue()
    {
      return 0;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellStyle(org.apache.poi.ss.usermodel.CellStyle)
     */
    public void setCellStyle(CellStyle style)
    {
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getCellStyle()
     */
    public CellStyle getCellStyle()
    {
      return null;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setAsActiveCell()
     */
    public void setAsActiveCell()
    {
      
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setCellComment(org.apache.poi.ss.usermodel.Comment)
     */
    public void setCellComment(Comment comment)
    {
      
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getCellComment()
     */
    public Comment getCellComment()
    {
      return null;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#getHyperlink()
     */
    public Hyperlink getHyperlink()
    {
      return null;
    }

    /**
     * @see org.apache.poi.ss.usermodel.Cell#setHyperlink(org.apache.poi.ss.usermodel.Hyperlink)
     */
    public void setHyperlink(Hyperlink link)
    {
      
    }
  }
}
