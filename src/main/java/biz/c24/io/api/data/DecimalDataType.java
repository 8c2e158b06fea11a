package biz.c24.io.api.data;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/** A general purpose decimal number class, internally represented as a
 *  {@link java.math.BigDecimal}.
 *  
 */
public class DecimalDataType extends NumberDataType
    {
    /**
     * BigDecimal is immutable, so this one zero can serve as every default value.
     */
    private static final BigDecimal ZERO = BigDecimal.valueOf( 0);
    
    /** Singleton instance of this class to be used for non-format-using data types */
    private static DecimalDataType instance;

	/** Default constructor.
	 * <p>
	 * This is the constructor normally used by applications building their
	 * own data model extensions.
	 */
	public DecimalDataType()
        {
        this( false );
        }
	
	/** Constructor used by data type designer framework.
	 */
	DecimalDataType( boolean singleton )
		{
		super( singleton );
		}
	
	/**
	 * Return an instance of this data type.
	 */
	public static DataType getInstance()
		{
		// Created on first request with the singleton flag set.
		if ( instance == null )
			{
			instance = new DecimalDataType( true);
			}
		return instance;
		}

    /**
     * Utility factory method for creating a temporary default object of this <code>DecimalDataType</code> instance.
     * Used as the default value for this node.
     * 
     * @return BigDecimal object with value of 0
     */
    @Override
    Object createObject( DataComponent definingDataComponentDecl )
        {
        return ZERO;
        }
    
    @Override
    public Class getValidObjectClass()
        {
        return BigDecimal.class;
        }

    @Override
    Object parseObjectOverride( String value, ParsePosition pos )
        {
		Number result = null;
		// Allow numbers in E notation
		if (!isFormatUsed()) 
            {
            try
                {
                // Without a format the whole string goes to BigDecimal, which accepts E notation:
                // "1.5E3" gives 1.5E+3. On success the whole input counts as consumed. A
                // NumberFormatException falls through to the formats.
                result = new BigDecimal( value);
                pos.setIndex( value.length());
                }
            catch( NumberFormatException nfe){}
            }
		
		int formatUsed = -1;
		
		if ( result == null)
		    {
            // Try each of the formats.
            int count = getFormatsCount();
            
            // Break out when we've found the result we're looking for; we can save time this way.
            for ( int i = 0; i < count && result == null; i++ )
                {
                // Each format taken from the pool is returned after use. The loop stops at the
                // first format that parses, so formatUsed ends as that format's index.
                NumberFormat format = (NumberFormat) formatPool.takeFormat( i );
                // Ensure that we are parsing Decimals, not floats.
                if ( format instanceof DecimalFormat )
                    {
                    ((DecimalFormat)format).setParseBigDecimal( true );
                    }
                // This parse overload returns null on failure rather than throwing, which moves
                // the loop on to the next format.
                result = format.parse( value, pos );
                formatPool.giveFormat( i, format );
                formatUsed = i;
                }
		    }

		if ( result != null )
            {
		    if ( result instanceof BigDecimal )
		        {
		        return result;
		        }
		    else
		        {
		        // If the result is not a BigDecimal object (because the format is misconfigured) then create
		        // a BigDecimal object from the string representation anyway.
		        BigDecimal firstResult = new BigDecimal( result.toString() );
		        try
                    {
                    // formatUsed stays -1 only when BigDecimal parsed the value directly, so there
                    // is no format to round-trip through.
                    if ( formatUsed == -1 )
                        {
                        return firstResult;
                        }
                    // Check that we can output the result in the same way that it was input; i.e. that we have not shifted the decimal place.
                    NumberFormat format = (NumberFormat) formatPool.takeFormat( formatUsed );
                    String stringFromNumber = format.format( firstResult );
                    Number numberFromString = format.parse( stringFromNumber );
                    // Formats the value and parses it again. If the double values match, the
                    // decimal point did not move and the first result stands.
                    if ( numberFromString.doubleValue() == result.doubleValue() )
                        {
                        return firstResult;
                        }
                    // Use the re-parsed value and the length of its formatted string.
                    BigDecimal secondResult = new BigDecimal( numberFromString.toString() );
                    // The parse position is reset to the length of the re-formatted string, not of
                    // the original input.
                    pos.setIndex( stringFromNumber.length() );
                    return secondResult;
                    }
                catch( ParseException e ){
                    return firstResult;
                }
		        }
            }
        else
            {
            // Signal parse failure to the caller.
            return null;
            }
        }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String formatObjectOverride( Object value)
        {
        // A null value formats to the empty string.
        if (value == null) return "";
        
        if ( !(value instanceof Number))
            throw new IllegalArgumentException( "Can not format instance of class "+value.getClass());

        NumberFormat format = (NumberFormat) formatPool.takeFormat( 0);
        String formattedObject = format.format( value);
        char separator = shownDecimalSeparator( format);
        formatPool.giveFormat( 0, format);
		// Without a format, a trailing ".0" is dropped: "5.0" becomes "5".
		if (!isFormatUsed() && formattedObject.endsWith( ".0")) {
			formattedObject = formattedObject.substring( 0, formattedObject.length() - 2);
		}

        if ( isDecimalSeparatorNeverShown())
            {
            // The first decimal separator is removed: "12.34" becomes "1234".
            int pos = formattedObject.indexOf( separator);
            if ( 0 <= pos)
                formattedObject = formattedObject.substring( 0, pos)+formattedObject.substring( pos+1);
            }

        return formattedObject;
        }
    }
