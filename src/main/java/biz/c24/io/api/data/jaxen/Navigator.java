package biz.c24.io.api.data.jaxen;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.IOContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jaxen.DefaultNavigator;
import org.jaxen.UnsupportedAxisException;
import org.jaxen.XPath;
import org.saxpath.SAXPathException;

/**
 * Companion class for the JaxenXPath class.
 * It utilises the JaXen DefaultNavigator class.
 * This class should be copied and customised by developers using alternative object models,
 * for which changes will be required so that the XPath can navigate the extra axes that are present 
 * and which are provided by the Data Object model.
 */

public class Navigator extends DefaultNavigator
{ 
	
	/**
	 * One stateless navigator is shared by every JaxenXPath instance.
	 */
	private static final Navigator SINGLETON = new Navigator();
	
	private Navigator() {
	}
	
	public static Navigator getInstance() {
		return SINGLETON;
	}

	/**
	 * Returns an axis iterator for the parent axis, given a context node.
	 * @param contextNode the node used as a basis for the iterator
	 * @return an iterator with the parent axis, or an empty iterator
	 */
	public Iterator getParentAxisIterator( Object contextNode ) throws UnsupportedAxisException
	{
		// The nearest parent alone; a node with no parent has an empty parent axis.
		ComplexDataObject parent = null;
		if (contextNode instanceof ComplexDataObject) {
			parent = ((ComplexDataObject) contextNode).getParent();
		}
		else if (contextNode instanceof IOContext) {
			// An IOContext holding a simple value takes its parent from the context.
			if (((IOContext)contextNode).getInstance() instanceof ComplexDataObject) {
				parent = ((ComplexDataObject)((IOContext)contextNode).getInstance()).getParent();
			} else {
				parent = ((IOContext)contextNode).getParent();
			}
		}
		return parent == null ? Utils.emptyIterator() : Utils.singletonIterator(new IOContext(parent));
	}

	
	/**
	 * Returns an iterator that gives the children of a context node.
	 * @param contextNode  the node used as a basis for the iterator
	 * @return an iterator with the children as children
	 */
	public Iterator getChildAxisIterator( Object contextNode )
	{
		// Both raw data objects and IOContext wrappers are accepted as nodes; complex instances
		// have their elements as children, and a simple value has one text node: a list holding
		// its IOContext.
		if (contextNode instanceof ComplexDataObject) {
		  return Utils.elementIterator((ComplexDataObject)contextNode) ;
		}
		else if (contextNode instanceof IOContext) {
			if (((IOContext)contextNode).getInstance() instanceof ComplexDataObject) {
			  return Utils.elementIterator((ComplexDataObject)
					                          ((IOContext)contextNode).getInstance());
			} else {
				return Utils.singletonIterator(Collections.singletonList(contextNode));
			}
		}
		else  
		  return Utils.emptyIterator();
	}
	
	/**
	 * Returns the siblings before a context node, nearest first. The child axis gives new
	 * IOContext nodes on every call, so the context node is found among them by equals rather
	 * than by the identity that DefaultNavigator uses.
	 */
	public Iterator getPrecedingSiblingAxisIterator( Object contextNode ) throws UnsupportedAxisException
	{
		List siblings = getSiblings(contextNode);
		int index = siblings.indexOf(contextNode);
		if (index < 0) return Utils.emptyIterator();
		List preceding = new ArrayList(siblings.subList(0, index));
		Collections.reverse(preceding);
		return preceding.iterator();
	}

	/**
	 * Returns the siblings after a context node, found as for the preceding siblings.
	 */
	public Iterator getFollowingSiblingAxisIterator( Object contextNode ) throws UnsupportedAxisException
	{
		List siblings = getSiblings(contextNode);
		int index = siblings.indexOf(contextNode);
		return index < 0 ? Utils.emptyIterator() : siblings.subList(index + 1, siblings.size()).iterator();
	}

	/**
	 * The children of the context node's parent, the context node among them; empty at the root.
	 */
	private List getSiblings( Object contextNode )
	{
		List siblings = new ArrayList();
		ComplexDataObject parent = contextNode instanceof IOContext ? ((IOContext) contextNode).getParent()
				: contextNode instanceof ComplexDataObject ? ((ComplexDataObject) contextNode).getParent() : null;
		if (parent != null) {
			for (Iterator i = getChildAxisIterator(parent); i.hasNext(); ) {
				Object child = i.next();
				// A raw data object stands for the IOContext that wraps it.
				siblings.add(child instanceof IOContext && ((IOContext) child).getInstance() == contextNode ? contextNode : child);
			}
		}
		return siblings;
	}

