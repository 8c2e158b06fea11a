package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <b>This is an internal class that you won't be using directly</b>
 * <p>
 * This object provides functionality required to pull-parse complex data
 * objects.
 * <p>
 */
abstract class Scanner {

	/**
	 * Slot in the indexes and max arrays for comment events; both arrays have one slot per IDX_
	 * constant.
	 */
	private static final int IDX_COMMENT = 0;

	private static final int IDX_PI = 1;

	private static final int IDX_NS = 2;

	private static final int IDX_ATTRIBUTE = 3;

	private static final int IDX_ELEMENT = 4;

	/**
	 * Holder for all data regarding attributes.
	 */
	static class AttHolder {
		/**
		 * Namespace URI of the attribute
		 */
		String uri;

		/**
		 * Attribute name
		 */
		String name;

		/**
		 * Attribute prefix
		 */
		String prefix;

		/**
		 * Data type name of the attribute
		 */
		String type;

		/**
		 * Attribute value
		 */
		String value;

		/**
		 * Is this the attribute the user provided, or is it a default value
		 */
		boolean specified;

		/**
		 * Create a holder object. Specified will be set to false!
		 * 
		 * @param uri
		 *            the namespace for the attribute.
		 * @param name
		 *            the attribute name
		 * @param prefix
		 *            the attribute prefix
		 * @param type
		 *            the attribute data type
		 * @param value
		 *            the attribute value
		 */
		public AttHolder(String uri, String name, String prefix, String type,
				String value) {
			this.uri = uri;
			this.name = name;
			this.prefix = prefix;
			this.type = type;
			this.value = value;
			this.specified = false;
		}

		/**
		 * Create a holder object. Attribute type will be taken from the
		 * attribute declaration. The value is formatted as XML using the
		 * simple type of the declaration. For optional attributes, specified
		 * is set when the value differs from both the default and the fixed value.
		 * 
		 * @param decl
		 *            the attribute declaration
		 * @param prefix
		 *            the attribute prefix
		 * @param value
		 *            the attribute value (java object)
		 */
		public AttHolder(Attribute decl, String prefix, Object value) {
			// The URI is empty for an unqualified local attribute, and the model's target
			// namespace when the form is qualified or the declaration is a reference.
			this(FormEnum.QUALIFIED != decl.getForm()
			&& null == decl.getRef() ? "" : decl.getModel()
					.getTargetNamespace(), decl.getOriginalName(), prefix,
					LoaderUtils.toXMLAttributeType(decl.getType()), LoaderUtils
					.formatObjectAsXML(decl.getSimpleType(), value));
			// Only optional attributes can have specified set to true, and only when the value
			// differs from both the default and fixed value; value must not be null here.
			if (decl.isOptional()) {
				this.specified = !(value
						.equals(decl.getDefaultValue())
						|| value.equals(decl.getFixedValue()));
			}
		}

	}

	/**
	 * Scanner implementation for {@link SimpleDataObject}s.
	 */
	static class SDOScanner extends Scanner {

		private SimpleDataObject object;

		private List elements;

