package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * <code>ISO8601DateDataType</code> Defines the ISO8601 date type.
 * It is implemented using biz.c24.io.api.data#ISO8601Date.
 * <br>Refer to the constructor/accessor methods for the possible values.
 */
public class ISO8601DateDataType extends ISO8601DataType
{
    /**
     * The shared instance returned by {@link #getInstance()}.
     */
    private static ISO8601DateDataType instance;
    
   /**
     * The minimum inclusive boundary for data items of this dataType.
     *
     * @serial
     */
    private ISO8601Date minInclusive;

    /**
     * The maximum inclusive boundary for data items of this dataType.
     *
     * @serial
     */
    private ISO8601Date maxInclusive;

    /**
     * The minimum exclusive boundary for data items of this dataType.
     *
     * @serial
     */
    private ISO8601Date minExclusive;

    /**
     * The maximum exclusive boundary for data items of this dataType.
     *
     * @serial
     */
    private ISO8601Date maxExclusive;
    
    /**
     * Create a new <code>ISO8601DateDataType</code> using ISO8601Date as it's
     * underlying object type.
     */
    public ISO8601DateDataType()
    {
    	this(false);
    }
    
    ISO8601DateDataType(boolean singleton)
    {
    	super(singleton);
    }
    
    public static DataType getInstance()
    {
        // Not synchronized, so concurrent first calls can create more than one shared instance.
        if(instance == null)
        {
            // The shared instance is created as a singleton so its bounds cannot be changed.
            instance = new ISO8601DateDataType(true);
        }
        
        return instance;
    }
    
    /**
     * Get the maximum inclusive boundary for data items of this dataType.
     * This object supports a max of ISO8601Date parsed in from on of the following:
     * <ul>
     *   <li><code>CCYY-MM-DD</code></li>
     *   <li><code>CCYY-MM-DDX</code></li>
     *   <li><code>CCYY-MM-DDxHH:mm</code></li>
     *   <li><code>X</code> must be either <code>+</code> or <code>-</code>.</li>
     *   <li>Also leading negative symbol "-" is necessary for
     *       years less than 0AD.</li>
     * </ul>
     * @return the maximum inclusive boundary
     */
    @Override
    public Object getMaxInclusive()
    {
        return maxInclusive;
    }

    /**
     * Set the maximum inclusive bounds for this dataType.
     * This object supports a max of ISO8601Date parsed in from on of the following:
     * <ul>
     *   <li><code>CCYY-MM-DD</code></li>
     *   <li><code>CCYY-MM-DDX</code></li>
     *   <li><code>CCYY-MM-DDxHH:mm</code></li>
     *   <li><code>X</code> must be either <code>+</code> or <code>-</code>.</li>
     *   <li>Also leading negative symbol "-" is necessary for
     *       years less than 0AD.</li>
     * </ul>
     *
     * @param maxInclusive and <code>ISO8601Date</code>
     */
    @Override
    public void setMaxInclusive(Object maxInclusive)
    {
    	// Rejects changes on the shared instance, since all users would see them.
    	checkSingleton();
        // Any object other than an ISO8601Date throws ClassCastException here.
        this.maxInclusive = (ISO8601Date) maxInclusive;
    }

    /**
     * Get the minimum inclusive bounds for this dataType.
     * This object supports a max of ISO8601Date parsed in from on of the following:
     * <ul>
     *   <li><code>CCYY-MM-DD</code></li>
     *   <li><code>CCYY-MM-DDX</code></li>
     *   <li><code>CCYY-MM-DDxHH:mm</code></li>
     *   <li><code>X</code> must be either <code>+</code> or <code>-</code>.</li>
     *   <li>Also leading negative symbol "-" is necessary for
     *       years less than 0AD.</li>
     * </ul>
     * @return the minimum inclusive boundary
     */
    @Override
    public Object getMinInclusive()
    {
        return minInclusive;
    }

    /**
     * Set the minimum inclusive bounds for this dataType.
     * This object supports a max of ISO8601Date parsed in from on of the following:
     * <ul>
     *   <li><code>CCYY-MM-DD</code></li>
     *   <li><code>CCYY-MM-DDX</code></li>
     *   <li><code>CCYY-MM-DDxHH:mm</code></li>
     *   <li><code>X</code> must be either <code>+</code> or <code>-</code>.</li>
     *   <li>Also leading negative symbol "-" is necessary for
     *       years less than 0AD.</li>
     * </ul>
     * @param minInclusive an <code>ISO8601Date</code>
     */
    @Override
    public void setMinInclusive(Object minInclusive)
    {
    	checkSingleton();
        this.minInclusive = (ISO8601Date) minInclusive;
    }

    /**
     * Get the maximum exclusive bounds for this dataType.
     * This object supports a max of ISO8601Date parsed in from on of the following:
     * <ul>
     *   <li><code>CCYY-MM-DD</code></li>
     *   <li><code>CCYY-MM-DDX</code></li>
     *   <li><code>CCYY-MM-DDxHH:mm</code></li>
     *   <li><code>X</code> must be either <code>+</code> or <code>-</code>.</li>
     *   <li>Also leading negative symbol "-" is necessary for
     *       years less than 0AD.</li>
     * </ul>
     * @return the maximum exclusive boundary
     */
    @Override
    public Object getMaxExclusive()
    {
        return maxExclusive;
    }

