package biz.c24.io.api.data;

/**
 * The C24 LanguageDataType
 * <P>
 * The LanguageDataType holds values of the uniform resource identifiers (URI's) 
 * or requests for comments (RFC) 3066 identifiers which are valid for 
 * specifying identifiers for languages as defined by ISO 639.
 * 
 * <P>
 * Examples of valid language data type values would be:
 * <UL>
 * <LI>en-US English Region = United States. 
 * <LI>en-UK English Region = United Kingdom.
 * </UL>
 * 
 * <P>
 * Restrictions of this type when used as an extension are:
 * <UL>
 * <LI><b>Enumeration</b>:<br>
 * Restrict using an enumerated list of allowed values.
 * </UL>
 * 
 * <P>
 * Facets supported are:
 * <UL>
 * <LI>length,
 * <LI>minLength, 
 * <LI>maxLength, 
 * <LI>pattern, 
 * <LI>whitespace. 
 * </UL>
 * 
 * <A href="http://www.w3.org/TR/2001/REC-xmlschema-2-20010502/#language">XML Schema Data types
 * Language Data Type</A><br>
 * <A href="http://www.w3.org/TR/2001/REC-xmlschema-0-20010502/">XML Schema - Primer</A>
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

public class LanguageDataType extends TokenDataType
{
  /**
   * Shared instance returned by getInstance.
   */
  private static LanguageDataType instance;

  /**
   * Construct the <code>LanguageDataType</code>
   */
  public LanguageDataType()
  {
  	// Public construction passes false, giving an instance separate from the shared one.
  	this(false);
  }

  LanguageDataType(boolean singleton)
  {
  	super(singleton);
  }
  
  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	// The shared instance is built on the first call with the flag true, and every later call
  	// returns that same object. This class adds no checks of its own, so values follow the
  	// TokenDataType rules.
  	if (instance == null)
  		instance = new LanguageDataType(true);
  	
  	return instance;
  }
}
