package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

/**
 * The C24 NormalizedStringDataType
 * 
 * <P>
 * This datatype represents a string that has had all kinds of white space (carriage 
 * return, line feed, tab characters) replaced with blanks.
 * 
 * <P>
 * <A href="http://www.w3.org/TR/2001/REC-xmlschema-2-20010502/#normalizedString">XML Schema 
 * Data types NormalizedString Data Type</A><br>
 * <A href="http://www.w3.org/TR/2001/REC-xmlschema-0-20010502/">XML Schema - Primer</A>
 * 
 * <P>
 * Restrictions of this type when used as an extension are:
 * <UL>
 * <LI><b>Enumeration</b>:<br>
 * Restrict using an enumerated list of allowed values.
 * <LI><b>whitespace</b>:<br>
 * Controls the mapping during parsing arbitrary whitespace characters 
 * (carriage return, newline, tab, and space) to space (hex #x20)
 * characters according to set value. 
 * </UL>
 * When creating new primitives you may define the following Type <br>  
 * restrictions when defining the intContent dataType for the new primitive.
 * 
 * <P>
 * Facets supported are:
 * <UL>
 * <LI>length, 
 * <LI>minLength, 
 * <LI>maxLength, 
 * <LI>pattern, 
 * <LI>characterSet, 
 * <LI>whitespace
 * </UL>
 * 
 * <b>Facets supported by C24 Data Dictionary</b>
 * <UL>
 * <LI>minLength, 
 * <LI>maxLength, 
 * <LI>length,
 * <LI>patterns - defined by setPatterns,
 * <LI>enumeration - defined by setEnumeration
 * </UL>
 * 
 */
public class NormalizedStringDataType extends StringDataType
{
  /**
   * Shared instance returned by getInstance, built on the first call with the flag set to true.
   */
  private static NormalizedStringDataType instance;

  /**
   * Construct the <code>NormalizedStringDataType</code>
   */
  public NormalizedStringDataType()
  {
  	this(false);
  }
  
  NormalizedStringDataType(boolean singleton)
  {
  	super(singleton);
  }
  
  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	if (instance == null)
  		instance = new NormalizedStringDataType(true);
  	
  	return instance;
  }
  
  Object parseObjectOverride(String data) throws ParserException
  {
		// The superclass handles the raw text first, and replacement is applied to its result.
		data = (String) super.parseObjectOverride(data);
		// Under the XML Schema replace rule, each tab, line feed and carriage return becomes one
		// space and runs are not collapsed. So "a\tb\n" becomes "a b ", keeping its length.
		data =  Utils.whitespace(data,WhiteSpaceEnum.REPLACE);
		return data;
  }
  
}
