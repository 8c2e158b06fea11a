package biz.c24.io.api.data.jaxen;

import java.util.Calendar;

/**
 * A Datetime greater than or equal to operation 
 * 
 * e.g. <c24:datetime-greater-than-equal(dateTimeNode,dateTime)/>
 */
class DateTimeGreaterThanEqualOperation extends ISO8601ComparisonOperation {

	@Override
	String name() {
		return "datetime-greater-than-equal";
	}
	
	@Override
	boolean compare(Calendar c1, Calendar c2) {
		// Calendar.equals also compares lenience and zone settings; both calendars are built
		// alike, so only the instant matters.
		return c1.after(c2) || c1.equals(c2);
	}

}
