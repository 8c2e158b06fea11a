package biz.c24.io.api.transform;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Any;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import org.apache.log4j.Logger;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.DateDataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPath;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.ISO8601Value;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.PadJustificationEnum;
import biz.c24.io.api.data.SQLBlob;
import biz.c24.io.api.data.SQLClob;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.WhiteSpaceEnum;
import biz.c24.io.api.data.exolab.castor.util.MimeBase64Decoder;
import biz.c24.io.api.data.exolab.castor.util.MimeBase64Encoder;
import biz.c24.io.api.data.saxon.SimpleDocumentNode;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.TextualSink;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.RandomAccess;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import java.lang.reflect.InvocationTargetException;
import org.apache.log4j.Level;

/**
 * Map -- abstract class for deriving new dataobjects from old
 */
public abstract class Map {

	// used as special null value for display in logentries
	// as for list processing null object values actually are used
	static final Object NULL_OBJECT = new Object();

	// shared calendar, every use is synchronized on it
	protected static final Calendar CALENDAR = new GregorianCalendar();
	/**
	 * TimeZone.getTimeZone returns GMT for an ID it does not know, so SETTIMEZONE and
	 * ADJUSTTIMEZONE compare their lookup result against this zone to notice an unknown ID that
	 * was not literally GMT and warn about it.
	 */
	protected static final TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Child maps added through register, held in a HashSet that stays null until the first
	 * registration; setLog and setProperties walk it so every registered descendant follows this
	 * map's logger and property map.
	 */
	private Set maps;

	/**
	 * Null until getLog first runs or setLog supplies one; register copies this map's logger into
	 * each child, so a whole registered tree logs through the root's logger.
	 */
	private Logger log;
	/**
	 * Key-value store behind PUTTRANSFORMPROPERTY and GETTRANSFORMPROPERTY. register hands this
	 * same HashMap instance to each child, so a property put by any map in the tree is read by all
	 * the others that share it.
	 */
	private HashMap properties;

