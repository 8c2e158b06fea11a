package biz.c24.io.api.data;

import java.util.Date;
import java.util.TimeZone;

/**
 * Provides a datatype identifying a date field format usable in C24.io.
 * 
 */
public abstract class DateDataType extends AtomicDataType
    {
    /**
     * Package-private, so only types in this package can subclass it. The singleton flag is passed
     * on unchanged.
     */
    DateDataType( boolean isSingleton )
        {
        super( isSingleton );
        }

    /**
     * Every date type reports itself as ranged, so subclasses need not override this.
     */
    @Override
    boolean isRanged()
        {
        return true;
        }

    /**
     * Returns true if the <code>DateDataType</code> is designed for the 
     * formatting of a calendar date. False if designed for a time/clock value.
     * <p>
     * Equivalently, returns false if designed for a time/clock value, and true if
     * designed for a calendar date value.
     * 
     * @return true if this represents a calendar date
     */
    public abstract boolean isDate();

    /**
     * Returns true if the <code>DateDataType</code> is designed for a time/clock value. 
     * False if designed for the formatting of a calendar date.
     * <p>
     * Equivalently, returns true if designed for a time/clock value, and false if
     * designed for a calendar date value.
     * 
     * @return true if this represents a time/clock
     */
    public abstract boolean isTime();

    /**
     * Utility factory method that creates a new <code>Date</code> object with
     * a value created from the supplied <code>Date</code> value
     * @param value The <code>Date</code> object from which to create the new value
     * @return The new <code>Date</code> object
     */
    public abstract Object createObject( Date value);

    /**
     * Utility factory method that creates a new <code>Date</code> object with
     * a value created from the supplied long number of milliseconds since 
     * January 1, 1970, 00:00:00 GMT. The timezone used will be that which the
     * DateDataType object is configured to use
     * 
     * @param milliseconds the number of milliseconds since the epoch we will 
     * create the Date object for
     * @return The new <code>Date</code> object
     */
    public abstract Object createObject( long milliseconds);

    /**
     * Utility factory method that creates a new <code>Date</code> object with
     * a value created from the supplied long number of milliseconds since 
     * January 1, 1970, 00:00:00 GMT, and will format using the supplied time zone.
     * @param milliseconds the number of milliseconds since the epoch we will 
     * create the Date object for
     * @param tz The time zone that the <code>Date</code> will be formatted in
     * @return The new <code>Date</code> object
     */
    public abstract Object createObject( long milliseconds, final TimeZone tz );

    /**
    * {@inheritDoc}.
    */
    @Override
    public int getMinSize()
        {
        // A formatted date needs at least one character. Integer.MAX_VALUE places no practical
        // upper limit on length.
        return 1;
        }

    /**
    * {@inheritDoc}.
    */
    @Override
    public int getMaxSize()
        {
        return Integer.MAX_VALUE;
        }

    /**
    * {@inheritDoc}.
    */
    @Override
    public Class getValidObjectClass()
        {
        // Values held by this type are expected to be java.util.Date instances, matching what the
        // createObject factories are documented to return.
        return Date.class;
        }
    
    /**
     * Returns <code>true</code> if the date format only produces ISO
     * compliant dates, otherwise <code>false</code>. Note that this is
     * independent of the validation of complete date strings and is designed
     * more as a hint towards the representations formatting abilities.
     * 
     * @return true if the date format is ISO 8601 based
     */
    public abstract boolean isISO8601Based();
    }
