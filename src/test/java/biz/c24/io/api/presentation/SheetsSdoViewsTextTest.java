package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.SQLClob;
import biz.c24.io.api.data.SQLClobDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

/**
 * Good input through the spreadsheet, SDO, XML/StAX/interchange and text views, one test a part.
 */
public class SheetsSdoViewsTextTest {

    private static final DataModel M = new DataModel();

    private static ComplexDataType type(String name, Object... children) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(M);
        for (Object child : children)
            t.addElementDecl((Element) child);
        return t;
    }

    private static Element el(String name, int min, int max, DataType type, String ssOffset) {
        Element e = new Element(name, min, max, type, M);
        e.setSSOffset(ssOffset);
        return e;
    }

    private static ComplexDataObject readSheet(byte[] bytes, String start, Element root) throws Exception {
        SSSource source = new SSSource(new ByteArrayInputStream(bytes));
        source.setStartLocation(start);
        return source.readObject(root);
    }

    @Test(timeout = 20000)
    public void spreadsheets() throws Exception {
        // Data: rows of name | qty (the second one text) | price | date formula | choice of int or text
        Workbook wb = new HSSFWorkbook();
        Sheet data = wb.createSheet("Data");
        Object[][] rows = {{"pen", 3.0, "x"}, {"ink", "42", 7.0}};
        for (int i = 0; i < rows.length; i++) {
            Row row = data.createRow(i);
            row.createCell(0).setCellValue((String) rows[i][0]);
            if (rows[i][1] instanceof String)
                row.createCell(1).setCellValue((String) rows[i][1]);
            else
                row.createCell(1).setCellValue((Double) rows[i][1]);
            row.createCell(2).setCellValue(0.1);
            row.createCell(3).setCellFormula("DATE(2024,1,15)");
            if (rows[i][2] instanceof String)
                row.createCell(4).setCellValue((String) rows[i][2]);
            else
                row.createCell(4).setCellValue((Double) rows[i][2]);
        }
        // Nums: an int column of a number and a text, then nothing
        Sheet nums = wb.createSheet("Nums");
        nums.createRow(0).createCell(0).setCellValue(1);
        nums.createRow(1).createCell(0).setCellValue("2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);

        ComplexDataType pick = type("Pick", el("a", 1, 1, IntDataType.getInstance(), null),
            el("b", 1, 1, GenericStringDataType.getInstance(), null));
        pick.setContentModel(ContentModelEnum.CHOICE);
        ComplexDataType line = type("Line", el("name", 1, 1, GenericStringDataType.getInstance(), null),
            el("qty", 1, 1, IntDataType.getInstance(), "RC1"), el("price", 1, 1, DecimalDataType.getInstance(), "RC1"),
            el("when", 1, 1, GenericDateDataType.getInstance(), "RC1"), el("pick", 1, 1, pick, "RC1"));
        Element root = new Element("root", 1, 1, type("Root",
            el("line", 1, DataComponent.CARDINALITY_UNBOUNDED, line, "R1C")), M);
        ComplexDataObject o = readSheet(out.toByteArray(), "Data!R0C0", root);
        assertEquals(2, o.getElementCount("line"));
        ComplexDataObject first = (ComplexDataObject) o.getElement("line", 0);
        ComplexDataObject second = (ComplexDataObject) o.getElement("line", 1);
        assertEquals(new Integer(42), second.getElement("qty"));
        assertEquals(new BigDecimal("0.1"), first.getElement("price"));
        assertEquals("2024-01-15", new SimpleDateFormat("yyyy-MM-dd").format((Date) first.getElement("when")));
        assertEquals("x", ((ComplexDataObject) first.getElement("pick")).getElement("b"));
        assertEquals(new Integer(7), ((ComplexDataObject) second.getElement("pick")).getElement("a"));

        Element numsRoot = new Element("nums", 1, 1, type("Nums",
            el("n", 1, DataComponent.CARDINALITY_UNBOUNDED, IntDataType.getInstance(), "R1C")), M);
        o = readSheet(out.toByteArray(), "Nums!R0C0", numsRoot);
        assertEquals(2, o.getElementCount("n"));
        assertEquals(new Integer(2), o.getElement("n", 1));

        // rows with no offset, each with a CLOB memo, written and read back
        ComplexDataType memoLine = type("MemoLine", el("name", 1, 1, GenericStringDataType.getInstance(), null),
            el("memo", 1, 1, SQLClobDataType.getInstance(), "RC1"));
        Element memos = new Element("memos", 1, 1, type("Memos",
            el("row", 1, DataComponent.CARDINALITY_UNBOUNDED, memoLine, null)), M);
        o = (ComplexDataObject) memos.createObject();
        for (String name : new String[] {"a", "b"}) {
            ComplexDataObject row = (ComplexDataObject) o.getElementDecl("row").createObject();
            row.addElement("name", name);
            row.addElement("memo", new SQLClob("memo " + name));
            o.addElement("row", row);
        }
        SSSink sink = new SSSink();
        out = new ByteArrayOutputStream();
        sink.setOutputStream(out);
        sink.writeObject(o);
        o = readSheet(out.toByteArray(), "R0C0", memos);
        assertEquals(2, o.getElementCount("row"));
        ComplexDataObject row = (ComplexDataObject) o.getElement("row", 1);
        assertEquals("b", row.getElement("name"));
        assertEquals("memo b", ((SQLClob) row.getElement("memo")).getSubString(1, 6));
    }
}
