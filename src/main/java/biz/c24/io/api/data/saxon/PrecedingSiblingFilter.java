package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.AxisIteratorImpl;

/**
 * Passes through the nodes of a sibling iteration up to, but not including,
 * the origin node.
 */
class PrecedingSiblingFilter extends AxisIteratorImpl {
   private NodeInfo origin; // the node that we stop at (not included in the
                              // results)
   private AxisIterator base;

   public PrecedingSiblingFilter(AxisIterator base, NodeInfo finish) {
      this.base = base;
      origin = finish;
   }
   
   /**
    * A new filter over a fresh copy of the base, stopping at the same origin.
    */
   public AxisIterator getAnother() {
      return new PrecedingSiblingFilter(base.getAnother(), origin);
   }
   
   public NodeInfo next() {
      if (position < 0)
         return null;
      // The origin is never returned. Reaching it, or the end of the base, ends the iteration with
      // null.
      current = base.next();

      // the origin may be filtered out of the base iteration, so it can end first
      if (current == null || current.isSameNodeInfo(origin)) {
         current = null;
         position = -1;
         return null;
      }
      position++;
      return current;
   }
}
