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

/**
 * Map -- abstract class for deriving new dataobjects from old
 */
public abstract class Map {

	static final Object NULL_OBJECT = new Object();

	protected static final Calendar CALENDAR = new GregorianCalendar();
	protected static final TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone("GMT");

	private Set maps;

	private Logger log;
	private HashMap properties;

	/**
	 * Created lazily, per concrete class, unless set explicitly.
	 */
	public Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(this.getClass());
		}
		return log;
	}

	public void setLog(Logger log) {
		this.log = log;
		if (maps != null) {
			Iterator it = maps.iterator();
			while (it.hasNext())
				((Map)it.next()).setLog(log);
		}
	}

	/**
	 * Never returns null, so register always passes children a real map.
	 */
	public HashMap getProperties() {
		if (properties == null)
			properties = new HashMap();
		return properties;
	}

	public void setProperties(HashMap properties) {
		this.properties = properties;
		if (maps != null) {
			Iterator it = maps.iterator();
			while (it.hasNext())
				((Map)it.next()).setProperties(properties);
		}
	}

	protected Map() {
	}

	/**
	 * The child shares this map's logger and the same properties instance. Later setLog or
	 * setProperties calls reach it recursively.
	 */
	protected void register(Map m) {
		if (maps == null) {
			maps = new HashSet();
		}
		maps.add(m);
		m.setLog(getLog());
		m.setProperties(getProperties());
	}

	protected Set getMaps() {
		return maps;
	}

	/**
	 * A new SimpleDateFormat is built per call and uses the default time zone. A ParseException is
	 * rethrown unchecked with the same message.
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
	 * Yields its single object exactly once per reset, even when that object is null.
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

	private interface ResettableIterator extends Iterator {

		void reset();
	}

	protected Object resolve(Object obj, String path, boolean init) {
		return resolve(obj, path, init, false);
	}

	protected Object resolve(Object obj, String path, boolean init, boolean simple) {
		if (path == null || path.length() == 0)
			return obj;
		if (obj instanceof ComplexDataObject) {
			return resolveResult(resolveImpl(path, init, (ComplexDataObject)obj, simple));
		}
		// Every member must be a ComplexDataObject, or the cast fails. An empty collection or
		// array leaves l null, so the result is null.
		if (obj instanceof Collection) {
			LinkedList l = null;
			for (Iterator it = ((Collection)obj).iterator(); it.hasNext(); ) {
				ComplexDataObject cdo = (ComplexDataObject)it.next();
				if (l == null) {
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
	 * Collapses a result list. Null or empty gives null, one item gives that item, and more than
	 * one gives the list.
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

	private LinkedList resolveImpl(String path, boolean init, ComplexDataObject root, boolean simple) {

		// A leading '/' makes the path absolute: resolution starts at the tree root instead of the
		// given node.
		if (Utils.startsWith(path, '/')) {
			root = root.getRoot();
			path = path.substring(1);
		}

		Iterator it = new ObjectResettableIterator(root);

		LinkedList nodes = new LinkedList();
		PathParser pp = new PathParser(path);

		while (true) {
			String name, idrefName;
			// Each pass of this loop resolves one path step against every node from the previous
			// step, and the matches become the inputs of the next step. For "a/b", all "a"
			// children are found first, then the "b" children of each of them.
			dispatch:
			switch (simple ? pp.nextNodeTypeFast() : pp.nextNodeType()) {
				case 1: // attribute reference

					name = pp.getName();
					idrefName = pp.getIdRefName();

					while (it.hasNext()) {
						ComplexDataObject node = (ComplexDataObject)it.next();
						Attribute a = node.getAttrDecl(name);
						// A wildcard attribute declaration is resolved against the first attribute
						// on the node that its type does not declare. Leaving via dispatch ends
						// this step there, so any further input nodes are not visited.
						if (a instanceof AnyAttribute) {
							ComplexDataType type = node.getType();
							int attrDeclCount = node.getAttrDeclCount();
							for (int i = 0; i < attrDeclCount; i++) {
								Attribute aTemp = node.getAttrDecl(i);
								String tempName = aTemp.getName();
								if (!type.containsAttrDecl(tempName)) {
									resolveAttribute(node, tempName, aTemp, nodes, idrefName, init);
									break dispatch;
								}
							}
						}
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
					int index = pp.getIndex();

					while (it.hasNext()) {

						ComplexDataObject node = (ComplexDataObject)it.next();
						Element e = node.getElementDecl(name);
						if (null != substitutionName) {
							e = e.getSubstitution(substitutionName, substitutionUri);
						}
						// A wildcard declaration, or a substitution name with no matching
						// substitution, falls back to scanning the elements that the node's type
						// does not declare. With a substitution name, the step stops as soon as
						// one match is found.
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
						resolveElement(node, name, e, nodes, index, idrefName, derivationName, derivationUri, substitutionName, substitutionUri, init);
					}
					break;
				case 2: // mixed content reference
					int mixedIndex = pp.getMixedIndex();
					while (it.hasNext()) {
						ComplexDataObject node = (ComplexDataObject)it.next();
						// With init, an empty string is stored in the missing mixed-content slot
						// so that the check below returns it.
						if (init && node.getMixedContent(mixedIndex) == null) {
							node.setMixedContent("", mixedIndex);
						}
						if (node.getMixedContentCount() > mixedIndex && (node.getMixedContent(mixedIndex) != null)) {
							nodes.add(node.getMixedContent(mixedIndex));
						}
					}
					break;
			}

			// An empty result at any step ends resolution at once with an empty list, because
			// later steps have nothing to search.
			if (!pp.hasMoreNodes()) {
				return nodes;
			}

			int size = nodes.size();
			if (size == 0) {
				return nodes;
			} else if (size == 1) {
				it = new ObjectResettableIterator(nodes.getFirst());
			} else {
				it = nodes.iterator();
			}
			nodes = new LinkedList();
		}
	}

	protected void resolveElement(ComplexDataObject node, String name, Element e, List nodes, int index, String idrefName, String derivationName, String derivationUri, String substitutionName, String substitutionUri, boolean init) {

		// -1 means "not counted yet". With init it ends up as the count after the new element is
		// added, which is one past the last valid index.
		int elementCount = -1;
		if (init) {
			elementCount = node.getElementCount(name);
			Math.max(index, 0);
			node.addElement(name, e.createObject(derivationName, derivationUri));
			elementCount++;
		}
		// An index of -1 selects every occurrence of the element. Any other index selects a single
		// occurrence.
		if (index == -1) {
			if (elementCount < 0) {
				elementCount = node.getElementCount(name);
			}
			for (int j = 0; j < elementCount; j++) {
				// For a wildcard declaration a null name is passed, which skips the name check in
				// locateElement.
				Object o = locateElement(node, name, (e instanceof Any) ? null : name, idrefName, derivationName, derivationUri, substitutionName, substitutionUri, j);
				if (o != null) {
					nodes.add(o);
				}
			}
		} else {
			// With init, the index passed is the count after the add. When getElement rejects it,
			// locateElement falls back to index - 1, which is the element just added.
			Object o = locateElement(node, name, (e instanceof Any) ? null : name, idrefName, derivationName, derivationUri, substitutionName, substitutionUri, !init ? index : elementCount);
			if (o != null) {
				nodes.add(o);
			}
		}
	}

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

	private Object locateElement(ComplexDataObject node, String name, String nameFinal, String idrefName, String derivationName, String derivationUri, String substitutionName, String substitutionUri, int index) {
		Object value;
		try {
			value = node.getElement(name, index);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Out-of-range fallback. With 3 elements, index 3 yields element 2, and index 7 also
			// yields element 2, the last one.
			if (index - 1 < node.getElementCount(name)) {
				value = node.getElement(name, index - 1); // get the previous (and therefore the last element)
			} else {
				value = node.getElement(name, node.getElementCount(name) - 1); // get the last element
			}
		}
		// check the name of the returned value
		if (nameFinal != null) {
			if (value instanceof ComplexDataObject) {
				// A value whose name differs is still accepted if its defining declaration's
				// original name equals the substitution name.
				if (!((ComplexDataObject)value).getName().equals(substitutionName != null ? substitutionName : nameFinal)) {
					if (!((ComplexDataObject)value).getDefiningDecl().getOriginalName().equals(substitutionName)) {
						return null;
					}
				}
			}
		}
		if (derivationName == null && idrefName == null)
			return value;
		else {
			if (derivationName != null) {
				if (value instanceof ComplexDataObject) {
					DataType t = node.getElementDecl(name).getType();
					ComplexDataType t1 = ((ComplexDataObject)value).getType();
					// The value matches if its type has the derivation name, no URI is given, and
					// its namespace equals the declared type's. It also matches if an empty URI is
					// given and the type has no namespace, or if a non-empty URI is given and
					// equals the type's namespace.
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
				// The value's text is taken as an ID. The node with that ID is returned only when
				// its type name equals idrefName. Otherwise the result is null.
				ComplexDataObject idNode = Utils.locateIdNode(node.getRoot(), value.toString());
				if (idNode != null && idNode.getType().getName().equals(idrefName)) {
					return idNode;
				}
			}
		}
		return null;
	}

	private Object locateAttribute(ComplexDataObject node, String name, String idrefName) {
		Object value = node.getAttr(name);
		if (idrefName == null)
			return value;
		// Same ID lookup as for elements: value.toString() is the ID, and the node is returned
		// only if its type name matches.
		ComplexDataObject idNode = Utils.locateIdNode(node.getRoot(), value.toString());
		if (idNode != null && idNode.getType().getName().equals(idrefName))
			return idNode;
		return null;
	}

	/**
	 * Unwraps simple content from a complex object that allows content and has some, and unwraps a
	 * one-element array. Anything else is returned unchanged.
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

	public abstract class Function {

		private String name;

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

		Iterator iterator(Object arg) {
			if (arg instanceof Collection)
				return ((Collection)arg).iterator();
			else if (arg instanceof Object[])
				return new ObjectArrayResettableIterator((Object[])arg);
			else
				return new ObjectResettableIterator(arg);
		}

		ResettableIterator resettableIterator(Object arg) {
			if (arg instanceof Collection)
				return new CollectionResettableIterator((Collection)arg);
			else if (arg instanceof Object[])
				return new ObjectArrayResettableIterator((Object[])arg);
			else
				return new ObjectResettableIterator(arg);
		}

		/**
		 * Combines partial results. Nulls are dropped and lists are flattened one level.
		 * result("a", "b") gives [a, b], and result([a], [b, c]) gives [a, b, c]. A List passed as
		 * ret is modified in place.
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

		public Object f(Object arg1) {
			// A null argument short-circuits to null, except for functions whose name contains
			// "EXISTS", which must see the null.
			if (arg1 == null && !name.contains("EXISTS"))
				return null;
			if (arg1 instanceof Collection || (arg1 instanceof Object[])) {
				Object ret = null;
				for (Iterator it1 = iterator(arg1); it1.hasNext(); ) {
					Object arg1Value = value(it1.next());
					ret = result(ret, calc(arg1Value));
				}
				// An empty input still calls calc once with null, so functions can return a value
				// for "no items".
				if (( arg1 instanceof Collection) && ((Collection)arg1).size() == 0 ||
						(arg1 instanceof Object[]) && ((Object[])arg1).length == 0) {
					ret = result(ret, calc(null));
				}
				return ret;
			}
			return calc(
					value(arg1)
			);
		}

		/**
		 * With any collection or array argument, calc runs over the cross product of all
		 * arguments. Two items against three gives six calls. An empty argument gives no calls and
		 * a null result.
		 */
		public Object f(Object arg1, Object arg2) {
			if ((arg1 instanceof Collection) || (arg1 instanceof Object[]) ||
					(arg2 instanceof Collection) || (arg2 instanceof Object[])) {
				Object ret = null;
				// The outer argument is traversed only once, so a plain iterator is enough. Inner
				// arguments must be reset after each outer item.
				for (Iterator it1 = iterator(arg1), it2 = resettableIterator(arg2); it1.hasNext(); ) {
					Object arg1Value = value(it1.next());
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
	 * These functions receive each argument whole, after value() unwrapping, rather than once per
	 * item.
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

}