    /**
     * Set the maximum exclusive bounds for this dataType.
     * This object supports a max of ISO8601Date parsed in from on of the following:
     * <ul>
     *   <li><code>CCYY-MM-DD</code></li>
     *   <li><code>CCYY-MM-DDX</code></li>
     *   <li><code>CCYY-MM-DDxHH:mm</code></li>
     *   <li><code>X</code> must be either <code>+</code> or <code>-</code>.</li>
     *   <li>Also leading negative symbol "-" is necessary for
     *       years less than 0AD.</li>
     * </ul>
     *
     * @param maxExclusive an <code>ISO8601Date</code>
     */
    @Override
    public void setMaxExclusive(Object maxExclusive)
    {
    	checkSingleton();
        this.maxExclusive = (ISO8601Date) maxExclusive;
    }

    /**
     * Get the minimum exclsive bounds for this dataType.
     * This object supports a max of ISO8601Date parsed in from on of the following:
     * <ul>
     *   <li><code>CCYY-MM-DD</code></li>
     *   <li><code>CCYY-MM-DDX</code></li>
     *   <li><code>CCYY-MM-DDxHH:mm</code></li>
     *   <li><code>X</code> must be either <code>+</code> or <code>-</code>.</li>
     *   <li>Also leading negative symbol "-" is necessary for
     *       years less than 0AD.</li>
     * </ul>
     * @return the minimum exclsive boundary
     */
    @Override
    public Object getMinExclusive()
    {
        return minExclusive;
    }

    /**
     * Set the minimum exclusive bounds for this dataType.
     * This object supports a max of ISO8601Date parsed in from on of the following:
     * <ul>
     *   <li><code>CCYY-MM-DD</code></li>
     *   <li><code>CCYY-MM-DDX</code></li>
     *   <li><code>CCYY-MM-DDxHH:mm</code></li>
     *   <li><code>X</code> must be either <code>+</code> or <code>-</code>.</li>
     *   <li>Also leading negative symbol "-" is necessary for
     *       years less than 0AD.</li>
     * </ul>
     * @param minExclusive an <code>ISO8601Date</code>
     */
    @Override
    public void setMinExclusive(Object minExclusive)
    {
    	checkSingleton();
        this.minExclusive = (ISO8601Date) minExclusive;
    }

    /**
     * An <code>ISO8601DateDataType</code> returns true to <code>isDate()</code>
     * @return  <code>true</code> (always)
     */
    @Override
    public boolean isDate()
    {
        return true;
    }

    /**
     * An <code>ISO8601DateDataType</code> returns false to <code>isTime()</code>
     * @return	<code>false</code> (always)
     */
    @Override
    public boolean isTime()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object createObject(DataComponent definingDataComponentDecl)
    {
        // New objects start at 1970-01-01 with no zone.
        return new ISO8601Date();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object createObject(Date value)
    {
        return new ISO8601Date(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object createObject(long value)
    {
        return new ISO8601Date(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object createObject(long value, TimeZone timeZone)
    {
        return new ISO8601Date(value, timeZone);
    }
    
    /**
     * Returns ISO8601Date.class.
     * We cannot allow Objects to be passed in other than
     * what the getValidObjectClass() method says it will handle.
     *
     * @return a Java Class
     */
    @Override
    public Class getValidObjectClass()
    {
        return ISO8601Date.class;
    }

    /**
     * Parses the string to a <code>ISO8601Date</code>.
     * 
     *
     * @param str the string absolutely guaranteed to not be null or empty
     * @return an new ISO8601Date parsed from the string
     * @throws biz.c24.io.api.ParserException is also thrown if something
     *                                  horrible happens.
     */
    @Override
    Object parseObjectOverride(String str) throws ParserException
    {
        return new ISO8601Date(str);
    }

    /**
     * Returns a string representation of this object
     * @param obj the java.lang.Object to format,
     *            can be either instance of java.util.Date or ISO8601Date
     * @return a String representation of this object, an empty string if obj is null
     */
    @Override
    public String formatObjectOverride(Object obj)
    {
        if (obj == null)
        {
            return "";
        }
        else if (obj instanceof java.util.Date)
        {
            return formatDate((java.util.Date)obj);
        }
        else if (obj instanceof ISO8601Date)
        {
            return obj.toString();
        }
        // Any type other than Date or ISO8601Date is rejected.
        throw new ClassCastException();
    }

    /**
     * Parses the string to a <code>java.util.Date</code>.
     * 
     *
     * @param str a string absolutely guaranteed to not be null or empty
     * @return an instance of java.util.Date
     * @throws biz.c24.io.api.ParserException is also thrown if something
     *                                  horrible happens.
     */
    public java.util.Date parseDate(String str) throws ParserException
    {
        // The resulting Date is midnight in the parsed zone, or in the calendar's own zone when
        // the text gave none.
        return(new ISO8601Date(str)).toDate();
    }

    /**
     * Returns a string representation of the Date
     * @param date a java.util.Date to format
     * @return a String representation of this Date
     */
    public String formatDate(java.util.Date date)
    {
      ISO8601Date d = new ISO8601Date(date);
      // When the property is set, its zone replaces the one on the value; the text "NULL" in any
      // case removes the zone so none is printed.
      String tzId = Utils.stringSystemProperty("biz.c24.io.api.data.GenericDateTimeZoneAsISO8601",null);
      if (tzId != null)
      {
        if (tzId.equalsIgnoreCase("NULL"))
        {
          d.setTimeZone((TimeZone)null);
        }
        else
        {
          d.setTimeZone(TimeZone.getTimeZone(tzId));
        }
      }
      return d.toString();
    }

}
