package biz.c24.io.api.presentation;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Default XML parser implementation.
 *
 * <p>
 * Parses XML documents with a SAX {@link XMLReader} and builds the data objects
 * through a wrapped {@link SAXSource}. The parser features used for validation
 * and entity handling can be configured on this source.
 * </p>
 */
public class XMLSource extends Source {

    public static final String DEFAULT_LOG_NAME = "biz.c24.io.api.presentation.xml";

    private static final String FEATURE_ID_NAMESPACES =
        "http://xml.org/sax/features/namespaces";
    private static final String FEATURE_ID_NAMESPACE_PREFIXES =
        "http://xml.org/sax/features/namespace-prefixes";
    private static final String FEATURE_ID_VALIDATION =
        "http://xml.org/sax/features/validation";
    private static final String FEATURE_ID_SCHEMA_VALIDATION =
        "http://apache.org/xml/features/validation/schema";
    private static final String FEATURE_ID_SCHEMA_FULL_CHECKING =
        "http://apache.org/xml/features/validation/schema-full-checking";
    private static final String FEATURE_ID_DYNAMIC_VALIDATION =
        "http://apache.org/xml/features/validation/dynamic";
    private static final String FEATURE_ID_EXTERNAL_GENERAL_ENTITIES =
        "http://xml.org/sax/features/external-general-entities";
    private static final String FEATURE_ID_EXTERNAL_PARAMETER_ENTITIES =
        "http://xml.org/sax/features/external-parameter-entities";
    private static final String FEATURE_ID_WARN_ON_DUPLICATE_ATTDEF =
        "http://apache.org/xml/features/validation/warn-on-duplicate-attdef";
    private static final String FEATURE_ID_WARN_ON_UNDECLARED_ELEMDEF =
        "http://apache.org/xml/features/validation/warn-on-undeclared-elemdef";
    private static final String FEATURE_ID_CONTINUE_AFTER_FATAL_ERROR =
        "http://apache.org/xml/features/continue-after-fatal-error";
    private static final String FEATURE_ID_LOAD_DTD_GRAMMER =
        "http://apache.org/xml/features/nonvalidating/load-dtd-grammar";
    private static final String FEATURE_ID_LOAD_EXTERNAL_DTD =
        "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    private static final String PROPERTY_ID_LEXICAL_HANDLER =
        "http://xml.org/sax/properties/lexical-handler";

    private SAXSource wrappedSource = new SAXSource();
    private String xmlReaderClassName;
    private boolean validationEnabled;
    private boolean schemaValidationEnabled;
    private boolean schemaFullCheckingEnabled;
    private boolean dynamicValidationEnabled;
    private boolean externalGeneralEntities = false;
    private boolean externalParameterEntities = false;
    private boolean warnOnDuplicateAttDef;
    private boolean warnOnUndeclaredElemDef;
    private boolean continueAfterFatalError;
    private boolean loadDTDGrammer = true;
    private boolean loadExternalDTD = false;
    private transient XMLReader parser;

    /**
     * Empty constructor
     */
    public XMLSource() {
        super();
    }

    /**
     * Copy constructor
     * @param clone The object to clone.
     */
    public XMLSource(XMLSource clone) {
        wrappedSource = (SAXSource)clone.wrappedSource.clone();
        xmlReaderClassName = clone.xmlReaderClassName;
        validationEnabled = clone.validationEnabled;
        schemaValidationEnabled = clone.schemaValidationEnabled;
        schemaFullCheckingEnabled = clone.schemaFullCheckingEnabled;
        dynamicValidationEnabled = clone.dynamicValidationEnabled;
        externalGeneralEntities = clone.externalGeneralEntities;
        externalParameterEntities = clone.externalParameterEntities;
        warnOnDuplicateAttDef = clone.warnOnDuplicateAttDef;
        warnOnUndeclaredElemDef = clone.warnOnUndeclaredElemDef;
        continueAfterFatalError = clone.continueAfterFatalError;
        loadDTDGrammer = clone.loadDTDGrammer;
        loadExternalDTD = clone.loadExternalDTD;
        setParseListener(clone.getParseListener());
    }

    /**
     * Constructor with a reader input object
     */
    public XMLSource(Reader source) {
        super(source);
    }

    /**
     * Constructor with an inputstream input object
     */
    public XMLSource(InputStream source) {
        super(source);
    }

