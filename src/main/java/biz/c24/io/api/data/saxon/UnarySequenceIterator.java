package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.LookaheadIterator;

/**
 * A SequenceIterator over a sequence holding exactly one item.
 */

public class UnarySequenceIterator<T extends Item> implements SequenceIterator<T>, LookaheadIterator<T> {

    private boolean complete = false;
    private T value = null;

    public UnarySequenceIterator(T value) {
        this.value = value;
    }

    public void close() {
        complete = true;
    }

    public T current() {
        return value;
    }

    public SequenceIterator<T> getAnother() throws XPathException {
        return new UnarySequenceIterator<T>(value);
    }

    public int getProperties() {
        // Only the lookahead property: the class does not implement LastPositionFinder.
        return LOOKAHEAD;
    }

    public T next() throws XPathException {
        // The first call to next returns the item and later calls return null. Closing the
        // iterator before then makes it return nothing.
        T result = complete ? null : value;
        complete = true;
        return result;
    }

    public int position() {
        // This reports 0 before the item is consumed and 1 afterwards, as a 1-based count.
        return complete ? 1 : 0;
    }

    public boolean hasNext(){
        return !complete;
    }

}
