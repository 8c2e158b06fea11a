package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.jaxen.JaxenXPath;
import biz.c24.io.api.data.saxon.SaxonXQuery;
import biz.c24.io.api.transform.Map;

import java.text.ParsePosition;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * XPath and XQuery over a model object with each engine, on values of several types and on the axes.
 */
public class XPathOnObjectsTest {

    /** library(@qty, keeper, shelf/book(@isbn, title), code, code, c, t, y, g, ym, md, dd, p, d, pd). */
    private ComplexDataObject library;

    public XPathOnObjectsTest() throws Exception {
        DataModel m = new DataModel();
        ComplexDataType bookType = new ComplexDataType();
        bookType.setName("Book");
        bookType.setModel(m);
        bookType.addAttrDecl(new Attribute("isbn", 0, 1, GenericStringDataType.getInstance(), m));
        bookType.addElementDecl(new Element("title", 1, 1, GenericStringDataType.getInstance(), m));
        ComplexDataType shelfType = new ComplexDataType();
        shelfType.setName("Shelf");
        shelfType.setModel(m);
        shelfType.addElementDecl(new Element("book", 0, -1, bookType, m));
        GenericDateDataType tokyoDate = new GenericDateDataType();
        tokyoDate.setFormatPattern("dd/MM/yyyy");
        // The day-from-date check in saxonGivesValuesAndNodesOfTheObject expects day 15 for pd, a
        // date parsed under this pattern and the Asia/Tokyo zone.
        tokyoDate.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        ComplexDataType libraryType = new ComplexDataType();
        libraryType.setName("Library");
        libraryType.setModel(m);
        Attribute qty = new Attribute("qty", 0, 1, GenericStringDataType.getInstance(), m);
        qty.setForm(FormEnum.QUALIFIED);
        libraryType.addAttrDecl(qty);
        libraryType.addElementDecl(new Element("keeper", 0, 1, GenericStringDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("shelf", 0, -1, shelfType, m));
        libraryType.addElementDecl(new Element("code", 0, -1, GenericStringDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("c", 0, 1, CharDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("t", 0, 1, ISO8601TimeDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("y", 0, 1, ISO8601GYearDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("g", 0, 1, ISO8601GMonthDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("ym", 0, 1, ISO8601GYearMonthDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("md", 0, 1, ISO8601GMonthDayDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("dd", 0, 1, ISO8601GDayDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("p", 0, 1, ISO8601DurationDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("d", 0, 1, ISO8601DateDataType.getInstance(), m));
        libraryType.addElementDecl(new Element("pd", 0, 1, tokyoDate, m));

        library = (ComplexDataObject) new Element("library", 1, 1, libraryType, m).createObject();
        library.setAttr("qty", "7");
        library.addElement("keeper", "hello");
        // The book is created from the shelf's declaration, so it carries the element name "book"
        // for the axis and name() tests.
        ComplexDataObject book = (ComplexDataObject) shelfType.getElementDecl("book").createObject();
        book.setAttr("isbn", "i1");
        book.addElement("title", "Emma");
        ComplexDataObject shelf = (ComplexDataObject) libraryType.getElementDecl("shelf").createObject();
        shelf.addElement("book", book);
        library.addElement("shelf", shelf);
        library.addElement("code", "X");
        // There are two code elements so that the union test can count 2, with no duplicates,
        // after a node set is joined with itself.
        library.addElement("code", "Y");
        library.addElement("c", Character.valueOf('A'));
        // The +02:00 offset must come back unchanged through string(t).
        library.addElement("t", new ISO8601Time("10:00:00+02:00"));
        library.addElement("y", new ISO8601GYear("2024"));
        library.addElement("g", new ISO8601GMonth("--03"));
        library.addElement("ym", new ISO8601GYearMonth("2024-03"));
        library.addElement("md", new ISO8601GMonthDay("--03-15"));
        library.addElement("dd", new ISO8601GDay("---15"));
        library.addElement("p", new ISO8601Duration("P1Y2M"));
        library.addElement("d", new ISO8601Date("2024-03-15Z"));
        library.addElement("pd", tokyoDate.parseObject("15/03/2024", new ParsePosition(0)));
    }

    @Test
    public void saxonGivesValuesAndNodesOfTheObject() throws Exception {
        assertEquals(1, saxon("for $x in keeper[1] return count($x)").getNumber(library).intValue());
        assertTrue(saxon("c = 'A'").getBoolean(library));
        assertEquals("A", saxon("string(c)").getString(library));
        assertEquals("10:00:00+02:00", saxon("string(t)").getString(library));
        assertEquals("2024 --03 2024-03 --03-15 ---15", saxon("string-join(for $v in (y, g, ym, md, dd) return string($v), ' ')").getString(library));
        assertEquals("P1Y2M", saxon("string(p)").getString(library));
        assertEquals("2024-03-15Z", saxon("string(d)").getString(library));
        assertEquals(15, saxon("day-from-date(pd)").getNumber(library).intValue());
        assertEquals("7", IOXPathFactory.getInstance(new XPathStatement("string(@qty)", true, true)).getString(library));

        // Going up from the last shelf reaches the library and its keeper.
        assertEquals("hello", instance(saxon("shelf[last()]/../keeper").getList(library)));
        IOXPath up = saxon("/../keeper");
        ComplexDataObject shelf = (ComplexDataObject) library.getElement("shelf");
        // The second evaluation of the same compiled expression on the shelf must still find the
        // library's keeper.
        up.getString(shelf);
        assertEquals("hello", instance(up.getList(shelf)));
        assertEquals("hello", instance(saxon("keeper/text()").getList(library)));
        assertEquals("hello", instance(new SaxonXQuery("keeper/text()").getList(library)));
        assertEquals("hello", new SaxonXQuery("<a>{string(keeper)}</a>").getString(library));
        // Every element has the xml prefix bound in scope, so the namespace axis finds it.
        assertEquals("http://www.w3.org/XML/1998/namespace", saxon("keeper/namespace::xml").getString(library));
        Map map = new Map() { };
        // The expression is applied to a plain string value, and its result is converted to the
        // given type.
        assertEquals("abc", map.functionXPath(IOXPathFactory.getInstance("text()"), "abc", GenericStringDataType.getInstance()));
        assertEquals("abc", map.functionXPath(new SaxonXQuery("."), "abc", GenericStringDataType.getInstance()));
    }

    @Test
    public void jaxenNavigatesTheObject() throws Exception {
        // ".." from the first book is its one shelf.
        assertEquals(1, new JaxenXPath("count(shelf[1]/book[1]/..)").getNumber(library).intValue());
        assertEquals("i1", new JaxenXPath("string(shelf[1]/book[1]/title/../@isbn)").getString(library));
        assertEquals(1, new JaxenXPath("count(shelf[1]/book[1]/title/ancestor::shelf)").getNumber(library).intValue());
        assertEquals("shelf", new JaxenXPath("name(shelf[1])").getString(library));
        assertEquals("keeper", new JaxenXPath("name(keeper)").getString(library));
        assertEquals("isbn", new JaxenXPath("name(shelf[1]/book[1]/@isbn)").getString(library));
        assertEquals(2, new JaxenXPath("count(code | code)").getNumber(library).intValue());
        assertEquals("hello", new JaxenXPath("string(keeper/text())").getString(library));
        // The library holds only elements and attributes, so it has no text children of its own.
        assertEquals(0, new JaxenXPath("count(text())").getNumber(library).intValue());
        assertEquals("abc", new Map() { }.functionXPath(new JaxenXPath("."), "abc", GenericStringDataType.getInstance()));
        // A plain string is no element, so self::* is empty and the count 0 comes back as an
        // Integer.
        assertEquals(Integer.valueOf(0), new Map() { }.functionXPath(new JaxenXPath("count(self::*)"), "abc", IntDataType.getInstance()));
    }

    private static IOXPath saxon(String expression) throws IOXPathException {
        return IOXPathFactory.getInstance(expression);
    }

    /** The instance of the single result. */
    private static Object instance(List results) {
        // This fails unless there is exactly one result. Each result is an IOContext that wraps a
        // model value.
        assertEquals(1, results.size());
        return ((IOContext) results.get(0)).getInstance();
    }
}
