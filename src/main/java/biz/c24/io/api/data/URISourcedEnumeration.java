package biz.c24.io.api.data;

import biz.c24.io.api.EnumerationUtils;
import biz.c24.io.api.Factory;
import biz.c24.io.api.FactoryException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.presentation.Source;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Enumeration definition populated by loading from a URI.
 *
 */
public class URISourcedEnumeration extends SourcedEnumeration {

	private URI uri;
	
	/**
	 * Constructor of a dynamically sourced enumeration
	 * @param rootClassName the class name of the element that the enumeration is sourced from
	 * @param source the Source to use
	 * @param xpath the xpath within the root class from which to construct the enumeration
	 * @param trim boolean value indicating whether or not to trim element content into enumeration key and value.
	 * @param loader The class loader to use to load the root class 
	 * @param uri The URI to load the enumeration from
	 */
	public URISourcedEnumeration(String rootClassName, Source source, XPathStatement xpath, boolean trim, ClassLoader loader, URI uri){
		super(rootClassName,source,xpath,trim,loader);
		// The URI is required up front, so createEnumeration never has to deal with a null URI.
		if (uri == null)
			throw new NullPointerException();
		this.uri = uri;
	}
	
	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.SourcedEnumeration#createEnumeration()
	 */
	Enumeration createEnumeration() throws FactoryException {
		InputStream stream = null;
		try {
			// The stream is assigned inside the call so the finally block can close it even if
			// setInputStream or loading throws.
			getSource().setInputStream(stream = uri.toURL().openStream(), uri);
			// The root element class is resolved through the configured class loader, and the
			// whole document is loaded before the XPath picks the entries.
			ComplexDataObject obj = Factory.loadFromSource(Utils.deriveElement(getRootClassName(), getClassLoader()), getSource());
			return EnumerationUtils.createEnumeration(obj, getXPath(), null, null, isTrim());
		} catch (IOXPathException e) {
			throw new FactoryException("Error loading enumeration from URI", e);
		} catch (IOException e){
			throw new FactoryException("Error loading enuneration from URI", e);
		}
		finally {
			// A failure on close replaces any exception already thrown from the try block.
			if (stream != null){
				try {
					stream.close();
				} catch (IOException ioe){
					throw new FactoryException("Error closing stream", ioe);
				}
			}
		}


	}
	
	/**
	 * Get the URI which the enumeration was loaded from
	 * @return The URI the enumeration was loaded from
	 */
	public URI getUri(){
		return this.uri;
	}
	
	public String getErrorCode()
	{
		return null;
	}
}
