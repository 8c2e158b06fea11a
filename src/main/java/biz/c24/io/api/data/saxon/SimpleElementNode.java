package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyAxisIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;

/**
 * Wrapper for a field. Underlying object may be a String, Integer or any other valid
 * representation.
 */
public class SimpleElementNode extends ElementNode {
    private Object value;
    private DataComponent component;

    /**
     * Create a new wrapper around a node - that is, create an element around a field.
     *
     * @param value value to be represented by the node
     * @param component the {@link DataComponent} referred to by the node
     * @param parent the parent {@link ComplexElementNode}
     * @param root the root {@link DocumentNode}
     * @param relativePosition the relative position in the set of siblings
     * @param absolutePosition the absolute position in the document
     */
    SimpleElementNode(Object value, DataComponent component, ComplexElementNode parent, DocumentNode root, int relativePosition, int absolutePosition) {
        super(parent, root, relativePosition, absolutePosition);
        this.value = value;
        this.component = component;
    }

    /**
     * Get the wrapped object for this node.
     *
     * @return the wrapped object
     */
    public Object getUnderlyingObject() {
        return value;
    }

    /**
     * Get the wrapped component for this node.
     *
     * @return the wrapped component
     */
    public DataComponent getUnderlyingComponent() {
        return component;
    }

    /**
     * Atomise the value of the node
     *
     * @return the atomic value
     */
    public AtomicSequence atomize() {
        // The typed value depends on the component's type and on the enclosing complex object, so
        // the parent must be a ComplexElementNode or the cast fails.
        return ValueConverter.convertToValue(value, component.getType(), ((ComplexElementNode)parent).getCDO());
    }

    /**
     * There will never be any attributes.
     *
     * @param fingerprint ignored
     * @return <code>null</code>
     */
    public String getAttributeValue(int fingerprint) {
        return null;
    }

    /**
     * There will never be any attributes.
     *
     * @param uri ignored
     * @param localName ignored
     * @return <code>null</code>
     */
    public String getAttributeValue(String uri, String localName) {
        return null;
    }

    /**
     * Get local name (i.e. the name excluding any prefix).
     *
     * @return the local name
     */
    public String getLocalPart() {
        return component.getName();
    }

    /**
     * get the parent of this node or <code>null</code> if it hasn't been set
     *
     * @return the parent
     */
    public NodeInfo getParent() {
        return parent;
    }

    /**
     * Get the prefix of this node.
     *
     * @return the correct prefix, according to the enclosing {@link ComplexDataObject} and the target namespace
     *    of the element being represented by this node
     */
    public String getPrefix() {
        // The prefix is looked up by namespace URI on the enclosing complex object. If no mapping
        // is found, the element is unprefixed.
        NamespaceMapping m = ((ComplexElementNode)getParent()).getCDO().getNamespaceMappingForUri(getURI(), true);
        if (m != null) {
            return m.getPrefix();
        } else {
            return "";
        }
    }

    /**
     * Get the namespace URI of this node.
     *
     * @return the namespace URI of the element being represented by this node, based on the namespace awareness
     *    of the document and the target namespace of the field
     */
    public String getURI() {
        DocumentInfo doc = getDocumentRoot();
        // Non-namespace-aware documents put every field in no namespace, whatever the component's
        // form.
        if (doc instanceof DocumentNode && !((DocumentNode)doc).isNamespaceAware())
            return "";
        if(component.getForm(true)==FormEnum.QUALIFIED){
            // Qualified fields use the model's target namespace, and a null target namespace
            // becomes "".
            return component.getModel().getTargetNamespace() == null ? "" : component.getModel().getTargetNamespace();
        }else{
            return "";
        }
    }

    /**
     * Get all of the declared namespaces that have been set on this element.
     *
     * @param buffer array to hold the namespaces; may be null.
     * @return <code>EMPTY_INT_ARRAY</code>
     */
    public int[] getDeclaredNamespaces(int[] buffer) {
        return EMPTY_INT_ARRAY;
    }

