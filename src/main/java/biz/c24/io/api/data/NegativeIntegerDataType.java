package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

import java.math.BigInteger;

/**
 * The C24 NegativeIntegerDataType
 * 
 * <P>
 * This dataType represents ... has an arbitrarily large positive or negative 
 * signed numeric value restricted to negative values only
 * (i.e. less than zero).
 * 
 * <P>
 * Restrictions of this type when used as a primitive extension are:
 * <UL>
 * <LI><b>Enumeration</b>:<br>
 * Restrict using an enumerated list of allowed values.
 * <LI><b>LeadingZeros</b>:<br>
 * Setting this to true forces leading zeros to be included in the output.
 * Setting this to false causes the leading 0s to be suppressed
 * <LI><b>MaxExclusive</b>:<br>
 * Set the maximum exclusive value for this item
 * <LI><b>MaxInclusive</b>:<br>
 * Set the maximum inclusive value for this item.
 * <LI><b>WhiteSpace</b>:<br>
 * Controls the mapping during parsing of arbitrary whitespace characters 
 * (carriage return, newline, tab, and space) to space (hex #x20) characters
 * according to set value.
 * </UL>
 * 
 * <P>
 * Facets supported are:
 * <UL>
 * <LI>maxInclusive, 
 * <LI>maxExclusive, 
 * <LI>totalDigits, 
 * <LI>fractionDigits, 
 * <LI>pattern, 
 * <LI>whitespace, 
 * <LI>enumeration
 * </UL>
 */

public class NegativeIntegerDataType extends NonPositiveIntegerDataType
{
  private static NegativeIntegerDataType instance;

  /**
   * Construct the <code>NegativeIntegerDataType</code>
   */
  public NegativeIntegerDataType()
  {
  	this(false);
  }

  NegativeIntegerDataType(boolean singleton)
  {
  	super(singleton);
  }
  
  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	if (instance == null)
  		instance = new NegativeIntegerDataType(true);
  	
  	return instance;
  }
  
  /**
   * Validates that the negative integer is a negative number.
   * @param object           The object to validate
   * @param definingDataComponentDecl The source dataComponentDecl object for all validation events
   * @param dataObject       The value to validate
   * @param vm               The validation manager
   * @return true for a negative number, false for 0 or a positive number
   */
  public boolean validateProperties(Object object, DataComponent definingDataComponentDecl,
                                   ComplexDataObject dataObject, ValidationManager vm) throws ValidationException
  {
    // The inherited non-positive check runs first. A positive value fails both it and this check,
    // so two events may be fired.
    boolean ok = super.validateProperties(object, definingDataComponentDecl, dataObject, vm);

    // A BigInteger is compared exactly. Any other object must be a non-null Number and is compared
    // through longValue, where greater than -1 means zero or more.
    if( (object instanceof BigInteger && ((BigInteger)object).compareTo(BigInteger.ZERO) >= 0) ||
        (!(object instanceof BigInteger) && ((Number)object).longValue() > -1))
    {
      ok = false;
      // During parsing the failure is returned without firing an event.
      if(duringParsing)
        return ok;
        
      else
        vm.fireValidationEvent(new ValidationEvent(object,
        		definingDataComponentDecl, dataObject,
                                               ValidationResultEnum.FAILED_FORMAT_ERROR,
                                               new EventMessage("The value must be negative")));
    }
        
    return ok;          
  }         

  Object createObject(DataComponent definingDataComponentDecl)
  {
    // The default is -1 because the inherited zero would fail this check.
    return BigInteger.valueOf(-1);
  }
 

}
