/*
 * Parses and formats double values as Double objects. When isFormatUsed() is false, parsing first
 * tries Double.valueOf and otherwise falls back to the pooled NumberFormats, which are tried in
 * order. Formatting uses pool format 0 or Double.toString, then optionally drops the decimal
 * separator. getInstance lazily creates one shared instance.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A representation of the W3C XSD double data type.
 */
public class DoubleDataType extends NumberDataType
{
  private static DoubleDataType instance;

  /**
   * Construct a new <code>DoubleDataType</code> with default formatting.
   */
  public DoubleDataType()
  {
    this(false);
  }
  
  DoubleDataType(boolean singleton)
  {
    super(singleton);
  }
  
  public static DataType getInstance()
  {
    if (instance == null)
    {
      instance = new DoubleDataType(true);
    }
    return instance;
  }
  
  Object createObject(DataComponent definingDataComponentDecl)
  {
    return new Double(0);
  }
  
  public Class getValidObjectClass()
  {
    return Double.class;
  }
  
  Object parseObjectOverride(String text, ParsePosition position)
  {
    Number num = null;

    if (!isFormatUsed())
    {
      try
      {
        num = Double.valueOf(text);
        // The parse position is set to the trimmed text length so the caller sees the input as
        // consumed; for example " 1.5 " gives index 3.
        position.setIndex(text.trim().length());
      }
      catch (NumberFormatException nfe)
      {
        // ignore it, we'll fall into the format code below
      }
    }
    
    if (num == null)
    {
      int count = getFormatsCount();
      // The loop stops at the first format that returns a number. Each format is handed back to
      // the pool right after use so it can be taken again.
      for (int i = 0; i < count && num == null; i++)
      {
        NumberFormat numberFormat = (NumberFormat)formatPool.takeFormat(i);
        num = numberFormat.parse(text, position);
        formatPool.giveFormat(i, numberFormat);
      }
    }
    if (num != null)
    {
      if (num instanceof Double)
        return num;

      try
      {
        // NumberFormat can return a Long, so any non-Double result is rebuilt from its string
        // form; for example Long 12 becomes 12.0.
        return new Double(num.toString());
      }
      catch (NumberFormatException nfe)
      {
        return null;
      }
      
    }
    else
      return null;
  }
  
  public String formatObjectOverride(Object obj)
  {
    if (obj == null)
    {
      return "";
    }
    if (!(obj instanceof Number))
    {
      throw new IllegalArgumentException("Can not format instance of class " + obj.getClass());
    }
    
    String result;
    char separator = '.';
    if (isFormatUsed())
    {
      NumberFormat numberFormat = (NumberFormat)formatPool.takeFormat(0);
      result = numberFormat.format(obj);
      // The separator is read from the format so the removal step below strips the character this
      // format actually printed.
      separator = shownDecimalSeparator(numberFormat);
      formatPool.giveFormat(0, numberFormat);
    }
    else
    {
      result = obj.toString();
      // For example, 3.0 prints as "3.0" and is shown as "3", while 3.5 stays "3.5".
      if (result.endsWith(".0"))
        result = result.substring(0, result.length()-2);
    }

    if (isDecimalSeparatorNeverShown())
    {
      int pos = result.indexOf(separator);
      // Only the first decimal separator is removed, e.g. "12.5" becomes "125".
      if (0 <= pos)
      {
        result = result.substring(0, pos) + result.substring(pos + 1);
      }
    }
    
    return result;
  }
    
}
