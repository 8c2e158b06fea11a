package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

import java.math.BigInteger;

/**
 * The C24 NonPositiveIntegerDataType
 * 
 * <P>
 * This dataType represents the number zero (0) and negative numbers (i.e. numbers less than zero).
 * <P>
 * Restrictions of this type when used as an extension are:
 * <UL>
 * <LI><b>Enumeration</b>:<br>
 * Restrict using an enumerated list of allowed values.
 * <LI><b>FractionDigits</b>:<br>
 * Maximum number of digits in the fraction of a number.
 * Fraction digits must be equal to or less than the total digits
 * <LI><b>LeadingZeros</b>:<br>
 * Setting this to true forces leading zeros to be included in the output.
 * Setting this to false causes the leading 0s to be suppressed
 * <LI><b>MaxExclusive</b>:<br>
 * Set the maximum exclusive value for this item
 * <LI><b>MaxInclusive</b>:<br>
 * Set the maximum inclusive value for this item.
 * <LI><b>MinExclusive</b>:<br>
 * Set the minimum exclusive value for this item
 * <LI><b>MinInclusive</b>:<br>
 * Set the minimum inclusive value for this item.
 * <LI><b>TotalDigits</b>:<br>
 * Maximum number of digits in the total length of a number.
 * Total digits must be equal to of larger than the fraction digits
 * <LI><b>WhiteSpace</b>:<br>
 * Controls the mapping during parsing of arbitrary whitespace characters 
 * (carriage return, newline, tab, and space) to space (hex #x20) characters
 * according to set value.
 * </UL>
 * When creating new wellFormedness rules you may define the following type
 * restrictions when defining the content dataType for the new well formedness rule.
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

public class NonPositiveIntegerDataType extends IntegerDataType
{
  /**
   * The BigInteger.ZERO default is inherited from IntegerDataType and passes this check.
   * NegativeIntegerDataType overrides it with -1.
   */
  private static NonPositiveIntegerDataType instance;

  /**
   * Construct the <code>NonPositiveIntegerDataType</code>
   */
  public NonPositiveIntegerDataType()
  {
  	this(false);
  }

  NonPositiveIntegerDataType(boolean singleton)
  {
  	super(singleton);
  }

  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	if (instance == null)
  		instance = new NonPositiveIntegerDataType(true);
  	
  	return instance;
  }
  
  /**
   * Validate that the value is non-positive
   * @param object           The object to validate
   * @param definingDataComponentDecl The source dataComponentDecl object for all validation events
   * @param dataObject       The value to validate
   * @param vm               The validation manager
   * @return false for a positive number, true for 0 or a negative number
   */
  public boolean validateProperties(Object object, DataComponent definingDataComponentDecl,
                                   ComplexDataObject dataObject, ValidationManager vm) throws ValidationException
  {
    // Inherited checks run first, and a failure there stays false even if the value is
    // non-positive.
    boolean ok = super.validateProperties(object, definingDataComponentDecl, dataObject, vm);

    // A BigInteger is compared exactly. Any other object must be a non-null Number compared
    // through longValue, so Long 1 fails and Long 0 passes.
    if( (object instanceof BigInteger && ((BigInteger)object).compareTo(BigInteger.ZERO) > 0) ||
        (!(object instanceof BigInteger) && ((Number)object).longValue() > 0))
    {
      ok = false;
      // During parsing the method returns without firing an event. Otherwise a FAILED_FORMAT_ERROR
      // event reports the value as positive.
      if(duringParsing)
        return ok;

      else
        vm.fireValidationEvent(new ValidationEvent(object, 
           definingDataComponentDecl, dataObject,	                                     							ValidationResultEnum.FAILED_FORMAT_ERROR,
                                                   new EventMessage("The value must not be positive")));

    }
        
    return ok;          
  }         
}
