package biz.c24.io.api.presentation.stream;

import static org.junit.Assert.*;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class BorderedCharDataReaderTest {

    private final DataModel m = new DataModel();

    private ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    private GenericStringDataType fixed(int size) {
        GenericStringDataType t = new GenericStringDataType();
        t.setName("Fixed" + size);
        t.setModel(m);
        t.setMinLength(size);
        t.setMaxLength(size);
        return t;
    }

    /** File holds min..n lines; a line is name,city,qty (infix ',', quotes '"') ended by '\n'. */
    private Element csv(int min) {
        ComplexDataType line = type("Line");
        line.setDelimiter(new String[] {","});
        line.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        line.setDelimiterFieldWrapper(new String[] {"\""});
        line.setTerminator(new String[] {"\n"});
        line.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
        line.addElementDecl(new Element("city", 1, 1, GenericStringDataType.getInstance(), m));
        line.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), m));
        ComplexDataType file = type("File");
        // min is the least number of lines the file must hold.
        file.addElementDecl(new Element("line", min, DataComponent.CARDINALITY_UNBOUNDED, line, m));
        return new Element("file", 1, 1, file, m);
    }

    /** Record holds 1..n entries of code (3), name (5) and ccy (3) characters. */
    private Element fixedWidth() {
        ComplexDataType entry = type("Entry");
        entry.addElementDecl(new Element("code", 1, 1, fixed(3), m));
        entry.addElementDecl(new Element("name", 1, 1, fixed(5), m));
        entry.addElementDecl(new Element("ccy", 1, 1, fixed(3), m));
        ComplexDataType record = type("Record");
        record.addElementDecl(new Element("entry", 1, DataComponent.CARDINALITY_UNBOUNDED, entry, m));
        return new Element("record", 1, 1, record, m);
    }

    private static ComplexDataObject parse(Element root, String data) throws Exception {
        return new TextualSource(new StringReader(data)).readObject(root);
    }

    private static String write(ComplexDataObject o) throws Exception {
        StringWriter w = new StringWriter();
        new TextualSink(w).writeObject(o);
        return w.toString();
    }

    @Test
    public void delimitedRecordIsReadAndWrittenBack() throws Exception {
        // The comma inside quotes stays in the city. Writing back gives the same text, quotes
        // included.
        String data = "Ann,\"Leeds, UK\",3\nBob,York,12\n";
        ComplexDataObject file = parse(csv(1), data);
        assertEquals(2, file.getElementCount("line"));
        ComplexDataObject first = (ComplexDataObject) file.getElement("line", 0);
        assertEquals("Ann", first.getElement("name"));
        assertEquals("Leeds, UK", first.getElement("city"));
        assertEquals(Integer.valueOf(3), first.getElement("qty"));
        ComplexDataObject second = (ComplexDataObject) file.getElement("line", 1);
        assertEquals("York", second.getElement("city"));
        assertEquals(Integer.valueOf(12), second.getElement("qty"));
        assertEquals(data, write(file));
    }

    @Test
    public void fixedWidthRecordIsReadAndWrittenBack() throws Exception {
        // Each entry is 3+5+3 = 11 characters. "Beta " keeps its trailing blank because the length
        // is fixed.
        String data = "001AlphaGBP002Beta EUR";
        ComplexDataObject record = parse(fixedWidth(), data);
        assertEquals(2, record.getElementCount("entry"));
        ComplexDataObject second = (ComplexDataObject) record.getElement("entry", 1);
        assertEquals("002", second.getElement("code"));
        assertEquals("Beta ", second.getElement("name"));
        assertEquals("EUR", second.getElement("ccy"));
        assertEquals(data, write(record));
    }

    @Test
    public void parseErrorGivesLineAndColumn() throws Exception {
        try {
            // csv(2) makes the second line required, so the line with the bad qty cannot be left
            // out of the repeat.
            parse(csv(2), "Ann,Leeds,3\nBob,York,x2\n");
            fail("qty 'x2' must not parse");
        } catch (ParserException e) {
            ParserError error = e.getErrors()[0];
            assertEquals(21, error.getOffset());
            assertEquals(2, error.getLineNumber());
            assertEquals(10, error.getColumnNumber());
        }
    }

    @Test
    public void bordersNestAndQuotedFieldEndsAtClosingWrapper() throws Exception {
        BorderedCharDataReader reader = new BorderedCharDataReader(true);
        // Offsets: ',' 3, opening '"' 4, doubled '"' 6 and 7, closing '"' 9, ',' 10, 'c' 11, '\n'
        // 12, ';' 17.
        reader.initialize(new StringReader("a;b,\"x\"\"y\",c\nnext;"));
        String[] delimiters = {","};
        String[] wrappers = {"\""};
        reader.setLimit(new String[] {"\n"}, false);
        // Limits nest: the ',' limit lies inside the line's '\n' limit, so only "a;b" is
        // available. ';' is no border here.
        reader.setLimit(delimiters, true);
        assertEquals(3, reader.available());
        // lookUpmost returns at most the given count, cut at the current limit, without moving.
        assertEquals("a;b", reader.lookUpmost(10));
        reader.skip(3);
        // Dropping the inner limit exposes the ',' the reader stopped at.
        reader.unsetLimit();
        assertTrue(reader.startsFrom(","));
        // Passes the ',' and the opening quote.
        reader.skip(2);
        // With the wrappers set on the limit handler, the doubled quote at 6 and 7 does not end
        // the field, but the lone quote at 9 does.
        reader.getLimitHandler().setValues(delimiters, wrappers, null, true);
        reader.setLimit(wrappers, false);
        assertEquals("x\"\"y", reader.lookUpmost(20));
        reader.skip(4);
        assertEquals(0, reader.available());
        assertTrue(reader.startsFrom("\""));
        // Once the wrapper limit is gone, one character is available: the closing quote.
        assertTrue(reader.removeLimit(wrappers));
        assertEquals(1, reader.available());
        assertTrue(reader.startsFrom("\""));
        reader.skip(1);
        reader.unsetLimit();
        reader.skip(1);
        // The last infix field has no delimiter: the line's border ends it, not ';' on the next line.
        reader.setLimit(new String[] {";"}, true);
        assertEquals("c", reader.lookUp(reader.available()));
        // indexOf looks past the limits and gives offsets from the start of the input.
        assertEquals(12, reader.indexOf("\n"));
        assertEquals(17, reader.indexOf(";"));
    }

    @Test
    public void markRollbackRestoresLineAndColumn() throws Exception {
        BorderedCharDataReader reader = new BorderedCharDataReader();
        reader.initialize(new StringReader("ab\r\ncd\ne"));
        DataReader.Locator start = reader.mark();
        assertEquals("ab\r\n", reader.read(4));
        assertEquals("cd\n", reader.read('\n'));
        assertEquals(3, reader.getLineNumber());
        assertEquals(1, reader.getColumnNumber());
        reader.rollback(start);
        reader.skip(5);
        assertEquals(2, reader.getLineNumber());
        assertEquals(2, reader.getColumnNumber());
        // Only 3 characters remain, so a longer read returns null and leaves the position where it
        // was.
        assertNull(reader.read(5));
        assertEquals("d\ne", reader.read(3));
        assertFalse(reader.ready());
        assertTrue(reader.eof());
    }

    @Test
    public void dataStreamPeeksWithoutMovingTheReader() throws Exception {
        BorderedCharDataReader reader = new BorderedCharDataReader();
        reader.initialize(new StringReader("{1:F01}\r\n{4:\u00e9}"));
        reader.skip(1);
        // The stream starts at the reader's offset. The test decodes it as UTF-8.
        InputStream stream = reader.getDataStream();
        stream.mark(0);
        assertEquals("1:F01}", new BufferedReader(new InputStreamReader(stream, "UTF-8")).readLine());
        stream.reset();
        assertEquals('1', stream.read());
        stream.close();
        // Reading, resetting and closing the stream leave the reader at offset 1.
        assertEquals(1, reader.getOffset());
        // get20Characters peeks at up to 20 characters. Only 13 remain here.
        assertEquals("1:F01}\r\n{4:\u00e9}", reader.get20Characters());
        // skip stops at the end of the input, which is 14 characters long.
        reader.skip(20);
        assertEquals(14, reader.getOffset());
        // Fewer than 20 characters precede offset 9, so the text runs from the start.
        assertEquals("{1:F01}\r\n", reader.get20CharactersBeforeOffset(9));
    }
}
