package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.ShortDataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Source implementation for JSON data, parsed with the Jackson streaming parser. <p>
 * 
 * The standard access/extraction/sink is on invoking the <code>readObject(...)</code> method.
 * 
 * The data is added into the CDO model by the private <code>parseRawJsonInto(...)</code> method, which walks
 * the parser's token sequence and places each value as an element or attribute of the current object.
 * 
 * JSON has a basic format of:
 * <pre>
 *	{ "<field>" : "value", ...}
 * </pre>
 */
public final class JsonSource extends Source {

    /**
     * Initialise logger.
     */
    private final static Logger LOG = Utils.DEFAULT_LOG;

    private static final String UNABLE_TO_PLACE_POSTFIX = "\" as an object or an attribute.";
    private static final String UNABLE_TO_PLACE_PREFIX = "Unable to place \"";
    private static final long serialVersionUID = 7790665978787864161L;
    public static final String PARSED_VALUE_AND_TYPE_MISMATCH_ERROR = "Parsed value is wider than recipient model field type.";
    private transient ComplexDataObject rootNodeCdo;

    private int depth = 0; // a debugging tool that aids in the presentaton of content. start of an object is '{'

    public JsonSource() {}

    public JsonSource(InputStream inputStream) {
        super(inputStream);
    }

    public JsonSource(JsonSource toClone) {
        this.depth = toClone.depth;
        this.rootNodeCdo = toClone.rootNodeCdo;
    }

    public JsonSource(Reader reader) {
        super(reader);
    }
    
    @Override
    public Object clone() {
		return new JsonSource(this);
	}

    /*
     * Internal
     */
    private ComplexDataObject getCdo() {
        return this.rootNodeCdo;
    }

    /**
     * Creates a configured parser over the input stream, or over the reader when an encoding is set
     * or no stream is available.
     */
    private JsonParser getJsonParser() {
        JsonParser parser = null;
        try {
            // With no encoding set, the stream is handed to Jackson, which detects the encoding
            // itself; once an encoding is set, the reader is used so that it governs decoding.
            if (getInputStream() != null && this.getEncoding() == null) {
                parser = this.setParserOptions(this.getParser(this.getInputStream()));
            } else
                parser = this.setParserOptions(this.getParser(this.reader()));
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException during setup surfaces as an unchecked IllegalStateException, so
            // callers of getJsonParser see no checked exception here.
            throw new IllegalStateException("Parser setup failed:" + e.getMessage());
        }
        return parser;
    }

    /**
     * @param parser the parser to configure
     * @return the same parser
     */
    private JsonParser setParserOptions(JsonParser parser) {
        assert (parser != null);
        /*
         *  properties that should be on
         */
        parser.enable(JsonParser.Feature.INTERN_FIELD_NAMES);
        // Lets the parser accept NaN and Infinity tokens; such values reach the double path, where
        // a float field rejects them because NaN fails both range comparisons.
        parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
        
        /*
         *  properties that should be off
         */
        parser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
        parser.disable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
        parser.disable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
        parser.disable(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS);
        parser.disable(JsonParser.Feature.ALLOW_COMMENTS);
        parser.disable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
        parser.disable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
        // Field names are looked up in the model by exact text, so they must stay as written in
        // the input.
        parser.disable(JsonParser.Feature.CANONICALIZE_FIELD_NAMES);
        return parser;
    }

