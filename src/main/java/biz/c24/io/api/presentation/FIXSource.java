package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.VirtualElement;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.presentation.stream.BorderedCharDataReader;
import biz.c24.io.api.presentation.stream.DataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** Parses FIX structures.
 * Provides a configurable look ahead and look behind window and other parsing properties:
 * <ul>
 * <li>Ignore Fields Out Of Order: Tolerates fields that appear out of their nominal sequence within a complex structure .</li>
 * <li>Tolerate Missing Data: Defines whether to tolerate missing data</li>
 * </ul>
*/

public class FIXSource extends Source {
    private boolean endOfDataRequired = true;

    private int lookAhead = 16 * 1024;
    private int lookBehind = 16 * 1024;
    private boolean allowFieldsOutOfOrder;
    private boolean allowNoData;
    private boolean ignoreRepeatingGroupOrder;
    private boolean ignoreUnknownFields;
    private BorderedCharDataReader buffer = new BorderedCharDataReader();
    private static final String FIX_MESSAGE_END_FIELD = "10=";
    private static final String FIX_FIELD_TERMINATOR = "\u0001";
    private static final char FIX_DATA_DELIMITER = '=';
    private List parsedRepeatingGroups = new ArrayList();    
    private List currentRepeatingGroups;
    private ComplexDataObject header;
    private ComplexDataObject body;
    private ComplexDataObject trailer;
    private DataReader.Locator lastPoint;
    private Map keyMap;
    private ComplexDataObject currentContext;
    private ComplexDataType rootType;
    private LinkedList<ComplexDataObject> parentsTree = new LinkedList<ComplexDataObject>();
    private boolean foundLastField;
    
    
    public FIXSource() {
    }
    
    /**
     * @param clone
     */
    public FIXSource( FIXSource clone) {
        this.endOfDataRequired = clone.endOfDataRequired;
        this.lookAhead = clone.lookAhead;
        this.lookBehind = clone.lookBehind;
        this.allowFieldsOutOfOrder = clone.allowFieldsOutOfOrder;
        this.allowNoData = clone.allowNoData;
        this.ignoreRepeatingGroupOrder = clone.ignoreRepeatingGroupOrder;
        this.ignoreUnknownFields = clone.ignoreUnknownFields;
    }

    /**
     * @param reader where to parse data from
     */
    public FIXSource( Reader reader) {
        this();
        setReader( reader);
    }

    /**
     * @param stream where to parse data from
     */
    public FIXSource( InputStream stream) {
        this();
        setInputStream( stream);
    }

    /* (non-Javadoc)
     * @see biz.c24.io.api.presentation.Source#ready()
     */
    public boolean ready() {
        return 0 < this.buffer.available();
    }

    /** @return the lookAhead */
    public int getLookAhead() {
        return this.lookAhead;
    }

    /** @param lookAhead the lookAhead to set */
    public void setLookAhead( int lookAhead) {
        this.lookAhead = lookAhead;
    }

    /** @return the lookBehind */
    public int getLookBehind() {
        return this.lookBehind;
    }

    /** @param lookBehind the lookBehind to set */
    public void setLookBehind( int lookBehind) {
        this.lookBehind = lookBehind;
    }

    /** @return the endOfDataRequired */
    public boolean isEndOfDataRequired() {
        return this.endOfDataRequired;
    }


    /** @param endOfDataRequired the endOfDataRequired to set */
    public void setEndOfDataRequired(boolean endOfDataRequired) {
        this.endOfDataRequired = endOfDataRequired;
    }

    /** @return the allowFieldsOutOfOrder */
    public boolean isAllowFieldsOutOfOrder() {
        return allowFieldsOutOfOrder;
    }
    
    /** @param allowFieldsOutOfOrder the allowFieldsOutOfOrder to set */
    public void setAllowFieldsOutOfOrder( boolean allowFieldsOutOfOrder) {
        this.allowFieldsOutOfOrder = allowFieldsOutOfOrder;
    }

    /** @return the allowNoData */
    public boolean isAllowNoData() {
        return allowNoData;
    }
    
