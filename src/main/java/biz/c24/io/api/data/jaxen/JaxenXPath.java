package biz.c24.io.api.data.jaxen;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPath;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.XPathStatement;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPathFunctionContext;

/**
 * The JaxenXPath class implements the IOXPath interface 
 * It is extended from the BaseXPath class.
 */

public class JaxenXPath extends BaseXPath implements IOXPath
{ 
	 /**
	  * Shared default logger; the deprecation warning below is logged once, when the class loads.
	  */
	 private static final Logger LOG = Utils.DEFAULT_LOG;
	/**
	 * Function context holding the supported functions 
	 */
	private static final SimpleFunctionContext FUNCTION_CONTEXT;	
	private static final SimpleNamespaceContext NAMESPACE_CONTEXT;

	static {
		if(LOG.isEnabledFor(Level.WARN)) {
			LOG.warn("Deprecated usage of jaxen, consider revising for an XPath 2.0 compliant implementation");
		}
		
		// Built on the standard XPath function context, so core functions stay available next to
		// the c24 ones.
		FUNCTION_CONTEXT = new XPathFunctionContext();

		// All four comparisons are registered under the same namespace URI that the c24 prefix is
		// bound to below.
		register(new DateTimeLessThanOperation());
		register(new DateTimeLessThanEqualOperation());
		register(new DateTimeGreaterThanOperation());
		register(new DateTimeGreaterThanEqualOperation());

		NAMESPACE_CONTEXT = new SimpleNamespaceContext();
		// The c24 prefix must map to the URI used in register, or calls like
		// c24:datetime-less-than will not resolve.
		NAMESPACE_CONTEXT.addNamespace("c24", "http://www.c24.biz/io/api/data/jaxen");
	}

	/**
	 * Registers a function under its own name(), so the name in each subclass is the name used in
	 * expressions.
	 */
	private static void register(ISO8601ComparisonOperation f) {
		FUNCTION_CONTEXT.registerFunction("http://www.c24.biz/io/api/data/jaxen", f.name(), f);
	}

	/**
	 * Creates a new JaxenXPath with the supplied expression
	 * @param expression the XPath expression
	 * @throws JaxenException if an error occurs
	 */
	public JaxenXPath( String expression ) throws JaxenException 
	{
		super( expression, Navigator.getInstance() );
		// Every instance shares the static function and namespace contexts, so registration
		// happens once for all.
		setFunctionContext(FUNCTION_CONTEXT);
		setNamespaceContext(NAMESPACE_CONTEXT);
	}
	
	/**
	 * Creates a new JaxenXPath with the supplied expression
	 * @param statement then XPathStatement
	 * @throws JaxenException if an error occurs
	 */
	public JaxenXPath( XPathStatement statement ) throws JaxenException
	{
		// Only the XPath text of the statement is used.
		super( statement.getXPath(), Navigator.getInstance() );
		setFunctionContext(FUNCTION_CONTEXT);
		setNamespaceContext(NAMESPACE_CONTEXT);
	}
	
	/**
	 * Returns the object from the document which the given XPath query matches
	 * @param o the Data Object containing the document
	 * @return the object from the document which the given XPath query matches
	 * @throws IOXPathException if the XPath query matches the document incorrectly
	 */
	public Object getObject(ComplexDataObject o) throws IOXPathException
	{
 		Object obj = null;
  		try {
 			// A matched IOContext wrapper is unwrapped to its instance, so callers get the data
 			// value, not the wrapper; null when nothing matches.
 			obj = selectSingleNode( o );
 			if(obj instanceof IOContext)
 				obj = ((IOContext)obj).getInstance();
 		}
 		catch( JaxenException j ) {
 			// Jaxen failures are rethrown as IOXPathException, keeping the original as the cause.
 			throw new IOXPathException( j.getMessage(), j );
 		}
		return obj;
	}
	
	
	/**
	 * Returns a list of objects from the document which the given XPath query matches
	 * @param o the Data Object containing the document
	 * @return a list of objects from the document which the given XPath query matches
	 * @throws IOXPathException if the XPath query matches the document
	 */
	@SuppressWarnings("unchecked")
	public List getList(ComplexDataObject o) throws IOXPathException
	{
		List list = null;
 		try {
 			list = selectNodes( o );
 		}
 		catch( JaxenException j ) {
 			throw new IOXPathException( j.getMessage(), j );
 		}
		return list;
	}

	/**
	 * Returns a list of objects which the given XPath query matches from a value of a component
	 * 
	 * @param o the value to evaluate against
	 * @param dc the DataComponent the value belongs to
	 * @return a list of objects which the given XPath query matches
	 * @throws IOXPathException if the XPath query matches the value incorrectly
	 */
	@SuppressWarnings("unchecked")
	public List getList(Object o, DataComponent dc) throws IOXPathException
	{
		List list = null;
 		try {
 			// The value and its component are wrapped as the context node.
 			list = selectNodes( new IOContext( null, o, dc ) );
 		}
 		catch( JaxenException j ) {
 			throw new IOXPathException( j.getMessage(), j );
 		}
		return list;
	}
	
	/**
	 * Finds whether the given XPath query returns true or false for the 
	 * document
	 * @param o the Data Object containing the document
	 * @return true or false, depending on how the XPath query matches
	 * @throws IOXPathException if the XPath query matches the document incorrectly
	 */
	public boolean getBoolean(ComplexDataObject o) throws IOXPathException
	{
		boolean result = false;
		try {
			 // Uses XPath boolean conversion, so an empty node-set yields false.
			 result = booleanValueOf(o);
		}
		catch( JaxenException j ) {
			throw new IOXPathException( j.getMessage(), j );
		}
		return result; 
	}
	
	/**
	 * Returns a Number object from the document which the given XPath query matches
	 * @param o the Data Object containing the document
	 * @return a Number object from the document which the given XPath query matches
	 * @throws IOXPathException if the XPath query matches the document incorrectly
	 */
	public Number getNumber(ComplexDataObject o) throws IOXPathException
	{
		Number number = null;
		try {
			// Uses XPath number conversion; a non-numeric result yields NaN rather than an
			// exception.
			number = numberValueOf(o);
		}
		catch ( JaxenException j ) {
			throw new IOXPathException( j.getMessage(), j );
		}
		return number;
	}
	
	/**
	 * Returns a string from the document which the given XPath query matches
	 * @param o the Data Object containing the document
	 * @return a string from the document which the given XPath query matches
	 * @throws IOXPathException if the XPath query matches the document incorrectly
	 */
	public String getString(ComplexDataObject o) throws IOXPathException
	{
		String str = "";
		try {
			// Uses XPath string conversion; an empty node-set yields the empty string.
			str = stringValueOf(o);
		}
		catch ( JaxenException j ) {
			throw new IOXPathException( j.getMessage(), j );
		}
		return str;
	}
	
 }
