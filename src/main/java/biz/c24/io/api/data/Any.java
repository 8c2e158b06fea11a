package biz.c24.io.api.data;

/**
 * Interface which defines the partial implementation of common data type
 * attributes for any component.
 */
public interface Any
{
  /**
   * Returns the minimum number of occurrences of the component this type
   * represents in a complex data type.
   * 
   * @return the minimum number of occurrences of the component this type
   *         represents in a complex data type. 0 for optional, 1 for
   *         compulsory.
   */
  public int getMinCardinality();

  /**
   * Returns the maximum number of occurrences of the component this type
   * represents in a complex data type.
   * 
   * @return the maximum number of occurrences of the component this type
   *         represents in a complex data type. Non-repeatable if less than or
   *         equal to 1. If negative, unbounded (ie maximum occurrences limited
   *         only by available memory).
   */
  public int getMaxCardinality();

  /**
   * Gets the name of the component this type represents.
   * @return the name.
   */
  public String getName();

  /**
   * Returns the process contents enumeration for this wildcard.
   * @return the process contents enumeration.
   */
  public ProcessContentsEnum getProcessContents();

  /**
   * Gets the number of namespaces for wildcard set.
   * @return number of namespaces for wildcard set.
   */
  public int getNamespaceCount();

  /**
   * Gets the namespace for wildcard options.
   * @param index the index of the namespace within the list
   * @return the namespace name (URI).
   */
  public String getNamespace( int index );
}