    /**
     * @param is the stream to read from
     * @return a new parser
     * @throws IOException
     */
    private JsonParser getParser(InputStream is) throws IOException {
        assert (is != null);
        JsonParser jp = null;
        JsonFactory jfactory = new JsonFactory();
        try {
            /*** read from JSON string using InputStream */
            jp = jfactory.createJsonParser(is);

        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        return jp;
    }

    /**
     * @param raw the reader to read from
     * @return a new parser
     * @throws IOException
     */
    private JsonParser getParser(Reader raw) throws IOException {
        assert (raw != null);
        JsonParser jp = null;
        JsonFactory jfactory = new JsonFactory();
        try {
            /*** read from JSON string using Reader */
            jp = jfactory.createJsonParser(raw);

        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        return jp;
    }

    /**
     * @param root the object to populate
     * @throws IOException
     */
    private void parseRawJsonInto(ComplexDataObject root) throws IOException {
        assert (root != null);
        JsonParser pJson = this.getJsonParser();
        assert (pJson != null);
        // A parser that has already read tokens would misplace values, so only a fresh parser
        // positioned before the first token is accepted.
        if (pJson.getCurrentToken() != null) {
            throw new IllegalStateException("Parser is not at the start of the token sequence.");
        }
        // Set before parsing starts because extractObjectCdo compares field names against the
        // root's name.
        this.rootNodeCdo = root;
        pJson.nextToken();
        // Each extractContent call must advance the parser at least one token, or this loop never
        // ends; every case either calls nextToken or delegates to a method that does.
        while(pJson.hasCurrentToken()) {
    	    // The name passed is whatever field the parser is on; for a top-level object it is
    	    // null, which sends extractObjectCdo to its final branch.
    	    this.extractContent(this.rootNodeCdo, pJson, pJson.getCurrentName());
        }
    }

    /**
     * Handles the parser's current token and advances the parser.
     * 
     * @param parent
     * @param pJson
     * @param fieldName
     * @throws IOException
     */
    private void extractContent(ComplexDataObject parent, JsonParser pJson, String fieldName) throws IOException {
        assert (parent != null);
        assert (pJson != null);
        // A null token would make the switch throw a NullPointerException; callers only come here
        // while hasCurrentToken() is true.
        JsonToken t = pJson.getCurrentToken();
        
        switch(t)
        {
            case VALUE_STRING:
            	if(LOG.isDebugEnabled())
            		LOG.debug(new StringBuilder().append("\n").append(this.pMultiChar(this.depth, '\t')).append("[VALUE]\"")
	        			.append(pJson.getCurrentName()).append("\"").append(":[STRING:").append(this.scalarValue(pJson.getCurrentToken()))
	        			.append("]\"").append(pJson.getText()).append("\"").toString());
                this.addFieldValueToContainer(parent, fieldName, pJson.getText());
                pJson.nextToken();
                break;

            case VALUE_FALSE: // boolean
            	if(LOG.isDebugEnabled())
            		LOG.debug(new StringBuilder().append("\n").append(this.pMultiChar(this.depth, '\t')).append("[VALUE]\"")
                	   .append(pJson.getCurrentName()).append("\"").append(":[LITERAL:").append(this.scalarValue(pJson.getCurrentToken()))
                	   .append("]\"false\"").toString());
                this.addFieldValueToContainer(parent, fieldName, false);
                pJson.nextToken();
                break;

            case VALUE_TRUE: // boolean
            	if(LOG.isDebugEnabled())
            		LOG.debug(new StringBuilder().append("\n").append(this.pMultiChar(this.depth, '\t')).append("[VALUE]\"")
            			.append(pJson.getCurrentName()).append("\"").append(":[LITERAL:").append(this.scalarValue(pJson.getCurrentToken()))
            			.append("]\"true\"").toString());
            	this.addFieldValueToContainer(parent, fieldName, true);
                pJson.nextToken();
                break;

            case VALUE_NULL: // field has no value; a null is placed.
            	if(LOG.isDebugEnabled())
            		LOG.debug(new StringBuilder().append("\n").append(this.pMultiChar(this.depth, '\t')).append("[VALUE]\"")
            			.append(pJson.getCurrentName()).append("\"").append(":[NULL:").append(this.scalarValue(pJson.getCurrentToken()))
            			.append("]\null\"").toString());
            	this.addFieldValueNullToContainer(parent, fieldName);
                pJson.nextToken();
                break;

            case VALUE_NUMBER_INT: // inc. short long
            	if(LOG.isDebugEnabled())
	            	LOG.debug(new StringBuilder().append("\n").append(this.pMultiChar(this.depth, '\t')).append("[VALUE]\"")
	            		.append(pJson.getCurrentName()).append("\"").append(":[INT:").append(this.scalarValue(pJson.getCurrentToken()))
	            		.append("]\"").append(pJson.getLongValue()).append("\"").toString());
            	// JSON integers are read as long; the long overload parses its text with the field's
            	// type, so an integer too large for a long fails inside Jackson instead.
            	this.addFieldValueToContainer(parent, fieldName, pJson.getLongValue());
                pJson.nextToken();
                break;

            case VALUE_NUMBER_FLOAT: //float with or without exponent doubles.
            	if(LOG.isDebugEnabled())
            		LOG.debug(new StringBuilder().append("\n").append(this.pMultiChar(this.depth, '\t')).append("[VALUE]\"")
                		.append(pJson.getCurrentName()).append("\"").append(":[FLOAT:").append(this.scalarValue(pJson.getCurrentToken()))
                		.append("]\"").append(pJson.getDoubleValue()).append("\"").toString());
            	// Every JSON fraction or exponent number arrives as a double, so decimal fields
            	// get double precision, not the exact text.
            	this.addFieldValueToContainer(parent, fieldName, pJson.getDoubleValue());
                pJson.nextToken();
                break;

            case FIELD_NAME:
            	if(LOG.isDebugEnabled())
	            	LOG.debug("\n" + this.pMultiChar(this.depth, '\t') + "[FIELD:" + fieldName + ", " + this.scalarValue(pJson.getCurrentToken()) + ", " +
	            			pJson.getParsingContext());
            	// The name is not consumed here; the next value token still reports it through
            	// getCurrentName(), and that name is used to place the value.
            	pJson.nextToken();
                break;

            case START_OBJECT: // extractObjectCdo consumes the object, including its end.
            	if(LOG.isDebugEnabled())
            		LOG.debug("\n" + this.pMultiChar(this.depth++, '\t') + "[OBJECT(" + fieldName + "):" + this.scalarValue(pJson.getCurrentToken()) + ", parent:" + parent.getName() + ", "
            			+ pJson.getParsingContext() + "]{");
                this.extractObjectCdo(parent, pJson);
                break;

            case END_OBJECT:
            	if(LOG.isDebugEnabled())
            		LOG.debug(new StringBuilder().append("\n").append(this.pMultiChar((this.depth > 0)?--this.depth:this.depth, '\t'))
            			.append("}[OBJECT:").append(this.scalarValue(pJson.getCurrentToken())).append("]").toString());
                pJson.nextToken();
                break;

            case START_ARRAY: // extractArrayCdo consumes the array, including its end.
            	if(LOG.isDebugEnabled())
            		LOG.debug("\n" + this.pMultiChar(this.depth++, '\t') + "[ARRAY(" + fieldName + "):" + this.scalarValue(pJson.getCurrentToken())
            			+ ", " + pJson.getParsingContext() + "][");
                this.extractArrayCdo(parent, pJson);
                break;

            case END_ARRAY:
            	if(LOG.isDebugEnabled())
            		LOG.debug(new StringBuilder().append("\n").append(this.pMultiChar((this.depth > 0)?--this.depth:this.depth, '\t'))
            			.append("][ARRAY:").append(this.scalarValue(pJson.getCurrentToken())).append("]").toString());
                pJson.nextToken();
                break;

            case NOT_AVAILABLE:
            	if(LOG.isDebugEnabled())
            		LOG.debug("JsonParser returned NOT_AVAILABLE. Trying again...");
                pJson.nextToken();
                break;
            
            case VALUE_EMBEDDED_OBJECT:
            	throw new UnsupportedOperationException("Embedded objects are not supported:"+t.toString());

            default: {
            		String tString = t.toString();
            		UnsupportedOperationException ex = new UnsupportedOperationException("Can't handle:" + t.toString());
            		if(LOG.isEnabledFor(Level.ERROR)) 
            			LOG.error("Can't handle:" + tString,ex);
            		throw ex;
            	}
            }
    }

    /**
     * {  .. } pattern: 'could' be multiple levels of nesting...
     * 
     * @param parent
     * @param pJson
     * @throws IOException
     * @throws JsonParseException
     */
    private void extractObjectCdo(ComplexDataObject parent, JsonParser pJson) throws IOException, JsonParseException {
        assert (parent != null);
        assert (pJson != null);
        // Current name is an attribute of the parent
        if(pJson.getCurrentName() != null && parent.containsAttrDecl(pJson.getCurrentName())){
        	if(pJson.getCurrentToken() == JsonToken.START_OBJECT)
        		throw new IOException(JsonSource.UNABLE_TO_PLACE_PREFIX + pJson.getCurrentName() + JsonSource.UNABLE_TO_PLACE_POSTFIX);
        	this.extractContent(parent, pJson, pJson.getCurrentName());
        }
        //Fix for when the current name is the same as the root node name
        else if(pJson.getCurrentName() != null && !pJson.getCurrentName().equals(this.rootNodeCdo.getName()) && (parent.containsElementDecl(pJson.getCurrentName()) ||!pJson.getCurrentName().startsWith("@") && 
        		parent.getSubstitute(pJson.getCurrentName()) != null && !parent.getSubstitute(pJson.getCurrentName()).equals(pJson.getCurrentName())))
        {
        	Element e = parent.getElementDecl(pJson.getCurrentName());
        	Element ref = e.getElementRef();
        	// When the declared element refers to another element that has a substitution for this
        	// name, the substitute is used to build the child.
        	if(ref != null && ref.getSubstitution(pJson.getCurrentName()) != null)
        		e = ref.getSubstitution(pJson.getCurrentName());
        	String parserKey = pJson.getCurrentName();
        	Object child = e.createObject();
        	// The child is attached only when the parser sits on the opening brace, not on the
        	// field name.
        	if(!pJson.getCurrentToken().equals(JsonToken.FIELD_NAME))
        		parent.addElement(parserKey, child);
        	pJson.nextToken();
        	// The child's fields are read until its closing brace; the brace is then passed to
        	// extractContent, which consumes it with the parent's context.
        	while (pJson.hasCurrentToken() && !pJson.getCurrentToken().equals(JsonToken.END_OBJECT))
        	{
        		this.extractContent((ComplexDataObject) child, pJson, pJson.getCurrentName());
        	}
        	if(pJson.hasCurrentToken() && pJson.getCurrentToken().equals(JsonToken.END_OBJECT))
        	{
        		this.extractContent(parent, pJson, pJson.getCurrentName());
        	}
        }else if(pJson.getCurrentName() != null && !pJson.getCurrentName().equals(parent.getName()))
        {
        	// An object whose name the parent does not declare is skipped over whole, including
        	// its nested fields and its end.
        	pJson.skipChildren();
        	pJson.nextToken();
        }
        else{
	        // Reached for a root-level object or one named like the parent; its brace is skipped
	        // and the contents go into the parent.
	        pJson.nextToken();
	        this.extractContent(parent, pJson, pJson.getCurrentName());        
        }
    }

    /**
     * Task to deal with arrays. These are formed of brackets of elements separated by commas.
     * Arrays whose name is not an element of the parent are skipped over.
     * 
     * @param parent
     * @param pJson
     * @throws IOException 
     */
    private void extractArrayCdo(ComplexDataObject parent, JsonParser pJson) throws IOException {
        assert (parent != null);
        assert (pJson != null);
        // An array whose name is not an element of the parent is not read element by element; it
        // is skipped over whole, including its end.
        if (pJson.getCurrentName() != null && parent.containsElementDecl(pJson.getCurrentName())) {
            Element e = parent.getElementDecl(pJson.getCurrentName());
            String parserKey = pJson.getCurrentName();
            Object child = null;
            pJson.nextToken();
            while (pJson.hasCurrentToken() && !pJson.getCurrentToken().equals(JsonToken.END_ARRAY))
            {
		    	// Each anonymous object in the array becomes a new child under the array's key, so
		    	// [{..},{..}] gives two repeated elements.
		    	if(pJson.getCurrentToken().equals(JsonToken.START_OBJECT)){
		    		if(pJson.getCurrentName() == null)
		    		{
		    			child = e.createObject();
		    			parent.addElement(parserKey, child);
		        	}
		        	this.extractContent((ComplexDataObject) child, pJson, pJson.getCurrentName());
		        }
		        else{
		        	// A scalar array entry has no name of its own, so it is placed under the
		        	// array's key, giving one repeated value per entry.
		        	if(pJson.getCurrentName() == null)
		        	{
		        		this.extractContent(parent, pJson, parserKey);
		        	}
		        	else
		        	{
		        		// A named token inside an array entry goes into the most recent object
		        		// child; child stays null until the first START_OBJECT.
		        		this.extractContent((ComplexDataObject) child, pJson, pJson.getCurrentName());
		        	}
		        }
            }
            if(pJson.hasCurrentToken() && pJson.getCurrentToken().equals(JsonToken.END_ARRAY))
            {
            	this.extractContent(parent, pJson, pJson.getCurrentName());
            }
        } else {
        	// do not assign the parent to any of the children
            pJson.skipChildren();
            pJson.nextToken();
        }
    }

    /**
     * Places a string value into the parent as an element, or else as an attribute, of the given name.
     * 
     * @param parent
     * @param fieldName
     * @param fieldValue
     * @throws IOException if the parent has no element or attribute of that name
     */
    private void addFieldValueToContainer(ComplexDataObject parent, String fieldName, String fieldValue) throws IOException {
        assert (parent != null);
        assert (fieldName != null);
        assert (fieldValue != null);
        try {
            if (parent.containsElementDecl(fieldName)) {
                Element element = parent.getElementDecl(fieldName);
                assert (element != null);
                // An element declaration takes priority over an attribute of the same name; the
                // declared type parses the text.
                parent.addElement(fieldName, element.parseObject(fieldValue));
            } else if (parent.containsAttrDecl(fieldName)) {
                Attribute attr = parent.getAttrDecl(fieldName);
                assert (attr != null);
                parent.setAttr(fieldName, attr.parseObject(fieldValue));
            } else {
                throw new IOException(JsonSource.UNABLE_TO_PLACE_PREFIX + fieldName + JsonSource.UNABLE_TO_PLACE_POSTFIX);
            }
        } catch (IllegalArgumentException e) {
        	if(LOG.isEnabledFor(Level.ERROR))
        		LOG.error("Element declaration not located in parent type definition.", e);
            // An IllegalArgumentException from the model is logged and then thrown again
            // unchanged, not wrapped in an IOException.
            throw e;
        }
    }
    
    /**
     * Task invoked when a field has a null value.
     * 
     * @param parent
     * @param fieldName
     * @throws IOException
     * @throws JsonParseException
     */
    private void addFieldValueNullToContainer(ComplexDataObject parent, String fieldName) throws IOException, JsonParseException {
        assert (parent != null);
        assert (fieldName != null);
        try {
            if (parent.containsElementDecl(fieldName)) {
                Element element = parent.getElementDecl(fieldName);
                assert (element != null);
                parent.addElement(fieldName, null);
            } else if (parent.containsAttrDecl(fieldName)) {
                parent.setAttr(fieldName,  null);
            } else {
                throw new IOException(JsonSource.UNABLE_TO_PLACE_PREFIX + fieldName + JsonSource.UNABLE_TO_PLACE_POSTFIX);
            }
        } catch (IllegalArgumentException e) {
        	if(LOG.isEnabledFor(Level.ERROR))
        		LOG.error("Element declaration not located in parent type definition.", e);
            throw e;
        }
    }
    
    /**
     * Set floating point field values.
     * 
     * @param parent
     * @param fieldName
     * @param fieldValue
     * @throws IOException
     * @throws JsonParseException
     */
    private void addFieldValueToContainer(ComplexDataObject parent, String fieldName, double fieldValue) throws IOException, JsonParseException {
        assert (parent != null);
        assert (fieldName != null);
        
        try {
            if (parent.containsElementDecl(fieldName)) {
                Element element = parent.getElementDecl(fieldName);
                assert (element != null);
                if(element.getType() instanceof FloatDataType)
                {
                	// Float fields take only finite values within float range; for example 1e39
                	// exceeds Float.MAX_VALUE (about 3.4e38) and is rejected, not stored as
                	// infinity.
                	if(fieldValue >= -Float.MAX_VALUE && fieldValue <= Float.MAX_VALUE)
                        parent.addElement(fieldName, (float) fieldValue);
                	else
                		throw new IOException(PARSED_VALUE_AND_TYPE_MISMATCH_ERROR);
                }else
                    parent.addElement(fieldName, element.parseObject(fieldValue + ""));
            } else if (parent.containsAttrDecl(fieldName)) {
                parent.setAttr(fieldName, fieldValue);
            } else {
                throw new IOException(JsonSource.UNABLE_TO_PLACE_PREFIX + fieldName + JsonSource.UNABLE_TO_PLACE_POSTFIX);
            }
        } catch (IllegalArgumentException e) {
        	if(LOG.isEnabledFor(Level.ERROR))
        		LOG.error("Element declaration not located in parent type definition.", e);
            throw e;
        }
    }

    /**
     * Set integer field values.
     * 
     * @param parent
     * @param fieldName
     * @param fieldValue
     * @throws IOException
     * @throws JsonParseException
     */
    private void addFieldValueToContainer(ComplexDataObject parent, String fieldName, long fieldValue) throws IOException, JsonParseException {
        assert (parent != null);
        assert (fieldName != null);
        try {
            if (parent.containsElementDecl(fieldName)) {
                Element element = parent.getElementDecl(fieldName);
                assert (element != null);
                if(element.getType() instanceof ShortDataType) {
                	// Short fields accept -32768 to 32767; 40000 fails with the width-mismatch
                	// IOException and is not wrapped around.
                	if(fieldValue >= Short.MIN_VALUE && fieldValue <= Short.MAX_VALUE)
                		parent.addElement(fieldName, (short) fieldValue);
                	else
                		throw new IOException(PARSED_VALUE_AND_TYPE_MISMATCH_ERROR);
                }
                else
                	parent.addElement(fieldName, element.parseObject(fieldValue + ""));
            } else if (parent.containsAttrDecl(fieldName)) {
                Attribute attr = parent.getAttrDecl(fieldName);
                // For attributes, the number is turned back into text and parsed by the
                // attribute's own type.
                parent.setAttr(fieldName, attr.parseObject(fieldValue + ""));
            } else {
                throw new IOException(JsonSource.UNABLE_TO_PLACE_PREFIX + fieldName + JsonSource.UNABLE_TO_PLACE_POSTFIX);
            }
        } catch (IllegalArgumentException e) {
        	if(LOG.isEnabledFor(Level.ERROR))
        		LOG.error("Element declaration not located in parent type definition.", e);
            throw e;
        }
    }
    
    /**
     * Set boolean field values.
     * 
     * @param parent
     * @param fieldName
     * @param fieldValue
     * @throws IOException
     * @throws JsonParseException
     */
    private void addFieldValueToContainer(ComplexDataObject parent, String fieldName, boolean fieldValue) throws IOException, JsonParseException {
        assert (parent != null);
        assert (fieldName != null);
        try {
            if (parent.containsElementDecl(fieldName)) {
                Element element = parent.getElementDecl(fieldName);
                assert (element != null);
                parent.addElement(fieldName, fieldValue);
            } else if (parent.containsAttrDecl(fieldName)) {
                parent.setAttr(fieldName, fieldValue);
            } else {
                throw new IOException(JsonSource.UNABLE_TO_PLACE_PREFIX + fieldName + JsonSource.UNABLE_TO_PLACE_POSTFIX);
            }
        } catch (IllegalArgumentException e) {
        	if(LOG.isEnabledFor(Level.ERROR))
        		LOG.error("Element declaration not located in parent type definition.", e);
            throw e;
        }
    }

    /**
     * 
     * @param multi must be less than 30
     * @param token the character to repeat
     * @return the token repeated multi times
     */
    private String pMultiChar(int multi, char token) {
        assert (multi < 30);
        // The argument is only the starting buffer size; a negative multi would throw
        // IllegalArgumentException.
        StringWriter writer = new StringWriter(multi);
        for (int idx = 0; idx < multi; idx++) {
            writer.append(token);
        }
        return writer.toString();
    }

    /**
     * 
     * @param type the token to describe
     * @return "scalar" or "non-scalar"
     */
    private String scalarValue(JsonToken type) {
        assert (type != null);
        return type.isScalarValue() ? "scalar" : "non-scalar";
    }

    /**
     * Populates the given object from the JSON data.
     * 
     * @param parent populated
     * @throws IOException 
     */
    @Override
    public void readObject(ComplexDataObject parent) throws IOException {
        assert (parent != null);
        this.parseRawJsonInto(parent);
    }

    /**
     * Creates the root object from the element declaration and populates it from the JSON data.
     * @throws IOException 
     */
    @Override
    public ComplexDataObject readObject(Element el) throws IOException {
        assert (el != null);
        this.setRootNodeCdo((ComplexDataObject) el.createObject());
        this.parseRawJsonInto(this.getCdo());
        return this.getCdo(); // this will always be the root element.
    }

    /**
     * @param rootNodeCdo
     */
    private void setRootNodeCdo(ComplexDataObject rootNodeCdo) {
        this.rootNodeCdo = rootNodeCdo;
    }

	@Override
	public boolean ready() {
		try {
			// An input stream, if present, takes priority over the reader, matching the check in
			// getJsonParser only when no encoding is set.
			if (this.getInputStream()!=null)
				return this.getInputStream().available() > 0;
			else
				return this.getReader().ready();
		} catch (IOException e) {
			return false;
		}
	}

}
