package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;

import org.apache.xerces.util.XMLChar;
import org.apache.xml.serialize.ElementState;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;

/**
 * A sink for writing XML.
 */
public class XMLSink extends Sink {
    /**
     * Performs the tree walk. This sink only supplies the serializer as its content and lexical
     * handler.
     */
    private SAXSink wrappedSink;
    /**
     * Transient, so its properties are written and rebuilt by hand in writeObject and readObject.
     */
    private transient OutputFormat format;
    private boolean preserveNamespacePrefix = false;

    /**
     * Created on first write and then reused. Being transient, it is null again after
     * deserialization and is recreated on the next write.
     */
    private transient C24XMLSerializer serializer;

    /**
     * Overrides XMLSerializer.characters to change how CDATA content, invalid characters and
     * escaping are printed.
     */
    public class C24XMLSerializer extends XMLSerializer {
		public void characters(char[] chars, int start, int length) throws SAXException {
			try {
	            ElementState state = content();
	            
	            // Handle specially content belonging (not belonging) to CDATA.
	            if (state.inCData || state.doCData) {
	                // Start CDATA section, but content belongs to one already started.
	                if (!state.inCData) {
	                    _printer.printText("<![CDATA[");
	                    state.inCData = true;
	                }
	                // Indentation is suspended while text is printed so that no line break or
	                // indent is inserted inside it. It is restored afterwards.
	                int saveIndent = _printer.getNextIndent();
	                _printer.setNextIndent(0);
	                int end = start + length;
	                for (int index = start; index < end; ++index) {
	                    char ch = chars[index];
	                    // If a CDATA section contain the terminating character
	                    // sequence ]]>, it will appear as the two separate
	                    // sequences ]] and >. Do not write out the end marker.
	                    if (ch == ']' && index + 2 < end
	                            && chars[index + 1] == ']'
	                            && chars[index + 2] == '>') {
	                        // For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which ends the
	                        // section between the two brackets and the '>'.
	                        _printer.printText("]]]]><![CDATA[>");
	                        index += 2;
	                    } else if (!XMLChar.isValid(ch)) {
	                        // A character rejected by XMLChar.isValid is taken as the first half
	                        // of a surrogate pair and combined with the next char. One left at the
	                        // end of the range is fatal.
	                        ++index;
	                        if (index < end) {
	                            surrogates(ch, chars[index], true);
	                        } else {
	                            fatalError("The character '" + ch
	                                    + "' is an invalid XML character");
	                        }
	                    } else if (ch >= 0x20 && _encodingInfo.isPrintable(ch) && ch != 247
	                    		|| (ch == 0xA || ch == 0xD || ch == 0x9)) {
	                        // Printable characters from 0x20 up, plus tab, line feed and carriage
	                        // return, go out as they are. 247 always falls through to the escape
	                        // branch.
	                        _printer.printText(ch);
	                    } else {
	                        // Close CDATA, print escaped character,
	                        // open CDATA again.
	                        _printer.printText("]]>&#x");
	                        _printer.printText(Integer.toHexString(ch));
	                        _printer.printText(";<![CDATA[");
	                    }
	                }
	                _printer.setNextIndent(saveIndent);
	            } else {
	                if (state.preserveSpace) {
	                    // If preserving space then hold of indentation so no
	                    // excessive space is printed between text and element.
	                    int saveIndent = _printer.getNextIndent();
	                    _printer.setNextIndent(0);
	                    printText(chars, start, length, true, state.unescaped);
	                    _printer.setNextIndent(saveIndent);
	                } else {
	                    String s = new String(chars, start, length);
                    	// With entity references on, printEscapedString replaces the markup
                    	// characters itself instead of using the serializer's escaping.
                    	if (!XMLSink.this.wrappedSink.isWriteEntityReferences()) {
                        	printText(chars, start, length, false, state.unescaped);
                    	} else {
	                    	this.printEscapedString(s.toCharArray());
                    	}
	                }
	            }
	        } catch (IOException except) {
	            throw new SAXException(except);
	        }
	    }
	
	    public void printEscapedString(char[] source) {    
	    	try {
	    		String str = new String(source);
	    		// '&' is replaced first so that the ampersands in the entities added after it are
	    		// not escaped again.
	    		str = str.replaceAll("&","&amp;").replaceAll("'","&apos;").replaceAll("\"","&quot;").replaceAll("<","&lt;").replaceAll(">","&gt;");
	    		_printer.printText(str);
	    	} catch (IOException e) {
	    		try {
					printEscaped(new String(source));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
	    	}
	    }
    }
    
