package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX source provides ability to read dynamic XML vocabularies.
 * To start parse SAX source should be combined with XMLReader and InputSource in this way:<pre>
 *   SAXSource source = new SAXSource();
 *   XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
 *   reader.setContentHandler(source.getContentHandler());
 *   reader.setProperty("http://xml.org/sax/properties/lexical-handler", source.getLexicalHandler());
 *   reader.setEntityResolver(source.getEntityResolver());
 *   reader.setErrorHandler(source.getErrorHandler());
 *   InputStream in = ...//Please note the use of a specific encoding is not recommended,
 *                       //to avoid character encoding and unmappable character errors.
 *                       //Let the parser handle this.
 *   InputSource input = new InputSource(in);
 *   reader.parse(input);<pre>
 */
public class SAXSource extends Source {
    /**
     * Default log name.
     */
    public static final String DEFAULT_LOG_NAME = "biz.c24.io.api.presentation.xml";

    private File rootDir;
    private boolean strictNamespaces;
    private boolean unknownComponentsAllowed = true;
    private boolean elementOrderValidationEnabled = true;
    private boolean skipWrongData = false;
    private boolean populateOptionalDefaultValues = true;
    private boolean populateOptionalFixedValues = true;

    private transient Handler handler;
    private transient Element expectedElement;
    private transient ComplexDataObject rootObject;

    /**
     * Default constructor.
     */
    public SAXSource() {
        handler = new Handler();
    }

    /**
     * Copy-constructor
     * @param clone
     */
    public SAXSource(SAXSource clone) {
        rootDir = clone.rootDir;
        strictNamespaces = clone.strictNamespaces;
        unknownComponentsAllowed = clone.unknownComponentsAllowed;
        elementOrderValidationEnabled = clone.elementOrderValidationEnabled;
        skipWrongData = clone.skipWrongData;
        populateOptionalDefaultValues = clone.populateOptionalDefaultValues;
        populateOptionalFixedValues = clone.populateOptionalFixedValues;
        handler = new Handler();
    }

    /**
     * ContentHandler implementation to send SAX parser events to C24 SAX Source
     * @return ContentHandler instance
     */
    public ContentHandler getContentHandler() {
        return handler;
    }

    /**
     * LexicalHandler implementation to send SAX parser events to C24 SAX Source.
     * Register this handler to receive lexical events: comments, CDATA, DTD and Entity events
     * @return LexicalHandler instance
     */
    public LexicalHandler getLexicalHandler() {
        return handler;
    }

    /**
     * EntityResolver implementation to provide advanced method for resolving external resources such 
     * as DTD, schemas, stylesheets and etc.
     * @return EntityResolver instance
     */
    public EntityResolver getEntityResolver() {
        return handler;
    }

    /**
     * ErrorHandler
     * @return ErrorHandler instance
     */
    public ErrorHandler getErrorHandler() {
        return handler;
    }

    /**
     * Not supported, use readObject(Element) instead
     * @param input Ignored
     * @throws IOException never
     * @throws UnsupportedOperationException always
     */
    public void readObject(ComplexDataObject input) throws IOException {
        throw new UnsupportedOperationException("unsupported method, use readObject(Element) instead");
    }

