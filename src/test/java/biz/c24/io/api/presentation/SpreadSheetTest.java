package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.presentation.stream.SpreadSheetReader;
import biz.c24.io.api.presentation.stream.SpreadSheetWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

/**
 * Workbooks read by SSSource from a start location, and objects written by SSSink as BIFF and OOXML.
 */
public class SpreadSheetTest {

    private Element root;

    /** root {line 1..n {name, qty}}: one line a row (offset R1C), qty one column right (offset RC1). */
    @Before
    public void setUp() {
        DataModel m = new DataModel();
        ComplexDataType lineType = type("Line", m);
        lineType.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
        Element qty = new Element("qty", 1, 1, IntDataType.getInstance(), m);
        // RC1 means the same row and one column to the right, so qty is read from column 1 when
        // name is in column 0.
        qty.setSSOffset("RC1");
        lineType.addElementDecl(qty);
        Element line = new Element("line", 1, DataComponent.CARDINALITY_UNBOUNDED, lineType, m);
        line.setSSOffset("R1C");
        ComplexDataType rootType = type("Root", m);
        rootType.addElementDecl(line);
        root = new Element("root", 1, 1, rootType, m);
    }

    private static ComplexDataType type(String name, DataModel m) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    /** A sheet "Data" with a header row, then the given (name, qty) rows; a qty starting with = is a formula. */
    private static byte[] workbook(Workbook wb, String[][] rows) throws Exception {
        Sheet sheet = wb.createSheet("Data");
        // Row 0 holds only a header, so the data starts at row 1 and reads begin at R1C0.
        sheet.createRow(0).createCell(0).setCellValue("header");
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(i + 1);
            row.createCell(0).setCellValue(rows[i][0]);
            // POI takes formula text without its leading '=', hence the substring.
            if (rows[i][1].startsWith("="))
                row.createCell(1).setCellFormula(rows[i][1].substring(1));
            else
                row.createCell(1).setCellValue(Double.parseDouble(rows[i][1]));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    private ComplexDataObject read(byte[] bytes, String start) throws Exception {
        SSSource source = new SSSource(new ByteArrayInputStream(bytes));
        source.setStartLocation(start);
        return source.readObject(root);
    }

    private void assertLines(ComplexDataObject o) {
        assertEquals(2, o.getElementCount("line"));
        ComplexDataObject first = (ComplexDataObject) o.getElement("line", 0);
        ComplexDataObject second = (ComplexDataObject) o.getElement("line", 1);
        assertEquals("pen", first.getElement("name"));
        // qty is an IntDataType, so the numeric cell value 3.0 comes back as an Integer.
        assertEquals(new Integer(3), first.getElement("qty"));
        assertEquals("ink", second.getElement("name"));
        assertEquals(new Integer(6), second.getElement("qty"));
    }

    @Test
    public void readsXlsAndXlsxFromStartLocation() throws Exception {
        String[][] rows = {{"pen", "3"}, {"ink", "=2*3"}};
        // The second qty is the formula 2*3, and assertLines expects 6, so both BIFF and OOXML
        // must yield the result and not the formula text.
        assertLines(read(workbook(new HSSFWorkbook(), rows), "Data!R1C0"));
        assertLines(read(workbook(new XSSFWorkbook(), rows), "Data!R1C0"));
        // a reader steps relative to its start cell before any area is occupied
        SpreadSheetReader reader = new SpreadSheetReader(new ByteArrayInputStream(workbook(new HSSFWorkbook(), rows)));
        reader.setStartLocation("Data!R1C0");
        // From R1C0, the offset RC1 lands on R1C1, the first qty cell, which holds 3.
        reader.next("RC1");
        assertEquals(3.0, reader.getNumericValue(), 0);
    }

    @Test
    public void writesBiffAndOoxmlWithFormula() throws Exception {
        // The start location names no sheet, and Data is the workbook's only sheet.
        ComplexDataObject o = read(workbook(new HSSFWorkbook(), new String[][] {{"pen", "3"}, {"ink", "6"}}), "R1C0");
        ((ComplexDataObject) o.getElement("line", 1)).setElement("name", 0, "=\"i\"&\"nk\"");
        int[] formats = {SpreadSheetWriter.FORMAT_BIFF, SpreadSheetWriter.FORMAT_OOXML};
        for (int i = 0; i < formats.length; i++) {
            SSSink sink = new SSSink();
            sink.setFormat(formats[i]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            sink.setOutputStream(out);
            sink.writeObject(o);

            Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()));
            // Index 0 is BIFF, which must load as an HSSFWorkbook; OOXML must not.
            assertEquals(i == 0, wb instanceof HSSFWorkbook);
            Sheet sheet = wb.getSheetAt(0);
            // The sink writes no header, so the first line lands in row 0 and the read-back starts
            // at R0C0.
            assertEquals("pen", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals(3.0, sheet.getRow(0).getCell(1).getNumericCellValue(), 0);
            Cell formula = sheet.getRow(1).getCell(0);
            assertEquals(Cell.CELL_TYPE_FORMULA, formula.getCellType());
            assertEquals("\"i\"&\"nk\"", formula.getCellFormula());
            assertEquals(6.0, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);

            // read back: the formula cell is read as its text with a leading '='
            ComplexDataObject back = read(out.toByteArray(), "R0C0");
            assertEquals(2, back.getElementCount("line"));
            assertEquals("=\"i\"&\"nk\"", ((ComplexDataObject) back.getElement("line", 1)).getElement("name"));
        }
    }

    @Test
    public void missingMandatoryCellFailsWithCellAddress() throws Exception {
        byte[] bytes = workbook(new HSSFWorkbook(), new String[][] {{"pen", "3"}});
        try {
            // Row 2 is past the only data row, so the mandatory first line (minimum 1) finds no
            // cells.
            read(bytes, "Data!R2C0");
            fail("empty sheet area accepted");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("found 0 instances, expected 1"));
        }
        try {
            // An unknown sheet fails as an IOException, not as a ParserException.
            read(bytes, "Nowhere!R1C0");
            fail("unknown sheet accepted");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("non-existing sheet"));
        }
    }
}
