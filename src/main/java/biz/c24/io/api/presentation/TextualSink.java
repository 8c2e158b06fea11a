/*
 * Writes a data object as delimited text shaped by its complex type: optional initiator,
 * attributes and then elements separated by the type's delimiter, an optional postfix delimiter
 * and terminator, then padding up to a border. Nested complex values are written by recursive
 * writeObject calls into the same output, and simple values go through the private write, which
 * adds the simple type's initiator and terminator and wraps values that contain a delimiter. The
 * count field, kept up to date by CountingWriter, holds the characters written and decides how
 * much padding each object gets.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.data.AlignToBorder;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;

/**
 * Base class for sinks that generate "Text Representations".
 */

public class TextualSink extends Sink {
    /**
     * Writer that keeps the sink's count of written characters up to date.
     */
    private class CountingWriter extends FilterWriter {
        public CountingWriter(Writer writer) {
            super(writer);
        }
        
        /**
         * Writer's write(String) and write(char[]) forward to these overloads, so every write
         * through this wrapper adds to the enclosing sink's count.
         */
        public void write(char[] cbuf, int off, int len) throws IOException {
            super.write(cbuf, off, len);
            count += len;
        }
        
        public void write(int c) throws IOException {
            super.write(c);
            count ++;
        }
        
        public void write(String str, int off, int len) throws IOException {
            super.write(str, off, len);
            count += len;
        }
    }
    
    /**
     * Characters written through CountingWriter wrappers since this sink was created; nothing
     * resets it, and a copy made by the copy constructor starts again at zero.
     */
    private int count;
    
    /**
     * Create a new sink for writing text representations.
     */
    public TextualSink() {
    }
    
    /**
     * Copy constructor
     * 
     * @param clone  underlying object to copy
     */
    public TextualSink(TextualSink clone) {
    }

    /**
     * Create a new sink for writing text representations
     * 
     * @param output
     *            The stream to write to.
     */
    public TextualSink(OutputStream output) {
        super(output);
    }

    /**
     * Create a new sink for writing text representations.
     * 
     * @param writer the writer to use
     */
    public TextualSink(Writer writer) {
        super(writer);
    }
    
