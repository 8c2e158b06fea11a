/*
 * Narrows the non-negative integer type to values of at least one, adding a positivity check on
 * top of the inherited validation and using one as the default value; a shared instance is created
 * lazily on first request.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

import java.math.BigInteger;

/**
 * A data type representing the mathematical integers > 0
 * 
 */
public class PositiveIntegerDataType extends NonNegativeIntegerDataType
{
  private static PositiveIntegerDataType instance;

  public PositiveIntegerDataType()
  {
    this(false);
  }

  PositiveIntegerDataType(boolean singleton)
  {
    super(singleton);
  }

  public static DataType getInstance()
  {
    if (instance == null)
    {
      instance = new PositiveIntegerDataType(true);
    }

    return instance;
  }

  public boolean validateProperties(Object object, DataComponent comp, ComplexDataObject context, ValidationManager manager) throws ValidationException
  {
    boolean valid = super.validateProperties(object, comp, context, manager);

    // BigInteger is compared exactly; any other value must be a Number and is truncated by
    // longValue, so 0.5 becomes 0 and fails.
    if ((object instanceof BigInteger && ((BigInteger)object).compareTo(BigInteger.ZERO) <= 0) || (!(object instanceof BigInteger) && ((Number)object).longValue() < 1))
    {
      valid = false;
      // While parsing, the failure is only returned, without firing an event.
      if (duringParsing)
      {
        return valid;
      }
      manager.fireValidationEvent(new ValidationEvent(object, comp, context, ValidationResultEnum.FAILED_FORMAT_ERROR, new EventMessage("The value must be positive")));
    }

    return valid;
  }

  Object createObject(DataComponent definingDataComponentDecl)
  {
    return BigInteger.ONE;
  }
}
