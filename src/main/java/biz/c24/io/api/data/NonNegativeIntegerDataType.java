package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

import java.math.BigInteger;

/**
 * The C24 NonNegativeIntegerDataType
 * 
 * <P>
 * This dataType represents the number zero (0) and numbers which are positive.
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
 * <LI>minInclusive, 
 * <LI>minException,
 * <LI>totalDigits, 
 * <LI>fractionDigits, 
 * <LI>pattern, 
 * <LI>whitespace, 
 * <LI>enumeration
 * </UL>
 */


public class NonNegativeIntegerDataType extends IntegerDataType
{
  /**
   * The BigInteger.ZERO default is inherited from IntegerDataType, and it passes this check.
   */
  private static NonNegativeIntegerDataType instance;

  /**
   * Construct the <code>NonNegativeIntegerDataType</code>
   */
  public NonNegativeIntegerDataType()
  {
  	this(false);
  }

  NonNegativeIntegerDataType(boolean singleton)
  {
  	super(singleton);
  }
  
  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	if (instance == null)
  		instance = new NonNegativeIntegerDataType(true);
  	
  	return instance;
  }
  
  /**
   * Validate that the value is non-negative
   * @param object           The object to validate
   * @param definingDataComponentDecl The source dataComponentDecl object for all validation events
   * @param dataObject       The value to validate
   * @param vm               The validation manager
   * @return true for a positive number including 0, but false for a  negative number
   */
  public boolean validateProperties(Object object, DataComponent definingDataComponentDecl,
                                   ComplexDataObject dataObject, ValidationManager vm)
                                   throws ValidationException
  {
    // Inherited checks run first, and a failure there is kept even if this check passes.
    boolean ok = super.validateProperties(object, definingDataComponentDecl, dataObject, vm);
    
    
    // A BigInteger is compared exactly via compareTo. Any other object must be a non-null Number
    // compared through longValue, or the cast or call throws.
    if( (object instanceof BigInteger && ((BigInteger)object).compareTo(BigInteger.ZERO) < 0) ||
        (!(object instanceof BigInteger) && ((Number)object).longValue() < 0))
    {
      ok = false;
      // While parsing, the result is returned at once with no event. Otherwise a
      // FAILED_FORMAT_ERROR event is fired before returning false.
      if(duringParsing)
        return ok;
      else
      {
        vm.fireValidationEvent(new ValidationEvent(object, 
                                               definingDataComponentDecl, dataObject,
                                               ValidationResultEnum.FAILED_FORMAT_ERROR,
                                               new EventMessage("The value must not be negative")));

        ok = false;
      }
    }
        
    return ok;

  }         
}
