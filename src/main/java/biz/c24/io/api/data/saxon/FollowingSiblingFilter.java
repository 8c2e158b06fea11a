/*
 * Yields the nodes that follow a start node in a sibling iterator: the constructor reads the base
 * iterator up to and including the start node, and next then passes on whatever remains.
 */
package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.AxisIteratorImpl;

/**
 * Class FollowingSiblingFilter
 * 
 */
class FollowingSiblingFilter extends AxisIteratorImpl {

    private NodeInfo origin;
    private AxisIterator<NodeInfo> base;

    public FollowingSiblingFilter(AxisIterator<NodeInfo> base, NodeInfo start) {
        this.base = base;
        origin = start;
        // advance the base iterator past the start node
        while (true) {
            NodeInfo n = base.next();
            if (n == null) {
                throw new AssertionError("Node is not found among the children of its parent");
            }
            if (n.isSameNodeInfo(start)) {
                return;
            }
        }
    }

    public AxisIterator<NodeInfo> getAnother() {
        // The base here has already been advanced past the origin, so a fresh copy is taken and
        // skipped forward again.
        return new FollowingSiblingFilter(base.getAnother(), origin);
    }

    public NodeInfo next() {
        current = base.next();
        position++;
        if (current == null) {
            // Position is set to -1 once the base is exhausted.
            position = -1;
        }
        return current;
    }
}