    /**
     * This method prepares SAX Source to parse any XML according to predefined root element.
     * @param rootElement
     * @return always null
     * @throws IOException never throws IOException
     */
    public ComplexDataObject readObject(Element rootElement) throws IOException {
        // set or update expected element to load
        expectedElement = rootElement;

        if (null == rootObject) {
            // When the expected element's type is itself a DocumentRoot it becomes the root object
            // directly. Otherwise a generic document root is made to wrap it and adopts its model.
            if (null != expectedElement && DocumentRoot.class.isAssignableFrom(expectedElement.getType().getValidObjectClass())) {
                rootObject = (ComplexDataObject) expectedElement.createObject();
            } else {
                rootObject = LoaderUtils.createDocumentRoot();
                if (null != expectedElement) {
                    rootObject.addElementDecl(expectedElement);
                    rootObject.getType().setModel(expectedElement.getModel());
                }
            }
        } else if (null != expectedElement) {
            //alter documentRoot if expected root element is modified
            //to parse other XML using same SAXSource with new expected element
            if (expectedElement != rootObject.getDefiningElementDecl()) {
                // Check documentRoot remote case
                if (DocumentRoot.class.isAssignableFrom(expectedElement.getType().getValidObjectClass())) {
                    // The root object already exists here, for example from registered remote
                    // components, so a second DocumentRoot cannot take its place.
                    throw new IllegalStateException("Either remote components or Document Root may be used");
                }
                // check root element duplication
                if (!rootObject.containsElementDecl(expectedElement.getOriginalName())) {
                    rootObject.addElementDecl(expectedElement);
                }
            }
            // The model always follows the most recent expected element, even when its declaration
            // is already present.
            rootObject.getType().setModel(expectedElement.getModel());
        } else {
            // With no expected element, any existing root and its registered remote components are
            // replaced by a fresh document root.
            rootObject = LoaderUtils.createDocumentRoot();
        }

        if (getRootLogger().isEnabledFor(Level.DEBUG)) {
            printProperties();
        }

        //SAX source return null
        return null;
    }

    /**
     * Getter for expected root element
     * @return expected root element
     */
    public Element getRootElement() {
        return expectedElement;
    }

    /**
     * Getter for actual read object
     * @return actual read object
     */
    public ComplexDataObject getRootObject() {
        // This requires that readObject(Element) was called first, or rootObject is null here.
        // With no expected element the equals test fails, so a DocumentRoot is always unwrapped.
        if (!rootObject.getDefiningElementDecl().equals(expectedElement) && rootObject instanceof DocumentRoot) {
            Object actualRoot = ((DocumentRoot)rootObject).getRootElement();
            if (!(actualRoot instanceof ComplexDataObject)) {
                throw new IllegalStateException("Expected element represents the simple data type, please use element for DocumentRoot");
            }
            Element actualElement = ((ComplexDataObject)actualRoot).getDefiningElementDecl();
            // With no expected element, any complex root found in the document is accepted.
            if (null != expectedElement && !actualElement.equals(expectedElement)) {
                String ns = actualElement.getModel().getTargetNamespace();
                throw new IllegalStateException("Actual element '{"+(null != ns ? ns : "")+"}"+actualElement+"' is not expected");
            }
            ComplexDataObject object = (ComplexDataObject)actualRoot;
            // The parsed object is detached from the wrapping document root, so the caller gets a
            // standalone object.
            object.setParent(null);
            return object;
        }

        return rootObject;
    }

    /**
     * Getter for logger which can be configured in XSD
     * @return root object logger
     */
    public Logger getRootLogger() {
        if (expectedElement == null) {
            return Logger.getLogger(DEFAULT_LOG_NAME);
        }
        return expectedElement.getLog();
    }

    /**
     * Return the root dir being used by the parser.
     * @return The root directory File object
     */
    public File getRootDir() {
        return rootDir;
    }

    /**
     * Set the rootDir to be used by the parser to resolve relative paths.
     * @param rootDir The directory to set
     */
    public void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * Getter
     * @return true if StrictNamespaces option is true
     */
    public boolean isStrictNamespaces() {
        return strictNamespaces;
    }

    /**
     * Namespace prefix contraint.
     * Parser will fail if prefixes are different
     * @param strictNamespaces new option setting
     */
    public void setStrictNamespaces(boolean strictNamespaces) {
        this.strictNamespaces = strictNamespaces;
    }

    /**
     * Getter
     * @return Returns true if Unknown components allowed property is true
     */
    public boolean isUnknownComponentsAllowed() {
        return unknownComponentsAllowed;
    }

    /**
     * Setup unknownComponentsAllowed property
     * @param unknownComponentsAllowed new option setting
     */
    public void setUnknownComponentsAllowed(boolean unknownComponentsAllowed) {
        this.unknownComponentsAllowed = unknownComponentsAllowed;
    }

    /**
     * Getter for property isElementOrderValidationEnabled
     * @return the isElementOrderValidationEnabled property
     */
    public boolean isElementOrderValidationEnabled() {
        return elementOrderValidationEnabled;
    }

