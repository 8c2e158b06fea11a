package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.NodeInfo;

/**
 * The basic interface for a node in the tree. This encapsulates functionality
 * which we need everywhere within a tree
 */
public interface Node extends NodeInfo {
   /**
    * Position of the node among its parent's children, used for ordering and identity.
    */
   int getRelativePosition();
}
