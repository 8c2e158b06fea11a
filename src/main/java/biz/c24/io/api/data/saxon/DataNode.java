package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.NodeInfo;

/**
 * A node of the tree that presents the data model to Saxon. Every node wraps a business object, which
 * XPath and XQuery results hand back in place of the node itself.
 */
public interface DataNode extends NodeInfo {

    /**
     * Get the object this node wraps: the ComplexDataObject for a complex element or a document, the
     * value for a field or an attribute, and the string for a text or processing instruction node.
     * 
     * @return the wrapped object
     */
    Object getUnderlyingObject();

}
