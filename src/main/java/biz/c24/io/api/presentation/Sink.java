package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A {@link Sink} represents a destination for a body of data.
 * <p/>
 * A {@link Sink} writes either to a {@link java.io.Writer} or to an {@link
 * java.io.OutputStream}.
 * <p/>
 * Writing {@link ComplexDataObject} instances is achieved using the
 * {@link #writeObject(ComplexDataObject)} method.  This method takes
 * a communication model object suitable for processing by the {@link
 * Sink} and writes it to the destination in the format defined by
 * the subclass.
 * <p/>
 * All {@link Sink} types offer the ability to register batch iterators
 * for generated classes.
 */
public abstract class Sink implements Cloneable, Serializable {
    /**
     * The stream, writer and encoding are transient. After deserialization none of them is set,
     * and checkInit throws until a writer or stream is supplied again.
     */
    private transient OutputStream stream;
    private transient Writer writer;
    private transient String encoding;
    /**
     * Not transient, so registered iterators are serialized with the sink, and a value that is not
     * Serializable makes serialization fail. The map is created on first registration and reset to
     * null when emptied, so null means no iterators are registered.
     */
    private Map batchIterators;

    /**
     * Constructs a simple sink.  You should normally use one of the
     * subclass constructors
     */
    public Sink() {
    }

    /**
     * Constructs a sink, setting the writer to the given Writer
     *
     * @see #setWriter(Writer)
     */
    public Sink(Writer writer) {
        this();
        setWriter(writer);
    }

    /**
     * Constructs a sink, setting the output stream to the given OutputStream
     *
     * @see #setOutputStream(OutputStream)
     */
    public Sink(OutputStream stream) {
        this();
        setOutputStream(stream);
    }

    /**
     * Sets the {@link java.io.Writer} that this {@link Sink} writes
     * to.  This method is mutually exclusive with
     * {@link #setOutputStream(OutputStream)}.  The last of
     * these two methods to be called determines the actual writer
     * used.
     */
    public void setWriter(Writer writer) {
        this.writer = writer;
        // Clearing the stream keeps the writer and the stream exclusive: the last setter called
        // wins.
        this.stream = null;
    }

    /**
     * Returns the {@link java.io.Writer} that this
     * {@link Sink} writes to.
     */
    public Writer getWriter() {
        return this.writer;
    }

    /**
     * Sets the {@link java.io.OutputStream} that this {@link Sink} writes
     * to.  This method is mutually exclusive with {@link #setWriter(Writer)}.
     * The last of these two methods to be called determines the actual
     * writer used.
     */
    public void setOutputStream(OutputStream stream) {
        this.stream = stream;
        this.writer = null;
    }

    /**
     * Returns the {@link java.io.OutputStream} that this
     * {@link Sink} writes to.
     */
    public OutputStream getOutputStream() {
        return this.stream;
    }

    /**
     * Sets the encoding to be used when writing if the underlying
     * writer is an output stream
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Returns the encoding being used when writing if the underlying
     * writer is an output stream.
     */
    public String getEncoding() {
        return this.encoding;
    }

    /**
     * Writes the specified object to the {@link java.io.Writer} or
     * {@link java.io.OutputStream} contained by this {@link Sink}.
     * The root object is written using
     * the format defined by this class.
     *
     * @param co the object to write.
     *
     * @throws IOException if anything goes wrong interacting
     *         with the streams
     */
    public abstract void writeObject(ComplexDataObject co) throws IOException;

    /**
     * Returns the output stream.
     * @return the stream.
     */
    protected OutputStream stream() {
        return stream;
    }

    /**
     * Returns the writer, creating one over the output stream
     * (UTF-8 unless an encoding is set) if no writer was set.
     *
     * @return the writer.
     *
     * @throws UnsupportedEncodingException
     */
    protected Writer writer() throws UnsupportedEncodingException {
        if(this.writer == null && this.stream != null) {
            // The writer is created once and cached. An encoding set after the first call has no
            // effect, and getWriter returns this wrapper from then on. The stream field stays set.
            this.writer = new OutputStreamWriter(stream, encoding != null ? encoding : "UTF-8");
        }
        return this.writer;
    }

    /**
     * Checks that the sink has been correctly configured.
     *
     * @throws IllegalArgumentException if neither a writer nor an output
     *     stream is set
     */
    protected void checkInit() {
        // Called before writing. Either target is enough.
        if(null == writer && null == stream) {
            throw new IllegalArgumentException("no writer or output stream set");
        }
    }

    /**
     * Register an iterator that can be used to supply objects of the
     * required type to a {@link Sink} for use in batch writing operations.
     * The iterator is registered under the given class, replacing any
     * iterator previously registered for it.
     *
     * @param batchedClass    the class that identifies that a batch solution
     *                        should be solicited. This class must be either
     *                        a {@link biz.c24.io.api.data.DataType},
     *                        {@link biz.c24.io.api.data.Element}
     *                        or {@link biz.c24.io.api.data.ComplexDataObject},
     *                        and must not be from the biz.c24.io.api.data package.
     * @param batchIterator   the {@link java.util.Iterator} supplying the objects.
     * @throws NullPointerException if a null batchedClass or iterator is specified.
     * @throws IllegalArgumentException if a batchClass that is not a
     *                        DataType, Element or ComplexDataObject, or that is
     *                        part of the API itself, is specified.
     */
    public void registerBatchIterator(Class batchedClass, Iterator batchIterator) {
        if(null == batchedClass || null == batchIterator) {
            throw new NullPointerException();
        }
        // The check uses assignability, so subclasses and implementations of the three API types
        // are accepted.
        if(!Element.class.isAssignableFrom(batchedClass) && !DataType.class.isAssignableFrom(batchedClass)
                && !ComplexDataObject.class.isAssignableFrom(batchedClass)) {
            throw new IllegalArgumentException("Attempt to register a class other than one of "
                    + Element.class.getName() + ", " + DataType.class.getName() + ", "
                    + ComplexDataObject.class.getName());
        }
        // Go on package to allow generated classes thru, but not classes that are part
        // of the runtime core in biz.c24.io.api.data.
        if(null != batchedClass.getPackage()
                && batchedClass.getPackage().getName().startsWith("biz.c24.io.api.data")) {
            // The prefix test also rejects subpackages of biz.c24.io.api.data. A class with no
            // package (getPackage returns null) passes.
            throw new IllegalArgumentException(
                    "Attempt to register a class from the C24 Integration Objects API. Only generated subclasses can be registered.");
        }
        if(null == batchIterators) {
            batchIterators = new HashMap();
        }
        // This replaces any iterator already registered for the same class.
        batchIterators.put(batchedClass, batchIterator);
    }

    /**
     * Removes the iterator registered for the specified class.
     * @param batchedClass the class to unregister
     * @see #registerBatchIterator(Class , java.util.Iterator)
     */
    public void unregisterBatchIterator(Class batchedClass) {
        if(null != batchIterators) {
            batchIterators.remove(batchedClass);
            // Dropping the empty map keeps the rule that null means nothing is registered.
            if(batchIterators.isEmpty()) {
                batchIterators = null;
            }
        }
    }

    /**
     * Removes any registered batch iterators.
     */
    public void clearBatchIterators() {
        batchIterators = null;
    }

    /**
     * Finds a batch iterator that has been registered under the exact class
     * of the supplied element, of its data type or of the data type's valid
     * object class, in that order. Classes from the biz.c24.io.api.data
     * package are skipped.
     *
     * @param e the element used for finding the iterator.
     * @return an iterator or an empty iterator if no iterator is registered
     * which matches the supplied element. This will never return null.
     */
    Iterator locateIterator(Element e) {
        if(null != batchIterators) {
            // Lookups use the exact runtime class, so an iterator registered for a superclass
            // never matches. The first match wins: element class, then data type class, then valid
            // object class. The element and its type must be non-null.
            if(!(null != e.getClass().getPackage() && e.getClass().getPackage().getName().startsWith(
                    "biz.c24.io.api.data")) && batchIterators.containsKey(e.getClass())) {
                return (Iterator) batchIterators.get(e.getClass());
            }
            DataType dt = e.getType();
            // Dont check against API direct DataTypes
            if(!(null != dt.getClass().getPackage() && dt.getClass().getPackage().getName().startsWith(
                    "biz.c24.io.api.data")) && batchIterators.containsKey(dt.getClass())) {
                return (Iterator) batchIterators.get(dt.getClass());
            }
            // Also check against ValueObject class
            if(!(null != dt.getValidObjectClass().getPackage() && dt.getValidObjectClass().getPackage().getName().startsWith(
                    "biz.c24.io.api.data"))
                    && batchIterators.containsKey(dt.getValidObjectClass())) {
                return (Iterator) batchIterators.get(dt.getValidObjectClass());
            }
        }
        // Callers can always iterate the result, with no null check.
        return Utils.emptyIterator();
    }

    /**
     * Clone this object.
     * @return a clone of this sink
     */
    public abstract Object clone();

    /**
     * Method that replaces the deserialized instance; returns this instance.
     */
    private Object readResolve() {
        // Deserialized instances are used as they are. Transient I/O fields come back null.
        return this;
    }

}
