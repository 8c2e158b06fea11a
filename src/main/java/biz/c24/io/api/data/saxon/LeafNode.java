package biz.c24.io.api.data.saxon;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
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
import net.sf.saxon.tree.iter.AxisIteratorOverSequence;
import net.sf.saxon.tree.iter.EmptyAxisIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Used as the base class for XPath TextNode, AttributeNode and
 * ProcessingInstructionNode. DataNode objects are classified as LeafNodes if
 * they have no children
 */
public abstract class LeafNode implements Node, DataNode {
   /**
    * Raw text of the leaf. It is returned as the string value and underlying object, and atomized
    * into a StringValue. A null value makes isNilled true.
    */
   String value;
   ElementNode parent;
   // position of this node among the children of its parent
   int relativePosition;
   /**
    * When true, both sibling axes return empty without asking the parent for its children.
    */
   boolean onlyChild;
   
   // c24 extension specific methods
   /**
    * used when building nodes where this is defined.
    * @param lonelyOnly
    */
   void setOnlyChild(boolean lonelyOnly) {
      onlyChild = lonelyOnly;
   }
   
   public int getRelativePosition() {
      return relativePosition;
   }
   // DataNode Missing-Methods
   public AtomicSequence atomize() throws XPathException {
      return new StringValue(value);
   }
   
   /**
    * Returns -1, 0 or +1 in document order. A leaf always follows the document node.
    */
   public int compareOrder(NodeInfo other) {
      if (this == other) {
         return 0;
      }

      if (other.getNodeKind() == Type.DOCUMENT) {
         return +1;
      }
      if (other.getNodeKind() == Type.ELEMENT) {
         // The element is a sibling. Comments and processing instructions always sort before it;
         // otherwise this relative position is compared with the element's absolute position.
         if (parent.isSameNodeInfo(other.getParent())) {
            if (getNodeKind() == Type.COMMENT || getNodeKind() == Type.PROCESSING_INSTRUCTION) {
               return -1;
            }
            return DocumentNode.signum(getRelativePosition() - ((ElementNode)other).getAbsolutePosition());
         } else {
            // Different parents, so order by this leaf's parent. A result of 0 means the element
            // is the parent itself, and a child follows its parent.
            int p = parent.compareOrder(other);
            if (p == 0) {
               return +1;
            }
            return p;
         }
      }
      if (other.getNodeKind() == Type.ATTRIBUTE) {
         // Order by element/attribute (DOM) rather than attribute/element (XPath)
         // We can allow the base class to order by comparing parents, but if they turn
         // out to be the same, merely returning 0, signifying vagueness, is quite OK.
         return compareOrder(other.getParent());
      }
      if (other.getNodeKind() == Type.NAMESPACE) {
         // Order by element/namespace (DOM) rather than namespace/element (XPath)
         // Again, let's just use the parents for ordering
         return compareOrder(other.getParent());
      }
      // From here other is a non-element node, and it is cast to Node or LeafNode.
      if (parent.isSameNodeInfo(other.getParent())) {
         if (getNodeKind() == other.getNodeKind()) {
            // Same parent and same kind, so the positions decide. For example, positions 2 and 5
            // give -1.
            int c = getRelativePosition() -
               ((Node)other).getRelativePosition();
   
            return DocumentNode.signum(c);
         } else { // one is a text node and the other a processing instruction or comment
            // we'll want to order them based on node-type
            // ensures predictable ordering
            int c = getNodeKindRank() - ((LeafNode)other).getNodeKindRank();
            return DocumentNode.signum(c);
         }
      } else {
         // Different parents: step up from whichever node is deeper until both sides sit at the
         // same depth. For example, with this parent at depth 3 and the other's at depth 1, this
         // side climbs first.
         int thisDepth = parent.getDepth() + 1;
         int otherDepth = ((ElementNode)other.getParent()).getDepth() + 1;
         if (thisDepth > otherDepth) { // this is deeper, so delegate
            return parent.compareOrder(other);
         } else if (thisDepth < otherDepth) { // other is deeper, so delegate in reverse
            return compareOrder(other.getParent());
         } else { // same depth, so delegate comparison to parents
            return parent.compareOrder(other.getParent());
         }
      }
   }
   
   // method to aid sorting when two result nodes have the same relative position
   // ordered by node kind
   abstract int getNodeKindRank();
   