    /** @param allowNoData the allowNoData to set */
    public void setAllowNoData( boolean allowNoData) {
        this.allowNoData = allowNoData;
    }

    /** @return whether ignore the order of repeating groups */
    public boolean isIgnoreRepeatingGroupOrder() {
        return ignoreRepeatingGroupOrder;
    }
    
    /** @param ignore, whether to ignore the order of repeating groups */
    public void setIgnoreRepeatingGroupOrder( boolean ignore) {
        ignoreRepeatingGroupOrder = ignore;
    }    
    
    /** @return the ignoreUnknownFields */
    public boolean isIgnoreUnknownFields() {
        return ignoreUnknownFields;
    }
    
    /** @param ignoreUnknownFields the ignoreUnknownFields to set */
    public void setIgnoreUnknownFields( boolean ignoreUnknownFields) {
        this.ignoreUnknownFields = ignoreUnknownFields;
    }
    
    /* (non-Javadoc)
     * @see biz.c24.io.api.presentation.Source#setReader(java.io.Reader, java.net.URI)
     */
    public void setReader(Reader reader, URI systemId) {
        super.setReader(reader, systemId);
        
        this.buffer.setLookAhead(this.lookAhead);
        this.buffer.setLookBehind(this.lookBehind);

        try {
    	    this.buffer.initialize(reader);
        } catch (IOException e) {
      	    throw new IllegalArgumentException(Utils.getMessage( e));
        }

    }
    
    public void setInputStream(InputStream stream, URI systemId) {
        super.setInputStream(stream, systemId);
              
        this.buffer.setLookAhead(this.lookAhead);
        this.buffer.setLookBehind(this.lookBehind);

        try {
            this.buffer.initialize(reader());
        } catch (IOException e) {
          throw new IllegalArgumentException(Utils.getMessage( e));
        }
    }
    
    private boolean isSimpleElementWithDifferentFormats(DataType dataType) {
        return dataType.isComplex() && dataType.getInitiator() != null 
            && dataType.getInitiator().length > 0;
    }
    
    private void populateKeyMap(ComplexDataObject context, ComplexDataType contextType, List path) {
        for (int i = 0; i < contextType.getElementDeclCount(); i++) {
            Element child = contextType.getElementDecl(i);
            path.add(child.getName());
            if (child.getType().isSimple() || isSimpleElementWithDifferentFormats(child.getType())) {
                if (child.getType().getInitiator() == null) {
                    if (isEnabledLogFor(context, Level.WARN))
                        warn(child, context, "No initiator specified on " + child.getType().toString());
                } else {
                    if (isEnabledLogFor(context, Level.DEBUG))
                        debug(child, context, "Adding key for field " + child.getType().getInitiator()[0]);
                    keyMap.put(child.getType().getInitiator()[0], new FieldInfo(
                            new ArrayList(path), child.getLengthConstraint()));
                }
            } else {
                populateKeyMap(context, (ComplexDataType) child.getType(), path);
            }
            path.remove(child.getName());
        }
    }

