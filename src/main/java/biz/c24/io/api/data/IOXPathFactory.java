/*
 * Builds an IOXPath for an expression by loading an implementation class through reflection. Both
 * getInstance overloads choose the class name the same way: the first system property, then the
 * second, then the bundled Saxon-based class. Each then calls that class's constructor taking
 * either an XPathStatement or a String. Every reflective failure is rethrown as the checked
 * IOXPathException, and getInstanceSafe turns that into an Error for callers that cannot declare
 * checked exceptions.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates instances of IOXPath, using the implementation configured by the value of
 * the biz.c24.io.api.data.XPathImplementation or io.xpath.impl system property.
 */
public class IOXPathFactory {

    /**
     * The implementation class must declare a constructor with exactly one XPathStatement
     * parameter; without one, the NoSuchMethodException branch below reports it.
     */
    public static IOXPath getInstance(XPathStatement xps) throws IOXPathException {
        String implementation = null;
        try{
            implementation = Utils.stringSystemProperty("biz.c24.io.api.data.XPathImplementation", null);
            if(implementation == null)
            	implementation = Utils.stringSystemProperty("io.xpath.impl", null);
            if(implementation == null)
                implementation = "biz.c24.io.api.data.saxon.SaxonXPath";
			Class c = Class.forName(implementation);
            // getDeclaredConstructor finds a constructor at any access level, but newInstance
            // still enforces access, so a non-public one ends in IllegalAccessException.
            Constructor constructor = c.getDeclaredConstructor(new Class[]{XPathStatement.class});
            return (IOXPath) constructor.newInstance(new Object[]{xps});
        }
        catch(InvocationTargetException nsie)
        {
            // InvocationTargetException wraps whatever the implementation's constructor threw, for
            // example a failure to parse the expression. Its message is preferred; otherwise a
            // text naming the implementation class is used.
            throw new IOXPathException(
                    (nsie.getCause() != null && nsie.getCause().getMessage() != null) ? nsie.getCause().getMessage() :
                    "Invalid XPath '"+implementation+"'", nsie);
        }
        catch (NoSuchMethodException nsme)
        {
            throw new IOXPathException("Error loading XPath implementation "
                        + xps.getXPath(),
                        nsme);
        }
            catch (IllegalAccessException iae)
            {
                throw new IOXPathException("Error loading XPath implementation "
                                          + xps.getXPath(),
                                          iae);
            }
        catch (ClassNotFoundException cnfe)
        {
            throw new IOXPathException("Error loading XPath implementation "
                                      + xps.getXPath(),
                                      cnfe);
        }
        catch (InstantiationException iae)
        {
            throw new IOXPathException("Error loading XPath implementation "
                                      + xps.getXPath(),
                                      iae);
        }
    }

	/**
	 * Helper method that wraps the checked exception thrown by
	 * {@link #getInstance(String)} in an error.
	 */
	public static IOXPath getInstanceSafe(String xpath)
	{
		try
		{
			// Delegates to the String overload, so the same property lookup and fallback apply.
			return getInstance(xpath);
		}
		catch (IOXPathException e)
		{
			// InstantiationError is unchecked, so callers need no throws clause. Its message
			// carries the expression and the original message, but the IOXPathException is not
			// attached as its cause.
			throw new InstantiationError("Error on XPath instantiation '"+xpath+"':"+e.getMessage());
		}
	}
	
    public static IOXPath getInstance(String xpath) throws IOXPathException {
        String implementation = null;
        try{
        	implementation = Utils.stringSystemProperty("biz.c24.io.api.data.XPathImplementation", null);
            if(implementation == null)
            	implementation = Utils.stringSystemProperty("io.xpath.impl", null);
            if(implementation == null)
                implementation = "biz.c24.io.api.data.saxon.SaxonXPath";
			Class c = Class.forName(implementation);
            // Here the implementation needs a constructor taking a single String, which receives
            // the raw expression text.
            Constructor constructor = c.getDeclaredConstructor(new Class[]{String.class});
            return (IOXPath) constructor.newInstance(new Object[]{xpath});
        }
        catch(InvocationTargetException nsie)
        {
        	// Throwable.getCause only exists from Java 1.4, so older runtimes get the generic
        	// message quoting the expression instead.
        	if(Utils.isJavaVersionAtLeast(1.4f)){
        		throw new IOXPathException(
        				(nsie.getCause() != null && nsie.getCause().getMessage() != null) ? nsie.getCause().getMessage() :
                        	"Invalid XPath '"+xpath+"'", nsie);
        	} else {
                throw new IOXPathException("Invalid XPath '"+xpath+"'", nsie);
            }
        }
        catch (NoSuchMethodException nsme)
        {
            throw new IOXPathException("Error loading XPath implementation "
                        + xpath,
                        nsme);
        }
            catch (IllegalAccessException iae)
            {
                throw new IOXPathException("Error loading XPath implementation "
                                          + xpath,
                                          iae);
            }
        catch (ClassNotFoundException cnfe)
        {
            throw new IOXPathException("Error loading XPath implementation "
                                      + xpath,
                                      cnfe);
        }
        catch (InstantiationException iae)
        {
            throw new IOXPathException("Error loading XPath implementation "
                                      + xpath,
                                      iae);
        }
    }
}
