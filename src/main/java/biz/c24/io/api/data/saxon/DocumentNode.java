package biz.c24.io.api.data.saxon;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DocumentRoot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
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
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyAxisIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * DynamicObject representing the document root.
 * 
 */
public class DocumentNode implements DocumentInfo, Node, DataNode {

    private Configuration config;
    private ComplexElementNode outermostElement;
    private String baseURI;
    private long documentNumber;
    private Map<String, Object> userData = null;
    private boolean ignoreDocumentNode;
    private boolean namespaceAware;

    /**
     * Class constructor
     * 
     * @param config
     * @param outermost
     */
    public DocumentNode(Configuration config, ComplexDataObject outermost) {
        // Defaults: the document node is kept as a real node, and names are namespace aware.
        this(config, outermost, false, true);
    }

    /**
     * Class constructor
     * 
     * @param config
     * @param outermost
     * @param ignoreDocumentNode
     * @param namespaceAware
     */
    public DocumentNode(Configuration config, ComplexDataObject outermost, boolean ignoreDocumentNode,
                    boolean namespaceAware) {
        if (outermost == null)
            throw new NullPointerException("root object is null");
        this.config = config;
        // Each wrapper takes a fresh number from the configuration's allocator, so two
        // DocumentNodes over the same object still count as distinct documents in identity and
        // ordering.
        this.documentNumber = config.getDocumentNumberAllocator().allocateDocumentNumber();
        // The outermost element gets this node as both parent and root, with relative and absolute
        // position 0.
        this.outermostElement = new ComplexElementNode(outermost, this, this, 0, 0);
        this.ignoreDocumentNode = ignoreDocumentNode;
        this.namespaceAware = namespaceAware;
    }

    /**
     * 
     * @return The underlying object for this node
     */
    public Object getUnderlyingObject() {
        return outermostElement.getUnderlyingObject();
    }

    /**
     * 
     * @return Flag for whether to ignore the document node
     */
    public boolean isIgnoreDocumentNode() {
        return ignoreDocumentNode;
    }

    /**
     * 
     * @return Flag for whether we are namespace aware
     */
    public boolean isNamespaceAware() {
        return namespaceAware;
    }

    /**
     * Get the position of this node relative to its parent.
     */
    public int getRelativePosition() {
        return 0;
    }

    /**
     * Get an unparsed entity with a given name (Saxon extension to JAXP). Returns null if the entity
     * does not exist
     */
    public String[] getUnparsedEntity(String name) {
        return null;
    }

    /**
     * Get the list of unparsed entities defined in this document. Returns an iterator whose items are of
     * type String, representing the names of unparsed entities in the document. If there are no
     * unparsed entities or if the information is not available, returns an empty iterator.
     */
    public Iterator<String> getUnparsedEntityNames() {
        return EmptyIterator.getInstance();
    }

    /**
     * Get the element with a given ID.
     * 
     * @param id
     * @param getParent
     * @return The element with the given ID
     */
    public NodeInfo selectID(String id, boolean getParent) {
        // The ID is looked up starting from the outermost object. With getParent set, the node
        // returned is the container of the matched object rather than the object itself.
        ComplexDataObject cdo = Utils.locateIdNode(outermostElement.getCDO(), id);
        if (getParent && cdo != null)
            cdo = cdo.getParent();
        if (cdo == null)
            return null;
        // The result is a fresh wrapper with null parent and positions of -1. It is not the
        // instance reached by navigation, so compare it with isSameNodeInfo only if that method
        // compares the underlying objects.
        return new ComplexElementNode(cdo, null, this, -1, -1);
    }

    /**
     * Get the element with a given ID.
     * 
     * @param id
     * @return The element with the given ID
     */
    public NodeInfo selectID(String id) {
        return selectID(id, false);
    }

    public AtomicSequence atomize() throws XPathException {
        return new UntypedAtomicValue(outermostElement.getStringValueCS());
    }

    /**
     * Return an integer code indicating the relative document order of two nodes: 0 if the other node
     * is this node, otherwise -1, as the document node precedes every other node.
     */
    public int compareOrder(NodeInfo other) {
        // The document node comes before every other node, so any node other than this one gives
        // -1. The order of nodes from different documents is not worked out here.
        return (this == other ? 0 : -1);
    }

