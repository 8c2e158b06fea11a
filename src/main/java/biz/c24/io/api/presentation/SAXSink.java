/*
 * Turns a ComplexDataObject tree into a stream of SAX events on a ContentHandler, plus comments,
 * CDATA, DTD and entity events on an optional LexicalHandler. writeObject is the entry point: it
 * sends document-level events, then recurses through writeComplex. writeComplex hands leaf values
 * to writeSimple, absent nillable elements to writeNill and text to encodeCharacters. One shared
 * AttributesImpl is cleared and refilled just before each startElement, so attributes are built
 * for one element at a time. Values equal to a declared default or fixed value are left out unless
 * the matching flag is set, and a ContentHandler must be set before writeObject is called.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class SAXSink extends Sink {
	/**
	 * When false, optional attributes and elements whose value matches the declared default are
	 * left out of the output.
	 */
	private boolean writeOptionalDefaultValues;
	private boolean writeOptionalFixedValues;
	private boolean writeEntityReferences;

	/**
	 * Null means values are formatted by LoaderUtils rather than by a DecimalFormat.
	 */
	private DecimalFormat numberFormat;
    private ContentHandler contentHandler;
    private LexicalHandler lexicalHandler;
    /**
     * Passed to Utils.getPrefix when choosing the qualified name of complex elements.
     */
    private boolean preserveNamespacePrefix;


    /**
     * Reused buffer for the attributes of the element about to be started; callers clear it before
     * filling it.
     */
    private transient AttributesImpl atts = new AttributesImpl();
    /**
     * Created lazily by generateVariableName and looked up there when picking a namespace prefix.
     */
    private Set variableNames;
    

    public SAXSink() {}

    /**
     * Copy constructor used by clone; the number format is cloned so later changes to one sink's
     * format do not reach the other, while both handlers are shared by reference.
     */
    public SAXSink(final SAXSink clone) {
        writeOptionalDefaultValues = clone.writeOptionalDefaultValues;
        writeOptionalFixedValues = clone.writeOptionalFixedValues;
        writeEntityReferences = clone.writeEntityReferences;
        if (clone.numberFormat != null) {
            numberFormat = (DecimalFormat)clone.numberFormat.clone();
        }
        contentHandler = clone.contentHandler;
        lexicalHandler = clone.lexicalHandler;
    }
    
    /**
     * Must be set before writeObject, which otherwise throws IllegalArgumentException.
     */
    public void setContentHandler(final ContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }
    
    /**
     * Optional; without it, comments, DTD, CDATA and entity events are not sent.
     */
    public void setLexicalHandler(final LexicalHandler lexicalHandler) {
        this.lexicalHandler = lexicalHandler;
    }

	/**
	 * Specifies whether this <code>SAXSink</code> should write elements with
	 * default values (i.e<code>minOccurs="0"</code> and
	 * <code>default="value"</code>.
	 * This is useful if you want to strictly comply to the schema and have to have 
	 * all the defaults written. Loaders/SAXSinks will only use defaults if they 
	 * are not set.
	 * This value defaults to false.
	 */
    public boolean isWriteOptionalDefaultValues() {
        return writeOptionalDefaultValues;
    }

	public void setWriteOptionalDefaultValues(boolean writeOptionalDefaultValues) {
		this.writeOptionalDefaultValues = writeOptionalDefaultValues;
	}

	/**
	 * Specifies whether this <code>SAXSink</code> should write elements
	 * that contain XML entity reference characters (such as '<' and '&')
	 * inside XML entities.
	 */
    public boolean isWriteEntityReferences() {
        return writeEntityReferences;
    }

    public void setWriteEntityReferences(boolean writeEntityReferences) {
        this.writeEntityReferences = writeEntityReferences;
    }

    /** @see #setWriteOptionalFixedValues(boolean) */
    public boolean isWriteOptionalFixedValues() {
        return writeOptionalFixedValues;
    }

    /**
     * Specifies whether this <code>SAXSink</code> should write elements with
     * fixed values (i.e<code>minOccurs="0"</code> and
     * <code>fixed="value"</code>.
     * This is useful if you want to strictly comply to the schema and have to have
     * all the fixed values written. Loaders/SAXSinks will only use defaults if they
     * are not set.
     * This value defaults to false.
     */
    public void setWriteOptionalFixedValues(boolean writeOptionalFixedValues) {
        this.writeOptionalFixedValues = writeOptionalFixedValues;
    }

	public DecimalFormat getNumberFormat() {
		return numberFormat;
	}
	
	public void setPreserveNamespacePrefix(final boolean preserveNamespacePrefix) {
        this.preserveNamespacePrefix = preserveNamespacePrefix;
    }

	/**
	 * Set the {@link DecimalFormat} to be used when writing <code>float</code>s,
	 * <code>decimal </code>s and <code>double</code>s. This <code>DecimalFormat</code>
	 * is also used when writing derived types (such as <code>int</code> and
	 * <code>byte</code>), but will <b>NOT</b> be used with <code>string</code>
	 * and other character types that derive from <code>string</code>.
	 * To preserve the original value format set this to <code>null</code>.
	 */
	public void setNumberFormat(DecimalFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * Emits one whole document: startDocument, an optional DTD, then the body, then endDocument. A
	 * null object produces no events at all, not even startDocument, though the missing handler is
	 * checked first.
	 */
	public void writeObject(final ComplexDataObject obj) throws IOException {
		if (contentHandler == null) {
			throw new IllegalArgumentException("contentHandler not set");
		}
		if (obj == null) return;
	    try {
	        contentHandler.startDocument();
	        
	        // The DTD is only reported when a DOCTYPE.name client property exists; the public and
	        // system ids may be null. startDTD is followed at once by endDTD because no DTD
	        // content is written.
	        if (lexicalHandler != null && obj.getClientProperty("DOCTYPE.name") != null) {
	            lexicalHandler.startDTD((String)obj.getClientProperty("DOCTYPE.name"), (String)obj.getClientProperty("DOCTYPE.publicId"), (String)obj.getClientProperty("DOCTYPE.systemId"));
	            lexicalHandler.endDTD();
	        }
	        
	        // A DocumentRoot carries document-level comments and processing instructions and wraps
	        // the real root, which may be complex or a simple value written against the root
	        // element declaration.
	        if (obj instanceof DocumentRoot) {
	        	writeComments(obj);
		        writeProcessingInstructions(obj);

				Object root = ((DocumentRoot) obj).getRootElement();
	
				if (root instanceof ComplexDataObject) {
				    writeComplex((ComplexDataObject) root);
				} else if (root != null) {
					writeSimple(
						root,
						((DocumentRoot) obj).getRootElementDecl(),
						obj);
				}
			} else {
				//Assume ComplexDataObject rather than Object if no DocumentRoot
				writeComplex(obj);
			}
			
	        contentHandler.endDocument();
		} catch (SAXException se) {
		    // Only the message of the SAXException is kept in the IOException; its cause is not
		    // attached.
		    throw new IOException(se.getMessage());
		}
	}

	/**
	 * Adds the present attributes of obj to the shared atts buffer, recursing into attribute
	 * groups so their members become attributes of the same element. It must run after
	 * atts.clear() and before startElement.
	 */
	private void writeAttribute(final ComplexDataObject obj) {
		if (obj == null) {
			return;
		}
		
		int aDeclCount = obj.getAttrDeclCount();
		for (int i = 0; i < aDeclCount; i++) {
			Attribute aDecl = obj.getAttrDecl(i);
			// A group is stored as a nested ComplexDataObject under the group's name; a null group
			// value returns at once from the recursive call.
			if(aDecl.isGroup()) {
				writeAttribute((ComplexDataObject) obj.getAttr(aDecl.getName()));
			}
			else if (obj.isAttrPresent(aDecl.getName())) {
				Object attr = obj.getAttr(aDecl.getName());
				String attrString = formatObjectAsXML(aDecl.getType(), attr);
				
				// The attribute is skipped only when every test fails: flag off, attribute
				// optional, default declared, formatted value equal to that default, and the value
				// was defaulted rather than set. For example, optional lang with default "en" that
				// was filled in by default is left out.
				if (isWriteOptionalDefaultValues()
					|| !aDecl.isOptional()
					|| aDecl.getDefaultValue() == null
					|| !aDecl.getDefaultValue().equals(attrString)
					|| !obj.isDefaultedAttribute(aDecl.getName())) {
						
                    // The same test for fixed values, except there is no defaulted-attribute
                    // check, so an optional attribute equal to its fixed value is dropped whenever
                    // the flag is off.
                    if (isWriteOptionalFixedValues()
                        || !aDecl.isOptional()
                        || aDecl.getFixedValue() == null
                        || !aDecl.getFixedValue().equals(attrString)) {
					String locaName = aDecl.getOriginalName();
					
					// Attributes are defaulted to unqualified unless they are global(top level)
					// REF'd or there is specific EXPLICIT instruction to qualify.
					boolean isQNameRequired = FormEnum.QUALIFIED == aDecl.getForm() || null != aDecl.getRef();
					
					// The namespace URI and prefix are only used when the attribute is qualified;
					// otherwise it has an empty URI and a bare local name.
					atts.addAttribute(
						isQNameRequired ? notNullString(aDecl.getModel().getTargetNamespace()) : "",
						locaName, 
						isQNameRequired ? prefix(Utils.getPrefix(attr, aDecl, obj, null, true), locaName) : locaName,
						LoaderUtils.toXMLAttributeType(aDecl.getType()),
						attrString);
				}
			}
		}
	}
	}

	/**
	 * Writes one complex object and, through recursion, its subtree. Element groups write no start
	 * or end tag of their own, so their children and text appear directly inside the enclosing
	 * element. For the rest, namespace mappings are started before startElement and ended after
	 * endElement.
	 */
	private void writeComplex(final ComplexDataObject obj) throws SAXException {
        writeProcessingInstructions(obj);
		
		String uri=null, localName=null, qName=null, xsiMapped=null, typeMapped=null;

		boolean isNotAnAttributeGroup;
		// The declaration this object was created from; its name, form and default or fixed values
		// drive the output.
		DataComponent dataComponentDecl = obj.getDefiningDecl();

		isNotAnAttributeGroup = !obj.getType().isAttributeGroup();
		
		boolean isNotAElementGroup = !obj.getType().isElementGroup();
		
		if (isNotAElementGroup) {
		    String tns = dataComponentDecl.getModel().getTargetNamespace();

			// Elements are defaulted to qualified if they are global(top level)
			// REF'd or there is specific EXPLICIT instruction to qualify.
		    uri = FormEnum.QUALIFIED == dataComponentDecl.getForm(true) || null != dataComponentDecl.getRef() ? notNullString(tns) : "";

		    localName = dataComponentDecl.getOriginalName();
		    
		    qName = prefix(Utils.getPrefix(obj, dataComponentDecl, obj.getParent(), null, false, preserveNamespacePrefix), localName);

			
			// The object's own prefix mappings must be announced before its startElement so they
			// are in scope for its name and attributes.
			writeNamespaces(obj, true);
	
			atts.clear();
			writeAttribute(obj);

			// The runtime type differs from the declared type, so an xsi:type attribute is added,
			// naming the type with a prefix for its namespace.
			if (dataComponentDecl.getType() != obj.getType()) {
				String localPrefix = Utils.getPrefix(obj, dataComponentDecl, obj.getParent(), obj.getModel().getTargetNamespace(), true);
				String xsiPrefix = Utils.getPrefix(obj, dataComponentDecl, obj.getParent(), "http://www.w3.org/2001/XMLSchema-instance", true);
				
				// When the type's namespace differs from the declaration's and neither it nor xsi
				// has a prefix in scope, a prefix made by generateVariableName is mapped for the
				// type's namespace, and xsi too if it has none. typeMapped and xsiMapped record
				// these so they are ended after endElement.
				if (obj.getType().getModel().getTargetNamespace() != null && dataComponentDecl.getModel().getTargetNamespace() != null &&
				        !obj.getType().getModel().getTargetNamespace().equals(dataComponentDecl.getModel().getTargetNamespace()) &&
				        localPrefix.equals("") && xsiPrefix.equals("")) {
				    // The type is in a different namespace from its declaring element and no prefixes
				    // are mapped for it, so map them around this element
				    localPrefix = this.generateVariableName(obj);
				    if (Utils.getXsiPrefix(obj).equals(""))
				        contentHandler.startPrefixMapping(xsiMapped = xsiPrefix(obj), "http://www.w3.org/2001/XMLSchema-instance");
				    contentHandler.startPrefixMapping(typeMapped = localPrefix, obj.getType().getModel().getTargetNamespace());
				    xsiPrefix = xsiPrefix(obj);
				} else if (xsiPrefix.equals("")) {
				    // The xsi prefix in scope, or else the usual one mapped around this element
				    if (Utils.getXsiPrefix(obj).equals(""))
				        contentHandler.startPrefixMapping(xsiMapped = xsiPrefix(obj), "http://www.w3.org/2001/XMLSchema-instance");
				    xsiPrefix = xsiPrefix(obj);
				}
				
		        atts.addAttribute(
					"http://www.w3.org/2001/XMLSchema-instance",
					"type",
					prefix(xsiPrefix, "type"),
					"CDATA",
					prefix(localPrefix, obj.getType().getOriginalName()));
			}

			// schemaLocation hints are kept as client properties and written back as xsi
			// attributes, using the xsi prefix in scope or "xsi".
			if (obj.getClientProperty("noNamespaceSchemaLocation") != null) {
		        atts.addAttribute(
					"http://www.w3.org/2001/XMLSchema-instance",
					"noNamespaceSchemaLocation",
					prefix(xsiPrefix(obj), "noNamespaceSchemaLocation"),
					"CDATA",
					(String)obj.getClientProperty("noNamespaceSchemaLocation"));
		    }

		    if (obj.getClientProperty("schemaLocation") != null) {
		        atts.addAttribute(
					"http://www.w3.org/2001/XMLSchema-instance",
					"schemaLocation",
					prefix(xsiPrefix(obj), "schemaLocation"),
					"CDATA",
					(String)obj.getClientProperty("schemaLocation"));
		    }

		    contentHandler.startElement(uri, localName, qName, atts);
			writeComments(obj);
		}

		// Simple content is formatted with the content type of the complex type, so a
		// DecimalFormat can apply to it.
		if (obj.isContentAllowed() &&
			obj.getContent() != null) {
			String value = formatObjectAsXML(obj.getType().getContentType(), obj.getContent());
			// Content equal to the declared default or fixed value is left out unless the matching
			// flag says to write it.
			if (	(isWriteOptionalDefaultValues() || dataComponentDecl.getDefaultValue() == null
				|| !dataComponentDecl.getDefaultValue().equals(value))
				&& (isWriteOptionalFixedValues() || dataComponentDecl.getFixedValue() == null
					|| !dataComponentDecl.getFixedValue().equals(value))) {

				encodeCharacters(obj, value);
			}
		}

		// Counts child elements and nils written so far; it is also the index of the next
		// mixed-text chunk, which places text between children.
		int totalElementPos = 0;


		int eDeclCount = obj.getElementDeclCount();
		
		for (int i = 0; i < eDeclCount; i++) {
			Element e = obj.getElementDecl(i);
			String name = e.getName();

			int eCount = obj.getElementCount(name);
			
			// locateIterator comes from Sink; its values are written after the eCount stored
			// values for the same declaration.
			final Iterator it = locateIterator(e);
			
			// The loop runs while stored values remain or the iterator has more. Past eCount,
			// eLocal is whatever getElementDecl returns for that index.
			for (int j = 0; j < eCount || it.hasNext(); j++) {
				Element eLocal = obj.getElementDecl(name, j);

				// Mixed text at index totalElementPos goes out before the child at the same
				// position, so chunk 0 precedes the first child, chunk 1 the second, and so on.
				if ( obj.isMixedContentAllowed() 
					&& totalElementPos< obj.getMixedContentCount() 
					&& obj.getMixedContent(totalElementPos) != null) {
					
					encodeCharacters(obj, obj.getMixedContent(totalElementPos));
				}

				Object element = j < eCount ? obj.getElement(eLocal.getName(), j) : it.next();
				// A null value for a nillable declaration becomes an empty element with
				// xsi:nil="true"; a null for a non-nillable one reaches writeSimple.
				if (null == element && e.isNillable()) {
					writeNill(obj, e);
				} else if (element instanceof ComplexDataObject) {
					writeComplex((ComplexDataObject) element);
				} else {
					writeSimple(element, eLocal, obj);
				}
				totalElementPos++;
			}
			
			// In a sequence, a required nillable element with no values still needs an xsi:nil
			// element, and it also uses up one mixed-text slot.
			if (0 == eCount && e.isNillable() && !e.isOptional() && ContentModelEnum.SEQUENCE == obj.getType().getContentModel()) {
			    writeNill(obj, e);
				totalElementPos++;
			}
		}

		// For other content models, such as a choice, when nothing at all was written, the first
		// required nillable declaration is emitted as nil so the content is not empty.
		if (0 == totalElementPos && ContentModelEnum.SEQUENCE != obj.getType().getContentModel()) {
			for (int i = 0; i < eDeclCount; i++) {
				Element e = obj.getElementDecl(i);
				if(e.isNillable() && !e.isOptional()) {
					writeNill(obj, e);
					totalElementPos++;
					break;
				}
			}
		}

		// Text chunks from totalElementPos onward are those not yet placed before a child.
		if (obj.isMixedContentAllowed()) {
			int contentCount = obj.getMixedContentCount();
			// A single chunk with no children is treated like simple content and dropped when it
			// equals the declared default or fixed value, with no flag able to keep it.
			if(1 == contentCount && 0 == totalElementPos) {
				String value = obj.getMixedContent(0);
				if (	(dataComponentDecl.getDefaultValue() == null || !dataComponentDecl.getDefaultValue().equals(value))
					&&	(dataComponentDecl.getFixedValue() == null	|| !dataComponentDecl.getFixedValue().equals(value))) {

					encodeCharacters(obj, value);
				}
			} else{
				for (int i = totalElementPos; i < contentCount; i++) {
					String mixedContent = obj.getMixedContent(i);
					if (mixedContent != null) {
						encodeCharacters(obj, mixedContent);
					}
				}
			}
		}

		// Mappings started for xsi:type are ended after endElement, followed by the object's own
		// mappings, matching the starts made before startElement.
		if (isNotAElementGroup) {
		    contentHandler.endElement(uri, localName, qName);
		    if (typeMapped != null) contentHandler.endPrefixMapping(typeMapped);
		    if (xsiMapped != null) contentHandler.endPrefixMapping(xsiMapped);
			writeNamespaces(obj, false);
		}
	}

	/**
	 * Writes one simple value as a start tag, text and end tag with no attributes, using eLocal
	 * for naming and formatting and the parent's namespace mappings and CDATA setting.
	 */
	private void writeSimple(final Object obj, final Element eLocal, final ComplexDataObject parent)
		throws SAXException {

		// Virtual elements produce no output.
		if (eLocal instanceof VirtualElement) {
			return;
		}

		String elString = formatObjectAsXML(eLocal.getType(), obj);

		boolean isDefaultValue = eLocal.getDefaultValue() != null && eLocal.getDefaultValue().equals(elString);


		// A non-null value is always written. A null value is skipped only when the element is
		// optional, the flag is off and the formatted string equals the declared default; the next
		// check does the same for the fixed value.
		if (!(obj == null) 
			|| isWriteOptionalDefaultValues() 
			|| !eLocal.isOptional() 
			|| !isDefaultValue) {
			
			boolean isFixedValue = eLocal.getFixedValue() != null && eLocal.getFixedValue().equals(elString);

			if (!(obj == null) 
				|| isWriteOptionalFixedValues() 
				|| !eLocal.isOptional() 
				|| !isFixedValue) {
				atts.clear();

				String originalName = eLocal.getOriginalName();
				// Qualified when its form is qualified or it is a ref; the namespace is the
				// element model's target namespace, null becoming "".
				String uri = FormEnum.QUALIFIED == eLocal.getForm(true) || null != eLocal.getRef() ? notNullString(eLocal.getModel().getTargetNamespace()) : "";
				String qName = prefix(Utils.getPrefix(elString, eLocal, parent, uri, false), originalName);

				// A qualified child of an unqualified parent element gets the parent's mappings
				// started around it, so its prefix is bound; they are ended again after its
				// endElement.
				if (!"".equals(uri) && FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) writeNamespaces(parent, true);
				contentHandler.startElement(uri, originalName, qName, atts);
				encodeCharacters(parent, elString);
				contentHandler.endElement(uri, originalName, qName);
				if (!"".equals(uri) && FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) writeNamespaces(parent, false);
			}
		}
	}

	/**
	 * Writes an empty element with xsi:nil="true" for a nillable declaration that has no value,
	 * naming it the same way writeSimple does.
	 */
	private void writeNill(ComplexDataObject parent, Element element) throws SAXException {
	    String originalName = element.getOriginalName();
		String uri = FormEnum.QUALIFIED == element.getForm(true) || null != element.getRef() ? notNullString(element.getModel().getTargetNamespace()) : "";
		String qName = prefix(Utils.getPrefix(null, element, parent, uri, false), originalName);

		if (!"".equals(uri) && FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) writeNamespaces(parent, true);

		// The xsi prefix is looked up from the parent's own mappings. Without one, "xsi" is mapped
		// around this element.
		String xsiPrefix = Utils.getPrefix(parent, element, parent.getParent(), "http://www.w3.org/2001/XMLSchema-instance", true);
		// An empty prefix means none was found for the xsi namespace, so "xsi" is mapped around
		// this one element and ended right after it.
		boolean mapXsi = xsiPrefix.length() == 0;
		if (mapXsi) xsiPrefix = "xsi";
        atts.clear();
        atts.addAttribute(
        	"http://www.w3.org/2001/XMLSchema-instance",
        	"nil",
        	prefix(xsiPrefix, "nil"),
        	"CDATA",
        	"true");
        
        if (mapXsi) contentHandler.startPrefixMapping(xsiPrefix, "http://www.w3.org/2001/XMLSchema-instance");
        contentHandler.startElement(uri, originalName, qName, atts);
        contentHandler.endElement(uri, originalName, qName);
        if (mapXsi) contentHandler.endPrefixMapping(xsiPrefix);
        
		if (!"".equals(uri) && FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) writeNamespaces(parent, false);
	}

	/**
	 * Starts or ends every namespace mapping stored on obj, so the calls made with start true and
	 * false come in matching sets.
	 */
	private void writeNamespaces(final ComplexDataObject obj, final boolean start) throws SAXException {
		int namespaceMappingCount = obj.getNamespaceMappingCount();
		for (int i = 0; i < namespaceMappingCount; i++) {
			NamespaceMapping nm = obj.getNamespaceMapping(i);
			// The xml prefix is bound by definition and must not be declared, so it is skipped
			// both ways.
			if (Utils.equals(nm.getPrefix(), "xml")) {
				continue;
			}
			if (start) {
			    // A null prefix stands for the default namespace, which SAX reports as "".
			    contentHandler.startPrefixMapping(notNullString(nm.getPrefix()), nm.getUri());
			} else {
			    contentHandler.endPrefixMapping(notNullString(nm.getPrefix()));
			}
		}
	}
	
	/**
	 * Comments are only sent through the lexical handler; without one they are dropped.
	 */
	private void writeComments(final ComplexDataObject obj) throws SAXException {
        if (lexicalHandler == null) {
            return;
        }
        
        int commentCount = obj.getCommentCount(); 
        for (int i = 0; i < commentCount; i++) {
            final String comment = obj.getComment(i);
            lexicalHandler.comment(comment.toCharArray(), 0, comment.length());
        }
    }
	
	/**
	 * One processingInstruction event per target, with the data stored for that target.
	 */
	private void writeProcessingInstructions(final ComplexDataObject obj) throws SAXException {
	    for (Iterator it = obj.processingInstructionTargetsIterator(); it.hasNext(); ) {
	        String target = (String)it.next();
	        contentHandler.processingInstruction(target, obj.getProcessingInstruction(target));
	    }
	}
	
	/**
	 * Integers and other number types use the DecimalFormat when one is set, unless the type is
	 * also a character type. Formatting errors give the text "[error]" instead of throwing.
	 */
	private String formatObjectAsXML(final DataType t, final Object obj) {
		try {
			if (numberFormat != null
				&& t instanceof NumberDataType
				&& !(t instanceof CharDataType))
				return numberFormat.format(obj);
			else
				return LoaderUtils.formatObjectAsXML(t, obj);
		} catch (IllegalArgumentException e) {
			return "[error]";
		}
	}

	/**
	 * Sends text for obj's content. Empty or null text sends nothing; the owning object's CDATA
	 * client property wraps the whole text in one CDATA section.
	 */
	private void encodeCharacters(final ComplexDataObject obj, final String str) throws SAXException {
		if (Utils.empty(str)) return;
		
		if (Utils.equals(obj.getClientProperty("CDATA"), Boolean.TRUE)) {
		    if (lexicalHandler != null) lexicalHandler.startCDATA();
		    contentHandler.characters(str.toCharArray(), 0, str.length());
		    if (lexicalHandler != null) lexicalHandler.endCDATA();
		} else {
			// Literal CDATA markers inside the text are turned into real CDATA events. For
			// "a<![CDATA[b]]>c", "a" is sent as text, "b" inside startCDATA and endCDATA, then "c"
			// as text.
			if (str.indexOf("<![CDATA[") != -1) {
				char chars[] = str.toCharArray();
			    int from = 0;
			    int startIndex = str.indexOf("<![CDATA[", from);
			    
				
			    while (startIndex != -1) {
			        // Only a non-empty stretch before the marker is sent.
			        if (startIndex - from > 0) contentHandler.characters(chars, from, startIndex - from); // write out any non-CDATA stuff, this will be escaped
			        
			        // The search for the closing marker starts after the opening one, so "]]>"
			        // inside the opening marker cannot match it.
			        int endIndex = str.indexOf("]]>", startIndex + "<![CDATA[".length());
					if (endIndex == -1) {
						// If we've got into the CDATA section but no end tags, let's assume the end of the string
						endIndex = str.length() ;
					}
			        
			        if (lexicalHandler != null) {
				        lexicalHandler.startCDATA();
				    }
			        contentHandler.characters(chars, startIndex + "<![CDATA[".length(), endIndex - (startIndex + "<![CDATA[".length())); // write out the CDATA
			        if (lexicalHandler != null) {
			            lexicalHandler.endCDATA();
			        }
			        // Skips past "]]>". With no closing marker, from becomes the string length
			        // plus three, which is past the end, so the search stops and no trailing text
			        // is written.
			        from = endIndex + "]]>".length();
			        
			        // look for the next CDATA section in the rest of the string
			        if(from <= str.length()) { 
			            startIndex = str.indexOf("<![CDATA[", from);
			        } else {
						startIndex = -1;
			        }
			    }
			    
			    // Text after the last CDATA section, for example "c" above.
			    if (from < str.length()) { // the last characters after the last CDATA section
			        contentHandler.characters(chars, from, chars.length - from);
			    }
			} else if (isWriteEntityReferences()
					&& lexicalHandler != null
					&& (-1 != str.indexOf("&")
							|| -1 != str.indexOf("<")
							|| -1 != str.indexOf(">")
							|| -1 != str.indexOf("'")
							|| -1 != str.indexOf("\""))) {
				// With entity references on and a lexical handler set, text holding any of the
				// five XML special characters is reported inside an entity named entityReference.
				lexicalHandler.startEntity("entityReference");
				contentHandler.characters(str.toCharArray(), 0, str.length());
				lexicalHandler.endEntity("entityReference");
			} else {
				contentHandler.characters(str.toCharArray(), 0, str.length());
			}
	    }	
	}
	
	/**
	 * The xsi prefix in scope for object, or "xsi" when none is found.
	 */
	private static String xsiPrefix(final ComplexDataObject object) {
		String xsiPrefix = Utils.getXsiPrefix(object);
		return (xsiPrefix.length() == 0) ? "xsi" : xsiPrefix;
	}
	
	/**
	 * Turns null into "", so SAX receives an empty namespace URI or prefix instead of null.
	 */
	private static String notNullString(final String str) {
		return str == null ? "" : str;
	}
	
	/**
	 * Builds a qualified name: prefix("ns", "item") gives "ns:item", while a null or empty prefix
	 * gives "item".
	 */
	private static String prefix(final String str, final String name) {
		return str == null || str.length() == 0 ? name : (str + ':' + name);
	}
	
	/**
	 * Returns a copy made by the copy constructor.
	 */
	public Object clone() {
	    return new SAXSink(this);
	}
	
	private String generateVariableName(ComplexDataObject object) {
	    if (variableNames == null) {
	        variableNames = new HashSet();
	    }
	    
	    String typeTargetNamespace = object.getType().getModel().getTargetNamespace();
	    
	    if (typeTargetNamespace != null) {
		    if (typeTargetNamespace.indexOf("www.") != -1) {
		        typeTargetNamespace = typeTargetNamespace.substring(typeTargetNamespace.indexOf("www.")+4);
		        int index = typeTargetNamespace.indexOf(".");
		        if (index != -1) {
		        	typeTargetNamespace = typeTargetNamespace.substring(0, index);
		        }
		    } else if (typeTargetNamespace.indexOf("http://") != -1) {
		        typeTargetNamespace = typeTargetNamespace.substring(typeTargetNamespace.indexOf("http://")+7);
		        int index = typeTargetNamespace.indexOf(".");
		        if (index != -1) {
		        	typeTargetNamespace = typeTargetNamespace.substring(0, index);
		        }
		    }
	    }
	    
	    // An underscore and a counter are appended while the candidate is already in
	    // variableNames, for example "example_1".
	    String suffix = "";
	    
	    for (int i = 1; variableNames.contains(typeTargetNamespace + suffix) || typeTargetNamespace.equals(""); i++) {
	        suffix = "_" + i;
	    }
	    
	    return typeTargetNamespace + suffix;
	}
}
