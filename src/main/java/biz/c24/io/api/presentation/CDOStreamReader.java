/*
 * CDOStreamReader exposes a ComplexDataObject through the StAX XMLStreamReader pull interface, so
 * XML consumers can walk the data object event by event. Every event, name, attribute, namespace
 * and text value comes from one Scanner that is chosen in the constructor or swapped in through
 * allocateScanner. The reader itself checks the current event type before each accessor. It throws
 * IllegalStateException, NoSuchElementException or XMLStreamException with messages built from the
 * event names in TYPES. Document-level values such as encoding, version, location and properties
 * are fixed answers rather than scanner data.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.NamespaceMapping;

import java.util.NoSuchElementException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CDOStreamReader implements XMLStreamReader {
	/**
	 * Indexed by the XMLStreamConstants event code, so entry 1 is START_ELEMENT and entry 15 is
	 * ENTITY_DECLARATION; textualizeState answers entry 0 for any code outside 1 to 15.
	 */
	private static final String[] TYPES = {
		"[UNKNOWN]"//0
		,"START_ELEMENT"//1 <foo>
		,"END_ELEMENT" //2 </foo>
		,"PROCESSING_INSTRUCTION" //3 <? process ?>
		,"CHARACTERS" //4 <foo>bar</foo>
		,"COMMENT" //5
		,"SPACE" //6
		,"START_DOCUMENT" //7
		,"END_DOCUMENT" //8
		,"ENTITY_REFERENCE" //9
		,"ATTRIBUTE" //10 <node name="store" value="sales">
		,"DTD" //11
		,"CDATA" // 12 <![CDATA[test]]>
		,"NAMESPACE" // 13 
		,"NOTATION_DECLARATION" // 14
		,"ENTITY_DECLARATION" // 15
	};
	
	/**
	 * Holds the current event and its data; every state query and every next() call goes through
	 * it, so replacing it changes the event stream mid-read.
	 */
	private Scanner scaner;

	/**
	 * Creates a <code>CDOStreamReader</code> instance which wraps given
	 * {@link ComplexDataObject} and allows to read that data object per element.
	 * @param object the data object to read
	 */
	public CDOStreamReader(ComplexDataObject object) {
		// A null object is rejected here rather than failing later at the first event query.
		if (null == object) throw new IllegalArgumentException("Reader should read something!");
		// A DocumentRoot is unwrapped: a complex root value is scanned directly, while any other
		// root value is paired with its root element declaration as a SimpleDataObject and given
		// to a simple scanner together with the document object.
		if (object instanceof DocumentRoot) {
			Object rootV = ((DocumentRoot) object).getRootElement();
			Element rootE = ((DocumentRoot) object).getRootElementDecl();
			if ( rootV instanceof ComplexDataObject ) {
				scaner = Scanner.getComplexScanner( this, (ComplexDataObject) rootV );
			}
			else {
				scaner = Scanner.getSimpleScanner( this, object, new SimpleDataObject( rootE, rootV ) );
			}
		}
		else {
			scaner = Scanner.getComplexScanner( this, object );
		}
	}
		
	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getEventType()
	 */
	public int getEventType() {
		// The event type is whatever the scanner reports, and all the is* methods and state checks
		// below compare against it.
		return scaner.getState();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasNext()
	 */
	public boolean hasNext() throws XMLStreamException {
		// Only END_DOCUMENT ends the stream; every other scanner state, including an unknown one,
		// counts as having more events.
		return XMLStreamConstants.END_DOCUMENT != scaner.getState();
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#next()
	 */
	public int next() throws XMLStreamException {
		if ( !hasNext() ) {
			// illegalState(null) adds only the current state name, with no list of expected
			// states.
			throw new java.util.NoSuchElementException( illegalState( null ) + "next() is not allowed" );
		}

		return scaner.next();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#require(int, java.lang.String, java.lang.String)
	 */
	public void require(int type, String namespace, String name) throws XMLStreamException {
		/*
		 * check event type, namespace and local name
		 */
		if ( getEventType() == type &&
			(null == namespace || namespace.equals(scaner.getURI())) &&
			(null == name || name.equals(scaner.getName()))
		) {
			// A null namespace or null name acts as a wildcard, so require(START_ELEMENT, null,
			// null) checks only the event type.
			return;
		}
		
		// For example, require(START_ELEMENT, "urn:a", "foo") on a CHARACTERS event fails with
		// "Current state CHARACTERS, expected: START_ELEMENT on {urn:a}foo".
		StringBuffer message = new StringBuffer();
		message.append( illegalState( new int[] {type} ) );
		if ( null != name ) {
			message.append(" on ");
			if ( null != namespace ) {
				message.append('{').append(namespace).append('}');
			}
			message.append(name);
		}
		
		// report an error
		throw new XMLStreamException( message.toString() );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#nextTag()
	 */
	public int nextTag() throws XMLStreamException {
		// The condition is true for every event except CHARACTERS, so comments, whitespace,
		// processing instructions and other events are skipped. The loop falls through to the
		// exception on any CHARACTERS event or on reaching END_DOCUMENT.
		while ( XMLStreamConstants.END_DOCUMENT != next() && ( ! isCharacters() || isWhiteSpace() ) ) {
			// correct state if reached
			if ( isStartElement() || isEndElement() ) {
				return getEventType();
			}
		}
		
		throw new XMLStreamException( "Unexpected state: " + illegalState( new int[] {
			XMLStreamConstants.SPACE, XMLStreamConstants.PROCESSING_INSTRUCTION, XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT}
		) );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getElementText()
	 */
	public String getElementText() throws XMLStreamException {
		// Text is gathered from CHARACTERS and CDATA events up to the matching END_ELEMENT. Other
		// events are skipped without adding text, and a nested START_ELEMENT or the end of the
		// document throws.
		StringBuffer buf = new StringBuffer();
		if ( getEventType() != XMLStreamConstants.START_ELEMENT ) {
			throw new XMLStreamException( "Unexpected state: " + illegalState( 
				new int[] {XMLStreamConstants.START_ELEMENT} ) );
		}
		while ( XMLStreamConstants.END_DOCUMENT != next() ) {
			
			if ( ! isStartElement() ) {
				if ( isCharacters() || isCDATA() )  buf.append( getText() );
				if ( isEndElement() ) return buf.toString();
			}
			else {
				throw new XMLStreamException( "Unexpected state: " + illegalState( new int[] {
					XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.END_ELEMENT}
				) );
			}
		}
		
		throw new XMLStreamException( "Unexpected state: " + illegalState( new int[] {
			XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.END_ELEMENT}
		) );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasName()
	 */
	public boolean hasName() {
		return isStartElement() || isEndElement() ;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI()
	 */
	public String getNamespaceURI() {
		// Names exist only on START_ELEMENT and END_ELEMENT; on any other event the namespace URI
		// is null instead of an exception.
		return hasName() ? scaner.getURI() : null;
	}


	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPrefix()
	 */
	public String getPrefix() {
		if ( hasName() ) {
			String result = scaner.getPrefix(); 
			// An empty prefix from the scanner is reported as null, so an element in the default
			// namespace has no prefix.
			if ( result.length() != 0 ) return result;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getLocalName()
	 */
	public String getLocalName() {
		if ( hasName() ) {
			return scaner.getName();
		}
		
		throw new IllegalStateException( "Unexpected state: " + illegalState( 
			new int[] {XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT} ) );
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getName()
	 */
	public QName getName() {
		// Uses the scanner's raw prefix rather than getPrefix(), because QName rejects a null
		// prefix and an empty one must stay empty. On events without a name, getLocalName throws
		// first.
		return new QName( getNamespaceURI(), getLocalName(), scaner.getPrefix() );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeCount()
	 */
	public int getAttributeCount() {
		// Attributes are readable only on START_ELEMENT or ATTRIBUTE events; any other event
		// throws IllegalStateException.
		if ( isStartElement() || isAttribute() ) {
			return scaner.getAttributeCount();
		}
		
		throw new IllegalStateException( "Unexpected state: " + illegalState( 
			new int[] {XMLStreamConstants.START_ELEMENT, XMLStreamConstants.ATTRIBUTE} ) );
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isAttributeSpecified(int)
	 */
	public boolean isAttributeSpecified(int index) {
		// The index is checked through getAttributeCount, so a wrong event throws
		// IllegalStateException before the index is compared. An index at or past the count gives
		// NoSuchElementException; the same pattern holds for the other indexed attribute
		// accessors.
		if ( getAttributeCount() > index ) {
			return scaner.getAttribute(index).specified;
		}
		
		throw new NoSuchElementException( "There is no attribute with " + index + " index" );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeLocalName(int)
	 */
	public String getAttributeLocalName(int index) {
		if ( getAttributeCount() > index ) {
			return scaner.getAttribute(index).name;
		}
		
		throw new NoSuchElementException( "There is no attribute with " + index + " index" );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeNamespace(int)
	 */
	public String getAttributeNamespace(int index) {
		if ( getAttributeCount() > index ) {
			return scaner.getAttribute(index).uri;
		}
		
		throw new NoSuchElementException( "There is no attribute with " + index + " index" );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributePrefix(int)
	 */
	public String getAttributePrefix(int index) {
		if ( getAttributeCount() > index ) {
			return scaner.getAttribute(index).prefix;
		}
		
		throw new NoSuchElementException( "There is no attribute with " + index + " index" );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeType(int)
	 */
	public String getAttributeType(int index) {
		if ( getAttributeCount() > index ) {
			return scaner.getAttribute(index).type;
		}
		
		throw new NoSuchElementException( "There is no attribute with " + index + " index" );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeValue(int)
	 */
	public String getAttributeValue(int index) {
		if ( getAttributeCount() > index ) {
			return scaner.getAttribute(index).value;
		}
		
		throw new NoSuchElementException( "There is no attribute with " + index + " index" );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeValue(java.lang.String, java.lang.String)
	 */
	public String getAttributeValue(String namespace, String name) {
		if ( null == name ) {
			throw new IllegalArgumentException( "Specified name is NULL" );
		}
		
		/**
		 * check the state first
		 */
		if ( isStartElement() || isAttribute() ) {
			// A null namespace matches any attribute URI, and the first match in scanner order
			// wins. On an event without attributes this method returns null instead of throwing.
			int attributeCount = scaner.getAttributeCount();
			for ( int i = 0; i < attributeCount; i++ ) {
				Scanner.AttHolder attribute = scaner.getAttribute(i);
				if ( (null == namespace || namespace.equals( attribute.uri ))
					&& name.equals( attribute.name )
				) {
					return attribute.value;
				}
			}
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeName(int)
	 */
	public QName getAttributeName(int index) {
		// Each part is fetched separately, so each one repeats the state and index checks.
		return new QName( getAttributeNamespace( index ), getAttributeLocalName( index ), getAttributePrefix( index ));
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceCount()
	 */
	public int getNamespaceCount() {
		// Namespace declarations are available on START_ELEMENT, END_ELEMENT and NAMESPACE events.
		if ( hasName() || isNamespace() ) {
			return scaner.getNamespaceCount();
		}
		
		throw new IllegalStateException( "Unexpected state: " + illegalState( 
			new int[] {XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT, XMLStreamConstants.NAMESPACE} ) );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespacePrefix(int)
	 */
	public String getNamespacePrefix(int index) {
		if ( getNamespaceCount() > index ) {
			String prefix = scaner.getNamespace(index).getPrefix();
			
			// An empty prefix marks a default namespace declaration and is reported as null.
			if ( prefix.length() == 0 ) return null;
			return prefix;
		}
		
		throw new NoSuchElementException( "There is no namespace with " + index + " index" );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(int)
	 */
	public String getNamespaceURI(int index) {
		if ( getNamespaceCount() > index ) {
			return scaner.getNamespace(index).getUri();
		}
		
		throw new NoSuchElementException( "There is no namespace with " + index + " index" );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(java.lang.String)
	 */
	public String getNamespaceURI(String prefix) {
		if ( null == prefix ) {
			throw new IllegalArgumentException( "Specified prefix is NULL" );
		}
		
		/**
		 * Shortcuts
		 */
		if ( "xml".equals( prefix ) ) return "http://www.w3.org/XML/1998/namespace";
		if ( "xmlns".equals( prefix ) ) return "http://www.w3.org/2000/xmlns/";
		
		// Other prefixes are looked up in the mappings of the scanner's current data object; an
		// unknown prefix yields null.
		NamespaceMapping mapping = scaner.getCDO().getNamespaceMappingForPrefix( prefix, true );
		if ( null != mapping ) {
			return mapping.getUri();
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceContext()
	 */
	public NamespaceContext getNamespaceContext() {
		// No NamespaceContext is offered, so prefix lookups must go through
		// getNamespaceURI(String).
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasText()
	 */
	public boolean hasText() {
		// Text is available for CHARACTERS, SPACE, COMMENT and CDATA events.
		return isCharacters() 
			|| isWhiteSpace() 
			|| isComment() 
			|| isCDATA();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getText()
	 */
	public String getText() {
		if ( hasText() ) {
			// The scanner supplies the text of the current event; getTextCharacters reads the
			// scanner's raw character array instead.
			return scaner.getText();
		}
		throw new IllegalStateException( "Unexpected state: " + illegalState( 
			new int[] {XMLStreamConstants.CHARACTERS, XMLStreamConstants.SPACE, XMLStreamConstants.COMMENT, XMLStreamConstants.DTD, XMLStreamConstants.ENTITY_REFERENCE} ) );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextLength()
	 */
	public int getTextLength() {
		return getText().length();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextStart()
	 */
	public int getTextStart() {
		// getText is called only for its state check, so a non-text event throws; the text always
		// starts at offset 0 of the array from getTextCharacters.
		getText();
		return 0;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextCharacters()
	 */
	public char[] getTextCharacters() {
		if ( hasText() ) {
			return scaner.getRaw();
		}
		throw new IllegalStateException( "Unexpected state: " + illegalState( 
			new int[] {XMLStreamConstants.CHARACTERS, XMLStreamConstants.SPACE, XMLStreamConstants.COMMENT, XMLStreamConstants.DTD, XMLStreamConstants.ENTITY_REFERENCE} ) );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextCharacters(int, char[], int, int)
	 */
	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
		// Copies up to length characters and returns how many it copied. For example, with a
		// 5-character source, sourceStart 3 and length 3 copy 2 characters.
		if ( 0 > length ) throw new IllegalArgumentException( "Length less then zero" );
		// Target bounds are checked before the source is fetched, so a bad target buffer fails
		// even on an event that has text.
		if ( 0 > targetStart || target.length < (targetStart + length) ) 
			throw new IndexOutOfBoundsException( "Target buffer less than expected" );
		
		char [] source = getTextCharacters();
		if ( 0 > sourceStart ) 
			throw new IndexOutOfBoundsException( "Source buffer less than expected" );
		// Math.max keeps the count at zero or above when sourceStart is at or past the end of the
		// source.
		int count = Math.max( 0, Math.min( length, source.length - sourceStart ) );
		
		System.arraycopy( source, sourceStart, target, targetStart, count );
		
		return count;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPITarget()
	 */
	public String getPITarget() {
		// Processing-instruction target and data exist only on PROCESSING_INSTRUCTION events.
		if ( isPI() ) {
			return scaner.getPITarget();
		}
		throw new IllegalStateException( "Unexpected state: " + illegalState( 
			new int[] {XMLStreamConstants.PROCESSING_INSTRUCTION} ) );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPIData()
	 */
	public String getPIData() {
		if ( isPI() ) {
			return scaner.getPIData();
		}
		throw new IllegalStateException( "Unexpected state: " + illegalState( 
			new int[] {XMLStreamConstants.PROCESSING_INSTRUCTION} ) );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isStartElement()
	 */
	public boolean isStartElement() {
		return getEventType() == XMLStreamConstants.START_ELEMENT;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isNamespace()
	 */
	public boolean isNamespace() {
		return getEventType() == XMLStreamConstants.NAMESPACE;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isAttribute()
	 */
	public boolean isAttribute() {
		return getEventType() == XMLStreamConstants.ATTRIBUTE;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isCharacters()
	 */
	public boolean isCharacters() {
		return getEventType() == XMLStreamConstants.CHARACTERS;
	}
	
	/**
	 * Checks whether the current event is a CDATA section.
	 */
	public boolean isCDATA() {
		return getEventType() == XMLStreamConstants.CDATA;
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isWhiteSpace()
	 */
	public boolean isWhiteSpace() {
		return getEventType() == XMLStreamConstants.SPACE;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isEndElement()
	 */
	public boolean isEndElement() {
		return getEventType() == XMLStreamConstants.END_ELEMENT;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isPI()
	 */
	public boolean isPI() {
		return getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isComment()
	 */
	public boolean isComment() {
		return getEventType() == XMLStreamConstants.COMMENT;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getEncoding()
	 */
	public String getEncoding() {
		// Encoding, version, standalone status and properties are fixed answers, none of them
		// taken from the scanner.
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getCharacterEncodingScheme()
	 */
	public String getCharacterEncodingScheme() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getVersion()
	 */
	public String getVersion() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#standaloneSet()
	 */
	public boolean standaloneSet() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isStandalone()
	 */
	public boolean isStandalone() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getLocation()
	 */
	public Location getLocation() {
		// A new NullLocation is created on every call.
		return new NullLocation();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getProperty(java.lang.String)
	 */
	public Object getProperty(String name) throws IllegalArgumentException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#close()
	 */
	public void close() throws XMLStreamException {
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Shows the name of the current event, for example "START_ELEMENT".
		return textualizeState( getEventType() );
	}
	
	/**
	 * output textual representation of the integer state code
	 * @param state the state code to textualize
	 * @return the textual representation of the state code
	 */
	public static String textualizeState( int state ) {
		// Zero, negative and too-large codes all map to "[UNKNOWN]", so the lookup never goes
		// outside the array.
		if ( 0 < state && TYPES.length > state ) return TYPES[state];
		return TYPES[0];
	}
	
	/**
	 * Replaces the scanner, so later events and queries come from the new one.
	 */
	protected void allocateScanner( Scanner scanner ) {
		this.scaner = scanner;
	}
	
	/**
	 * Builds messages such as "Current state CHARACTERS, expected: SPACE, PROCESSING_INSTRUCTION,
	 * START_ELEMENT or END_ELEMENT". A single expected state gives just ", expected: X", and a
	 * null or empty array gives only the current state.
	 */
	private String illegalState( int[] expected ) {
		StringBuffer sb = new StringBuffer();
		sb.append( "Current state " ).append( textualizeState( getEventType() ) );
		if ( null != expected && 0 < expected.length ) {
			sb.append(", expected: ").append( textualizeState( expected[0] ) );

			int last = expected.length - 1;
			// The middle entries, from index 1 up to but not including the last, are
			// comma-separated; the last entry is joined with " or ".
			for ( int i = 1; i < last; i++ ) {
				sb.append(", ").append( textualizeState( expected[i] ) );
			}
			if ( 0 < last ) {
				sb.append(" or ").append( textualizeState( expected[last] ) );
			}
		}
		
		return sb.toString();
	}
}
