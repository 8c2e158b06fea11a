package biz.c24.io.api.data.swapswire;

/**
 * A generic complex validator for SWDML.
 */
public class SwdmlGenericValidator extends SwdmlValidator
{

  public SwdmlGenericValidator()
  {
    // This validator shares its stylesheet with Swdml31Validator.
    super("SWDML Generic Validator", "/biz/c24/io/api/data/swapswire/swdml-validation.xsl");
  }

}
