package biz.c24.io.api.transform;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DateDataType;
import biz.c24.io.api.data.ISO8601Value;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Level;

/**
 * <p>Map provides a base class for performing transformations between
 * arbitrary data representations. All transformations are expressed
 * as Map objects.</p>
 *
 */
public abstract class Map {
    // shared calendar, every use is synchronized on it
    protected static final Calendar CALENDAR = new GregorianCalendar();

    /**
     * Compared against TimeZone.getTimeZone results to detect unknown zone IDs.
     */
    protected static final TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone("GMT");

    public Number functionBitwiseAnd(Number arg1, Number arg2)
    {
        Number res;
        // When Utils.isBigInteger accepts the pair, BigInteger arithmetic is used. Otherwise both
        // values are combined as longs, and newNumber is given both argument classes to pick the
        // result type.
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
        // Only the argument's own class is tested. Its class is passed twice, so the result type
        // comes from that single argument.
        if (arg instanceof BigInteger) {
            res = Utils.bigIntegerValueWrapper(arg).not();
        } else {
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
        // && stops after the first false, so later arguments are not unwrapped once the result is
        // known.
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
        // || stops after the first true, so later arguments are not unwrapped once the result is
        // known.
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
        Boolean ret = Utils.valueOf( notNullBooleanValue(obj1) ^ notNullBooleanValue(obj2) );

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("XOR", ret, obj1, obj2));
        }

