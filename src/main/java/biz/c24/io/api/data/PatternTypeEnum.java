/*
 * Defines eight pattern syntaxes as a serializable type-safe enumeration, where each constant has
 * a display name and a position taken from a static counter. Deserialization swaps any copy for
 * the constant at that position in a shared table, so identity comparison keeps working; lookup by
 * name and a copied array of all values are also offered.
 */
package biz.c24.io.api.data;

import java.io.Serializable;

public final class PatternTypeEnum implements Serializable
{

  public static final PatternTypeEnum JAVA_REGEX = new PatternTypeEnum("Java Regex");

  public static final PatternTypeEnum SWIFT = new PatternTypeEnum("SWIFT");

  public static final PatternTypeEnum CREST = new PatternTypeEnum("CREST");

  public static final PatternTypeEnum SCHEMA = new PatternTypeEnum("Schema");

  public static final PatternTypeEnum JAKARTA_REGEXP = new PatternTypeEnum("Jakarta Regex");

  public static final PatternTypeEnum JAKARTA_ORO_AWK = new PatternTypeEnum("Jakarta ORO AWK");

  public static final PatternTypeEnum JAKARTA_ORO_GLOB = new PatternTypeEnum("Jakarta ORO Glob");

  public static final PatternTypeEnum JAKARTA_ORO_PERL5 = new PatternTypeEnum("Jakarta ORO Perl5");

  private final String name;

  private PatternTypeEnum(String name)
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
   * Numbered as constructed, from JAVA_REGEX at 0 through JAKARTA_ORO_PERL5 at 7, which must match
   * the order in INSTANCES.
   */
  private final int ordinal = nextOrdinal++;

  private static final PatternTypeEnum[] INSTANCES =
  {
    JAVA_REGEX,
    SWIFT,
    CREST,
    SCHEMA,
    JAKARTA_REGEXP,
    JAKARTA_ORO_AWK,
    JAKARTA_ORO_GLOB,
    JAKARTA_ORO_PERL5
  };

  private Object readResolve()
  {
    return INSTANCES[ordinal];
  }

  /**
   * Returns a copy so callers cannot reorder the shared table.
   */
  public static PatternTypeEnum[] getEnumArray()
  {
    PatternTypeEnum[] arr = new PatternTypeEnum[INSTANCES.length];
    System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
    return arr;
  }

  public static PatternTypeEnum getEnumValue(String name)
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
