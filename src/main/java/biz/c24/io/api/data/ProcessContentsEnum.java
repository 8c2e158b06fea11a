/*
 * Defines three content-processing modes as a serializable type-safe enumeration with display
 * names. Lookup by name scans a shared table, and deserialization resolves back to the shared
 * constant by name.
 */
package biz.c24.io.api.data;

import java.io.Serializable;

public final class ProcessContentsEnum implements Serializable
{

  public static final ProcessContentsEnum STRICT = new ProcessContentsEnum("Strict");

  public static final ProcessContentsEnum SKIP = new ProcessContentsEnum("Skip");

  public static final ProcessContentsEnum LAX = new ProcessContentsEnum("Lax");

  private final String name;

  private ProcessContentsEnum(String name)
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

  private static int nextOrdinal = 0;

  /**
   * Follows construction order (STRICT 0, SKIP 1, LAX 2), which differs from the table order.
   */
  private final int ordinal = nextOrdinal++;

  private static final ProcessContentsEnum[] INSTANCES =
  {
    STRICT,
    LAX,
    SKIP
  };

  private Object readResolve()
  {
    // INSTANCES is not in declaration order, so resolve by name rather than ordinal
    return getEnumValue(name);
  }

  /**
   * Returns a copy in table order: STRICT, LAX, SKIP.
   */
  public static ProcessContentsEnum[] getEnumArray()
  {
    ProcessContentsEnum[] arr = new ProcessContentsEnum[INSTANCES.length];
    System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
    return arr;
  }

  /**
   * Exact, case-sensitive match; unknown or null names give null.
   */
  public static ProcessContentsEnum getEnumValue(String name)
  {
    for (int i = 0; i < INSTANCES.length; i++)
    {
      if (INSTANCES[i].getName().equals(name))
      {
        return INSTANCES[i];
      }
    }
    return null;
  }
}
