package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;

/**
 * <code>DefaultSink</code> is a facade to <code>TextualSink</code> that 
 * implements <code>Sink</code> interface.
 */
public class DefaultSink extends Sink
{
    /**
     * Every operation below is forwarded to this TextualSink. DefaultSink keeps no state of its
     * own.
     */
    private TextualSink wrappedSink;

    /**
     * Create a new <code>DefaultSink</code>.
     */
    public DefaultSink()
    {
        this.wrappedSink = new TextualSink();
    } 

    /**
     * Create a copy of an existing <code>DefaultSink</code>.
     *
     * @param clone an existing <code>DefaultSink</code> instance
     */
    public DefaultSink(DefaultSink clone)
    {
        // The copy wraps a new TextualSink built from the other sink's wrapped instance, rather
        // than sharing that instance.
        this.wrappedSink = new TextualSink(clone.wrappedSink);
    }

    /**
     * Create a new <code>DefaultSink</code>.
     */
    public DefaultSink(OutputStream stream)
    {
        this.wrappedSink = new TextualSink(stream);
    } 

    /**
     * Create a new <code>DefaultSink</code>.
     */
    public DefaultSink(Writer writer)
    {
        this.wrappedSink = new TextualSink(writer);
    } 

    public void writeObject(ComplexDataObject obj) throws IOException
    {
        this.wrappedSink.writeObject(obj);
    }

    public void setWriter(Writer writer)
    {
        this.wrappedSink.setWriter(writer);
    }

    public Writer getWriter()
    {
        return this.wrappedSink.getWriter();
    }

    public void setOutputStream(OutputStream stream)
    {
        this.wrappedSink.setOutputStream(stream);
    } 

    public OutputStream getOutputStream()
    {
        return this.wrappedSink.getOutputStream();
    } 

    public void setEncoding(String encoding)
    {
        this.wrappedSink.setEncoding(encoding);
    } 

    public String getEncoding()
    {
        return this.wrappedSink.getEncoding();
    }

    protected OutputStream stream()
    {
        return this.wrappedSink.stream();
    }

    protected Writer writer()  throws UnsupportedEncodingException
    {
        return this.wrappedSink.writer();
    }

    protected void checkInit()
    {
        this.wrappedSink.checkInit();
    }

    /**
     * Register batch iterator for a given batched class.
     * @param batchedClass batched class to associate the iterator with 
     * @param batchIterator the iterator to associate with the given batchedClass 
     */
    public void registerBatchIterator(Class batchedClass,Iterator batchIterator)
    {
        this.wrappedSink.registerBatchIterator(batchedClass,batchIterator);
    }

    /**
     * Unregister batch iterator for a given batched class.
     * @param batchedClass batched class to unassociate the iterator with 
     */
    public void unregisterBatchIterator(Class batchedClass)
    {
        this.wrappedSink.unregisterBatchIterator(batchedClass);
    }
    
    public void clearBatchIterators()
    {
        this.wrappedSink.clearBatchIterators();
    }

    Iterator locateIterator(Element e)
    {
        return this.wrappedSink.locateIterator(e);
    }

    /**
     * Hash and equality both come from the wrapped sink, so they stay consistent with each other.
     */
    public int hashCode()
    {
        return this.wrappedSink.hashCode();
    }

    public boolean equals(Object obj)
    {
        // Another DefaultSink is unwrapped first, so the wrapped sinks are compared.
        return obj instanceof DefaultSink && this.wrappedSink.equals(((DefaultSink) obj).wrappedSink);
    }

    public String toString()
    {
        return this.wrappedSink.toString();
    }
    
    public Object clone()
    {
        return new DefaultSink(this);
    }
}
