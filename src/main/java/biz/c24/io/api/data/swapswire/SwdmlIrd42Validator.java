package biz.c24.io.api.data.swapswire;

/**
 * A complex validator for SWDML IRD 4.2.
 */
public class SwdmlIrd42Validator extends SwdmlValidator
{

  public SwdmlIrd42Validator()
  {
    // The stylesheet is read from the classpath, relative to its root.
    super("SWDML IRD 4.2 Validator", "/biz/c24/io/api/data/swapswire/swdml-validation-ird-4-2.xsl");
  }

}
