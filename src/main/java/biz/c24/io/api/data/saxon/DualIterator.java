package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.AxisIteratorImpl;

/**
 * Class DualIterator
 * 
 */
class DualIterator extends AxisIteratorImpl {

    private AxisIterator first;
    private AxisIterator second;
    private AxisIterator currentIterator;

    /**
     * Constructor for use by makeIterator() only.
     * 
     * @param first
     * @param second
     */
    private DualIterator(AxisIterator first, AxisIterator second) {
        this.first = first;
        this.second = second;
        currentIterator = first;
    }

    /**
     * Construct an iterator over the nodes of the first iterator followed by those of the second
     * 
     * @param first
     * @param second
     * 
     * @return an iterator over the concatenation of the two sequences
     */

    public static AxisIterator makeIterator(AxisIterator first, AxisIterator second) {
        // If either side is an empty iterator, the other side is returned as it is, so no wrapper
        // is made.
        if (first instanceof net.sf.saxon.tree.iter.EmptyIterator) {
            return second;
        }
        if (second instanceof net.sf.saxon.tree.iter.EmptyIterator) {
            return first;
        }
        return new DualIterator(first, second);
    }

    /**
     * Get the next item in the sequence.
     * 
     * @return the next NodeInfo node, or null if there are no more.
     */

    public NodeInfo next() {
        NodeInfo n = currentIterator.next();
        // Switch to the second iterator once, when the first one runs out. After that, null from
        // the second iterator means the whole sequence is finished.
        if (n == null && currentIterator == first) {
            currentIterator = second;
            n = currentIterator.next();
        }
        if (n == null) {
            // Following Saxon convention, the position becomes -1 at the end. Otherwise it counts
            // the items returned so far.
            position = -1;
        } else {
            position++;
        }
        return n;
    }

    /**
     * Get the current NodeInfo node.
     * 
     * @return the NodeInfo node for the current item in the iteration.
     */

    public NodeInfo current() {
        // After the switch this reports the second iterator's current node, which matches the last
        // item next() returned.
        return currentIterator.current();
    }

    /**
     * Return a new enumeration of the same items, which has not yet been started
     */

    public AxisIterator getAnother() {
        // Both inner iterators are restarted, so the copy begins again at the start of the first
        // one.
        return new DualIterator(first.getAnother(), second.getAnother());
    }
}
