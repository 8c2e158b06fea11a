/*
 * Supplies the strict "before" test that the shared ISO8601 comparison function applies to each
 * pair of UTC-normalised values.
 */
package biz.c24.io.api.data.jaxen;

import java.util.Calendar;

/**
 * A Datetime less than operation
 * 
 * e.g. <c24:datetime-less-than(dateTimeNode,dateTime)/>
 * 
 */
class DateTimeLessThanOperation extends ISO8601ComparisonOperation {
	
	@Override
	String name() {
		return "datetime-less-than";
	}
	
	@Override
	boolean compare(Calendar c1, Calendar c2) {
		return c1.before(c2);
	}

}
