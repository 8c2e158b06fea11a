/*
 * Presents one attribute value of a data component to Saxon as an XPath attribute node, so XPath
 * expressions can read attribute values held in the object model. Document-level facts (base URI,
 * configuration, name pool, document number, root) come from the parent ComplexElementNode, while
 * typed and string values are built on demand by ValueConverter from the raw value and the
 * component's type. The name code is allocated from the name pool on first use and cached.
 * Document order is resolved through the parent, falling back to the attribute's position among
 * its siblings only when both nodes share a parent.
 */
package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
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
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * Represents an attribute as represented to XPath processors
 */
public class AttributeNode implements ComponentNode {

    /**
     * Raw attribute value from the object model; null is reported as a nilled node.
     */
    private Object value;
    private DataComponent component;
    private ComplexElementNode parent;
    /**
     * Position among the parent's attributes; a negative value means unknown and is filled in
     * lazily by establishRelativePosition, while a non-negative value from the constructor is used
     * as given.
     */
    private int index;

    /**
     * Cached name code, with -1 meaning not yet allocated.
     */
    private int nameCode = -1;

    AttributeNode(Object value, DataComponent component, ComplexElementNode parent, int index) {
        this.value = value;
        this.component = component;
        this.parent = parent;
        this.index = index;
    }

    public DataComponent getUnderlyingComponent() {
        return component;
    }

    public AtomicSequence atomize() {
        return ValueConverter.convertToValue(value, component.getType(), parent.getCDO());
    }

    /**
     * Returns negative if this node precedes other in document order, zero if it is the same node,
     * positive otherwise.
     */
    public int compareOrder(NodeInfo other) {
        if (this == other) {
            return 0;
        }
        if (other.getNodeKind() == Type.NAMESPACE) {
            if (parent.isSameNodeInfo(other.getParent())) {
                return +1; // because namespaces precede attributes
            }
            return parent.compareOrder(other.getParent());
        }
        // An attribute always follows its own element, so comparing against the parent gives +1.
        if (parent.isSameNodeInfo(other)) {
            // other is the parent, so it precedes its own attributes
            return +1;
        }
        if (!(other instanceof AttributeNode)) {
            return parent.compareOrder(other);
        }
        AttributeNode otherAtt = (AttributeNode) other;
        if (parent.isSameNodeInfo(otherAtt.getParent())) {
            // Same parent and same fingerprint means the same attribute, because an element cannot
            // carry two attributes with one expanded name.
            if (getFingerprint() == otherAtt.getFingerprint()) {
                return 0;
            }
            // we have to look at the ordering between two attributes on the same element
            establishRelativePosition();
            otherAtt.establishRelativePosition();
            // Indexes of two distinct attributes on one element never tie, so only -1 or +1 is
            // returned here.
            return index < otherAtt.index ? -1 : +1;
        } else {
            // Attributes of different elements are ordered as their parent elements are.
            return parent.compareOrder(other.getParent());
        }
    }

    /**
     * Establish the relative position of this attribute amongst all attributes of the element
     */

    private void establishRelativePosition() {
        // Skips the scan when the position is known, whether from the constructor or an earlier
        // scan.
        if (index >= 0) {
            return; // already done
        }
        int i = 0;
        int fp = getFingerprint();
        // axis 2 is the attribute axis
        AxisIterator<NodeInfo> allAtts = parent.iterateAxis((byte) 2);
        // Walks the parent's attributes in order, counting until the fingerprint matches; with
        // attributes a, b, c and this node named b, index becomes 1.
        while (true) {
            NodeInfo att = (NodeInfo) allAtts.next();
            // Running off the end means the parent does not list this attribute, which breaks the
            // parent-child invariant.
            if (att == null) {
                throw new IllegalStateException("This attribute doesn't belong to its parent");
            }
            if (att.getFingerprint() == fp) {
                index = i;
                return;
            }
            i++;
        }
    }

