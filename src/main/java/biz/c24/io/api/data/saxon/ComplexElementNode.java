package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.AxisIteratorOverSequence;
import net.sf.saxon.tree.iter.EmptyAxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Wrapper for a {@link ComplexDataObject}. The object's attributes are presented on the attribute axis, and its
 * processing instructions, content, mixed content and elements on the child axis, in the order an XML sink writes
 * them.
 */
public class ComplexElementNode extends ElementNode {
    /**
     * This may be null. Every method then treats the node as an empty element with no name, no
     * namespace and no children.
     */
    private ComplexDataObject cdo;

    /**
     * The children, built on first use: processing instructions, then the content, then the elements with any
     * mixed content before them. Like the child map, this assumes the object does not change while it is wrapped.
     */
    private List<NodeInfo> childNodes;

    /**
     * The attributes present on the object, built on first use.
     */
    private List<NodeInfo> attributeNodes;

    /**
     * Create a new wrapper around a complex data object.
     *
     * @param cdo the object to be represented by the node; may be null
     * @param parent the parent node, or <code>null</code> to have it found from the object on first use
     * @param root the root {@link DocumentNode}
     * @param relativePosition the position among the siblings of the same name, or -1 if not known
     * @param absolutePosition the position among all the siblings, or -1 if not known
     */
    ComplexElementNode(ComplexDataObject cdo, NodeInfo parent, DocumentNode root, int relativePosition, int absolutePosition) {
        super(parent, root, relativePosition, absolutePosition);
        this.cdo = cdo;
    }

    /**
     * Get the wrapped complex data object.
     *
     * @return the wrapped object
     */
    public ComplexDataObject getCDO() {
        return cdo;
    }

    /**
     * Get the wrapped object for this node.
     *
     * @return the wrapped {@link ComplexDataObject}
     */
    public Object getUnderlyingObject() {
        return cdo;
    }

    /**
     * Get the declaration of the wrapped object.
     *
     * @return the defining element or attribute declaration
     */
    public DataComponent getUnderlyingComponent() {
        return cdo == null ? null : cdo.getDefiningDecl();
    }

    /**
     * Is the object a value of a simple type, i.e. one with content and no elements?
     */
    private boolean hasSimpleContent() {
        // Content alone is not enough: an object that also has elements is untyped, and its string
        // value is used instead.
        return cdo != null && cdo.isContentAllowed() && cdo.getContent() != null && cdo.getTotalElementCount() == 0;
    }

    /**
     * Atomise the value of the node: the typed content for an object with simple content, otherwise the string
     * value as an untyped atomic value.
     *
     * @return the atomic value
     */
    public AtomicSequence atomize() {
        if (hasSimpleContent()) {
            return ValueConverter.convertToValue(cdo.getContent(), cdo.getType(), cdo);
        }
        return new UntypedAtomicValue(getStringValueCS());
    }

    /**
     * Get the string value: the concatenation of the text of all the descendants.
     *
     * @return a {@link CharSequence} view of the string value of the node
     */
    public CharSequence getStringValueCS() {
        List<NodeInfo> children = getChildNodes();
        // A lone text child is returned as it is, without copying it into a buffer.
        if (children.size() == 1 && children.get(0).getNodeKind() == Type.TEXT) {
            return children.get(0).getStringValueCS();
        }
        FastStringBuffer buffer = new FastStringBuffer(FastStringBuffer.SMALL);
        for (NodeInfo child : children) {
            // processing instructions are not part of an element's string value
            if (child.getNodeKind() != Type.PROCESSING_INSTRUCTION) {
                buffer.append(child.getStringValueCS());
            }
        }
        return buffer.condense();
    }

    /**
     * Get the value of the attribute with the given name, if present.
     *
     * @param uri the namespace URI of the attribute
     * @param local the local name of the attribute
     * @return the string value of the attribute, or <code>null</code> if the object does not have it
     */
    public String getAttributeValue(String uri, String local) {
        for (NodeInfo att : getAttributeNodes()) {
            // The present attributes are scanned in declaration order, and the first one that
            // matches wins.
            if (att.getLocalPart().equals(local) && att.getURI().equals(uri)) {
                return att.getStringValue();
            }
        }
        return null;
    }

    /**
     * Get local name (i.e. the name excluding any prefix).
     *
     * @return the name of the defining declaration
     */
    public String getLocalPart() {
        return cdo == null ? "" : cdo.getName();
    }