    public void readObject(ComplexDataObject self) throws IOException {
      throw new UnsupportedOperationException("unsupported method, use readObject(Element) instead");
    }

     public ComplexDataObject readObject(Element definition) throws IOException {
       checkInit();
       ComplexDataObject node = null;
       if (null == getParseListener()) {
         setParseListener(new DefaultParseListener());
       }
       ValidationResultEnum result;
       try {
           // If necessary initialize the parser
           if( parser == null || getXmlReaderClassName() != null && !getXmlReaderClassName().equals(parser.getClass().getName()) ) {
               if( getXmlReaderClassName() != null ) {
                 parser = XMLReaderFactory.createXMLReader(getXmlReaderClassName());
               }
               else {
                 parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
               }
               // Handlers are bound only when the reader is created, so a wrapped source whose
               // handlers are replaced later keeps feeding the old ones until the reader is
               // rebuilt.
               parser.setContentHandler(wrappedSource.getContentHandler());
               parser.setErrorHandler(wrappedSource.getErrorHandler());
               parser.setEntityResolver(wrappedSource.getEntityResolver());
               // The lexical handler goes through setProperty, so a reader that lacks this
               // property is only logged at info level and parsing continues.
               setProperty(parser, PROPERTY_ID_LEXICAL_HANDLER, wrappedSource.getLexicalHandler());
           }
           // Features are reapplied on every read, so setter changes made between reads always
           // reach a cached reader.
           setFeature(parser, FEATURE_ID_NAMESPACES, true);
           // Namespace and prefix reporting are forced on regardless of configuration, which the
           // wrapped source relies on to see both URIs and qualified names.
           setFeature(parser, FEATURE_ID_NAMESPACE_PREFIXES, true);
           setFeature(parser, FEATURE_ID_VALIDATION, isValidationEnabled());
           setFeature(parser, FEATURE_ID_SCHEMA_VALIDATION, isSchemaValidationEnabled());
           setFeature(parser, FEATURE_ID_SCHEMA_FULL_CHECKING, isSchemaFullCheckingEnabled());
           setFeature(parser, FEATURE_ID_DYNAMIC_VALIDATION, isDynamicValidationEnabled());
           setFeature(parser, FEATURE_ID_EXTERNAL_GENERAL_ENTITIES, isExternalGeneralEntities());
           setFeature(parser, FEATURE_ID_EXTERNAL_PARAMETER_ENTITIES, isExternalParameterEntities());
           setFeature(parser, FEATURE_ID_WARN_ON_DUPLICATE_ATTDEF, isWarnOnDuplicateAttDef());
           setFeature(parser, FEATURE_ID_WARN_ON_UNDECLARED_ELEMDEF, isWarnOnUndeclaredElemDef());
           setFeature(parser, FEATURE_ID_CONTINUE_AFTER_FATAL_ERROR, isContinueAfterFatalError());
           setFeature(parser, FEATURE_ID_LOAD_DTD_GRAMMER, isLoadDTDGrammer());
           setFeature(parser, FEATURE_ID_LOAD_EXTERNAL_DTD, isLoadExternalDTD());

           // The listener and definition must reach the wrapped source before parse, because
           // parsing drives its handlers and they build against this definition.
           wrappedSource.setParseListener(getParseListener());
           wrappedSource.readObject(definition);
           InputSource s;
           // A raw stream is handed over only when no encoding is set, leaving the XML parser to
           // detect the charset; otherwise the character reader from the base class applies the
           // configured encoding.
           if (null!=getInputStream() && null==getEncoding()) {
             s = new InputSource(getInputStream());
           } else {
             s = new InputSource(reader());
           }
           if (wrappedSource.getRootDir() != null) {
               // The trailing "." makes the system ID name an entry inside the root directory, so
               // relative references resolve against that directory rather than its parent.
               s.setSystemId(wrappedSource.getRootDir().getAbsolutePath() + File.separator + ".");
           }
           parser.parse(s);
           node = wrappedSource.getRootObject();
           if (wrappedSource.getRootLogger().isEnabledFor(Level.DEBUG)) {
             wrappedSource.getRootLogger().debug(new LogEntry("Parse successful", definition));
           }
           result = ValidationResultEnum.WELL_FORMED;
       }
       catch(SAXException e) {
         // A ParserException wrapped inside a SAXException is rethrown unchanged, keeping the
         // handler's own result and errors instead of reducing them to a message.
         if (e.getException() instanceof ParserException ) {
           throw (ParserException) e.getException();
         }
         throw new ParserException(ValidationResultEnum.FAILED,
                                    createXMLParserError((null == wrappedSource.getRootElement()) ? "unknown" : wrappedSource.getRootElement().getOriginalName(), e.getMessage()));
       }
       catch(IOException e) {
         // The node is always null here because the exception is thrown before the assignment, so
         // the name comes from the root element or "unknown".
         throw new ParserException(e, (node == null) ? ((null == wrappedSource.getRootElement()) ? "unknown" : wrappedSource.getRootElement().getOriginalName()) : node.getName());
       } catch (ParserConfigurationException e) {
         throw new ParserException(e, (node == null) ? ((null == wrappedSource.getRootElement()) ? "unknown" : wrappedSource.getRootElement().getOriginalName()) : node.getName());
       }
       if (wrappedSource.getRootLogger().isDebugEnabled()) {
         wrappedSource.getRootLogger().debug(new LogEntry("RESULT : " + result.toString(), wrappedSource.getRootElement()));
       }
       // The result is always WELL_FORMED at this point, so this branch is reached only if the
       // ordering of result codes places that value at or above FAILED.
       if (result.getCode() >= ValidationResultEnum.FAILED.getCode()) {
         throw new ParserException(result, node.getName(), "Failed") ;
       } else {
         ComplexDataObject ret = node;
         node = null;
         return ret;
       }
     }

