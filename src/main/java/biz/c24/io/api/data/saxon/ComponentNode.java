package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.DataComponent;

/**
 * A node that represents one instance of a declared component (an element or an attribute), so that a
 * node found by XPath can be turned back into its parent object, its value and its declaration.
 */
public interface ComponentNode extends DataNode {

    /**
     * Get the declaration of the component this node is an instance of.
     * 
     * @return the declaring element or attribute
     */
    DataComponent getUnderlyingComponent();

}
