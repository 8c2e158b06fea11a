package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;

/**
 * A {@link Source} represents a data source from which a body of data can
 * originate.
 * <p/>
 * A {@link Source} reads either from a {@link java.io.Reader} or from an {@link
 * java.io.InputStream}.
 * <p/>
 * Reading {@link ComplexDataObject} instances is achieved using
 * the {@link #readObject(ComplexDataObject)} method.  The method
 * takes a communication model object and populates it with data which is
 * extracted from the underlying text or data stream.
 */
public abstract class Source implements Cloneable, Serializable
{
    /**
     * Every field is transient, so a deserialized source has no listener, input, encoding or
     * system ID until they are set again.
     */
    private transient ParseListener listener;
    private transient InputStream stream;
    private transient Reader reader;
    private transient PushbackInputStream streamPushback;
    private transient PushbackReader readerPushback;
    private transient String encoding;
    private transient URI systemId;

    /**
     * Constructs a simple source.  You should use one of the
     * subclass constructors
     */
    public Source()
    {
    }

    /**
     * Constructs a source, setting the reader to the given reader
     *
     * @see #setReader(java.io.Reader)
     */
    public Source(Reader reader)
    {
        this();
        setReader(reader);
    }

    /**
     * Constructs a source, setting the input stream to the given input stream
     *
     * @see #setInputStream(java.io.InputStream)
     */
    public Source(InputStream stream)
    {
        this();
        setInputStream(stream);
    }

    /**
     * Sets the {@link java.io.Reader} that this {@link Source} reads
     * from.  This method is mutually exclusive with {@link #setInputStream(InputStream)}.
     * The last of these two methods to be called determines the actual reader
     * used.
     */
    public void setReader(Reader reader)
    {
        setReader(reader, null);
    }

    /**
     * Sets the {@link java.io.Reader} that this {@link Source} reads
     * from and system ID associated with it. This method is mutually
     * exclusive with {@link #setInputStream(InputStream, java.net.URI)}.
     * The last of these two methods to be called determines the actual reader
     * used.
     *
     * @param reader
     * @param systemId
     */
    public void setReader(Reader reader, URI systemId)
    {
        // Keep the reader and set the stream to be null
        this.reader = reader;
        // The reader and the stream are exclusive: the last setter called wins. A null reader
        // throws NullPointerException from the PushbackReader constructor after these fields have
        // been set.
        this.stream = null;

        // Wrap the reader in a pushback reader
        this.readerPushback = new PushbackReader(reader);

        // Set the system Id
        this.systemId = systemId;
    }

    /**
     * Returns the {@link java.io.Reader} that this
     * {@link Source} reads from.
     */
    public Reader getReader()
    {
        return this.reader;
    }

    /**
     * Sets the {@link java.io.InputStream} that this {@link Source} reads
     * from.  This method is mutually exclusive with {@link #setReader(Reader)}.
     * The last of these two methods to be called determines the actual
     * reader used.
     */
    public void setInputStream(InputStream stream)
    {
        setInputStream(stream, null);
    }

    /**
     * Sets the {@link java.io.InputStream} that this {@link Source} reads
     * from. This method is mutually exclusive with {@link #setReader(Reader)}.
     * The last of these two methods to be called determines the actual
     * reader used.
     *
     * @param stream
     * @param systemId
     */
    public void setInputStream(InputStream stream, URI systemId)
    {
        // Keep the stream and set the reader to be null
        this.stream = stream;
        this.reader = null;

        // Wrap the stream in a pushback stream
        this.streamPushback = new PushbackInputStream(stream);

        // Keep the system ID
        this.systemId = systemId;
    }

    /**
     * Returns the {@link java.io.InputStream} that this
     * {@link Source} reads from.
     */
    public InputStream getInputStream()
    {
        return this.stream;
    }

    /**
     * Sets the encoding to be used when reading if the underlying
     * reader is an input stream
     */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    /**
     * Returns the encoding being used when reading if the underlying
     * reader is an input stream.
     */
    public String getEncoding()
    {
        return this.encoding;
    }

    /**
     * Returns the system ID associated with the input
     * stream associated with this source.
     * @return the system Id
     */
    public URI getSystemId()
    {
        // This is null when a one-argument setter was used or no input was set.
        return systemId;
    }

    /**
     * Sets the system Id for this source
     * @param systemId
     */
    public void setSystemId(URI systemId)
    {
        // This changes only the system ID. It does not affect the reader or the stream.
        this.systemId = systemId;
    }

    /**
     * Returns a flag indicating whether data is available for reading
     * from this source.
     *
     * @return true if the source is ready to supply data else false
     */
    public abstract boolean ready();

    /**
     * Returns the currently assigned {@link ParseListener}, or
     * <code>null</code> if it has yet to be set.
     */
    public ParseListener getParseListener()
    {
        return this.listener;
    }

    /**
     * Sets the {@link ParseListener}.
     */
    public void setParseListener(ParseListener listener)
    {
        this.listener = listener;
    }

    /**
     * Reads the data from the {@link java.io.InputStream} or {@link
     * java.io.Reader} contained by this {@link Source}.
     *
     * @param co the object to populate with data.
     *
     * @throws IOException if anything goes wrong interacting
     *         with the {@link Source}.
     */
    public abstract void readObject(ComplexDataObject co) throws IOException;

    /**
     * Returns a {@link ComplexDataObject} populated with data read
     * from the {@link Source}.
     *
     * @param clazz the element describing the object to create and populate.
     *
     * @throws IOException if anything goes wrong interacting
     *         with the {@link Source}.
     *
     * @return a {@link ComplexDataObject} populated with data.
     */
    public abstract ComplexDataObject readObject(Element clazz) throws IOException;

    /**
     * Not supported by default.
     * @return never returns normally.
     * @throws UnsupportedOperationException always
     */
    public InputStream getMarkableInputStream()
    {
        // Subclasses that can supply a markable stream override this method. The base class has
        // none.
        throw new UnsupportedOperationException("Underlying data stream is not supported");
    }

    /**
     * Returns the underlying stream wrapped in a <code>PushbackInputStream</code>.
     *
     * @return the pushback stream
     */
    protected InputStream stream()
    {
        // Reads through this wrapper can push bytes back. This is a different object from
        // getInputStream, so mixing the two reads the same underlying stream through two handles.
        return streamPushback;
    }

    /**
     * Returns the underlying reader, creating one over the input stream
     * (UTF-8 unless an encoding is set) if no reader was set.
     *
     * @return the underlying reader
     *
     * @throws UnsupportedEncodingException
     */
    protected Reader reader() throws UnsupportedEncodingException
    {
        if (this.reader == null && this.stream != null)
        {
            // This wraps the raw stream, not streamPushback, and returns the reader itself rather
            // than readerPushback. The reader is created once and cached, so an encoding set after
            // the first call has no effect.
            this.reader = new InputStreamReader(stream, encoding!=null?encoding:"UTF-8");
        }
        return this.reader;
    }

    /**
     * Checks that the parser has been correctly configured.
     *
     * @throws IllegalArgumentException if neither a reader nor an input
     *                                  stream is set
     */
    protected void checkInit()
    {
        // A null stream passed through setInputStream leaves both fields null, so this throws.
        if (null == reader && null == stream)
        {
            throw new IllegalArgumentException("no reader or input stream set");
        }
    }

    /**
     * Clone this object.
     * @return a clone of this source
     */
    public abstract Object clone();

    /**
     * Method that replaces the deserialized instance; returns this instance.
     */
    private Object readResolve() {
        // Deserialized instances are used as they are, with all transient state reset to null.
        return this;
    }

}
