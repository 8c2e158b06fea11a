package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The C24 LongDataType.
 * <P>
 * This data type represents a 64 bit signed number.
 * 
 */
public class LongDataType extends IntegerDataType
{	
  /**
   * Shared instance returned by getInstance, created on the first call with the flag set to true.
   */
  private static LongDataType instance;

  /**
   * Construct the <code>LongDataType</code>
   */
  public LongDataType()
  {
  	this(false);
  }

  LongDataType(boolean singleton)
  {
  	super(singleton);
  }

  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	if (instance == null)
  		instance = new LongDataType(true);
  	
  	return instance;
  }
  
  Object createObject(DataComponent definingDataComponentDecl)
  {
    return new Long(0);
  }

  /**
   * This method will return a list of valid Java object type representations
   * for this data type. In this case are valid class is Long
   */
  public Class getValidObjectClass()
  {
    return Long.class;
  }
  
	Object parseObjectOverride(String data, ParsePosition pp)
	{
	  Number result = null;
	  if(!isFormatUsed())
	  {
	    try
	    { 
	      // Only plain decimal text is accepted here. A failure leaves pp untouched and falls
	      // through to the formats.
	      result = Long.valueOf(data); 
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
	      result = nf.parse(data, pp);
	      formatPool.giveFormat(i, nf);
	    }
	  }
	  
	  if(result != null)
	  {
      //See if we've got a Long back!
      if(result instanceof Long)
        return result;
      else
      {
        try
        {
          // A DecimalFormat returns a Long whenever the value fits, so a non-Long here is usually
          // a Double such as 2.5 or 1.0E20. Its text is not a valid long, so null is returned.
          return new Long(result.toString());
        }
        catch(NumberFormatException nfe)
        {
          return null;
        }
      }
	  }
	  else
	    return null;
	}

}