    /**
     * Enables/disables validation of element order. Default value is enabled
     * @param enable new option setting
     */
    public void setElementOrderValidationEnabled(boolean enable) {
        elementOrderValidationEnabled = enable;
    }

    /**
     * Getter for skipWrongData property
     * @return Returns true if the parser wont fail when finds unexpected content in the xml
     */
    public boolean isSkipWrongData() {
        return skipWrongData;
    }

    /**
     * Allow parser skip unexpected content in the XML document
     * @param enable new option setting
     */
    public void setSkipWrongData(boolean enable) {
        skipWrongData = enable;
    }

    /**
     * Returns true if the isPopulateOptionalDefaultValues property is true
     *
     * @return isPopulateOptionalDefaultValues
     */
    public boolean isPopulateOptionalDefaultValues() {
        return populateOptionalDefaultValues;
    }

    /**
     * Setter for the isPopulateOptionalDefaultValues property
     *
     * @param enable new populateOptionalDefaultValues setting
     */
    public void setPopulateOptionalDefaultValues(boolean enable) {
        populateOptionalDefaultValues = enable;
    }

    /**
     * Getter for populateOptionalFixedValues property
     *
     * @return the populateOptionalFixedValues property
     */
    public boolean isPopulateOptionalFixedValues() {
        return populateOptionalFixedValues;
    }

    /**
     * Change the populate optional fixed values property
     *
     * @param enable boolean value representation
     */
    public void setPopulateOptionalFixedValues(boolean enable) {
        this.populateOptionalFixedValues = enable;
    }

    /**
     * Append specified element or attribute to the document root as a component declared out of
     * scope of current XML scheme.
     *
     * Any number of remote components can be attached.
     *
     * If a component with the same name is already declared, the new one is renamed
     * and its original name is kept.
     *
     * @param element remote component to be registered.
     */
    public void registerRemoteComponent(DataComponent element) {
        // A root object that is missing or is not a DocumentRoot is replaced, and anything it held
        // is dropped.
        if (null == rootObject || !(rootObject instanceof DocumentRoot)) {
            rootObject = LoaderUtils.createDocumentRoot();
        }
        if (element instanceof Attribute) {
            if (rootObject.getType().containsAttrDecl(element.getName())) {
                String oldName = element.getName();
                // A clashing attribute gets its declaration index appended to its name. The
                // original name is kept for matching against the XML.
                element.setName(oldName+rootObject.getAttrDeclIndex((Attribute)element));
                element.setOriginalName(oldName);
            }
            // The declaration goes on both the object and its type.
            rootObject.addAttrDecl((Attribute)element);
            rootObject.getType().addAttrDecl((Attribute)element);
        } else if (element instanceof Element) {
            if (rootObject.getType().containsElementDecl(element.getName())) {
                String oldName = element.getName();
                // Element clashes probe suffixes from 1 upward. For example, if "item" and "item1"
                // are taken, the result is "item2".
                element.setName(generateName(oldName, 1));
                element.setOriginalName(oldName);
            }
            rootObject.addElementDecl((Element)element);
            rootObject.getType().addElementDecl((Element)element);
        }
    }

    private String generateName(String name, int idx) {
        String result = name+idx;
        // Recursion depth equals the number of consecutive suffixes already in use.
        if (rootObject.containsElementDecl(result)) {
            return generateName(name, idx + 1);
        } else {
            return result;
        }
    }

    /**
     * Unregister remote component.
     * @param element Remote component to be unregistered
     */
    public void unregisterRemoteComponent(DataComponent element) {
        if (null != rootObject && rootObject instanceof DocumentRoot) {
            if (element instanceof Attribute) {
                // Removal touches only the type's declarations, and does nothing before a
                // DocumentRoot exists.
                rootObject.getType().removeAttrDecl((Attribute)element);
            } else if (element instanceof Element) {
                rootObject.getType().removeElementDecl((Element)element);
            }
        }
    }