    /**
     * A feature the reader does not recognise or support is logged at info level and skipped, so
     * parsing with a reader other than Xerces still proceeds with whatever it accepts.
     */
    private void setFeature(XMLReader r, String name, boolean value) {
        try {
            r.setFeature(name, value);
            if( wrappedSource.getRootLogger().isEnabledFor(Level.DEBUG) ) {
                wrappedSource.getRootLogger().debug(new LogEntry("Feature '"+name+"' set to "+value,wrappedSource.getRootElement()));
            }
        }
        catch(SAXNotRecognizedException snre) {
            if( wrappedSource.getRootLogger().isInfoEnabled() ) {
                wrappedSource.getRootLogger().info(new LogEntry("Feature '"+name+"' not recognized",wrappedSource.getRootElement()));
            }
        }
        catch(SAXNotSupportedException snse) {
            if( wrappedSource.getRootLogger().isInfoEnabled() ) {
                wrappedSource.getRootLogger().info(new LogEntry("Feature '"+name+"' not supported",wrappedSource.getRootElement()));
            }
        }
    }

    private void setProperty(XMLReader r, String name, Object value) {
        try {
            r.setProperty(name, value);
            if( wrappedSource.getRootLogger().isEnabledFor(Level.DEBUG) ) {
                wrappedSource.getRootLogger().debug(new LogEntry("Property '"+name+"' set",wrappedSource.getRootElement()));
            }
        }
        catch(SAXNotRecognizedException snre) {
            if( wrappedSource.getRootLogger().isInfoEnabled() ) {
                wrappedSource.getRootLogger().info(new LogEntry("Property '"+name+"' not recognized",wrappedSource.getRootElement()));
            }
        }
        catch(SAXNotSupportedException snse) {
            if( wrappedSource.getRootLogger().isInfoEnabled() ) {
                wrappedSource.getRootLogger().info(new LogEntry("Property '"+name+"' not supported",wrappedSource.getRootElement()));
            }
        }
    }

    /**
     * Allows the underlying implementation of the XMLSource to be changed.
     * @return Wrapped source to allow configuration
     */
    public SAXSource getWrappedSource() {
      return wrappedSource;
    }

    /**
     * @return The location used to resolve relative system IDs in SAX parsing.
     */
    public File getRootDir() {
      return wrappedSource.getRootDir();
    }

    /**
     * Sets a base directory which is used to resolving relative system IDs
     * when parsing with SAX.
     *
     * @param rootDir the root directory for SAX parsing.
     */
    public void setRootDir(File rootDir) {
      wrappedSource.setRootDir(rootDir);
    }

    /**
     * @return the control over the parser implementation
     * used for SAX parsing.
     * If null, then default parser will be used.
     */
    public String getXmlReaderClassName() {
        return this.xmlReaderClassName;
    }

