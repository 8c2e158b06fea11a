package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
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
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Wrapper for a {@link SimpleElementNode} that can appear as the context item
 * for a query. Not necessary in general, but required when using the option
 * to include a document node during XPath evaluation.
 */
public class SimpleDocumentNode implements DocumentInfo, Node, DataNode {

    private Configuration config;
    private SimpleElementNode outermostElement;
    private String baseURI;
    private long documentNumber;
    private Map userData = null;
    private boolean ignoreDocumentNode;
    private boolean namespaceAware;

    /**
     * Create a new wrapper around a node - that is, create a new document node
     * around an element.
     *
     * @param c the Saxon configuration
     * @param value value to be represented by the node
     * @param comp the {@link DataComponent} referred to by the node
     * @param start the {@link ComplexDataObject} we started at
     * @param root the root {@link DocumentNode}
     * @param pos the position in the set of siblings
     */
    public SimpleDocumentNode(Configuration c, Object value, DataComponent comp, ComplexDataObject start, DocumentNode root, int pos) {
        if (comp == null) {
            throw new NullPointerException("root object is null");
        }
        this.config = c;
        // Each wrapper takes a new number from the configuration's allocator, so nodes from
        // separate wrappers never compare as the same document.
        documentNumber = c.getDocumentNumberAllocator().allocateDocumentNumber();
        // The wrapped field gets a synthetic complex parent positioned at 0,0 around the starting
        // object. As a result, getPrefix and atomize on the child can reach a complex data object.
        outermostElement = new SimpleElementNode(value, comp, new ComplexElementNode(start, root, root, 0, 0), root, pos, 0);
        // Fixed values are used here; this constructor ignores the flags stored on the root.
        ignoreDocumentNode = true;
        namespaceAware = false;
    }

    /**
     * Get the wrapped object for this node.
     *
     * @return the wrapped object
     */
    public Object getUnderlyingObject() {
        return outermostElement.getUnderlyingObject();
    }

    public boolean isIgnoreDocumentNode() {
        return ignoreDocumentNode;
    }

    public boolean isNamespaceAware() {
        return namespaceAware;
    }

    public int getRelativePosition() {
        return 0;
    }

    // from Document
    /**
     * Retrieve an unparsed entity.
     *
     * @param name name of the entity
     * @return always <code>null</code>
     */
    public String[] getUnparsedEntity(String name) {
        return null;
    }

    /**
     * Retrieve an {@link Iterator iterator} to the set of unparsed entities for
     * a document.
     *
     * @return an iterator to an empty set of unparsed entities
     */
    public Iterator<String> getUnparsedEntityNames() {
        return EmptyIterator.getInstance();
    }

    // from Document
    /**
     * Get the element that has an attribute with the given <code>ID</code> type and value.
     *
     * @param id unique ID
     * @return always <code>null</code>
     */
    public NodeInfo selectID(String id) {
        return selectID(id, false);
    }

    /**
     * Get the element that has an attribute with the given <code>ID</code> type and value.
     *
     * @param id unique ID
     * @param getParent whether or not to get the parent
     * @return always <code>null</code>
     */
    public NodeInfo selectID(String id, boolean getParent) {
        return null;
    }

    /**
     * Atomise the value of the node.
     *
     * @return an untyped atomic value corresponding to the string value of the outermost node
     */
    public AtomicSequence atomize() throws XPathException {
        return new UntypedAtomicValue(outermostElement.getStringValueCS());
    }

    /**
     * Compare document order.
     *
     * @param other node to compare to
     * @return 0 if this is the same node, -1 otherwise
     */
    public int compareOrder(NodeInfo other) {
        // No real ordering is computed. Any node other than this one reports as preceding it,
        // which is only consistent for a document node compared with its own descendants.
        return this == other ? 0 : -1;
    }