    /* (non-Javadoc)
     * @see biz.c24.io.api.presentation.Source#readObject(biz.c24.io.api.data.Element)
     */
    public ComplexDataObject readObject(Element element) throws IOException {
        if(element == null) {
            throw new ParserException("An element must be supplied for parsing", "");
        }
       
        ComplexDataObject object = (ComplexDataObject) element.createObject();

        readObject(object);
        
        return object;
    }

    
    public void readObject(ComplexDataObject context) throws IOException {
        if (isEnabledLogFor(context, Level.DEBUG))
            printProperties(context);
        
        // Clear the existing information
        this.header = null;
        this.body = null;
        this.trailer = null;
        foundLastField = false;
        if (currentRepeatingGroups != null) 
            currentRepeatingGroups.clear();
        if (parsedRepeatingGroups != null)
            parsedRepeatingGroups.clear();
        parentsTree.clear();
        parentsTree.add(context);
        
        
        
        if (null == getParseListener())
            setParseListener(new DefaultParseListener());

        final List errors = new ArrayList();
        
        try {
            // Deal with the case when our root may be a document root
            if (context instanceof DocumentRoot) {

                final ComplexDataType drt = (ComplexDataType) context.getDefiningElementDecl().getType();
                
                final InputStream stream = getMarkableInputStream();
                stream.mark(1);
                Element expected = drt.lookupExpectedElement(stream, 
                        context.getDefiningElementDecl(), drt);
                stream.close();
                
                // Make a best guess effort at the sub-element
                if (null == expected) {
                    int elementDeclCount = context.getType().getElementDeclCount();
                    
                    if (elementDeclCount > 1 ) {
                        throw new ParserException(ValidationResultEnum.FAILED_CARDINALITY_TEST , context.getName() , 
                                "DocumentRoot can't hold more than one element for this source without specifying a discriminator");
                    } else if (elementDeclCount == 1) {
                        expected = context.getType().getElementDecl(0);
                    }
                }
                
                // The message type the discriminator picks is parsed with its own tag map
                if (null != expected) {
                    ComplexDataObject message = (ComplexDataObject) expected.createObject();
                    context.addElement(expected.getName(), message);
                    parse(message, errors);
                }
            } else 
                parse(context, errors);
        } catch (Exception e) {
            createError(ValidationResultEnum.FAILED, context, null, e, errors);
        }
        
        // If there's stuff left in the input stream error if they said bits had to hit like this.
        if (isEndOfDataRequired() && this.ready())
            createError(ValidationResultEnum.FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT, context, null, 
                    new EventMessage("found '").with( Utils.escape(buffer.get20Characters())).with("'"), errors);

        if (isEnabledLogFor(context, Level.INFO))
            info(context.getDefiningElementDecl(), context, "RESULT : " + (errors.isEmpty() ? "success" : "failed"));
        
        if (!errors.isEmpty())
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(errors));
    }
    
    public InputStream getMarkableInputStream(){
        return buffer.getDataStream();
    }
    
    public Object clone() {
        return new FIXSource(this);
    }
    
    /**
     * @param context
     * @param errors
     * @return Object
     * @throws Exception 
     */
    private Object parse(ComplexDataObject context, List errors) throws Exception {
        if (rootType == null || !rootType.equals(context.getType())) {
            final List path = new ArrayList();
    
            try {
                
                FIXMapCache cache = FIXMapCache.getInstance();
                rootType = context.getType();
                if (cache.containsCacheForType(rootType))
                    keyMap = cache.getCacheForType(rootType);
                else {
                    keyMap = new HashMap();
                    populateKeyMap(context, context.getType(), path);
                    cache.addCacheForType(rootType, keyMap);
                }
            } catch (Exception e) {
                throw new ParserException(e, context.getName());
            }
        }
        if (buffer.eof())
            return null;
       
        if (isEnabledLogFor(context, Level.DEBUG))
            debug(context.getDefiningElementDecl(), context, "Start parsing...");
 
        lastPoint = buffer.mark();
        
        while(!foundLastField && ready()) {
            try {
                parseFixField(context, errors);
            } catch ( Exception e) {
                throw e;
            }   
        }
        
        return context;
    }

    /**
     * Parse a data field in FIX document.
     * @param root
     * @param errors
     * @throws IOXPathException 
     */
    private void parseFixField(ComplexDataObject root, List errors) throws IOException, IOXPathException {
        String keyAndDataDelimiter = buffer.read(FIX_DATA_DELIMITER);
        
        if (keyAndDataDelimiter == null && !keyMap.isEmpty())  {
            buffer.lookUp(buffer.getLookAhead());
            keyAndDataDelimiter = buffer.read(FIX_DATA_DELIMITER);
        }
        FieldInfo fieldInfo = (FieldInfo)keyMap.get(keyAndDataDelimiter);
        if (fieldInfo == null && !ignoreUnknownFields)
            throw new ParserException( ValidationResultEnum.FAILED_FORMAT_ERROR, root.toElementNamesString(), 
                    "A FIX error: The field '" + keyAndDataDelimiter.replaceAll(FIX_FIELD_TERMINATOR, "<SOH>") 
                    + "' is not valid in this message ");
        
        foundLastField = FIX_MESSAGE_END_FIELD.equals(keyAndDataDelimiter);
        
        String data;
        int endOfField;
        if ( fieldInfo != null && fieldInfo.getLengthConstraint() != null)  {
            Number length = IOXPathFactory.getInstance(fieldInfo.getLengthConstraint()).getNumber(currentContext);
            if (length.intValue() == 0)
                throw new ParserException( ValidationResultEnum.FAILED_FORMAT_ERROR, root.toElementNamesString(), 
                        "A FIX error: Can't find the field '" + fieldInfo.getLengthConstraint()
                        + "' that specifies the length of field '" 
                        + keyAndDataDelimiter.substring(0, keyAndDataDelimiter.indexOf('=')) + "' ");
            if (isEnabledLogFor(currentContext, Level.DEBUG))
                debug(null, currentContext, "Length of '" + keyAndDataDelimiter + "' constrained to '" 
                        + length + "' by '" + fieldInfo.getLengthConstraint() + "'");
            endOfField = length.intValue();
        } else {
            if (buffer.indexOf(FIX_FIELD_TERMINATOR) == -1)
                buffer.lookUp(buffer.getLookAhead());
            endOfField = buffer.indexOf(FIX_FIELD_TERMINATOR) - buffer.getOffset();
        }
        data = buffer.read(endOfField);
        buffer.skip(1);
        
        if (fieldInfo == null && ignoreUnknownFields) {
            if (isEnabledLogFor(root, Level.DEBUG))
                debug(null, root, "Ignoring '" + keyAndDataDelimiter + data + "'");
            lastPoint = buffer.mark();
            return;
        }
        
        locateFieldAndParseIt(root, keyAndDataDelimiter, data, errors, fieldInfo.getPath());
      
        // Mark our location
        lastPoint = buffer.mark();
    }

    /**
     * Create the hierarchy of parents and parse.
     * @param root
     * @param keyAndDataDelimiter
     * @param data
     * @param errors
     * @param path
     * @throws IOException
     */
    private void locateFieldAndParseIt(ComplexDataObject root, String keyAndDataDelimiter, String data, List errors, List path) throws IOException {
        ComplexDataObject currentParent = root;
        for (int i = 0; i < path.size(); i++) {
            String childName = (String)path.get(i);
            Element childElement = currentParent.getElementDecl(childName);
            if (childElement instanceof VirtualElement)
                continue;
            if (childElement.getType().isComplex()) {
                if (isSimpleElementWithDifferentFormats(childElement.getType())) {
                    checkInstanceCountAndParse(currentParent, childElement, root, keyAndDataDelimiter, data, errors, path);  
                    break;  
                } else {
                    if (currentParent.getChildCount(childElement) == 0) {
                        Object newChild = childElement.createObject();
                        
                        if (currentParent.getType().getContentModel() == ContentModelEnum.ALL)
                            currentParent.setOrder(currentParent.getElementDeclIndex(childElement), 
                                    currentParent.getTotalElementCount());
                        
                        if (isEnabledLogFor(currentParent, Level.DEBUG))
                            debug(childElement, currentParent, "Adding a new instance of '" + childElement.getName() + "'");
                        
                        currentParent.addElement(childName, newChild);
                        if (newChild instanceof ComplexDataObject) {
                            currentParent = (ComplexDataObject)newChild;
                            if (root.getChildDeclIndex(childElement) == 0)
                                header = currentParent;
                            else if (root.getChildDeclIndex(childElement) == 1) 
                                body = currentParent;
                            else if (root.getChildDeclIndex(childElement) == 2) 
                                trailer = currentParent;
                        }
                    } else 
                        currentParent = (ComplexDataObject)currentParent.getChild(childElement, currentParent.getChildCount(childElement) - 1);
                    parentsTree.addFirst(currentParent);
                }   
            } else {    
                if (!allowNoData && (data == null || data.length() == 0)) {
                    createError(ValidationResultEnum.FAILED_FORMAT_ERROR, root, childElement, 
                            new EventMessage("A FIX error: No data found for tag: '").with( keyAndDataDelimiter.substring(0, keyAndDataDelimiter.indexOf(FIX_DATA_DELIMITER) )).with("'"), 
                            errors);
                    return;
                }
                checkInstanceCountAndParse(currentParent, childElement, root, keyAndDataDelimiter, data, errors, path);  
            }
        }
        
        for (int i = path.size() - 1; i > 0; i--)
            parentsTree.removeFirst();
    }

    /**
     * Locate the proper parent for simple field or create a new one.
     * @param currentParent
     * @param childElement
     * @param root
     * @param keyAndDataDelimiter
     * @param data
     * @param errors
     * @param path
     * @throws IOException
     */
    private void checkInstanceCountAndParse(ComplexDataObject currentParent, Element childElement, 
            ComplexDataObject root, String keyAndDataDelimiter, String data, List errors, List path) throws IOException {
        
        if (currentParent.getElementCount(childElement.getName()) == 0)
            checkOrderAndParse(currentParent, childElement, root, keyAndDataDelimiter, data, errors);
        else if (currentParent.getChildCount(childElement) > 0 && !childElement.isRepeating() && !isAnyAncestorRepeating(currentParent)) 
            throw new ParserException( ValidationResultEnum.FAILED_FORMAT_ERROR, childElement.getName(),  
                    "A FIX error: Duplicate field '" + keyAndDataDelimiter + "' found");
        else {
            if (isEnabledLogFor(root, Level.DEBUG))
                debug(childElement, root, "Found repeating data: '" + keyAndDataDelimiter + data + "'");
            if (childElement.isRepeating()) 
                checkOrderAndParse(currentParent, childElement, root, keyAndDataDelimiter, data, errors);
            else
                addNewParentAndParse(root, currentParent, errors, keyAndDataDelimiter, data, path);
        }
    }
    

    /**
     * @param parent
     * @return
     */
    private boolean isAnyAncestorRepeating(ComplexDataObject parent) {
        ComplexDataObject grandParent;
        while ((grandParent = parent.getParent()) != null) {             
            if (grandParent.getElementDecl(parent.getName()).isRepeating())
                return true;
            parent = grandParent;
        }
        return false;
    }

    /**
     * @param currentParent
     * @param childElement
     * @param root
     * @param keyAndDataDelimiter
     * @param data
     * @throws ParserException 
     */
    private void checkOrderAndParse(ComplexDataObject currentParent, Element childElement, 
            ComplexDataObject root, String keyAndDataDelimiter, String data, List errors) throws ParserException {
        if ((currentParent.getType().getContentModel() == ContentModelEnum.SEQUENCE
                && !isOrderCorrect(currentParent, childElement)) || !groupValidation(currentParent)) 
                throw new ParserException( ValidationResultEnum.FAILED_FORMAT_ERROR, childElement.getName(), 
                    "A FIX error: Invalid order of data '" + keyAndDataDelimiter + data + "'");
        
        currentContext = currentParent;

        parseSimpleField(currentParent, childElement, keyAndDataDelimiter, data, errors);
    }

    /**
     * Parse the simple field and add it to parent.    
     * @param currentParent
     * @param childElement
     * @param keyAndDataDelimiter
     * @param data
     * @param errors
     * @throws ParserException 
     */
    private void parseSimpleField(ComplexDataObject currentParent, Element childElement, String keyAndDataDelimiter,
			String data, List errors) throws ParserException {
		if ((body != null || trailer != null) && (Utils.isAncestor(header, currentParent) || currentParent == header)) {
		    createError(ValidationResultEnum.FAILED_FORMAT_ERROR, currentParent, childElement, 
		            new EventMessage("A FIX error: Header data '").with(keyAndDataDelimiter).with(data).with("' is out of place "), 
		            errors);
		    return;
		} else if (trailer != null && (Utils.isAncestor(body, currentParent) || currentParent == body)) {
			createError(ValidationResultEnum.FAILED_FORMAT_ERROR, currentParent, childElement, 
					new EventMessage("A FIX error: Body data '").with(keyAndDataDelimiter).with(data).with("' is out of place"),
					errors);
			return;
		} 

        if (currentParent.getType().getContentModel() == ContentModelEnum.ALL)
            currentParent.setOrder(currentParent.getElementDeclIndex(childElement), 
                    currentParent.getTotalElementCount());
        
        if (isSimpleElementWithDifferentFormats(childElement.getType())) {
            if (isEnabledLogFor(currentContext, Level.DEBUG))
                debug(childElement, currentContext, "Found a ComplexObject with simple choices");
   
            ComplexDataObject choiceObject = parseSimpleElementsWithDifferentFormats(childElement, data);
            
            currentParent.addElement(childElement.getName(), choiceObject);
            if (isEnabledLogFor(currentContext, Level.DEBUG))
                debug( childElement, currentContext, "Adding complex parent");
        } else {
            if (isEnabledLogFor(currentContext, Level.DEBUG))
                debug( childElement, currentContext, "Assigning data'" + data + "' to key '" + keyAndDataDelimiter + "'");
        	currentParent.addElement(childElement.getName(), childElement.parseObject(data));
		}
	}

    /**
     * @param childElement
     * @param data
     */
    private ComplexDataObject parseSimpleElementsWithDifferentFormats(Element childElement, String data) {
        Object parsedObject = null;
        Element possibleOption = null;
        ComplexDataType choiceType = (ComplexDataType)childElement.getType();
        ComplexDataObject choiceObject = (ComplexDataObject)childElement.createObject();
        String[] delimitedData = choiceType.getDelimiter() != null ? data.split(choiceType.getDelimiter()[0]) : new String[] {data};

        for (int j = 0; j < delimitedData.length; j++) {
            String singleElementData = delimitedData[j]; 
            for (int i = 0; i < choiceType.getElementDeclCount(); i++) { 
                possibleOption = choiceType.getElementDecl(i);
                try {
                    if (possibleOption.getType().isComplex())
                        parsedObject = parseSimpleElementsWithDifferentFormats(possibleOption, data);
                    else {
                        parsedObject = possibleOption.parseObject(singleElementData);
                        if (singleElementData.length() > ((SimpleDataType)possibleOption.getType()).getMaxSize())
                            parsedObject = null;
                        else {
                            if (isEnabledLogFor(currentContext, Level.DEBUG))
                                debug( possibleOption, choiceObject, "Parsed data '" + singleElementData + "'");
                            break;
                        }
                    }
                } catch (ParserException e) {
                    if (isEnabledLogFor(currentContext, Level.DEBUG))
                        debug( possibleOption, choiceObject, "Data did not parse");
                }
            }
            if (parsedObject != null) {
                choiceObject.addElement(possibleOption.getName(), parsedObject);
                if (isEnabledLogFor(currentContext, Level.DEBUG))
                    debug( possibleOption, choiceObject, "Adding simple child with data '" + singleElementData + "'");
            } else
                choiceObject = null;
        }
        return choiceObject;
    }
   
    private boolean groupValidation(ComplexDataObject parent) {
        if (ignoreRepeatingGroupOrder)
            return true;

        List repeatingGroups = getRepeatingGroupHierarchy(parent);

        if (repeatingGroups.size() == 0) {
            if (currentRepeatingGroups != null)
                parsedRepeatingGroups.add(currentRepeatingGroups);
            currentRepeatingGroups = null;
        }
        else if (!repeatingGroups.equals(currentRepeatingGroups)) {
            if (currentRepeatingGroups != null) {
                if (currentRepeatingGroups.containsAll(repeatingGroups)) {
                    currentRepeatingGroups = repeatingGroups;
                    return true;
                }
                if (parsedRepeatingGroups.contains(repeatingGroups)) {  
                    currentRepeatingGroups = repeatingGroups;
                    return true;
                } else {
                    parsedRepeatingGroups.add(repeatingGroups);
                }
            }
            currentRepeatingGroups = repeatingGroups;
        }
        
        return true;
    }
    
    private List getRepeatingGroupHierarchy(ComplexDataObject parent) {
        List hierarchy = new ArrayList();
        while(parent != null) {
            if (parent.getDefiningElementDecl().isRepeating()) {
                    hierarchy.add(parent.getDefiningElementDecl());
                    parent = parent.getParent();
            } else 
                parent = parent.getParent();
        }
        return hierarchy;
    }
    /**
	 * @param root
	 * @param initialParent
	 * @param errors
	 * @param keyAndDataDelimiter
	 * @param data
	 * @param path
     * @throws IOException
	 */
	private void addNewParentAndParse(ComplexDataObject root, ComplexDataObject initialParent, 
	        List errors, String keyAndDataDelimiter, String data, List path) throws IOException {
		ComplexDataObject grandParent = null;
		ComplexDataObject currentParent = initialParent;
		Element currentParentElement;

		while ((grandParent = currentParent.getParent()) != null) {
    		currentParentElement = grandParent.getElementDecl(currentParent.getName());
    		if (currentParentElement.isRepeating()) {
    			if (isEnabledLogFor(currentContext, Level.DEBUG))
    			    debug(currentParentElement, currentContext, "Adding a new instance of '" + currentParentElement.getName() + "'");
    			grandParent.addElement(currentParentElement.getName(), currentParentElement.createObject());
    			locateFieldAndParseIt(root, keyAndDataDelimiter, data, errors, path);                
                return;
    		} 
    		currentParent = grandParent;
		}
	}

    /**
	 * Check if the field is at the proper order inside current parent.
	 * @param currentParent
	 * @param element
	 * @return whether the order is correct
	 */
	private boolean isOrderCorrect(ComplexDataObject currentParent, Element element) {
		if (allowFieldsOutOfOrder)
			return true;
		
		int previousChildIndex = -1;
        Element e;
		for (int i = currentParent.getElementDeclCount() - 1; i > 0; i--) {
		    e = currentParent.getElementDecl(i);
		    if (currentParent.getElementCount(e.getName()) > 0) {
		        previousChildIndex = i;
		        if (previousChildIndex > currentParent.getElementDeclIndex(element)) {
		            if (isEnabledLogFor(currentContext, Level.DEBUG))
		                debug( e, currentContext, "Field " + e.getType().getInitiator()[0] + " is possibly out of order");
		        }
		        break;
		    }
		}
		
		return previousChildIndex <= currentParent.getElementDeclIndex(element);
	}
    
	/**
	 * Returns whether logging is enabled for the given level.
	 */
	final boolean isEnabledLogFor(ComplexDataObject cdo, Level level) {
	    return  getLog(cdo).isEnabledFor(level);
	}
	
	private Logger getLog(ComplexDataObject backup) {
	    ComplexDataObject root = parentsTree.isEmpty() ? null : parentsTree.getLast();
	    if (root != null)
	        backup = root;
		return backup.getLog();
	}

    void warn(Element directParent, ComplexDataObject cdo, String text) {
	    String message = computeCurrentPath(directParent, cdo) + ": " + text;
	    getLog(cdo).warn(message);
	}
	
	void info(Element directParent, ComplexDataObject cdo, String text) {
	    String message = computeCurrentPath(directParent, cdo) + ": " + text;
	    getLog(cdo).info(message);
	}
	
	void debug(Element directParent, ComplexDataObject cdo, String text) {
         String message = computeCurrentPath(directParent, cdo) + ": " + text;
	     getLog(cdo).debug(message);
	}

    private StringBuffer computeCurrentPath(Element directParent, 
            ComplexDataObject context) {
	    StringBuffer result = new StringBuffer();
	    
	    ListIterator parents = 
	        parentsTree.listIterator(parentsTree.size());
	    while (parents.hasPrevious()){
	        ComplexDataObject parent = (ComplexDataObject) parents.previous();
	        result.append(parent.getName());
	        if (parents.hasPrevious()) 
	            result.append('/');
	    }
	    if (context != null && (parentsTree.isEmpty() ||  context != parentsTree.get(0)))    {
	        if (result.length() != 0)
	            result.append('/');
	        result.append(context.getName());
	    }
	    if (directParent != null && (parentsTree.isEmpty() ||  
	            directParent != parentsTree.get(0).getDefiningElementDecl())) {
	        if (result.length() != 0)
	            result.append('/');
	        result.append(directParent.getName());
	    }
	    if (result.length() == 0 && directParent != null)
	        result.append(directParent.getName());
	    
	    return result;
	}
    
    private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, EventMessage eventMessage, List errors) {
        errors.add(new ParserError(reason, context, component, eventMessage, computeCurrentPath(null, context), (lastPoint != null ? lastPoint.getOffset() : 0),
                     buffer.getLineNumber(), buffer.getColumnNumber()));
    }

    private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, Exception exception, List errors) {
        errors.add(new ParserError(reason, context, component, exception, computeCurrentPath(null, context), 
                (lastPoint != null ? lastPoint.getOffset() : 0), buffer.getLineNumber(), buffer.getColumnNumber()));
    }
    
    private ParserError[] parserErrors(List errors) {

        Iterator it = errors.iterator();
        if (it.hasNext()) {		
            ParserError last = (ParserError) it.next();
            while (it.hasNext()) {
                ParserError current = (ParserError) it.next();
                if (last.getFieldName().startsWith(current.getFieldName()))
                    it.remove();
                last = current;
            }
        }
        List errorsTemp = new ArrayList(errors);
        it = errors.iterator();
        while (it.hasNext()) {
            DataComponent component = ((ParserError) it.next()).getComponent();
            if (component instanceof Element && ((Element)component).isIdentifier())
                it.remove();
        }
        if(errors.isEmpty())
            errors = errorsTemp;
        return (ParserError[]) (ParserError[]) errors.toArray(
                new ParserError[errors.size()]);
    }                   
        
    private class FieldInfo {
        
        private List path;
        private XPathStatement lengthConstraint;
        
        /**
         * @param path
         * @param lengthConstraint
         */
        public FieldInfo(List path, XPathStatement lengthConstraint) {
            this.path = path;
            this.lengthConstraint = lengthConstraint;
        }
    
        /** @return path*/
        public List getPath() {
            return path;
        }
        
        /** @return lengthConstraint */
        public XPathStatement getLengthConstraint() {
            return lengthConstraint;
        }
        
    }
    
    private void printProperties(ComplexDataObject context) {
        getLog(context).debug("Starting parse with affected properties:");
        getLog(context).debug("End of data is required: " + (endOfDataRequired ? "yes" : "no"));
        getLog(context).debug("Look ahead: " + lookAhead);
        getLog(context).debug("Look behind: " + lookBehind);
        getLog(context).debug("Allow Fields Out Of Order: " + (allowFieldsOutOfOrder ? "yes" : "no"));
        getLog(context).debug("Allow Fields with No Data: " + (allowNoData ? "yes" : "no"));
        getLog(context).debug("Ignore Repeating Group Order: " + (ignoreRepeatingGroupOrder ? "yes" : "no"));
        getLog(context).debug("Income data charset: " + (getEncoding() != null ? getEncoding() : "UTF-8") );
        if (null != context.getDefiningElementDecl())
            getLog(context).debug("Expected element: " + context.getDefiningElementDecl().getClass().getName());
        else
            getLog(context).debug("Expected element was not specified");
    }
    
    private static class FIXMapCache {
        
        private static FIXMapCache cache;
        
        private Map<DataType, Map> keyMapMap = new HashMap< DataType, Map>();
        
        /**
         * @return singleton
         */
        public static FIXMapCache getInstance() {
            if (cache == null)
                cache = new FIXMapCache();
            return cache;
        }
        
        public boolean containsCacheForType(DataType dataType) {
            return keyMapMap.containsKey(dataType);
        }
        
        public Map getCacheForType(DataType dataType) {
            return keyMapMap.get(dataType);
        }
        
        public void addCacheForType(DataType dataType, Map cache) {
            keyMapMap.put(dataType, cache);
        }
    }
}
