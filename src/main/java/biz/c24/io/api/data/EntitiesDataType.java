/*
 * A list data type whose members are the shared EntityDataType instance. A new object is one
 * shared empty String array, and the valid object class is String[]. getInstance lazily creates
 * one shared instance.
 */
package biz.c24.io.api.data;

public class EntitiesDataType extends ListDataType
{
  private static final String[] EMPTY_ARRAY = new String[0];
  private static EntitiesDataType instance;

  /**
   * Construct a default EntitiesDataType
   */
  public EntitiesDataType()
  {
    this(false);
  }
  
  EntitiesDataType(boolean singleton)
  {
    super(singleton);
    memberType = (EntityDataType)EntityDataType.getInstance();
  }
  
  public static DataType getInstance()
  {
    if (instance == null)
    {
      instance = new EntitiesDataType(true);
    }
    return instance;
  }
  
  Object createObject(DataComponent definingDataComponentDecl)
  {
    return EMPTY_ARRAY;
  }
  
  public Class getValidObjectClass()
  {
    return EMPTY_ARRAY.getClass();
  }

}
