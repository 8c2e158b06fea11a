package biz.c24.io.api.transform;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.TextualSink;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Abstract base for transform functions. Each functionX has a matching static parametersX that
 * returns one display name per argument, in argument order, so a change to a function's arguments
 * needs the same change in its parametersX. Functions that change a data object return that same
 * object, and a null object is passed through as null.
 */
public abstract class Map {

    public static String[] parametersPutClientProperty()
    {
        return new String[] {"Object", "Key", "Value"};
    }

    /**
    Put a client property object under the key provided.
    @param param1 The destination data object
    @param param2 Key
    @param param3 Object
    @return The data object instance

    */
    public ComplexDataObject functionPutClientProperty( ComplexDataObject param1, Object param2, Object param3 ) 
    {
        // A null target skips the update without an error, and null is returned. Every debug entry
        // is built only after the isEnabledFor check, so no log arguments are formatted while
        // DEBUG is off.
        if (param1 != null) param1.putClientProperty(param2, param3);
        if (getLog().isEnabledFor(Level.DEBUG)) 
           getLog().debug(createLogEntry("PUTCLIENTPROPERTY", param1, param1, param2, param3));
        return param1;
    }

    public static String[] parametersPutJvmProperty()
    {
        return new String[] {"Object", "Key", "Value"};
    }

    /**
    Utility function for putting a key-value pair into the JVM system properties.
    @param param1 A data object instance
    @param param2 A key
    @param param3 A value
    @return The data object instance

    */
    public ComplexDataObject functionPutJvmProperty( ComplexDataObject param1, String param2, String param3) 
    {
       // This changes a JVM-wide property, which every thread and transform in the process then
       // sees. System.setProperty throws NullPointerException for a null key or value and
       // IllegalArgumentException for an empty key. It runs even when param1 is null.
       System.setProperty(param2, param3);
       if (getLog().isEnabledFor(Level.DEBUG)) 
           getLog().debug(createLogEntry("PUTJVMPROPERTY", param1, param1, param2, param3));
       return param1;
    }

    public static String[] parametersPutTransformProperty()
    {
        return new String[] {"Object", "Key", "Value"};
    }

    /**
    Utility function for putting a key-value pair into the transform HashMap property list.
    @param param1 A data object instance
    @param param2 A key
    @param param3 A value
    @return The data object instance

    */
    public ComplexDataObject functionPutTransformProperty( ComplexDataObject param1, Object param2, Object param3 ) 
    {
       getProperties().put(param2, param3);
       if (getLog().isEnabledFor(Level.DEBUG)) 
           getLog().debug(createLogEntry("PUTTRANSFORMPROPERTY", param1, param1, param2, param3));
       return param1;
    }

    public static String[] parametersSetSchemaLocation()
    {
        return new String[] {"Object", "Location"};
    }

    /**
    Helper function to set the schemaLocation property

    @param param1 The destination data object
    @param param2 The value to set <b>schemaLocation</b> to.
    @return The data object instance

    */
    public ComplexDataObject functionSetSchemaLocation( ComplexDataObject param1, String param2 )
    {
        // This is stored as an ordinary client property under a fixed key, so
        // functionGetClientProperty with "schemaLocation" reads it back and
        // functionRemoveClientProperty clears it. The same holds for the other fixed-key setters
        // below.
        if (param1 != null) param1.putClientProperty("schemaLocation", param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("SETSCHEMALOCATION", param1, param1, param2));
        return param1;
    } 
    
    public static String[] parametersSetNoNamespaceSchemaLocation()
    {
        return new String[] {"Object", "Value"};
    }

    /**
    Helper function to set the noNamespaceSchemaLocation property

    @param param1 The destination data object
    @param param2 The value to set <b>noNamespaceSchemaLocation</b> to.
    @return The data object instance

    */
    public ComplexDataObject functionSetNoNamespaceSchemaLocation( ComplexDataObject param1, String param2 )
    {
        if (param1 != null) param1.putClientProperty("noNamespaceSchemaLocation", param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("SETNONAMESPACESCHEMALOCATION", param1, param1, param2));
        return param1;
    }