    /**
     * Create a new XML Sink.
     */
    public XMLSink() {
        init();
    }

    /**
     * Copy constructor
     * 
     * @param clone underlying object to copy
     */
    public XMLSink(XMLSink clone) {
        // The wrapped sink is cloned and the format is copied property by property, so the copy
        // can be reconfigured without touching the original. The serializer is not shared and is
        // created on first write.
        this.wrappedSink = (SAXSink)clone.wrappedSink.clone();
        this.format = new OutputFormat();
        format.setCDataElements(clone.format.getCDataElements());
        format.setDoctype(clone.format.getDoctypePublic(), clone.format.getDoctypeSystem());
        format.setEncoding(clone.format.getEncoding());
        format.setIndent(clone.format.getIndent());
        format.setIndenting(clone.format.getIndenting());
        format.setLineSeparator(clone.format.getLineSeparator());
        format.setLineWidth(clone.format.getLineWidth());
        format.setMediaType(clone.format.getMediaType());
        format.setMethod(clone.format.getMethod());
        format.setNonEscapingElements(clone.format.getNonEscapingElements());
        format.setOmitComments(clone.format.getOmitComments());
        format.setOmitDocumentType(clone.format.getOmitDocumentType());
        format.setOmitXMLDeclaration(clone.format.getOmitXMLDeclaration());
        format.setPreserveEmptyAttributes(clone.format.getPreserveEmptyAttributes());
        format.setPreserveSpace(clone.format.getPreserveSpace());
        format.setStandalone(clone.format.getStandalone());
        format.setVersion(clone.format.getVersion());
        this.setPreserveNamespacePrefix(clone.getPreserveNamespacePrefix());
    }

    /**
     * Create a new XML Sink.
     * 
     * @param stream the output stream
     */
    public XMLSink(OutputStream stream) {
        super(stream);
        init();
    }

    public XMLSink(Writer writer) {
        super(writer);
        init();
    }

    private void init() {
        wrappedSink = new SAXSink();
        format = new OutputFormat();
        // Defaults to indented XML output.
        format.setIndenting(true);
        format.setMethod("xml");
    }

    /**
     * Returns the SAX sink wrapped by this XML sink.
     * @return The wrapped SAX Sink
     */
    public SAXSink getWrappedSink() {
        return wrappedSink;
    }

    /**
     * Retrieve the output format of the XML sink
     * @return The output format
     */
    public OutputFormat getFormat() {
        return format;
    }
    
    /**
     * Set the output format of the XML sink
     * @param format The output format
     */
    public void setFormat(OutputFormat format) {
        // Rejected up front because writing, cloning, serialization and the header and readability
        // settings all dereference the format.
        if (format == null) {
            throw new NullPointerException();
        }
        this.format = format;
    }

    /**
     * Write the object data into the output stream.
     * 
     * @param obj Object to write to the output stream
     * @throws IOException on write issues
     */
    public void writeObject(ComplexDataObject obj) throws IOException {
        checkInit();
        if (obj == null) {
            return;
        }
        if (serializer == null) {
        	serializer = new C24XMLSerializer();
        }
        serializer.setOutputFormat(format);
        // The encoding is pushed to the sink before writer() is fetched, so the character stream
        // is requested after the encoding is set.
        if (format.getEncoding() != null) {
            setEncoding(format.getEncoding());
        }
        serializer.setOutputCharStream(writer());
        
        // The serializer serves as both handlers, so SAX content and lexical events such as CDATA
        // boundaries reach the same output.
        wrappedSink.setContentHandler(serializer);
        wrappedSink.setLexicalHandler(serializer);
        wrappedSink.setPreserveNamespacePrefix(preserveNamespacePrefix);
        wrappedSink.writeObject(obj);
    }

    public boolean isWriteOptionalDefaultValues() {
        return wrappedSink.isWriteOptionalDefaultValues();
    }
    
    public void setWriteOptionalDefaultValues(boolean writeOptionalDefaultValues) {
        wrappedSink.setWriteOptionalDefaultValues(writeOptionalDefaultValues);
    }
    public boolean isWriteOptionalFixedValues() {
        return wrappedSink.isWriteOptionalFixedValues();
    }
    
