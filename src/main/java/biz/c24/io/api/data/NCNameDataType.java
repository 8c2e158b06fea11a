package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

/**
 * The C24 NCNameDataType
 * <P>
 * This data type represents XML non-colonized attributes.
 * 
 * <P>
 * <A href="http://www.w3.org/TR/xmlschema-2/#NCName">XML Schema Data types NCName Data Type</A>
 * <BR>
 *The following constructs from XML 1.0 are used in the definitions of the built-in datatype NC Name:
 *      <P>
 *      [9] S ::= (#x20 | #x9 | #xD | #xA)+
 *      <BR>  
 *      [4] NameChar ::= Letter | Digit | '.' | '-' | '_' | ':' | CombiningChar | Extender
 *      <BR> 
 *      [6] Name ::= (Letter | '_' | ':') (NameChar)*
 *      <BR> 
 *      [8] NCName ::= Name - (Char* ':' Char*) /* An XML Name, minus the ":" 
 *      <P>
 *      The C24 Implementation:
 *     rejects any value containing the ':' character.
 * 
 * <P>
 * Facets supported by C24 Data Dictionary
 *
 * <UL>
 * <LI>minLength, 
 * <LI>maxLength, 
 * <LI>length, 
 * <LI>patterns - defined by setPatterns, 
 * <LI>enumeration - defined by setEnumeration
 * </UL>
 */
public class NCNameDataType extends NameDataType
{
  /**
   * Shared instance returned by getInstance, built on the first call with the flag set to true.
   */
  private static NCNameDataType instance;

  /**
   * Construct the <code>NCNameDataType</code>
   */
  public NCNameDataType()
  {
  	this(false);
  }

  NCNameDataType(boolean singleton)
  {
  	super(singleton);
  }
  
  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
    if (instance == null) 
      instance = new NCNameDataType(true);
   
    return instance; 
  }
  
	/**
	 * Rejection throws a ParserException naming this type; otherwise the Name's value is returned.
	 */
	Object parseObjectOverride(String data) 
	throws ParserException
	{
		data = (String)super.parseObjectOverride(data);
		// A colon anywhere rejects the value, so "xs:int" fails while "xs_int" passes.
		if(data.indexOf(':') != -1)
			throw new ParserException("Unparseable non-colonized name '"+
				data+"' - value must not contain a ':'",getName());
				
		return data;
	}
}