    /**
     * Get the prefix of this node.
     *
     * @return the prefix mapped to the namespace URI of this node on the object or its parents, or "" if none
     */
    public String getPrefix() {
        if (cdo == null) {
            return "";
        }
        NamespaceMapping m = cdo.getNamespaceMappingForUri(getURI(), true);
        if (m != null && m.getPrefix() != null) {
            return m.getPrefix();
        } else {
            return "";
        }
    }

    /**
     * Get the namespace URI of this node.
     *
     * @return the target namespace of the model for a qualified declaration in a namespace aware document, else ""
     */
    public String getURI() {
        DocumentInfo doc = getDocumentRoot();
        // In a document that is not namespace aware, every node is in no namespace, whatever its
        // declaration says. A root that is not a DocumentNode counts as aware.
        if (cdo == null || (doc instanceof DocumentNode && !((DocumentNode) doc).isNamespaceAware())) {
            return "";
        }
        DataComponent decl = cdo.getDefiningDecl();
        // An unqualified declaration is in no namespace. A model with a null target namespace also
        // gives "".
        if (decl != null && decl.getForm(true) == FormEnum.QUALIFIED) {
            return decl.getModel().getTargetNamespace() == null ? "" : decl.getModel().getTargetNamespace();
        }
        return "";
    }

    /**
     * Get the parent of this node. A node made without a parent (e.g. by {@link DocumentNode#selectID(String)})
     * finds it from the parent of the wrapped object, and takes its own positions from the parent's children.
     *
     * @return the parent, or <code>null</code> if it cannot be known
     */
    public NodeInfo getParent() {
        if (parent == null && cdo != null && root != null) {
            Object outermost = root.getUnderlyingObject();
            ComplexDataObject p = cdo.getParent();
            // the objects of element groups are not nodes: their elements belong to the enclosing object
            while (p != null && p != outermost && p.getDefiningDecl() != null && p.getDefiningDecl().isGroup()) {
                p = p.getParent();
            }
            // The root's own object, or one with no enclosing object, hangs directly under the
            // document node as its first child.
            if (cdo == outermost || p == null) {
                parent = root;
                relativePosition = 0;
                absolutePosition = 0;
            } else {
                // The root's object has known positions 0. Any other parent is made without a
                // parent and with -1 positions, so it resolves its own on first use, recursively
                // up to the root.
                ComplexElementNode parentNode = p == outermost ? new ComplexElementNode(p, root, root, 0, 0)
                                : new ComplexElementNode(p, null, root, -1, -1);
                // This node learns its positions by finding its object among the parent's
                // children, matched by identity. If it is not found, its positions stay as they
                // were.
                List<NodeInfo> siblings = parentNode.getChildNodes();
                for (int i = 0; i < siblings.size(); i++) {
                    NodeInfo sibling = siblings.get(i);
                    if (sibling instanceof ComplexElementNode && ((ComplexElementNode) sibling).cdo == cdo) {
                        relativePosition = ((ComplexElementNode) sibling).relativePosition;
                        absolutePosition = i;
                        break;
                    }
                }
                parent = parentNode;
            }
        }
        return parent;
    }