    /**
     * Return -1, 0, or +1 according as c is negative, zero, or positive
     * 
     * @param c
     *            The int for which we want the signum
     * @return -1, 0, or +1 according as c is negative, zero, or positive
     */
    public static int signum(int c) {
        if (c < 0) {
            return -1;
        } else if (c > 0) {
            return +1;
        } else {
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    public void copy(Receiver out, int copyOptions, int locationId) throws XPathException {
        Navigator.copy(this, out, copyOptions, locationId);
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
                    throws XPathException {
        int copyOptions = whichNamespaces;
        // TYPE_ANNOTATIONS is added onto the namespace option code. This only works while it is a
        // separate bit from the namespace values.
        if (copyAnnotations)
            copyOptions += CopyOptions.TYPE_ANNOTATIONS;
        copy(out, copyOptions, locationId);
    }

    public void generateId(FastStringBuffer buffer) {
        buffer.append('d');
        // The ID is 'd' plus the document number, for example "d7". Element IDs build on this
        // prefix, so they stay unique across documents.
        buffer.append(Long.toString(getDocumentNumber()));
    }

    public String getAttributeValue(int fingerprint) {
        return null;
    }

    public String getAttributeValue(String uri, String local) {
        return null;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        return null;
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] other) {
        return null;
    }

    public String getDisplayName() {
        return "";
    }

    public long getDocumentNumber() {
        return documentNumber;
    }

    public DocumentInfo getDocumentRoot() {
        return this;
    }

    public int getFingerprint() {
        return -1;
    }

    public int getLineNumber() {
        return -1;
    }

    public String getLocalPart() {
        return "";
    }

    public int getNameCode() {
        return -1;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    public int getNodeKind() {
        return Type.DOCUMENT;
    }

    public NodeInfo getParent() {
        return null;
    }

    public String getPrefix() {
        return "";
    }

    public NodeInfo getRoot() {
        return this;
    }

    public String getStringValue() {
        return getStringValueCS().toString();
    }

    public String getSystemId() {
        return baseURI;
    }

    public int getTypeAnnotation() {
        return -1;
    }

    public String getURI() {
        return "";
    }

    public boolean hasChildNodes() {
        // This always reports true because a document node always wraps one outermost element.
        return true;
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return other == this;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is identity, which matches isSameNodeInfo. Two wrappers of the same object are
        // never equal.
        return obj == this;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    @SuppressWarnings("deprecation")
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        ComplexDataObject cdo = outermostElement.getCDO();
        // When the document node is ignored, or the wrapped object is already a DocumentRoot,
        // every axis is handed to the outermost element. That element then acts as the top of the
        // tree, which avoids a second document level.
        if (isIgnoreDocumentNode() || cdo instanceof DocumentRoot)
            return outermostElement.iterateAxis(axisNumber, nodeTest);

        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                return EmptyAxisIterator.emptyAxisIterator();
            case AxisInfo.ANCESTOR_OR_SELF:
                return Navigator.filteredSingleton(this, nodeTest);
            case AxisInfo.ATTRIBUTE:
                return EmptyAxisIterator.emptyAxisIterator();
            case AxisInfo.CHILD:
                // The only child is the single outermost element.
                return Navigator.filteredSingleton(outermostElement, nodeTest);
            case AxisInfo.DESCENDANT:
                // Descendant walks run over this node through Navigator. The two flags choose
                // whether this node itself is included and whether the walk goes forward.
                return new Navigator.AxisFilter(new Navigator.DescendantEnumeration(this, false, true),
                                nodeTest);
            case AxisInfo.DESCENDANT_OR_SELF:
                return new Navigator.AxisFilter(new Navigator.DescendantEnumeration(this, true, true),
                                nodeTest);
            case AxisInfo.FOLLOWING:
            case AxisInfo.FOLLOWING_SIBLING:
            case AxisInfo.NAMESPACE:
            case AxisInfo.PARENT:
            case AxisInfo.PRECEDING:
            case AxisInfo.PRECEDING_SIBLING:
                return EmptyAxisIterator.emptyAxisIterator();
            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);
            case AxisInfo.PRECEDING_OR_ANCESTOR:
                return EmptyAxisIterator.emptyAxisIterator();
            default:
                // Any axis number not listed is rejected instead of being treated as empty.
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    /**
     * Output all namespace nodes associated with this element. Does nothing if the node is not an
     * element.
     * 
     * @param out
     *            The relevant outputter
     * @param includeAncestors
     *            True if namespaces declared on ancestor elements must be output; false if it is known
     *            that these are already on the result tree
     * @throws net.sf.saxon.trans.XPathException
     *             if the operation fails
     */
    public void sendNamespaceDeclarations(Receiver out, boolean includeAncestors) throws XPathException {
    }

    public void setSystemId(String systemId) {
        this.baseURI = systemId;
    }

    public CharSequence getStringValueCS() {
        return outermostElement.getStringValueCS();
    }

    public SequenceIterator getTypedValue() throws XPathException {
        // The cast is valid because atomize() always returns an UntypedAtomicValue here.
        return SingletonIterator.makeIterator((AtomicValue) atomize());
    }

    public int getColumnNumber() {
        return -1;
    }

    public SchemaType getSchemaType() {
        return Untyped.getInstance();
    }

    public boolean isId() {
        return false;
    }

    public boolean isIdref() {
        return false;
    }

    public boolean isNilled() {
        return false;
    }

    public Object getUserData(String key) {
        return userData == null ? null : userData.get(key);
    }

    public void setUserData(String key, Object value) {
        if (userData == null) {
            // The map is created on the first put, so reads on a node that has never stored
            // anything return null without allocating.
            userData = new HashMap<String, Object>();
        }
        userData.put(key, value);
    }

    public boolean isTyped() {
        return false;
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
        // Position comparison is not supported and always throws. Callers must use compareOrder
        // instead.
        throw new UnsupportedOperationException();
    }

    public Item head() throws XPathException {
        return this;
    }

    public SequenceIterator<? extends Item> iterate() throws XPathException {
        return new UnarySequenceIterator<Item>(this);
    }

}
