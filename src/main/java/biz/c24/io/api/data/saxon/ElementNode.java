package biz.c24.io.api.data.saxon;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.AxisIteratorOverSequence;
import net.sf.saxon.tree.iter.EmptyAxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

/**
 * A Saxon-compatible implementation of the dynamic object model. This class wraps a DynamicObject so it can be
 * processed by Saxon (either via XSLT or XPath).
 * 
 */
public abstract class ElementNode implements ComponentNode, Node {

    NodeInfo parent;
    int relativePosition;
    int absolutePosition;
    DocumentNode root;
    int nameCode = -1;

    /**
     * Map representing the position of each child of this DynamicObject in the ordered list of its parent's children. The front
     * of the array represents the position of the first child, then 2nd child, and so on. Each entry in the array is a 64-bit
     * Bookmark that allows the absolute position of the child among its parent's children to be found on demand
     */
    long[] childMap = null;

    /**
     * An empty int array
     */
    static final int[] EMPTY_INT_ARRAY = new int[0];

    /**
     * An empty NamespaceBinding array
     */
    static final NamespaceBinding[] EMPTY_NSB_ARRAY = new NamespaceBinding[0];

    /**
     * Place a new element node in the tree.
     * 
     * @param parent the parent node
     * @param root the root {@link DocumentNode}
     * @param relativePosition the position among the siblings of the same name
     * @param absolutePosition the position among all the siblings, or -1 if not known
     */
    ElementNode(NodeInfo parent, DocumentNode root, int relativePosition, int absolutePosition) {
        this.parent = parent;
        this.root = root;
        this.relativePosition = relativePosition;
        this.absolutePosition = absolutePosition;
    }

    /**
     * Get the position of this node relative to its parent.
     * 
     * @return position
     */
    public int getRelativePosition() {
        return relativePosition;
    }

    /**
     * Get the absolute position of this node relative to all its siblings, or -1 if it has not been assigned yet.
     * 
     * @return position
     */
    int getAbsolutePosition() {
        return absolutePosition;
    }

    /**
     * Locate the map of children of this node. If necessary, the child map is created to wrap the DynamicData Java object - if it
     * has not already been created.
     */
    private void makeChildMap() {
        if (childMap != null) {
            return;
        }
        List temp = new ArrayList(20);
        AxisIterator children = iterateAxis(AxisInfo.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) children.next();
            if (child == null) {
                break;
            }
            int kind = child.getNodeKind();
            int fp = child.getFingerprint();
            // An unnamed node has fingerprint -1. It is stored as 0 so that it cannot set all the
            // bits of the bookmark's top word.
            if (fp == -1) {
                fp = 0;
            }
            int relativePosition = ((Node) child).getRelativePosition();
            long bookmark = makeBookmark(kind, fp, relativePosition);
            temp.add(new Long(bookmark));
        }

