package biz.c24.io.api.data;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The C24 IntegerDataType.
 * <P>
 * This data type represents an arbitrarily large signed numeric value.
 * 
 * Unlike Float and Double which map to Java types, the C24 IntegerDataType 
 * uses its own type java.math.BigInteger to represent the corresponding 
 * attribute values. 
 */
public class IntegerDataType extends DecimalDataType
{	
  /**
   * Shared instance returned by getInstance, built on the first call with the flag set to true.
   */
  private static IntegerDataType instance;

  /**
   * Construct the <code>IntegerDataType</code>
   */
  public IntegerDataType()
  {
  	this(false);
  }

  IntegerDataType(boolean singleton)
  {
  	super(singleton);
  }

  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	if (instance == null)
  		instance = new IntegerDataType(true);
  	
  	return instance;
  }
  
  /**
   * Explicitly overridden to return the value 0
   */
  public int getMinFractionDigits()
  {
    // Fraction digits are pinned at zero, whatever the inherited decimal settings say.
    return 0;
  }

  /**
   * Explicitly overridden to return the value 0
   */
  public int getMaxFractionDigits()
  {
    return 0;
  }

  /**
   * @return The minimum total digits using the value of {@link #getMinTotalDigits getMinTotalDigits()} 
   */
  public int getMinIntegerDigits()
  {
    // With no fraction part every digit is an integer digit, so the integer-digit limits are the
    // total-digit limits.
    return getMinTotalDigits();
  }

  /**
   * @return The maximum total digits using the value of {@link #getMaxTotalDigits getMaxTotalDigits()} 
   */
  public int getMaxIntegerDigits()
  {
    return getMaxTotalDigits();
  }
  
	Object createObject(DataComponent definingDataComponentDecl)
	{
		// BigInteger is immutable, so one shared zero serves as every new default value.
		return BigInteger.ZERO;
	}

  /**
   * This method will return a list of valid Java object type representations
   * for this data type. For detailed descriptions of each of the Java 
   * object representations please see {@link DecimalDataType}.
   * The following types are valid for use with this data type:
   * <UL>
   * <LI>java.math.BigInteger</LI>
   * </UL>
   */
  public Class getValidObjectClass()
  {
    return BigInteger.class;
  }
  
	Object parseObjectOverride(String data, ParsePosition pp)
	{
	  Number result = null;
	  if(!isFormatUsed())
	  {
	    try
	    { 
	      // This accepts only an optional sign followed by decimal digits. Anything else, such as
	      // "1,000", throws and falls through to the formats.
	      result = new BigInteger(data); 
	      pp.setIndex(data.length());
	    }
	    catch (NumberFormatException nfe)
	    {
	      //Do nothing...
	    }
	  }
	  if(result == null)
	  {
	    int numFmts = getFormatsCount();
	
	    for(int i = 0; i < numFmts && result == null; i++)
	    {
	      NumberFormat nf = (NumberFormat) formatPool.takeFormat(i);
	      // Parse into a BigDecimal, so that values beyond the long range keep every digit
	      if (nf instanceof DecimalFormat)
	        ((DecimalFormat) nf).setParseBigDecimal(true);
	      result = nf.parse(data, pp);
	      formatPool.giveFormat(i, nf);
	    }
	  }
	  
	  if(result != null)
	  {
	    if(result instanceof BigInteger)
	      return result;
	    else
	      return new BigDecimal(result.toString()).toBigInteger(); //Normalise into a BigInteger
	  }
	  else
	    return null;
	}
}