	/**
	 * Returns an  iterator over all the attributes owned by a context node
	 * 
	 * @param contextNode  the node whose attributes we will iterate over
	 * @return an iterator over all the attribute of this node
	 */
	public Iterator getAttributeAxisIterator( Object contextNode )
	{
		// Simple values carry no attributes, so they get an empty iterator.
		if (contextNode instanceof ComplexDataObject) {
		  return Utils.attrIterator((ComplexDataObject)contextNode) ;
		}
		else if (contextNode instanceof IOContext) {
			if (((IOContext)contextNode).getInstance() instanceof ComplexDataObject) {
				return Utils.attrIterator((ComplexDataObject)
				                              ((IOContext)contextNode).getInstance());
			} else {
				return Utils.emptyIterator();
			}
		}
		else  
		  return Utils.emptyIterator();
	}
	/**
	 * Returns the base node of the currently used data structure.
	 * @param contextNode  the node used as a basis to derive the document,
	 *                     this can also just return the base node
	 * @return the document node
	 * @throws ClassCastException if the wrong <code>contextNode</code>
	 *                            has been passed in.
	 */
	public Object getDocumentNode( Object contextNode )
	{
		ComplexDataObject dObj = null;
		if(contextNode instanceof IOContext) {
		  Object temp = ((IOContext) contextNode).getInstance();
		  // A wrapped simple value is returned as its own document node, because it has no root to
		  // find.
		  if (!(temp instanceof ComplexDataObject)) return temp;
		  dObj = (ComplexDataObject) ((IOContext) contextNode).getInstance();
		}
		else
		  dObj = (ComplexDataObject) contextNode;
		return dObj.getRoot();
	}

	
	/**
	 * Returns the namespace URI of the given element node.
	 * @param o the node to get the namespace of
	 * @return the URI of the namespace for this node, or an empty string if this is the default
	 */
	public String getElementNamespaceUri( Object o )
	{
		// Assumes an IOContext argument. Complex values that are not elements get null; simple
		// values get the empty namespace.
		if (((IOContext)o).getInstance() instanceof ComplexDataObject) {
			ComplexDataObject dObj = (ComplexDataObject) ((IOContext) o).getInstance();
			if(Utils.isElement(dObj)) return "";
			else return null;
		}
		return "";
	}

	
	/**
	 * Returns the name of the given element node.
	 * @param o the element node we want the name of
	 * @return the name of the given element node
	 */
	public String getElementName( Object o )
	{ 
		if (((IOContext)o).getInstance() instanceof ComplexDataObject) {
			ComplexDataObject dObj = (ComplexDataObject) ((IOContext) o).getInstance();
			return dObj.getName();
		}
		else
			return ((IOContext)o).getComponent().getName();
	}
	
	/**
	 * Returns the qualified name of the given element node.
	 * @param o the element node we want the qualified name of
	 * @return the qualified name of the given element node
	 */
	public String getElementQName( Object o )
	{
		return getElementName(o);
	}
	
	/**
	 * Returns the namespace URI of the given attribute node.
	 * @param o the node to get the attribute of
	 * @return the URI of the namespace of the attribute
	 */
	public String getAttributeNamespaceUri( Object o )
	{
		// Non-attribute nodes and non-IOContext objects get null.
		if(o instanceof IOContext) {
			if(Utils.isAttribute((IOContext)o))
				return "";
		}
		return null;
	}
  
	
	/**
	 * Returns the name of the given attribute node.
	 * @param o the attribute we want the name of
	 * @return the name of the given attribute
	 */
	public String getAttributeName( Object o )
	{
		return ((IOContext)o).getComponent().getName();
	}

	
	/**
	 * Returns the qualified name of the given attribute node.
	 * @param o the attribute we want the qualified name of
	 * @return the qualified name of the given attribute
	 */
	public String getAttributeQName( Object o )
	{
		return getAttributeName(o);
	}

		
	/**
	 * Reports whether a context node is the document node of the
	 * currently used data structure.
	 * @param o the node that should be checked for being the document node
	 * @return true if this node is the document node, or when it does not have a parent node
	 */
	public boolean isDocument( Object o )
	{
		// Only a raw ComplexDataObject can be a document; IOContext wrappers never are.
		if(o instanceof ComplexDataObject) {
			return ((ComplexDataObject)o).isRoot();
		}
		return false;
	}

	
	/**
	 * Reports whether the context node is an element
	 *             of the currently used data structure.
	 * @param o the node that should be checked for being an element
	 * @return true if this node is an element according to the gday structure
	 */
	public boolean isElement( Object o )
	{ 
		if(o instanceof IOContext) {
			IOContext ioc = (IOContext)o;
			if (ioc.getInstance() instanceof ComplexDataObject) {
				return Utils.isElement((ComplexDataObject)ioc.getInstance());
			}
			else if(ioc.getComponent()!=null) {
				// Element groups are climbed through until an ancestor declares this component's
				// name as an element.
				ComplexDataObject parent = ioc.getParent();
				while (parent != null && parent.getType().isElementGroup() && 
						!parent.containsElementDecl(ioc.getComponent().getName())) {
					parent = parent.getParent();
				}
				// Checked again because the loop also stops at a parent that is not an element
				// group.
				if(parent != null && parent.containsElementDecl(ioc.getComponent().getName()))
					return true;
			}
		}
		 return false;
	}
	
