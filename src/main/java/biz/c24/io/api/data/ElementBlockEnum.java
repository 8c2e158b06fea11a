package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A typesafe enumeration of element block values.
 * 
 */
public final class ElementBlockEnum implements Serializable
{
   /**
    * Ordinals come from construction order, so these constants receive 0, 1, 2 and onward as
    * declared.
    */
   public static final ElementBlockEnum ALL = new ElementBlockEnum("All");

   public static final ElementBlockEnum EXTENSION = new ElementBlockEnum("Extention");

   public static final ElementBlockEnum RESTRICTION = new ElementBlockEnum("Restriction");

   public static final ElementBlockEnum SUBSTITUTION = new ElementBlockEnum("Substitution");

   public static final ElementBlockEnum EXTENSION_RESTRICTION = new ElementBlockEnum("Extention Restriction");

   public static final ElementBlockEnum EXTENSION_SUBSTITUTION = new ElementBlockEnum("Extention Substitution");

   public static final ElementBlockEnum RESTRICTION_SUBSTITUTION = new ElementBlockEnum("Restriction Substitution");

   //--------------------------------------------------------------------------

   private final String name;

   private ElementBlockEnum(String name)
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

   /** All instances of this typsafe enumeration, in ordinal order. */
   private static final ElementBlockEnum[] INSTANCES =
   {
      ALL,
      EXTENSION,
      RESTRICTION,
      SUBSTITUTION,
      EXTENSION_RESTRICTION,
      EXTENSION_SUBSTITUTION,
      RESTRICTION_SUBSTITUTION
   };

   /**
    * Substitutes the correct instance on deserialization.
    * <p>
    * This ensures that the typesafe enumeration pattern is not broken during deserialization.
    * </p>
    */
   private Object readResolve()
   {
      // Deserialization maps the stored ordinal back to the shared constant, so INSTANCES[i] must
      // be the constant with ordinal i. Keep the declaration order in step when editing.
      return INSTANCES[ordinal];
   }

   /**
    * Get a clone of an array containing all of the enumeration values.
    * @return An array containing the enumeration constants.
    */
   public static ElementBlockEnum[] getEnumArray()
   {
      // A copy is returned so callers cannot reorder or replace the entries readResolve depends
      // on.
      ElementBlockEnum[] arr = new ElementBlockEnum[INSTANCES.length];
      System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
      return arr;
   }

   /**
    * Find an enumeration constant by its name.
    * @param name The <code>String</code> name of the enumeration constant to find.
    * @return An enumeration constant, or <code>null</code> if no match is found.
    */
   public static ElementBlockEnum getEnumValue(String name)
   {
      // Names are compared exactly and case-sensitively, and only against the constants listed in
      // INSTANCES.
      for (int i = 0; i < INSTANCES.length; i++)
         if (INSTANCES[i].getName().equals(name))
            return INSTANCES[i];
      return null;
   }
}