    public static String[] parametersSetDocTypeName()
    {
        return new String[] {"Object", "Value"};
    }

    /**
    Helper function to set the DOCTYPE name clientProperty

    @param param1 The destination data object
    @param param2 The value to set <b>DOCTYPE.name</b> to.
    @return The data object instance

    */
    public ComplexDataObject functionSetDocTypeName( ComplexDataObject param1, String param2 )
    {
        if (param1 != null) param1.putClientProperty("DOCTYPE.name", param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("SETDOCTYPENAME", param1, param1, param2));
        return param1;
    }
    
    public static String[] parametersSetDocTypePublicId()
    {
        return new String[] {"Object", "Value"};
    }

    /**
    Helper function to set the DOCTYPE publicId clientProperty

    @param param1 The destination data object
    @param param2 The value to set <b>DOCTYPE.publicId</b> to.
    @return The data object instance

    */
    public ComplexDataObject functionSetDocTypePublicId( ComplexDataObject param1, String param2 )
    {
        if (param1 != null) param1.putClientProperty("DOCTYPE.publicId", param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("SETDOCTYPEPUBLICID", param1, param1, param2));
        return param1;
    }

    public static String[] parametersSetDocTypeSystemId()
    {
        return new String[] {"Object", "Value"};
    }

    /**
    Helper function to set the DOCTYPE systemId clientProperty

    @param param1 The destination data object
    @param param2 The value to set <b>DOCTYPE.systemId</b> to.
    @return The data object instance

    */
    public ComplexDataObject functionSetDocTypeSystemId( ComplexDataObject param1, String param2 )
    {
        if (param1 != null) param1.putClientProperty("DOCTYPE.systemId", param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("SETDOCTYPESYSTEMID", param1, param1, param2));
        return param1;
    }

    public static String[] parametersGetClientProperty()
    {
        return new String[] {"Object", "Key"};
    }

