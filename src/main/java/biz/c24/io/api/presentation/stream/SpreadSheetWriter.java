package biz.c24.io.api.presentation.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SpreadSheetWriter
  extends SpreadSheet
{
  /**
   * The BIFF format
   */
  public static int FORMAT_BIFF = 0;

  /**
   * The OOXML format
   */
  public static int FORMAT_OOXML = 1;

  /**
   * Instantiates the writer with specified format. Any format other than OOXML gives BIFF.
   */
  public SpreadSheetWriter(int format)
  {
    // Any format other than FORMAT_OOXML gives a BIFF workbook.
    this(createWorkBook(format));
  }
  
  // TODO add OutputStream constructor
  
  /**
   * Writes new content. Depending on the cell content controls what is writting
   * 
   * @param value the text, or a formula if it starts with '='
   */
  // FIXME with excel this works improper let it be at the moment and see what will
  public void writeStringValue(String value)
  {
    // TODO think how to write number bu string
    // REVIEW maybe have string method and correct one, i.e. if we have format
    // number
    Cell cell = getCellAt(location);
    // We may write formula here, for simplification we say Excel that all ~~~ start with = is a
    // formula.
    // Let's make string type as default according the API
    if ((null != value) && (value.startsWith("=")))
    {
      // The type is set before the value so the cell accepts that kind of content.
      cell.setCellType(Cell.CELL_TYPE_FORMULA);
      cell.setCellFormula(value.substring(1));
    }
    else
    {
      // A null value also falls here and is written as a string cell.
      cell.setCellType(Cell.CELL_TYPE_STRING);
      cell.setCellValue(value);
    }
  }

  public void writeNumericValue(double value)
  {
    Cell cell = getCellAt(location);
    cell.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell.setCellValue(value);
  }
  
  public void writeDateValue(Date value)
  {
    Cell cell = getCellAt(location);
    // Dates are stored as numeric cells.
    cell.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell.setCellValue(value);
  }
  
  public void writeBooleanValue(boolean value)
  {
    Cell cell = getCellAt(location);
    cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
    cell.setCellValue(value);
  }

  public void writeNullValue()
  {
    Cell cell = getCellAt(location);
    cell.setCellType(Cell.CELL_TYPE_BLANK);
  }

  /**
   * @param stream
   * @throws IOException
   */
  public void write(OutputStream stream)
    throws IOException
  {
    workbook.write(stream);
  }
  
  /**
   * @param workbook
   */
  protected SpreadSheetWriter(Workbook workbook)
  {
    super(workbook);
  }

  /**
   * Gives the cell at position, creating the row and cell if missing
   * 
   * @param position the cursor, sheet number starts at zero
   * @return the cell
   */
  protected Cell getCellAt(Locator position)
  {
    Sheet sheet = workbook.getSheetAt(position.sheet);
    Row row = sheet.getRow(position.row);
    if (null == row)
    {
      // Rows and cells are made on demand, so every write lands on a real cell.
      row = sheet.createRow(position.row);
    }
    Cell cell = row.getCell(position.column);
    if (null == cell)
    {
      cell = row.createCell(position.column);
    }
    return cell;
  }
  
  /**
   * @see biz.c24.io.api.presentation.stream.SpreadSheet#resolveSheet(java.lang.String)
   */
  protected int resolveSheet(String name)
  {
    Sheet result;
    if (null == name)
    {
      // TODO check we still didn't use name in locator
      result = (0 < workbook.getNumberOfSheets()) ? workbook.getSheetAt(0) : workbook.createSheet();
    }
    else
    {
      result = workbook.getSheet(name);
    }
    if (null == result)
    {
      // Any sheet not found by name is created, so writer addresses never fail sheet resolution.
      result = workbook.createSheet(name);
    }
    return workbook.getSheetIndex(result);
  }
  
  /**
   * Instantiates the workbook depending on format
   * 
   * @param format
   * @return
   */
  private static Workbook createWorkBook(int format)
  {
    // BIFF unless OOXML is requested
    if (FORMAT_OOXML == format)
    {
      return new XSSFWorkbook();
    }
    return new HSSFWorkbook();
  }
}
