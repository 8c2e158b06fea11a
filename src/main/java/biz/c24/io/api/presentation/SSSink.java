package biz.c24.io.api.presentation;

import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DateDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ISO8601Value;
import biz.c24.io.api.data.SQLBlobDataType;
import biz.c24.io.api.data.SQLClob;
import biz.c24.io.api.data.SQLClobDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.presentation.stream.SpreadSheet;
import biz.c24.io.api.presentation.stream.SpreadSheetWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

/**
 * Writes a complex data object to a spreadsheet. Each object's children fill cells, and the next
 * object starts on a following row.
 */
public class SSSink extends Sink {

    private Accelerator accelerator;
    private SpreadSheetWriter broker;
    private String start = "R0C0";
    private int format = SpreadSheetWriter.FORMAT_BIFF;

    /**
     * Default constructor
     */
    public SSSink() {
        this((OutputStream)null);
    }

    /**
     * Copy-constructor
     * @param other
     */
    public SSSink(SSSink other) {
        // Only the start location and format are copied. The clone has no output stream.
        this();
        this.start = other.start;
        this.format = other.format;
    }

    /**
     * Constructor
     * @param outputStream
     */
    public SSSink(OutputStream outputStream) {
        super(outputStream);
        accelerator = new Accelerator();
    }

    /**
     * Getter
     * @return start location
     */
    public String getStartLocation() {
        return start;
    }

    /**
     * Setter
     * @param start
     */
    public void setStartLocation(String start) {
        this.start = start;
    }

    /**
     * Getter
     * @return output format
     */
    public int getFormat() {
        return this.format;
    }

    /**
     * Setter
     * @param format
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Not supported, spreadsheet data is written to the OutputStream only
     * @param writer
     */
    public void setWriter(Writer writer) {
        throw new UnsupportedOperationException("Spreadsheet data can't be written by writer");
    }

    /**
     * Clone SSSink
     * @return cloned SSSink
     */
    public Object clone() {
        return new SSSink(this);
    }

    /**
     * Write document according to C24 model and defined linear structure of output spreadsheet.
     * @param obj is the parsed data object.
     * @throws IOException if any exception on spreadsheet generation
     */
    public void writeObject(ComplexDataObject obj) throws IOException {
        // A null object writes nothing and does not flush.
        if (obj == null) return;

        checkInit();

        try {
            // create specified SpreadSheet instance
            broker = new SpreadSheetWriter(format);
            broker.setStartLocation(start);
            // dump the data
            process(obj.getDefiningElementDecl(), obj);
            // flush out all data to the spreadsheet format
            broker.write(getOutputStream());
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            // Other failures, such as unsupported types, are reported as IOException.
            throw new IOException(e.getMessage());
        } finally {
            // The flush runs even when writing failed.
            getOutputStream().flush();
        }
    }

    private void process(Element elementDecl, Object obj) throws IOException {
        if (obj instanceof ComplexDataObject) {        
            write((ComplexDataObject)obj);        
        } else {
            write(elementDecl, obj);
        }
    }

    private void write(ComplexDataObject obj) throws IOException {
        int count = 0;
        Iterator i = accelerator.getList(obj).iterator();
        // The cursor position is taken before the children and handed back by withdraw once they
        // are written.
        SpreadSheet.Locator locator = broker.occupy();
        while(i.hasNext()) {
            Element element = (Element) i.next();
            int len = obj.getElementCount(element.getName());
            Iterator it = locateIterator(element);
            // Stored occurrences are written first, then any further values the iterator yields.
            // For example, 2 occurrences plus 1 more from the iterator give 3 cells.
            for(int j=0; j<len || it.hasNext(); j++) {
                Object value = (j<len) ? obj.getElement(element.getName(), j) : it.next();
                String offset = element.getSSOffset();
                // after the first child, move the cursor by the element's offset
                if (0 < count && null != offset) {
                    broker.next(offset);
                }
                process(element, value);
                count++;
            }
        }
        broker.withdraw(locator);
        // as SSSource does, the next object starts on the next row
        broker.getLocation().increaseRow();
    }

    private void write(Element element, Object value) throws IOException {
        // Non-complex values must have a simple type.
        SimpleDataType type = (SimpleDataType) element.getType();
        // Null is written before the type checks, so a null binary value still produces a cell.
        if (null == value) {
            broker.writeNullValue();
            return;
        } else if (type instanceof SQLBlobDataType) {
            //Binary data is not supported
            throw new IllegalStateException("Binary data is not supported in Spreadsheet Sink for "+type);
        }

        // Handle Clob data type
        if (type instanceof SQLClobDataType) {
            SQLClob clob = (SQLClob)value;
            try {
                // Reads from position 1 through the whole length. Lengths beyond int range do not
                // fit the cast.
                broker.writeStringValue(clob.getSubString(1L, (int)clob.length()));
            } catch (SQLException sqle) {
                throw new IOException(sqle.getMessage());            
            }
        } else if (type instanceof StringDataType) {
            String text = (String) value;
            broker.writeStringValue(text);
        } else if (type instanceof DateDataType) {
            if (value instanceof Date) {
                broker.writeDateValue((Date)value);
            } else if (value instanceof ISO8601Value) {
                broker.writeDateValue(((ISO8601Value)value).toDate());
            } else {
                throw new IllegalStateException("Unknown Date data for "+type);
            }
        } else if (value instanceof Number) {
            broker.writeNumericValue(((Number)value).doubleValue());
        } else if (type instanceof BooleanDataType) {
            broker.writeBooleanValue((Boolean)value);
        } else {
            throw new IllegalStateException("Unsupported data type found: "+type);
        }
    }
}