   public void copy(Receiver out, int copyOptions, int locationId)
         throws XPathException {
      Navigator.copy(this, out, copyOptions, locationId);
   }
   
   /**
    * @see net.sf.saxon.om.NodeInfo#copy(net.sf.saxon.event.Receiver, int, boolean, int)
    */
   public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId) throws XPathException {
      // The namespace option is the base value, and 4 is added to ask for type annotations.
      int copyOptions = whichNamespaces;
      if (copyAnnotations) {
         copyOptions += 4; // copy type annotations
      }
      copy(out, copyOptions, locationId);
   }

   
   /**
    * The id is the parent's id, then the node-kind letter, then the relative position. It is
    * unique only if relative positions are unique per parent and kind.
    */
   public void generateId(FastStringBuffer buffer) {
      parent.generateId(buffer);
      buffer.append(TinyNodeImpl.NODE_LETTER[getNodeKind()]);
      buffer.append(Integer.toString(relativePosition));
   }
   
   /**
    * Leaf nodes carry no attributes, names, namespaces or line information. These accessors return
    * null, "" or -1.
    */
   public String getAttributeValue(int fingerprint) {
      return null;
   }
   
   public String getAttributeValue(String uri, String local) {
      return null;
   }
   
   public SchemaType getSchemaType() {
      return null;
   }
   
   /**
    * Document-level properties come from the parent, so parent must be set before any of these are
    * called.
    */
   public String getBaseURI() {
      return getParent().getBaseURI();
   }
   
   public Configuration getConfiguration() {
      return getParent().getConfiguration();
   }
   
   public int[] getDeclaredNamespaces(int[] buffer) {
      return null;
   }
   
   public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
      return null;
   }
   
   public int getColumnNumber() {
      return -1;
   }
   
   public String getDisplayName() {
      return "";
   }
   
   public long getDocumentNumber() {
      return getParent().getDocumentNumber();
   }
   
   public DocumentInfo getDocumentRoot() {
      return getParent().getDocumentRoot();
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
      return getParent().getNamePool();
   }
   
   public NodeInfo getParent() {
      return parent;
   }
   
   public String getPrefix() {
      return "";
   }
   
   public NodeInfo getRoot() {
      return getParent().getRoot();
   }
   
   public String getStringValue() {
      return value;
   }
   
   public String getSystemId() {
      return getParent().getSystemId();
   }
   
   public int getTypeAnnotation() {
      return -1;
   }
   
   public String getURI() {
      return "";
   }
   
   public boolean hasChildNodes() {
      return false;
   }
   
   /**
    * Only another LeafNode of the same kind and relative position can match. compareOrder has the
    * final say.
    */
   public boolean isSameNodeInfo(NodeInfo other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof LeafNode)) {
         return false;
      }
      if (getNodeKind() != other.getNodeKind()) {
         return false;
      }
      if (getRelativePosition() != ((LeafNode)other).getRelativePosition()) {
         return false;
      }
      return compareOrder(other) == 0;
   }
   
   /**
    * We will implement structural equality rather than identity, so that
    * leaf nodes can be compared and looked up in collections.
    * 
    * @param obj an object to compare with
    * @see LeafNode#hashCode()
    */
   public boolean equals(Object obj) {
      if (obj instanceof LeafNode) {
         return isSameNodeInfo((LeafNode)obj);
      } else {
         return false;
      }
   }
   
   /**
    * We are using the structural equality defined by isSameNodeInfo, so this
    * hashcode is based on those values.
    * 
    * <p>
    * The parent's hashcode is combined with the node kind, shifted by 16,
    * and the relative position.
    * </p>
    * 
    * @see java.lang.Object#hashCode()
    */
   public int hashCode() {
      // The parts are ORed, not mixed. For example, kind 3 and position 5 set bits 0x30005 on top
      // of the parent hash. Positions of 65536 or more overlap the kind bits.
      return (getParent().hashCode() | getNodeKind() << 16 | relativePosition);
   }
   
   /**
    * @see net.sf.saxon.om.NodeInfo#iterateAxis(byte)
    */
   public AxisIterator iterateAxis(byte axisNumber) {
      return iterateAxis(axisNumber, AnyNodeTest.getInstance());
   }
   
   /**
    * Return an iteration over the nodes reached by the given axis from this
    * node
    * 
    * @param axisNumber the axis to be iterated over
    * @param nodeTest A pattern to be matched by the returned nodes
    * @return a AxisIterator that scans the nodes reached by the axis in
    *         turn.
    */
   public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
      // Leaves have no children, attributes or namespaces, so those axes are empty. Ancestor
      // starts at the parent's ancestor-or-self.
      switch (axisNumber) {
         case AxisInfo.ANCESTOR:
            return getParent().iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);
   
         case AxisInfo.ANCESTOR_OR_SELF:
            return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, true), nodeTest);
   
         case AxisInfo.ATTRIBUTE:
            return EmptyAxisIterator.emptyAxisIterator();
   
         case AxisInfo.CHILD:
            return EmptyAxisIterator.emptyAxisIterator();
   
         case AxisInfo.DESCENDANT:
            return EmptyAxisIterator.emptyAxisIterator();
   
         case AxisInfo.DESCENDANT_OR_SELF:
            return Navigator.filteredSingleton(this, nodeTest);
   
         case AxisInfo.FOLLOWING:
            return new Navigator.AxisFilter(new Navigator.FollowingEnumeration(this), nodeTest);
   
         case AxisInfo.FOLLOWING_SIBLING:
            // The following siblings are found by filtering the parent's child iteration relative
            // to this node.
            return onlyChild ? EmptyAxisIterator.emptyAxisIterator() : new Navigator.AxisFilter(new FollowingSiblingFilter(parent
                  .iterateAxis(AxisInfo.CHILD), this), nodeTest);
   
         case AxisInfo.NAMESPACE:
            return EmptyAxisIterator.emptyAxisIterator();
   
         case AxisInfo.PARENT:
            return Navigator.filteredSingleton(parent, nodeTest);
   
         case AxisInfo.PRECEDING:
            return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false), nodeTest);
            
         case AxisInfo.PRECEDING_SIBLING:
            if (onlyChild) {
               return EmptyAxisIterator.emptyAxisIterator();
            }
            // collect the preceding siblings in document order
            NodeInfo parentNode = parent;
            // The filter yields siblings in document order up to this node. They are buffered so
            // they can be returned nearest-first, as a reverse axis requires.
            AxisIterator base = new PrecedingSiblingFilter(parentNode.iterateAxis(AxisInfo.CHILD), this);
            SequenceExtent extent;
            try {
               extent = new SequenceExtent(base);
            } catch (XPathException e) {
               // should not happen
               throw new AssertionError("Internal error: failed to read sibling nodes " + e.getMessage());
            }
            // we need to reverse the sequence.
            return new Navigator.AxisFilter(new AxisIteratorOverSequence(extent.reverseIterate()), nodeTest);

         case AxisInfo.SELF:
            return Navigator.filteredSingleton(this, nodeTest);

         case AxisInfo.PRECEDING_OR_ANCESTOR:
            return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true), nodeTest);

         default:
            // Any axis number not listed above is rejected.
            throw new IllegalArgumentException("Unknown axis number " + axisNumber);
      }
   }
   
   public void sendNamespaceDeclarations(Receiver out, boolean includeAncestors)
         throws XPathException {
      // no namespace nodes
   }
   
   public void setSystemId(String systemId) {
      getParent().setSystemId(systemId);
   }
   
   public CharSequence getStringValueCS() {
      return value;
   }
   
   /**
    * returns an iterator over the typed value (schema)
    */
   public SequenceIterator getTypedValue() throws XPathException {
      // atomize always returns a StringValue here, so the cast holds.
      return SingletonIterator.makeIterator((AtomicValue) atomize());
   }
   
   /**
    * Used to get an underlying object, in the absence of an
    * Axiom/Dom4j/Jdom/Xerces/... wrapper. It is for the c24 implementation to
    * provide a better object than the string value.
    */
   public Object getUnderlyingObject() {
      return value;
   }
   
   
   public boolean isId() {
      return false;
   }
   
   
   public boolean isIdref() {
      return false;
   }
   
   
   public boolean isNilled() {
      return value == null;
   }
   
   public int comparePosition(NodeInfo other) {
      // Position comparison is not supported for leaves. Callers must use compareOrder.
      throw new UnsupportedOperationException();
   }

   public Item head() throws XPathException {
      return this;
   }

   public SequenceIterator<? extends Item> iterate() throws XPathException {
   	   // A node used as a sequence is the one-item sequence holding itself.
   	   return new UnarySequenceIterator<Node>(this);
   }
}