    /**
     * Sets the control over the parser implementation
     * used for SAX parsing.
     *
     * @param v  parser class name or an empty string
     *    value to used default parser implementation.
     */
    public void setXmlReaderClassName(String v) {
        // An empty class name is stored as null, which selects the default JAXP parser factory.
        if( v != null && v.length() == 0 ) {
            v = null;
        }
        this.xmlReaderClassName = v;
    }

    /**
     * @return Returns true if validation is enabled.
     */
    public boolean isValidationEnabled() {
        return this.validationEnabled;
    }

    /**
     * Sets that we want the XML parser to have validation enabled.
     * By default this is not set.
     *
     * @param v  the value to be set.
     */
    public void setValidationEnabled(boolean v) {
        this.validationEnabled = v;
    }

    /**
     * @return Returns true if XSD Schma validation is enabled.
     */
    public boolean isSchemaValidationEnabled() {
        return this.schemaValidationEnabled;
    }

    /**
     * Sets that we want the XML parser to have XSD schema validation enabled.
     * By default this is not set.
     *
     * @param v  the value to be set.
     */
    public void setSchemaValidationEnabled(boolean v) {
        this.schemaValidationEnabled = v;
    }

    /**
     * @return Returns true if full Schema checking is enabled.
     */
    public boolean isSchemaFullCheckingEnabled() {
        return this.schemaFullCheckingEnabled;
    }

    /**
     * Sets that we want XSD Schema full checking to be enabled.
     * By default this is not set.
     *
     * @param v  the value to be set.
     */
    public void setSchemaFullCheckingEnabled(boolean v) {
        this.schemaFullCheckingEnabled = v;
    }

    /**
     * @return Returns true if dynamic validation is enabled.
     */
    public boolean isDynamicValidationEnabled() {
        return this.dynamicValidationEnabled;
    }

    /**
     * Sets that we want enabling dynamic validation instead of
     * traditional grammar validation.
     * By default this is not set.
     *
     * @param v  the value to be set.
     */
    public void setDynamicValidationEnabled(boolean v) {
        this.dynamicValidationEnabled = v;
    }

    /**
     * @return Returns true if external general entities are enabled.
     */
    public boolean isExternalGeneralEntities() {
        return this.externalGeneralEntities;
    }

    /**
     * Sets that we want the XML parser to have external general entities enabled.
     * By default this is set to false.
     *
     * @param v  the value to be set.
     */
    public void setExternalGeneralEntities(boolean v) {
        this.externalGeneralEntities = v;
    }

    /**
     * @return Returns true if external parameter entities are enabled.
     */
    public boolean isExternalParameterEntities() {
        return this.externalParameterEntities;
    }

    /**
     * Sets that we want the XML parser to have external parameter entities enabled.
     * By default this is set to false.
     *
     * @param v  the value to be set.
     */
    public void setExternalParameterEntities(boolean v) {
        this.externalParameterEntities = v;
    }

    /**
     * @return Returns true if warning is set for duplicate attribute declaration.
     */
    public boolean isWarnOnDuplicateAttDef() {
        return this.warnOnDuplicateAttDef;
    }

    /**
     * Sets that we want to enable warnings for duplicate attribute declarations.
     * By default this is false.
     *
     * @param v  the value to be set.
     */
    public void setWarnOnDuplicateAttDef(boolean v) {
        this.warnOnDuplicateAttDef = v;
    }

    /**
     * @return Returns true if warning is enabled for undeclared
     * element declarations.
     */
    public boolean isWarnOnUndeclaredElemDef() {
        return this.warnOnUndeclaredElemDef;
    }

    /**
     * Sets that we want enabling warnings for undeclared element declarations.
     * By default this is false.
     *
     * @param v  the value to be set.
     */
    public void setWarnOnUndeclaredElemDef(boolean v) {
        this.warnOnUndeclaredElemDef = v;
    }

    /**
     * @return Returns true if continue on fatal errors is enabled.
     */
    public boolean isContinueAfterFatalError() {
        return this.continueAfterFatalError;
    }

    /**
     * Sets that we want enabling continue on fatal errors in the XML parser.
     * By default this is false.
     *
     * @param v  the value to be set.
     */
    public void setContinueAfterFatalError(boolean v) {
        this.continueAfterFatalError = v;
    }