    public void writeObject(ComplexDataObject data) throws IOException {
        checkInit();
        
        if (data == null) {
            return;
        }

        // Output the object or root element.
        Writer w = writer();
        try {
            if (data instanceof DocumentRoot) {
                Object rootElement = ((DocumentRoot) data).getRootElement();
                // A DocumentRoot whose root is a simple value is written as that formatted value
                // alone, with no complex type around it, so no delimiters, field wrapper or
                // padding apply; without a root element declaration nothing is written.
                if (!(rootElement instanceof ComplexDataObject)) {
                    Element e = ((DocumentRoot) data).getRootElementDecl();
                    if (null != e) {
                    	write(null, (SimpleDataType) e.getType(), e.formatObject(rootElement));
                    }
                    return;
                }
                
                data = (ComplexDataObject) rootElement;
            }
            boolean first = true;
            ComplexDataType type = data.getType();
            // Only the first entry of the initiator, delimiter and terminator arrays is ever
            // written.
            if (type.getInitiator() != null) {
                w.write(type.getInitiator()[0]);
            }

            int count = data.getAttrDeclCount();
            for (int i=0; i<count; i++) {
                Attribute attribute = data.getAttrDecl(i);
                if (data.isAttrPresent(attribute.getName())) {
                    Object aObj = data.getAttr(attribute.getName());
                    // A delimiter goes before every value except the first, and the first gets one
                    // only with PREFIX location; values a and b with delimiter "," give "a,b"
                    // normally and ",a,b" with PREFIX. The first flag is shared by attributes and
                    // elements.
                    if (type.getDelimiter() != null) {
                        if (first) {
                            if (type.getDelimiterLocation() == DelimiterLocationEnum.PREFIX) {
                                w.write(type.getDelimiter()[0]);
                            }
                        } else {
                            w.write(type.getDelimiter()[0]);
                        }
                    }
                    if (attribute.getType() instanceof SimpleDataType) {
                        write(type,attribute.getSimpleType(),attribute.formatObject(aObj));
                    }
                    else {
                        writeObject((ComplexDataObject)aObj);
                    }
                    first = false;
                } else {
                    // With placeholders on, an absent attribute still writes one delimiter, so its
                    // empty slot is kept in the output.
                    if (type.getDelimiter() != null && type.isDelimiterPlaceholder()) { 
                        w.write(type.getDelimiter()[0]);
                    }
                }
            }
            count = data.getElementDeclCount();
            for (int i=0; i<count; i++) {
                Element e = ((Element)data.getElementDecl(i));
                if (!(e instanceof VirtualElement)) {
                    int eCount = data.getElementCount(e.getName());
                    // Stored occurrences come first, then whatever the iterator located for this
                    // element still yields.
                    Iterator i2 = locateIterator(e);
                    int written = 0;
                    for (int j=0; j<eCount || i2.hasNext(); j++) {
                        Object eObj = j<eCount ? data.getElement(e.getName(),j) : i2.next();
                        if (type.getDelimiter() != null) {
                            if (first) {
                                if (type.getDelimiterLocation() == DelimiterLocationEnum.PREFIX) {
                                    w.write(type.getDelimiter()[0]);
                                }
                            } else {
                                w.write(type.getDelimiter()[0]);
                            }
                        }
                        if (eObj instanceof ComplexDataObject) {
                            writeObject((ComplexDataObject)eObj);
                        } else {
                            write(type,(SimpleDataType)e.getType(),e.formatObject(eObj));
                        }
                        first = false;
                        written++;
                    }
                    // Applies only when no occurrences were written. It writes max(1, minimum
                    // cardinality) delimiters, e.g. 3 for a minimum of 3 and 1 for a minimum of 0.
                    if (type.getDelimiter() != null && type.isDelimiterPlaceholder() && eCount == 0 && written == 0) { 
                        int placeholders = Math.max(1,e.getMinCardinality() - eCount);
                        for (int j=0; j<placeholders; j++) {
                            w.write(type.getDelimiter()[0]);
                        }
                    }
                }
            }
            
            // The POSTFIX delimiter is written after the last value, even when the object had no
            // values.
            if (type.getDelimiter() != null && type.getDelimiterLocation() == DelimiterLocationEnum.POSTFIX) {
                w.write(type.getDelimiter()[0]);
            }

            if (type.getTerminator() != null) {
                w.write(type.getTerminator()[0]);
            }
            
            // Pad the output up to the next border.
            AlignToBorder atb = type.getAlignToBorder();
            if (null != atb) {
              // Pads from the running count to the next multiple of the border: border 8 after 13
              // characters gives (8 - 5) % 8 = 3 pad characters, and a count already on a multiple
              // such as 16 gives 0. Because count covers everything this sink has written, earlier
              // objects shift the padding too.
              int    amount = (atb.getBorder() - (this.count % atb.getBorder())) % atb.getBorder();
              int    i = amount;
              
              while (i-- > 0) {
                w.write(atb.getCharacter());
              }
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            // The writer is flushed on success and on failure, and each nested writeObject call
            // flushes as well.
            if (w != null) {
                w.flush();
            }
        }
    }
    
    /**
     * Wraps the base writer so its writes are counted; when the base writer is itself a
     * CountingWriter it is returned as is, otherwise each call makes a new wrapper, and every
     * wrapper adds to the same count.
     */
    protected Writer writer() throws UnsupportedEncodingException {
      Writer result = super.writer();
      
      if (result.getClass() == CountingWriter.class) {
          return result;
      }
        
      return new CountingWriter(result);
    }
    
    /**
     * The value is wrapped in the first field wrapper when it contains any of the type's
     * delimiters, e.g. "a,b" with delimiter "," and wrapper "'" becomes "'a,b'"; the search stops
     * at the first delimiter found, and a null ct means no wrapping. The simple type's initiator
     * and terminator go outside the wrapper.
     */
    private void write(ComplexDataType ct, SimpleDataType st, String str) throws IOException {
        String fieldWrapper ="";
        if (ct != null && ct.getDelimiter() != null && ct.getDelimiterFieldWrapper() != null) {
            for (int i=0; i<ct.getDelimiter().length && fieldWrapper.length() == 0; i++) {
                if (str.indexOf(ct.getDelimiter()[i]) != -1) {
                    fieldWrapper = ct.getDelimiterFieldWrapper()[0];
                }
            }
        }
        if (st != null && (st.getInitiator()) != null) {
            writer().write((st.getInitiator())[0]);
        }
        writer().write(fieldWrapper);
        writer().write(str);
        writer().write(fieldWrapper);
        if (st != null && (st.getTerminator()) != null) {
            writer().write((st.getTerminator())[0]);
        }
    }
    
    public Object clone() {
		return new TextualSink(this);
    }
}