    /**
     * Signum-like method.
     *
     * @param c input number
     * @return 0 if equal, 1 if +ve and -1 if -ve
     */
    public static int signum(int c) {
        if (c < 0) {
            return -1;
        }
        if (c > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Copy this node to a given output destination.
     *
     * @param out         the Receiver to which the node should be copied
     * @param copyOptions a selection of the options defined in {@link CopyOptions}
     * @param locationId  Identifies the location of the instruction on which this call
     *                    appears. If no location information is available, the value -1 may be supplied
     * @throws XPathException if the operation fails for example if the receiver reports an error
     */
    public void copy(Receiver out, int copyOptions, int locationId) throws XPathException {
        Navigator.copy(this, out, copyOptions, locationId);

    }

    /**
     * Copy this node to a given output destination.
     *
     * @param out         the Receiver to which the node should be copied
     * @param whichNamespaces the namespace copy options
     * @param copyTypeAnnotations whether type annotations are to be copied
     * @param locationId  Identifies the location of the instruction on which this call
     *                    appears. If no location information is available, the value -1 may be supplied
     * @throws net.sf.saxon.trans.XPathException
     *          if the operation fails for example if the receiver reports an error
     */
    public void copy(Receiver out, int whichNamespaces, boolean copyTypeAnnotations, int locationId) throws XPathException {
        int copyOptions = whichNamespaces;
        if (copyTypeAnnotations) {
            // Type annotations are added as a flag on top of the namespace options to build one
            // combined options value for the three-argument copy.
            copyOptions += CopyOptions.TYPE_ANNOTATIONS;
        }
        copy(out, copyOptions, locationId);
    }

    /**
     * Append to the supplied buffer a string that uniquely identifies this node within this document
     *
     * @param sb the buffer to which the unique identifier is to be appended
     */
    public void generateId(FastStringBuffer sb) {
        sb.append('d');
        // The id is "d" followed by the document number, for example "d42". It is unique per
        // wrapper because there is only one document node for each number.
        sb.append(Long.toString(getDocumentNumber()));
    }

    /**
     * Get the value of a particular attribute of this node.
     *
     * @param fingerprint The fingerprint of the name of the attribute required
     * @return always <code>null</code>
     */
    public String getAttributeValue(int fingerprint) {
        return null;
    }

    /**
     * Get the value of a particular attribute of this node.
     *
     * @param uri       The namespace URI of the attribute name.
     * @param localName The local part of the attribute name.
     * @return always <code>null</code>
     */
    public String getAttributeValue(String uri, String localName) {
        return null;
    }

    /**
     * Get the base URI of the document node, as set by {@link #setSystemId(String)}.
     *
     * @return the base URI of the document node, if known
     */
    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Get the {@link Configuration} of this node.
     *
     * @return the configuration
     */
    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get all of the declared namespaces that have been set on this node.
     *
     * @param buffer array to hold the namespaces; may be null.
     * @return always <code>null</code>
     */
    public int[] getDeclaredNamespaces(int[] buffer) {
        return null;
    }

    /**
     * Get all of the declared namespaces that have been set on this node.
     *
     * @param buffer array to hold the namespaces; may be null.
     * @return always <code>null</code>
     */
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return null;
    }

    /**
     * Get the node's display name. Returns an empty string
     */
    public String getDisplayName() {
        return "";
    }

    /**
     * Get the unique document number
     *
     * @return the document number
     */
    public long getDocumentNumber() {
        return documentNumber;
    }

    /**
     * Get the root (document) node.
     *
     * @return this document node
     */
    public DocumentInfo getDocumentRoot() {
        return this;
    }

    /**
     * Returns the fingerprint, which will always be -1.
     *
     * @return -1
     */
    public int getFingerprint() {
        return -1;
    }

    /**
     * Get line number
     *
     * @return the line number of the node in its original source document. Always -1
     */
    public int getLineNumber() {
        return -1;
    }

    /**
     * Get the local name. This will always be an empty string
     *
     * @return the local name
     */
    public String getLocalPart() {
        return "";
    }

    /**
     * Returns the nameCode, which will always be -1.
     *
     * @return -1
     */
    public int getNameCode() {
        return -1;
    }

    /**
     * Get the NamePool used for the names in this document
     * @return the namepool
     */
    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Get the kind of this node.
     *
     * @return <code>Type.DOCUMENT</code>
     */
    public int getNodeKind() {
        return Type.DOCUMENT;
    }

    /**
     * Get the node's parent. Will always be <code>null</code>
     */
    public NodeInfo getParent() {
        return null;
    }

    /**
     * Returns the name prefix, which will always be an empty string.
     *
     * @return an empty string
     */
    public String getPrefix() {
        return "";
    }

    /**
     * Get the root node.
     *
     * @return this document node
     */
    public NodeInfo getRoot() {
        return this;
    }

    /**
     * Get the string value of the node, which will be the same as the string
     * value of the outermost child node.
     *
     * @return the string value of the node
     */
    public String getStringValue() {
        return getStringValueCS().toString();
    }

    public String getSystemId() {
        return baseURI;
    }

    /**
     * Returns a type code of -1.
     */
    public int getTypeAnnotation() {
        return -1;
    }

    /**
     * Returns the URI, which will always be an empty string.
     * @return an empty string
     */
    public String getURI() {
        return "";
    }

    /**
     * Test if a node has any child nodes, which should be always be the case.
     *
     * @return <code>true</code>, since there must always be one or more
     * child nodes.
     */
    public boolean hasChildNodes() {
        // This is always true because the constructor always builds the outermost element.
        return true;
    }

    /**
     * There is only one instance of a given {@link DataNode}.
     *
     * @param other the node to compare to
     * @return <code>true</code> if this is the same node, <code>false</code>
     * otherwise
     */
    public boolean isSameNodeInfo(NodeInfo other) {
        return other == this;
    }

    /**
     * Object identity is used for equality.
     */
    public boolean equals(Object obj) {
        return obj == (Object) this;
    }

    /**
     * Hashcode respects the equals() contract.
     */
    public int hashCode() {
        // Identity-based hashing matches the identity-based equals above.
        return super.hashCode();
    }

    /**
     * Return an iterator over the nodes reached by the given axis from this node.
     *
     * @param axisNumber an integer identifying the axis
     * @return the result of {@link #iterateAxis(byte, NodeTest)} with a test matching any node
     */
    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    /**
     * Return an enumeration over the nodes reached by the given axis from this node
     *
     * @param axisNumber The axis to be iterated over
     * @param nodeTest   A pattern to be matched by the returned nodes
     * @return the nodes the outermost element reaches by the axis
     */
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        // The document node is always ignored (see the constructor), so every axis is handed to
        // the outermost element, as DocumentNode does when it ignores its document node.
        return outermostElement.iterateAxis(axisNumber, nodeTest);
    }