    /**
     * Walk through all remote components and export to array of
     * fully qualified names
     * @return array of fully qualified names
     */
    public String[] getRegisteredRemoteComponents() {
        if (rootObject == null) {
            // Before any readObject or registration there is nothing to report.
            return new String[0];
        }

        List result = new ArrayList();
        DataComponent comp;
        int attrDeclCount = rootObject.getAttrDeclCount();
        for(int i=0;i<attrDeclCount; i++) {
            comp = (DataComponent) rootObject.getAttrDecl(i);
            // Each entry is the class name of the declaration object.
            result.add(comp.getClass().getName());
        }
        int elementDeclCount = rootObject.getElementDeclCount();
        for(int i=0;i<elementDeclCount; i++) {
            comp = (DataComponent) rootObject.getElementDecl(i);
            result.add(comp.getClass().getName());
        }

        return (String[])result.toArray(new String[result.size()]);
    }

    /**
     * Clears the root object.
     */
    final void reset() {
        // Does nothing before the first readObject.
        if (null != rootObject) {
            rootObject.clear();
        }
    }

    private void printProperties() {
        Logger logger = getRootLogger();
        logger.debug("Starting parse with affected properties:");
        logger.debug("Strict namespaces: "+(strictNamespaces ? "yes" : "no"));
        logger.debug("Unknown components allowed: "+(unknownComponentsAllowed ? "yes" : "no"));
        logger.debug("Element order checked: "+(elementOrderValidationEnabled ? "yes" : "no"));
        logger.debug("Unknown element content skipped: "+(skipWrongData ? "yes" : "no"));
        if (null != expectedElement) {
            logger.debug("Expected element: "+expectedElement.getClass().getName());
        } else {
            logger.debug("Expected element was not specified");
        }
    }

    /**
     * One instance serves as content, lexical, entity and error handler, so all SAX events reach
     * the same loader chain and DefaultContext.
     */
    private class Handler extends DefaultHandler implements LexicalHandler {
        private ChainedLoader visitor;
        /**
         * The placeholder stands in until the parser supplies a real locator, so the context never
         * holds a null locator.
         */
        private Locator locator = new NullLocator();

        public void startDocument() {
        	// The shared context is reset before it is configured, so namespaces, comments or
        	// failures from an earlier parse do not carry over.
        	DefaultContext.getContext().reset();
            DefaultContext context = DefaultContext.getContext();
            context.setLocator(locator);
            context.setLogger(getRootLogger());
            // rootObject must already exist, so readObject(Element) has to run before parsing
            // starts.
            context.setName(new TagName(rootObject.getName(), rootObject.getModel().getTargetNamespace()));
            context.setTarget((ComplexDataObject) rootObject);
            //set complex object loader for the root object
            context.setLoader(new ComplexObjectLoader(elementOrderValidationEnabled, unknownComponentsAllowed, populateOptionalDefaultValues, populateOptionalFixedValues));
            // The chain is rebuilt for every document from the current option values. Option
            // changes take effect at the next startDocument.
            visitor = ChainedLoader.buildChainForSAX(strictNamespaces, unknownComponentsAllowed, getParseListener(), elementOrderValidationEnabled, skipWrongData, populateOptionalDefaultValues, populateOptionalFixedValues);
        }

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void endDocument() throws SAXException {
            DefaultContext context = DefaultContext.getContext();
            // Process DefaultContext to check whether there was any failure
            if (context.isFailed()) {
                // Loaders record failures in the context instead of throwing, and they are only
                // surfaced here at the end of the document.
                ParserException cause = context.getFailure();
                if (!skipWrongData) {
                	// Reset happens before the throw because the reset below would be skipped.
                	DefaultContext.getContext().reset();
                    throw new SAXException(cause);
                } else {
                    Logger logger = getRootLogger();
                    // With skipWrongData the failure is only logged and the partial result stays
                    // in the root object.
                    logger.warn(cause.getMessage());
                }
            }

        	DefaultContext.getContext().reset();
            // Any element event after endDocument would hit a null visitor.
            visitor = null;
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // A null namespace URI is treated as no namespace.
            if (null == uri) {
                uri = "";
            }
            // A parser that is not namespace-aware reports an empty local name, so the qualified
            // name is used instead.
            if (null == localName || 0 == localName.length()) {
                localName = qName;
            }
            // Only the start tag carries attributes into the chain.
            TagName current = new TagName(localName, uri, atts);
            visitor.onStartElement(current);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (null == localName || 0 == localName.length()) {
                localName = qName;
            }
            TagName current = new TagName(localName, uri);
            visitor.onEndElement(current);
        }

