package biz.c24.io.api.data;

/**
 * Enforces content within a predetermined set of values.
 * 
 * 
 */
public interface Enumeration extends Validator, ModelComponent
{
  
  /**
   * Get the &lt;annotation&gt; flowed from the schema for this enumeration
   */
  public Annotation getAnnotation();
  
  /**
   * Get the index associated with the supplied literal, or -1 if not present.
   * 
   * @return The Index of the value, -1 if not found
   */
  public int getIndex(String value);

  /**
   * Get the number of values in the enumeration.
   * 
   * @return number of values in the enumeration.
   */
  public int getCount();

  /**
   * Get the value for a specific index.
   * 
   * @return The String value for the specified index.
   */
  public abstract String getValue(int index);

  /**
   * Get the name associated with a specific index.
   * 
   * @return The String name for the specified index, null if unamed
   */
  public abstract String getName(int index);
  
  /**
   * Get the &lt;annotation&gt; flowed from the schema for a specific literal
   */
  public Annotation getAnnotation(int index);

  /**
   * Get the error used when no Enum literals match the input
   */
  public String getErrorCode();
}
