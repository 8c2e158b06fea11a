package biz.c24.io.api.data.saxon;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A java.util.Iterator over nothing, shared by all callers. Not to be confused with Saxon's
 * net.sf.saxon.tree.iter.EmptyIterator, which is a SequenceIterator.
 */
final class EmptyIterator<T> implements Iterator<T> {

    private static final EmptyIterator<Object> INSTANCE = new EmptyIterator<Object>();

    /**
     * With a private constructor, INSTANCE is the only instance.
     */
    private EmptyIterator() {
    }

    /**
     * Get the shared empty iterator.
     * 
     * @return an iterator with no elements
     */
    @SuppressWarnings("unchecked")
    static <T> Iterator<T> getInstance() {
        // This unchecked cast is harmless because no element is ever returned, so one instance
        // serves every element type.
        return (Iterator<T>) INSTANCE;
    }

    public boolean hasNext() {
        return false;
    }

    public T next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
