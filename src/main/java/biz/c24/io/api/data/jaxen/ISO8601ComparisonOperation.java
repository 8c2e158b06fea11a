/*
 * Implements Jaxen functions that compare two node-sets of ISO8601 date, datetime or time values,
 * with subclasses supplying only the function name and the comparison test. The call method checks
 * that there are exactly two arguments. It then walks every pair of items, unwrapping each
 * IOContext to its value and converting that value to a UTC calendar shifted by its zone offset.
 * It returns true as soon as one pair passes compare.
 */
package biz.c24.io.api.data.jaxen;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601Time;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

abstract class ISO8601ComparisonOperation implements Function {

	/**
	 * Used in the argument-count error message and as the local name under which the function is
	 * registered.
	 */
	abstract String name();

	/**
	 * Both calendars arrive in UTC with their zone offsets already added, so subclasses compare
	 * plain instants.
	 */
	abstract boolean compare(Calendar c1, Calendar c2);

	@SuppressWarnings("unchecked")
	public Object call(Context context, List list) throws FunctionCallException {

		if (list.size() == 2) {
			Object arg1 = list.get(0);
			Object arg2 = list.get(1);

			// Each argument must be a non-empty node-set, so a string, a number or an empty
			// selection gives false without any comparison.
			if ((arg1 instanceof List && ((List) arg1).size() > 0) && (arg2 instanceof List && ((List) arg2).size() > 0)) {

				List l1 = (List) arg1;
				List l2 = (List) arg2;

				// Like an XPath general comparison, any matching pair suffices; with 2 nodes on
				// the left and 3 on the right, up to 6 pairs are tried.
				for (int l1Index = 0; l1Index < l1.size(); l1Index++) {
					for (int l2Index = 0; l2Index < l2.size(); l2Index++) {

						Object obj1 = l1.get(l1Index);
						Object obj2 = l2.get(l2Index);

						if (obj1 instanceof IOContext && obj2 instanceof IOContext) {

							IOContext ioc1 = (IOContext) obj1;
							IOContext ioc2 = (IOContext) obj2;

							Calendar c1 = Calendar.getInstance();
							Calendar c2 = Calendar.getInstance();
							c1.setTimeZone(TimeZone.getTimeZone("Etc/UTC")); // Use UTC for compare: account for zone offsets by adding them to the date 
							c2.setTimeZone(TimeZone.getTimeZone("Etc/UTC")); // Use UTC for compare: account for zone offsets by adding them to the date

							Object value1 = ioc1.getInstance();
							Object value2 = ioc2.getInstance();

							// Complex objects that allow content are compared by that content, and
							// only when it is non-null.
							if(value1 instanceof biz.c24.io.api.data.ComplexDataObject && ((ComplexDataObject)value1).isContentAllowed()) {
								if(((ComplexDataObject)value1).getContent() != null) {
									value1 = ((ComplexDataObject)value1).getContent();
								}
							}
							if(value2 instanceof biz.c24.io.api.data.ComplexDataObject && ((ComplexDataObject)value2).isContentAllowed()) {
								if(((ComplexDataObject)value2).getContent() != null) {
									value2 = ((ComplexDataObject)value2).getContent();
								}
							}

							if (value1 instanceof ISO8601DateTime) {
								ISO8601DateTime dt = (ISO8601DateTime) value1;
								c1.setTime(dt.toDate());
								// The offset is added as milliseconds; an offset of 3,600,000
								// moves the instant one hour later.
								c1.add(Calendar.MILLISECOND, dt.getZoneOffset());
							} else if (value1 instanceof ISO8601Date) {
								ISO8601Date dt = (ISO8601Date) value1;
								c1.setTime(dt.toDate());
								c1.add(Calendar.MILLISECOND, dt.getZoneOffset());
							} else if (value1 instanceof ISO8601Time) {
								ISO8601Time dt = (ISO8601Time) value1;
								c1.setTime(dt.toDate());
								c1.add(Calendar.MILLISECOND, dt.getZoneOffset());
							} else {
								// This ends the whole call, so pairs after a non-ISO8601 value are
								// never examined.
								return Boolean.FALSE; // The first node value is not
														// an ISO8601 component.
														// Return false.
							}

							if (value2 instanceof ISO8601DateTime) {
								ISO8601DateTime dt = (ISO8601DateTime) value2;
								c2.setTime(dt.toDate());
								c2.add(Calendar.MILLISECOND, dt.getZoneOffset());
							} else if (value2 instanceof ISO8601Date) {
								ISO8601Date dt = (ISO8601Date) value2;
								c2.setTime(dt.toDate());
								c2.add(Calendar.MILLISECOND, dt.getZoneOffset());
							} else if (value2 instanceof ISO8601Time) {
								ISO8601Time dt = (ISO8601Time) value2;
								c2.setTime(dt.toDate());
								c2.add(Calendar.MILLISECOND, dt.getZoneOffset());
							} else {
								return Boolean.FALSE; // The second node value is not
														// an ISO8601 component.
														// Return false.
							}

							// A pair that fails the test lets the loops continue with the next
							// pair.
							if (compare(c1, c2))
								return Boolean.TRUE;

						} else {
							// Any item in either list that is not an IOContext also ends the call
							// with false.
							return Boolean.FALSE;
						}
					}
				}

				return Boolean.FALSE;
			} else {
				return Boolean.FALSE;
			}

		} else {
			// Any argument count other than two, including zero, is reported as an error rather
			// than returning false.
			throw new FunctionCallException(name() + ": two arguments required");
		}
	}

}
