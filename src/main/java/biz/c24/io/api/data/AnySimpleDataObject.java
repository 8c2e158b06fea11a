package biz.c24.io.api.data;

import java.nio.ByteBuffer;

/**
 * Holder for an any simple data object.
 */
public class AnySimpleDataObject extends SimpleDataObject
{
  public AnySimpleDataObject(ByteBuffer data, int offset )
  {
    setData(data, offset);
  }

  /**
   * Reports the base ComplexDataObject class name, not a generated subclass.
   */
  public String getComplexDataObjectName()
  {
    return ComplexDataObject.class.getName();
  }
  
}