    public void setWriteOptionalFixedValues(boolean writeOptionalFixedValues) {
        wrappedSink.setWriteOptionalFixedValues(writeOptionalFixedValues);
    }
    
    /**
     * Should output be indented to be human readable.
     * @return <code>true</code> if formatted for human readability, <code>false</code> otherwise.
     */
    public boolean isHumanReadable() {
        return format.getIndenting();
    }

    /**
     * Configure the sink to indent formatted output for human readability.
     * @param humanReadable <code>true</code> for human readable formatting.
     */
    public void setHumanReadable(boolean humanReadable) {
        format.setIndenting(humanReadable);        
    }

    /**
     * Should the header for serialised XML documents be written.
     * @return <code>true</code> if the <code>&lt;?XML ...&gt;</code> header is to be created.
     */
    public boolean isWriteXMLHeader() {
        // The format stores the inverse flag, so a header turned on means omit-declaration turned
        // off.
        return !format.getOmitXMLDeclaration();
    }

    /**
     * Configure whether the sink should write the XML header for serialisation.
     * @param writeXMLHeader <code>true</code> to create the XML header when serialising XML documents.
     */
    public void setWriteXMLHeader(boolean writeXMLHeader) {
        format.setOmitXMLDeclaration(!writeXMLHeader);
    }
    
    public void registerBatchIterator(Class batchEntry, Iterator batchIterator) {
        wrappedSink.registerBatchIterator(batchEntry, batchIterator);
    }

    public void unregisterBatchIterator(Class batchEntry) {
        wrappedSink.unregisterBatchIterator(batchEntry);
    }

    public void clearBatchIterators() {
        wrappedSink.clearBatchIterators();
    }

    Iterator locateIterator(Element e) {
    	return wrappedSink.locateIterator(e);
    }
    
	public boolean getPreserveNamespacePrefix() {
		return preserveNamespacePrefix;
	}

	/**
	 * Sets whether or not to preserve the namespace prefixes on the serialized XML 
	 * @param preserveNamespacePrefix 
	 */
	public void setPreserveNamespacePrefix(boolean preserveNamespacePrefix) {
		this.preserveNamespacePrefix = preserveNamespacePrefix;
	}

	public Object clone() {
        return new XMLSink(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order here defines the stream layout. readObject must read the same types in the
        // same order.
        out.defaultWriteObject();
        
        // Write each property of the transient output format.
        out.writeObject(format.getCDataElements());
        out.writeObject(format.getDoctypePublic());
        out.writeObject(format.getDoctypeSystem());
        out.writeObject(format.getEncoding());
        out.writeInt(format.getIndent());
        out.writeBoolean(format.getIndenting());
        out.writeObject(format.getLineSeparator());
        out.writeInt(format.getLineWidth());
        out.writeObject(format.getMediaType());
        out.writeObject(format.getMethod());
        out.writeObject(format.getNonEscapingElements());
        out.writeBoolean(format.getOmitComments());
        out.writeBoolean(format.getOmitDocumentType());
        out.writeBoolean(format.getOmitXMLDeclaration());
        out.writeBoolean(format.getPreserveEmptyAttributes());
        out.writeBoolean(format.getPreserveSpace());
        out.writeBoolean(format.getStandalone());
        out.writeObject(format.getVersion());
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Rebuild the output format from its properties (must be in the same order as written).
        format = new OutputFormat();
        format.setCDataElements((String[]) in.readObject());
        // Arguments are evaluated left to right, so the public ID and then the system ID are read
        // in the order they were written.
        format.setDoctype((String) in.readObject(), (String) in.readObject());
        format.setEncoding((String)in.readObject());
        format.setIndent(in.readInt());
        format.setIndenting(in.readBoolean());
        format.setLineSeparator((String)in.readObject());
        format.setLineWidth(in.readInt());
        format.setMediaType((String)in.readObject());
        format.setMethod((String)in.readObject());
        format.setNonEscapingElements((String[])in.readObject());
        format.setOmitComments(in.readBoolean());
        format.setOmitDocumentType(in.readBoolean());
        format.setOmitXMLDeclaration(in.readBoolean());
        format.setPreserveEmptyAttributes(in.readBoolean());
        format.setPreserveSpace(in.readBoolean());
        format.setStandalone(in.readBoolean());
        format.setVersion((String)in.readObject());
    }

}