        public void characters(char[] ch, int start, int length) {
            // The parser may split one text node across several calls, and each chunk is passed on
            // as it arrives.
            visitor.receive(ch, start, length);
        }

        public void startPrefixMapping(String prefix, String uri) {
            // Prefix bindings live in the context so loaders can resolve prefixes that are in
            // scope.
            DefaultContext.getContext().addNamespace(prefix, uri);
        }

        public void endPrefixMapping(String prefix) throws SAXException {
            DefaultContext.getContext().removeNamespace(prefix);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
            // ignore
        }

        public void notationDecl(String name, String publicId, String systemId) {
            // Do Nothing
        }

        public void processingInstruction(String target, String data) {
            DefaultContext.getContext().addProcessingInstruction(target, data);
        }

        public void skippedEntity(String name) {
            // ignore
        }

        public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
            // ignore
        }

        /**
         * Fatal errors and recoverable errors both abort the parse, with location details in the
         * message.
         */
        public void fatalError(SAXParseException e) throws SAXException {
            throw new SAXException(Utils.extractLocationDetails(e));
        }

        public void error(SAXParseException e) throws SAXException {
            throw new SAXException(Utils.extractLocationDetails(e));
        }

        /**
         * Warnings do not stop parsing.
         */
        public void warning(SAXParseException e) throws SAXException {
            // allow warnings
        }

        public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
            InputSource result;
            try {
                // Any exception from URL, URI or File parsing sends the system id to the file-path
                // fallback below.
                URL url = new URL(systemId);
                URI uri = new URI(url.toString());
                if ("file".equals(url.getProtocol())) {
                    //convert to correct file URI
                    File file = new File(uri);
                    // A file URL becomes an absolute local path. Other schemes use the
                    // ASCII-encoded URI.
                    result = new InputSource(file.getAbsolutePath());
                    // The system id matches the resolved location, so relative references inside
                    // the entity resolve against it.
                    result.setSystemId(file.getAbsolutePath());
                } else {
                    result = new InputSource(uri.toASCIIString());
                    result.setSystemId(uri.toASCIIString());
                }
            } catch (Exception e) {
                //fail to parse entity path as normal URL, treat it as a file path, relative to the root dir if not found
                File file = new File(systemId);
                if (!file.exists()) {
                    // A relative path that is missing from the working directory is retried under
                    // rootDir. A null rootDir gives the same path again.
                    file = new File(getRootDir(), systemId);
                }
                // A source is always returned, even for a file that does not exist.
                result = new InputSource(file.getAbsolutePath());
                result.setSystemId(file.getAbsolutePath());
            }

            return result;
        }


        // ================= Implement LexicalHandler interface ================
        
        public void comment(char[] ch, int start, int length) {
            DefaultContext.getContext().addComment(new String(ch, start, length));
        }

        public void startCDATA() throws SAXException {
            // The CDATA flag goes on the current target object as a whole, not on a single field.
            // Nothing clears it at endCDATA.
            ComplexDataObject target = DefaultContext.getContext().getTarget();
            if (null != target) {
                target.putClientProperty("CDATA", Boolean.TRUE);
            }
        }

        public void startDTD(String name, String publicId, String systemId) {
            DefaultContext.getContext().setDoctype(name, publicId, systemId);
        }

        public void endDTD() {
            // do nothing
        }

        public void startEntity(String name) {
            // not supported
        }

        public void endEntity(String name) {
            // not supported
        }

        public void endCDATA() {
            // do nothing
        }
    }

    public Object clone() {
        // Only options are copied, so the clone gets its own handler and no parse state.
        return new SAXSource(this);
    }
    
    public boolean ready() {
        // SAX events are pushed by the parser, so there is nothing to poll.
        throw new UnsupportedOperationException("Calling 'ready()' on SAXSource is not allowed.");
    }
}