		/**
		 * Creates new scanner instance with the supplied SDO object.
		 * 
		 * @param listener
		 *            the pull parser (read source)
		 * @param cdo
		 *            the parent CDO
		 * @param object
		 *            the SDO object
		 */
		public SDOScanner(CDOStreamReader listener, ComplexDataObject cdo,
				SimpleDataObject object) {
			// No comment, PI or attribute counters are set, so this scanner only emits namespace
			// and element events.
			super(listener, cdo);
			this.object = object;
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#getName()
		 */
		public String getName() {
			return object.getElement().getOriginalName();
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#getPrefix()
		 */
		public String getPrefix() {
			return Utils.getPrefix(object.getElement(), object.getElement(),
					cdo, null, true);
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#getAttribute(int)
		 */
		public AttHolder getAttribute(int idx) {
			// A simple object carries no attributes.
			return null;
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#init(biz.c24.io.api.data.ComplexDataObject)
		 */
		public void init(ComplexDataObject cdo) {
			super.init(cdo);
			// The value is rendered as XML first so that CDATA sections in it can be split into
			// raw parts.
			String str = LoaderUtils.formatObjectAsXML(object.getElement()
					.getType(), object.getData());
			elements = new ArrayList();
			splitContent(str, elements);
			// The element events are the text pieces and raw CDATA pieces of the rendered value.
			this.indexes[Scanner.IDX_ELEMENT] = 0;
			this.max[Scanner.IDX_ELEMENT] = elements.size();
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#processNextElement()
		 */
		protected int processNextElement() {
			// Callers must first check that an element item remains, or get() goes past the end of
			// the list.
			Object e = elements.get(indexes[Scanner.IDX_ELEMENT]);
			indexes[Scanner.IDX_ELEMENT]++;
			if (e instanceof String) {
				this.text = (String) e;
				// State 4 marks a text event and state 12 a raw CDATA event.
				this.state = 4;
				return this.state;
			} else if (e instanceof char[]) {
				this.raw = (char[]) e;
				this.state = 12;
				return this.state;
			} else {
				throw new IllegalStateException("Never should be!");
			}
		}

	}

	/**
	 * Scanner implementation for {@link ComplexDataObject}s
	 */
	static class CDOScanner extends Scanner {
		// Names of all processing instructions for this CDO
		private List pis;

		// List of all attributes (AttHolder)
		private List attributes;

		// List of all elements (ComplexDataObject, SimpleDataObject, String,
		// char[])
		private List elements;

		/**
		 * Creates a new CDO Scanner instance
		 */
		public CDOScanner(CDOStreamReader listener, ComplexDataObject cdo) {
			super(listener, cdo);
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#getName()
		 */
		public String getName() {
			return cdo.getDefiningElementDecl().getOriginalName();
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#getPrefix()
		 */
		public String getPrefix() {
			return Utils.getPrefix(cdo, cdo.getDefiningElementDecl(), cdo
					.getParent(), null, true);
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#processNextComment()
		 */
		protected int processNextComment() {
			// Read before the base call increments the index, so the current comment is the one at
			// the old index.
			this.text = cdo.getComment(this.indexes[Scanner.IDX_COMMENT]);
			return super.processNextComment();
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#processNextProcessingInstruction()
		 */
		protected int processNextProcessingInstruction() {
			// The PI target is kept in text; getPIData looks up the data by that target.
			this.text = (String) pis.get(this.indexes[Scanner.IDX_PI]);
			return super.processNextProcessingInstruction();
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#getAttribute(int)
		 */
		public AttHolder getAttribute(int idx) {
			return (AttHolder) attributes.get(idx);
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#processNextElement()
		 */
		protected int processNextElement() {
			Object e = this.elements.get(this.indexes[Scanner.IDX_ELEMENT]);
			this.indexes[Scanner.IDX_ELEMENT]++;
			if (e instanceof String) {
				this.text = (String) e;
				this.state = 4;
				return this.state;
			} else if (e instanceof char[]) {
				this.raw = (char[]) e;
				this.state = 12;
				return this.state;
			} else if (e instanceof ComplexDataObject) {
				// A child object gets its own scanner, and the reader switches to it.
				Scanner s = getComplexScanner(this.listener,
						(ComplexDataObject) e);
				allocateScanner(s);
				// This scanner's state is set to 4 so that when the child hands control back,
				// next() continues with this scanner's next element.
				this.state = 4;
				// The first event returned is the child's, which is start element (1) because the
				// child now has a parent.
				return s.next();
			} else if (e instanceof SimpleDataObject) {
				Scanner s = getSimpleScanner(this.listener, this.cdo,
						(SimpleDataObject) e);
				allocateScanner(s);
				this.state = 4;
				return s.next();
			} else {
				throw new IllegalStateException("Never should be!");
			}
		}

		/**
		 * @see biz.c24.io.api.presentation.Scanner#init(biz.c24.io.api.data.ComplexDataObject)
		 */
		public void init(ComplexDataObject cdo) {
			super.init(cdo);

			// init comments
			indexes[Scanner.IDX_COMMENT] = 0;
			max[Scanner.IDX_COMMENT] = cdo.getCommentCount();

			// init processing instructions
			pis = new ArrayList();
			for (Iterator iter = cdo.processingInstructionTargetsIterator(); iter
					.hasNext();) {
				pis.add(iter.next());
			}
			indexes[Scanner.IDX_PI] = 0;
			max[Scanner.IDX_PI] = pis.size();

			attributes = new ArrayList();
			// Attribute order is xsi:type, then the two schema locations, then declared attributes
			// in declaration order.
			String xsiPrefix = Utils.getXsiPrefix(cdo);
			// xsi:type is written only when the runtime type differs from the declared element
			// type, for example as "p:DerivedType".
			if (cdo.getDefiningElementDecl().getType() != cdo.getType()) {
				String prefix = Utils.getPrefix(cdo, cdo
						.getDefiningElementDecl(), cdo.getParent(), cdo
						.getModel().getTargetNamespace(), true);
				attributes
						.add(new AttHolder(
								"http://www.w3.org/2001/XMLSchema-instance",
								"type", Utils.getXsiPrefix(cdo), "CDATA",
								("".equals(prefix) ? "" : prefix + ":") + cdo.getType().getOriginalName()));
			}
			if (null != cdo.getClientProperty("noNamespaceSchemaLocation")) {
				attributes
						.add(new AttHolder(
								"http://www.w3.org/2001/XMLSchema-instance",
								"noNamespaceSchemaLocation", xsiPrefix,
								"CDATA",
								(String) cdo
										.getClientProperty("noNamespaceSchemaLocation")));

			}
			if (null != cdo.getClientProperty("schemaLocation")) {
				attributes.add(new AttHolder(
						"http://www.w3.org/2001/XMLSchema-instance",
						"schemaLocation", xsiPrefix, "CDATA",
						(String) cdo.getClientProperty("schemaLocation")));
			}
			for (int i = 0, n = cdo.getAttrDeclCount(); i < n; i++) {
				Attribute decl = cdo.getAttrDecl(i);
				// Declared attributes that are not present are left out.
				if (cdo.isAttrPresent(decl.getName())) {
					Object value = cdo.getAttr(decl.getName());
					attributes.add(new AttHolder(decl, Utils.getPrefix(value,
							decl, cdo, null, true), value));
				}
			}
			indexes[Scanner.IDX_ATTRIBUTE] = 0;
			max[Scanner.IDX_ATTRIBUTE] = attributes.size();

			elements = new ArrayList();
			// Fills elements in document order: mixed content, children and simple content.
			scanChildren(cdo);
			indexes[Scanner.IDX_ELEMENT] = 0;
			max[Scanner.IDX_ELEMENT] = elements.size();
		}

		private void scanChildren(ComplexDataObject cdo) {
			int pos = 0;
			for (int i = 0, n = cdo.getElementDeclCount(); i < n; i++) {
				Element element = cdo.getElementDecl(i);
				String name = element.getName();
				for (int j = 0, c = cdo.getElementCount(name); j < c; j++) {
					Element child = cdo.getElementDecl(name, j);
					// Mixed content is looked up by the number of children scanned so far, so each
					// text run is placed before the child at that position.
					if (cdo.isMixedContentAllowed()
							&& pos < cdo.getMixedContentCount()) {
						// There is mixed content ahead
						addText(cdo, cdo.getMixedContent(pos));
					}
					Object o = cdo.getElement(child.getName(), j);
					if (o instanceof ComplexDataObject) {
						if (((ComplexDataObject) o).getType()
								.isElementGroup()) {
							// Element groups have no element of their own, so their children are
							// flattened into this list.
							scanChildren((ComplexDataObject) o);
						} else {
							elements.add(o);
						}
					} else {
						// Simple values are wrapped so that they can get their own SDOScanner.
						elements.add(new SimpleDataObject(child, o));
					}
					pos++;
				}
			}
			// Mixed content after the last child comes next.
			for (; cdo.isMixedContentAllowed() && pos < cdo.getMixedContentCount(); pos++) {
				addText(cdo, cdo.getMixedContent(pos));
			}
			// Simple content comes after all children.
			if (cdo.isContentAllowed()) {
				// There is simple content to render
				addText(cdo, LoaderUtils.formatObjectAsXML(cdo.getType()
						.getContentType(), cdo.getContent()));
			}
		}

		private void addText(ComplexDataObject cdo, String text) {
			// With the CDATA client property set, the whole text goes out as one raw
			// part.
			if (null != text && Boolean.TRUE.equals(cdo.getClientProperty("CDATA"))) {
				elements.add(text.toCharArray());
			} else if (null != text) {
				// The string might contain CDATA section. If yes, we must split it up
				if (0 <= text.indexOf("<![CDATA[")) {
					splitContent(text, elements);
				} else {
					elements.add(text);
				}
			}
		}

	}

	/**
	 * Creates top-level instance of the {@link Scanner}.
	 * 
	 * @param listener
	 *            the pull parser (read source)
	 * @param cdo
	 *            the CDO to scan
	 * @return the CDO scanner
	 */
	public static Scanner getComplexScanner(CDOStreamReader listener, ComplexDataObject cdo) {
		// init must run before the first next() call, or the counters stay at zero.
		CDOScanner scanner = new CDOScanner(listener, cdo);
		scanner.init(cdo);
		return scanner;
	}

	/**
	 * Creates sub-level instance of the {@link Scanner}.
	 * <p>
	 * This method is used by CDOScanner when iterating over child elements.
	 * The SDO's value is split into a list of Strings and character arrays:
	 * the value is rendered as XML using the data type of the SDO, and this
	 * XML is then scanned to identify which items are strings and which are
	 * character arrays.
	 * 
	 * @param listener
	 *            the pull parser (read source)
	 * @param cdo
	 *            the parent CDO
	 * @param object
	 *            SDO to scan
	 * @return the SDO scanner
	 */
	public static Scanner getSimpleScanner(CDOStreamReader listener, ComplexDataObject cdo, SimpleDataObject object) {
		SDOScanner scanner = new SDOScanner(listener, cdo, object);
		scanner.init(cdo);
		return scanner;
	}

	// State after firing the previous event
	protected int state;

	// Scanned object
	protected ComplexDataObject cdo;

	// Indexes of the current items
	protected int[] indexes;

	// Maximum values for each event type
	protected int[] max;

	// Text associated with the current event
	protected String text;

	// Raw data associated with the current event
	protected char[] raw;

	// Parent scanner (if any)
	private Scanner parent;

	protected CDOStreamReader listener;

	/**
	 * Subclasses call this first, then set their own counters.
	 */
	public void init(ComplexDataObject cdo) {
		// init namespaces
		indexes[Scanner.IDX_NS] = 0;
		max[Scanner.IDX_NS] = cdo.getNamespaceMappingCount();
	}

	// Is this Scanner a standalone one.
	protected boolean isStandalone() {
		// Because this is true, next() emits no namespace or attribute events, and callers read
		// them through getNamespaceCount and getAttributeCount instead.
		return true;
	}

	/**
	 * Returns the state of the scanner.
	 * 
	 * @return the scanner state
	 */
	public int getState() {
		return this.state;
	}

	/**
	 * Returns underlying CDO instance
	 * 
	 * @return the scanner CDO
	 */
	public ComplexDataObject getCDO() {
		return this.cdo;
	}

	/**
	 * XML name of the scanned CDO.
	 */
	public abstract String getName();

	/**
	 * Namespace URI of the scanned CDO.
	 */
	public String getURI() {
		return this.cdo.getModel().getTargetNamespace();
	}

	/**
	 * XML prefix of the scanned CDO.
	 */
	public abstract String getPrefix();

	/**
	 * Number of namespaces available in the scanned CDO.
	 */
	public int getNamespaceCount() {
		return max[Scanner.IDX_NS];
	}

	/**
	 * Namespace at specified index
	 */
	public NamespaceMapping getNamespace(int idx) {
		return this.cdo.getNamespaceMapping(idx);
	}

	/**
	 * Number of attributes available in the scanned CDO.
	 */
	public int getAttributeCount() {
		return max[Scanner.IDX_ATTRIBUTE];
	}

	/**
	 * Returns the attribute at the given index.
	 * 
	 * @param idx
	 *            the attribute index
	 * @return the attribute encapsulation
	 */
	public abstract AttHolder getAttribute(int idx);

	/**
	 * Gets the text value associated with the current event or "" if no
	 * text value is.
	 */
	public String getText() {
		// Text takes precedence over raw; both are reset at the start of every next() call.
		if (null != this.text) {
			return this.text;
		} else if (null != this.raw) {
			return new String(this.raw);
		} else {
			return "";
		}
	}

	/**
	 * Gets the raw value (character array) associated with the current event or
	 * an empty array if no raw value is.
	 */
	public char[] getRaw() {
		if (null != this.raw) {
			return this.raw;
		} else if (null != this.text) {
			return this.text.toCharArray();
		} else {
			return new char[] {};
		}
	}

	/**
	 * Returns the PI target. Only valid for the processing instruction event
	 * 
	 * @return PI target
	 */
	public String getPITarget() {
		return this.text;
	}

	/**
	 * Returns the PI data. Only valid for the processing instruction event
	 * 
	 * @return PI data
	 */
	public String getPIData() {
		// Only valid after a PI event, when text holds the target.
		return cdo.getProcessingInstruction(this.text);
	}

	/**
	 * Makes progress in the event stream.
	 * 
	 * @throws java.lang.IllegalStateException
	 *             if the current state is not recognised
	 * @return the event ID
	 */
	public int next() {
		// The previous event's payload is cleared so that getText and getRaw cannot return stale
		// data.
		this.text = null;
		this.raw = null;
		switch (this.state) {
		// State 0: a top-level scanner starts the document (7), and a child scanner starts its
		// element (1).
		case 0:
			// Initial state: a sub-scanner starts with its element, a
			// top-level scanner with the document
			if (null != parent) {
				this.state = 1;
				return 1;
			} else {
				this.state = 7;
				return 7;
			}
		case 1:
		case 13:
			if (!isStandalone() && hasNextItemFor(Scanner.IDX_NS)) {
				return processNextNamespace();
			}
			// fall through
		case 10:
			if (!isStandalone() && hasNextItemFor(Scanner.IDX_ATTRIBUTE)) {
				return processNextAttribute();
			}
			break;
		// State 2 is end element. A child scanner hands control back to its parent and returns the
		// parent's next event; the root ends the document (8).
		case 2:
			// We're done with the element, so step to the parent
			if (null != this.parent) {
				disposeScanner();
				return parent.next();
			} else {
				// Unable to move up the hill - no parent scanner
				this.state = 8;
				return 8;
			}
		// After the start of the document, the root object's comments come first, then its PIs,
		// then the start of the element (1).
		case 5:
		case 7:
			if (hasNextItemFor(Scanner.IDX_COMMENT)) {
				return processNextComment();
			}
			// fall through
		case 3:
			if (hasNextItemFor(Scanner.IDX_PI)) {
				return processNextProcessingInstruction();
			}
			this.state = 1;
			return 1;
		// After text or raw events, the flow goes straight on to the next element item.
		case 4:
		case 12:
			break;
		default:
			throw new IllegalStateException("Can't recognize the state");
		}
		// Once all items are used up, the current element is closed (state 2).
		if (hasNextItemFor(Scanner.IDX_ELEMENT)) {
			return processNextElement();
		}
		// Close the current element
		return processEndElement();
	}

	/**
	 * Moves to the next comment event.
	 * 
	 * @return the next event type
	 */
	protected int processNextComment() {
		this.indexes[Scanner.IDX_COMMENT]++;
		this.state = 5;
		return 5;
	}

	/**
	 * Moves to the next processing instruction event.
	 * 
	 * @return the next event type
	 */
	protected int processNextProcessingInstruction() {
		this.indexes[Scanner.IDX_PI]++;
		this.state = 3;
		return 3;
	}

	/**
	 * Moves to the next namespace event.
	 * 
	 * @return the next event type
	 */
	protected int processNextNamespace() {
		this.indexes[Scanner.IDX_NS]++;
		this.state = 13;
		return 13;
	}

	/**
	 * Moves to the next attribute event.
	 * 
	 * @return the next event type
	 */
	protected int processNextAttribute() {
		this.indexes[Scanner.IDX_ATTRIBUTE]++;
		this.state = 10;
		return 10;
	}

	/**
	 * Moves to the next element event.
	 * 
	 * @return the next event type
	 */
	protected abstract int processNextElement();

	/**
	 * Moves to the next end element event.
	 * 
	 * @return the next event type (always the end element event)
	 */
	protected int processEndElement() {
		this.state = 2;
		return 2;
	}

	/**
	 * Initialises this object and sets passed reader as the listener.
	 */
	protected Scanner(CDOStreamReader listener, ComplexDataObject cdo) {
		this.cdo = cdo;
		this.state = 0;
		this.indexes = new int[5];
		this.max = new int[5];
		this.listener = listener;
	}

	/**
	 * Allocates the scanner as a sub-scanner
	 */
	protected void allocateScanner(Scanner scanner) {
		// The parent link is what lets state 0 pick start element and state 2 return to the
		// parent.
		scanner.parent = this;
		this.listener.allocateScanner(scanner);
	}

	/**
	 * Disposes the scanner. When the scanner position is at the end of CDO
	 * scanning.
	 */
	protected void disposeScanner() {
		// Makes the parent the listener's active scanner again.
		this.listener.allocateScanner(this.parent);
	}

	// Check whether there's a new item available
	private boolean hasNextItemFor(int idx) {
		return indexes[idx] < max[idx];
	}

	// Split the string into a list of strings and char arrays
	private static void splitContent(String o, List parts) {
		// Example: "a<![CDATA[b]]>c" gives "a", {'b'}, "c". An unclosed CDATA section runs to the
		// end of the string.
		int from = 0;
		for (int to = o.indexOf("<![CDATA[", from); 0 <= to; to = from <= o.length() ? o
				.indexOf("<![CDATA[", from) : -1) {
			// Empty text between sections is dropped.
			if (0 < to - from) {
				parts.add(o.substring(from, to));
			}
			int start = to + "<![CDATA[".length();
			int endIndex = o.indexOf("]]>", start);
			if (0 > endIndex) {
				endIndex = o.length();
			}
			parts.add(o.substring(start, endIndex).toCharArray());
			// from is capped at the length so that substring stays in range when "]]>" is missing.
			from = Math.min(endIndex + "]]>".length(), o.length());
		}
		// The tail is always added, even when it is "".
		parts.add(o.substring(from));
	}

}
