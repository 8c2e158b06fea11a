package biz.c24.io.api.data;

/**
 * The C24 NMTokenDataType
 * <P>
 * This data type represents XML name attributes.
 * 
 * <P>
 * <A href="http://www.w3.org/TR/xmlschema-2/#NMTOKEN">XML Schema Data types Name Token (NMTOKEN)
 * Data Type</A>
 * <BR>
 *    The name NMTOKEN is derived from the XML 1.0 production [7]
 *      <BR> 
 *      [7] Nmtoken ::= (NameChar)+ 
 *      <BR>
 *      NMTOKENS is derived from the XML 1.0 production [3]
 *       <BR>
 *       [3] Nmtokens ::= Nmtoken (#x20 Nmtoken)*.
 * 
 * <P>
 * Restrictions of this type when used as an attribute extension are:
 * <UL>
 * <LI><b>Enumeration</b>:<br>
 * Restrict using an enumerated list of allowed values.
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
 * <P>
 * Facets supported are:
 * <UL>
 * <LI>length
 * <LI>minLength 
 * <LI>maxLength
 * <LI>pattern 
 * <LI>whitespace
 * </UL>
 */
public class NMTokenDataType extends TokenDataType
{
	/**
	 * Shared instance returned by getInstance. NMTokensDataType uses it as its member type.
	 */
	private static NMTokenDataType instance;

  /**
   * Construct the <code>NMTokenDataType</code>
   */
  public NMTokenDataType()
  {
  	// Public construction passes false, giving an instance separate from the shared one.
  	this(false);
  }

  NMTokenDataType(boolean singleton)
  {
  	super(singleton);
  }
  
  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	// Built on the first call with the flag true, and later calls return the same object. There is
  	// no parse override here, so values follow the TokenDataType rules.
  	if (instance == null)
  		instance = new NMTokenDataType(true);
  	
  	return instance;
  }
}