    /**
     * Output all namespace nodes associated with this node. Does nothing.
     *
     * @param out               the Receiver that is to handle the namespace nodes
     * @param includeAncestors <code>true</code> if all in-scope namespaces are to
     *                          be written; <code>false</code> if only those that are not already declared
     *                          on an ancestor are to be written
     */
    public void sendNamespaceDeclarations(Receiver out, boolean includeAncestors) throws XPathException {
    }

    /**
     * Set the system id of this node.  This method is provided so that a NodeInfo
     * implements the javax.xml.transform.Source interface, allowing a node to be
     * used directly as the Source of a transformation
     *
     * @param systemId the base URI of the node
     */

    public void setSystemId(String systemId) {
        baseURI = systemId;
    }

    public CharSequence getStringValueCS() {
        return outermostElement.getStringValueCS();
    }

    /**
     * Get the typed value.
     *
     * @return a SequenceIterator over the items in the typed value
     */

    public SequenceIterator getTypedValue() throws XPathException {
        // The typed value is the single untyped atomic value of the outermost element's string
        // value.
        return (SequenceIterator)SingletonIterator.makeIterator( (AtomicValue) atomize());
    }

    /**
     * Is this node an ID?
     *
     * @return always <code>false</code>
     */

    public boolean isId() {
        return false;
    }

    /**
     * Is this node an IDREF or IDREFS element or attribute?
     *
     * @return always <code>false</code>
     */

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
        // The map is created only on the first write, so reads before any write return null.
        if (userData == null) userData = new HashMap();
        userData.put(key, value);
    }

    public boolean isTyped() {
        return false;
    }

    public int getColumnNumber() {
        return -1;
    }

    public SchemaType getSchemaType() {
        return Untyped.getInstance();
    }

    public int comparePosition(NodeInfo other){
        // Position comparison is not supported for document nodes and always throws.
        throw new UnsupportedOperationException();
    }

    public Item head() throws XPathException{
        return this;
    }

    public SequenceIterator<? extends Item> iterate() throws XPathException{
        // The document node is a sequence of exactly one item, which is itself.
        return new UnarySequenceIterator<Item>(this);
    }

}
