package biz.c24.io.api.data;

/**
 * A representation of the W3C XSD ENTITY string data type.
 */
public class EntityDataType extends NCNameDataType
{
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
}
