package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The C24 IntDataType.
 * <P>
 * This data type represents a 32 bit signed number.
 * 
 */
public class IntDataType extends LongDataType
{	
  /**
   * Shared instance returned by getInstance. It is created on the first call with the flag set to
   * true, while the public constructor always passes false.
   */
  private static IntDataType instance;

  /**
   * Construct the <code>IntDataType</code>
   */
  public IntDataType()
  {
  	this(false);
  }

  IntDataType(boolean singleton)
  {
  	super(singleton);
  }

  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	if (instance == null)
  		instance = new IntDataType(true);
  	
  	return instance;
  }
  
  Object createObject(DataComponent definingDataComponentDecl)
  {
    return new Integer(0);
  }

  /**
   * This method will return a list of valid Java object type representations
   * for this data type. In this case are valid class is Integer
   */
  public Class getValidObjectClass()
  {
    return Integer.class;
  }
  
	Object parseObjectOverride(String data, ParsePosition pp)
	{
	  Number result = null;
	  // With no format in use, a plain decimal parse is tried first. On success pp is moved to the
	  // end, so the whole input counts as consumed.
	  if(!isFormatUsed())
	  {
	    try
	    { 
	      result = Integer.valueOf(data); 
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
	
	    // Formats are tried in index order, and the loop stops at the first non-null result. Each
	    // format is handed back to the pool right after use.
	    for(int i = 0; i < numFmts && result == null; i++)
	    {
	      NumberFormat nf = (NumberFormat) formatPool.takeFormat(i);
	      result = nf.parse(data, pp);
	      formatPool.giveFormat(i, nf);
	    }
	  }
	  
	  if(result != null)
	  {
      //See if we've got an Integer back!
      if(result instanceof Integer)
        return result;
      else
      {
        // A format result is kept only if its long and int views agree. For example 3000000000
        // narrows to -1294967296 as an int, so null is returned.
        if(result.longValue() == result.intValue())
        {
          return new Integer(result.intValue());
        }
        else
          return null;
      }
	  }
	  else
	    return null;
	}
}
