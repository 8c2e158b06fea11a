package biz.c24.io.api.transform;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPath;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.saxon.SimpleDocumentNode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Base for list, lookup and XPath helpers used by mappings. Each helper builds its debug log entry
 * only when DEBUG is enabled, so the entry costs nothing otherwise.
 */
public abstract class Map
{
	/** Call a filter on this input.
	 *	@param filter filter to use
	 * 	@param inArr an array of objects to pass to the filter
	 * 	@param in the object to run the filter on
	 * 	@return filtered value */
	@SuppressWarnings({"unchecked","deprecation"})
	protected Object filter(Filter filter, Object[] inArr, Object in) throws ValidationException
	{
		Object ret = null;
		// Arrays are treated as lists so each element is filtered on its own.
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
				// ComplexDataObject elements go to the complex overload and everything else to the
				// Object one. A list result is flattened and a null result dropped, so if a yields
				// [x, y] and b yields null, [a, b] gives [x, y].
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
				// Every list element is cast to ComplexDataObject, so a list passed here must hold
				// only complex objects.
				Object o = filter.stop((ComplexDataObject)it.next(), inArr);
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
				// Keys are looked up by value(obj), not by the element itself. Elements with no
				// mapping are dropped.
				o = map.get(value(obj));
				if (o != null)
					retList.add(o);
			}
			ret = nullList(retList);
		}
		else
		{
			// A null input that is not a list never reaches the map.
			if (in != null)
				ret = map.get(value(in));
		}
		// When nothing is found, a non-empty def is returned and a null def gives null. An
		// empty-string def gives back the input itself, so looking up "B" in {"A"->"x"} with def
		// "" returns "B".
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

		List lTemp = notNullList(l);
		java.util.List ret = new LinkedList();

		int i = 0;
		Object obj;
		Iterator it = lTemp.iterator();
		while (it.hasNext())
		{
			obj = it.next();
			// i counts positions, not values, so positions 1, 3, 5 and so on are kept.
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

		List lTemp = notNullList(l);
		java.util.List ret = new LinkedList();

		int i = 0;
		Object obj;
		Iterator it = lTemp.iterator();
		while (it.hasNext())
		{
			obj = it.next();
			// i counts positions, not values, so positions 0, 2, 4 and so on are kept.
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
	 * Names the arguments of functionSubList in order.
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
		// When start is past end, an empty list is returned directly. Otherwise a negative start
		// becomes 0, and a negative or too large end becomes the size: for a 4-element list,
		// indexes 1 and -1 give elements 1 to 3.
		if (start > end)
			ret = new LinkedList();
		else
		{
			if (start < 0) start = 0;
			if (end < 0 || end > lTemp.size()) end = lTemp.size();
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
		// A null index, or one at or past the end, gives null instead of throwing.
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
	    	// The first element's class decides the target type. A Byte 2 never equals an Integer
	    	// 2, so it is converted to the list's type before comparing.
	    	DataType type = Map.dataTypeFromTypeClass(clazz);
	    	
	    	if (type == null)
	    	{
				// The warning is written only when DEBUG is enabled, and this early return skips
				// the CONTAINS debug entry.
				if (getLog().isEnabledFor(Level.DEBUG))
					getLog().warn("CONTAINS " + obj + " auto-cast failed");
	    		return false;
	    	}
	    	
	    	// Deal with casts of non-primitives -> simple objects
	    	if (type.isValidObjectClass(SimpleDataType.class))
	    	{
	    		// The recursion ends here because a String is no longer a Byte.
	    		String strObj = functionToString(obj);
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
		// The first matching type wins, so this order decides which DataType a class maps to. No
		// match returns null.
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
		// Matching uses equals, and -1 is returned when obj is absent.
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
		// The input is copied, so the caller's list is never modified; the other insert and remove
		// helpers copy the same way.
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
		// The index must lie between 0 and the list size inclusive; an index equal to the size
		// appends.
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
		// obj is typed Object, so an Integer is removed by value, not as an index, and only its
		// first occurrence goes.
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
		// The int cast selects remove(int), so the element is removed by position.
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
		// A null or empty list gives null rather than letting Collections.min throw on an empty
		// list.
		Object ret = (l != null && l.size() != 0) ? Collections.min(l) : null;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MINLIST", ret, l));

		return ret;
	}

	public Object functionMaxList(java.util.List l)
	{
		// A null or empty list gives null rather than letting Collections.max throw on an empty
		// list.
		Object ret = (l != null && l.size() != 0) ? Collections.max(l) : null;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MAXLIST", ret, l));

		return ret;
	}

	public java.util.List functionUnion(java.util.List l1, java.util.List l2)
	{
		List l1Temp = notNullList(l1);
		List l2Temp = notNullList(l2);
		java.util.List ret = new LinkedList();
		// Duplicates are kept: [1, 2] and [2, 3] give [1, 2, 2, 3].
		ret.addAll(l1Temp);
		ret.addAll(l2Temp);
		ret = nullList(ret);
		
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("UNION", ret, l1, l2));
		return ret;
	}

	public java.util.List functionDifference(java.util.List l1, java.util.List l2)
	{
		List l1Temp = notNullList(l1);
		List l2Temp = notNullList(l2);
		java.util.List ret = new LinkedList();
		ret.addAll(l1Temp);
		// removeAll drops every occurrence: [1, 2, 2, 3] minus [2] gives [1, 3].
		ret.removeAll(l2Temp);
		ret = nullList(ret);
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("DIFFERENCE", ret, l1, l2));
		return ret;
	}

	public java.util.List functionIntersection(java.util.List l1, java.util.List l2)
	{
		List l1Temp = notNullList(l1);
		List l2Temp = notNullList(l2);
		java.util.List ret = new LinkedList();
		ret.addAll(l1Temp);
		// Order and duplicates follow l1: [2, 1, 2] with [2] gives [2, 2].
		ret.retainAll(l2Temp);
		ret = nullList(ret);

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("INTERSECTION", ret, l1, l2));

		return ret;
	}

	public java.util.List functionSort(java.util.List l)
	{
		java.util.List ret = null;
		// A null or empty list gives null. Otherwise a sorted copy is returned, leaving the input
		// unchanged, and the elements must be mutually Comparable.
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
		// The list must already be sorted. A miss returns -(insertion point) - 1, so searching 4
		// in [1, 3, 5] gives -3. A null or empty list gives -1, the same value as a miss at
		// position 0.
		Integer ret = (l != null && l.size() != 0) ? new Integer(Collections.binarySearch(l, key)) : new Integer(-1);
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("BINARYSEARCH", ret, l, key));
		return ret;
	}

	public java.util.List functionReverse(java.util.List l)
	{
		java.util.List ret = null;
		// A null or empty list gives null. Otherwise the reversed copy leaves the input unchanged.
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
		// A null or empty list gives null. Otherwise a copy is shuffled and the input keeps its
		// order.
		if (l != null && l.size() > 0)
		{
            ret = new LinkedList(l);
            Collections.shuffle(ret);
		}

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SHUFFLE", ret, l));

		return ret;
	}

	/**
	 * Names only the first three arguments of functionIf; the DataType is not listed.
	 */
	public static String [] parametersIf() {
	    return new String[] { "Condition", "WhenTrue", "WhenFalse" };
	}

	public Object functionIf(Boolean b, Object obj1, Object obj2, DataType type)
	{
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
		Object ret = this.functionExists(obj).booleanValue() ? obj1 : obj2;

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("IFEXISTS", ret, obj, obj1, obj2));

		return ret;
	}

	public static String [] parametersXPath() {
	    return new String[] { "XPath", "Object" };
	}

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

	            // type must be non-null whenever d is not a ComplexDataObject, because its model
	            // is used to build the AnyElement.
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
	            // Two or more raw results always give a list, even if only one survives the
	            // filtering below. Exactly one raw result is returned on its own.
	            if (size > 1)
	                ret = new LinkedList();

	            for (i = 0; i < size; i++)
	            {
	                obj = l.get(i);

	                // The IOContext is unwrapped before the SimpleDocumentNode check, so a
	                // document node held in a context is unwrapped too.
	                if (obj instanceof IOContext)
	                    obj = ((IOContext)obj).getInstance();

					if (obj instanceof SimpleDocumentNode)
						obj = ((SimpleDocumentNode)obj).getUnderlyingObject();

	                // Boolean, String and Long values skip the type check and are turned into
	                // strings, so a Boolean true comes back as "true" whatever type is.
	                if (obj != null)
	                {
	                    // Boolean, String and Long results are returned as plain strings
	                    if ( ( obj instanceof Boolean ) || ( obj instanceof String ) || ( obj instanceof Long ) )
	                    {
	                        obj = new java.lang.String("" + obj);
	                    }
	                    else if ( !type.isValidObjectClass( obj.getClass() ) )
	                        obj = null;
	                    else if (obj instanceof Number)
	                        obj = newNumber(type.getValidObjectClass(), (Number)obj);

	                    if (obj != null)
	                        if (ret == null)
	                            ret = obj;
	                        else ((List)ret).add(obj);
	                }
	            }
	            if (ret instanceof List)
	                ret = nullList((List)ret);
	        }
	        catch (IOXPathException x)
	        {
	    		// The exception is only logged; the method still returns whatever ret holds.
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
	    Object ret = null;
	    if (!Utils.empty(xpath))
	    {
	        try
	        {
	            // A successful compile returns straight away, so the XPATH debug entry is written
	            // once, by functionXPath.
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
	    // A null object gives null rather than throwing.
	    ComplexDataObject ret = (obj == null) ? null : obj.getParent();

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("PARENT", ret, obj));

	    return ret;
	}

	public ComplexDataObject functionRoot(ComplexDataObject obj)
	{
	    // A null object gives null rather than throwing.
	    ComplexDataObject ret = (obj == null) ? null : obj.getRoot();

		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ROOT", ret, obj));

	    return ret;
	}

	public static String [] parametersAncestor() {
	    return new String[] { "Object", "Levels" };
	}

}