    /**
     * @return Returns true if loading DTD grammer is enabled.
     */
    public boolean isLoadDTDGrammer() {
        return this.loadDTDGrammer;
    }

    /**
     * Sets that we want enabling loading DTD grammar in the XML parser.
     * By default this is true.
     *
     * @param v  the value to be set.
     */
    public void setLoadDTDGrammer(boolean v) {
        this.loadDTDGrammer = v;
    }

    /**
     * @return Returns true if loading external DTD is enabled.
     */
    public boolean isLoadExternalDTD() {
        return this.loadExternalDTD;
    }

    /**
     * Sets that we want enabling loading external DTD in the XML parser.
     * By default this is false.
     *
     * @param v  the value to be set.
     */
    public void setLoadExternalDTD(boolean v) {
        this.loadExternalDTD = v;
    }

    /**
     * @return True if strict namespaces are applied - i.e. that
     * prefixes must match the namespace URI exactly
     * @see #setStrictNamespaces(boolean)
     */
    public boolean isStrictNamespaces() {
      return wrappedSource.isStrictNamespaces();
    }

    /**
     * Controls whether strict namespaces are applied - i.e. whether prefixes
     * must match the namespace URI exactly.
     *
     * @param strictNamespaces if true, only the namespace URI as defined as
     * root is considered. if false, any prefix mapped to the namespace is
     * used.
     */
    public void setStrictNamespaces(boolean strictNamespaces) {
      wrappedSource.setStrictNamespaces(strictNamespaces);
    }

    /**
     * Registers an element with the wrapped source for resolving 'any' content.
     *
     * @param definition the element to register
     */
    public void addAnyMapping(Element definition) {
      wrappedSource.registerRemoteComponent(definition);
    }

    /**
     * Unregisters an element previously added with {@link #addAnyMapping(Element)}.
     *
     * @param definition the element to unregister
     */
    public void removeAnyMapping(Element definition) {
      wrappedSource.unregisterRemoteComponent(definition);
    }

    public void setReader(Reader reader,URI systemId) {
      super.setReader(reader,systemId);
      // The wrapped source can be null here because the base class constructors may call this
      // before field initialisers have run; resetting clears state left from a previous read.
      if (null != wrappedSource) {
        wrappedSource.reset();
      }
    }

    public void setInputStream(InputStream inputstream,URI systemId) {
      super.setInputStream(inputstream,systemId);
      if (null != wrappedSource) {
        wrappedSource.reset();
      }
    }

    public Object clone() {
      return new XMLSource(this);
    }

    /**
     * The message is split on commas and hyphens, and a token such as "Line: 12" yields row 12
     * from the text after its first space; other tokens are joined back with "-", so hyphens
     * inside the text survive but commas are lost. A non-numeric value after "Line:" or "Column:"
     * throws NumberFormatException.
     */
    private ParserError[] createXMLParserError(String root, String message) {
        int row =0;
        int column =0;
        String errorMessage = "";
        String delims = ",-";
        StringTokenizer st = new StringTokenizer(message,delims);
        while (st.hasMoreTokens()) {
          String s = st.nextToken().trim();
          String value = s.substring(s.indexOf(" ")+1);
          if (s.startsWith("Line:")) {
            row = Integer.parseInt(value);
          } else if (s.startsWith("Column:")) {
            column = Integer.parseInt(value);
          } else {
            errorMessage += ((errorMessage==null || errorMessage.length()==0?"":"-") + s);
          }
        }
        return new ParserError[]{
          new ParserError(ValidationResultEnum.FAILED, //severity
                          null, //type
                          null, //code
                          errorMessage, //message
                          root, //root
                          -1, //childPosition
                          row, //row
                          column) { //column
            // toString is overridden so the error reads as a location followed by the message, for
            // example "An error occurred at line 12, column 5: ...".
            public String toString(){
              StringBuilder sb = new StringBuilder();
              sb.append("An error occurred at line ").append(getLineNumber()).append(", ");
              sb.append("column ").append(getColumnNumber()).append(": ");
              sb.append(getMessage());
              return sb.toString();
            }
          }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean ready(){
      try {
        // An open stream takes precedence over the reader; available() of zero reports not ready
        // even when more data may still arrive. Any IOException is reported as not ready.
        if(getInputStream()!=null)
          return getInputStream().available() > 0;
        else
          return getReader().ready();
      }
      catch(IOException e) {
        return false;
      }
    }
}
