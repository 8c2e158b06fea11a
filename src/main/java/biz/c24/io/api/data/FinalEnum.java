package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A typesafe enumeration of the final constraint values allowed for
 * derivation of a data type.
 *
 * @see Element#setFinal(FinalEnum)
 * 
 */
public final class FinalEnum implements Serializable
{
  /**
   * Ordinals follow declaration order: EXTENSION 0, RESTRICTION 1, ALL 2.
   */
  public static final FinalEnum EXTENSION = new FinalEnum("Extension");

  public static final FinalEnum RESTRICTION = new FinalEnum("Restriction");

  public static final FinalEnum ALL = new FinalEnum("All");


  //--------------------------------------------------------------------------

  private final String name;

  private FinalEnum(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return name;
  }

  //------------------------

  /** Uniquely generated number used to retain object identity after deserialization. */
  private static int nextOrdinal =0;

  /** Uniquely generated number used to retain object identity after deserialization. */
  private final int ordinal = nextOrdinal++;

  /** All instances of this typsafe enumeration. */
  private static final FinalEnum[] INSTANCES =
  {
          EXTENSION,
          RESTRICTION,
          ALL,
  };

  /**
   * Substitutes the correct instance on deserialization.
   * <p>
   * This ensures that the typesafe enumeration pattern is not broken during deserialization.
   * </p>
   */
  private Object readResolve()
  {
    // The ordinal indexes INSTANCES, whose order must match the declaration order above for
    // deserialized values to resolve to the same constants.
    return INSTANCES[ordinal];
  }

  /**
   * Get a clone of an array containing all of the enumeration values.
   *
   * @return An array containing the enumeration constants.
   */
  public static FinalEnum[] getEnumArray()
  {
    // Returns a copy so callers cannot change INSTANCES.
    FinalEnum[] arr = new FinalEnum[INSTANCES.length];
    System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
    return arr;
  }

  /**
   * Find an enumeration constant by its name.
   *
   * @param name The <code>String</code> name of the enumeration constant to find.
   * @return An enumeration constant, or <code>null</code> if no match is found.
   */
  public static FinalEnum getEnumValue(String name)
  {
    // Exact, case-sensitive match: "All" finds ALL, but "all" finds nothing.
    for (int i = 0; i < INSTANCES.length; i++)
      if (INSTANCES[i].getName().equals(name))
        return INSTANCES[i];
    return null;
  }
}
