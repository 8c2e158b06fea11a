package biz.c24.io.api.data;

/**
 * The C24 NMTokensDataType
 * <P>
 * This data type represents XML name tokens attributes.
 * 
 * <P>
 * 	This is a list datatype whose member type is an NMToken.
 * @see NMTokenDataType
 */
public class NMTokensDataType extends ListDataType
{
	private static final String[] EMPTY_ARRAY = new String[]{};
	
	private static NMTokensDataType instance;

  /**
   * Package level constructor 
   */
  NMTokensDataType()
  {
  	this(false);
  }

  NMTokensDataType(boolean singleton)
  {
  	super(singleton);
  	// Assigned directly rather than through setMemberType, so the checkSingleton call is skipped,
  	// even for the shared instance.
  	memberType = (NMTokenDataType)NMTokenDataType.getInstance();
  }

  /**
   * Get the singleton instance of this class
   */
  public static DataType getInstance()
  {
  	if (instance == null)
  		instance = new NMTokensDataType(true);
  	
  	return instance;
  }

	/**
	 * Explicitly override the createObject to return a shared empty array;
	 * an empty array cannot be modified, so sharing it is safe.
	 * @param definingDataComponentDecl
	 * @return an EmptyArray of Strings
	 */
  Object createObject(DataComponent definingDataComponentDecl)
  {
    // A zero-length array has no elements to change, so one instance serves as every default
    // value.
    return EMPTY_ARRAY;
  }
  

	/**
	 * Overridden to return the String[] class which will be associated with all
	 * values of this DataType.
	 * @see ListDataType#getValidObjectClass()
	 */
	public Class getValidObjectClass()
	{
		return EMPTY_ARRAY.getClass();
	}
}
