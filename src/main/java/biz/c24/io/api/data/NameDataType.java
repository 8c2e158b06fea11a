package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

/**
 * The C24 NameDataType
 * <P>
 * This data type represents XML name attributes.
 * 
 * <P>
 * <A href="http://www.w3.org/TR/xmlschema-2/#Name">XML Schema Data types Name Data Type</A>
 * <BR>
 *The following constructs from XML 1.0 are used in the definitions of the built-in datatypes Name and 
 * NC Name:
 *      <BR>  
 *      [4] NameChar ::= Letter | Digit | '.' | '-' | '_' | ':' | CombiningChar | Extender
 *      <BR> 
 *      [5] Name ::= (Letter | '_' | ':') (NameChar)*
 *      <BR> 
 *      [6] Names ::= Name (S Name)*<br>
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
public class NameDataType extends TokenDataType
{
	/**
	 * Built once and shared by all instances. The first character is a letter, underscore or
	 * colon; later ones may also be digits, hyphens or dots. So "_a.b-1" fits the pattern and a
	 * value starting with a digit does not.
	 */
	private static final RegExpEvaluator PATTERN = Utils.regex("[A-Za-z_:][A-Za-z0-9_:\\-\\\\.]*");
	
	private static NameDataType instance;

  /**
   * Construct the <code>NameDataType</code>
   */
  public NameDataType()
  {
  	this(false);
  }

  NameDataType(boolean singleton)
  {
  	super(singleton);
  }
  
  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	if (instance == null)
  		instance = new NameDataType(true);
  	
  	return instance;
  }
  
	Object parseObjectOverride(String data) throws ParserException
	{
		// The superclass runs first, so the pattern is tested on its output rather than the raw
		// text.
		data = (String)super.parseObjectOverride(data);
		if(!PATTERN.matches(data))
		{
			// The message quotes the pattern text, so the failing rule is visible to the caller.
			throw new ParserException("Unparseable name '"+data+
				"' - value must match "+PATTERN.getRegex(),getName());
		}
		return data;
	}
}
