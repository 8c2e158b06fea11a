package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

/**
 * Timestamp type whose bounds are typed as Object by the base API but are cast to
 * java.sql.Timestamp when set, so a setter given any other type throws ClassCastException.
 */
public class SQLTimestampDataType extends DateDataType {

    private static SQLTimestampDataType instance = null;

    private java.sql.Timestamp minInclusive;
    private java.sql.Timestamp maxInclusive;

    private java.sql.Timestamp minExclusive;
    private java.sql.Timestamp maxExclusive;

    public SQLTimestampDataType(){
    	this(false);
    }

    SQLTimestampDataType(boolean singleton){
    	super(singleton);
    }


    /**
     * Lazily creates a shared instance without synchronization, so concurrent first calls may each
     * build one; only the last assignment is kept.
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new SQLTimestampDataType(true);
        }
        return instance;
    }

    /**
     * Get the Maximum value
     */
    public Object getMaxInclusive() {
        return maxInclusive;
    }

    /**
     * Set the Maximum value
     */
    public void setMaxInclusive(Object value) {
    	// Guards the shared instance from being changed; the cast below happens only after this
    	// check passes.
    	checkSingleton();
        this.maxInclusive = (java.sql.Timestamp)value;
    }

    /**
     * Get the Minimum value
     */
    public Object getMinInclusive() {
        return minInclusive;
    }

    /**
     * Set the Minimum value
     */
    public void setMinInclusive(Object value) {
    	checkSingleton();
        this.minInclusive = (java.sql.Timestamp)value;
    }

    /**
     * Get the Exclusive Maximum value
     */
    public Object getMaxExclusive() {
        return maxExclusive;
    }

    /**
     * Set the Exclusive Maximum value
     */
    public void setMaxExclusive(Object value) {
    	checkSingleton();
        this.maxExclusive = (java.sql.Timestamp)value;
    }

    /**
     * Get the Exclusive Minimum value
     */
    public Object getMinExclusive() {
        return minExclusive;
    }

    /**
     * Set the Exclusive Minimum value
     */
    public void setMinExclusive(Object value) {
    	checkSingleton();
        this.minExclusive = (java.sql.Timestamp)value;
    }

    Object createObject(DataComponent definingDataComponentDecl){
       // The default value is the epoch, a Timestamp of zero milliseconds, not the current time.
       return new java.sql.Timestamp((long)0);
    }

    public Object createObject(Date d) {
        return new java.sql.Timestamp(d.getTime());
    }

    /**
     * Create a Timestamp for the given number of milliseconds
     */
    public Object createObject(long millis) {
        return new java.sql.Timestamp(millis);
    }

     /**
     * Create a Timestamp for the given number of milliseconds; the time zone is ignored
     */
    public Object createObject(long millis,TimeZone tz) {
        // The zone is dropped because a Timestamp holds only an absolute millisecond count.
        return createObject(millis);
    }

    /**
     * Get the Class of the objects represented by this DataType.<br>
     *
     * @return The Class of the object.
     */
     public Class getValidObjectClass() {
        return java.sql.Timestamp.class;
     }

    /**
     * Null formats as an empty string; any non-Timestamp value throws ClassCastException rather
     * than being converted.
     */
    public String formatObjectOverride(Object obj) {

        if (obj == null) {
            return "";
        } else if (obj instanceof java.sql.Timestamp) {
            return obj.toString();
        } else {
            throw new ClassCastException();
        }
    }

    Object parseObjectOverride(String string) throws ParserException {
        try {
            // Accepts only the JDBC escape form yyyy-mm-dd hh:mm:ss with optional fractional
            // seconds; any failure, including null input, becomes a ParserException carrying this
            // type's name.
            return java.sql.Timestamp.valueOf(string);
        } catch (Exception e) {
            throw new ParserException(e.getMessage(), getName());
        }
    }

    /**
     * Reported as a time type, not a date, even though it extends DateDataType.
     */
    public boolean isDate() { return false; }
    
    public boolean isTime() { return true; }

    public final boolean isISO8601Based() {
        return false;
    }

}