        // wrap the bookmarks in a map to enable fast access
        int size = temp.size();
        childMap = new long[size];
        for (int i = 0; i < size; i++) {
            childMap[i] = ((Long) temp.get(i)).longValue();
        }
    }

    /**
     * Make a bookmark: a 64-bit code combining the node kind, fingerprint and relative position. This assumes that the node
     * nameCode and kind are within permitted bounds
     * 
     * @param kind
     *            Integer representing the kind of node
     * @param fingerprint
     *            Fingerprint of the node
     * @param relativePosition
     *            The node's relative position
     * @return a 64-bit bookmark
     */
    private long makeBookmark(int kind, int fingerprint, int relativePosition) {
        if (fingerprint == -1) {
            fingerprint = 0;
        }
        // The kind sits above bit 24 with the fingerprint below it. This assumes the fingerprint
        // fits in 24 bits. For example, kind 1 with fingerprint 5 gives top 0x01000005.
        int top = (kind << 24) | fingerprint; // 32 bits
        // The position is combined with a plain OR. A negative relativePosition would be
        // sign-extended and overwrite the top word.
        return (((long) top) << 32) | relativePosition; // 32 bit top part + 32 bit bottom part
    }

    /**
     * Get the absolute position of a given child of this document relative to its siblings.
     * 
     * @param kind
     *            Integer representing the kind of node: only element nodes are supported
     * @param fingerprint
     *            Fingerprint of the node
     * @param relativePosition
     *            The node's relative position
     * @throws IllegalArgumentException
     *             if the supplied node is not one of the children of this node
     * @return The node
     */
    int getAbsolutePositionOfChild(int kind, int fingerprint, int relativePosition) {
        // This is a linear search over the child bookmarks. The index found is the child's
        // absolute position among all of its siblings.
        long bookmark = makeBookmark(kind, fingerprint, relativePosition);
        makeChildMap();
        for (int i = 0; i < childMap.length; i++) {
            if (childMap[i] == bookmark) {
                return i;
            }
        }
        throw new IllegalArgumentException("The supplied node is not one of the children of this node");
    }

    /**
     * Determine the relative position of this node and another node in the same document.
     * 
     * @param other
     *            The other node, whose position is to be compared with this node
     * @return -1 if this node precedes the other node, +1 if it follows the other node, or 0 if they are the same node. (In this
     *         case, isSameNode() will always return true.)
     */
    public int compareOrder(NodeInfo other) {

        if (this == other) {
            return 0;
        }

        // A document node comes before every element.
        if (other.getNodeKind() == Type.DOCUMENT) {
            return +1;
        }

        if (other.getNodeKind() != Type.ELEMENT) {
            // For nodes that are not elements, the comparison is handed to the other node and its
            // answer is negated.
            return -other.compareOrder(this);
        }

        ElementNode e0 = this;
        ElementNode e1 = (ElementNode) other;

        int thisDepth = e0.getDepth();
        int otherDepth = e1.getDepth();

        // get node on same level
        while (thisDepth > otherDepth) {
            // Climb the deeper node until both are at the same depth. Reaching the other node on
            // the way means it is an ancestor, so this node follows it.
            e0 = (ElementNode) e0.getParent();thisDepth--;
            if (e0.isSameNodeInfo(e1)) {
                return +1;
            }
        }

        while (otherDepth > thisDepth) {
            e1 = (ElementNode) e1.getParent();otherDepth--;
            if (e1.isSameNodeInfo(e0)) {
                return -1;
            }
        }

        // get node whose parent is a sibling
        ElementNode parent0 = (ElementNode) e0.getParent();
        ElementNode parent1 = (ElementNode) e1.getParent();
        // Climb both nodes together until their parents match. The two nodes are then siblings.
        while (!parent0.isSameNodeInfo(parent1)) {
            e0 = parent0;
            e1 = parent1;
            parent0 = (ElementNode) e0.getParent();
            parent1 = (ElementNode) e1.getParent();
        }

        // get the absolute position of sibling 0.
        // only store the last absolute position since, if there are children,
        // it is likely this absolute position will be reused.
        if (e0.getFingerprint() == e1.getFingerprint()) {
            return DocumentNode.signum(e0.getRelativePosition() - e1.getRelativePosition());
        }

        // An absolute position of -1 means not computed yet. The result is cached on the node,
        // which assumes the parent's children do not change afterwards.
        if (e0.absolutePosition == -1) {
            e0.absolutePosition = parent0.getAbsolutePositionOfChild(Type.ELEMENT, e0.getFingerprint(),
                            e0.getRelativePosition());
        }
        if (e1.absolutePosition == -1) {
            e1.absolutePosition = parent1.getAbsolutePositionOfChild(Type.ELEMENT, e1.getFingerprint(),
                            e1.getRelativePosition());
        }

        return DocumentNode.signum(e0.absolutePosition - e1.absolutePosition);
    }

    /**
     * Find the depth of an element in the XML tree.
     * 
     * @return The depth in the XML tree
     */
    int getDepth() {
        // called so that the parent field is available before it is read
        getParent();
        // Children of the document have depth 1. Each further level adds 1.
        return parent.getNodeKind() == Type.DOCUMENT ? 1 : ((ElementNode) parent).getDepth() + 1;
    }

    @SuppressWarnings("deprecation")
    public void copy(Receiver out, int copyOptions, int locationId) throws XPathException {
        Navigator.copy(this, out, copyOptions, locationId);
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
                    throws XPathException {
        int copyOptions = whichNamespaces;
        if (copyAnnotations)
            copyOptions += CopyOptions.TYPE_ANNOTATIONS;
        copy(out, copyOptions, locationId);
    }

    public void generateId(FastStringBuffer buffer) {
        // The parent's ID is extended with this element's fingerprint and position. For example,
        // "d7" becomes "d7e12p0".
        getParent().generateId(buffer);
        buffer.append('e');
        buffer.append(Integer.toString(getFingerprint()));
        buffer.append('p');
        buffer.append(Integer.toString(getRelativePosition()));
    }

    public String getBaseURI() {
        return getParent().getBaseURI();
    }

    public Configuration getConfiguration() {
        return root.getConfiguration();
    }

    /**
     * Get the display name, which is the prefix plus the local name
     */
    public String getDisplayName() {
        String prefix = getPrefix();
        String local = getLocalPart();
        if (prefix.length() == 0) {
            return local;
        } else {
            return prefix + ':' + local;
        }
    }

    public long getDocumentNumber() {
        return root.getDocumentNumber();
    }

    /**
     * Return the root DynamicObject view of the tree to which this node belongs.
     * 
     * @return the DocumentInfo representing the containing document.
     */
    public DocumentInfo getDocumentRoot() {
        return root;
    }

    /**
     * Get the fingerprint of the element's nameCode.
     * 
     * @return the fingerprint
     */
    public int getFingerprint() {
        // The low 20 bits of the name code hold the fingerprint.
        return getNameCode() & 0xfffff;
    }

    /**
     * Get the line number of the node.
     * 
     * @return -1
     */
    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    /**
     * Get the name code, a coded form of the node name for fast comparison, allocated from the name pool on first use.
     * 
     * @return The name code.
     */
    public int getNameCode() {
        if (nameCode == -1) {
            // The name is given to the pool once and then cached. -1 marks a code that has not
            // been allocated.
            nameCode = getNamePool().allocate(getPrefix(), getURI(), getLocalPart());
        }
        return nameCode;
    }

    /**
     * The getNamePool method retrieves the NamePool object associated with this NodeInfo object.
     * 
     * @return The NamePool
     */
    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the kind of node. This will be a value such as Type.ELEMENT or Type.ATTRIBUTE
     * 
     * @return ELEMENT
     */
    public int getNodeKind() {
        return Type.ELEMENT;
    }

    /**
     * Get the root node of the tree to which this node belongs.
     */
    public NodeInfo getRoot() {
        return root;
    }

    /**
     * Get the StringValue property of the node, "except in the case of elements, if the element has no subelements, the value
     * will be the concatenation of the values of all text node descendants of the element as defined in the XPath specification,
     * or an empty string if the element has no text node descendants. If the element has element subnodes, the property has an
     * implementation-dependent value.".
     * 
     * @return the StringValue of the element.
     */
    public String getStringValue() {
        return getStringValueCS().toString();
    }

    /**
     * Return the system ID for the document containing the element.
     * 
     * @return the system ID as a string.
     */
    public String getSystemId() {
        return root.getSystemId();
    }

    /**
     * Returns an AxisIterator
     * 
     * @param axisNumber
     *            the axis required
     * @return AxisIterator
     */
    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    /**
     * Return an enumeration over the nodes reached by the given axis from this node. The attribute, child,
     * descendant and descendant-or-self axes depend on what the element holds and are given by the subclasses;
     * the others are common to every element.
     *
     * @param axisNumber The axis to be iterated over
     * @param nodeTest   A pattern to be matched by the returned nodes; nodes
     *                   that do not match this pattern are not returned
     * @return a AxisIterator that scans the nodes reached by the axis in turn.
     */
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        switch(axisNumber) {
        case 0: // ancestor
            return (new Navigator.AxisFilter(
                    new Navigator.AncestorEnumeration(this, false),
                    nodeTest));

        case 1: // ancestor-or-self
            return (new Navigator.AxisFilter(
                    new Navigator.AncestorEnumeration(this, true),
                    nodeTest));

        case 6: // following
            return (new Navigator.AxisFilter(
                    new Navigator.FollowingEnumeration(this),
                    nodeTest));

        case 7: { // following-sibling
            // The parent's children, unfiltered so that this node is found among them, are filtered down
            // to those after this node. The outermost element has no siblings.
            if (!(getParent() instanceof ElementNode)) {
                return EmptyAxisIterator.emptyAxisIterator();
            }
            AxisIterator all = getParent().iterateAxis((byte) 3);
            return new Navigator.AxisFilter(new FollowingSiblingFilter(all, this), nodeTest);
        }

        case 8: // namespace
            return NamespaceNode.makeIterator(this, nodeTest);

        case 9: // parent
            return Navigator.filteredSingleton(getParent(), nodeTest);

        case 10: // preceding
            return (new Navigator.AxisFilter(
                    new Navigator.PrecedingEnumeration(this, false),
                    nodeTest));

        case 11: { // preceding-sibling
            if (!(getParent() instanceof ElementNode)) {
                return EmptyAxisIterator.emptyAxisIterator();
            }
            AxisIterator all = getParent().iterateAxis((byte) 3);
            all = new PrecedingSiblingFilter(all, this);
            SequenceExtent result;
            try {
                // Preceding siblings are collected first and then reversed, so they come out
                // nearest-first as a reverse axis requires.
                result = new SequenceExtent(all);
            } catch (XPathException err) {
                // Reading from an in-memory child iterator is not expected to fail, so a failure
                // here is treated as an internal error.
                throw new AssertionError("Internal error reading preceding siblings: " + err.getMessage());
            }
            return new Navigator.AxisFilter(new AxisIteratorOverSequence(result.reverseIterate()), nodeTest);
        }

        case 12: // self
            return Navigator.filteredSingleton(this, nodeTest);

        case 13: // preceding-or-ancestor
            return (new Navigator.AxisFilter(
                    new Navigator.PrecedingEnumeration(this, true),
                    nodeTest));

        default:
            throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    /**
     * Set the system ID of the node. All the nodes in the tree must have the same system ID. If the node has no system ID, it
     * will accept any value supplied. If the node has a system ID, it will only accept the same value.
     * 
     * @param systemId
     *            The system id
     */
    public void setSystemId(String systemId) {
        if (root.getSystemId() == null) {
            root.setSystemId(systemId);
        } else if (!root.getSystemId().equals(systemId)) {
            // A different non-null system ID is rejected. Giving the same value again is allowed.
            throw new IllegalArgumentException("All nodes in the tree must share the same system ID");
        }
    }

    /**
     * Return the atomized value of the node.
     * 
     * @return The typed node
     */
    public SequenceIterator getTypedValue() throws XPathException {
        return atomize().iterate();
    }

    /**
     * Not supported for this node.
     * 
     * @param other
     *            The other node
     * @throws UnsupportedOperationException
     *             always
     */

    public int comparePosition(NodeInfo other) {
        throw new UnsupportedOperationException();
    }

    public Item head() throws XPathException {
        return this;
    }

    public SequenceIterator<? extends Item> iterate() throws XPathException {
        return new UnarySequenceIterator<Item>(this);
    }

}
