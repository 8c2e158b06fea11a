package biz.c24.io.api.data.swapswire;

/**
 * A complex validator for SWDML 3.1.
 */
public class Swdml31Validator extends SwdmlValidator
{

  public Swdml31Validator()
  {
    // This validator shares its stylesheet with SwdmlGenericValidator.
    super("SWDML 3.1 Validator", "/biz/c24/io/api/data/swapswire/swdml-validation.xsl");
  }

}