	/**
	 * Reports whether the context node is an attribute
	 *             of the currently used data structure.
	 * @param o the node that should be checked for being an attribute
	 * @return true if this node is an attribute according to the gday structure
	 */
	public boolean isAttribute( Object o )
	{
		if(o instanceof IOContext) {
			IOContext ioc = (IOContext)o;
			if (ioc.getInstance() instanceof ComplexDataObject) {
					return Utils.isAttribute(ioc);
			}
			else if(ioc.getComponent()!=null) {				
			     // A value with no parent is not an attribute.
			     if(ioc.getParent() != null && ioc.getParent().containsAttrDecl(ioc.getComponent().getName()))
			    	 return true;
			}
		 }
       return false;
	}
	
	public boolean isNamespace( Object o )
	{
	  return false;
	}
  
	
	/**
	 * Reports whether the context node is an comment
	 *             of the currently used data structure.
	 * @param o the node that should be checked for being an comment
	 * @return true if this node is an comment according to the gday structure
	 */
	public boolean isComment( Object o )
	{
	  return false;
	}
	
	/**
	 * Reports whether the context node is an text segment
	 * @param o the node that should be checked for being a text segment
	 * @return true if this node is an text.
	 */
	public boolean isText( Object o )
	{
		if(o instanceof List){
			List l = (List)o;
			// A text node is the list holding the IOContext of its simple element (see
			// getChildAxisIterator); the element itself is not text.
			return l.size()>0 && l.get(0) instanceof IOContext;
		}
		return false;
	}
	
	/**
	 * Reports whether the context node is an processing instruction
	 *             in the currently used data structure.
	 * @param o the node that should be checked for being an processing instruction
	 * @return true if this node is an comment according to the gday structure
	 */
	public boolean isProcessingInstruction( Object o )
	{
	  return false;
	}
	
	/**
	 * Returns the string-value of the given comment node.
	 * @param o the comment node to get the string value of
	 * @return the string-value of the given comment node
	 */
	public String getCommentStringValue( Object o )
	{
	    return "";
	}

	
	/**
	 * Returns the string-value of the data held in the given element node.
	 * @param o the node to get the string value of
	 * @return the string-value of the given node, created by concatenation
	 *         of all enclosed text nodes
	 */
	public String getElementStringValue( Object o )
	{
		// The string value comes from toString of the instance, not from joining child text nodes.
		return ((IOContext)o).getInstance().toString();
	}

	
	/**
	 * Returns the string-value of the given attribute node.
	 * @param o the node to get the string value of
	 * @return the string-value of the given attribute
	 */
	public String getAttributeStringValue( Object o )
	{
		return ((IOContext)o).getInstance().toString();
	}

	
	/**
	 * Returns the string-value of the given namespace node.
	 * @param o the node to get the string value of
	 * @return the string-value of the given namespace
	 */
	public String getNamespaceStringValue( Object o )
	{
		return "";
	}

	
	/**
	 * Returns the string-value of the given text node.
	 * @param o the node to get the string value of
	 * @return the string-value of the given text node
	 */
	public String getTextStringValue( Object o )
	{
		if(o instanceof IOContext) {
			IOContext ioc = (IOContext) o;
			if(ioc.getInstance() instanceof ComplexDataObject) {
				// Complex nodes give their content as text; null content would throw
				// NullPointerException.
				return ((ComplexDataObject) ioc.getInstance()).getContent().toString();
			}
			else
				return ioc.getInstance().toString();
		}
		else if(o instanceof List) {
			List l = (List) o;
			if(l.size()>0) {
				// As in isText, a list yields the text of its first element, or the empty string
				// when empty.
				return getTextStringValue(l.get(0));
			}
		}
		return "";
				 
	}
	
	/**
	 * Returns the namespace prefix for the given namespace.
	 * @param o the namespace to get the prefix of
	 * @return the namespace prefix for this namespace node
	 */
	public String getNamespacePrefix( Object o )
	{
		return "";
	}

	/**
	 * Returns a new XPath for the given expression.
	 * @param s the XPath expression as a string
	 * @return a new JaxenXPath for the given expression
	 */
	public XPath parseXPath( String s )
		throws SAXPathException
	{
		// New expressions get the same c24 functions and namespace through the JaxenXPath
		// constructor.
		return new JaxenXPath(s);
	}
}