    public void copy(Receiver out, int copyOptions, int locationId) throws XPathException {
        Navigator.copy(this, out, copyOptions, locationId);
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId) throws XPathException {
        int copyOptions = whichNamespaces;
        // Adds the option value for copying type annotations onto the namespace options before
        // delegating.
        if (copyAnnotations) {
            // copy type annotations
            copyOptions += 4;
        }
        copy(out, copyOptions, locationId);
    }

    public void generateId(FastStringBuffer buffer) {
        parent.generateId(buffer);
        // Appends "a" plus the fingerprint after the parent's id, so attributes of one element get
        // distinct ids that differ from the element's own.
        buffer.append("a" + getFingerprint());

    }

    public String getAttributeValue(int fingerprint) {
        return null; //no attributes
    }

    public String getAttributeValue(String uri, String local) {
        return null; //no attributes
    }

    public String getBaseURI() {
        return parent.getBaseURI();
    }

    public Configuration getConfiguration() {
        return parent.getConfiguration();
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        return null;
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] namespaceBindings) {
        return null;
    }

    public String getDisplayName() {
        String prefix = getPrefix();
        String local = getLocalPart();
        // A prefix "p" and local name "amount" give "p:amount"; an empty prefix gives just
        // "amount".
        if (prefix.length() == 0) {
            return local;
        } else {
            return prefix + ':' + local;
        }
    }

    public long getDocumentNumber() {
        return parent.getDocumentNumber();
    }

    public DocumentInfo getDocumentRoot() {
        return parent.getDocumentRoot();
    }

    public int getFingerprint() {
        // Keeps the low 20 bits of the name code, the part Saxon's NamePool uses as the
        // fingerprint, so names differing only in prefix share a fingerprint.
        return getNameCode() & 0xfffff;
    }

    public int getLineNumber() {
        return -1;
    }

    public String getLocalPart() {
        return component.getName();
    }

    public int getNameCode() {
        // Prefix and URI are read once, at first allocation; later changes to namespace mappings
        // are not reflected in the cached code.
        if (nameCode == -1) {
            nameCode = getNamePool().allocate(getPrefix(), getURI(), getLocalPart());
        }
        return nameCode;
    }

    public NamePool getNamePool() {
        return parent.getNamePool();
    }

    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    public NodeInfo getParent() {
        return parent;
    }

    public String getPrefix() {
        NamespaceMapping m =
                ((ComplexElementNode) getParent()).getCDO().getNamespaceMappingForUri(getURI(), true);
        if (m != null) {
            return m.getPrefix();
        } else {
            return "";
        }
    }

    public NodeInfo getRoot() {
        return parent.getRoot();
    }

    public String getStringValue() {
        try {
            // ValueConverter produces the lexical form from the raw value and the component type.
            return ValueConverter.convertToString(value, component.getType(), parent.getCDO());
        } catch (XPathException e) {
            // Turns a conversion failure into an Error, since this method cannot throw
            // XPathException.
            throw new AssertionError("Failed to convert attribute value to a string: " + e);
        }
    }

    public String getSystemId() {
        return parent.getSystemId();
    }

    public int getTypeAnnotation() {
        return ValueConverter.getTypeAnnotation(value, component.getType());
    }

    public String getURI() {
        DocumentInfo doc = getDocumentRoot();
        // When the document is not namespace aware, every attribute is in no namespace regardless
        // of its form.
        if (doc instanceof DocumentNode && !((DocumentNode) doc).isNamespaceAware()) {
            return "";
        }
        // Only qualified attributes take the model's target namespace, and a null target namespace
        // becomes ""; unqualified ones are in no namespace.
        if (component.getForm(true) == FormEnum.QUALIFIED) {
            return component.getModel().getTargetNamespace() == null ? "" : component.getModel().getTargetNamespace();
        }
        return "";
    }

    public boolean hasChildNodes() {
        return false;
    }

    /**
     * Two attribute nodes are the same when their fingerprint, document number and parent all
     * match, so separately built wrappers for one attribute compare equal.
     */
    public boolean isSameNodeInfo(NodeInfo other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AttributeNode)) {
            return false;
        }
        if (getFingerprint() != other.getFingerprint()) {
            return false;
        }
        if (getDocumentNumber() != other.getDocumentNumber()) {
            return false;
        }
        return parent.isSameNodeInfo(other.getParent());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AttributeNode
                && isSameNodeInfo((AttributeNode) obj);
    }

    @Override
    public int hashCode() {
        // Equal nodes share a fingerprint and therefore a local name, so the local-name part of
        // the hash agrees with equals.
        return getParent().hashCode() | getLocalPart().hashCode();
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    @SuppressWarnings("unchecked")
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        // An attribute has no children, attributes or siblings, so those axes are empty; axes that
        // run through ancestors or document order are built from Navigator's generic enumerations
        // over this node.
        switch (axisNumber) {
            default:
                // Any axis number outside 0 to 13 is rejected.
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
            case 0: // ancestor
                return new Navigator.AxisFilter(
                        new Navigator.AncestorEnumeration(this, false),
                        nodeTest);
            case 1: // ancestor-or-self
                return new Navigator.AxisFilter(
                        new Navigator.AncestorEnumeration(this, true),
                        nodeTest);
            case 2: // attribute
                return EmptyAxisIterator.emptyAxisIterator();
            case 3: // child
                return EmptyAxisIterator.emptyAxisIterator();
            case 4: // descendant
                return EmptyAxisIterator.emptyAxisIterator();
            case 5: // descendant-or-self
                // With no descendants, descendant-or-self can only yield the node itself, if it
                // passes the test.
                return Navigator.filteredSingleton(this, nodeTest);

            case 6: // following
                return new Navigator.AxisFilter(
                        new Navigator.FollowingEnumeration(this),
                        nodeTest);
            case 7: // following-sibling
                return EmptyAxisIterator.emptyAxisIterator();

            case 8: // namespace
                // Not handled yet
                return EmptyAxisIterator.emptyAxisIterator();
            case 9: // parent
                // The parent axis yields the owning element, filtered by the node test.
                return Navigator.filteredSingleton(parent, nodeTest);

            case 10: // preceding: all nodes before this one that aren't ancestors
                return new Navigator.AxisFilter(
                        new Navigator.PrecedingEnumeration(this, false),
                        nodeTest);

            case 11: // preceding-sibling
                return EmptyAxisIterator.emptyAxisIterator();
            case 13: // preceding-or-ancestor
                // an axis used for reversing
                return new Navigator.AxisFilter(
                        new Navigator.PrecedingEnumeration(this, true),
                        nodeTest);
            case 12: // self
                return Navigator.filteredSingleton(this, nodeTest);
        }

    }

    public void sendNamespaceDeclarations(Receiver receiver,
                                          boolean allAtOnce) throws XPathException {
        //No Namespace nodes maintained
    }

    public void setSystemId(String systemId) {
        parent.setSystemId(systemId);
    }

    /**
     * The string value is built in full each time, not streamed.
     */
    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    @SuppressWarnings("rawtypes")
    public SequenceIterator getTypedValue() throws XPathException {
        // Atomizes the value, then iterates over the resulting atomic items.
        return atomize().iterate();
    }

    public Object getUnderlyingObject() {
        return value;
    }

    public int getColumnNumber() {
        return -1;
    }

    public SchemaType getSchemaType() {
        // Derived from the raw value and component type, so isId and isIdref depend on the same
        // conversion.
        return ValueConverter.getSchemaType(value, component.getType());
    }

    public boolean isId() {
        return getSchemaType() == BuiltInAtomicType.ID;
    }

    public boolean isIdref() {
        return getSchemaType() == BuiltInAtomicType.IDREF;
    }

    public boolean isNilled() {
        // TODO Deal with components marked nillable
        return value == null;
    }

    public int comparePosition(NodeInfo arg0) {
        throw new UnsupportedOperationException();
    }

    public Item head() throws XPathException {
        // A node is a one-item sequence, so its head is itself.
        return this;
    }

    public SequenceIterator<? extends Item> iterate() throws XPathException {
        // Wraps this node as a single-item sequence.
        return new UnarySequenceIterator<NodeInfo>(this);
    }
}