	/**
	 * Creates the log4j logger for the runtime subclass on first use and caches it; later calls
	 * return the cached one or the one given to setLog. The check is not synchronized, but log4j
	 * returns the same logger for the same class name, so a race only repeats the lookup.
	 */
	public Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(this.getClass());
		}
		return log;
	}

	/**
	 * Stores the logger and then recurses into every registered child, which in turn recurses into
	 * its own children, so the change reaches the whole tree below this map.
	 */
	public void setLog(Logger log) {
		this.log = log;
		if (maps != null) {
			Iterator it = maps.iterator();
			while (it.hasNext())
				((Map)it.next()).setLog(log);
		}
	}

	/**
	 * Creating the map lazily means register always hands a child a non-null map, even when
	 * nothing has been stored yet.
	 */
	public HashMap getProperties() {
		if (properties == null)
			properties = new HashMap();
		return properties;
	}

	/**
	 * Shares the given map by reference with this map and every registered descendant; no copy is
	 * made, so later puts through any of them are seen by all.
	 */
	public void setProperties(HashMap properties) {
		this.properties = properties;
		if (maps != null) {
			Iterator it = maps.iterator();
			while (it.hasNext())
				((Map)it.next()).setProperties(properties);
		}
	}

	/**
	 * Only subclasses construct maps; every field starts null and is filled lazily or through
	 * register.
	 */
	protected Map() {
	}

	/**
	 * Adds the child and then gives it this map's logger and property map. getLog and
	 * getProperties create them here if needed, so the child never receives null for either; later
	 * setLog or setProperties calls on this map reach the child too.
	 */
	protected void register(Map m) {
		if (maps == null) {
			maps = new HashSet();
		}
		maps.add(m);
		m.setLog(getLog());
		m.setProperties(getProperties());
	}

	/**
	 * Returns the live set, or null when nothing has been registered yet.
	 */
	protected Set getMaps() {
		return maps;
	}

	/**
	 * Parses with a new SimpleDateFormat on each call, so no formatter state is shared between
	 * calls. DateFormat.parse(String) reads from the start and ignores trailing text, so a value
	 * followed by extra characters still parses; a failure is rethrown as IllegalArgumentException
	 * carrying the parse message.
	 */
	protected Date parseDate(String data, String format) {
		if (getLog().isDebugEnabled()) {
			getLog().debug(new LogEntry("Parsing date '" + data + "' against format '" + format + "'"));
		}
		try {
			return new SimpleDateFormat(format).parse(data);
		} catch (ParseException pe) {
			throw new IllegalArgumentException(pe.getMessage());
		}
	}

	/**
	 * Iterator over exactly one object, which may be null: hasNext is true until next is called
	 * once, and reset rewinds it. Scalars handed to the Function spreading loops are treated as
	 * one-item sequences through this class.
	 */
	private static class ObjectResettableIterator implements ResettableIterator {

		private Object obj;
		private boolean hasNext;

		ObjectResettableIterator(Object obj) {
			this.obj = obj;
			hasNext = true;
		}

		public boolean hasNext() {
			return hasNext;
		}

		/**
		 * next does not consult hasNext, so a second call returns the same object again instead of
		 * throwing NoSuchElementException.
		 */
		public Object next() {
			hasNext = false;
			return obj;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void reset() {
			hasNext = true;
		}
	}

	/**
	 * Walks an array from index 0; reset sets the index back so the nested loops in Function.f can
	 * read the same argument again for the next outer item.
	 */
	private static class ObjectArrayResettableIterator implements ResettableIterator {

		private Object[] objArr;
		private int index;

		ObjectArrayResettableIterator(Object[] objArr) {
			this.objArr = objArr;
		}

		public boolean hasNext() {
			return index < objArr.length;
		}

		public Object next() {
			return objArr[index++];
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void reset() {
			index = 0;
		}
	}

	/**
	 * reset asks the collection for a new iterator, so each pass re-reads the collection as it is
	 * at that moment.
	 */
	private static class CollectionResettableIterator implements ResettableIterator {

		private Collection collection;
		private Iterator iterator;

		CollectionResettableIterator(Collection collection) {
			this.collection = collection;
			iterator = collection.iterator();
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public Object next() {
			return iterator.next();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void reset() {
			iterator = collection.iterator();
		}
	}

	/**
	 * Iterator that can be rewound; the inner arguments of the multi-argument Function.f loops
	 * need this because they are read in full once per item of the outer argument.
	 */
	private interface ResettableIterator extends Iterator {

		void reset();
	}

	/**
	 * Resolves a path with full segment parsing; see the four-argument form for the rules.
	 */
	protected Object resolve(Object obj, String path, boolean init) {
		return resolve(obj, path, init, false);
	}

	/**
	 * Returns the input unchanged when the path is null or empty. A ComplexDataObject is resolved
	 * directly; each element of a Collection or Object[] must be a ComplexDataObject, and their
	 * matches are concatenated in input order. Any other input gives null, and resolveResult turns
	 * the gathered list into null, one object or a list.
	 */
	protected Object resolve(Object obj, String path, boolean init, boolean simple) {
		if (path == null || path.length() == 0)
			return obj;
		if (obj instanceof ComplexDataObject) {
			return resolveResult(resolveImpl(path, init, (ComplexDataObject)obj, simple));
		}
		if (obj instanceof Collection) {
			LinkedList l = null;
			for (Iterator it = ((Collection)obj).iterator(); it.hasNext(); ) {
				// A non-ComplexDataObject element throws ClassCastException here; the array branch
				// below has the same rule.
				ComplexDataObject cdo = (ComplexDataObject)it.next();
				if (l == null) {
					// The first element's result list becomes the accumulator and later results
					// are appended to it; resolveImpl returns a new list on each call, so nothing
					// else holds it. An empty collection leaves l null, and the result is null.
					l = resolveImpl(path, init, cdo, simple);
				} else {
					l.addAll(resolveImpl(path, init, cdo, simple));
				}
			}
			return resolveResult(l);
		}
		if (obj instanceof Object[]) {
			LinkedList l = null;
			Object[] objArr = (Object[])obj;
			for (int i = 0; i < objArr.length; i++) {
				ComplexDataObject cdo = (ComplexDataObject)objArr[i];
				if (l == null) {
					l = resolveImpl(path, init, cdo, simple);
				} else {
					l.addAll(resolveImpl(path, init, cdo, simple));
				}
			}
			return resolveResult(l);
		}
		return null;
	}

	/**
	 * Collapses a match list: null or empty gives null, one match gives that match unwrapped, and
	 * two or more give the list itself. For example [x] gives x, while [x, y] stays a list.
	 */
	private static Object resolveResult(LinkedList l) {
		if (l == null)
			return null;
		int size = l.size();
		if (size == 0)
			return null;
		else if (size == 1)
			return l.getFirst();
		else
			return l;
	}

	private LinkedList resolveImpl(String path, boolean init, ComplexDataObject root) {
		return resolveImpl(path, init, root, false);
	}

	/**
	 * Walks the path one segment at a time: the matches of a segment become the input nodes of the
	 * next, and the walk stops early with an empty list as soon as a segment matches nothing. With
	 * init true, missing elements, attributes and mixed-content slots are created along the way,
	 * so the path always reaches something to write to.
	 */
	private LinkedList resolveImpl(String path, boolean init, ComplexDataObject root, boolean simple) {

		// A leading slash makes the path absolute: resolution restarts at the root of the given
		// node's tree, and the slash is stripped before parsing.
		if (Utils.startsWith(path, '/')) {
			root = root.getRoot();
			path = path.substring(1);
		}

		// The current input set begins as the single root node; the iterator is replaced after
		// each segment with the matches of that segment.
		Iterator it = new ObjectResettableIterator(root);

		LinkedList nodes = new LinkedList();
		// The parser consumes the path left to right, one segment per call, and keeps its position
		// between calls.
		PathParser pp = new PathParser(path);

		while (true) {
			String name, idrefName;
			dispatch:
			switch (simple ? pp.nextNodeTypeFast() : pp.nextNodeType()) {
				case 1: // attribute reference

					name = pp.getName();
					idrefName = pp.getIdRefName();

					while (it.hasNext()) {
						// Every input node of a segment must be a ComplexDataObject, so a simple
						// value matched by an earlier segment throws ClassCastException when a
						// later segment is applied to it.
						ComplexDataObject node = (ComplexDataObject)it.next();
						Attribute a = node.getAttrDecl(name);
						// A wildcard attribute declaration is resolved against every attribute on
						// the node that its type does not declare, on every input node.
						if (a instanceof AnyAttribute) {
							ComplexDataType type = node.getType();
							int attrDeclCount = node.getAttrDeclCount();
							for (int i = 0; i < attrDeclCount; i++) {
								Attribute aTemp = node.getAttrDecl(i);
								String tempName = aTemp.getName();
								if (!type.containsAttrDecl(tempName)) {
									resolveAttribute(node, tempName, aTemp, nodes, idrefName, init);
								}
							}
						}
						// The named attribute is resolved for every node after any wildcard
						// matches, so wildcard matches come first in the result.
						resolveAttribute(node, name, a, nodes, idrefName, init);
					}
					break;
				case 0: // element reference

					name = pp.getName();
					idrefName = pp.getIdRefName();
					String substitutionName = pp.getSubstitutionName();
					String substitutionUri = pp.getSubstitutionUri();
					String derivationName = pp.getDerivationName();
					String derivationUri = pp.getDerivationUri();
					// All qualifiers of this segment are read once before the loop; getIndex
					// returns -1 when the segment has no [n], which means every occurrence.
					int index = pp.getIndex();

					while (it.hasNext()) {

						ComplexDataObject node = (ComplexDataObject)it.next();
						Element e = node.getElementDecl(name);
						if (null != substitutionName) {
							// With a substitution qualifier the declaration is replaced by the
							// member of its substitution group with that name and uri, which may
							// be null.
							e = e.getSubstitution(substitutionName, substitutionUri);
						}
						// A wildcard declaration, or a substitution that found no declared member,
						// falls back to the node's extra element declarations, those its type does
						// not declare. With a substitution, the first declaration that yields a
						// match ends the whole switch through break dispatch, skipping the
						// remaining input nodes and the named lookup below.
						if (e instanceof AnyElement || (substitutionName != null && e == null)) {
							ComplexDataType type = node.getType();
							int elementDeclCount = node.getElementDeclCount();
							for (int i = 0; i < elementDeclCount; i++) {
								Element eTemp = node.getElementDecl(i);
								String tempName = eTemp.getName();
								if (!type.containsElementDecl(tempName)) {
									resolveElement(node, tempName, eTemp, nodes, index, idrefName, derivationName, derivationUri, substitutionName, substitutionUri, init);
									if (substitutionName != null && nodes.size() > 0)
										break dispatch;
								}
							}
						}
						// The named declaration is resolved as well, after any wildcard matches.
						resolveElement(node, name, e, nodes, index, idrefName, derivationName, derivationUri, substitutionName, substitutionUri, init);
					}
					break;
				case 2: // mixed content reference
					int mixedIndex = pp.getMixedIndex();
					while (it.hasNext()) {
						ComplexDataObject node = (ComplexDataObject)it.next();
						// With init, a missing mixed-content slot is filled with an empty string
						// so that it can be returned and written later.
						if (init && node.getMixedContent(mixedIndex) == null) {
							node.setMixedContent("", mixedIndex);
						}
						// Only slots inside the node's mixed-content count and holding a non-null
						// value are returned.
						if (node.getMixedContentCount() > mixedIndex && (node.getMixedContent(mixedIndex) != null)) {
							nodes.add(node.getMixedContent(mixedIndex));
						}
					}
					break;
			}

			// Once the last segment is handled its matches are the result, even when empty.
			if (!pp.hasMoreNodes()) {
				return nodes;
			}

			// An empty match set ends the walk early, so later segments are never parsed and the
			// caller gets an empty list.
			int size = nodes.size();
			if (size == 0) {
				return nodes;
			} else if (size == 1) {
				// A single match is wrapped in ObjectResettableIterator; several matches are
				// iterated directly, and nodes is replaced afterwards so the list being iterated
				// is not changed while the next segment fills the new one.
				it = new ObjectResettableIterator(nodes.getFirst());
			} else {
				it = nodes.iterator();
			}
			nodes = new LinkedList();
		}
	}

	/**
	 * Adds the matching occurrences of element name on node to nodes. With init, a new element
	 * built from the declaration, using any derivation qualifier, is appended first. An index of
	 * -1 adds every occurrence; otherwise one occurrence is located, at index when init is false
	 * and at the new element's position when it is true.
	 */
	protected void resolveElement(ComplexDataObject node, String name, Element e, List nodes, int index, String idrefName, String derivationName, String derivationUri, String substitutionName, String substitutionUri, boolean init) {

		int elementCount = -1;
		if (init) {
			// elementCount holds the count before adding; after addElement it is incremented to
			// the new count, so 2 existing items give 3.
			elementCount = node.getElementCount(name);
			Math.max(index, 0);
			node.addElement(name, e.createObject(derivationName, derivationUri));
			elementCount++;
		}
		if (index == -1) {
			if (elementCount < 0) {
				elementCount = node.getElementCount(name);
			}
			for (int j = 0; j < elementCount; j++) {
				// For a wildcard declaration nameFinal is null, so locateElement skips its name
				// check; every match must still pass the qualifier tests.
				Object o = locateElement(node, name, (e instanceof Any) ? null : name, idrefName, derivationName, derivationUri, substitutionName, substitutionUri, j);
				if (o != null) {
					nodes.add(o);
				}
			}
		} else {
			// With init the position asked for is elementCount, one past the last index; when
			// getElement throws IndexOutOfBoundsException for it, locateElement falls back to the
			// last element, which is the one just added. For 2 existing items, position 3 is asked
			// for and the item at index 2 is returned.
			Object o = locateElement(node, name, (e instanceof Any) ? null : name, idrefName, derivationName, derivationUri, substitutionName, substitutionUri, !init ? index : elementCount);
			if (o != null) {
				nodes.add(o);
			}
		}
	}

	/**
	 * Adds the attribute value, or the node it refers to, to nodes. With init an absent attribute
	 * is created from its declaration while a present one is left as it is; without init an absent
	 * attribute adds nothing.
	 */
	protected void resolveAttribute(ComplexDataObject node, String name, Attribute a, List nodes, String idrefName, boolean init) {
		boolean attrPresent = node.isAttrPresent(name);
		if (init) {
			if (!attrPresent) {
				node.setAttr(name, a.createObject());
				attrPresent = true;
			}
		}
		if (attrPresent) {
			Object o = locateAttribute(node, name, idrefName);
			if (o != null)
				nodes.add(o);
		}
	}

	/**
	 * Fetches occurrence index of element name and then tests it: the value's name must match, and
	 * any derivation, substitution or idref qualifier must hold. Returns null when a test fails,
	 * which makes the caller skip the value.
	 */
	private Object locateElement(ComplexDataObject node, String name, String nameFinal, String idrefName, String derivationName, String derivationUri, String substitutionName, String substitutionUri, int index) {
		Object value;
		try {
			value = node.getElement(name, index);
		} catch (IndexOutOfBoundsException e) {
			// Out of range falls back to the last occurrence: with 3 occurrences, index 3 passes 2
			// < 3 and gives index 2, and index 10 fails 9 < 3 and also gives index 2.
			if (index - 1 < node.getElementCount(name)) {
				value = node.getElement(name, index - 1); // get the previous (and therefore the last element)
			} else {
				value = node.getElement(name, node.getElementCount(name) - 1); // get the last element
			}
		}
		// check the name of the returned value
		if (nameFinal != null) {
			// Only ComplexDataObject values are name-checked. The value must carry the
			// substitution name when one is given, otherwise the path name; if not, it is kept
			// only when its defining declaration's original name equals the substitution name.
			if (value instanceof ComplexDataObject) {
				if (!((ComplexDataObject)value).getName().equals(substitutionName != null ? substitutionName : nameFinal)) {
					if (!((ComplexDataObject)value).getDefiningDecl().getOriginalName().equals(substitutionName)) {
						return null;
					}
				}
			}
		}
		// With neither a derivation nor an idref name the value is returned here as found, so a
		// substitution alone is tested only by the name check above.
		if (derivationName == null && idrefName == null)
			return value;
		else {
			// A derivation name keeps a ComplexDataObject value when one of three tests holds:
			// with no uri, the value's type has that name and the same target namespace as the
			// declared type; with an empty uri, the type's model has no target namespace; with a
			// non-empty uri, the type's target namespace equals it. Non-complex values fall
			// through to null.
			if (derivationName != null) {
				if (value instanceof ComplexDataObject) {
					DataType t = node.getElementDecl(name).getType();
					ComplexDataType t1 = ((ComplexDataObject)value).getType();
					if ((t1.getName().equals(derivationName) && derivationUri == null &&
					        Utils.equals(t1.getModel().getTargetNamespace(),
					                t.getModel().getTargetNamespace())) ||
					        ((derivationUri != null && derivationUri.length() == 0 &&
					                t1.getModel().getTargetNamespace() == null)) ||
					        (derivationUri != null && derivationUri.length() != 0 &&
					                (t1.getModel().getTargetNamespace() != null &&
					                        t1.getModel().getTargetNamespace().equals(derivationUri))))
						return value;
				}
			} else if (substitutionName != null) {
				// The substitution test mirrors the derivation one, comparing the value's defining
				// element declaration and its model's target namespace against the declared
				// element.
				if (value instanceof ComplexDataObject) {
					Element e = node.getElementDecl(name);
					Element e1 = ((ComplexDataObject)value).getDefiningElementDecl();
					if ((e1.getName().equals(substitutionName) && substitutionUri == null &&
					        Utils.equals(e1.getModel().getTargetNamespace(),
					                e.getModel().getTargetNamespace())) ||
					        ((substitutionUri != null && substitutionUri.length() == 0 &&
					                e1.getModel().getTargetNamespace() == null)) ||
					        (substitutionUri != null && substitutionUri.length() != 0 &&
					                (substitutionUri.equals(e1.getModel().getTargetNamespace()))))
						return value;
				}
			} else {
				// An idref qualifier treats the value's string form as an ID, searches the whole
				// tree from the root for the node carrying it, and returns that node only when its
				// type name equals idrefName, so the path continues from the referenced node
				// instead of the reference.
				ComplexDataObject idNode = Utils.locateIdNode(node.getRoot(), value.toString());
				if (idNode != null && idNode.getType().getName().equals(idrefName)) {
					return idNode;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the attribute value, or with an idref name the node in the same tree whose ID equals
	 * the value's string form and whose type name matches; null when that node is missing or of
	 * another type.
	 */
	private Object locateAttribute(ComplexDataObject node, String name, String idrefName) {
		Object value = node.getAttr(name);
		if (idrefName == null)
			return value;
		ComplexDataObject idNode = Utils.locateIdNode(node.getRoot(), value.toString());
		if (idNode != null && idNode.getType().getName().equals(idrefName))
			return idNode;
		return null;
	}

	/**
	 * Unwraps a value for the functions: a ComplexDataObject that allows content and has some
	 * becomes that content, and a one-element Object[] becomes its element. An element holding
	 * content 42 yields 42, while a two-element array or any List is returned unchanged.
	 */
	protected Object value(Object obj) {
		if (obj instanceof ComplexDataObject) {
			ComplexDataObject objComplex = (ComplexDataObject)obj;
			if (objComplex.isContentAllowed() && objComplex.getContent() != null) {
				obj = objComplex.getContent();
			}
		} else if (obj instanceof Object[] && ((Object[])obj).length == 1) {
			obj = ((Object[])obj)[0];
		}
		return obj;
	}

	/**
	 * Base of the named functions. It is an inner class so calc bodies can call the enclosing
	 * map's functionXxx methods and logger. The calc overloads throw UnsupportedOperationException
	 * unless a subclass overrides the arity it supports, and the f overloads decide how list
	 * arguments are spread across calc calls.
	 */
	public abstract class Function {

		private String name;

		/**
		 * The name appears in the UnsupportedOperationException messages and is tested by
		 * f(Object) for EXISTS.
		 */
		Function(String name) {
			this.name = name;
		}

		Object calc() {
			throw new UnsupportedOperationException("Function '" + name + "' without arguments not defined");
		}

		Object calc(Object arg1Value) {
			throw new UnsupportedOperationException("Function '" + name + "' with 1 argument not defined");
		}

		Object calc(Object arg1Value, Object arg2Value) {
			throw new UnsupportedOperationException("Function '" + name + "' with 2 arguments not defined");
		}

		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			throw new UnsupportedOperationException("Function '" + name + "' with 3 arguments not defined");
		}

		Object calc(Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
			throw new UnsupportedOperationException("Function '" + name + "' with 4 arguments not defined");
		}

		/**
		 * The first argument is read only once, so a plain iterator is enough; a scalar becomes a
		 * one-item sequence.
		 */
		Iterator iterator(Object arg) {
			if (arg instanceof Collection)
				return ((Collection)arg).iterator();
			else if (arg instanceof Object[])
				return new ObjectArrayResettableIterator((Object[])arg);
			else
				return new ObjectResettableIterator(arg);
		}

		/**
		 * Inner arguments are read again for each outer item, so they get iterators that can be
		 * reset.
		 */
		ResettableIterator resettableIterator(Object arg) {
			if (arg instanceof Collection)
				return new CollectionResettableIterator((Collection)arg);
			else if (arg instanceof Object[])
				return new ObjectArrayResettableIterator((Object[])arg);
			else
				return new ObjectResettableIterator(arg);
		}

		/**
		 * Merges one calc result into the running result: null results are skipped, the first
		 * non-null result is kept as is, and later ones turn it into a list, with list results
		 * flattened. For example 1, then 2, then [3, 4] give 1, [1, 2], then [1, 2, 3, 4]. A List
		 * returned first by calc becomes the accumulator itself, so later results are appended to
		 * that list.
		 */
		Object result(Object ret, Object obj) {
			if (obj == null)
				return ret;
			if (ret == null)
				return obj;
			List l;
			if (ret instanceof List)
				l = (List)ret;
			else {
				l = new LinkedList();
				l.add(ret);
			}
			if (obj instanceof List)
				l.addAll((List)obj);
			else
				l.add(obj);
			return l;
		}

		public Object f() {
			return calc();
		}

		/**
		 * A null argument returns null without calling calc, except for functions whose name
		 * contains EXISTS, which need to see the null to answer.
		 */
		public Object f(Object arg1) {
			if (arg1 == null && !name.contains("EXISTS"))
				return null;
			// For a list argument calc runs once per item, each item unwrapped by value, and the
			// results are merged by result. For example NOT over [true, false] gives [false,
			// true].
			if (arg1 instanceof Collection || (arg1 instanceof Object[])) {
				Object ret = null;
				for (Iterator it1 = iterator(arg1); it1.hasNext(); ) {
					Object arg1Value = value(it1.next());
					ret = result(ret, calc(arg1Value));
				}
				// An empty list still calls calc once with null, so NOT over an empty list gives
				// true and EXISTS gives false rather than null.
				if (( arg1 instanceof Collection) && ((Collection)arg1).size() == 0 ||
						(arg1 instanceof Object[]) && ((Object[])arg1).length == 0) {
					ret = result(ret, calc(null));
				}
				return ret;
			}
			// A scalar argument is unwrapped and passed straight to calc.
			return calc(
					value(arg1)
			);
		}

		/**
		 * If any argument is a Collection or Object[], calc runs for every pairing of arg1 and
		 * arg2 items in arg1 order, scalars counting as one item. ADD over [1, 2] and [10, 20]
		 * calls calc four times and gives [11, 21, 12, 22]; an empty list on either side gives
		 * null. No null test is made here, so calc receives nulls.
		 */
		public Object f(Object arg1, Object arg2) {
			if ((arg1 instanceof Collection) || (arg1 instanceof Object[]) ||
					(arg2 instanceof Collection) || (arg2 instanceof Object[])) {
				Object ret = null;
				for (Iterator it1 = iterator(arg1), it2 = resettableIterator(arg2); it1.hasNext(); ) {
					Object arg1Value = value(it1.next());
					// it2 is rewound after each arg1 item; without the reset only the first arg1
					// item would be paired with anything.
					while (it2.hasNext()) {
						Object arg2Value = value(it2.next());
						ret = result(ret, calc(arg1Value, arg2Value));
					}
					((ResettableIterator)it2).reset();
				}
				return ret;
			}
			return calc(
					value(arg1),
					value(arg2)
			);
		}

		/**
		 * Same cross product over three arguments, nested arg1, then arg2, then arg3: sizes 2, 3
		 * and 1 give 6 calc calls. arg3 is rewound after each arg2 item and arg2 after each arg1
		 * item.
		 */
		public Object f(Object arg1, Object arg2, Object arg3) {
			if ((arg1 instanceof Collection) || (arg1 instanceof Object[]) ||
					(arg2 instanceof Collection) || (arg2 instanceof Object[]) ||
					(arg3 instanceof Collection) || (arg3 instanceof Object[])) {
				Object ret = null;
				for (
						Iterator it1 = iterator(arg1),
						it2 = resettableIterator(arg2),
						it3 = resettableIterator(arg3); it1.hasNext(); ) {
					Object arg1Value = value(it1.next());
					while (it2.hasNext()) {
						Object arg2Value = value(it2.next());
						while (it3.hasNext()) {
							Object arg3Value = value(it3.next());
							ret = result(ret, calc(arg1Value, arg2Value, arg3Value));
						}
						((ResettableIterator)it3).reset();
					}
					((ResettableIterator)it2).reset();
				}
				return ret;
			}
			return calc(
					value(arg1),
					value(arg2),
					value(arg3)
			);
		}

		/**
		 * Four-argument cross product; the number of calc calls is the product of the four sizes,
		 * with scalars counting as 1 and an empty list giving no call.
		 */
		public Object f(Object arg1, Object arg2, Object arg3, Object arg4) {
			if ((arg1 instanceof Collection) || (arg1 instanceof Object[]) ||
					(arg2 instanceof Collection) || (arg2 instanceof Object[]) ||
					(arg3 instanceof Collection) || (arg3 instanceof Object[]) ||
					(arg4 instanceof Collection) || (arg4 instanceof Object[])) {
				Object ret = null;
				for (
						Iterator it1 = iterator(arg1),
						it2 = resettableIterator(arg2),
						it3 = resettableIterator(arg3),
						it4 = resettableIterator(arg4);
						it1.hasNext(); ) {
					Object arg1Value = value(it1.next());
					while (it2.hasNext()) {
						Object arg2Value = value(it2.next());
						while (it3.hasNext()) {
							Object arg3Value = value(it3.next());
							while (it4.hasNext()) {
								Object arg4Value = value(it4.next());
								ret = result(ret, calc(arg1Value, arg2Value, arg3Value, arg4Value));
							}
							((ResettableIterator)it4).reset();
						}
						((ResettableIterator)it3).reset();
					}
					((ResettableIterator)it2).reset();
				}
				return ret;
			}
			return calc(
					value(arg1),
					value(arg2),
					value(arg3),
					value(arg4)
			);
		}
	}

	/**
	 * Functions whose calc takes whole lists: f passes each argument to calc after value, with no
	 * per-item loop, so SIZE of a three-item list gives 3. Null is passed through, and calc turns
	 * it into an empty list through listValue, so SIZE of null gives 0.
	 */
	public abstract class CollectionArgFunction extends Function {

		CollectionArgFunction(String name) {
			super(name);
		}

		public Object f(Object arg1) {
			return calc(
					value(arg1)
			);
		}

		public Object f(Object arg1, Object arg2) {
			return calc(
					value(arg1),
					value(arg2)
			);
		}

		public Object f(Object arg1, Object arg2, Object arg3) {
			return calc(
					value(arg1),
					value(arg2),
					value(arg3)
			);
		}

		public Object f(Object arg1, Object arg2, Object arg3, Object arg4) {
			return calc(
					value(arg1),
					value(arg2),
					value(arg3),
					value(arg4)
			);
		}
	}



    /**
     * Functions whose first argument is a whole list and whose later arguments are spread item by
     * item. INSTANCE over [a, b, c] with indexes [0, 2] calls calc twice and gives [a, c].
     */
    public abstract class FirstCollectionArgFunction extends Function
    {
        FirstCollectionArgFunction(String name)
        {
            super(name);
        }
        
        @Override
        public Object f(Object arg1)
        {
            // With one argument the list goes to calc whole, with no null short cut.
            return calc(value(arg1));
        }

        @Override
        public Object f(Object arg1, Object arg2)
        {
        	// With no list among the later arguments calc runs once.
        	if (!(arg2 instanceof Collection || arg2 instanceof Object[])) {
        		// Quick calculation
        		return calc(value(arg1),value(arg2));
        	}

        	Object ret = null;
            
            Object arg1Value  = value(arg1);
            // Only arg2 is spread here; arg1Value stays the whole unwrapped first argument for
            // every call.
            Iterator it2 = iterator(arg2);
            while (it2.hasNext()) {
                Object arg2Value = value(it2.next());
                ret               = result(ret, calc(arg1Value,arg2Value));
            }

            return ret;
        }
        
        @Override
        public Object f(Object arg1, Object arg2, Object arg3)
        {
        	// Spreading starts when either arg2 or arg3 is a list; the other one is then treated
        	// as a single item.
        	if (!(arg2 instanceof Collection || arg2 instanceof Object[]) && !(arg3 instanceof Collection || arg3 instanceof Object[])) {
        		// Quick calculation
        		return calc(value(arg1),value(arg2),value(arg3));
        	}
        	
            Object ret = null;
            
            Object arg1Value  = value(arg1);
            Iterator it2 = iterator(arg2);
            // arg3 must be read again for each arg2 item, which is why it is rewound after the
            // inner loop.
            ResettableIterator it3 = resettableIterator(arg3);
            while (it2.hasNext()) {
                Object arg2Value = value(it2.next());
                while (it3.hasNext()) {
                    Object arg3Value = value(it3.next());
                    ret = result(ret, calc(arg1Value,arg2Value,arg3Value));
                }
                // rewind it3
                it3.reset();
            }

            return ret;
        }

        @Override
        public
        Object f(Object arg1, Object arg2, Object arg3, Object arg4)
        {
        	// Spreading starts when any of arg2, arg3 or arg4 is a list; arg1 is never spread.
        	if (!(arg2 instanceof Collection || arg2 instanceof Object[]) &&
        		!(arg3 instanceof Collection || arg3 instanceof Object[]) &&
        		!(arg4 instanceof Collection || arg4 instanceof Object[])) {
        		// Quick calculation
        		return calc(value(arg1),value(arg2),value(arg3),value(arg4));
        	}
            Object ret = null;

            Object      arg1Value = value(arg1);
            Iterator    it2       = iterator(arg2);
            ResettableIterator it3       = resettableIterator(arg3);
            ResettableIterator it4       = resettableIterator(arg4);

            while (it2.hasNext()) {
                Object arg2Value = value(it2.next());
                while (it3.hasNext()) {
                	Object arg3Value = value(it3.next());
                	while (it4.hasNext()) {
                		Object arg4Value = value(it4.next());
                    	ret = result(ret, calc(arg1Value,arg2Value,arg3Value,arg4Value));                		
                	}
                	// rewind it4
                	it4.reset();
                }
                // rewind it3
                it3.reset();
            }

            return ret;
        }
    }

    /**
     * The zero-argument functions are called through f(), which calls calc() directly.
     */
    public final Function NOW = new Function("NOW") {
        @Override
        Object calc()
        {
            return functionNow();
        }
    };
    public final Function E   = new Function("E") {
        @Override
        Object calc()
        {
            return functionE();
        }
    };
    public final Function PI  = new Function("PI") {
        @Override
        Object calc()
        {
            return functionPi();
        }
    };
    public final Function RANDOM = new Function("RANDOM") {
        @Override
        Object calc()
        {
            return functionRandom();
        }
    };

    /**
     * The list functions from here to PRODUCT extend CollectionArgFunction, so calc gets the whole
     * argument, turned into a List by listValue.
     */
    public final Function EVEN               = new CollectionArgFunction("EVEN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionEven(listValue(arg1Value));
        }
    };
    public final Function ODD                = new CollectionArgFunction("ODD") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionOdd(listValue(arg1Value));
        }
    };
    public final Function FIRST              = new CollectionArgFunction("FIRST") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFirst(listValue(arg1Value));
        }
    };
    public final Function LAST               = new CollectionArgFunction("LAST") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionLast(listValue(arg1Value));
        }
    };

    public final Function SIZE    = new CollectionArgFunction("SIZE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSize(listValue(arg1Value));
        }
    };
    public final Function MINLIST = new CollectionArgFunction("MINLIST") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionMinList(listValue(arg1Value));
        }
    };
    public final Function MAXLIST = new CollectionArgFunction("MAXLIST") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionMaxList(listValue(arg1Value));
        }
    };
    
    public final Function SHUFFLE    = new CollectionArgFunction("SHUFFLE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionShuffle(listValue(arg1Value));
        }
    };
    public final Function SORT       = new CollectionArgFunction("SORT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSort(listValue(arg1Value));
        }
    };
    public final Function REVERSE    = new CollectionArgFunction("REVERSE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionReverse(listValue(arg1Value));
        }
    };
    public final Function SUM        = new CollectionArgFunction("SUM") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSum(listValue(arg1Value));
        }
    };
    public final Function PRODUCT    = new CollectionArgFunction("PRODUCT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionProduct(listValue(arg1Value));
        }
    };

    /**
     * TOSTRING and the plain Function fields below spread list arguments, so TOSTRING of a list
     * gives a list of strings with null results dropped.
     */
    public final Function TOSTRING   = new Function("TOSTRING") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToString(arg1Value);
        }
    };

    /**
     * The name contains EXISTS, so f(Object) calls calc with a null argument instead of returning
     * null; over [x, null] it gives [true, false].
     */
    public final Function EXISTS     = new Function("EXISTS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionExists(arg1Value);
        }
    };
    public final Function NOTEXISTS  = new Function("NOTEXISTS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionNotExists(arg1Value);
        }
    };
    /**
     * The argument is cast, so a non-Boolean value throws ClassCastException; null passes the cast
     * and counts as false in functionNot.
     */
    public final Function NOT        = new Function("NOT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionNot((Boolean) arg1Value);
        }
    };

    public final Function BITWISECOMPLEMENT = new Function("BITWISECOMPLEMENT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionBitwiseComplement((Number) arg1Value);
        }
    };

    /**
     * ABS and SQRT accept any Number and keep its class where they can.
     */
    public final Function ABS        = new Function("ABS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionAbs((Number) arg1Value);
        }
    };
    public final Function SQRT       = new Function("SQRT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSqrt((Number) arg1Value);
        }
    };
    /**
     * EXP and the functions through TORADIANS cast to Double, so an Integer or other non-Double
     * Number argument throws ClassCastException.
     */
    public final Function EXP        = new Function("EXP") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionExp((Double) arg1Value);
        }
    };
    public final Function CEIL       = new Function("CEIL") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCeil((Double) arg1Value);
        }
    };
    public final Function FLOOR      = new Function("FLOOR") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFloor((Double) arg1Value);
        }
    };
    public final Function LOG        = new Function("LOG") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionLog((Double) arg1Value);
        }
    };
    public final Function ROUND      = new Function("ROUND") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionRound((Double) arg1Value);
        }
    };
    public final Function SIN        = new Function("SIN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSin((Double) arg1Value);
        }
    };
    public final Function COS        = new Function("COS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCos((Double) arg1Value);
        }
    };
    public final Function TAN        = new Function("TAN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionTan((Double) arg1Value);
        }
    };
    public final Function ARCSIN     = new Function("ARCSIN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionArcSin((Double) arg1Value);
        }
    };
    public final Function ARCCOS     = new Function("ARCCOS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionArcCos((Double) arg1Value);
        }
    };
    public final Function ARCTAN     = new Function("ARCTAN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionArcTan((Double) arg1Value);
        }
    };
    public final Function TODEGREES  = new Function("TODEGREES") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToDegrees((Double) arg1Value);
        }
    };
    public final Function TORADIANS  = new Function("TORADIANS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToRadians((Double) arg1Value);
        }
    };

    /**
     * The string functions cast to String, so a non-String value such as a Number throws
     * ClassCastException.
     */
    public final Function LENGTH                = new Function("LENGTH") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionLength((String) arg1Value);
        }
    };
    public final Function CHARFOR              = new Function("CHARFOR") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCharFor((Integer) arg1Value);
        }
    };
    public final Function CHARLIST              = new Function("CHARLIST") {
        @Override
        Object calc(Object arg1Value)
        {
            // CHARLIST calls functionToCharList, which logs its entry under TOCHARLIST.
            return functionToCharList((String) arg1Value);
        }
    };

    public final Function KEEPALPHA             = new Function("KEEPALPHA") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionKeepAlpha((String) arg1Value);
        }
    };
    public final Function KEEPALPHANUMERIC      = new Function("KEEPALPHANUMERIC") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionKeepAlphaNumeric((String) arg1Value);
        }
    };
    public final Function KEEPNUMERIC           = new Function("KEEPNUMERIC") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionKeepNumeric((String) arg1Value);
        }
    };

    public final Function TRIM                  = new Function("TRIM") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionTrim((String) arg1Value);
        }
    };
    public final Function REPLACEWHITESPACE     = new Function("REPLACEWHITESPACE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionReplaceWhitespace((String) arg1Value);
        }
    };
    public final Function COLLAPSEWHITESPACE    = new Function("COLLAPSEWHITESPACE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCollapseWhitespace((String) arg1Value);
        }
    };

    public final Function TOLOWERCASE           = new Function("TOLOWERCASE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToLowerCase((String) arg1Value);
        }
    };
    public final Function TOUPPERCASE           = new Function("TOUPPERCASE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToUpperCase((String) arg1Value);
        }
    };

    /**
     * SERIALIZE accepts any object; the byte functions after it cast to byte[].
     */
    public final Function SERIALIZE             = new Function("SERIALIZE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSerialize(arg1Value);
        }
    };
    public final Function DESERIALIZE           = new Function("DESERIALIZE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionDeserialize((byte[]) arg1Value);
        }
    };
    /**
     * A field named like the imported java.util.zip.CRC32; in new CRC32() the name is read as a
     * type, so functionCRC32 still gets the class.
     */
    public final Function CRC32                 = new Function("CRC32") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCRC32((byte[]) arg1Value);
        }
    };
    public final Function ADLER32               = new Function("ADLER32") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionAdler32((byte[]) arg1Value);
        }
    };
    public final Function UNZIP                 = new Function("UNZIP") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionUnzip((byte[]) arg1Value);
        }
    };
    public final Function GZIP                  = new Function("GZIP") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGzip((byte[]) arg1Value);
        }
    };
    public final Function UNGZIP                 = new Function("UNGZIP") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionUngzip((byte[]) arg1Value);
        }
    };

    public final Function TOCLOB                = new Function("TOCLOB") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToClob((String) arg1Value);
        }
    };
    public final Function FROMCLOB              = new Function("FROMCLOB") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFromClob((Clob) arg1Value);
        }
    };

    public final Function TOBLOB                = new Function("TOBLOB") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToBlob((byte[]) arg1Value);
        }
    };
    public final Function FROMBLOB              = new Function("FROMBLOB") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFromBlob((Blob) arg1Value);
        }
    };

    public final Function TOBASE64              = new Function("TOBASE64") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToBase64((byte[]) arg1Value);
        }
    };
    public final Function FROMBASE64            = new Function("FROMBASE64") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFromBase64((String) arg1Value);
        }
    };

    public final Function TOHEX                 = new Function("TOHEX") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToHex((byte[]) arg1Value);
        }
    };
    public final Function FROMHEX               = new Function("FROMHEX") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFromHex((String) arg1Value);
        }
    };
    /**
     * The node functions cast to ComplexDataObject, so a simple value throws ClassCastException.
     */
    public final Function PARENT                = new Function("PARENT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionParent((ComplexDataObject) arg1Value);
        }
    };
    public final Function ROOT                  = new Function("ROOT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionRoot((ComplexDataObject) arg1Value);
        }
    };
    public final Function GETCLIENTPROPERTYKEYS = new Function("GETCLIENTPROPERTYKEYS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetClientPropertyKeys((ComplexDataObject) arg1Value);
        }
    };
    
    public final Function GETPIKEYS = new Function("GETPIKEYS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetPiKeys((ComplexDataObject) arg1Value);
        }
    };
    public final Function GETNSPREFIXES = new Function("GETNSPREFIXES") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetNsPrefixes((ComplexDataObject) arg1Value);
        }
    };
    public final Function GETNSURIS = new Function("GETNSURIS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetNsUris((ComplexDataObject) arg1Value);
        }
    };
    public final Function GETCOMMENTS = new Function("GETCOMMENTS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetComments((ComplexDataObject) arg1Value);
        }
    };
    
    
    
    /**
     * The date getters accept Object and handle Date and ISO8601Value values themselves, giving 0
     * or null for other types.
     */
    public final Function DATE2MSECS = new Function("DATE2MSECS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionDate2Msecs(arg1Value);
        }
        
    };

    public final Function GETMSECS = new Function("GETMSECS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetMsecs(arg1Value);
        }
        
    };

    public final Function GETSECS = new Function("GETSECS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetSecs(arg1Value);
        }
        
    };

    public final Function GETMINS = new Function("GETMINS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetMins(arg1Value);
        }
        
    };

    public final Function GETHOURS = new Function("GETHOURS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetHours(arg1Value);
        }
        
    };

    public final Function GETDAYS = new Function("GETDAYS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetDays(arg1Value);
        }
        
    };

    public final Function GETMONTHS = new Function("GETMONTHS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetMonths(arg1Value);
        }
        
    };

    public final Function GETYEARS = new Function("GETYEARS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetYears(arg1Value);
        }
        
    };
    public final Function GETTIMEZONEID = new Function("GETTIMEZONEID") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetTimeZoneId(arg1Value);
        }
        
    };
    
    
    /**
     * The list functions from here use FirstCollectionArgFunction: the list is taken whole and the
     * second argument is spread, so several indexes or values give one result each.
     */
    public final Function INSTANCE          = new FirstCollectionArgFunction("INSTANCE") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionInstance(listValue(arg1Value), (Integer) arg2Value);
        }
    };

    public final Function CONTAINS          = new FirstCollectionArgFunction("CONTAINS") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionContains(listValue(arg1Value), arg2Value);
        }
    };
    
    public final Function POSITIONOF          = new FirstCollectionArgFunction("POSITIONOF") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionPositionOf(listValue(arg1Value), arg2Value);
        }
    };

    public final Function LASTPOSITIONOF          = new FirstCollectionArgFunction("LASTPOSITIONOF") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionLastPositionOf(listValue(arg1Value), arg2Value);
        }
    };

    public final Function INSERT          = new FirstCollectionArgFunction("INSERT") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionInsert(listValue(arg1Value), arg2Value);
        }
    };

    public final Function REMOVE          = new FirstCollectionArgFunction("REMOVE") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionRemove(listValue(arg1Value), arg2Value);
        }
    };
    
    public final Function REMOVEINDEX          = new FirstCollectionArgFunction("REMOVEINDEX") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionRemoveIndex(listValue(arg1Value), (Integer)arg2Value);
        }
    };

    /**
     * UNION, DIFFERENCE and INTERSECTION take both arguments whole as lists.
     */
    public final Function UNION = new CollectionArgFunction("UNION") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionUnion(listValue(arg1Value),listValue(arg2Value));
        }
    };




	public final Function DIFFERENCE = new CollectionArgFunction("DIFFERENCE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionDifference(listValue(arg1Value), listValue(arg2Value));
		}};

	public final Function INTERSECTION = new CollectionArgFunction("INTERSECTION") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionIntersection(listValue(arg1Value), listValue(arg2Value));
		}};

	/**
	 * BINARYSEARCH takes the list whole and spreads the key, giving one position per key.
	 */
	public final Function BINARYSEARCH = new FirstCollectionArgFunction("BINARYSEARCH") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBinarySearch(listValue(arg1Value), arg2Value);
		}};

	public final Function ROTATE = new FirstCollectionArgFunction("ROTATE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRotate(listValue(arg1Value), (Integer)arg2Value);
		}};

	/**
	 * The two-argument functions from here use Function, so a list in either argument is spread
	 * over all pairings.
	 */
	public final Function FROMSTRING = new Function("FROMSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionFromString((String) arg1Value, (DataType) arg2Value);
		}};

	public final Function DATEFROMSTRING = new Function("DATEFROMSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionDateFromString((String) arg1Value, (String) arg2Value);
		}};

	public final Function DATETOSTRING = new Function("DATETOSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionDateToString((Date) arg1Value, (String) arg2Value);
		}};

	public final Function EQUALS = new Function("EQUALS") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionEquals(arg1Value, arg2Value);
		}};

	public final Function NOTEQUALS = new Function("NOTEQUALS") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionNotEquals(arg1Value, arg2Value);
		}};

	public final Function COMPARE = new Function("COMPARE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionCompare(arg1Value, arg2Value);
		}};

	public final Function BITWISEAND = new Function("BITWISEAND") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBitwiseAnd((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function BITWISEOR = new Function("BITWISEOR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBitwiseOr((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function BITWISEXOR = new Function("BITWISEXOR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBitwiseXor((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function AND = new Function("AND") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAnd((Boolean) arg1Value, (Boolean) arg2Value);
		}};

	public final Function AND3 = new Function("AND3") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionAnd3((Boolean) arg1Value, (Boolean) arg2Value, (Boolean) arg3Value);
		}};

	public final Function AND4 = new Function("AND4") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value ) {
			return functionAnd4((Boolean) arg1Value, (Boolean) arg2Value, (Boolean) arg3Value, (Boolean) arg4Value);
		}};

	public final Function OR = new Function("OR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionOr((Boolean) arg1Value, (Boolean) arg2Value);
		}};

	public final Function OR3 = new Function("OR3") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionOr3((Boolean) arg1Value, (Boolean) arg2Value, (Boolean) arg3Value);
		}};

	public final Function OR4 = new Function("OR4") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value ) {
			return functionOr4((Boolean) arg1Value, (Boolean) arg2Value, (Boolean) arg3Value, (Boolean) arg4Value);
		}};

	public final Function XOR = new Function("XOR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionXor((Boolean) arg1Value, (Boolean) arg2Value);
		}};

	public final Function BEFORE = new Function("BEFORE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBefore((Date) arg1Value, (Date) arg2Value);
		}};

	public final Function AFTER = new Function("AFTER") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAfter((Date) arg1Value, (Date) arg2Value);
		}};

	public final Function CONVERTDATE = new Function("CONVERTDATE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionConvertDate(arg1Value, (DateDataType) arg2Value);
		}};

	/**
	 * The target type is a DataType instance; a list of values gives one cast result per value.
	 */
	public final Function CAST = new Function("CAST") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionCast(arg1Value, (DataType) arg2Value);
		}};

	/**
	 * The comparison and arithmetic functions cast both values to Number.
	 */
	public final Function GREATERTHAN = new Function("GREATERTHAN") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGreaterThan((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function GREATERTHANOREQUAL = new Function("GREATERTHANOREQUAL") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGreaterThanOrEqual((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function LESSTHAN = new Function("LESSTHAN") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionLessThan((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function LESSTHANOREQUAL = new Function("LESSTHANOREQUAL") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionLessThanOrEqual((Number) arg1Value, (Number) arg2Value);
		}};

	/**
	 * ADD over [1, 2] and 10 calls functionAdd twice and gives [11, 12].
	 */
	public final Function ADD = new Function("ADD") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAdd((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function SUBTRACT = new Function("SUBTRACT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSubtract((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function MULTIPLY = new Function("MULTIPLY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMultiply((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function DIVIDE = new Function("DIVIDE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionDivide((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function MOD = new Function("MOD") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMod((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function POW = new Function("POW") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionPow((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function MIN = new Function("MIN") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMin((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function MAX = new Function("MAX") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMax((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function ARCTAN2 = new Function("ARCTAN2") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionArcTan2((Double) arg1Value, (Double) arg2Value);
		}};

	public final Function CONCAT = new Function("CONCAT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionConcat((String) arg1Value, (String) arg2Value);
		}};

	public final Function STARTSWITH = new Function("STARTSWITH") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionStartsWith((String) arg1Value, (String) arg2Value);
		}};

	public final Function ENDSWITH = new Function("ENDSWITH") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionEndsWith((String) arg1Value, (String) arg2Value);
		}};

	public final Function EQUALSIGNORECASE = new Function("EQUALSIGNORECASE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionEqualsIgnoreCase((String) arg1Value, (String) arg2Value);
		}};

	public final Function MATCHES = new Function("MATCHES") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMatches((String) arg1Value, (String) arg2Value);
		}};

	public final Function INDEXOF = new Function("INDEXOF") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionIndexOf((String) arg1Value, (String) arg2Value);
		}};

	public final Function LASTINDEXOF = new Function("LASTINDEXOF") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionLastIndexOf((String) arg1Value, (String) arg2Value);
		}};

	public final Function CHARAT = new Function("CHARAT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionCharAt((String) arg1Value, (Integer) arg2Value);
		}};

	public final Function SPLIT = new Function("SPLIT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSplit((String) arg1Value, (String) arg2Value);
		}};

	public final Function GETBYTES = new Function("GETBYTES") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetBytes((String) arg1Value, (String) arg2Value);
		}};

	public final Function TOBYTES = new Function("TOBYTES") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionToBytes((String) arg1Value, (String) arg2Value);
		}};

	public final Function FROMBYTES = new Function("FROMBYTES") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionFromBytes((byte[])(byte[]) arg1Value, (String) arg2Value);
		}};

	public final Function ZIP = new Function("ZIP") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionZip((byte[])(byte[]) arg1Value, (Integer) arg2Value);
		}};

	public final Function ANCESTOR = new Function("ANCESTOR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAncestor((ComplexDataObject) arg1Value, (Integer) arg2Value);
		}};

	public final Function SETSCHEMALOCATION = new Function("SETSCHEMALOCATION") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetSchemaLocation((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function SETNONAMESPACESCHEMALOCATION = new Function("SETNONAMESPACESCHEMALOCATION") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetNoNamespaceSchemaLocation((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function SETDOCTYPENAME = new Function("SETDOCTYPENAME") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetDocTypeName((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function SETDOCTYPEPUBLICID = new Function("SETDOCTYPEPUBLICID") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetDocTypePublicId((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function SETDOCTYPESYSTEMID = new Function("SETDOCTYPESYSTEMID") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetDocTypeSystemId((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function GETCLIENTPROPERTY = new Function("GETCLIENTPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetClientProperty((ComplexDataObject) arg1Value, arg2Value);
		}};

	/**
	 * GETJVMPROPERTY defines only the one-argument calc; called with two arguments it throws
	 * UnsupportedOperationException.
	 */
	public final Function GETJVMPROPERTY = new Function("GETJVMPROPERTY") {
		@Override
		Object calc( Object arg1Value ) {
			return functionGetJvmProperty((String) arg1Value);
		}};

	/**
	 * The DataType argument is passed on, but functionGetTransformProperty looks up by the key
	 * alone.
	 */
	public final Function GETTRANSFORMPROPERTY = new Function("GETTRANSFORMPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetTransformProperty(arg1Value, (DataType) arg2Value);
		}};

	public final Function REMOVECLIENTPROPERTY = new Function("REMOVECLIENTPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemoveClientProperty((ComplexDataObject) arg1Value, arg2Value);
		}};

	public final Function GETPI = new Function("GETPI") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetPi((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function REMOVEPI = new Function("REMOVEPI") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemovePi((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function REMOVENSPREFIX = new Function("REMOVENSPREFIX") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemoveNsPrefix((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function REMOVENSURI = new Function("REMOVENSURI") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemoveNsUri((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function GETNSPREFIX = new Function("GETNSPREFIX") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetNsPrefix((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function GETNSURI = new Function("GETNSURI") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetNsUri((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function ADDCOMMENT = new Function("ADDCOMMENT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAddComment((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function REMOVECOMMENT = new Function("REMOVECOMMENT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemoveComment((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	/**
	 * SUBLIST takes the list whole and spreads both indexes, so lists of begin and end indexes
	 * give one sublist per pairing.
	 */
	public final Function SUBLIST = new FirstCollectionArgFunction("SUBLIST") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionSubList(listValue(arg1Value), (Integer) arg2Value, (Integer) arg3Value);
		}};

	public final Function INSERTINDEX = new FirstCollectionArgFunction("INSERTINDEX") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionInsertIndex(listValue(arg1Value), arg2Value, (Integer) arg3Value);
		}};

	/**
	 * A compiled IOXPath is evaluated directly; any other value is cast to String and compiled by
	 * functionOldXPath on each call.
	 */
	public final Function XPATH = new Function("XPATH") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			if( arg1Value instanceof IOXPath ) {
				return functionXPath( (IOXPath)arg1Value, arg2Value, (DataType) arg3Value);			
			}
			else {
				return functionOldXPath( (String)arg1Value, arg2Value, (DataType) arg3Value);
			}
		}};

	public final Function DELSUBSTRING = new Function("DELSUBSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionDelSubstring((String) arg1Value, (Integer) arg2Value, (Integer) arg3Value);
		}};

	public final Function REPLACECHAR = new Function("REPLACECHAR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionReplaceChar((String) arg1Value, (Character) arg2Value, (Character) arg3Value);
		}};

	public final Function REPLACEALL = new Function("REPLACEALL") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionReplaceAll((String) arg1Value, (String) arg2Value, (String) arg3Value);
		}};

	public final Function SUBSTRING = new Function("SUBSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionSubstring((String) arg1Value, (Integer) arg2Value, (Integer) arg3Value);
		}};

	public final Function REPLACEFIRST = new Function("REPLACEFIRST") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionReplaceFirst((String) arg1Value, (String) arg2Value, (String) arg3Value);
		}};

	public final Function PUTCLIENTPROPERTY = new Function("PUTCLIENTPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionPutClientProperty((ComplexDataObject) arg1Value, arg2Value, arg3Value);
		}};

	public final Function PUTJVMPROPERTY = new Function("PUTJVMPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionPutJvmProperty((ComplexDataObject) arg1Value, (String) arg2Value, (String) arg3Value);
		}};


	public final Function PUTTRANSFORMPROPERTY = new Function("PUTTRANSFORMPROPERTY"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionPutTransformProperty((ComplexDataObject) arg1Value, arg2Value, arg3Value);
		}
	};
	
	public final Function PUTPI = new Function("PUTPI"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionPutPi((ComplexDataObject) arg1Value, (String) arg2Value, (String) arg3Value);
		}
	};
	
	public final Function WRAP = new Function("WRAP"){
		Object calc(Object arg1Value, Object arg2Value,	Object arg3Value) {
			return functionWrap((String) arg1Value, (Integer) arg2Value, (Boolean) arg3Value);
		}
	};
	
	public final Function ADDNS = new Function("ADDNS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionAddNs(( ComplexDataObject) arg1Value, (String) arg2Value, (String) arg3Value);
		}
	};
	
	/**
	 * The DateDataType argument decides the class of the value created.
	 */
	public final Function SETTIMEZONE = new Function("SETTIMEZONE"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionSetTimeZone(arg1Value, (String) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function ADJUSTTIMEZONE = new Function("ADJUSTTIMEZONE"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionAdjustTimeZone(arg1Value, (String) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function CHGMSECS = new Function("CHGMSECS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionChgMsecs(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function CHGSECS = new Function("CHGSECS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionChgSecs(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function CHGMINS = new Function("CHGMINS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionChgMins(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function CHGHOURS = new Function("CHGHOURS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionChgHours(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function CHGDAYS = new Function("CHGDAYS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionChgDays(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function CHGMONTHS = new Function("CHGMONTHS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionChgMonths(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function CHGYEARS = new Function("CHGYEARS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionChgYears(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function SETYEAR = new Function("SETYEAR"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionSetYear(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function SETMONTH = new Function("SETMONTH"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionSetMonth(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function SETDAY = new Function("SETDAY"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionSetDay(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function SETHOUR = new Function("SETHOUR"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionSetHour(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function SETMINUTES = new Function("SETMINUTES"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionSetMinutes(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function SETSECONDS = new Function("SETSECONDS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionSetSeconds(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function SETMILLISECONDS = new Function("SETMILLISECONDS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionSetMilliseconds(arg1Value, (Integer) arg2Value, (DateDataType) arg3Value);
		}
	};
	
	public final Function DATETOSTRINGTZ = new Function("DATETOSTRINGTZ"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value) {
			return functionDateToStringTZ((Date) arg1Value, (String)arg2Value, (String) arg3Value);
		}
	};
	
	/**
	 * All four arguments are spread, so a list of conditions gives one result per condition, and
	 * null results from either branch are dropped by result.
	 */
	public final Function IF = new Function("IF"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
			return functionIf((Boolean) arg1Value, arg2Value, arg3Value, (DataType) arg4Value);
		}
	};
	
	/**
	 * The name contains EXISTS, but that only affects the one-argument f; with four arguments a
	 * null first argument reaches functionIfExists like any other value.
	 */
	public final Function IFEXISTS = new Function("IFEXISTS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
			return functionIfExists(arg1Value, arg2Value, arg3Value, (DataType) arg4Value);
		}
	};
	
	/**
	 * PAD and UNPAD take the string, the pad text, the size and a left flag in that order.
	 */
	public final Function PAD =new Function("PAD"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
			return functionPad ((String) arg1Value, (String) arg2Value, (Integer) arg3Value, (Boolean) arg4Value);
		}
	};
	
	public final Function UNPAD =new Function("UNPAD"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
			return functionUnpad ((String) arg1Value, (String) arg2Value, (Integer) arg3Value, (Boolean) arg4Value);
		}
	};
	
	/**
	 * LOGEVENT writes to the named logger or the object's logger, not to this map's logger.
	 */
	public final Function LOGEVENT =new Function("LOGEVENT"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
			return functionLogEvent ((ComplexDataObject) arg1Value, (String) arg2Value, (String) arg3Value, (String) arg4Value);
		}
	};
	
	
	/**
	 * Immutable one-element list whose only element is null, returned by combinations for null or
	 * empty input.
	 */
	private static class OnlyNullList extends AbstractList implements RandomAccess, Serializable{
		public int size() {
			return 1;
		}
		
		public boolean contains(Object obj) {
			return null == obj;
		}
		
		public Object get(int index) {
			if (0 == index) return null;
			throw new IndexOutOfBoundsException("Index: "+index);
		}
		
		/**
		 * Deserialization hands back the shared instance, so copies read from a stream are
		 * replaced by ONLY_NULL_LIST.
		 */
		private Object readResolve() {
			return ONLY_NULL_LIST;
		}
	}
	
	/**
	 * Shared instance of the one-null list.
	 */
	public static final List ONLY_NULL_LIST = new OnlyNullList();
	
	
	/**
	 * A utility method that creates a 'cartesian product' of the input.
	 * 
	 * Such an operation is used by the Map to create all possible
	 * combinations which should be treated by the transform/filters.
	 * 
	 * @param in The source data to be included in the cartesian product.
	 * @return The row-based combinations.
	 */
	protected List combinations(Object[] in) {
		// Null or empty input gives ONLY_NULL_LIST. Object[] entries are replaced in the caller's
		// array by fixed-size List views, so the later steps see only Lists and scalars.
		if (null == in || 0 == in.length) return ONLY_NULL_LIST;
		for (int i=0; i<in.length; i++) { //Normalized!
			Object obj = in[i];
			if (obj instanceof Object[]) { //Must be List!
				in[i] = Arrays.asList((Object[])((Object[])obj));
			}
		}
		
		// When no entry holds any non-null value the result is an empty list, so the caller runs
		// no combination at all.
		boolean foundData = false;
		for(int i=0; i<in.length && !foundData; i++) {
			Object obj = in[i];
			if(obj instanceof List) {
				List l = (List)obj;
				int size = l.size();
				for(int j=0; j<size;j++) {
					if(l.get(j) != null) {
						foundData = true;
					}
				}
			}
			else if(obj != null) {
				foundData = true;
			}
		}
		if(!foundData) {
			return Collections.EMPTY_LIST;
		}
		
		// Each entry becomes a list: null becomes an empty list, a List is used as is, and a
		// scalar becomes a one-item list.
		List[] arr = new List[in.length];
		for (int i=0; i<in.length; i++) { //Normalized!
			Object obj = in[i];
			List l;
			if (null == obj) {
				l = Collections.EMPTY_LIST;
			}
			else if (obj instanceof List) {
				l = (List)obj;
			}
			else {
				l = new LinkedList();
				l.add(obj);
			}
			arr[i] = l;
		}
		
		// Builds rows left to right. The first non-empty entry starts one row per item; an empty
		// entry adds a null column, or a one-null row if it comes first; later non-empty entries
		// multiply the rows. For [[a, b], null, c] the rows are [a, null, c] and [b, null, c]; for
		// [null, [x, y]] they are [null, x] and [null, y].
		boolean awaitingFirst = true;
		List out = new LinkedList();
		for (int i=0; i<arr.length; i++) {
			List l = arr[i];
			if ((awaitingFirst) && (l.size() > 0)) {
				Iterator it = l.iterator();
				while (it.hasNext()) {
					List l2 = new LinkedList();
					l2.add(it.next());
					out.add(l2);
				}
				awaitingFirst = false;
			}
			else if (0 == l.size()) {
				if (awaitingFirst) {
					List l2 = new LinkedList();
					l2.add(null);
					out.add(l2);
					awaitingFirst = false;
				}
				else {
					Iterator it = out.iterator();
					while (it.hasNext()) {
						List l2 = (List)it.next();
						l2.add(null);
					}
				}
			}
			else {
				List temp = out;
				out = new LinkedList();
				Iterator it = temp.iterator();
				while (it.hasNext()) {
					List l2 = (List)it.next();
					Iterator it2 = l.iterator();
					while (it2.hasNext()) {
						// Each existing row is copied once per item, so rows never share their
						// lists.
						List l3 = new LinkedList(l2);
						l3.add(it2.next());
						out.add(l3);
					}
				}
			}
		}
		if (out.isEmpty()) {
			out.add(Collections.EMPTY_LIST);
		}
		return out;
	}

	/**
	 * Create an inArr of compatible format for the underlying transformation.
	 * 
	 * @param it Iterator over the combinations
	 * @param data The input
	 * @return Normalized and ready for passing to the transform.
	 */
	protected Object[][] createInArr(Iterator it, Object[] data) {
		// Takes the next row from it and turns each cell into an Object[]: arrays are kept, Lists
		// are copied into arrays, other values are wrapped in a one-element array, and null stays
		// null.
		List l = (List)it.next();
		Object[][] inArr = new Object[l.size()][];
		for (int i=0; i<inArr.length; i++) {
			Object obj = l.get(i);
			if (obj instanceof Object[]) {
				inArr[i] = (Object[])obj;
			}
			else if (obj instanceof List) {
				List list = (List)obj;
				inArr[i] = (Object[])list.toArray(new Object[list.size()]);
			}
			else {
				if (null != obj) {
					inArr[i] = new Object[] {obj};
				}
				else {
					inArr[i] = null;
				}
			}
		}
		return inArr;
	}

	/**
	 * Add the transform output to the out list, skipping complex objects without content.
	 * 
	 * @param tmp 
	 * @param out
	 * @param definingElementDecl
	 */
	protected void createOutArr(Object[] tmp, List out, Element definingElementDecl) {
		// Appends each output value to out. A ComplexDataObject is kept only when it has an
		// element, an attribute, allowed content that is set, or allowed mixed content; kept
		// objects get the defining element declaration when one is given. Other values, null
		// included, are appended unchanged.
		for (int i=0; i<tmp.length; i++) {
			Object obj = tmp[i];
			if (obj instanceof ComplexDataObject) {
				ComplexDataObject cdo = (ComplexDataObject)obj;
				if ((cdo.getTotalElementCount()!=0) || (cdo.getTotalAttrCount()!=0)
					|| (cdo.isContentAllowed()&&(null!=cdo.getContent()))
					|| (cdo.isMixedContentAllowed()&&(0!=cdo.getMixedContentCount()))) {
					if (null != definingElementDecl) {
						cdo.setDefiningElementDecl(definingElementDecl);
					}
					out.add(obj);
				}
			}
			else {
				out.add(obj);
			}
		}
	}

	/**
	 * Same filtering per output index: out[i] receives tmp[i] in order. When definingElementDecl
	 * is non-null it needs an entry for every index of tmp.
	 */
	protected void createOutArr(Object[][] tmp, List[] out, Element[] definingElementDecl) {
		// Outputs are visited from last to first, but each out[i] gets only tmp[i] in its own
		// order, so the visiting order changes no list.
		for (int i=tmp.length; i-->0;) {
			for(int j=0; j<tmp[i].length; j++) {
				Object obj = tmp[i][j];
				if (obj instanceof ComplexDataObject) {
					ComplexDataObject cdo = (ComplexDataObject)obj;
					if ((cdo.getTotalElementCount()!=0) || (cdo.getTotalAttrCount()!=0)
						|| (cdo.isContentAllowed()&&(null!=cdo.getContent()))
						|| (cdo.isMixedContentAllowed()&&(0!=cdo.getMixedContentCount()))) {
						if (null != definingElementDecl) {
							cdo.setDefiningElementDecl(definingElementDecl[i]);
						}
						out[i].add(obj);
					}
				}
				else {
					out[i].add(obj);
				}
			}
		}
	}
	
	/**
	 * @param transform Transform to be run
	 * @param data The input data.
	 * @param outIndex The index of the transform output to be returned.
	 * @return Output from the transform, or null if there is none
	 * @throws ValidationException
	 */
	protected Object[] transform(Transform transform, Object[] data, int outIndex) throws ValidationException {
		// Same as the four-argument form without setting a defining element declaration.
		return transform(transform, data, outIndex, null);
	}

	/**
	 * @param transform Transform to be run
	 * @param data The input data.
	 * @param outIndex The index of the transform output to be returned.
	 * @param definingElementDecl The definingElementDecl to set for the newly created objects
	 * @return Output from the transform, or null if there is none
	 * @throws ValidationException
	 */
	protected Object[] transform(Transform transform, Object[] data, int outIndex, Element definingElementDecl) throws ValidationException {
		// Runs the transform once per combination of the input values, takes only output outIndex
		// from each run, and returns the kept values in order. Inputs that are all null give no
		// run and null; a transform with no inputs and an empty data array runs once with empty
		// input. Combinations whose run throws AbsentDataException add nothing.
		Object[] ret = null;

		if (null != data && hasNotNull(data)) {
			// Each row has one cell per input, and the cell conversion below matches createInArr.
			List in = combinations(data);
			List out = new LinkedList();
			Iterator it = in.iterator();
			while (it.hasNext()) {
				List l = (List)it.next();
				Object[][] inArr = new Object[l.size()][];
				for (int i=0; i<inArr.length; i++) {		
					Object obj = l.get(i);
					if (obj instanceof Object[]) {
						inArr[i] = (Object[])obj;
					}
					else if (obj instanceof List) {
						List list = (List)obj;
						inArr[i] = (Object[])list.toArray(new Object[list.size()]);
					}
					else {
						if (null != obj) {
							inArr[i] = new Object[] {obj};
						}
						else {
							inArr[i] = null;
						}
					}
				}
				try {
					// transform returns one array per output; the other outputs of this run are
					// discarded.
					Object[] tmp = transform.transform(inArr)[outIndex];
					for (int i=0; i<tmp.length; i++) {
								Object obj = tmp[i];
								// Complex objects without any content are dropped
								if (obj instanceof ComplexDataObject) {
									ComplexDataObject cdo = (ComplexDataObject)obj;
									if ((cdo.getTotalElementCount()!=0) || (cdo.getTotalAttrCount()!=0)
										|| (cdo.isContentAllowed()&&(null!=cdo.getContent()))
										|| (cdo.isMixedContentAllowed()&&(0!=cdo.getMixedContentCount()))) {
										if (null != definingElementDecl) {
											cdo.setDefiningElementDecl(definingElementDecl);
										}
										out.add(obj);
									}
								}
								else {
									out.add(obj);
								}
							}
				}
				catch (AbsentDataException e) {
					// Absent data produces no output for this combination
				}
			}
			// Values from all combinations are concatenated in combination order.
			ret = (Object[])out.toArray(new Object[out.size()]);
		}
		else if ((0 == transform.getInputCount()) && (0 == data.length)) {  // Transform without inputs
			List out = new LinkedList();
			Object[][] emptyInput = new Object[0][];
			Object[] tmp = transform.transform(emptyInput)[outIndex];
			for (int i=0; i<tmp.length; i++) {
				Object obj = tmp[i];
				if (obj instanceof ComplexDataObject) {
					ComplexDataObject cdo = (ComplexDataObject)obj;
					if ((cdo.getTotalElementCount()!=0) || (cdo.getTotalAttrCount()!=0)
						|| (cdo.isContentAllowed()&&(null!=cdo.getContent()))
						|| (cdo.isMixedContentAllowed()&&(0!=cdo.getMixedContentCount()))) {
						if (null != definingElementDecl) {
							cdo.setDefiningElementDecl(definingElementDecl);
						}
						out.add(obj);
					}
				}
				else {
					out.add(obj);
				}
			}
			ret = (Object[])out.toArray(new Object[out.size()]);
		}

		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TRANSFORM", ret, transform.getName(), data));
		}
		// An empty result becomes null, so the caller sees null both for no input and for a run
		// that kept nothing.
		return ((ret == null||ret.length==0) ? null : ret);
	}

	/**
	 * Like transform but keeps every output: result[i] gathers output i from all combinations, and
	 * values are stamped with definingElementDecl[i] when the array is given, so it needs one
	 * entry per output.
	 */
	protected Object[][] multiTransform(Transform transform, Object[] data, Element[] definingElementDecl) throws ValidationException {
		// Entries stay null when no run happens, for example when every input is null.
		Object[][] result = new Object[transform.getOutputCount()][];
		
		if (null != data && hasNotNull(data)) {
			List in = combinations(data);
			List[] out = new List[transform.getOutputCount()];
			for(int i = out.length; i-->0;) out[i] = new LinkedList();
			for (final Iterator it = in.iterator();it.hasNext();) {
				List l = (List)it.next();
				Object[][] inArr = new Object[l.size()][];
				for (int i=0; i<inArr.length; i++) {		
					Object obj = l.get(i);
					if (obj instanceof Object[]) {
						inArr[i] = (Object[])obj;
					}
					else if (obj instanceof List) {
						List list = (List)obj;
						inArr[i] = (Object[])list.toArray(new Object[list.size()]);
					}
					else {
						if (null != obj) {
							inArr[i] = new Object[] {obj};
						}
						else {
							inArr[i] = null;
						}
					}
				}
				try {
					Object[][] tmp = transform.transform(inArr);
	
					// Each out[i] holds a run's values in order, and runs are appended in
					// combination order.
					for(int i = tmp.length; i-->0;) {
						for (int j=0; j<tmp[i].length; j++) {
							Object obj = tmp[i][j];
							if (obj instanceof ComplexDataObject) {
								ComplexDataObject cdo = (ComplexDataObject)obj;
								if ((cdo.getTotalElementCount()!=0) || (cdo.getTotalAttrCount()!=0)
									|| (cdo.isContentAllowed()&&(null!=cdo.getContent()))
									|| (cdo.isMixedContentAllowed()&&(0!=cdo.getMixedContentCount()))) {
									if (null != definingElementDecl) {
										cdo.setDefiningElementDecl(definingElementDecl[i]);
									}
									out[i].add(obj);
								}
							}
							else {
								out[i].add(obj);
							}
						}
					}
	
				}
				catch (AbsentDataException e) {
					// Absent data produces no output for this combination
				}
			}
			for (int i = out.length; i-->0;) {
				result[i] = (Object[])out[i].toArray(new Object[out[i].size()]);
			}
		}
		else if (null != data && (0 == transform.getInputCount()) && (0 == data.length)) {  // Transform without inputs
			List[] out = new List[transform.getOutputCount()];
			for(int i = out.length; i-->0;) out[i] = new LinkedList();
			// The no-input run goes through createOutArr, which applies the same filtering as the
			// loop above; AbsentDataException is not caught here.
			createOutArr(transform.transform(new Object[0][]), out, definingElementDecl);
			for (int i = out.length; i-->0;) {
				result[i] = (Object[])out[i].toArray(new Object[out[i].size()]);
			}
		}

		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TRANSFORM", result, transform.getName(), data));
		}
		// An output with no values becomes null. An output is also null when a transform with
		// inputs got no non-null data at all.
		for(int i = result.length;i-->0;) {
			if(result[i] != null && result[i].length == 0) result[i] = null;
		}
		return result;
	}

	/**
	 * Calls the public method named filterName taking (Object, Object[]) on this map's runtime
	 * class through reflection. List and Object[] inputs are filtered item by item, list results
	 * are flattened, nulls dropped, an empty result becomes null and a single result is returned
	 * alone; a null input invokes nothing and gives null.
	 */
	protected Object filter(String filterName, Object[] inArr, Object in) throws ValidationException {
		Object ret = null;
		try {
			if (in instanceof Object[]) {
				in = Arrays.asList((Object[])in);
			}
			if (in instanceof List) {
				List l = (List)in;
				List retList = new LinkedList();
				Iterator it = l.iterator();
				while (it.hasNext()) {
					// This may return a list - in which case its objects are added rather than the list itself
					Object o = this.getClass().getMethod(filterName, new Class[] {Object.class, Object[].class}).invoke(this, new Object[] {it.next(), inArr});
					// The method is looked up again for every item; getMethod finds only public
					// methods, inherited ones included.
					if (o instanceof List) {
						retList.addAll((List)o);
					}
					else if (o != null) {
						retList.add(o);
					}
					
				}
				ret = nullList(retList);
				// A single filtered value is returned on its own instead of as a one-element list.
				if (ret instanceof List && ((List)ret).size() == 1) ret = ((List)ret).get(0);
			}
			else if (in instanceof ComplexDataObject) {
				ret = this.getClass().getMethod(filterName, new Class[] {Object.class, Object[].class}).invoke(this, new Object[] {(ComplexDataObject)in, inArr});
			}
			else if (in instanceof Object) {
				// A ComplexDataObject and any other non-null value are invoked the same way; null
				// matches none of these tests.
				ret = this.getClass().getMethod(filterName, new Class[] {Object.class, Object[].class}).invoke(this, new Object[] {in, inArr});
			}
			if (getLog().isEnabledFor(Level.DEBUG)) {
				getLog().debug(createLogEntry("FILTER", ret, filterName, in, inArr));
			}
		}
		catch (Exception e) {
			// Failures are logged and then rethrown, so a caller can tell a failed filter from one
			// that returned nothing. Errors raised inside the filter arrive wrapped by reflection
			// and are unwrapped before being rethrown.
			getLog().error("Filter "+filterName+" returned with the following error: "+e.getMessage());
			Throwable t = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
			if (t instanceof ValidationException) throw (ValidationException)t;
			if (t instanceof RuntimeException) throw (RuntimeException)t;
			if (t instanceof Error) throw (Error)t;
			throw new RuntimeException("Filter "+filterName+" failed", t);
		}
		return ret;
	}


	/** Call a filter on this input.
	 *	@param filter filter to use
	 * 	@param inArr an array of objects to pass to the filter
	 * 	@param in the object to run the filter on
	 * 	@return filtered value */
	@SuppressWarnings({"unchecked","deprecation"})
	protected Object filter(Filter filter, Object[] inArr, Object in) throws ValidationException
	{
		// Same list handling as the reflective filter, calling the Filter object directly.
		// ComplexDataObject items are passed with that static type, so overload resolution can
		// pick a Filter method for that type, while a single non-list input is passed as Object.
		// Exceptions from the filter propagate unchanged.
		Object ret = null;
		if (in instanceof Object[])
			in = Arrays.asList((Object[])in);
		if (in instanceof List)
		{
			List l = (List)in;
			List retList = new LinkedList();
			Iterator it = l.iterator();
			while (it.hasNext())
			{
				Object next = it.next();
				Object o = next instanceof ComplexDataObject ? filter.filter((ComplexDataObject)next, inArr) : filter.filter(next, inArr);
				if (o instanceof List)
					retList.addAll((List)o);
				else if (o != null)
					retList.add(o);
			}
			ret = nullList(retList);

			// a single result is returned on its own rather than as a list
			if (ret instanceof List && ((List)ret).size() == 1)
				ret = ((List)ret).get(0);
		}
		else
			ret = filter.filter(in, inArr);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("FILTER",ret, filter.getClass().getName(), in, inArr));
		return ret;
	}

	/** Call a stop filter on this input.
	 *	@param filter filter to use
	 * 	@param inArr an array of objects to pass to the filter
	 * 	@param in the object to run the filter on
	 * 	@return filtered value */
	@SuppressWarnings({"unchecked","deprecation"})
	protected Object stop(StopFilter filter, Object[] inArr, Object in) throws ValidationException
	{
		// Applies a StopFilter with the same rules as filter: each item's stop result replaces it,
		// list results are flattened, nulls dropped, an empty result becomes null and a single
		// result is returned alone.
		Object ret = null;
		if (in instanceof Object[])
			in = Arrays.asList((Object[])in);
		if (in instanceof List)
		{
			List l = (List)in;
			List retList = new LinkedList();
			Iterator it = l.iterator();
			while (it.hasNext())
			{
				Object o = filter.stop(it.next(), inArr);
				if (o instanceof List)
					retList.addAll((List)o);
				else if (o != null)
					retList.add(o);
			}
			ret = nullList(retList);

			// a single result is returned on its own rather than as a list
			if (ret instanceof List && ((List)ret).size() == 1)
				ret = ((List)ret).get(0);
		}
		else
			ret = filter.stop(in, inArr);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("STOPFILTER",ret, filter.getClass().getName(), in, inArr));
		return ret;
	}

	/* Lookup a single object in this <code>Map</code>, returning a single object.
	 * @param map the <code>Map</code> to get the object from
	 * @param in the object to lookup in this <code>Map</code>
	 * @param def the default used when nothing is found; an empty string returns the input
	 * @return the object from the <code>Map</code> */
	@SuppressWarnings("deprecation")
	protected Object hashtable(java.util.Map map, Object in, Object def)
	{
		// Looks up values in map after unwrapping them with value. A List input looks up every
		// item and keeps the hits, giving null when none hit; any other input is looked up whole
		// after value, which unwraps a one-element Object[]. When nothing is found the default
		// rules below decide the result.
		Object ret = null;
		if (in instanceof java.util.List)
		{
			List l = (List)in;
			List retList = new LinkedList();
			Iterator it = l.iterator();
			Object o, obj;
			while (it.hasNext())
			{
				obj = it.next();
				// Each item is unwrapped before lookup, so a complex object with simple content is
				// looked up by that content.
				o = map.get(value(obj));
				if (o != null)
					retList.add(o);
			}
			ret = nullList(retList);
		}
		else
		{
			if (in != null)
				ret = map.get(value(in));
		}
		// With map {A: 1}, input A gives 1, and input B with default X gives X; a null default
		// leaves null.
		if (ret == null)
			if (def != null && !def.equals(""))
				ret = def;
			else if (def == null)
				ret = null;
			else ret = in;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("HASHTABLE", ret, in));

		return ret;
	}


	/** Get the objects at odd indexes from a <code>List</code>.
	 *  e.g.  The even numbers from <code>List</code> {0, 1, 4, 8, 16}
	 *                would be   [1, 8].
	 *	@param l the <code>List</code> to get the even numbers from
	 *	@return the <code>List</code> of even numbers */
	public java.util.List functionEven(java.util.List l)
	{

		// Keeps the items at positions 1, 3, 5 and so on, counting from 0, so [0, 1, 4, 8, 16]
		// gives [1, 8]; a null, empty or one-item list gives null.
		List lTemp = notNullList(l);
		java.util.List ret = new LinkedList();

		int i = 0;
		Object obj;
		Iterator it = lTemp.iterator();
		while (it.hasNext())
		{
			obj = it.next();
			if (i%2 != 0)
				ret.add(obj);
			i++;
		}
		ret = nullList(ret);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("EVEN", ret, l));

		return ret;
	}

	/** Get the objects at even indexes from a <code>List</code>.
	 *  e.g.  The odd numbers from <code>List</code> {0, 1, 4, 8, 16}
	 *  				would be   [0, 4, 16].
	 *	@param l the <code>List</code> to get the odd numbers from
	 *	@return the <code>List</code> of odd numbers */
	public java.util.List functionOdd(java.util.List l)
	{

		// Keeps positions 0, 2, 4 and so on, so [0, 1, 4, 8, 16] gives [0, 4, 16]; a null or empty
		// list gives null.
		List lTemp = notNullList(l);
		java.util.List ret = new LinkedList();

		int i = 0;
		Object obj;
		Iterator it = lTemp.iterator();
		while (it.hasNext())
		{
			obj = it.next();
			if (i%2 == 0)
				ret.add(obj);
			i++;
		}
		ret = nullList(ret);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ODD", ret, l));

		return ret;
	}

	/**
	 * Parameter display names for SUBLIST in argument order; the other parametersXxx methods play
	 * the same role for their functions.
	 */
	public static String [] parametersSubList()
	{
	    return new String[] { "List", "BeginIndex", "EndIndex" };
	}

	/** Get a sublist from a <code>List</code>.
	 *  e.g.  The <code>SubList</code> of <code>List</code> [0, 1, 2, 3, 4, 5, 6, 7]
	 *        between indexes 2 and 5
	 *              would be  [2, 3, 4].
	 *	@param l the <code>List</code> to the sublist from
	 *	@param index1 the first index to start the sublist from
	 *	@param index2 the second index to end the sublist from
	 *	@return the <code>List</code> of <code>SubList</code> */
	@SuppressWarnings("deprecation")
	public java.util.List functionSubList(java.util.List l, Integer index1, Integer index2)
	{
		List lTemp = notNullList(l);
		java.util.List ret = null;
		int start = (int)notNullIntValue(index1);
		int end = (int)notNullIntValue(index2);
		// A negative or too large end becomes the size: for a 4-element list, indexes 1 and -1
		// give elements 1 to 3. When start is then past end, an empty list is returned directly.
		// Otherwise a negative start becomes 0.
		if (end < 0 || end > lTemp.size()) end = lTemp.size();
		if (start > end)
			ret = new LinkedList();
		else
		{
			if (start < 0) start = 0;
			// start equal to end gives an empty sublist, which nullList turns into null, while
			// start past end returned an empty list above. The items are copied into a new
			// LinkedList so the result shares no structure with the input.
			ret = nullList(new LinkedList(lTemp.subList(start, end)));
		}

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SUBLIST", ret, l, index1, index2));

		return ret;
	}

	public static String [] parametersInstance()
	{
	    return new String[] { "List", "Index" };
	}

	/** Get the instance of a <code>List</code> at an index.
	 *  e.g.		The instance of <code>List</code> {0, 1, 2, 3, 4, 5, 6, 7}
	 *        at index 5
	 *              would be   5.
	 *	@param l the <code>List</code> to get the value from
	 *	@param index the index to get the value from
	 *	@return the value found at the index of the <code>List</code> */
	@SuppressWarnings("deprecation")
	public Object functionInstance(java.util.List l, Integer index)
	{
		List lTemp = notNullList(l);
		// A null index or one at or past the size gives null instead of throwing; [a, b, c] at
		// index 1 gives b.
		Object ret = (index != null && lTemp.size() > index.intValue()) ? lTemp.get((int)notNullIntValue(index)) : null;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("INSTANCE", ret, l, index));

		return ret;
	}

	/** Gets the first object of a <code>List</code>.
	 *  e.g.  The first object in <code>List</code> [0, 1, 2, 3, 4, 5]
	 *              would be   0.
	 *	@param l the <code>List</code> to get the first object from
	 *	@return the first object from the <code>List</code> */
	public Object functionFirst(java.util.List l)
	{

		List lTemp = notNullList(l);
		// An empty or null list gives null, and so does a list whose first item is null.
		Object ret = (lTemp.size() > 0) ? lTemp.get(0) : null;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("FIRST", ret, l));

		return ret;
	}

	/** Gets the last object of a <code>List</code>.
	 *  e.g.  The last object in a <code>List</code> [0, 1, 2, 3, 4, 5]
	 *  			would be 5.
	 *	@param l the <code>List</code> to get the last object from
	 *	@return the last object from the <code>List</code> */
	public Object functionLast(java.util.List l)
	{

		List lTemp = notNullList(l);
		Object ret = (lTemp.size() > 0) ? lTemp.get(lTemp.size()-1) : null;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LAST", ret, l));

		return ret;
	}

	/** Gets the size of a <code>List</code>.
	 *  e.g.  The size of a <code>List</code> [0, 1, 2, 3, 4, 5]
	 *  			would be 6.
	 *	@param l the <code>List</code> to get the size from
	 *	@return the size of the <code>List</code> */
	public Integer functionSize(java.util.List l)
	{
		List lTemp = notNullList(l);
		// A null list counts as empty and gives 0.
		Integer ret = new Integer(lTemp.size());

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SIZE", ret, l));

		return ret;
	}
	
	public static String [] parametersContains()
	{
	    return new String[] { "List", "Object" };
	}

	/** Determines if a value exists in a <code>List</code>.
	 *  e.g.  The <code>List</code> [0, 1, 2, 3, 4, 5, 6, 7]
	 *        contains 2
	 *  			will be true.
	 *	@param l the <code>List</code> to lookup in 
	 *	@param obj the object to lookup
	 *	@return true if the object is contained in the <code>List</code> */
	public Boolean functionContains(List l, Object obj)
	{
		List lTemp = notNullList(l);
	    boolean ret;
	    // If obj is a List, defer to java.util.List.containsAll
		if (obj instanceof List)
	        ret = lTemp.containsAll((List)obj);
	    // If there are elements in lTemp try and cast this to the right type
	    else if (lTemp.size() > 0 && obj instanceof Byte)
	    {
			/* This assumes that the list in param l only contains a single
			 * type, and casts the object obj to the same type as the objects 
			 * in list l.
			 */
	    	Class clazz = lTemp.get(0).getClass();
	    	// The class of the list's first item decides the target type; no matching type leads
	    	// to false below.
	    	DataType type = Map.dataTypeFromTypeClass(clazz);
	    	
	    	if (type == null)
	    	{
				if (getLog().isEnabledFor(Level.DEBUG))
					getLog().warn("CONTAINS " + obj + " auto-cast failed");
	    		return false;
	    	}
	    	
	    	// Deal with casts of non-primitives -> simple objects
	    	if (type.isValidObjectClass(SimpleDataType.class))
	    	{
	    		String strObj = functionToString(obj);
	    		// The search is repeated with the string form of obj, or below with obj cast to
	    		// the type, against the same list.
	    		ret = functionContains(l, strObj);
	    	}
	    	else
	    	{	    		
	    		Object castObj = functionCast(obj, type);
	    		ret = functionContains(l, castObj);
	    	}
	    	
	    } else {
	    	// Plain lookup for all other objects
	    	ret = lTemp.contains(obj);
	    }
	    

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("CONTAINS", ret, l, obj));
		
		return ret;
	}

	/** Returns the <code>DataType</code> that corresponds to the given <code>Class</code> object
	 * @param c the <code>Class</code> to look up
	 */
	public static DataType dataTypeFromTypeClass(Class c) {
		// Returns the first type, in the order listed, that accepts the class, so the order
		// settles overlaps: a class accepted by both IntDataType and IntegerDataType maps to
		// IntDataType. A class no type accepts gives null.
		if (BooleanDataType.getInstance().isValidObjectClass(c))
			return BooleanDataType.getInstance();
		else if (CharDataType.getInstance().isValidObjectClass(c))
			return CharDataType.getInstance();
		else if (FloatDataType.getInstance().isValidObjectClass(c))
			return FloatDataType.getInstance();
		else if (DoubleDataType.getInstance().isValidObjectClass(c))
			return DoubleDataType.getInstance();
		else if (ShortDataType.getInstance().isValidObjectClass(c))
			return ShortDataType.getInstance();
		else if (IntDataType.getInstance().isValidObjectClass(c))
			return IntDataType.getInstance();
		else if (LongDataType.getInstance().isValidObjectClass(c))
			return LongDataType.getInstance();
		else if (IntegerDataType.getInstance().isValidObjectClass(c))
			return IntegerDataType.getInstance();
		else if (DecimalDataType.getInstance().isValidObjectClass(c))
			return DecimalDataType.getInstance();
		else if (NumberDataType.getInstance().isValidObjectClass(c))
			return NumberDataType.getInstance();
		else if (StringDataType.getInstance().isValidObjectClass(c))
			return StringDataType.getInstance();
		else
			return null;
	}


	public static String [] parametersPositionOf() {
	    return new String[] { "List", "Object" };
	}

	/** Gets the index of the first value <code>List</code> that equals the given <code>Object</code>.
	 *  e.g.  The index of <code>Object</Code> "a" in <code>List</code> 
	 *              ["m", "n", "o", "p", "a", "r", "s"]
	 *              would be   4.
	 * if the given value is not in the <code>List</code>, this returns -1
	 *	@param l the <code>List</code> to
	 *	@param obj the <code>Object</code> to look up in the <code>List</code>
	 *	@return the index of the given <code>Object</code> in the <code>List</code> */
	public Integer functionPositionOf(java.util.List l, Object obj)
	{
		List lTemp = notNullList(l);
		// Matches with equals, so Integer 1 and Long 1 differ; gives -1 when obj is absent or the
		// list is null.
		Integer ret = new Integer(lTemp.indexOf(obj));

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("POSITIONOF", ret, l, obj));

		return ret;
	}

	public static String [] parametersLastPositionOf() {
	    return new String[] { "List", "Object" };
	}

	/** Gets the index of the last value in <code>List</code> that equals the given <code>Object</code>.
	 *  e.g.  The last index of <code>Object</Code> "a" in <code>List</code> 
	 *              ["m", "n", "o", "p", "a", "r", "q", "a", "s"]
	 *              would be   7.
	 * if the given value is not in the <code>List</code>, this returns -1
	 *	@param l the <code>List</code> to locate the last index of the <code>Object</code>
	 *  @param obj the search object to find within the <code>List</code>
	 *	@return the index of the given <code>Object</code> in the <code>List</code> */
	public Integer functionLastPositionOf(java.util.List l, Object obj)
	{
		List lTemp = notNullList(l);
		// Same equality rules as POSITIONOF, searching from the end.
		Integer ret = new Integer(lTemp.lastIndexOf(obj));

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LASTPOSITIONOF", ret, l, obj));

		return ret;
	}

	public static String [] parametersInsert() {
	    return new String[] { "List", "Object" };
	}

	/** Add a value to the end of this <code>List</code>.
	 * @param l the original <code>List</code>
	 * @param obj the object to be added to the original <code>List</code>
	 * @return the new <code>List</code> with the added object */
	public java.util.List functionInsert(java.util.List l, Object obj)
	{
		// Copies the list before adding, so the input is never changed; the copy holds at least
		// the new item, so the result is never null.
		List lTemp = new LinkedList(notNullList(l));
		lTemp.add(obj);
		List ret = nullList(lTemp);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("INSERT", ret, l, obj));

		return ret;
	}

	public static String [] parametersInsertIndex() {
	    return new String[] { "List", "Object", "Index" };
	}

	/** Add a value to the specified index of this <code>List</code>.
	 * @param l the original <code>List</code>
	 * @param obj the object to be added to the original <code>List</code>
	 * @param i the index to add the object at
	 * @return the new <code>List</code> with the added object */
	@SuppressWarnings("deprecation")
	public java.util.List functionInsertIndex(java.util.List l, Object obj, Integer i)
	{
		List lTemp = new LinkedList(notNullList(l));
		// A null index inserts at the front; an index above the size throws
		// IndexOutOfBoundsException from LinkedList.add.
		lTemp.add((int)notNullIntValue(i), obj);
		List ret = nullList(lTemp);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("INSERTINDEX", ret, l, obj, i));

		return ret;
	}

	public static String [] parametersRemove() {
	    return new String[] { "List", "Object" };
	}

	/** Remove an object from the <code>List</code>, if it exists in it.
	 * @param l the original <code>List</code>
	 * @param obj the object to be removed from the original <code>List</code>
	 * @return the new <code>List</code> without the removed object */
	public java.util.List functionRemove(java.util.List l, Object obj)
	{

		List lTemp = new LinkedList(notNullList(l));
		// Removes only the first equal item: [a, b, a] without a gives [b, a]. A list left empty
		// gives null.
		lTemp.remove(obj);
		List ret = nullList(lTemp);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("REMOVE", ret, l, obj));

		return ret;
	}

	public static String [] parametersRemoveIndex() {
	    return new String[] { "List", "Index" };
	}

	/** Removes the object at a specific place of the <code>List</code>.
	 * @param l the original <code>List</code>
	 * @param i the index of the object to be removed
	 * @return the new <code>List</code> without the removed object */
	@SuppressWarnings("deprecation")
	public java.util.List functionRemoveIndex(java.util.List l, Integer i)
	{

		List lTemp = new LinkedList(notNullList(l));
		// The int cast selects List.remove(int), removing by position rather than by value; a null
		// index removes the first item, and a position outside the list throws
		// IndexOutOfBoundsException.
		lTemp.remove((int)notNullIntValue(i));
		List ret = nullList(lTemp);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("REMOVEINDEX", ret, l, i));

		return ret;
	}

	/** Returns the minimum value in a <code>List</code>.
	 * If the <code>List</code> is null, or has 0 elements, this returns null.
	 * -This method will require all the elements of the <code>List</code> to implement 
	 * {@link Comparable}
	 *
	 * @param l the original <code>List</code>
	 * @return the minimum value in the <code>List</code> */
	public Object functionMinList(java.util.List l)
	{
		// Uses natural ordering, so the items must be mutually Comparable and non-null, otherwise
		// Collections.min throws.
		Object ret = (l != null && l.size() != 0) ? Collections.min(l) : null;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MINLIST", ret, l));

		return ret;
	}

	/**
	 * Largest item by natural ordering; a null or empty list gives null, and the same Comparable
	 * rules as MINLIST apply.
	 */
	public Object functionMaxList(java.util.List l)
	{
		Object ret = (l != null && l.size() != 0) ? Collections.max(l) : null;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MAXLIST", ret, l));

		return ret;
	}

	/**
	 * Concatenates the lists and keeps duplicates: [1, 2] and [2, 3] give [1, 2, 2, 3]. Two null
	 * or empty lists give null.
	 */
	public java.util.List functionUnion(java.util.List l1, java.util.List l2)
	{
		List l1Temp = notNullList(l1);
		List l2Temp = notNullList(l2);
		java.util.List ret = new LinkedList();
		ret.addAll(l1Temp);
		ret.addAll(l2Temp);
		ret = nullList(ret);
		
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("UNION", ret, l1, l2));
		return ret;
	}

	/**
	 * Removes every item of l1 that equals any item of l2, all occurrences included: [1, 2, 2, 3]
	 * minus [2] gives [1, 3].
	 */
	public java.util.List functionDifference(java.util.List l1, java.util.List l2)
	{
		List l1Temp = notNullList(l1);
		List l2Temp = notNullList(l2);
		java.util.List ret = new LinkedList();
		ret.addAll(l1Temp);
		ret.removeAll(l2Temp);
		ret = nullList(ret);
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("DIFFERENCE", ret, l1, l2));
		return ret;
	}

	/**
	 * Keeps l1's items that appear in l2, in l1 order and with l1's duplicates: [1, 2, 2, 3] and
	 * [2, 3] give [2, 2, 3].
	 */
	public java.util.List functionIntersection(java.util.List l1, java.util.List l2)
	{
		List l1Temp = notNullList(l1);
		List l2Temp = notNullList(l2);
		java.util.List ret = new LinkedList();
		ret.addAll(l1Temp);
		ret.retainAll(l2Temp);
		ret = nullList(ret);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("INTERSECTION", ret, l1, l2));

		return ret;
	}

	/**
	 * Sorts a copy by natural ordering; a null or empty list gives null, not an empty list.
	 */
	public java.util.List functionSort(java.util.List l)
	{
		java.util.List ret = null;
		if (l != null && l.size() > 0)
		{
            ret = new LinkedList(l);
            Collections.sort(ret);
		}

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SORT", ret, l));

		return ret;
	}

	public static String [] parametersBinarySearch()
	{
	    return new String[] { "List", "Key" };
	}

	public Integer functionBinarySearch(java.util.List l, Object key)
	{
		// The list must already be in ascending natural order for the answer to mean anything. A
		// missing key gives minus the insertion point minus 1, so key 4 in [1, 3, 5] gives -3; a
		// null or empty list gives -1.
		Integer ret = (l != null && l.size() != 0) ? new Integer(Collections.binarySearch(l, key)) : new Integer(-1);
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("BINARYSEARCH", ret, l, key));
		return ret;
	}

	public java.util.List functionReverse(java.util.List l)
	{
		java.util.List ret = null;
		if (l != null && l.size() > 0)
		{
            ret = new LinkedList(l);
            Collections.reverse(ret);
		}

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("REVERSE", ret, l));

		return ret;
	}

	public static String [] parametersRotate()
	{
	    return new String[] { "List", "Distance" };
	}

	/**
	 * Rotates a copy so the item at position i moves to (i + distance) mod size: [a, b, c, d]
	 * rotated by 1 gives [d, a, b, c]. A null distance rotates by 0, and a null or empty list
	 * gives null.
	 */
	@SuppressWarnings({"deprecation","rawtypes","unchecked"})
	public java.util.List functionRotate(java.util.List l, Integer distance)
	{
		java.util.List ret = null;

		// Collections.rotate(List, int) is called through reflection
		if (l != null && l.size() > 0)
		{
            ret = new LinkedList(l);
            try 
            {
	            Collections.class.getMethod("rotate", List.class, int.class).invoke(null, ret, new Integer(notNullIntValue(distance)));
            }
            catch(Exception e)
            {
        		// When the reflective call fails the warning is logged and the unrotated copy is
        		// returned.
        		if (getLog().isEnabledFor(Level.WARN))
        			getLog().warn(new LogEntry("ROTATE - could not be completed - method not available due to JDK version - upgrade to J2SE 1.4 or later"));
            }
		}

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ROTATE", ret, l, distance));

		return ret;
	}

	public java.util.List functionShuffle(java.util.List l)
	{
		java.util.List ret = null;
		if (l != null && l.size() > 0)
		{
            ret = new LinkedList(l);
            // Shuffles a copy with Collections.shuffle's default random source, so results differ
            // between calls.
            Collections.shuffle(ret);
		}

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SHUFFLE", ret, l));

		return ret;
	}

	public static String [] parametersIf() {
	    return new String[] { "Condition", "WhenTrue", "WhenFalse" };
	}

	public Object functionIf(Boolean b, Object obj1, Object obj2, DataType type)
	{
		// A null condition counts as false and selects obj2.
		Object ret = notNullBooleanValue(b) ? obj1 : obj2;


		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("IF", ret, b, obj1, obj2));

		return ret;
	}

	public static String [] parametersIfExists() {
	    return new String[] { "Object", "WhenTrue", "WhenFalse" };
	}

	public Object functionIfExists(Object obj, Object obj1, Object obj2, DataType type)
	{
		// functionExists writes its own debug entry before this one.
		Object ret = this.functionExists(obj).booleanValue() ? obj1 : obj2;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("IFEXISTS", ret, obj, obj1, obj2));

		return ret;
	}

	public static String [] parametersXPath() {
	    return new String[] { "XPath", "Object" };
	}

	/**
	 * Evaluates a compiled XPath against d and converts each match to fit type. No kept match
	 * gives null, one gives that object and several give a LinkedList; a null xpath or null d
	 * gives null.
	 */
	public Object functionXPath(IOXPath xpath, Object d, DataType type)
	{
	    // check for invalid XPath
	    if ( xpath == null ) return null;

	    Object ret = null;

	    if (d != null)
	    {
	        try
	        {
	            int i;
	            List l;

	            // Other values are evaluated against a wildcard element built from the type's
	            // model, so type must not be null on this path.
	            if ( d instanceof ComplexDataObject )
	            {
	                // complex objects are evaluated directly
	                l = xpath.getList( (ComplexDataObject) d );
	            }
	            else
	            {
					// the AnyElement ensures that we
					// pick up any element type
					l = xpath.getList(d, new AnyElement(1,1,type.getModel()));
				}
				
	            Object obj;
	            int size = l.size();
	            // The list is created only for two or more matches, which is why kept values are
	            // added to it and a single match stays unwrapped.
	            if (size > 1)
	                ret = new LinkedList();

	            for (i = 0; i < size; i++)
	            {
	                obj = l.get(i);

	                // Context wrappers and document nodes are unwrapped to the underlying data
	                // before any type check.
	                if (obj instanceof IOContext)
	                    obj = ((IOContext)obj).getInstance();

					if (obj instanceof SimpleDocumentNode)
						obj = ((SimpleDocumentNode)obj).getUnderlyingObject();

	                // A number is converted to a numeric type's class before the type check, so
	                // count() with IntDataType gives an Integer.
	                if (obj != null)
	                {
	                    if (obj instanceof Number && Number.class.isAssignableFrom(type.getValidObjectClass()))
	                        obj = newNumber(type.getValidObjectClass(), (Number)obj);
	                    // Boolean, String and Long results the type does not take are returned as
	                    // plain strings; any other result the type does not take is dropped
	                    else if ( !type.isValidObjectClass( obj.getClass() ) )
	                        obj = ( ( obj instanceof Boolean ) || ( obj instanceof String ) || ( obj instanceof Long ) ) ? new java.lang.String("" + obj) : null;

	                    if (obj != null)
	                        if (ret == null)
	                            ret = obj;
	                        else ((List)ret).add(obj);
	                }
	            }
	            // Several matches that were all dropped leave an empty list, which becomes null.
	            if (ret instanceof List)
	                ret = nullList((List)ret);
	        }
	        catch (IOXPathException x)
	        {
	    		if (getLog().isEnabledFor(Level.WARN))
	    			getLog().warn(new LogEntry("XPATH - exception: " + x.getMessage()));
	        }
	    }

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("XPATH", ret, xpath, d));

		return ret;
	}

	/* Evaluates an XPath given as a string.
	 */
	private Object functionOldXPath(String xpath, Object d, DataType type)
	{
	    // Compiles the string with IOXPathFactory on every call and hands the result to
	    // functionXPath, which logs on success; an empty string or a compile failure gives null
	    // and is logged here.
	    Object ret = null;
	    if (!Utils.empty(xpath))
	    {
	        try
	        {
	            return functionXPath(IOXPathFactory.getInstance(xpath), d, type);
	        }
	        catch (IOXPathException x)
	        {
	    		if (getLog().isEnabledFor(Level.WARN))
	    			getLog().warn(new LogEntry("XPATH - exception: " + x.getMessage()));
	        }
	    }

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("XPATH", ret, xpath, d));

		return ret;
	}

	public ComplexDataObject functionParent(ComplexDataObject obj)
	{
	    // A null node gives null.
	    ComplexDataObject ret = (obj == null) ? null : obj.getParent();

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("PARENT", ret, obj));

	    return ret;
	}

	public ComplexDataObject functionRoot(ComplexDataObject obj)
	{
	    ComplexDataObject ret = (obj == null) ? null : obj.getRoot();

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ROOT", ret, obj));

	    return ret;
	}

	public static String [] parametersAncestor() {
	    return new String[] { "Object", "Levels" };
	}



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
        // A null object is skipped and null returned; the object is returned so calls can be
        // chained.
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
       // Sets a JVM-wide system property, seen by every thread and every map; System.setProperty
       // throws NullPointerException for a null key or value. The object argument is only passed
       // back.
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
       // Writes into the property map shared with every map registered with this one; HashMap
       // accepts null keys and values.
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
        // Stores the location as client property schemaLocation; the noNamespace and DOCTYPE
        // setters below work the same way with their own keys.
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
        // A null object gives null.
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
        // System.getProperty throws NullPointerException for a null key and returns null for an
        // unknown one.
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
       // Reads the shared property map by key; an unknown key gives null.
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
        // Keys are copied into a new list so the array does not follow later changes; an object
        // with no properties gives null, not an empty array.
        Object[] ret = null;
        if (param1 != null) 
        {
            List l = new ArrayList();
            Iterator it = param1.clientPropertyKeysIterator();
            while (it.hasNext())
                l.add(it.next());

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
        // A null object is skipped; otherwise the instruction data is stored under target param2.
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
            // The targets are copied into a String[], so every target must be a String or toArray
            // throws ArrayStoreException; no targets give null.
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

        // NamespaceMapping takes the uri first and the prefix second; a null uri or prefix becomes
        // an empty string.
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
        // The mapping is removed only when the prefix lookup finds one; a null object gives null.
        NamespaceMapping nm = param1 == null ? null : param1.getNamespaceMappingForPrefix(notNullStringValue(param2), true);
        if (nm != null) param1.removeNamespaceMapping(nm);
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
            // A null prefix is looked up as the empty string; no mapping gives null.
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
            // A null uri is looked up as the empty string; no mapping gives null.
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
            if (ns != null && ns.length > 0)
            {
                // Each prefix passes through nullStringValue, so an empty prefix appears as null
                // in the array; no mappings give null.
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
                // Empty uris appear as null, like empty prefixes in GETNSPREFIXES.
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
        // Walks up param2 parents, stopping at the first null: 2 gives the grandparent, and a
        // null, zero or negative count gives the input itself.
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
        // A null comment or null object is ignored.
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
            // An object with no comments gives an empty array, while a null object gives null.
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
        // Simple types parse the string directly. Complex types read it through the source of the
        // type's model, passing the type's getNullDefiningElementDecl result to readObject; a
        // model with no source raises an IOException that is logged, so the result is null.
        Object ret = null;
        try
        {
            if (param1 != null)
            {
                if (param2 instanceof biz.c24.io.api.data.SimpleDataType)
                   ret = ((SimpleDataType)param2).parseObject(param1);
                else
                {
                   Source src = ((ComplexDataType)param2).getModel().source();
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
        // A complex object whose model's sink is a TextualSink is formatted from its defining
        // element declaration.
        if (param1 instanceof ComplexDataObject && ((ComplexDataObject)param1).getModel().sink() instanceof TextualSink) {
            ret = Utils.formatObjectContent(((ComplexDataObject)param1).getDefiningElementDecl(), param1, false);
        } else if (param1 instanceof ComplexDataObject && ((ComplexDataObject)param1).getTotalElementCount() == 0 && ((ComplexDataObject)param1).getTotalAttrCount() == 0) {
            
            // A complex object with no elements or attributes yields its content, or its
            // mixed-content parts joined with no separator, so parts ab and cd give abcd; these
            // two branches return early without the debug entry, and an object with neither gives
            // null.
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
            // Everything else uses toString; null gives null.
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
	        // A new SimpleDateFormat is built per call from the pattern; a string that does not
	        // fit is logged and gives null.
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
        // A null pattern uses DateFormat.getInstance, which formats date and time in SHORT style
        // for the default locale; output is in the JVM default zone, and an empty result becomes
        // null.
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

        // TimeZone.getTimeZone gives GMT for an unknown ID rather than an error, so an unknown ID
        // formats in GMT; a null ID keeps the JVM default zone.
        if( param3 != null ) {
            java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone(param3);
            if( timeZone != null ) {
                format.setTimeZone(timeZone);
            }
        }
        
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
        // Only null counts as missing, so an empty string or empty list exists. Through f, a list
        // gives one answer per item.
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
        // The reverse of functionExists; through f an empty list gives true, since calc then
        // receives null.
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
        // Two Numbers are compared by double value, so Integer 1 equals Double 1.0 and Long 3
        // equals BigDecimal 3.00; BigDecimal digits beyond double precision do not take part.
        // Other pairs go to Utils.equals.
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
        // Two Comparables use compareTo, which throws ClassCastException for incompatible types
        // such as Integer and Long. Otherwise a null second argument gives 1 before the first is
        // checked, so two nulls give 1, a null first gives -1, and two non-comparable values give
        // 0.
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
        // A null counts as false, so NOT of null gives true.
        Boolean ret = Utils.valueOf( !notNullBooleanValue(param1));
        if (getLog().isEnabledFor(Level.DEBUG)) 
            getLog().debug(createLogEntry("NOT", ret, param1));
        return ret; 
    }




    public Number functionBitwiseAnd(Number arg1, Number arg2)
    {
        Number res;
        // When Utils.isBigInteger holds the operation is exact on BigInteger; otherwise both
        // values are truncated to long and the result takes the wider class of the two, so Integer
        // 6 and Integer 3 give Integer 2. newNumber receives the result as a double and warns if
        // that changed it.
        if (Utils.isBigInteger(arg1, arg2)) {
            res = Utils.bigIntegerValueWrapper(arg1).and(Utils.bigIntegerValueWrapper(arg2));
        } else {
            res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullLongValue(arg1) & notNullLongValue(arg2));
        }
        
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("BITWISEAND", res, arg1, arg2));
        }

        return res;
    }

    public Number functionBitwiseOr(Number arg1, Number arg2) {
        Number res;
        if (Utils.isBigInteger(arg1, arg2)) {
            res = Utils.bigIntegerValueWrapper(arg1).or(Utils.bigIntegerValueWrapper(arg2));
        } else {
            res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullLongValue(arg1) | notNullLongValue(arg2));
        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("BITWISEOR", res, arg1, arg2));
        }

        return res;
    }

    public Number functionBitwiseXor(Number arg1, Number arg2) {
        Number res;
        if (Utils.isBigInteger(arg1, arg2)) {
            res = Utils.bigIntegerValueWrapper(arg1).xor(Utils.bigIntegerValueWrapper(arg2));
        } else {
            res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullLongValue(arg1) ^ notNullLongValue(arg2));
        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("BITWISEXOR", res, arg1, arg2));
        }

        return res;
    }

    public Number functionBitwiseComplement(Number arg) {
        Number res;
        if (arg instanceof BigInteger) {
            res = Utils.bigIntegerValueWrapper(arg).not();
        } else {
            // The long complement is narrowed back to the argument's class: Integer 5 gives
            // Integer -6.
            res = newNumber(notNullClass(arg), notNullClass(arg), ~notNullLongValue(arg));
        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("BITWISECOMPLEMENT", res, arg));
        }

        return res;
    }

    /**
     * Assuming both objects passed in are Booleans performs a boolean
     * AND on the values and returns the result.
     * @param obj1 A boolean expression represented by a Boolean.
     * @param obj2 A boolean expression represented by a Boolean.
     * @return A Boolean representing the AND operation result.
     */
    public Boolean functionAnd(Boolean obj1, Boolean obj2)
    {
        // Nulls count as false; both arguments were evaluated before this call, so only the
        // unboxing is short-circuited.
        Boolean ret = Utils.valueOf( notNullBooleanValue(obj1) && notNullBooleanValue(obj2) );

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("AND", ret, obj1, obj2));
        }

        return ret;
    }

    public Boolean functionAnd3(Boolean obj1, Boolean obj2, Boolean obj3)
    {
        Boolean ret = Utils.valueOf( notNullBooleanValue(obj1) && notNullBooleanValue(obj2) &&  notNullBooleanValue(obj3) );

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("AND3", ret, obj1, obj2, obj3));
        }

        return ret;
    }

    public Boolean functionAnd4(Boolean obj1, Boolean obj2, Boolean obj3, Boolean obj4)
    {
        Boolean ret = Utils.valueOf( notNullBooleanValue(obj1) && notNullBooleanValue(obj2) &&  notNullBooleanValue(obj3)  && notNullBooleanValue(obj4) );

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("AND4", ret, obj1, obj2, obj3, obj4));
        }

        return ret;
    }

    /**
     * Assuming both objects passed in are Booleans performs a boolean
     * OR on the values and returns the result.
     * @param obj1 A boolean expression represented by a Boolean.
     * @param obj2 A boolean expression represented by a Boolean.
     * @return A Boolean representing the OR operation result.
     */
    public Boolean functionOr(Boolean obj1, Boolean obj2)
    {
        // Nulls count as false, so OR of null and true gives true.
        Boolean ret = Utils.valueOf( notNullBooleanValue(obj1) || notNullBooleanValue(obj2) );

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("OR", ret, obj1, obj2));
        }

        return ret;
    }

    public Boolean functionOr3(Boolean obj1, Boolean obj2, Boolean obj3)
    {
        Boolean ret = Utils.valueOf( notNullBooleanValue(obj1) || notNullBooleanValue(obj2) || notNullBooleanValue(obj3) );

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("OR3", ret, obj1, obj2, obj3));
        }

        return ret;
    }

    public Boolean functionOr4(Boolean obj1, Boolean obj2, Boolean obj3, Boolean obj4)
    {
        Boolean ret = Utils.valueOf( notNullBooleanValue(obj1) || notNullBooleanValue(obj2) || notNullBooleanValue(obj3) || notNullBooleanValue(obj4) );

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("OR4", ret, obj1, obj2, obj3, obj4));
        }

        return ret;
    }
    /**
     * Assuming both objects passed in are Booleans performs a boolean
     * XOR on the values and returns the result.
     * @param obj1 A boolean expression represented by a Boolean.
     * @param obj2 A boolean expression represented by a Boolean.
     * @return A Boolean representing the XOR operation result.
     */
    public Boolean functionXor(Boolean obj1, Boolean obj2)
    {
        // Nulls count as false, so XOR of true and null gives true.
        Boolean ret = Utils.valueOf( notNullBooleanValue(obj1) ^ notNullBooleanValue(obj2) );

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("XOR", ret, obj1, obj2));
        }

        return ret;
    }

    public Boolean functionBefore(java.util.Date obj1, java.util.Date obj2)
    {
        Boolean ret;

        // A null date sorts after every date: before(null, d) is false, before(d, null) is true,
        // and two nulls give false.
        if( obj1 == null && obj2 == null )
        {
        	ret = Boolean.FALSE;
        }
        else if( obj1 == null )
        {
            ret = Boolean.FALSE;
        }
        else if( obj2 == null )
        {
            ret = Boolean.TRUE;
        }
        else
        {
            ret = Utils.valueOf( obj1.before(obj2) );
        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("BEFORE", ret, obj1, obj2));
        }

        return ret;
    }

    public Boolean functionAfter(java.util.Date obj1, java.util.Date obj2)
    {
        Boolean ret;

        // Mirror of BEFORE with null as the latest date: after(null, d) is true, after(d, null) is
        // false, and two nulls give false.
        if( obj1 == null && obj2 == null )
        {
        	ret = Boolean.FALSE;
        }
        else if( obj1 == null )
        {
            ret = Boolean.TRUE;
        }
        else if( obj2 == null )
        {
            ret = Boolean.FALSE;
        }
        else
        {
            ret = Utils.valueOf( obj1.after(obj2) );
        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("AFTER", ret, obj1, obj2));
        }

        return ret;
    }

    public Date functionNow()
    {
        // Reads the JVM clock on each call.
        Date ret = new Date();

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("NOW", ret));
        }

        return ret;
    }

    /**
     * Converts a date value to the class type creates. A value already of that class is returned
     * unchanged, an ISO8601Value keeps its instant and zone, a Date keeps its instant in the JVM
     * default zone, and any other type is logged and gives null.
     */
    public Object functionConvertDate(Object obj, DateDataType type)
    {
        Object ret = null;

        if( obj == null )
        {
            ret = null;
        }
        else if ( type.getValidObjectClass() == obj.getClass())
        {
        	ret = obj;
        }
        else if( obj instanceof ISO8601Value )
        {
            ISO8601Value value = (ISO8601Value) obj;

            TimeZone tz = value.getTimeZone();
            ret = type.createObject( value.toLong(), tz);
        }
        else if( obj instanceof Date )
        {
            ret = type.createObject( ((Date) obj).getTime(), TimeZone.getDefault() );
        }
        else
        {
            if (getLog().isEnabledFor(Level.WARN)) {
                getLog().warn( new LogEntry("CONVERTDATE - exception: unrecognised input type "+obj.getClass().getName()+", should be "+ISO8601Value.class.getName()+" or "+Date.class.getName()));
            }

        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("CONVERTDATE", ret, obj));
        }

        return ret;
    }

    public static String[] parametersSetTimeZone()
    {
        return new String[] {"Date", "TimeZoneID"};
    }

    /**
     * Builds a value of type at the same instant with a new zone. ISO8601-based types are created
     * in the old zone and then given the new zone by setTimeZone; other types are created directly
     * with the new zone. Date inputs count as being in the JVM default zone, a null ID passes a
     * null zone, and other input types give null.
     */
    public Object functionSetTimeZone(Object dateObj, String timeZoneId, DateDataType type) {
        Object ret = null;
        if( dateObj != null )
        {
            TimeZone newTimeZone = timeZoneId == null ? null : TimeZone.getTimeZone(timeZoneId);

        	// An ID that TimeZone does not know comes back as GMT, so a GMT result for any ID
        	// other than GMT itself, in any case, is logged as unknown.
        	if(TIME_ZONE_GMT.equals(newTimeZone) && !"GMT".equalsIgnoreCase(timeZoneId) && getLog().isEnabledFor(Level.WARN)) {
                getLog().warn( new LogEntry("SETTIMEZONE - unknown time zone id '"+timeZoneId+"', GMT is used instead "));
            }
            TimeZone oldTimeZone = null;
            // Long.MIN_VALUE marks an input type that supplied no instant, which leaves ret null.
            long time = Long.MIN_VALUE;

        	if( dateObj instanceof Date )
            {
        		time = ((Date) dateObj).getTime();
                oldTimeZone = TimeZone.getDefault();
            }
            else if( dateObj instanceof ISO8601Value)
            {
                ISO8601Value dateObjCasted = (ISO8601Value) dateObj;
                time = dateObjCasted.toLong();
                oldTimeZone = dateObjCasted.getTimeZone();
            }
            if(time != Long.MIN_VALUE) {
                if(type.isISO8601Based())
                {
                    ret = type.createObject( time, oldTimeZone );
                    ((ISO8601Value) ret).setTimeZone(newTimeZone);
                }
                else
                {
                    ret = type.createObject( time, newTimeZone );
                }
            }
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("SETTIMEZONE", ret, dateObj, timeZoneId));
        }
        return ret;
    }

    public static String[] parametersAdjustTimeZone()
    {
        return new String[] {"Date", "TimeZoneID"};
    }

    /**
     * Same as functionSetTimeZone except that ISO8601-based values receive the new zone through
     * adjustTimeZone instead of setTimeZone.
     */
    public Object functionAdjustTimeZone(Object dateObj, String timeZoneId, DateDataType type) {
        Object ret = null;
        if( dateObj != null )
        {
            TimeZone newTimeZone = timeZoneId == null ? null : TimeZone.getTimeZone(timeZoneId);

        	if(TIME_ZONE_GMT.equals(newTimeZone) && !"GMT".equalsIgnoreCase(timeZoneId) && getLog().isEnabledFor(Level.WARN)) {
                getLog().warn( new LogEntry("ADJUSTTIMEZONE - unknown time zone id '"+timeZoneId+"', GMT is used instead "));
            }
            TimeZone oldTimeZone = null;
            long time = Long.MIN_VALUE;

        	if( dateObj instanceof Date )
            {
        		time = ((Date) dateObj).getTime();
                oldTimeZone = TimeZone.getDefault();
            }
            else if( dateObj instanceof ISO8601Value)
            {
                ISO8601Value dateObjCasted = (ISO8601Value) dateObj;
                time = dateObjCasted.toLong();
                oldTimeZone = dateObjCasted.getTimeZone();
            }
            // Unrecognised input types return null.
            if(time != Long.MIN_VALUE) {
                if(type.isISO8601Based())
                {
                    ret = type.createObject( time, oldTimeZone );
                    ((ISO8601Value) ret).adjustTimeZone(newTimeZone);
                }
                else
                {
                    ret = type.createObject( time, newTimeZone );
                }
            }
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("ADJUSTTIMEZONE", ret, dateObj, timeZoneId));
        }
        return ret;
    }

    /**
     * Milliseconds since the epoch; null and other types give 0 rather than null.
     */
    public Long functionDate2Msecs(Object dateObj) {
        long ret = 0;

        if( dateObj instanceof Date )
        {
            ret = ((Date) dateObj).getTime();
        }
        else if( dateObj instanceof ISO8601Value )
        {
            ret = ((ISO8601Value) dateObj).toLong();
        }

        Long retObj = new Long(ret);

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("DATE2MSECS", retObj, dateObj));
        }

        return retObj;
    }

    public static String[] parametersChgMsecs()
    {
        return new String[] {"Date", "Milliseconds"};
    }

    public Object functionChgMsecs(Object dateObj, Integer msecs, DateDataType type)
    {
        // CHGMSECS and the other CHG functions add a signed amount to one calendar field through
        // dateTimeAdder, and the GET functions read a field through dateTimeGetter.
        return dateTimeAdder("CHGMSECS", dateObj, Calendar.MILLISECOND, msecs, type);
    }

    public Integer functionGetMsecs(Object dateObj)
    {
        return dateTimeGetter("GETMSECS", dateObj, Calendar.MILLISECOND);
    }

    public static String[] parametersChgSecs()
    {
        return new String[] {"Date", "Seconds"};
    }

    public Object functionChgSecs(Object dateObj, Integer secs, DateDataType type)
    {
        return dateTimeAdder("CHGSECS", dateObj, Calendar.SECOND, secs, type);
    }

    public Integer functionGetSecs(Object dateObj)
    {
        return dateTimeGetter("GETSECS", dateObj, Calendar.SECOND);
    }

    public static String[] parametersChgMins()
    {
        return new String[] {"Date", "Minutes"};
    }

    public Object functionChgMins(Object dateObj, Integer mins, DateDataType type)
    {
        return dateTimeAdder("CHGMINS", dateObj, Calendar.MINUTE, mins, type);
    }

    public Integer functionGetMins(Object dateObj)
    {
        return dateTimeGetter("GETMINS", dateObj, Calendar.MINUTE);
    }

    public static String[] parametersChgHours()
    {
        return new String[] {"Date", "Hours"};
    }

    public Object functionChgHours(Object dateObj, Integer hours, DateDataType type)
    {
        return dateTimeAdder("CHGHOURS", dateObj, Calendar.HOUR_OF_DAY, hours, type);
    }

    public Integer functionGetHours(Object dateObj)
    {
        return dateTimeGetter("GETHOURS", dateObj, Calendar.HOUR_OF_DAY);
    }

    public static String[] parametersChgDays()
    {
        return new String[] {"Date", "Days"};
    }

    public Object functionChgDays(Object dateObj, Integer days, DateDataType type)
    {
        return dateTimeAdder("CHGDAYS", dateObj, Calendar.DAY_OF_MONTH, days, type);
    }

    public Integer functionGetDays(Object dateObj)
    {
        return dateTimeGetter("GETDAYS", dateObj, Calendar.DAY_OF_MONTH);
    }

    public static String[] parametersChgMonths()
    {
        return new String[] {"Date", "Months"};
    }

    public Object functionChgMonths(Object dateObj, Integer months, DateDataType type)
    {
        return dateTimeAdder("CHGMONTHS", dateObj, Calendar.MONTH, months, type);
    }

    public Integer functionGetMonths(Object dateObj)
    {
        // Calendar.MONTH counts from 0, so January gives 0 here, while functionSetMonth takes
        // months counted from 1.
        return dateTimeGetter("GETMONTHS", dateObj, Calendar.MONTH);
    }

    public static String[] parametersChgYears()
    {
        return new String[] {"Date", "Years"};
    }

    public Object functionChgYears(Object dateObj, Integer years, DateDataType type)
    {
        return dateTimeAdder("CHGYEARS", dateObj, Calendar.YEAR, years, type);
    }

    public Object functionSetYear(Object dateObj, Integer year, DateDataType type)
    {
        // SETYEAR and the other SET functions replace one field through dateTimeSetter.
        return dateTimeSetter("SETYEAR", dateObj, Calendar.YEAR, year, type);
    }

    /**
     * Takes months counted from 1 and shifts them to Calendar's zero-based value, so 3 selects
     * March.
     */
    public Object functionSetMonth(Object dateObj, Integer month, DateDataType type)
    {
        // Calendar months are zero-based
        return dateTimeSetter("SETMONTH", dateObj, Calendar.MONTH, month.intValue() - 1, type);
    }

    public Object functionSetDay(Object dateObj, Integer month, DateDataType type)
    {
        // The field set is the day of the month, whatever the parameter is called; the hour,
        // minute, second and millisecond setters below reuse the same parameter name.
        return dateTimeSetter("SETDAY", dateObj, Calendar.DAY_OF_MONTH, month, type);
    }

    public Object functionSetHour(Object dateObj, Integer month, DateDataType type)
    {
        return dateTimeSetter("SETHOUR", dateObj, Calendar.HOUR_OF_DAY, month, type);
    }

    public Object functionSetMinutes(Object dateObj, Integer month, DateDataType type)
    {
        return dateTimeSetter("SETMINUTES", dateObj, Calendar.MINUTE, month, type);
    }

    public Object functionSetSeconds(Object dateObj, Integer month, DateDataType type)
    {
        return dateTimeSetter("SETSECONDS", dateObj, Calendar.SECOND, month, type);
    }

    public Object functionSetMilliseconds(Object dateObj, Integer month, DateDataType type)
    {
        return dateTimeSetter("SETMILLISECONDS", dateObj, Calendar.MILLISECOND, month, type);
    }

    /**
     * This replaces one calendar field and keeps the other fields. Null input and unrecognised
     * types return null.
     */
    public Object dateTimeSetter(String funcName, Object dateObj, int field, Integer value, DateDataType type)
    {
        Object ret = null;

        if( dateObj != null ) {
            Date date = null;
            TimeZone timeZone = null;
            long time = Long.MIN_VALUE;

            if( dateObj instanceof Date)
            {
                date = (Date) dateObj;
                timeZone = TimeZone.getDefault();
                time = date.getTime();
            }
            else if( dateObj instanceof ISO8601Value)
            {
                ISO8601Value dateObjCast = (ISO8601Value) dateObj;
                timeZone = dateObjCast.getTimeZone();
                date = dateObjCast.toDate();
                time = date.getTime();
            }

            // Unrecognised input types leave ret null.
            if(time != Long.MIN_VALUE) {
                // All steps run inside one synchronized block on the shared calendar, so no other
                // thread can change its instant or zone between setting and reading.
                synchronized (CALENDAR){
                    CALENDAR.clear();
                    CALENDAR.setTimeInMillis(time);
                    CALENDAR.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
                    // The calendar is lenient, so an out-of-range value rolls into the next field:
                    // setting day 32 in a 31-day month gives day 1 of the following month.
                    CALENDAR.set(field, value.intValue());
                    time = CALENDAR.getTimeInMillis();
                }
                // The new value keeps the input's zone; for Date inputs that is the JVM default
                // zone.
                ret = type.createObject(time, timeZone);
            }
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry(funcName, ret, dateObj, value));
        }
        return ret;
    }

    public Integer functionGetYears(Object dateObj)
    {
        return dateTimeGetter("GETYEARS", dateObj, Calendar.YEAR);
    }

    public String functionGetTimeZoneId(Object dateObj)
    {
        String timeZoneId = TimeZone.getDefault().getID();

        // Null input, Date input and a value with no zone report the JVM default zone ID.
        if( dateObj != null ) {
            if( dateObj instanceof ISO8601Value)
            {
                ISO8601Value dateObjCasted = (ISO8601Value) dateObj;
                if (dateObjCasted.getTimeZone() != null)
                    timeZoneId = dateObjCasted.getTimeZone().getID();
            }
        }

        return timeZoneId;
    }

    /**
     * Adds a signed amount to one field on the shared calendar; larger fields carry, so adding 1
     * day to the last day of a month gives the first of the next, and adding 1 month to the 31st
     * of a month lands on the last day of a shorter month. Null and unrecognised inputs give null.
     */
    protected Object dateTimeAdder(String funcName, Object dateObj, int field, Integer value, DateDataType type)
    {
        Object ret = null;

        if( dateObj != null ) {
            TimeZone timeZone = null;
            long time = Long.MIN_VALUE;

            if( dateObj instanceof Date)
            {
                Date dateObjCasted = (Date) dateObj;
                timeZone = TimeZone.getDefault();
                time = dateObjCasted.getTime();
            }
            else if( dateObj instanceof ISO8601Value)
            {
                ISO8601Value dateObjCasted = (ISO8601Value) dateObj;
                timeZone = dateObjCasted.getTimeZone();
                time = dateObjCasted.toLong();
            }
    
            // Types other than Date or ISO8601Value return null.
            if(time != Long.MIN_VALUE) {
                synchronized (CALENDAR){
                    CALENDAR.clear();
                    CALENDAR.setTimeInMillis(time);
                    CALENDAR.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
                    CALENDAR.add(field, value);
                    time = CALENDAR.getTimeInMillis();
                }
                ret = type.createObject(time, timeZone);
            }
        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry(funcName, ret, dateObj, value));
        }

        return ret;

    }

    /**
     * Reads one field of the instant as seen in the value's zone: HOUR_OF_DAY runs 0 to 23 and
     * MONTH from 0. Null and other input types give null.
     */
    protected Integer dateTimeGetter(String funcName, Object dateObj, int field)
    {
        Integer res = null;
        
        if( dateObj != null ) {
            TimeZone timeZone = null;
            long time = Long.MIN_VALUE;

            if( dateObj instanceof Date)
            {
                Date dateObjCasted = (Date) dateObj;
                timeZone = TimeZone.getDefault();
                time = dateObjCasted.getTime();
            }
            else if( dateObj instanceof ISO8601Value)
            {
                ISO8601Value dateObjCasted = (ISO8601Value) dateObj;
                timeZone = dateObjCasted.getTimeZone();
                time = dateObjCasted.toLong();
            }
    
            // An unrecognised type leaves time at Long.MIN_VALUE and yields null.
            if(time != Long.MIN_VALUE) {
                synchronized (CALENDAR){
                    CALENDAR.clear();
                    CALENDAR.setTimeInMillis(time);
                    // The zone is set after the instant, so the calendar keeps the instant and
                    // reads the field in the value's own zone. Date inputs and values with no zone
                    // are read in the JVM default zone. The adder and setter set their zone the
                    // same way.
                    CALENDAR.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
                    res = new Integer(CALENDAR.get(field));
                }
            }
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry(funcName, res, dateObj));
        }

        return res;
    }

    /**
     * Non-numeric targets return arg only when it is an instance of the target's class, otherwise
     * null. For a type whose valid class is Integer, Double 2.9 gives 2, as intValue truncates;
     * for one whose valid class is Double, Integer 7 gives 7.0.
     */
    public Object functionCast(Object arg, DataType type)
    {
        Object res = null;

        if(arg != null){
            // Numeric targets are converted exactly, as XPATH does. A non-Number arg with a numeric
            // target type throws ClassCastException.
            if(Number.class.isAssignableFrom(type.getValidObjectClass())){
                res = newNumber(type.getValidObjectClass(), (Number)arg);
            }else if(type.getValidObjectClass().isAssignableFrom(arg.getClass()))
            {
                res = arg;
            }
            else
            {
                if (getLog().isEnabledFor(Level.ERROR)) {
                    getLog().debug(createLogEntry("CAST", res, arg));
                }
            }
        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("CAST", res, arg));
        }

        return res;
    }

    public Boolean functionGreaterThan(Number arg1, Number arg2)
    {
        Boolean res;

        // Exact comparison when Utils.isBigDecimalOrBigInteger holds; otherwise doubles are
        // compared and null counts as 0, so 3 greater than null is true.
        if(Utils.isBigDecimalOrBigInteger(arg1, arg2)){
            res = Utils.valueOf(Utils.bigDecimalValueWrapper(arg1).compareTo(Utils.bigDecimalValueWrapper(arg2)) > 0);
        } else {
            res = Utils.valueOf(notNullDoubleValue(arg1) > notNullDoubleValue(arg2));
        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("GREATERTHAN", res, arg1, arg2));
        }

        return res;
    }


	public Boolean functionGreaterThanOrEqual(Number arg1, Number arg2)
	{
		Boolean res;
		// Same rules as GREATERTHAN with >=; LESSTHAN and LESSTHANOREQUAL below follow them too.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.valueOf(Utils.bigDecimalValueWrapper(arg1).compareTo(Utils.bigDecimalValueWrapper(arg2)) >= 0);
		else
			res = Utils.valueOf(notNullDoubleValue(arg1) >= notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("GREATERTHANOREQUAL", res, arg1, arg2));
		return res;
	}

	public Boolean functionLessThan(Number arg1, Number arg2)
	{
		Boolean res;
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.valueOf(Utils.bigDecimalValueWrapper(arg1).compareTo(Utils.bigDecimalValueWrapper(arg2)) < 0);
		else
			res = Utils.valueOf(notNullDoubleValue(arg1) < notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LESSTHAN", res, arg1, arg2));
		return res;
	}

	public Boolean functionLessThanOrEqual(Number arg1, Number arg2)
	{
		Boolean res;
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.valueOf(Utils.bigDecimalValueWrapper(arg1).compareTo(Utils.bigDecimalValueWrapper(arg2)) <= 0);
		else
			res = Utils.valueOf(notNullDoubleValue(arg1) <= notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LESSTHANOREQUAL", res, arg1, arg2));
		return res;
	}

	/**
	 * An empty or null list yields Integer 0. A single element is returned as is, with no
	 * conversion. Longer lists are totalled through functionAdd, so BigDecimal elements stay exact
	 * and the result takes the wider class, as ADD does: [1, 2.5] gives 3.5.
	 */
	public Number functionSum(List l)
	{
		Number ret;
		if (l == null || l.size() == 0)
			ret = new Integer(0);
		else if (l.size() == 1)
			ret = (Number) l.get(0);
		else
		{
			Iterator it = l.iterator();
			ret = (Number) it.next();
			while (it.hasNext())
			{
				// Each step goes through functionAdd, so its class widening applies and each step
				// logs its own ADD entry.
				ret = functionAdd(ret, (Number) it.next());
			}
		}
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SUM", ret, l));
		return ret;
	}
	
	/**
	 * An empty or null list yields Integer 0 and a single element is returned unchanged. Otherwise
	 * the product is built through functionMultiply, exact for big numbers and in the wider class.
	 */
	public Number functionProduct(List l)
	{
		Number ret;
		if (l == null || l.size() == 0)
			ret = new Integer(0);
		else if (l.size() == 1)
			ret = (Number) l.get(0);
		else
		{
			Iterator it = l.iterator();
			ret = (Number) it.next();
			while (it.hasNext())
			{
				ret = functionMultiply(ret, (Number) it.next());
			}
		}
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("PRODUCT", ret, l));
		return ret;
	}

	public Number functionAdd(Number arg1, Number arg2)
	{
		Number res;
		// Exact BigDecimal addition when Utils.isBigDecimalOrBigInteger holds. Otherwise the sum
		// is computed as a double and narrowed by newNumber to the wider input class: Integer 2
		// and Long 3 give Long 5, Integer 1 and Float 0.5 give Float 1.5, and Integer.MAX_VALUE
		// plus 1 narrows back to Integer.MAX_VALUE with a precision warning.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).add(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullDoubleValue(arg1) + notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ADD", res, arg1, arg2));
		return res;
	}

	public Number functionSubtract(Number arg1, Number arg2)
	{
		Number res;
		// Same class rules as ADD: Integer 5 minus Integer 7 gives Integer -2.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).subtract(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullDoubleValue(arg1) - notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SUBTRACT", res, arg1, arg2));
		return res;
	}

	public Number functionMultiply(Number arg1, Number arg2)
	{
		Number res;
		// Same class rules as ADD: Integer 3 times Double 0.5 gives Double 1.5.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).multiply(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullDoubleValue(arg1) * notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MULTIPLY", res, arg1, arg2));
		return res;
	}

	public Number functionDivide(Number arg1, Number arg2)
	{
		// Outside the big-number path the quotient is a double narrowed to the wider input class,
		// so Integer 7 by Integer 2 gives Integer 3 with a precision warning, and dividing an
		// Integer by Integer zero gives Infinity narrowed to Integer.MAX_VALUE.
		Number res;
		// Big numbers take the exact path on Java 1.5 and later. A quotient with no exact result
		// (1/3) is rounded to 34 digits; a zero divisor throws ArithmeticException.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2) && Utils.isJavaVersionAtLeast(1.5f))
		{
			BigDecimal bigDecimal1 = Utils.bigDecimalValueWrapper(arg1);
			BigDecimal bigDecimal2 = Utils.bigDecimalValueWrapper(arg2);
			try
			{
				res = Utils.divide(bigDecimal1, bigDecimal2);
			}
			catch (RuntimeException e)
			{
				res = bigDecimal1.divide(bigDecimal2, MathContext.DECIMAL128);
			}
		}
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullDoubleValue(arg1) / notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("DIVIDE", res, arg1, arg2));
		return res;
	}

	public Number functionMod(Number arg1, Number arg2)
	{
		Number res;
		// The double remainder keeps the sign of the dividend: -7 mod 3 gives -1, narrowed to the
		// wider input class.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2) && Utils.isJavaVersionAtLeast(1.5f))
		{
			BigDecimal bigDecimal1 = Utils.bigDecimalValueWrapper(arg1);
			BigDecimal bigDecimal2 = Utils.bigDecimalValueWrapper(arg2);
			res = Utils.divideAndRemainder(bigDecimal1, bigDecimal2)[1];
		}
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullDoubleValue(arg1) % notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MOD", res, arg1, arg2));
		return res;
	}

	public Number functionAbs(Number arg)
	{
		Number res;
		// Big types keep their class and exact value; others go through a double, so the absolute
		// value of Integer.MIN_VALUE does not fit and is narrowed to Integer.MAX_VALUE with a
		// warning.
		if (arg instanceof BigDecimal)
		{
			res = ((BigDecimal) arg).abs();
		}
		else if (arg instanceof BigInteger)
		{
			res = ((BigInteger) arg).abs();
		}
		else
		{
			res = newNumber(notNullClass(arg), null, Math.abs(notNullDoubleValue(arg)));
		}
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ABS", res, arg));
		return res;
	}

	public Number functionPow(Number arg1, Number arg2)
	{
		Number res;
		// A BigDecimal or BigInteger base is raised exactly, with the exponent truncated to int,
		// so 2.5 acts as 2. Otherwise Math.pow is used and the result takes the wider class:
		// Integer 2 to Integer 10 gives Integer 1024.
		if (arg1 instanceof BigDecimal && Utils.isJavaVersionAtLeast(1.5f))
		{
			BigDecimal bigDecimal = Utils.bigDecimalValueWrapper(arg1);
			int exponent = notNullIntValue(arg2);
			res = Utils.pow(bigDecimal, exponent);
		}
		else if (arg1 instanceof BigInteger && Utils.isJavaVersionAtLeast(1.5f))
		{
			BigInteger bigInteger = Utils.bigIntegerValueWrapper(arg1);
			int exponent = notNullIntValue(arg2);
			res = Utils.pow(bigInteger, exponent);
		}
		else
		{
			res = newNumber(notNullClass(arg1), notNullClass(arg2), Math.pow(notNullDoubleValue(arg1), notNullDoubleValue(arg2)));
		}
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("POW", res, arg1, arg2));
		return res;
	}

	public Number functionSqrt(Number arg)
	{
		// The root is narrowed to the argument's class, so SQRT of Integer 2 gives Integer 1 with
		// a precision warning.
		Number ret = newNumber(notNullClass(arg), null, Math.sqrt(notNullDoubleValue(arg)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SQRT", ret, arg));
		return ret;
	}

	public Number functionMin(Number arg1, Number arg2)
	{
		Number res;
		// Exact for big numbers; otherwise the smaller double in the wider input class, with null
		// counting as 0. MAX below follows the same rules.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).min(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), Math.min(notNullDoubleValue(arg1), notNullDoubleValue(arg2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MIN", res, arg1, arg2));
		return res;
	}

	public Number functionMax(Number arg1, Number arg2)
	{
		Number res;
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).max(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), Math.max(notNullDoubleValue(arg1), notNullDoubleValue(arg2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MAX", res, arg1, arg2));
		return res;
	}

	public Double functionExp(Double obj1)
	{
		Double ret = new Double(Math.exp(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("EXP", ret, obj1));
		return ret;
	}

	public Long functionCeil(Double obj1)
	{
		// Ceiling as a long: -1.5 gives -1, and null counts as 0.
		Long ret = new Long((long) Math.ceil(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("CEIL", ret, obj1));
		return ret;
	}

	public Long functionFloor(Double obj1)
	{
		// Floor as a long: -1.5 gives -2.
		Long ret = new Long((long) Math.floor(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("FLOOR", ret, obj1));
		return ret;
	}

	public Double functionLog(Double obj1)
	{
		Double ret = new Double(Math.log(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LOG", ret, obj1));
		return ret;
	}

	public Long functionRound(Double obj1)
	{
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2; null counts as 0.
		Long ret = new Long(Math.round(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ROUND", ret, obj1));
		return ret;
	}

	public Double functionSin(Double obj1)
	{
		Double ret = new Double(Math.sin(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SIN", ret, obj1));
		return ret;
	}

	public Double functionCos(Double obj1)
	{
		Double ret = new Double(Math.cos(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("COS", ret, obj1));
		return ret;
	}

	public Double functionTan(Double obj1)
	{
		Double ret = new Double(Math.tan(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("TAN", ret, obj1));
		return ret;
	}

	public Double functionArcSin(Double obj1)
	{
		Double ret = new Double(Math.asin(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ARCSIN", ret, obj1));
		return ret;
	}

	public Double functionArcCos(Double obj1)
	{
		Double ret = new Double(Math.acos(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ARCCOS", ret, obj1));
		return ret;
	}

	public Double functionArcTan(Double obj1)
	{
		Double ret = new Double(Math.atan(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ARCTAN", ret, obj1));
		return ret;
	}

	public Double functionArcTan2(Double obj1, Double obj2)
	{
		// Argument order follows Math.atan2: y first, then x.
		Double ret = new Double(Math.atan2(notNullDoubleValue(obj1), notNullDoubleValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ARCTAN2", ret, obj1, obj2));
		return ret;
	}

	public Double functionToDegrees(Double obj1)
	{
		Double ret = new Double(Math.toDegrees(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("TODEGREES", ret, obj1));
		return ret;
	}

	public Double functionToRadians(Double obj1)
	{
		Double ret = new Double(Math.toRadians(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("TORADIANS", ret, obj1));
		return ret;
	}

	public Double functionE()
	{
		Double ret = new Double(Math.E);
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("E", ret));
		return ret;
	}

	public Double functionPi()
	{
		Double ret = new Double(Math.PI);
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("PI", ret));
		return ret;
	}

	public Double functionRandom()
	{
		// A new value in [0, 1) on each call.
		Double ret = new Double(Math.random());
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("RANDOM", ret));
		return ret;
	}

	public static String[] parametersPad()
	{
		return new String[]
		{ "Original", "Pad", "Size", "Left" };
	}

	public String functionPad(String original, String pad, Integer size, Boolean left)
	{
		// Null text and pad become empty strings, a null size 0, and a null left flag right
		// justification; an empty result becomes null.
		String ret = nullStringValue(Utils.pad(notNullStringValue(original), notNullStringValue(pad), notNullBooleanValue(left) ? PadJustificationEnum.LEFT : PadJustificationEnum.RIGHT, -1, notNullIntValue(size)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("PAD", ret, original, pad, size, left));
		return ret;
	}

	public static String[] parametersUnpad()
	{
		return new String[]
		{ "Original", "Pad", "Size", "Left" };
	}

	public String functionUnpad(String original, String pad, Integer size, Boolean left)
	{
		String ret = nullStringValue(Utils.unpad(notNullStringValue(original), notNullStringValue(pad), notNullBooleanValue(left) ? PadJustificationEnum.LEFT : PadJustificationEnum.RIGHT, -1, notNullIntValue(size)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("UNPAD", ret, original, pad, size, left));
		return ret;
	}

	public static String[] parametersLogEvent()
	{
		return new String[]
		{ "Object", "Message", "LoggerName", "LevelName" };
	}

	public ComplexDataObject functionLogEvent(ComplexDataObject obj, String msg, String loggerName, String levelName)
	{
		// The entry carries the object as well as the message.
		LogEntry logEntry = new LogEntry(msg, obj);
		Logger logger;
		// Without a logger name the object's own logger is used, which needs a non-null object.
		if (loggerName == null)
			logger = obj.getLog();
		else
			logger = Logger.getLogger(loggerName);
		// Level.toLevel falls back to DEBUG for a null or unknown level name.
		Level level = Level.toLevel(levelName);
		if (logger.isEnabledFor(level))
			logger.log(level, logEntry);
		// Returns the object so the call can sit inside a larger expression.
		return obj;
	}

	public String functionConcat(String obj1, String obj2)
	{
		// Nulls concatenate as empty strings; two nulls or two empty strings give null.
		String ret = nullStringValue(notNullStringValue(obj1) + notNullStringValue(obj2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("CONCAT", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersStartsWith()
	{
		return new String[]
		{ "String", "Prefix" };
	}

	public Boolean functionStartsWith(String obj1, String obj2)
	{
		// A null prefix counts as empty, which every string starts with, so the answer is true.
		Boolean ret = Utils.valueOf(notNullStringValue(obj1).startsWith(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("STARTSWITH", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersEndsWith()
	{
		return new String[]
		{ "String", "Suffix" };
	}

	public Boolean functionEndsWith(String obj1, String obj2)
	{
		Boolean ret = Utils.valueOf(notNullStringValue(obj1).endsWith(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ENDSWITH", ret, obj1, obj2));
		return ret;
	}

	public Boolean functionEqualsIgnoreCase(String obj1, String obj2)
	{
		// Two nulls compare as two empty strings and give true.
		Boolean ret = Utils.valueOf(notNullStringValue(obj1).equalsIgnoreCase(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("EQUALSIGNORECASE", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersMatches()
	{
		return new String[]
		{ "String", "Regex" };
	}

	public Boolean functionMatches(String obj1, String obj2)
	{
		// Null text and regex both become empty strings before Utils.matches.
		Boolean ret = Utils.valueOf(Utils.matches(notNullStringValue(obj1), notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MATCHES", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersIndexOf()
	{
		return new String[]
		{ "String", "Substring" };
	}

	public Integer functionIndexOf(String obj1, String obj2)
	{
		// A null search string counts as empty and is found at 0; a missing one gives -1.
		Integer ret = new Integer(notNullStringValue(obj1).indexOf(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("INDEXOF", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersLastIndexOf()
	{
		return new String[]
		{ "String", "Substring" };
	}

	public Integer functionLastIndexOf(String obj1, String obj2)
	{
		Integer ret = new Integer(notNullStringValue(obj1).lastIndexOf(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LASTINDEXOF", ret, obj1, obj2));
		return ret;
	}

	public Integer functionLength(String text)
	{
		// A null string has length 0.
		Integer ret = new Integer(notNullStringValue(text).length());
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LENGTH", ret, text));
		return ret;
	}

	public Character functionCharFor(Integer obj1)
	{
		// The int is narrowed to a char, keeping its low 16 bits: 65 gives A.
		Character ret = new Character((char) notNullIntValue(obj1));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("CHARFOR", ret, obj1));
		return ret;
	}

	public static String[] parametersCharAt()
	{
		return new String[]
		{ "String", "Position" };
	}

	public Character functionCharAt(String text, Integer obj1)
	{
		// A position at or past the end gives null, returned before the debug entry: abc at 3
		// gives null.
		if (notNullStringValue(text).length() <= notNullIntValue(obj1))
			return null;
		Character ret = new Character(notNullStringValue(text).charAt(notNullIntValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("CHARAT", ret, text, obj1));
		return ret;
	}



    /**
     * Convert a String into a LinkedList of Character objects.
     * 
     * @param str
     * @return LinkedList of Character objects
     */
    public List functionToCharList(String str) {
    	List ret = null;
    	// Null and empty strings give null, not an empty list.
    	if (!Utils.empty(str)) {
    	  char[] arr = notNullStringValue(str).toCharArray();
    	  ret = new LinkedList();
    	  for (int i = 0; i < arr.length; i++) {
    	    ret.add(new Character(arr[i]));
    	  }
    	}
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("TOCHARLIST", ret, str));
    	}
    	return ret;
    }
    
    public static String[] parametersSplit() {
        return new String[]{ "String", "Regex" };
    }

    /**
     * Split the given String around occurrences of the regex.  Will give an instance
     * of split for every instance of given regex in the input.
     * 
     * @param str input String that will be split around matches of given regex.
     * @param regex for split around.
     * @return List of String instances resulting from the split.
     */
    public List functionSplit(String str, String regex) {
    	List ret = null;
    	// Null or empty input or regex gives null, as does a split that returns no parts.
    	if (!Utils.empty(str) && !Utils.empty(regex)) {
    	  String[] arr = Utils.split(notNullStringValue(str), notNullStringValue(regex));
    	  if (arr.length > 0) {
    	    ret = new LinkedList(Arrays.asList(arr));
    	  }
    	}
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("SPLIT", ret, str, regex));
    	}
    	return ret;
    }
    
    public static String[] parametersReplaceChar() {
        return new String[]{ "String", "Replace", "Replacement"  };
    }

    /**
     * Replace all instances of the Replace input with the
     * Replacement input within the input String value.
     * It performs a similar operation to functionReplaceAll
     * except it ensures no regular expression matching is performed.
     * @param str
     * @param c1
     * @param c2
     * @return String with replaced character. 
     */
    public String functionReplaceChar(String str, Character c1, Character c2) {
        String ret;
        // Empty or null input gives null.
        if (Utils.empty(str)) {
            ret = null;
        }
        else {
            if (c1 == null || c2 == null) {
                // If the replacement or search character is missing then simply
                // pass through the input.
                ret = str;
            } else {
                ret = notNullStringValue(str).replace(c1.charValue(), c2.charValue());
            }
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("REPLACECHAR", ret, str, c1, c2));
        }
        return ret;
    }
    
    public static String[] parametersReplaceAll() {
        return new String[]{ "String", "Regex", "Replacement" };
    }

    public String functionReplaceAll(String str, String regex, String replacement) {
        String ret;
        // An empty regex or a null replacement gives null rather than the input.
        if (Utils.empty(str) || Utils.empty(regex) || replacement == null) {
            ret = null;
        }
        else {
            ret = Utils.replaceAll(notNullStringValue(str), regex, replacement);
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("REPLACEALL", ret, str, regex, replacement));
        }
        return ret;
    }

    public String functionKeepAlpha(String str) {
    	String ret = null;
    	// Character.isLetter also keeps letters outside ASCII; a1-b gives ab, while 123 gives an
    	// empty string, not null.
    	if (!Utils.empty(str)) {
    	  StringBuffer sb = new StringBuffer(str.length());
    	  char[] arr = str.toCharArray();
          for (int i = 0; i < arr.length; i++) {
            if (Character.isLetter(arr[i])) {
                sb.append(arr[i]);
            }
          }
          ret = sb.toString();
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("KEEPALPHA", ret, str));
    	}
        return ret;
    }
    
    public String functionKeepAlphaNumeric(String str) {
    	String ret = null;
    	// Letters and digits of any script are kept; a string with neither gives an empty string.
    	if (!Utils.empty(str)) {
    	  StringBuffer sb = new StringBuffer(str.length());
    	  char[] arr = str.toCharArray();
    	  for (int i = 0; i < arr.length; i++) {
    		if (Character.isLetterOrDigit(arr[i])) {
    	      sb.append(arr[i]);
    	    }
    	  }
    	  ret = sb.toString();
    	}
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("KEEPALPHANUMERIC", ret, str));
    	}
        return ret;
    }
    
    public String functionKeepNumeric(String str) {
    	String ret = null;
    	// Character.isDigit also keeps digits of other scripts; a string with no digits gives an
    	// empty string.
    	if (!Utils.empty(str)) {
    	  StringBuffer sb = new StringBuffer(str.length());
    	  char[] arr = str.toCharArray();
    	  for (int i = 0; i < arr.length; i++) {
    		if (Character.isDigit(arr[i])) {
    	      sb.append(arr[i]);
    	    }
    	  }
    	  ret = sb.toString();
    	}
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("KEEPNUMERIC", ret, str));
    	}
        return ret;
    }

    public static String[] parametersReplaceFirst() {
        return new String[]{ "String", "Regex", "Replacement" };
    }

    /**
     * Replace the Search input with the Replacement input within the
     * input String value, first match only. Delegates to Utils.replaceFirst.
     * @param str
     * @param search
     * @param replacement
     * @return String with replaced text. 
     */
    public String functionReplaceFirst(String str, String search, String replacement) {
        String ret;
        if (Utils.empty(str) || Utils.empty(search) || replacement == null) {
            ret = null;
        }
        else {
            ret = Utils.replaceFirst(notNullStringValue(str), search, replacement);
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("REPLACEFIRST", ret, str, search, replacement));
        }
        return ret;
    }
    
    public static String[] parametersDelSubstring() {
        return new String[]{ "Input", "BeginIndex", "EndIndex" };
    }
    
    /**
     * Removes the characters from start up to end: abcdef with 1 and 3 gives adef. A start outside
     * the string becomes 0, an end outside it becomes the length, and null indexes count as 0.
     */
    public String functionDelSubstring(String str, Integer start, Integer end){
    	String str2 = notNullStringValue(str);
    	
    	int startTemp = notNullIntValue(start);
    	if(startTemp < 0 || startTemp > str2.length())
    		startTemp = 0;
    	
    	int endTemp = notNullIntValue(end);
    	if(endTemp < 0 || endTemp > str2.length())
    		endTemp = str2.length();
    	
    	final String ret1 = str2.substring(0, startTemp);
    	final String ret2 = str2.substring(endTemp);
    	
    	String ret = nullStringValue(ret1.concat(ret2));
    	
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("DELSUBSTRING", ret, str, start, end));
    	}
    	return ret;
	}

    public static String[] parametersSubstring() {
        return new String[]{ "Input", "BeginIndex", "EndIndex" };
    }
    
    public String functionSubstring(String str, Integer start, Integer end) {
        String str2 = notNullStringValue(str);
        
        int startTemp = notNullIntValue(start);
        // A start past the end is logged and gives null.
        if (startTemp > str2.length()) {
        	if (getLog().isEnabledFor(Level.WARN)) {
        		getLog().warn(createLogEntry("SUBSTRING - exception: startIndex is greater than the input length", null));
        	}
            return nullStringValue("");
        }
        // A negative start becomes 0 and an end outside the string becomes its length: hello with
        // 1 and 3 gives el.
        if (startTemp < 0) {
            startTemp = 0;
        }
        int endTemp = notNullIntValue(end);
        if (endTemp < 0 || endTemp > str2.length()) {
        	endTemp = str2.length();
        }
        
        String ret = nullStringValue(str2.substring(startTemp, endTemp));
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("SUBSTRING", ret, str, start, end));
    	}
        return ret;
    }
    
    public String functionTrim(String str){	
		// String.trim removes leading and trailing characters up to the space character; an
		// all-space string gives null.
		String ret = nullStringValue(notNullStringValue(str).trim());
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TRIM", ret, str));
		}
		return ret;
    }
    
    public String functionReplaceWhitespace(String str) {
		// Null and empty input reach Utils.whitespace as null.
		String ret = nullStringValue(notNullStringValue(str));
		ret = Utils.whitespace(ret, WhiteSpaceEnum.REPLACE);
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("REPLACEWHITESPACE", ret, str));
		}
		return ret;
    }   
    
    public String functionCollapseWhitespace(String str) {
		String ret = nullStringValue(notNullStringValue(str));
		ret = Utils.whitespace(ret, WhiteSpaceEnum.COLLAPSE);
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("COLLAPSEWHITESPACE", ret, str));
		}
		return ret;
    }
 
    public String functionToLowerCase(String str) {
    	// Uses the JVM default locale; TOUPPERCASE below does the same.
    	String ret = nullStringValue(notNullStringValue(str).toLowerCase());
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TOLOWERCASE", ret, str));
		}
		return ret;
    }
    
    public String functionToUpperCase(String str) {
    	String ret = nullStringValue(notNullStringValue(str).toUpperCase());
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TOUPPERCASE", ret, str));
		}
		return ret;
    }
    
    public static String[] parametersWrap() {
        return new String[]{ "Input", "Columns", "WrapLongWords" };
    }
    
    /**
     * Splits the input into lines of at most the given number of characters.
     * The wrapping algorithm looks for separator characters (only space) and
     * breaks the line at the space.
     * 
     * @param str
     * @param columns the number of columns; values below one are treated as one
     * @param wrapLongWords wraps long words by breaking at the column boundary.
     * If this is not set and there is a single word which is greater than the 
     * column width then the line is broken at the next space after it.
     * @return the wrapped lines. The separator character is not reproduced in
     * the output.
     */
    public String[] functionWrap(String str, Integer columns, Boolean wrapLongWords) {
    	// With columns 5, aaa bbb ccc gives aaa, bbb, ccc. With columns 3 and long words wrapped,
    	// abcdefgh ij gives abc, def, gh, ij; without wrapping the same input gives abcdefgh and
    	// ij. An empty string gives one empty line.
    	final String strTemp = notNullStringValue(str);
    	final int columnsTemp = Math.max(notNullIntValue(columns),1);
    	final boolean wrapLongWordsTemp = notNullBooleanValue(wrapLongWords);
        int inputLineLength = strTemp.length();
        int offset = 0;
        List lines = new LinkedList();

        // The loop runs while more than columnsTemp characters remain; leading spaces of each line
        // are skipped one at a time.
        while (inputLineLength - offset > columnsTemp) {

            if (strTemp.charAt(offset) == ' ') {
                offset++;
                continue;
            }
            //Limit the search to the line length
            int spaceToWrapAt = strTemp.lastIndexOf(' ', columnsTemp + offset);

            // lastIndexOf includes position columnsTemp + offset itself, since a space there still
            // leaves a line of exactly columnsTemp characters before it.
            if (spaceToWrapAt >= offset) {
                //There was a space in the string
                lines.add(strTemp.substring(offset, spaceToWrapAt));
                offset = spaceToWrapAt + 1;

            }
            else {
                // There is a word on the line which is greater than columnsTemp, 
                // wrap this if wrapLongWords is set
                if(wrapLongWordsTemp){
                    lines.add(strTemp.substring(offset, columnsTemp + offset));
                    offset += columnsTemp;
                } else {
                    // The line will not wrap so we will wrap at next space,
                    // should normally be the same as considering the whole string
                    spaceToWrapAt = strTemp.indexOf(' ', columnsTemp + offset);

                    if (spaceToWrapAt >= 0) {
                        lines.add(strTemp.substring(offset, spaceToWrapAt));
                        offset = spaceToWrapAt + 1;

                    } else {
                        // The rest is one long word, added as the last line below
                        break;
                    }
                }
            }
        }
        // Whatever is left in line is short enough to just pass through
        lines.add(strTemp.substring(offset));

        String[] ret = (String []) lines.toArray(new String[lines.size()]);
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("WRAP", ret, str, columns, wrapLongWords));
        }
        return ret;
    }

    public static String[] parametersGetBytes() {
        return new String[]{ "Input", "CharSetName" };
    }

    /**
     * Alias for functionToBytes
     */
    public byte[] functionGetBytes(String str, String charSetName) {
    	return functionToBytes(str, charSetName);
    }
    
    public static String[] parametersToBytes() {
        return new String[]{ "Input", "CharSetName" };
    }
    
    public byte[] functionToBytes(String str, String charSetName) {
        byte ret[] = null;
        if (str != null) {
            // A null or empty charset name uses the platform default; an unknown one is logged and
            // gives null.
            if (nullStringValue(charSetName) == null) {
                ret = str.getBytes();
            }
            else {
                try {
                    ret = str.getBytes(charSetName);
                }
                catch (UnsupportedEncodingException x) {
                	if (getLog().isEnabledFor(Level.WARN)) {
                		getLog().warn(new LogEntry("TOBYTES - exception: " + x.getMessage()));                		
                	}
                }
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("TOBYTES", ret, str, charSetName));
    	}
        return ret;
    }

    public static String[] parametersFromBytes() {
        return new String[]{ "Input", "CharSetName" };
    }
    
    public String functionFromBytes(byte[] arr, String charSetName) {
        String ret = null;
        if (arr != null) {
            // Decoding follows the same charset rules as functionToBytes.
            if (nullStringValue(charSetName) == null) {
                ret = new String(arr);
            }
            else {
                try {
                    ret = new String(arr, charSetName);
                }
                catch (UnsupportedEncodingException x) {
                	if (getLog().isEnabledFor(Level.WARN)) {
                		getLog().warn(new LogEntry("FROMBYTES - exception: " + x.getMessage()));
                	}
                }
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("FROMBYTES", ret, arr, charSetName));
    	}
        return ret;
    }

    public byte[] functionSerialize(Object obj) {
        byte ret[] = null;
        // A null object serializes to an empty array, which functionDeserialize maps back to null.
        // An object that cannot be serialized raises an IOException that is logged, giving null.
        if (obj == null) {
            ret = new byte[0];
        }
        else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(obj);
                oos.close();
                ret = baos.toByteArray();

            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("SERIALIZE - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("SERIALIZE", ret, obj));
    	}
        return ret;
    }

    public Object functionDeserialize(byte[] arr) {
        Object ret = null;
        // Empty and null arrays give null; unreadable data or an unknown class is logged and also
        // gives null.
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(arr);
                ObjectInputStream ois = new ObjectInputStream(bais);
                ret = ois.readObject();
                ois.close();

            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("DESERIALIZE - exception: " + x.getMessage()));
            	}
            }
            catch (ClassNotFoundException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("DESERIALIZE - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("DESERIALIZE", ret, arr));
    	}
        return ret;
    }
    
    public Long functionCRC32(byte[] arr) {
        // -1 marks null or empty input, since a real CRC32 value is never negative.
        long l = -1;
        if (arr != null && arr.length > 0) {
            CRC32 crc = new CRC32();
            crc.update(arr);
            l = crc.getValue();
        }
        Long ret = new Long(l);
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("CRC32", ret, arr));
    	}
        return ret;
    }

    public Long functionAdler32(byte[] arr) {
        // Same -1 convention as functionCRC32; Adler-32 values are never negative either.
        long l = -1;
        if (arr != null && arr.length > 0) {
            Adler32 crc = new Adler32();
            crc.update(arr);
            l = crc.getValue();
        }
        Long ret = new Long(l);
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("ADLER32", ret, arr));
    	}
        return ret;
    }

    public static String[] parametersZip() {
        return new String[]{ "Input", "Level" };
    }
    
    /**
     * Writes the bytes as a single entry named entry; a null level keeps the stream's default, and
     * a null or empty input gives null.
     */
    public byte[] functionZip(byte[] arr, Integer level) {
        byte[] ret = null;
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zos = new ZipOutputStream(baos);
                if (level != null) {
                    // ZipOutputStream.setLevel throws IllegalArgumentException for a level outside
                    // its range.
                    zos.setLevel(level.intValue());
                }
                zos.putNextEntry(new ZipEntry("entry"));
                zos.write(arr, 0, arr.length);
                zos.closeEntry();
                // close finishes the archive, so the bytes are taken only after it.
                zos.close();
                ret = baos.toByteArray();
            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("ZIP - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("ZIP", ret, arr, level));
    	}
        return ret;
    }

    public byte[] functionUnzip(byte[] arr) {
        byte[] ret = null;
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(arr);
                ZipInputStream zis = new ZipInputStream(bais);
                // Only the first entry is read.
                zis.getNextEntry();
                final int increment = 1048576;
                
                int off = 0;
                int count;
                ret = new byte[increment];
                while (true) {
					// At end of stream the buffer is trimmed to the off bytes actually read.
					if ((count = zis.read(ret, off, ret.length - off)) == -1) {
						byte[] temp = new byte[off];
						System.arraycopy(ret, 0, temp, 0, off);
						ret = temp;
						zis.close();
						break;
					}
					// Grow the buffer once it is full
					if (off + count == ret.length) {
						byte[] temp = new byte[ret.length + increment];
						System.arraycopy(ret, 0, temp, 0, off + count);
						ret = temp;
					}
					// Growing as soon as the buffer is full keeps the requested length above zero;
					// a read of zero bytes returns 0 rather than -1, so the loop would never end.
					off += count;
				}
            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("UNZIP - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("UNZIP", ret, arr));
    	}
        return ret;
    }

    public byte[] functionGzip(byte[] arr) {
        byte[] ret = null;
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream zos = new GZIPOutputStream(baos);
                zos.write(arr, 0, arr.length);
                // close finishes the compressed stream, so the array is taken only after it.
                zos.close();
                ret = baos.toByteArray();
            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("GZIP - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("GZIP", ret, arr));
    	}
        return ret;
    }

    public byte[] functionUngzip(byte[] arr) {
        byte[] ret = null;
        if (arr != null && arr.length > 0) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(arr);
                GZIPInputStream zis = new GZIPInputStream(bais);
                final int increment = 1048576;
                int off = 0;
                int count;
                ret = new byte[increment];
                while (true) {
                    if ((count = zis.read(ret, off, ret.length - off)) == -1) {
                        byte[] temp = new byte[off];
                        System.arraycopy(ret, 0, temp, 0, off);
                        ret = temp;
                        zis.close();
                        break;
                    }
                    // Grow the buffer once it is full
                    if (off + count == ret.length) {
                        byte[] temp = new byte[ret.length + increment];
                        System.arraycopy(ret, 0, temp, 0, off + count);
                        ret = temp;
                    }
                    // Same growth and trimming rules as functionUnzip.
                    off += count;
                }
            }
            catch (IOException x) {
            	if (getLog().isEnabledFor(Level.WARN)) {
            		getLog().warn(new LogEntry("UNGZIP - exception: " + x.getMessage()));
            	}
            }
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("UNGZIP", ret, arr));
    	}
        return ret;
    }

    public String functionToBase64(byte[] arr) {
	    String ret = null;
	    // Null gives null.
	    if (arr != null) {
	        MimeBase64Encoder encoder = new MimeBase64Encoder();
	        encoder.translate(arr);
	        ret = new String(encoder.getCharArray());
	    }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("TOBASE64", ret, arr));
    	}
	    return ret;
	}
    
    public byte[] functionFromBase64(String str) {
        byte[] ret = null;
        if (str != null) {
	        MimeBase64Decoder decoder = new MimeBase64Decoder();
	        decoder.translate(str);
	        ret = decoder.getByteArray();
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("FROMBASE64", ret, str));
    	}
        return ret;
    }
    
    public String functionToHex(byte[] arr) {
        String ret = null;
        if (arr != null) {
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < arr.length; i++) {
	            // Negative bytes are shifted into 128..255 and single digits padded: byte -1 gives
	            // FF and byte 10 gives 0A after upper-casing.
	            String s = Integer.toHexString(arr[i] < 0 ? arr[i] + 256 : arr[i]);
	            if (s.length() == 1) {
	                sb.append("0");
	            }
	            sb.append(s);
	        }
	        ret = sb.toString().toUpperCase();
        }
    	if (getLog().isEnabledFor(Level.DEBUG)) {
    		getLog().debug(createLogEntry("TOHEX", ret, arr));
    	}
        return ret;
        
    }


  /**
   * Converts hexadecimal representation in a String to a byte array.
   * E.g. abc123 -> 171 193 35 (which is 10101011 11000001 00100011)
   *      415a4d -> 65 90 77 ("AZM")
   *
   * @param str
   *            the String to operate on
   * @return converted bytes
   */
  public byte[] functionFromHex(String str)
  {
    byte[] ret = null;
    if (str != null)
    {
      char[] charArr = str.toCharArray();

      if((charArr.length%2) != 0 && getLog().isEnabledFor(Level.WARN)) {
        getLog().warn(new LogEntry("FROMHEX - exception: invalid hex string (odd number of characters) "
                        +"'" + str + "'"));
      }

      // The output has half as many bytes as characters, rounded down.
      ret = new byte[charArr.length/2];

      // a trailing odd character is ignored
      for(int i = 0; i + 1 < charArr.length; i += 2) { //cookie-cutter every two chars as a new string
        byte b = 0;

        try {
          // Each pair is parsed in base 16 and narrowed to a byte, so ff gives -1; a pair that
          // does not parse is logged and left as 0.
          b = (byte)Short.parseShort(new String(charArr, i, 2), 16);
        }
        catch (Exception x) {
          if(getLog().isEnabledFor(Level.WARN)) {
            getLog().warn(new LogEntry("FROMHEX - exception: "+x.getMessage()));
          }
        }

        ret[i/2] = b;
      }
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("FROMHEX", ret, str));
    }
    return ret;
  }

  /**
   * Converts a String to a Clob.
   *
   * @param str
   *            the String to use
   * @return resulting Clob
   */
  public Clob functionToClob(String str)
  {
    Clob ret = null;

    if(str != null) {
      // An empty string still gives a Clob, while functionToBlob turns an empty array into null.
      ret = new SQLClob(str);
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("TOCLOB", ret, str));
    }

    return ret;
  }

/**
   * Converts a Clob to a String.
   *
   * @param clob
   *            the Clob to use
   * @return resulting String
   */
  public String functionFromClob(Clob clob)
  {
    String ret = null;

    if (clob != null)
    {
      try {
        // JDBC positions start at 1, so this reads the whole value; the length is cast to int.
        ret = clob.getSubString(1, (int)clob.length());
      }
      catch (SQLException x) {
        if(getLog().isEnabledFor(Level.WARN)) {
          getLog().warn(new LogEntry("FROMCLOB - exception: "+x.getMessage()));
        }
      }
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("FROMCLOB", ret, clob));
    }

    return ret;
  }

  /**
   * Converts a byte[] to a Blob.
   *
   * @param bytes
   *            the byte[] to use
   * @return resulting Blob
   */
  public Blob functionToBlob(byte[] bytes)
  {
    Blob ret = null;

    // Null and empty arrays give null.
    if (bytes != null && bytes.length>0)
    {
      ret = new SQLBlob(bytes);
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("TOBLOB", ret, bytes));
    }
    return ret;
  }

 /**
   * Converts a Blob to a byte[].
   *
   * @param blob
   *            the Blob to use
   * @return resulting byte[]
   */
  public byte[] functionFromBlob(Blob blob)
  {
    byte[] ret = null;

    if (blob != null)
    {
      try
      {
        // Reads from JDBC position 1 to the end; an SQLException is logged and gives null.
        ret = blob.getBytes(1, (int)blob.length());
      }
      catch (SQLException x) {
        if(getLog().isEnabledFor(Level.WARN)) {
          getLog().warn(new LogEntry("FROMBLOB - exception: "+x.getMessage()));
        }
      }
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("FROMBLOB", ret, blob));
    }
    return ret;
  }

  /**
   * Return a new instance of the numerical object with the larger precision, with the specified value.
   */
  protected Number newNumber(Class class1, Class class2, double value)
  {
    // Picks the result class from two input classes in the order BigDecimal, Double, Float,
    // BigInteger, Long, Integer, Short, Byte, so Integer and Double give Double and Long and Float
    // give Float. Null or other classes on both sides give null. BigDecimal is built from the
    // double's decimal string, so 0.1 stays 0.1.
    Number ret = null;

    // we need to determine what result is from the inputs
    if (class1==BigDecimal.class || class2==BigDecimal.class)
    {
      ret = new BigDecimal(String.valueOf(value));
    }
    else if (class1==Double.class || class2==Double.class)
    {
      ret = new Double(value);
    }
    else if (class1==Float.class || class2==Float.class)
    {
      ret = new Float(value);
    }
    else if (class1==BigInteger.class || class2==BigInteger.class)
    {
      ret = BigInteger.valueOf((long)value);
    }
    else if (class1==Long.class || class2==Long.class)
    {
      ret = new Long((long)value);
    }
    else if (class1==Integer.class || class2==Integer.class)
    {
      ret = new Integer((int)value);
    }
    else if (class1==Short.class || class2==Short.class)
    {
      ret = new Short((short)value);
    }
    else if (class1==Byte.class || class2==Byte.class)
    {
      ret = new Byte((byte)value);
    }
    // A warning is logged whenever narrowing changed the value, for example 3.5 stored in an
    // Integer as 3.
    if (ret!=null && ret.doubleValue()!=value && getLog().isEnabledFor(Level.WARN)) {
      getLog().warn(new LogEntry("MATH FUNCTION: Precision Loss. Output value should be "+
            this.notNullStringValue(String.valueOf(value))+" instead of " +
            this.notNullStringValue(String.valueOf(ret.doubleValue()))+
            ". Possible solution: use CAST function on the inputs."));
    }
    return ret;
  }

  /**
   * Returns the value as an instance of exactly the given typeClass, or null if typeClass
   * is not a supported numeric type.
   */
  protected Number newNumber(Class typeClass, Number value) {
    // BigDecimal targets take Float and Double values through their string form, so Double 0.1
    // becomes exactly 0.1; Float to Double also goes through the string, so 0.1f becomes 0.1
    // rather than 0.10000000149011612. BigInteger from BigDecimal drops the fraction, and the
    // other targets use Number's narrowing methods; unsupported targets give null.
    Number ret = null;

    if (typeClass == BigDecimal.class) {
      if (value instanceof BigDecimal) {
        ret = value;
      } else if (value instanceof BigInteger) {
        ret = new BigDecimal((BigInteger) value);
      } else if (value instanceof Long || value instanceof Integer || value instanceof Short
          || value instanceof Byte) {
        ret = BigDecimal.valueOf(value.longValue());
      } else {
        ret = new BigDecimal(value.toString());
      }
    } else if (typeClass == BigInteger.class) {
      if (value instanceof BigDecimal) {
        ret = ( (BigDecimal) value).toBigInteger();
      } else if (value instanceof BigInteger) {
        ret = value;
      } else {
        ret = BigInteger.valueOf(value.longValue());
      }
    } else if (typeClass == Double.class){
      if (value instanceof Float) {
        ret = new Double(value.toString());
      }else {
        ret = new Double(value.doubleValue());
      } 
    } else if (typeClass== Float.class) {
      ret = new Float(value.floatValue());
    }else if (typeClass == Long.class) {
      ret = new Long(value.longValue());
    } else if (typeClass==Integer.class) {
      ret = new Integer(value.intValue());
    } else if (typeClass==Short.class) {
      ret = new Short(value.shortValue());
    } else if (typeClass==Byte.class) {
      ret = new Byte(value.byteValue());
    }

    return ret;
  }

  /**
   * Turns a value into a List for the list functions: a List is used as is, an Object[] becomes a
   * fixed-size view, a scalar a one-item immutable list, and null an immutable empty list. The
   * functions copy before changing anything, as these lists cannot grow.
   */
  private List listValue(Object o) {
    List ret = null;

    if (o instanceof List) {
      ret = (List) o;
    }
    else if (o instanceof Object[]) {
      ret = Arrays.asList( (Object[]) o);
    }
    else if (o != null) {
      ret = Collections.singletonList(o);
    }
    else {
      ret = Collections.EMPTY_LIST;
    }
    return ret;
  }

  private String notNullStringValue(String str)
  {
    // Null becomes the empty string so string operations need no null checks.
    return str==null ? "" : str;
  }

  private String nullStringValue(String str)
  {
    // Null and empty strings both become null, so string functions report no value as null.
    return (str==null || str.length()==0) ? null : str;
  }

  private boolean notNullBooleanValue(Boolean b)
  {
    // Null counts as false.
    return (b==null) ? false : b.booleanValue();
  }

  private int notNullIntValue(Number num)
  {
    // Null counts as 0, here and in notNullLongValue.
    return num==null ? 0 : num.intValue();
  }

  private long notNullLongValue(Number num)
  {
    return num==null ? 0 : num.longValue();
  }

  private double notNullDoubleValue(Number num)
  {
    // Floats are read through their string form, so 0.1f becomes 0.1 rather than
    // 0.10000000149011612; null counts as 0.
    double doubleNum = 0;
    
    if(null == num){
      doubleNum = 0;
    }else if (num instanceof Float) {
      doubleNum = Double.parseDouble(num.toString());
    }else {
      doubleNum = num.doubleValue();
    }
    return doubleNum;

  }

  private List notNullList(List list)
  {
    // Null becomes the shared immutable empty list, which callers only read.
    return list==null ? Collections.EMPTY_LIST : list;
  }

  protected List nullList(List list)
  {
    // Null and empty lists both become null, so list functions report no result as null.
    return (list==null || list.size()==0) ? null : list;
  }

  private Class notNullClass(Object data)
  {
    // A null value gives a null class, which newNumber passes over when picking the result class.
    return data==null ? null : data.getClass();
  }

  /**
   * True when obj, or any item of it, is Boolean true. Object[] inputs are viewed as lists,
   * boolean[] inputs are scanned directly, and any other type gives false.
   */
  protected boolean booleanOrValue(Object obj)
  {
    // cater for legacy arrays
    if (obj instanceof Object[])
    {
      obj = Arrays.asList((Object[])obj);
    }
    if (obj==null)
    {
      return false;
    }
    else if (obj instanceof Boolean)
    {
      return ((Boolean)obj).booleanValue();
    }
    else if (obj instanceof boolean[])
    {
      boolean[] arr = (boolean[])obj;
      for(int i=0;i < arr.length;i++)
      {
        if (arr[i]) return true;
      }
      return false;
    }
    else if (obj instanceof List)
    {
      List list = (List)obj;
      for(int i=0, size=list.size();i < size;i++)
      {
        // Null items are skipped; a non-Boolean item throws ClassCastException.
        if (list.get(i)!=null && ((Boolean)list.get(i)).booleanValue()) return true;
      }
      return false;
    }
    else
    {
      return false;
    }
  }

  /**
   * Debug messages take the form NAME(param1, param2) : result, so ADD of 1 and 2 logs ADD(1, 2) :
   * 3; the wider overloads below only add more parameters.
   */
  protected LogEntry createLogEntry(String function, Object returnValue)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("()");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected LogEntry createLogEntry(String function, Object returnValue, Object param1)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("(");
    appendObject(message, param1);
    message.append(")");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected LogEntry createLogEntry(String function, Object returnValue, Object param1, Object param2)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("(");
    appendObject(message, param1);
    message.append(", ");
    appendObject(message, param2);
    message.append(")");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected LogEntry createLogEntry(String function, Object returnValue, Object param1, Object param2, Object param3)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("(");
    appendObject(message, param1);
    message.append(", ");
    appendObject(message, param2);
    message.append(", ");
    appendObject(message, param3);
    message.append(")");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected LogEntry createLogEntry(String function, Object returnValue, Object param1, Object param2, Object param3, Object param4)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("(");
    appendObject(message, param1);
    message.append(", ");
    appendObject(message, param2);
    message.append(", ");
    appendObject(message, param3);
    message.append(", ");
    appendObject(message, param4);
    message.append(")");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected void appendReturnObject(StringBuffer sb, Object obj)
  {
    // Passing NULL_OBJECT as the result leaves out the result part entirely, while a real null
    // prints null.
    if (obj!=NULL_OBJECT)
    {
      sb.append(" : ");
      appendObject(sb, obj);
    }
  }

  /**
   * Formats one value for a log message: lists and arrays recursively inside braces, so a list of
   * the string a and 1 prints {"a", 1}; complex objects as their qualified name; dates with a
   * fixed pattern in the JVM default zone; strings in quotes; byte arrays as their length only;
   * and NULL_OBJECT as nothing.
   */
  protected void appendObject(StringBuffer sb,  Object obj)
  {
    if (obj==null) sb.append("null");
    else if (obj==NULL_OBJECT) sb.append("");
    else if (obj instanceof List || obj instanceof Object[])
    {
      List list = (obj instanceof List) ? (List) obj : Arrays.asList((Object[]) obj);
      sb.append("{");
      boolean notFirst=false;
      for(Iterator i=list.iterator();i.hasNext();)
      {
        if (notFirst) sb.append(", ");
        appendObject(sb, i.next());
        notFirst=true;
      }
      sb.append("}");
    }
    else if (obj instanceof ComplexDataObject)
    {
      sb.append(((ComplexDataObject)obj).getQualifiedName());
    }
    else if (obj instanceof java.util.Date)
    {
      sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)obj));
    }
    else if (obj instanceof String)
    {
      sb.append("\"").append(obj.toString()).append("\"");
    }
    else if (obj instanceof byte[])
    {
      sb.append("[").append(((byte[])obj).length).append(" bytes]");
    }
    else
    {
      sb.append(obj.toString());
    }
  }

    /**
     * True if any element is not null; an empty array gives false.
     */
    private static boolean hasNotNull(Object[] data) {
	boolean notNullFound = false;
	for(int i = 0 ; i < data.length && !notNullFound; i ++ ){
	    if ( data[i] != null ){ 
		notNullFound = true;
	    }
	}
	return notNullFound;
    }


    // helper class to parse/decompose paths of the form "elem1/elem2[2]/@attr3"
    static class PathParser {

        /**
         * Segment types returned by the parse methods and matched by the case labels 0, 1 and 2 in
         * resolveImpl.
         */
        static final int ELEMENT = 0;
        static final int ATTRIBUTE = 1;
        static final int MIXED_CONTENT = 2;

        /**
         * Parser states: each says which text range the ordinary characters that follow will
         * extend.
         */
        private static final int NAME = 0;
        private static final int INDEX = 1;
        private static final int MIXED_INDEX = 2;
        private static final int ID_REF_NAME = 3;
        private static final int SUBSTITUTION = 4;
        private static final int DERIVATION = 5;

        /**
         * Path being parsed; for an absolute path resolveImpl passes it without the leading slash.
         */
        private String path;

        /**
         * Index where the next segment starts; it equals the path length once every segment has
         * been read.
         */
        private int pos;

        /**
         * Each Begin and End pair below marks a half-open range of path for the current segment; a
         * Begin of -1 means that part is absent.
         */
        private int mixedIndexBegin;
        private int mixedIndexEnd;

        private int nameBegin;
        private int nameEnd;

        private int indexBegin;
        private int indexEnd;

        private int idRefNameBegin;
        private int idRefNameEnd;

        private int derivationNameBegin;
        private int derivationNameEnd;
        private int derivationUriBegin;
        private int derivationUriEnd;

        private int substitutionNameBegin;
        private int substitutionNameEnd;
        private int substitutionUriBegin;
        private int substitutionUriEnd;

        PathParser(String path) {
            this.path = path;
        }

        /**
         * True while characters remain after the segments already read.
         */
        boolean hasMoreNodes() {
            return pos < path.length();
        }

        /**
         * Takes the whole path as one element name: with state fixed at NAME the name spans 0 to
         * the path length, every qualifier is marked absent, and pos moves to the end so
         * hasMoreNodes turns false.
         */
        int nextNodeTypeFast() {
            int state = NAME;
            int nodeType = ELEMENT;

            mixedIndexBegin = -1;
            indexBegin = -1;

            substitutionUriBegin = -1;
            substitutionNameBegin = -1;

            derivationUriBegin = -1;
            derivationNameBegin = -1;

            idRefNameBegin = -1;

            final int len = path.length();
            int pos = len;

            nameBegin = 0;

            switch (state) {
                case NAME:
                nameEnd = pos;
                break;
                case INDEX:
                indexEnd = pos;
                break;
                case MIXED_INDEX:
                mixedIndexEnd = pos;
                break;
                case ID_REF_NAME:
                idRefNameEnd = pos;
                break;
                case SUBSTITUTION:
                substitutionNameEnd = pos;
                break;
                case DERIVATION:
                derivationNameEnd = pos;
                break;
            }

            this.pos = len;
            return nodeType;
        }

        int nextNodeType() {
            int state = NAME;
            int nodeType = ELEMENT;

            mixedIndexBegin = -1;
            indexBegin = -1;

            substitutionUriBegin = -1;
            substitutionNameBegin = -1;

            derivationUriBegin = -1;
            derivationNameBegin = -1;

            idRefNameBegin = -1;

            final int len = path.length();
            int pos = this.pos;
            // The name starts empty at the segment start, so a segment with no name characters,
            // such as #3, has an empty name.
            nameEnd = pos;

            nameBegin = pos;

            lo:
            while (pos < len) {
                switch (path.charAt(pos++)) {
                    case '/':
                    break lo;

                    case '[':
                    state = INDEX;
                    indexEnd = pos;
                    indexBegin = pos;
                    break;

                    case '#':
                    // # makes the segment mixed content and reads the digits after it as the slot
                    // index.
                    nodeType = MIXED_CONTENT;
                    state = MIXED_INDEX;
                    mixedIndexEnd = pos;
                    mixedIndexBegin = pos;
                    break;

                    // ^ starts the idref type name: ref^T names element ref and idref type T.
                    case '^':
                    state = ID_REF_NAME;
                    idRefNameEnd = pos;
                    idRefNameBegin = pos;
                    break;

                    // ! starts a substitution name; a later | turns what was read so far into its
                    // uri and starts the name again, so a!ns|b gives name a, uri ns and
                    // substitution name b.
                    case '!':
                    state = SUBSTITUTION;
                    substitutionNameEnd = pos;
                    substitutionNameBegin = pos;
                    break;

                    // In any state other than SUBSTITUTION a | is taken as the derivation
                    // separator, moving the derivation name read so far into its uri.
                    case '|':
                    if (state == SUBSTITUTION) {
                        substitutionUriBegin = substitutionNameBegin;
                        substitutionUriEnd = substitutionNameEnd;
                        substitutionNameEnd = pos;
                        substitutionNameBegin = pos;
                        break;
                    } else {
                        derivationUriBegin = derivationNameBegin;
                        derivationUriEnd = derivationNameEnd;
                        derivationNameEnd = pos;
                        derivationNameBegin = pos;
                        break;
                    }

                    // ~ starts a derivation type name, which locateElement uses to keep only
                    // values of that type.
                    case '~':
                    state = DERIVATION;
                    derivationNameEnd = pos;
                    derivationNameBegin = pos;
                    break;

                    // @ makes the segment an attribute and restarts the name after it, so
                    // characters before the @ are not part of the name.
                    case '@':
                    nodeType = ATTRIBUTE;

                    nameEnd = pos;
                    nameBegin = pos;
                    break;

                    // Closing brackets are skipped; the index range already ended at the last
                    // digit.
                    case ']':
                    break;

                    default:
                    switch (state) {
                        case NAME:
                        nameEnd = pos;
                        break;
                        case INDEX:
                        indexEnd = pos;
                        break;
                        case MIXED_INDEX:
                        mixedIndexEnd = pos;
                        break;
                        case ID_REF_NAME:
                        idRefNameEnd = pos;
                        break;
                        case SUBSTITUTION:
                        substitutionNameEnd = pos;
                        break;
                        case DERIVATION:
                        derivationNameEnd = pos;
                        break;
                    }
                }
            }

            this.pos = pos;
            return nodeType;
        }

        /**
         * Both parse methods set nameBegin, so after a call this gives a string, possibly empty.
         */
        String getName() {
            return nameBegin != -1 ? path.substring(nameBegin, nameEnd) : null;
        }

        String getIdRefName() {
            return idRefNameBegin != -1 ? path.substring(idRefNameBegin, idRefNameEnd) : null;
        }

        String getDerivationName() {
            return derivationNameBegin != -1 ? path.substring(derivationNameBegin, derivationNameEnd) : null;
        }

        /**
         * A slash would end the segment in nextNodeType, so uris are written with an escape that
         * this regular-expression replacement turns back into a slash; getSubstitutionUri does the
         * same.
         */
        String getDerivationUri() {
            return derivationUriBegin != -1 ? path.substring(derivationUriBegin, derivationUriEnd)
                .replaceAll("\\\\\\\\", "/") : null;
        }

        String getSubstitutionName() {
            return substitutionNameBegin != -1 ? path.substring(substitutionNameBegin, substitutionNameEnd) : null;
        }

        String getSubstitutionUri() {
            return substitutionUriBegin != -1 ? path.substring(substitutionUriBegin, substitutionUriEnd)
                .replaceAll("\\\\\\\\", "/") : null;
        }

        /**
         * Without [n] the index is -1, meaning every occurrence; the digits are parsed with
         * Integer.parseInt, so non-numeric or empty brackets throw NumberFormatException.
         */
        int getIndex() {
            return indexBegin != -1 ? Integer.parseInt(path.substring(indexBegin, indexEnd)) : -1;
        }

        int getMixedIndex() {
            return mixedIndexBegin != -1 ? Integer.parseInt(path.substring(mixedIndexBegin, mixedIndexEnd)) : -1;
        }
    }

    /**
     * Resolves one element name without path parsing: the name is used literally, so no index or
     * qualifier is read from it. An empty name returns obj; a ComplexDataObject, or each element
     * of an array or Collection, contributes its occurrences; other input gives null.
     */
    protected Object resolveElement(Object obj, String name, boolean init) {
        if (name.length() == 0)
            return obj;
        LinkedList nodes = new LinkedList();
        if (obj instanceof ComplexDataObject) {
            ComplexDataObject cdo = (ComplexDataObject)obj;
            resolveElementImpl(cdo, name, init, nodes);
        } else if (obj instanceof Object[]) {
            Object[] objArr = (Object[])obj;
            for (int i = 0, n = objArr.length; i < n; ++i) {
                ComplexDataObject cdo = (ComplexDataObject)objArr[i];
                resolveElementImpl(cdo, name, init, nodes);
            }
        } else if (obj instanceof Collection) {
            Iterator iter = ((Collection)obj).iterator();
            while (iter.hasNext()) {
                ComplexDataObject cdo = (ComplexDataObject)iter.next();
                resolveElementImpl(cdo, name, init, nodes);
            }
        }
        return resolveResult(nodes);
    }

    // handle code of element access by name string (e.g. "elem[1]")
    private void resolveElementImpl(ComplexDataObject cdo, String name, boolean init, LinkedList nodes) {
        // With init a new element is created from the declaration and appended, and only that new
        // element is returned; otherwise every non-null occurrence is returned in order.
        int i = cdo.getElementCount(name);
        if (init) {
            Element element = cdo.getElementDecl(name);
            Object object = element.createObject();
            cdo.addElement(name, object);
            ++i;
            nodes.add(object);
        } else {
            for (int j = 0; j < i; ++j) {
                Object o = cdo.getElement(name, j);
                if (o != null) {
                    nodes.add(o);
                }
            }
        }
    }

    /**
     * Attribute counterpart of resolveElement(Object, String, boolean); the name must start with
     * @, and the same input types are accepted.
     */
    protected Object resolveAttribute(Object obj, String name, boolean init) {
        if (name.length() == 0)
            return obj;
        LinkedList nodes = new LinkedList();
        if (obj instanceof ComplexDataObject) {
            ComplexDataObject cdo = (ComplexDataObject)obj;
            resolveAttributeImpl(cdo, name, init, nodes);
        } else if (obj instanceof Object[]) {
            Object[] objArr = (Object[])obj;
            for (int i = 0, n = objArr.length; i < n; ++i) {
                ComplexDataObject cdo = (ComplexDataObject)objArr[i];
                resolveAttributeImpl(cdo, name, init, nodes);
            }
        } else if (obj instanceof Collection) {
            Iterator iter = ((Collection)obj).iterator();
            while (iter.hasNext()) {
                ComplexDataObject cdo = (ComplexDataObject)iter.next();
                resolveAttributeImpl(cdo, name, init, nodes);
            }
        }
        return resolveResult(nodes);
    }

    // handle code of attribute access by name string (e.g. "@attr")
    private void resolveAttributeImpl(ComplexDataObject cdo, String name, boolean init, LinkedList nodes) {
        // The first character is dropped whatever it is. Unlike resolveAttribute on a node, init
        // here replaces an existing value with a newly created one.
        name = name.substring(1); // skip '@'
        if (init) {
            Attribute attribute = cdo.getAttrDecl(name);
            Object obj = attribute.createObject();
            cdo.setAttr(name, obj);
        }
        if (cdo.isAttrPresent(name)) {
            Object o = cdo.getAttr(name);
            if (o != null) {
                nodes.add(o);
            }
        }
    }
}