    /**
     * Get the namespaces declared on this element: the namespace mappings of the object.
     *
     * @param buffer ignored
     * @return the namespace bindings
     */
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        if (cdo == null) {
            return EMPTY_NSB_ARRAY;
        }
        NamespaceMapping[] mappings = cdo.getNamespaceMappings();
        List<NamespaceBinding> bindings = new ArrayList<NamespaceBinding>(mappings.length);
        for (int i = 0; i < mappings.length; i++) {
            // A null prefix stands for the default namespace.
            String prefix = mappings[i].getPrefix() == null ? "" : mappings[i].getPrefix();
            // the xml prefix is bound by definition and never declared
            if (!prefix.equals("xml")) {
                bindings.add(new NamespaceBinding(prefix, mappings[i].getUri() == null ? "" : mappings[i].getUri()));
            }
        }
        return bindings.toArray(new NamespaceBinding[bindings.size()]);
    }

    /**
     * Does this node have any children?
     *
     * @return <code>true</code> if the object has processing instructions, content, mixed content or elements
     */
    public boolean hasChildNodes() {
        return !getChildNodes().isEmpty();
    }

    /**
     * Get the typecode of the node.
     *
     * @return the fingerprint of the schema type
     */
    public int getTypeAnnotation() {
        return getSchemaType().getFingerprint();
    }

    /**
     * Get the schema type: that of the content for an object with simple content, otherwise untyped.
     *
     * @return the schema type
     */
    public SchemaType getSchemaType() {
        if (hasSimpleContent()) {
            return ValueConverter.getSchemaType(cdo.getContent(), cdo.getType());
        }
        return Untyped.getInstance();
    }

    /**
     * Determine the relative position of this node and another node in the same document. Two wrappers of the same
     * object are the same node, whichever way each was reached.
     *
     * @param other The other node, whose position is to be compared with this node
     * @return -1 if this node precedes the other node, +1 if it follows the other node, or 0 if they are the same node
     */
    public int compareOrder(NodeInfo other) {
        if (isSameNodeInfo(other)) {
            return 0;
        }
        return super.compareOrder(other);
    }

    /**
     * The equals() test uses the isSameNodeInfo() method
     *
     * @param obj the object to compare
     */
    public boolean equals(Object obj) {
        return (obj instanceof ComplexElementNode && isSameNodeInfo((ComplexElementNode) obj));
    }

    /**
     * isSameNodeInfo() means the two nodes wrap the same object in the same document. Nodes are made afresh
     * (e.g. by selectID), so identity of the wrappers is not required.
     *
     * @param other the node to compare to
     * @return <code>true</code> if they are the same node
     */
    public boolean isSameNodeInfo(NodeInfo other) {
        if (this == other) return true;
        if (!(other instanceof ComplexElementNode)) return false;
        ComplexElementNode o = (ComplexElementNode) other;
        // A null object never matches. Wrappers of a null object are the same node only when they
        // are the same wrapper.
        return cdo != null && cdo == o.cdo && root == o.root;
    }

    /**
     * Equal nodes share both the object and the root, so they always get the same hash. The
     * identity hash of null is 0.
     */
    public int hashCode() {
        // identity of the wrapped object, as isSameNodeInfo uses
        return System.identityHashCode(cdo) ^ System.identityHashCode(root);
    }

    /**
     * Return an enumeration over the nodes reached by the given axis from this node
     *
     * @param axisNumber The axis to be iterated over
     * @param nodeTest   A pattern to be matched by the returned nodes; nodes
     *                   that do not match this pattern are not returned
     * @return a AxisIterator that scans the nodes reached by the axis in turn.
     */
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        switch(axisNumber) {
        case 2: // attribute
            return iterateList(getAttributeNodes(), nodeTest);

        case 3: // child
            return iterateList(getChildNodes(), nodeTest);

        case 4: // descendant
            // Checking first avoids making a descendant enumeration for a leaf.
            if (hasChildNodes()) {
                return (new Navigator.AxisFilter(
                        new Navigator.DescendantEnumeration(this, false, true),
                        nodeTest));
            } else {
                return EmptyAxisIterator.emptyAxisIterator();
            }

        case 5: // descendant-or-self
            // Self comes before the descendants, which is the document order of
            // descendant-or-self.
            return DualIterator.makeIterator(Navigator.filteredSingleton(this, nodeTest),
                    iterateAxis((byte) 4, nodeTest));

        default:
            return super.iterateAxis(axisNumber, nodeTest);
        }
    }

    /**
     * Iterate over a list of nodes, passing those that match the test.
     */
    private static AxisIterator iterateList(List<NodeInfo> nodes, NodeTest nodeTest) {
        if (nodes.isEmpty()) {
            return EmptyAxisIterator.emptyAxisIterator();
        }
        return new Navigator.AxisFilter(new AxisIteratorOverSequence<NodeInfo>(new ListIterator<NodeInfo>(nodes)), nodeTest);
    }

    /**
     * Get the attributes present on the object, in the order of their declarations.
     */
    private List<NodeInfo> getAttributeNodes() {
        // The list is built once, so attributes set on the object after first use are not seen.
        if (attributeNodes == null) {
            List<NodeInfo> list = new ArrayList<NodeInfo>();
            if (cdo != null) {
                int count = cdo.getAttrDeclCount();
                for (int i = 0; i < count; i++) {
                    Attribute decl = cdo.getAttrDecl(i);
                    if (cdo.isAttrPresent(decl.getName())) {
                        // The position counts only present attributes, not the declaration index.
                        list.add(new AttributeNode(cdo.getAttr(decl.getName()), decl, this, list.size()));
                    }
                }
            }
            attributeNodes = list;
        }
        return attributeNodes;
    }

    /**
     * Get the children of the object: its processing instructions, its content, then its elements with any mixed
     * content written before them (slot i before the i-th element, the rest after the last). The elements of
     * element groups are taken into this node's children.
     */
    private List<NodeInfo> getChildNodes() {
        if (childNodes == null) {
            List<NodeInfo> list = new ArrayList<NodeInfo>();
            if (cdo != null) {
                for (Iterator it = cdo.processingInstructionTargetsIterator(); it.hasNext();) {
                    String target = (String) it.next();
                    // Processing instructions all come before content and elements, one node per
                    // target.
                    list.add(new ProcessingInstructionNode(target, cdo.getProcessingInstruction(target), this, list.size()));
                }
                if (cdo.isContentAllowed() && cdo.getContent() != null) {
                    String content;
                    try {
                        content = ValueConverter.convertToString(cdo.getContent(), cdo.getType(), cdo);
                    } catch (XPathException e) {
                        // This method's callers cannot throw the checked XPathException, so a
                        // conversion failure becomes an Error.
                        throw new AssertionError("Failed to convert content of element to a string: " + e);
                    }
                    // Empty content gives no text node, so such an element has no children from
                    // its content.
                    if (content.length() > 0) {
                        list.add(new TextNode(content, this, list.size()));
                    }
                }
                // One counts map is shared by the whole node, so elements taken up from groups
                // continue the numbering of same-named siblings.
                addElements(cdo, list, new HashMap<String, Integer>());
            }
            childNodes = list;
        }
        return childNodes;
    }

    /**
     * Add the elements (and the mixed content) of an object to the list of children. Leaves take their position
     * in the list; elements take the count of earlier siblings of the same name, and their position in the list.
     *
     * @param source this node's object, or the object of an element group within it
     * @param list the children so far
     * @param counts the number of elements of each name so far
     */
    private void addElements(ComplexDataObject source, List<NodeInfo> list, Map<String, Integer> counts) {
        // When mixed content is not allowed, the count is 0 and every slot check below adds
        // nothing.
        int mixedCount = source.isMixedContentAllowed() ? source.getMixedContentCount() : 0;
        int slot = 0;
        int declCount = source.getElementDeclCount();
        for (int i = 0; i < declCount; i++) {
            Element decl = source.getElementDecl(i);
            String name = decl.getName();
            int count = source.getElementCount(name);
            // The slot advances for every occurrence, including skipped nulls. With two elements
            // and three slots, the order is text 0, element 0, text 1, element 1, text 2.
            for (int j = 0; j < count; j++, slot++) {
                addMixedContent(source, slot, mixedCount, list);
                Object value = source.getElement(name, j);
                // A null occurrence gives no node but still uses its mixed content slot.
                if (value == null) {
                    continue;
                }
                // A group's elements and its own mixed content are added inline, numbered from
                // that group's slot 0.
                if (decl.isGroup() && value instanceof ComplexDataObject) {
                    addElements((ComplexDataObject) value, list, counts);
                } else if (value instanceof ComplexDataObject) {
                    ComplexDataObject child = (ComplexDataObject) value;
                    list.add(new ComplexElementNode(child, this, root, nextPosition(counts, child.getName()), list.size()));
                } else {
                    // The declaration is looked up for each occurrence, and its name, not the
                    // outer one, sets the sibling position.
                    Element local = source.getElementDecl(name, j);
                    list.add(new SimpleElementNode(value, local, this, root, nextPosition(counts, local.getName()), list.size()));
                }
            }
        }
        // Slots left over after the last element come at the end.
        for (; slot < mixedCount; slot++) {
            addMixedContent(source, slot, mixedCount, list);
        }
    }

    private void addMixedContent(ComplexDataObject source, int slot, int mixedCount, List<NodeInfo> list) {
        if (slot < mixedCount) {
            String text = source.getMixedContent(slot);
            if (text != null && text.length() > 0) {
                list.add(new TextNode(text, this, list.size()));
            }
        }
    }

    /**
     * This returns the count before this occurrence: the first "a" gets 0 and the second gets 1.
     */
    private static int nextPosition(Map<String, Integer> counts, String name) {
        Integer count = counts.get(name);
        int position = count == null ? 0 : count.intValue();
        counts.put(name, Integer.valueOf(position + 1));
        return position;
    }

    /**
     * Is this node an ID?
     *
     * @return <code>true</code> if the content of the object is of an ID type
     */
    public boolean isId() {
        // Only simple content can be an ID. Anything else is untyped and never matches.
        return getSchemaType() == BuiltInAtomicType.ID;
    }

    /**
     * Is this node an IDREF element?
     *
     * @return <code>true</code> if the content of the object is of an IDREF type
     */
    public boolean isIdref() {
        return getSchemaType() == BuiltInAtomicType.IDREF;
    }

    public boolean isNilled() {
        return false;
    }

}
