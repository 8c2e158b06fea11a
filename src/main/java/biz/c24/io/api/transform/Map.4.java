package biz.c24.io.api.transform;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DateDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ValidationException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.RandomAccess;

import org.apache.log4j.Level;

public abstract class Map {

	/**
	 * Argument casts happen here, so a wrongly typed argument fails with ClassCastException before
	 * the helper is called.
	 */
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
	 * Four-argument form. The last argument is cast to DataType and passed to functionIf.
	 */
	public final Function IF = new Function("IF"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
			return functionIf((Boolean) arg1Value, arg2Value, arg3Value, (DataType) arg4Value);
		}
	};
	
	public final Function IFEXISTS = new Function("IFEXISTS"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
			return functionIfExists(arg1Value, arg2Value, arg3Value, (DataType) arg4Value);
		}
	};
	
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
	 * All four arguments are cast before functionLogEvent is called. A wrong type throws
	 * ClassCastException here.
	 */
	public final Function LOGEVENT =new Function("LOGEVENT"){
		Object calc(Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
			return functionLogEvent ((ComplexDataObject) arg1Value, (String) arg2Value, (String) arg3Value, (String) arg4Value);
		}
	};
	
	
	/**
	 * Fixed one-element list whose only entry is null, so a call with no inputs still yields
	 * exactly one row.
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
		 * Deserialization returns the shared ONLY_NULL_LIST instead of a second copy.
		 */
		private Object readResolve() {
			return ONLY_NULL_LIST;
		}
	}
	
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
		// No inputs at all gives one row (null), which is not the same as the empty list returned
		// below when every input is null.
		if (null == in || 0 == in.length) return ONLY_NULL_LIST;
		// Mutates the caller's array: each top-level Object[] is replaced by a List view over it.
		// Nested arrays are left as they are.
		for (int i=0; i<in.length; i++) { //Normalized!
			Object obj = in[i];
			if (obj instanceof Object[]) { //Must be List!
				in[i] = Arrays.asList((Object[])((Object[])obj));
			}
		}
		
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
		// Every input is null or holds only nulls, so there are no rows to produce.
		if(!foundData) {
			return Collections.EMPTY_LIST;
		}
		
		List[] arr = new List[in.length];
		for (int i=0; i<in.length; i++) { //Normalized!
			Object obj = in[i];
			List l;
			// A null input is treated as an empty column. Below, it adds a null to every row
			// instead of multiplying the row count by zero.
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
		
		// The first column seeds the rows. Each later non-empty column multiplies them, and each
		// empty column appends null. Example: {[a,b], x, null} gives [a,x,null] and [b,x,null].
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
				// Rows are copied per value, so lists are never shared between rows. The row count
				// is the product of the non-empty column sizes.
				List temp = out;
				out = new LinkedList();
				Iterator it = temp.iterator();
				while (it.hasNext()) {
					List l2 = (List)it.next();
					Iterator it2 = l.iterator();
					while (it2.hasNext()) {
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
		// Consumes exactly one row from the iterator, so call it once per hasNext().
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
				// A null cell stays null rather than becoming an empty array, so the transform can
				// tell an absent input from an empty one.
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
		for (int i=0; i<tmp.length; i++) {
			Object obj = tmp[i];
			if (obj instanceof ComplexDataObject) {
				ComplexDataObject cdo = (ComplexDataObject)obj;
				// An empty ComplexDataObject has no elements, no attributes, no allowed content
				// and no mixed content. It is dropped, and only kept objects get
				// definingElementDecl.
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
	 * Same filtering per output index. Both loops run backwards, so out[i] receives tmp[i] in
	 * reverse order. When definingElementDecl is non-null it needs an entry for every index of
	 * tmp.
	 */
	protected void createOutArr(Object[][] tmp, List[] out, Element[] definingElementDecl) {
		for (int i=tmp.length; i-->0;) {
			for(int j=tmp[i].length;j-->0;) {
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
		// No definingElementDecl, so output objects keep theirs unchanged.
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
		Object[] ret = null;

		// Runs the transform once per combination row and concatenates the chosen output of every
		// run.
		if (null != data && hasNotNull(data)) {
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
					// Only output outIndex is kept. The other outputs of the run are discarded.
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

		// The level check avoids building the log entry when debug is off.
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TRANSFORM", ret, transform.getName(), data));
		}
		// Callers never see an empty array: no output is reported as null.
		return ((ret == null||ret.length==0) ? null : ret);
	}

	/**
	 * Like transform, but keeps every output. result[i] collects output i across all combination
	 * rows.
	 */
	protected Object[][] multiTransform(Transform transform, Object[] data, Element[] definingElementDecl) throws ValidationException {
		Object[][] result = new Object[transform.getOutputCount()][];
		
		if (null != data && hasNotNull(data)) {
			List in = combinations(data);
			// Each output gets its own list. Its index i also selects definingElementDecl[i].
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
	
					// Reverse iteration means each out[i] holds a run's values in reverse order.
					// Runs are still appended in combination order.
					for(int i = tmp.length; i-->0;) {
						for (int j=tmp[i].length; j-->0;) {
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

		// Logged before the cleanup below, so the log shows empty arrays where the caller will get
		// null.
		if (getLog().isEnabledFor(Level.DEBUG)) {
			getLog().debug(createLogEntry("TRANSFORM", result, transform.getName(), data));
		}
		// An output with no values becomes null. An output is also null when there was no non-null
		// data at all.
		for(int i = result.length;i-->0;) {
			if(result[i] != null && result[i].length == 0) result[i] = null;
		}
		return result;
	}

	/**
	 * Calls the public method named filterName, taking (Object, Object[]), on the runtime class of
	 * this map once per input item. inArr is passed through unchanged.
	 */
	protected Object filter(String filterName, Object[] inArr, Object in) throws ValidationException {
		Object ret = null;
		try {
			// Arrays are handled like lists, one filter call per element.
			if (in instanceof Object[]) {
				in = Arrays.asList((Object[])in);
			}
			if (in instanceof List) {
				List l = (List)in;
				List retList = new LinkedList();
				Iterator it = l.iterator();
				while (it.hasNext()) {
					// This may return a list - in which case its objects are added rather than the list itself
					Object o = this.getClass().getMethod(filterName, new Class[] {Object.class, Object[].class}).invoke(this, new Object[] {(ComplexDataObject)it.next(), inArr});
					// List results are flattened into the result list, and null results are
					// skipped.
					if (o instanceof List) {
						retList.addAll((List)o);
					}
					else if (o != null) {
						retList.add(o);
					}
					
				}
				ret = nullList(retList);
				// A single result is unwrapped, so callers get the object rather than a
				// one-element list.
				if (ret instanceof List && ((List)ret).size() == 1) ret = ((List)ret).get(0);
			}
			else if (in instanceof ComplexDataObject) {
				ret = this.getClass().getMethod(filterName, new Class[] {Object.class, Object[].class}).invoke(this, new Object[] {(ComplexDataObject)in, inArr});
			}
			else if (in instanceof Object) {
				ret = this.getClass().getMethod(filterName, new Class[] {Object.class, Object[].class}).invoke(this, new Object[] {in, inArr});
			}
			if (getLog().isEnabledFor(Level.DEBUG)) {
				getLog().debug(createLogEntry("FILTER", ret, filterName, in, inArr));
			}
		}
		catch (Exception e) {
			// Failures are logged, not rethrown, so a caller cannot tell a failed filter from one
			// that returned nothing. Errors raised inside the filter arrive wrapped by reflection,
			// and their own message may not appear here.
			getLog().error("Filter "+filterName+" returned with the following error: "+e.getMessage());
		}
		return ret;
	}

}
