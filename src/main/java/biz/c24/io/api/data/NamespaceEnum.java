package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * The C24 NamespaceEnum type
 * 
 * <P>
 * The constant values for namespaceConstraint on Wildcards.
 */

public final class NamespaceEnum implements Serializable
{
  public static final NamespaceEnum ANY = new NamespaceEnum("##any");
  public static final NamespaceEnum OTHER = new NamespaceEnum("##other");
  public static final NamespaceEnum TARGET = new NamespaceEnum("##targetNamespace");
  public static final NamespaceEnum LOCAL = new NamespaceEnum("##local");
  
  private final String name;

  /**
   * The constructor is private, so these four constants are the only instances.
   */
  private NamespaceEnum(String name)  { this.name = name; }

  public String tString()       { return name; }

  /**
   * Each instance of this type has an ordinal associated with it.
   * The ordinals are assigned successively in the order the instances
   * are declared; starting at zero.
   */
  private static int nextOrdinal = 0;
  /**
   * The constants are built before "nextOrdinal = 0" runs, counting up from the default 0 to give
   * 0..3. That later reset does not change their ordinals.
   */
  private final int ordinal = nextOrdinal++;

  /**
   * Equivalent to the values() method but as this is an enumeration, we dont
   * want this state to be exposed
   */
  private static final NamespaceEnum[] INSTANCES = {ANY, OTHER, TARGET, LOCAL};

  /**
   * Serialization override - resolves a deserialized value to the
   * canonical instance with the same ordinal
   */
  private Object readResolve() 
  {
    // Returns the canonical constant, so == holds after deserialization. INSTANCES must list the
    // constants in declaration order.
    return INSTANCES[ordinal];
  }
}
