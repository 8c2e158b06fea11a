/*
 * Defines four number pattern kinds as a serializable type-safe enumeration: each constant holds a
 * display name and a position, and a shared table maps the position back to the constant so
 * deserialized copies resolve to the same objects.
 */
package biz.c24.io.api.data;

import java.io.Serializable;

public final class NumberPatternInstanceEnum implements Serializable
{

  public static final NumberPatternInstanceEnum INTEGER = new NumberPatternInstanceEnum("Integer");

  public static final NumberPatternInstanceEnum NUMBER = new NumberPatternInstanceEnum("Number");

  public static final NumberPatternInstanceEnum CURRENCY = new NumberPatternInstanceEnum("Currency");

  public static final NumberPatternInstanceEnum PERCENT = new NumberPatternInstanceEnum("Percent");

  private final String name;

  private NumberPatternInstanceEnum(String name)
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

  private final int ordinal = nextOrdinal++;

  /**
   * Must list the constants in declaration order, since readResolve indexes it by ordinal: INTEGER
   * 0, NUMBER 1, CURRENCY 2, PERCENT 3.
   */
  private static final NumberPatternInstanceEnum[] INSTANCES =
  {
    INTEGER,
    NUMBER,
    CURRENCY,
    PERCENT
  };

  private Object readResolve()
  {
    return INSTANCES[ordinal];
  }

  public static NumberPatternInstanceEnum[] getEnumArray()
  {
    NumberPatternInstanceEnum[] arr = new NumberPatternInstanceEnum[INSTANCES.length];
    System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
    return arr;
  }

  /**
   * Exact, case-sensitive match on the display name; an unknown or null name gives null.
   */
  public static NumberPatternInstanceEnum getEnumValue(String name)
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
