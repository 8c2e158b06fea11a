package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

/**
 * An Enumeration exposing a subset of another enumeration's items,
 * selected through an index map.
 */

public class MappedEnumeration implements Enumeration
{
  private Enumeration mainEnumeration;
  /**
   * Each entry is an index into mainEnumeration, and its position in map is the index exposed
   * here. Entries are not checked, so a bad index shows up only on access.
   */
  private int[] map;


  /**
   * Construct a MappedEnumeration based on an existing enumeration and mapping
   * indices from the existing enumeration's indices.
   * @param mainEnumeration
   * @param map
   * @exception NullPointerException thrown if either mainEnumeration 
   * or map are null.
   */
  public MappedEnumeration(Enumeration mainEnumeration, int[] map)
  {
    // Both arguments are required, and this check runs once, here.
    if((mainEnumeration == null) ||
       (map == null))
     throw new NullPointerException();

    this.mainEnumeration = mainEnumeration;
    // The array is stored without copying, so later changes to the caller's array change this
    // mapping.
    this.map = map;
  }

  /**
	 * Obtain the name of the MappedEnumeration - this will return the Name of
	 * the main enumeration.
	 */
	public String getName()
	{
		return mainEnumeration.getName();
	}
	/**
	 * Obtain the Documentation for this MappedEnumeration as an
	 * Annotation. Annotations can be documentation or appinfo.
	 */
	public Annotation getAnnotation()
	{
		return mainEnumeration.getAnnotation();
	}
  /**
   * Finds the index of a particular String in the Enumeration, or -1
   * if no such index exists.
   * @param value
   * @return An index on which value is found.
   */
  public int getIndex(String value)
  {
    // This is a linear search returning the mapped position, not the main one. With map {4, 1},
    // the value at main index 4 is reported at 0.
    for (int i = 0, count = getCount(); i < count; i++)
      if (getValue(i).equals(value))
        return i;

    return -1;
  }

	/**
	 * Get the number of items in this Enumeration.
	 */
  public int getCount()
  {
    return map.length;
  }

	/**
	 * Obtain the value for an item in the mapped enumeration.
	 */
  public String getValue(int index)
  {
    // index is a mapped position and must lie in 0..map.length-1. Any other value throws
    // ArrayIndexOutOfBoundsException.
    return mainEnumeration.getValue(map[index]);
  }

	/**
	 * Obtain the name for an item in the mapped enumeration.
	 */
  public String getName(int index)
  {
    return mainEnumeration.getName(map[index]);
  }

	/**
	 * Obtain the Annotation for an item in the mapped enumeration.
	 */
  public Annotation getAnnotation(int index)
  {
    return mainEnumeration.getAnnotation(map[index]);
  }
  
  public boolean validate(Object object, DataComponent definingDataComponentDecl, ComplexDataObject cdo, ValidationManager manager) throws ValidationException
  {
    // A value must pass the original and also be one of the mapped values
    if (!mainEnumeration.validate(object, definingDataComponentDecl, cdo, manager))
      return false;
    DataType type = definingDataComponentDecl.getType();
    String str = object instanceof String && !(type instanceof AtomicDataType && !Utils.isEmpty(((AtomicDataType) type).getPad()))
        ? (String) object : Utils.formatObjectContent(definingDataComponentDecl, object);
    if (str == null || getIndex(str) >= 0)
      return true;
    manager.fireValidationEvent(new ValidationEvent(object, definingDataComponentDecl, cdo, ValidationResultEnum.FAILED_ENUMERATION_MISMATCH,
        new EventMessage(getName()).with(": The value '").with(Utils.escape(str)).with("' does not match an entry in the enumeration {").with(toString()).with("}")));
    return false;
  }

	/**
	 * Convert the selected map into a readable String.
	 */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    String seperator = "";
    // The separator becomes ", " only after the first item, giving "a, b" with no leading comma.
    for (int i = 0, count = getCount(); i < count; i++, seperator = ", ")
    {
      sb.append(seperator).append(getValue(i));
    }
    return sb.toString();
  }

	/**
	 * @return null
	 */
  public String getErrorCode()
  {
    return null;
  }
}
