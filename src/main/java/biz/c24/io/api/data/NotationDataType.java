package biz.c24.io.api.data;

/**
 * The C24 NotationDataType
 * <P><BR>
 * This type indicates that the attribute is a notation which must 
 * relate to a declared XML Notation.
 * 
 * <P>
 * The NotationDataType is not fully implemented currently. It is
 * offered as a dataType which may not be used in parsing.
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
 * <A href="http://www.w3.org/TR/REC-xml#Notations">Notation Datatype definition</A>
 * <BR><A href="http://www.w3.org/TR/2001/REC-xmlschema-2-20010502/#NOTATION"> 
 * Note: This is a Reserved WXS Datatype NOTATION Datatype definition</A><br>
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



public class NotationDataType extends StringDataType
{
  /**
   * Shared instance returned by getInstance.
   */
  private static NotationDataType instance;

  /**
   * Construct the <code>NotationDataType</code>
   */
  public NotationDataType()
  {
  	// Public construction passes false, giving an instance separate from the shared one.
  	this(false);
  }

  NotationDataType(boolean singleton)
  {
  	super(singleton);
  }
  
  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	// Built on the first call with the flag true, and later calls return that object. There is no
  	// parse or validation override here, so behaviour comes entirely from StringDataType.
  	if (instance == null)
  		instance = new NotationDataType(true);
  	
  	return instance;
  }

}
