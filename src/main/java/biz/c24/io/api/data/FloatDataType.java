package biz.c24.io.api.data;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
* This is the built in C24 Float type that allows the use of
* C24 Float objects within the core routines.
* <p>
* This class will be responsible for presenting the facility
* to get Float DataObjects within the Factory.  The
* <code>LexicalType</code> for this base DT is <code>Float</code>
*/
public class FloatDataType
	extends DoubleDataType
{
	private static FloatDataType instance;

  public FloatDataType ()
  {
    this (false);
  }

	FloatDataType(boolean singleton) {
		super(singleton);
	}

	/**
	 * Returns one shared instance built with the singleton flag; the public constructor creates
	 * independent instances.
	 */
	public static DataType getInstance() {
		if (instance == null) {
			instance = new FloatDataType(true);
		}
		return instance;
	}

  /**
  * Generates the default object for a DataComponent of this DataType
  * @param definingDataComponentDecl 
  * @return the default object for a DataComponent of this DataType
  */
  Object createObject(DataComponent definingDataComponentDecl)
  {
    return new Float(0.0f);
  }

  /**
   * Returns the class that is capable of holding values of this datatype
   *
   * @return   The appropriate class
   */
  public Class getValidObjectClass()
  {
    return Float.class;
  }

  /**
   * Parses with Float.valueOf when no format is set, otherwise tries each configured format in
   * order; any other Number is converted through its string form, and null means the text could
   * not be read.
   */
  Object parseObjectOverride(String text, ParsePosition parsePosition)
  {
    Number result = null;

    if(!isFormatUsed())
    {
      try
      {
        result = Float.valueOf(text);  // no format set, so parse in the usual fashion
        // Float.valueOf ignores surrounding whitespace, so the consumed index is the trimmed
        // length, e.g. " 1.5 " sets the index to 3.
        parsePosition.setIndex(text.trim().length());
      }
      catch(NumberFormatException nfe)
      {
      }
    }

    if(result == null)
    {
      int count = getFormatsCount();

      // Stops at the first format that yields a value, so earlier formats take precedence.
      for (int i= 0; i < count && result == null; i++)
      {
        NumberFormat numberFormat = (NumberFormat)formatPool.takeFormat(i);
        result = numberFormat.parse(text, parsePosition);
        // Hands the format back to slot i so later calls on this thread reuse it instead of asking
        // for a new one.
        formatPool.giveFormat(i, numberFormat);  
      }

    }

    if (result != null)
    {
      if (result instanceof Float)
        return result;
      else {
        try {
          // A Long 12 from a NumberFormat becomes Float 12.0; a string Float cannot read yields
          // null.
          return new Float(result.toString());
        }
        catch(NumberFormatException nfe) {
          return null;
        }
      }

    }
    else
      return null;

  }

  /**
   * Null formats to the empty string; any object that is not a Number throws
   * IllegalArgumentException.
   */
  public String formatObjectOverride(Object obj)
  {
    if (obj == null)
        return "";
        
    if (obj instanceof Number) { 
      String value;
      char separator = '.';
      if(isFormatUsed()) {
        // Pass the value through the assigned format
        NumberFormat nf = (NumberFormat)formatPool.takeFormat(0);

        // The value is formatted through a BigDecimal of its string form, so 1.1f gives "1.1".
        value = nf.format( new BigDecimal( "" +obj ));
        separator = shownDecimalSeparator(nf);
        formatPool.giveFormat(0, nf);  

      } else {
        // No format defined, so just use the Float's toString
        value = obj.toString();

        // with Floating point numbers there is at least a single
        // decimal place shown - but it will always be zero so suppress that
        if (value.endsWith(".0"))
          value = value.substring(0, value.length() - 2);
      }

      // Only the first decimal separator is removed, e.g. "12.5" becomes "125".
      if(isDecimalSeparatorNeverShown()) {
        int pos = value.indexOf(separator);
        if (0 <= pos)
          value = value.substring(0, pos) + value.substring(pos+1);
      }

      return value;
    } else
        throw new IllegalArgumentException("Can not format instance of class " + obj.getClass());
  }


}
