/*
 * Supplies the strict "after" test that the shared ISO8601 comparison function applies to each
 * pair of UTC-normalised values.
 */
package biz.c24.io.api.data.jaxen;

import java.util.Calendar;

/**
 * A Datetime greater than operation 
 * 
 * e.g. <c24:datetime-greater-than(dateTimeNode,dateTime)/>
 */
class DateTimeGreaterThanOperation extends ISO8601ComparisonOperation {

	@Override
	String name() {
		return "datetime-greater-than";
	}
	
	@Override
	boolean compare(Calendar c1, Calendar c2) {
		return c1.after(c2);
	}

}