    /**
     * Returns an empty array.
     *
     * @param buffer ignored
     * @return an empty array
     */
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return EMPTY_NSB_ARRAY;
    }

    /**
     * Does this node have any children? Only a value that is an empty string yields no children.
     *
     * @return <code>false</code> if the value is an empty string, <code>true</code> otherwise
     */
    public boolean hasChildNodes() {
        // A null value or a non-string value counts as having a child. Only an empty string has
        // none.
        return (!((value instanceof String) && (((String)value).length() == 0)));
    }

    /**
     * Get typecode of the node.
     *
     * @return the integer typecode
     */
    public int getTypeAnnotation() {
        return ValueConverter.getTypeAnnotation(value, component.getType());
    }

    /**
     * The equals() test uses the isSameNodeInfo() method
     *
     * @param obj the object to compare
     */
    public boolean equals(Object obj) {
        return (obj instanceof SimpleElementNode && isSameNodeInfo((SimpleElementNode)obj));
    }

    /**
     * isSameNodeInfo() means the two identity objects represent the same node
     *
     * @param other the node to compare to
     * @return <code>true</code> if they are the same node (same name and position in document)
     */
    public boolean isSameNodeInfo(NodeInfo other) {
        if (this == other) return true;
        if (!(other instanceof SimpleElementNode)) return false;
        // Name and document must match before the position check; compareOrder then decides
        // whether it is the same place in the tree.
        if (getFingerprint() != other.getFingerprint()) return false;
        if (getDocumentNumber() != other.getDocumentNumber()) return false;
        return (compareOrder(other) == 0);
    }

    public int hashCode() {
        // The hash is built from parent, name and sibling position, which agrees with
        // isSameNodeInfo: equal nodes share all three.
        return getParent().hashCode() | getLocalPart().hashCode() | relativePosition;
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
            return  EmptyAxisIterator.emptyAxisIterator();

        case 3: // child
        case 4: // descendant
            // the only child or descendant is the text node holding the value
        {
            // The child is built from the converted string value, not the raw object, so an empty
            // converted string gives no child even when hasChildNodes() returns true.
            String value = getStringValue();
            if (value.length() == 0) {
                return EmptyAxisIterator.emptyAxisIterator();
            } else {
                TextNode text = new TextNode(value, this, 0);
                // Marked as the only child, since a field holds exactly one text node.
                text.setOnlyChild(true);
                return Navigator.filteredSingleton(text, nodeTest);
            }
        }

        case 5: // descendant-or-self
            if (hasChildNodes()) {
                return (new Navigator.AxisFilter(
                        new Navigator.DescendantEnumeration(this, true, true),
                        nodeTest));
            } else {
                return Navigator.filteredSingleton(this, nodeTest);
            }

        default:
            return super.iterateAxis(axisNumber, nodeTest);
        }
    }

    /**
     * Get the string value of the node.
     *
     * @return a {@link CharSequence} view of the string value of the node
     */

    public CharSequence getStringValueCS() {
        try {
            return ValueConverter.convertToString(value, component.getType(),
                    ((ComplexElementNode)getParent()).getCDO());
        } catch (XPathException e) {
            // A conversion failure is rethrown unchecked because getStringValueCS cannot throw a
            // checked exception.
            throw new AssertionError("Failed to convert typed value of element to a string: " + e);
        }
    }

    public SchemaType getSchemaType() {
        return ValueConverter.getSchemaType(value, component.getType());
    }

    /**
     * Is this node an ID?
     *
     * @return <code>true</code> if this node is an ID type
     */

    public boolean isId() {
        return ValueConverter.getSchemaType(value, component.getType()) == BuiltInAtomicType.ID;
    }

    /**
     * Is this node an IDREF or IDREFS element or attribute?
     *
     * @return <code>true</code> if this node is an IDREF type
     */

    public boolean isIdref() {
        return ValueConverter.getSchemaType(value, component.getType()) == BuiltInAtomicType.IDREF;
    }

    public boolean isNilled() {
        // A null value is reported as nilled.
        return (value == null);
    }

}
