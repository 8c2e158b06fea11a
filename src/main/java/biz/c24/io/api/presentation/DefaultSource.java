package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

/** 
 * <code>DefaultSource</code> is a facade to <code>TextualSource</code>
 * class that implements <code>Source</code> interface. 
 */ 
public class DefaultSource extends Source
{  
    /**
     * Every operation below is forwarded to this TextualSource. DefaultSource keeps no state of
     * its own.
     */
    private TextualSource wrappedSource;

    /** 
     * Create a new <code>DefaultSource</code>
     */ 
    public DefaultSource()
    {
        super();
        this.wrappedSource = new TextualSource();
    } 

    /** 
     * Create a new <code>DefaultSource</code>
     *
     * @param clone a <code>DefaultSource</code> instance to clone 
     */ 
    public DefaultSource(DefaultSource clone)
    {
        super();
        // The copy wraps a new TextualSource built from the other source's wrapped instance,
        // rather than sharing it.
        this.wrappedSource = new TextualSource(clone.wrappedSource);
    } 

    /** 
     * Create a new <code>DefaultSource</code> with a given character
     * based input source.
     * 
     * @param reader the input source
     */ 
    public DefaultSource(Reader reader)
    {
        super();
        // Characters are read as they are, so the encoding setting has no effect on a reader.
        this.wrappedSource = new TextualSource(reader);
    } 

    /** 
     * Create a new <code>DefaultSource</code> with a given byte
     * based input source.
     *
     * @param stream the input source
     */ 
    public DefaultSource(InputStream stream)
    {
        super();
        // Bytes are decoded using the configured encoding when the reader is created.
        this.wrappedSource = new TextualSource(stream);
    } 

    /** 
     * Query amount of character to read ahead of an output cursor position
     * to detect delimiters.
     * 
     * @return current lookahead for a <code>TextualSource</code>
     */ 
    public int getLookAhead()
    {
        return this.wrappedSource.getLookAhead();
    } 

    /** 
     * Set a number of characters to read ahead of an output cursor position.
     * 
     * @param lookAhead the number of characters to read ahead of 
     * an output cursor position
     */ 
    public void setLookAhead(int lookAhead)
    {
        // A larger value lets delimiters further ahead be detected, at the cost of buffering more
        // characters.
        this.wrappedSource.setLookAhead(lookAhead);
    } 

    /** 
     * Query amount of character to read behind of an output cursor position
     * to detect delimiters.
     * 
     * @return current lookbehind for a <code>TextualSource</code>
     */
    public int getLookBehind()
    {
        return this.wrappedSource.getLookBehind();
    }

    /** 
     * Set a number of characters to read behind of an output cursor position.
     * 
     * @param lookBehind the number of characters to read behind of 
     * an output cursor position
     */ 
    public void setLookBehind(int lookBehind)
    {
        this.wrappedSource.setLookBehind(lookBehind);
    }

    /** 
     * Query whether the end of the data is required.
     *
     * @return The end of data state 
     */
    public boolean isEndOfDataRequired()
    {
        return wrappedSource.isEndOfDataRequired();
    }

    /** 
     * Set the end of data state to the given value.
     *
     * @param endOfDataRequired The state for the end of data flag.
     */
    public void setEndOfDataRequired(boolean endOfDataRequired)
    {
        wrappedSource.setEndOfDataRequired(endOfDataRequired);
    }

    /** 
     * Loads an object of specified type.
     *
     * @param element specifies the type of object to change into
     * @return The object that was loaded
     * @throws IOException if an input or encoding setting error 
     * occurs
     */
    public ComplexDataObject readObject(Element element) throws IOException
    {
        // Creates and returns a new object of the given element's type.
        return this.wrappedSource.readObject(element);
    }

    /**
     * Load one object of specified type from the source.
     * 
     * @param context specifies the type of object to change into
     * @throws IOException if any I/O error occurs
     */
    public void readObject(ComplexDataObject context) throws IOException
    {
        // Fills the given object instead of creating a new one.
        this.wrappedSource.readObject(context);
    }

    /**
     * @param reader the new reader
     */
    public void setReader(Reader reader)
    {
        this.wrappedSource.setReader(reader);
    }

    /**
     * @param reader the new reader
     */
    public void setReader(Reader reader, URI systemId)
    {
        // The system identifier travels with the reader and is reported by getSystemId.
        this.wrappedSource.setReader(reader, systemId);
    }

    /**
     * @return the current reader
     */
    public Reader getReader()
    {
        return this.wrappedSource.getReader();
    }

    /**
     * @param stream the new input stream
     */
    public void setInputStream(InputStream stream)
    {
        this.wrappedSource.setInputStream(stream);
    }

    /**
     * @param stream the new input stream
     */
    public void setInputStream(InputStream stream, URI systemId)
    {
        // The system identifier travels with the stream and is reported by getSystemId.
        this.wrappedSource.setInputStream(stream, systemId);
    }

    /**
     * @return the current input stream.
     */
    public InputStream getInputStream()
    {
        return this.wrappedSource.getInputStream();
    }

    /**
     * @param encoding the encoding for this source
     */
    public void setEncoding(String encoding)
    {
        this.wrappedSource.setEncoding(encoding);
    }

    /**
     * @return the current encoding
     */
    public String getEncoding()
    {
        return this.wrappedSource.getEncoding();
    }

    /**
     * @return the source system identifier
     */
    public URI getSystemId()
    {return this.wrappedSource.getSystemId();}

    /**
     * @param systemId - the source system identifier
     */
    public void setSystemId(URI systemId)
    {
        this.wrappedSource.setSystemId(systemId);
    }

    /**
     * Is the input source ready to be read
     */
    public boolean ready()
    {
        return this.wrappedSource.ready();
    }

    /**
     * @return the current <code>ParseListener</code>.
     */
    public ParseListener getParseListener()
    {
        return this.wrappedSource.getParseListener();
    }

    /**
     * Sets the current <code>ParseListener</code> which will receive call backs
     * during parsing.
     *
     * @param l the <code>ParseListener</code> to set.
     */
    public void setParseListener(ParseListener l)
    {
        this.wrappedSource.setParseListener(l);
    }

    protected InputStream stream()
    {
        return this.wrappedSource.stream();
    }

    protected Reader reader() throws UnsupportedEncodingException
    {
        // Throws when the configured encoding is not supported by the platform.
        return this.wrappedSource.reader();
    }

    protected void checkInit()
    {
        this.wrappedSource.checkInit();
    }

    public int hashCode()
    {
        return this.wrappedSource.hashCode();
    }

    public boolean equals(Object obj)
    {
        // Another DefaultSource is unwrapped first, so the wrapped sources are compared.
        return obj instanceof DefaultSource && this.wrappedSource.equals(((DefaultSource) obj).wrappedSource);
    }

    public String toString()
    {
        return this.wrappedSource.toString();
    }
    
    public Object clone()
    {
        return new DefaultSource(this);
    }
}