    /**
    Get a client property object using the key provided.
    @param param1 Target object
    @param param2 Key
    @return The client property associated with the provided key or null if no such property exists.

    */
    public Object functionGetClientProperty( ComplexDataObject param1, Object param2 )
    {
        Object ret = null;
        if ( param1 != null ) ret = param1.getClientProperty( param2 );
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("GETCLIENTPROPERTY", ret, param1, param2));
        return ret;
    }

    public static String[] parametersGetJvmProperty()
    {
        return new String[] {"Key"};
    }

    /**
    Utility function for getting a value from the JVM system properties.
    @param param1 A key
    @return The value if it exists or null etc.

    */
    public String functionGetJvmProperty( String param1 )
    {
        String ret = System.getProperty(param1);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("GETJVMPROPERTY", ret, param1));
        return ret;
    }

    public static String[] parametersGetTransformProperty()
    {
        return new String[] {"Key"};
    }

    /**
    Utility function for getting a value from the transform HashMap property list.
    @param param1 A key
    @return The value if it exists or null etc.

    */
    public Object functionGetTransformProperty( Object param1, biz.c24.io.api.data.DataType type)
    {
       Object ret = getProperties().get(param1);
       if (getLog().isEnabledFor(Level.DEBUG)) 
           getLog().debug(createLogEntry("GETTRANSFORMPROPERTY", ret, param1));
       return ret;
    }

    public static String[] parametersRemoveClientProperty()
    {
        return new String[] {"Object", "Key"};
    }

    /**
    Remove a client property object using the key provided.
    @param param1 Target object
    @param param2 Key
    @return The modified data object instance

    */
    public ComplexDataObject functionRemoveClientProperty( ComplexDataObject param1, Object param2 )
    {
        if (param1 != null) param1.removeClientProperty(param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("REMOVECLIENTPROPERTY", param1, param1, param2));
        return param1;
    }

    /**
    Get all the keys for the client properties added.
    @param param1 Target object
    @return Array of keys, or null if there are none

    */
    public Object[] functionGetClientPropertyKeys( ComplexDataObject param1 )
    {
        Object[] ret = null;
        if (param1 != null) 
        {
            List l = new ArrayList();
            Iterator it = param1.clientPropertyKeysIterator();
            while (it.hasNext())
                l.add(it.next());

            // When there are no keys, null is returned rather than an empty array, so callers must
            // check for null.
            if (!l.isEmpty())
                ret = l.toArray();
        }

        if (getLog().isEnabledFor(Level.DEBUG)) 
           getLog().debug(createLogEntry("GETCLIENTPROPERTYKEYS", ret, param1 ));
        return ret;
    }

    public static String[] parametersPutPi()
    {
        return new String[] {"Object", "Key", "Value"};
    }

    /**
    Add a processing instruction to the data object.

    @param param1 The destination data object
    @param param2 The target of the processing instruction
    @param param3 The data of the processing instruction
    @return The data object instance
    */
    public ComplexDataObject functionPutPi( ComplexDataObject param1, String param2, String param3 )
    {
        if (param1 != null) param1.putProcessingInstruction(param2, param3);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("PUTPI", param1, param1, param2, param3));
        return param1;
    }

    public static String[] parametersGetPi()
    {
        return new String[] {"Object", "Key"};
    }

    /**
    Get the processing instruction that matches the target provided from the data object.

    @param param1 The destination data object
    @param param2 The target of the instruction
    @return The String value of the data associated with the instruction
    */
    public String functionGetPi( ComplexDataObject param1, String param2 )
    {
        String ret = null;
        if (param1 != null) ret = param1.getProcessingInstruction(param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("GETPI", ret, param1, param2));
        return ret;
    }
   
    public static String[] parametersRemovePi()
    {
        return new String[] {"Object", "Key"};
    }

    /**
    Remove the processing instruction that matches the key provided.

    @param param1 The destination data object
    @param param2 The processing instruction target
    @return The data object instance
    */
    public ComplexDataObject functionRemovePi( ComplexDataObject param1, String param2 )
    {
        if (param1 != null) param1.removeProcessingInstruction(param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("REMOVEPI", param1, param1, param2));
        return param1;
    }

    /**
    Get the keys for the processing instructions set in the data object.

    @param param1 The destination data object
    @return An array of keys
    */
    public String[] functionGetPiKeys( ComplexDataObject param1 )
    {
        String[] ret = null;
        if (param1 != null) 
        {
            List l = new ArrayList();
            Iterator it = param1.processingInstructionTargetsIterator();
            while (it.hasNext())
                l.add(it.next());

            // Convert list to Strings
            if (!l.isEmpty())
                ret = (String[])l.toArray(new String[l.size()]);
        }

        if (getLog().isEnabledFor(Level.DEBUG)) 
           getLog().debug(createLogEntry("GETPIKEYS", ret, param1 ));
        return ret;
    }

    public static String[] parametersAddNs()
    {
        return new String[] {"Object", "Prefix", "URI"};
    }

    /**
    Add a namespace mapping of the uri and prefix to the data object.

    @param param1 The destination data object
    @param param2 The prefix
    @param param3 The namespace uri
    @return The data object instance

    */
    public ComplexDataObject functionAddNs( ComplexDataObject param1, String param2, String param3 )
    {

        // The NamespaceMapping constructor takes the URI first and the prefix second, which is the
        // reverse of this method's argument order. Swapping them would map the prefix as the URI.
        if (param1 != null) param1.addNamespaceMapping(new NamespaceMapping(notNullStringValue(param3), notNullStringValue(param2)));
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("ADDNS", param1, param1, param2, param3));
        return param1;
    }

    public static String[] parametersRemoveNsPrefix()
    {
        return new String[] {"Object", "Prefix"};
    }

    /**
    Removes the namespace prefix and uri from the data object. 

    @param param1 The destination data object
    @param param2 The prefix
    @return The data object instance

    */
    public ComplexDataObject functionRemoveNsPrefix( ComplexDataObject param1, String param2 )
    {
        if (param1 != null) param1.removeNamespaceMapping(param1.getNamespaceMappingForPrefix(notNullStringValue(param2), true));
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("REMOVENSPREFIX", param1, param1, param2));
        return param1;
    }

    public static String[] parametersRemoveNsUri()
    {
        return new String[] {"Object", "URI"};
    }

    /**
    Removes the uri from the data object. 

    @param param1 The destination data object
    @param param2 The namespace uri
    @return The data object instance

    */
    public ComplexDataObject functionRemoveNsUri( ComplexDataObject param1, String param2 )
    {
        if (param1 != null) param1.removeNamespaceMapping(param1.getNamespaceMappingForUri(notNullStringValue(param2), true));
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("REMOVENSURI", param1, param1, param2));
        return param1;
    }

    public static String[] parametersGetNsUri()
    {
        return new String[] {"Object", "Prefix"};
    }

    /**
    Get the uri that has been mapped to the prefix passed as input.

    @param param1 The destination data object
    @param param2 The prefix
    @return The namespace uri
    */
    public String functionGetNsUri( ComplexDataObject param1, String param2 )
    {
        String ret = null;
        if (param1 != null) 
        {
            NamespaceMapping ns = param1.getNamespaceMappingForPrefix(notNullStringValue(param2), true);
            if (ns != null) ret = ns.getUri();
        }
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("GETNSURI", ret, param1, param2));

        return ret;
    }

    public static String[] parametersGetNsPrefix()
    {
        return new String[] {"Object", "URI"};
    }

    /**
    Get the prefix that has been mapped to the uri passed as input.

    @param param1 The destination data object
    @param param2 The uri
    @return The namespace prefix
    */
    public String functionGetNsPrefix( ComplexDataObject param1, String param2 )
    {
        String ret = null;
        if (param1 != null) 
        {
            NamespaceMapping ns = param1.getNamespaceMappingForUri(notNullStringValue(param2), true);
            if (ns != null) ret = ns.getPrefix();
        }
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("GETNSPREFIX", ret, param1, param2));

        return ret;
    }

    /**
    Get the prefixes that have been mapped to the data object.

    @param param1 The destination data object
    @return An array of prefixes
    */
    public String[] functionGetNsPrefixes( ComplexDataObject param1 )
    {
        String[] ret = null;
        if (param1 != null) 
        {
            NamespaceMapping[] ns = param1.getNamespaceMappings();
            // Both a null array and an empty array produce null, not an empty array.
            if (ns != null && ns.length > 0)
            {
                // functionGetNsUris reads the same getNamespaceMappings array, so index i in the
                // two results describes the same mapping as long as the mappings are not changed
                // between the calls.
                ret = new String[ns.length];
                for (int i = 0; i < ns.length; i++)
                    ret[i] = nullStringValue(ns[i].getPrefix());
            }
        }
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("GETNSPREFIXES", ret, param1));

        return ret;
    }
    
    /**
    Get the namespace URIs mapped to the data object.

    @param param1 Input object
    @return URIs mapped against the target data object
    */
    public String[] functionGetNsUris( ComplexDataObject param1 )
    {
        String[] ret = null;
        if (param1 != null) 
        {
            NamespaceMapping[] ns = param1.getNamespaceMappings();
            if (ns != null && ns.length > 0)
            {
                ret = new String[ns.length];
                for (int i = 0; i < ns.length; i++)
                    ret[i] = nullStringValue(ns[i].getUri());
            }
        }
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("GETNSURIS", ret, param1));

        return ret;
    }

    /**
    Get the data object that is the parent of the input object at the level requested.

    @param param1 The destination data object
    @param param2 The number of levels to traverse
    @return The ancestor data object
    */
    public ComplexDataObject functionAncestor( ComplexDataObject param1, Integer param2 )
    {
        // Walks up one parent per step and stops early at the root. A count of 2 gives the
        // grandparent, and a count larger than the depth gives null. A resolved count of zero or
        // less never enters the loop and returns param1 itself.
        ComplexDataObject ret = param1;
        int max = notNullIntValue(param2);
        for (int i = 0; i < max && ret != null; i++)
           ret = ret.getParent();

        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("ANCESTOR", ret, param1, param2));

        return ret;
    }

    public static String[] parametersAddComment()
    {
        return new String[] {"Object", "Comment"};
    }

    /**
    Adds a comment to the data object.

    @param param1 Input object
    @param param2 The comment to add.
    @return Object passed as input
    */
    public ComplexDataObject functionAddComment( ComplexDataObject param1, String param2)
    {
        // A null comment is ignored rather than added.
        if (param1 != null && param2 != null)
            param1.addComment(param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
           getLog().debug(createLogEntry("ADDCOMMENT", param1, param1,param2 ));
        return param1;
    }

    public static String[] parametersRemoveComment()
    {
        return new String[] {"Object", "Comment"};
    }

    /**
    Removes a comment from the data object.

    @param param1 Input object
    @param param2 The comment to remove.
    @return Object passed as input
    */
    public ComplexDataObject functionRemoveComment( ComplexDataObject param1, String param2)
    {
        if (param1 != null && param2 != null)
            param1.removeComment(param2);
        if (getLog().isEnabledFor(Level.DEBUG)) 
           getLog().debug(createLogEntry("REMOVECOMMENT", param1, param1, param2 ));
        return param1;
    }

    /**
    Retrieves all comments set.

    @param param1 Input object
    @return The comments in an array.
    */
    public String[] functionGetComments( ComplexDataObject param1)
    {
        String[] ret = null;
        if (param1 != null)
        {
            // Unlike the key getters above, this returns an empty array, not null, when the object
            // has no comments.
            ret = new String[param1.getCommentCount()];
            for (int i = 0; i < ret.length; i++)
                ret[i] = param1.getComment(i);
        }

        if (getLog().isEnabledFor(Level.DEBUG)) 
           getLog().debug(createLogEntry("GETCOMMENTS", ret, param1 ));
        return ret;
    }

    /**
    Dynamically creates the object specified by datatype by parsing the input string.

    @param param1 The string to parse
    @param param2 The type to create
    @return The (hopefully) populated object
    */
    public Object functionFromString( String param1, biz.c24.io.api.data.DataType param2)
    {
        Object ret = null;
        try
        {
            if (param1 != null)
            {
                // Simple types parse the string directly. Every other type is read through the
                // source of its model.
                if (param2 instanceof biz.c24.io.api.data.SimpleDataType)
                   ret = ((SimpleDataType)param2).parseObject(param1);
                else
                {
                   Source src = ((ComplexDataType)param2).getModel().source();
                   // Raised as IOException so it takes the same path as a read failure: a WARN
                   // entry is logged and null is returned. Other exception types are not caught
                   // here.
                   if (src == null) throw new IOException ("No source found for type '" + param2.getName() + "'");
                   src.setReader(new StringReader(param1));
                   ret = src.readObject(param2.getNullDefiningElementDecl());
                }
            }
        }
        catch (IOException x)
        {
            if (getLog().isEnabledFor(Level.WARN))
                getLog().warn(new LogEntry("FROMSTRING - exception: " + x.getMessage()));
        }
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("FROMSTRING", ret, param1));
        return ret;
    }

    /**
    Returns the string representation of the data object. 

    @param param1 The object to get the string representation from.
    @return String
    */
    public String functionToString( Object param1 )
    {
        String ret = null;
        // The textual-sink test comes first, so an object whose model has a textual sink is always
        // formatted, even when it has no elements or attributes.
        if (param1 instanceof ComplexDataObject && ((ComplexDataObject)param1).getModel().sink() instanceof TextualSink) {
            ret = Utils.formatObjectContent(((ComplexDataObject)param1).getDefiningElementDecl(), param1, false);
        } else if (param1 instanceof ComplexDataObject && ((ComplexDataObject)param1).getTotalElementCount() == 0 && ((ComplexDataObject)param1).getTotalAttrCount() == 0) {
            
            // This branch covers objects with no elements and no attributes. It returns the simple
            // content, or else the mixed content joined in order, and in both cases it returns
            // directly, so no TOSTRING debug entry is written. If neither kind of content is
            // present, ret stays null.
            ComplexDataObject complexObject = ((ComplexDataObject)param1);
            // Return content
            if(null != complexObject.getContent()) {
                return complexObject.getContent().toString();
            } else if (complexObject.getMixedContentCount() > 0) {
                StringBuffer sb = new StringBuffer();
                for(int i = 0; i < complexObject.getMixedContentCount(); i++) {
                    sb.append(complexObject.getMixedContent(i));
                }
                return sb.toString();
            }
        } else if (param1 != null) {
            // Any non-null value that is not handled above, including a ComplexDataObject that has
            // elements or attributes, uses its own toString.
            ret = param1.toString();
        }
            
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("TOSTRING", ret, param1));
        return ret;
    }

    public static String[] parametersDateFromString()
    {
        return new String[] {"String", "Pattern"};
    }

    /**
    Returns a date created by parsing the string using the pattern given.

    @param param1 The date in string format
    @param param2 The pattern of the date
    @return java.util.Date
    */
    public Date functionDateFromString( String param1, String param2)
    {
        Date ret = null;
        try
        {
           if (param1 != null) 
           {
	        // A new SimpleDateFormat is built on every call because instances are not thread-safe.
	        // The pattern must be non-null when param1 is non-null, since the constructor rejects
	        // null, and an invalid pattern throws IllegalArgumentException, which is not caught
	        // here. Parsing is lenient, so with "MM" a month of 13 rolls over into January of the
	        // following year. Text after the matched part is ignored.
	        SimpleDateFormat f = new SimpleDateFormat( param2 );
                ret = f.parse( param1 );
           }
        }
        catch (java.text.ParseException x)
        {
            if (getLog().isEnabledFor(Level.WARN))
                getLog().warn(new LogEntry("DATEFROMSTRING - exception: " + x.getMessage()));
        }

        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("DATEFROMSTRING", ret, param1, param2));
        return ret;
    }

    public static String[] parametersDateToString()
    {
        return new String[] {"Date", "Pattern"};
    }

    /**
    Returns a string representing the date in the pattern given. If the a pattern is not
    specified, the default format will be used utilising DateFormat.getInstance().
    See SimpleDateFormat for the format of a date pattern.
    @param param1 The date object
    @param param2 The pattern
    @return String the string representation of the date object passed in.
    */
    public String functionDateToString( java.util.Date param1, String param2 )
    {
        DateFormat format = null;
        // A null pattern falls back to DateFormat.getInstance(), which is a SHORT date and time
        // style in the default locale and time zone.
        if (param2 == null)
	    format = DateFormat.getInstance();
        else format = new java.text.SimpleDateFormat(param2);

	String ret = param1 == null ? null : nullStringValue(format.format( param1 ));
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("DATETOSTRING", ret, param1, param2));

	return ret;	
    }
    
    public static String[] parametersDateToStringTZ()
    {
        return new String[] {"Date", "Pattern", "TimeZoneID"};
    }

    /**
    Returns a string representing the date in the pattern and timezone given. If a pattern is not
    specified, the default format will be used utilising DateFormat.getInstance().
    See SimpleDateFormat for the format of a date pattern. If timezone is not specified, the
    local timezone is utilised as the default.
    
    See TimeZone.getAvailableIDs() for a list of valid IDs that may be utilised as timezones.
    @param param1 The date object
    @param param2 The pattern
    @param param3 The timezone ID
    @return String the string representation of the date object passed in, based on the specified timezone.
    */
    public String functionDateToStringTZ( java.util.Date param1, String param2, String param3 )
    {
        DateFormat format = null;
        if (param2 == null)
            format = DateFormat.getInstance();
        else format = new java.text.SimpleDateFormat(param2);

        if( param3 != null ) {
            // TimeZone.getTimeZone does not fail on an unknown ID. It returns GMT, so a misspelled
            // ID formats the date in GMT without any warning.
            java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone(param3);
            if( timeZone != null ) {
                format.setTimeZone(timeZone);
            }
        }
        
        // A null date returns null, even though the formatter has already been built.
        String ret = param1 == null ? null : nullStringValue(format.format( param1 ));
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("DATETOSTRINGTZ", ret, param1, param2, param3));

        return ret; 
    }

    /**
    Tests for the null value.

    @param param1 A (possibly null) object
    @return boolean true if the object is not null.
    */
    public Boolean functionExists( Object param1 ) 
    {
        Boolean ret = Utils.valueOf(param1 != null);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("EXISTS", ret, param1));
        return ret;
    }

    /**
    Tests for the null value.

    @param param1 A (possibly null) object
    @return boolean true if the object is null.
    */
    public Boolean functionNotExists( Object param1 ) 
    {
        Boolean ret = Utils.valueOf(param1 == null);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("NOTEXISTS", ret, param1));
        return ret;
    }
    
    /**
    Tests two objects for equality. Numbers are compared by their double values.

    @param param1 The first object
    @param param2 The second object
    @return boolean true if both are numbers of equal value or Utils.equals(param1, param2) returns true
    */
    public Boolean functionEquals( Object param1, Object param2 ) 
    {
        Boolean ret = null;
        // Numbers are compared by their double values, so Integer 1 equals Double 1.0. Longs above
        // 2^53 can collide: 9007199254740993L and 9007199254740992L both become 9007199254740992.0
        // and are reported equal. Two NaN values are never equal under this test.
        if (param1 instanceof Number && param2 instanceof Number)
          ret = Utils.valueOf(((Number)param1).doubleValue() == ((Number)param2).doubleValue() );
        else ret = Utils.valueOf( Utils.equals(param1, param2));
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("EQUALS", ret, param1, param2));
        return ret;
    }

    /**
    Tests two objects for equality.

    @param param1 The first object
    @param param2 The second object
    @return boolean true if they are the different
    */
    public Boolean functionNotEquals( Object param1, Object param2 ) 
    {
        Boolean ret;
        // This mirrors functionEquals. Because it compares doubles, two NaN values count as
        // different.
        if (param1 instanceof Number && param2 instanceof Number)
          ret = Utils.valueOf(((Number)param1).doubleValue() != ((Number)param2).doubleValue() );
        else ret = Utils.valueOf( !Utils.equals(param1, param2) );
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("NOTEQUALS", ret, param1, param2));
        return ret; 
    }

    /**
    Compares two objects.

    @param param1 The first object
    @param param2 The second object
    @return the result of compareTo if both objects are Comparable, otherwise 1 if param2 is null,
    -1 if param1 is null and 0 in any other case.
    */
    public Integer functionCompare( Object param1, Object param2 ) 
    {
        Integer ret;
        // null is never an instance of Comparable, so nulls fall through to the checks below. The
        // param2 check comes first, so comparing null with null gives 1, not 0. Two Comparables of
        // unrelated types can throw ClassCastException from compareTo.
        if (param1 instanceof Comparable && param2 instanceof Comparable)
          ret = new Integer(((Comparable)param1).compareTo(param2));
        else if(param2 == null) ret = new Integer(1);
        else if(param1 == null) ret = new Integer(-1);
        else ret = new Integer(0);
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("COMPARE", ret, param1, param2));
        return ret;
    }
    
    /**
    Negates a boolean value.

    @param param1 A Boolean
    @return boolean The logically opposite result.
    */
    public Boolean functionNot( Boolean param1 ) 
    {
        Boolean ret = Utils.valueOf( !notNullBooleanValue(param1));
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("NOT", ret, param1));
        return ret; 
    }

}
