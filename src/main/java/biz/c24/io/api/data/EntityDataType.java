package biz.c24.io.api.data;

/**
 * A representation of the W3C XSD ENTITY string data type.
 */
public class EntityDataType extends NCNameDataType
{
  private static final String[] EMPTY_ARRAY = new String[0];
  private static EntityDataType instance;

  /**
   * Construct a default EntityDataType
   */
  public EntityDataType()
  {
    this(false);
  }
  
  EntityDataType(boolean singleton)
  {
    super(singleton);
  }
  
  public static DataType getInstance()
  {
    if (instance == null)
    {
      instance = new EntityDataType(true);
    }
    return instance;
  }
  
  Object createObject(DataComponent definingDataComponentDecl)
  {
    // New values share one zero-length String array, and String[] is the accepted object class.
    return EMPTY_ARRAY;
  }
  
  public Class getValidObjectClass()
  {
    return EMPTY_ARRAY.getClass();
  }
}
