package biz.c24.io.api.data;

/**
* The Generic String implementation that uses a format string
* to determine restrictions and pattern usage designed to encompass all of
* the string types allowed by XSD.
*/ 
public class GenericStringDataType 
	extends StringDataType
{

	private static GenericStringDataType instance;

  public GenericStringDataType()
  {
    this (false);
  }

	GenericStringDataType (boolean singleton) {
		super(singleton);
	}

	/**
	 * Returns one shared instance built with the singleton flag; the public constructor creates
	 * independent instances.
	 */
	public static DataType getInstance() {
		if (instance == null) {
			instance = new GenericStringDataType(true);
		}
		return instance;
	}
	
}
