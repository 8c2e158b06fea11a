package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 Builds a ComplexDataObject from Java Class structure InputStream.

 @see ClassInfo
 @see EnumClassInfo
 @c24.internal
 */
public class JavaClassSource
  extends Source
{
  /**
   * When null, the loader that loaded this class is used.
   */
  private ClassLoader classLoader;
  /**
   * Reflection info is cached per Class for the life of this source, and the cache is not copied
   * by the clone constructor.
   */
  private IdentityHashMap classInfoMap = new IdentityHashMap();
  private IdentityHashMap enumClassInfoMap = new IdentityHashMap();

  /**
   Constructs the instance without setting the InputStream. You must set
   {@link #setInputStream(java.io.InputStream)} before using the instance.
   */
  public JavaClassSource()
  {
  }

  /**
   Clone constructor

   @param clone instance to be cloned
   */
  public JavaClassSource(final JavaClassSource clone)
  {
    super();

    classLoader = clone.classLoader;
  }

  /**
   Constructs the instance with the given InputStream to read from.
   */
  public JavaClassSource(final InputStream stream)
  {
    super(stream);
  }

  // ----------------------------------------------------------------- Methods

  /**
   Invoking this method is considered as an error.
   */
  public void setReader(final Reader reader)
  {
    // Input is read with ObjectInputStream, which needs a byte stream, so a character Reader
    // cannot be used.
    throw new UnsupportedOperationException(
      "unsupported method, use setInputStream(InputStream) instead");
  }

  /**
   Sets the class loader to be used for loading classes.

   @param classLoader to be used
   */
  public void setClassLoader(final ClassLoader classLoader)
  {
    this.classLoader = classLoader;
  }

  /**
   Returns the class loader used for loading classes. This method returns the class loader
   set with {@link #setClassLoader(java.lang.ClassLoader)} method otherwise returns the class
   loader used to load this class.

   @return the class loader to use for loading classes
   */
  public ClassLoader getClassLoader()
  {
    return classLoader != null ? classLoader : getClass().getClassLoader();
  }

  /**
   Reads one ComplexDataObject from the input stream using the given Element.
   Elements not included in the supplied structure will be lost.

   @Content The Java Class stream is deserialized into an object and then
   processed into a {@link ComplexDataObject}. The resultant instance populated
   with any corresponding instance variables.
   */
  public ComplexDataObject readObject(final Element element) throws IOException
  {
    Object obj = readObjectImpl();

    // Create the ComplexDataObject from the supplied schema.
    return convertObject(element, obj);
  }

  /**
   Reads one ComplexDataObject from the input stream and populates the given
   object from it. Use this method to populate an instance that was
   constructed form the supplied schema elsewhere.

   @Content The Java Class stream is deserialized into an object and then
   processed into a {@link ComplexDataObject}. The given
   {@link ComplexDataObject} is populated with any corresponding instance
   variables.
   */
  public void readObject(final ComplexDataObject cdo) throws IOException
  {
    // This is checked before reading, so nothing is consumed from the stream when the target is
    // null.
    if (cdo == null)
    {
      throw new NullPointerException("cdo == null");
    }

    // Deserialize the object.
    Object obj = readObjectImpl();

    // Populate the given object.
    convertObjectImpl(cdo, obj, new IdentityHashMap());
  }

  /**
   Converts the given Object to a ComplexDataObject using the supplied
   Element

   @param element Element to use when creating the ComplexDataObject
   @param obj Object to convert into a ComplexDataObject
   @return the ComplexDataObject
   */
  public ComplexDataObject convertObject(final Element element, final Object obj)
    throws IOException
  {
    // The element must create a ComplexDataObject, otherwise the cast throws ClassCastException.
    ComplexDataObject cdo = (ComplexDataObject)element.createObject();

    convertObjectImpl(cdo, obj, new IdentityHashMap());
    return cdo;
  }

  // ------------------------------------------------------------- Deserialize

  /**
   Deserializes the root object from the input stream and returns it.

   @return The root object
   */
  private Object readObjectImpl() throws IOException
  {
    try
    {
      checkInit();
      // A new ObjectInputStream is opened for each read, matching the sink, which writes a fresh
      // stream header for every object.
      ObjectInputStream ois = new ObjectInputStream(getInputStream())
      {
        protected Class resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          // Classes resolve through getClassLoader() instead of the default lookup. Passing true
          // runs their static initialisers.
          return Class.forName(desc.getName(), true, getClassLoader());
        }
      };
      Object obj = ois.readObject();

      return obj;
    }
    catch (ClassNotFoundException ex)
    {
      throw new IOException("Class not found: " + ex.getMessage());
    }
  }

  // ----------------------------------------------------------- Implementions

  /**
   Converts the given Object into a ComplexDataObject.

   @param cdo ComplexDataObject used to populate the values
   @param obj Object whose values are populated
   @param objects map containing the elements already read
   */
  private void convertObjectImpl(
    final ComplexDataObject cdo,
    final Object obj,
    final IdentityHashMap objects)
    throws IOException
  {

    if (!objects.containsKey(obj))
    {
      try
      {
        // Entries are registered before the children and never removed. Any object reached a
        // second time, whether through a true cycle or through a plain shared reference, is
        // therefore rejected in addElement.
        objects.put(obj, cdo);

        Class clazz = obj.getClass();
        if (clazz.isArray())
        {
          clazz = clazz.getComponentType();
        }

        // Retrieve classInfo
        ClassInfo classInfo = getClassInfo(clazz);

        // For all elements defined in the schema.
        int elementDeclCount = cdo.getElementDeclCount();
        for (int i = 0; i < elementDeclCount; i++)
        {
          Element element = cdo.getElementDecl(i);

          // Skip virtual elements.
          if (!(element instanceof VirtualElement))
          {
            String name = element.getName();

            // A schema element without a getter or field throws IllegalStateException, which is
            // not turned into an IOException here.
            Object childObj = findMemberAndGetValue(clazz, classInfo, name, obj);

            // A null member adds no occurrence.
            if (childObj != null)
            {
              // Array, of objects or primitives; a byte[] stays one binary value.
              if (childObj.getClass().isArray() && !(childObj instanceof byte[]))
              {
                // Array.get boxes primitive values, so an int[] {1, 2} adds two Integer
                // occurrences.
                int count = Array.getLength(childObj);

                for (int j = 0; j < count; j++)
                {
                  addElement(element, cdo, Array.get(childObj, j), objects);
                }
              }
              // List or Set.
              else if (childObj instanceof List || childObj instanceof Set)
              {
                // Members are added in iteration order, which is unspecified for a HashSet. Other
                // collection types fall through to the single-value branch.
                for (Iterator iter = ((Iterable)childObj).iterator(); iter.hasNext();)
                {
                  Object c = iter.next();
                  addElement(element, cdo, c, objects);
                }

              }
              // Single value.
              else
              {
                addElement(element, cdo, childObj, objects);
              }
            }
          }
        }

        // For all attributes defined in the schema.
        int attrDeclCount = cdo.getAttrDeclCount();
        for (int i = 0; i < attrDeclCount; i++)
        {
          String name = cdo.getAttrDecl(i).getName();
          Object childObj = findMemberAndGetValue(clazz, classInfo, name, obj);

          if (childObj != null)
          {
            // Attributes are always treated as simple values, even when the member holds a
            // collection.
            cdo.setAttr(name, convertValue(childObj));
          }
        }
      }
      catch (ClassNotFoundException ex)
      {
        throw new IOException("Class not found: " + ex.getMessage());
      }
      catch (InvocationTargetException ex)
      {
        throw new IOException("Cannot invoke method or constructor: " + ex.getMessage());
      }
      catch (IllegalAccessException ex)
      {
        throw new IOException("Illegal access detected: " + ex.getMessage());
      }
    }
  }

  /**
   Returns the value of the member. The member can be either getter method or field.

   @param clazz class of the source object
   @param classInfo class information of the source object
   @param elementName the element name for which to return the value
   @param sourceObject object to return the value from
   @return the value of the member
   @throws InvocationTargetException lets you know that the exception actually covers
   an exception that was thrown while executing a method
   @throws IllegalAccessException the method is inaccessible due to Java language access control
   @throws IllegalStateException if a getter method or a field is not found for the given element
   */
  private Object findMemberAndGetValue(
    final Class clazz,
    final ClassInfo classInfo,
    final String elementName,
    final Object sourceObject)
    throws IllegalAccessException,
    InvocationTargetException
  {
    // Find getter method for the element
    Method method = classInfo.getGetterMethod(elementName);

    if (method != null)
    {
      // A null argument array calls the getter with no arguments. A getter takes precedence over a
      // field.
      return method.invoke(sourceObject, null);
    }
    else
    {
      // If method not found, look for a field with the element name
      Field field = classInfo.getField(elementName);

      if (field != null)
      {
        return field.get(sourceObject);
      }
      else
      {
        throw new IllegalStateException("Cannot find getter method or field for element: '" + elementName + "' in class: '" + clazz.getName()
          + "'");
      }
    }
  }

  /**
   Helper method to add the sub objects to main ComplexDataObject

   @param element the element to add the value to
   @param cdo ComplexDataObject the sub object is added to
   @param subObj components which will be added to ComplexDataObject
   @param objects hash map containing the objects that have already been read
   */
  private void addElement(
    final Element element,
    final ComplexDataObject cdo,
    final Object subObj,
    final IdentityHashMap objects)
    throws IOException
  {
    // Complex type.
    if (element.getType() instanceof ComplexDataType)
    {
      // Null complex members are skipped, so a list {a, null, b} yields two occurrences.
      if (subObj != null)
      {
        if (objects.containsKey(subObj))
        {
          throw new IllegalStateException("The cyclic references is not allowed in "
            + "tree like structure! The '" + subObj + "' is referenced already'");
        }
        ComplexDataObject subCdo = (ComplexDataObject)element.createObject();
        convertObjectImpl(subCdo, subObj, objects);
        cdo.addElement(element.getName(), subCdo);
      }
    }
    // Simple type.
    else
    {
      // A null simple member from an array or collection is still added, as null.
      cdo.addElement(element.getName(), convertValue(subObj));
    }
  }

  /**
   Converts the given value

   @param value to convert
   @return Object to be returned
   */
  private Object convertValue(final Object value)
  {
    Object newValue = value;

    // StringBuffer and StringBuilder become String. Any other CharSequence, including String, is
    // passed on unchanged.
    if (value instanceof CharSequence)
    {
      // StringBuffer
      if (value instanceof StringBuffer)
      {
        newValue = value.toString();
      }
      // StringBuilder
      else if (value.getClass().getName().equals("java.lang.StringBuilder"))
      {
        newValue = value.toString();
      }
    }
    else if (value != null)
    {
      // A constant with its own body is an instance of an anonymous subclass of its enum
      Class clazz = value instanceof Enum ? ((Enum)value).getDeclaringClass() : value.getClass();
      if (EnumClassInfo.isEnum(clazz))
      {
        // The constant is replaced by its name. A constant missing from the map throws
        // IllegalStateException.
        newValue = getEnumClassInfo(clazz).getValueToNameMap().get(newValue);
        if (newValue == null)
        {
          throw new IllegalStateException("Cannot find constant name for value: '" + value + "' in enum: '" + clazz.getName()
            + "'");
        }
      }
    }

    return newValue;
  }

  /**
   Returns the class information for the given class. If instance of {@link ClassInfo} does not
   exist then this method creates a new instance and caches it.

   @param clazz to return the class information for
   @return the class information
   @throws ClassNotFoundException if the class information cannot be built
   */
  private ClassInfo getClassInfo(final Class clazz) throws ClassNotFoundException
  {
    ClassInfo classInfo = (ClassInfo)classInfoMap.get(clazz);
    if (classInfo == null)
    {
      classInfo = new ClassInfo(clazz);
      classInfoMap.put(clazz, classInfo);
    }
    return classInfo;
  }

  /**
   Returns the enum class information for the given class. If instance of {@link EnumClassInfo} does not
   exist then this method creates a new instance and caches it.

   @param clazz to return the enum class information for
   @return the enum class information
   */
  private EnumClassInfo getEnumClassInfo(final Class clazz)
  {
    EnumClassInfo enumClassInfo = (EnumClassInfo)enumClassInfoMap.get(clazz);
    if (enumClassInfo == null)
    {
      enumClassInfo = new EnumClassInfo(clazz);
      enumClassInfoMap.put(clazz, enumClassInfo);
    }
    return enumClassInfo;
  }

  /**
   Creates and returns the new clone instance

   @return the clone instance
   @java.sync-none
   */
  public Object clone()
  {
    // The clone shares only the class loader, not the caches.
    return new JavaClassSource(this);
  }

  /**
   Returns true.
   */
  public boolean ready()
  {
    // The stream is not probed, so a read can block inside ObjectInputStream until data arrives.
    return true;
  }
}
