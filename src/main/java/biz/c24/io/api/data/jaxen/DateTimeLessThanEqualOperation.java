package biz.c24.io.api.data.jaxen;

import java.util.Calendar;

/**
 * A Datetime less than or equal to operation
 * 
 * e.g. <c24:datetime-less-than-equal(dateTimeNode,dateTime)/>
 * 
 */
class DateTimeLessThanEqualOperation extends ISO8601ComparisonOperation {
	
	@Override
	String name() {
		return "datetime-less-than-equal";
	}
	
	@Override
	boolean compare(Calendar c1, Calendar c2) {
		// Equality holds only because both calendars share the same UTC zone and default settings.
		return c1.before(c2) || c1.equals(c2);
	}

}