        return ret;
    }

    public Boolean functionBefore(java.util.Date obj1, java.util.Date obj2)
    {
        Boolean ret;

        // Null sorts after every date. With both null, neither is before the other.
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

        // This mirrors functionBefore: a null first date counts as after any date, and two nulls
        // give false.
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
        Date ret = new Date();

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("NOW", ret));
        }

        return ret;
    }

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
            // A plain Date carries no zone, so the JVM default zone is attached.
            ret = type.createObject( ((Date) obj).getTime(), TimeZone.getDefault() );
        }
        else
        {
            // Any other input type leaves ret null after the warning.
            if (getLog().isEnabledFor(Level.WARN)) {
                getLog().warn( new LogEntry("CONVERTDATE - exception: unrecognised input type "+obj.getClass().getName()+", should be "+ISO8601Value.class.getName()+" or "+Date.class.getName()));
            }

        }

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("CONVERTDATE", ret, obj));
        }

        return ret;
    }

    /**
     * The names follow the order of functionSetTimeZone's first two arguments. The type argument
     * is not listed.
     */
    public static String[] parametersSetTimeZone()
    {
        return new String[] {"Date", "TimeZoneID"};
    }

    public Object functionSetTimeZone(Object dateObj, String timeZoneId, DateDataType type) {
        Object ret = null;
        if( dateObj != null )
        {
            TimeZone newTimeZone = timeZoneId == null ? null : TimeZone.getTimeZone(timeZoneId);

        	// TimeZone.getTimeZone returns GMT for an ID it does not know. A GMT result for any ID
        	// other than "GMT" therefore means the ID was not recognised. For example,
        	// "Europe/Lndon" gives GMT and logs this warning.
        	if(TIME_ZONE_GMT.equals(newTimeZone) && !"GMT".equalsIgnoreCase(timeZoneId) && getLog().isEnabledFor(Level.WARN)) {
                getLog().warn( new LogEntry("SETTIMEZONE - unknown time zone id '"+timeZoneId+"', GMT is used instead "));
            }
            TimeZone oldTimeZone = null;
            long time = -1;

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
            if(time >= 0) {
                // For ISO8601-based types the value is first built in its old zone, and then its
                // zone is replaced. Other types are built at the same instant directly in the new
                // zone.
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

    public Object functionAdjustTimeZone(Object dateObj, String timeZoneId, DateDataType type) {
        Object ret = null;
        if( dateObj != null )
        {
            TimeZone newTimeZone = timeZoneId == null ? null : TimeZone.getTimeZone(timeZoneId);

        	// An unknown ID comes back as GMT from TimeZone.getTimeZone, so any GMT result for an
        	// ID other than "GMT" is reported.
        	if(TIME_ZONE_GMT.equals(newTimeZone) && !"GMT".equalsIgnoreCase(timeZoneId) && getLog().isEnabledFor(Level.WARN)) {
                getLog().warn( new LogEntry("ADJUSTTIMEZONE - unknown time zone id '"+timeZoneId+"', GMT is used instead "));
            }
            TimeZone oldTimeZone = null;
            long time = -1;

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
            // Pre-epoch instants and unrecognised input types return null.
            if(time >= 0) {
                // The value is built in its old zone and then adjusted through
                // ISO8601Value.adjustTimeZone. Compare with functionSetTimeZone, which calls
                // setTimeZone instead.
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

        // Null or unrecognised input gives 0, the same result as a date exactly at the epoch.
        Long retObj = new Long(ret);

        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry("DATE2MSECS", retObj, dateObj));
        }

        return retObj;
    }

    /**
     * The names follow the order of the date and amount arguments of the matching CHG function.
     */
    public static String[] parametersChgMsecs()
    {
        return new String[] {"Date", "Milliseconds"};
    }

    public Object functionChgMsecs(Object dateObj, Integer msecs, DateDataType type)
    {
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
        return dateTimeSetter("SETYEAR", dateObj, Calendar.YEAR, year, type);
    }

    /**
     * The month is given as 1 to 12. For example, 3 becomes Calendar value 2, which is March. A
     * null month throws NullPointerException before any lookup.
     */
    public Object functionSetMonth(Object dateObj, Integer month, DateDataType type)
    {
        // Calendar months are zero-based
        return dateTimeSetter("SETMONTH", dateObj, Calendar.MONTH, month.intValue() - 1, type);
    }

    public Object functionSetDay(Object dateObj, Integer month, DateDataType type)
    {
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
     * This replaces one calendar field and keeps the other fields. Null input, pre-epoch instants
     * and unrecognised types return null.
     */
    public Object dateTimeSetter(String funcName, Object dateObj, int field, Integer value, DateDataType type)
    {
        Object ret = null;

        if( dateObj != null ) {
            Date date = null;
            TimeZone timeZone = null;
            long time = -1;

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
                // An ISO8601Value is read through toDate here, while the adder and getter use
                // toLong.
                date = dateObjCast.toDate();
                time = date.getTime();
            }

            // Dates before the epoch, and unrecognised input types, leave ret null.
            if(time >= 0) {
                synchronized (CALENDAR){
                    // The calendar is cleared first so that no state from an earlier caller
                    // carries into this computation.
                    CALENDAR.clear();
                    CALENDAR.setTimeInMillis(time);
                    // The default GregorianCalendar is lenient, so out-of-range values roll over.
                    // For example, day 31 in April becomes 1 May. A null value throws
                    // NullPointerException.
                    CALENDAR.set(field, value.intValue());
                    time = CALENDAR.getTimeInMillis();
                }
                // The new instant keeps the source's zone: the JVM default for Date, or the
                // value's own zone for ISO8601Value.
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

        // Null input and Date input both report the JVM default zone ID.
        if( dateObj != null ) {
            if( dateObj instanceof ISO8601Value)
            {
                ISO8601Value dateObjCasted = (ISO8601Value) dateObj;
                timeZoneId = dateObjCasted.getTimeZone().getID();
            }
        }

        return timeZoneId;
    }

    /**
     * This shifts one calendar field by a signed amount and returns a new object of the given type
     * in the source's zone.
     */
    protected Object dateTimeAdder(String funcName, Object dateObj, int field, Integer value, DateDataType type)
    {
        Object ret = null;

        if( dateObj != null ) {
            TimeZone timeZone = null;
            long time = -1;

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
    
            // Only instants at or after the epoch are handled. Earlier dates, and types other than
            // Date or ISO8601Value, return null.
            if(time >= 0) {
                synchronized (CALENDAR){
                    CALENDAR.clear();
                    CALENDAR.setTimeInMillis(time);
                    // Calendar.add carries into larger fields and clamps the day. For example,
                    // adding 1 month to 31 January gives the last day of February, and adding 25
                    // hours moves to the next day. A null value fails on unboxing.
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
     * This reads one calendar field in the input's zone. Null input gives null. Months come back
     * zero-based, following Calendar.
     */
    protected Integer dateTimeGetter(String funcName, Object dateObj, int field)
    {
        Integer res = null;
        
        if( dateObj != null ) {
            TimeZone timeZone = null;
            long time = -1;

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
    
            // A value exactly at the epoch (0 ms) yields null here, while the adder and setter
            // accept it. An unrecognised type leaves time at -1, which still passes this test.
            if(time != 0) {
                synchronized (CALENDAR){
                    CALENDAR.clear();
                    CALENDAR.setTimeInMillis(time);
                    // The zone is set after the instant, so the calendar keeps the instant and
                    // reads the field in the value's own zone. Date inputs are read in the JVM
                    // default zone. This zone stays on the shared calendar for later callers.
                    CALENDAR.setTimeZone(timeZone);
                    res = new Integer(CALENDAR.get(field));
                }
            }
        }
        if (getLog().isEnabledFor(Level.DEBUG)) {
            getLog().debug(createLogEntry(funcName, res, dateObj));
        }

        return res;
    }

    public Object functionCast(Object arg, DataType type)
    {
        Object res = null;

        if(arg != null){
            // Every numeric target goes through double, so integers above 2^53 lose precision. For
            // example, 9007199254740993 becomes 9007199254740992. A non-Number arg with a numeric
            // target type throws ClassCastException.
            if(Number.class.isAssignableFrom(type.getValidObjectClass())){
                res = newNumber(type.getValidObjectClass(), null, notNullDoubleValue((Number)arg));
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

        // When Utils.isBigDecimalOrBigInteger accepts the pair, the values are compared as
        // BigDecimal, avoiding double rounding. compareTo ignores scale, so 1.0 against 1.00 gives
        // false.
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

}
