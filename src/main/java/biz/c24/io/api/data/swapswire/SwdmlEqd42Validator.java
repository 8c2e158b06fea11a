package biz.c24.io.api.data.swapswire;

/**
 * A complex validator for SWDML EQD 4.2.
 */
public class SwdmlEqd42Validator extends SwdmlValidator
{

  public SwdmlEqd42Validator()
  {
    // The stylesheet is read from the classpath, relative to its root.
    super("SWDML EQD 4.2 Validator", "/biz/c24/io/api/data/swapswire/swdml-validation-eqd-4-2.xsl");
  }

}
