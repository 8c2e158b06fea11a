package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DocumentRoot;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 Writes Java Class structures from ComplexDataObjects.
 The class type of the destination structure must be set with
 {@link #setRootClass(Class)} before writing.

 @see ClassInfo
 @see EnumClassInfo
 @c24.internal
 */
public class JavaClassSink
  extends Sink
{
  private Class rootClazz;
  /**
   * Reflection info is cached per Class, keyed by identity, for the life of this sink. The map is
   * an unsynchronised IdentityHashMap, so one instance must not convert on several threads at
   * once.
   */
  private IdentityHashMap classInfoMap = new IdentityHashMap();
  private IdentityHashMap enumClassInfoMap = new IdentityHashMap();

  /**
   Constructs the instance without setting the OutputStream. You must set the
   OutputStream with {@link #setOutputStream(OutputStream)} before using the
   instance.
   */
  public JavaClassSink()
  {
  }

  /**
   Clone constructor

   @param clone instance to be cloned
   */
  public JavaClassSink(final JavaClassSink clone)
  {
    super();

    // Only the root class is carried over; the clone starts with empty class and enum info caches
    // and rebuilds them on first use.
    rootClazz = clone.rootClazz;
  }

  /**
   Constructs the instance writing to the given OutputStream.
   */
  public JavaClassSink(final OutputStream stream)
  {
    super(stream);
  }

  /**
   Returns the root class

   @return the root class
   */
  public Class getRootClass()
  {
    return rootClazz;
  }

  /**
   Sets the root class.

   @param rootClazz root class to set
   */
  public void setRootClass(final Class rootClazz)
  {
    this.rootClazz = rootClazz;
  }

  // ----------------------------------------------------------------- Methods

  /**
   Invoking this method is considered as an error.
   */
  public void setWriter(final Writer writer)
  {
    // Output is produced with ObjectOutputStream, which needs a byte stream, so a character Writer
    // cannot be used.
    throw new UnsupportedOperationException(
      "unsupported method, use setOutputStream(OutputStream) instead");
  }

  // ---------------------------------------------------------------- Writings

  /**
   Writes out the Presentation to the OutputStream.
   This method uses a Java Object serialization to write the root object out
   to the stream.

   @param obj ComplexDataObject to be written
   @throws IOException if the object cannot be converted or written
   */
  public void writeObject(final ComplexDataObject obj) throws IOException
  {
    checkInit();

    Object outObj = convertObject(obj);

    // A new ObjectOutputStream is created for each call, so every written object carries its own
    // stream header. The stream is flushed but not closed, so further objects can follow on the
    // same underlying stream. JavaClassSource likewise opens a new ObjectInputStream for each
    // read.
    ObjectOutputStream oos = new ObjectOutputStream(stream());
    // The converted graph must be Serializable, otherwise serialization throws an IOException. A
    // null result from convertObject is written as a null reference.
    oos.writeObject(outObj);
    oos.flush();
  }

  /**
   Converts the given {@link ComplexDataObject} to a structure of Objects

   @param cdo ComplexDataObject to convert
   @return the root Object
   @throws IllegalStateException if no root class was set
   */
  public Object convertObject(final ComplexDataObject cdo) throws IOException
  {
    // This is tested before the null check, so a null cdo still fails when no root class is set.
    // The exception is thrown outside the try, so it reaches the caller unwrapped.
    if (rootClazz == null)
    {
      throw new IllegalStateException("No root class set");
    }
    if (cdo == null)
    {
      return null;
    }
    else
    {
      try
      {
        if (cdo instanceof DocumentRoot)
        {
          // A DocumentRoot is unwrapped and its root element is converted against rootClazz. A
          // root that is not complex is returned as it is, without conversion.
          Object root = ((DocumentRoot)cdo).getRootElement();

          if (root instanceof ComplexDataObject)
          {
            return convertObjectImpl(
              (ComplexDataObject)root,
              rootClazz,
              new IdentityHashMap());
          }
          else
          {
            return root;
          }
        }
        else
        {
          // Each call uses a fresh identity map, so shared children are only reused within a
          // single conversion.
          return convertObjectImpl(cdo, rootClazz, new IdentityHashMap());
        }
      }
      catch (Exception ex)
      {
        // Every exception from the conversion, including IllegalStateException and
        // IllegalArgumentException, becomes an IOException that carries only the message. The
        // cause is not attached.
        throw new IOException(ex.getMessage());
      }
    }
  }

  // ----------------------------------------------------------- Implementions

  /**
   Converts the given ComplexDataObject into an object structure.

   @param cdo ComplexDataObject
   @param clazz runtime class used to construct the instances
   @param objects map containing the objects already created for the elements
   */
  private Object convertObjectImpl(
    final ComplexDataObject cdo,
    final Class clazz,
    final IdentityHashMap objects) throws IOException
  {
    // The lookup is by identity. A cdo reached twice yields the same Java instance, so shared
    // children stay shared and a cycle ends at the instance already registered.
    Object obj = objects.get(cdo);

    if (obj == null)
    {
      // Member arrays are handled through their component type, so this is only reached for the
      // root class or for nested arrays, such as Foo[][].
      if (clazz.isArray())
      {
        throw new IllegalArgumentException(
          "Cannot convert array class: '" + clazz.getName() + "'");
      }

      try
      {
        ClassInfo classInfo = getClassInfo(clazz);
        // A null argument array means no arguments are passed.
        obj = classInfo.getDefaultConstructor().newInstance(null);
        // The instance is registered before its children are filled. A child that refers back to
        // this cdo therefore gets this same, still incomplete, instance instead of recursing
        // forever.
        objects.put(cdo, obj);

        // Elements.
        int elementDeclCount = cdo.getElementDeclCount();
        for (int i = 0; i < elementDeclCount; i++)
        {
          String name = cdo.getElementDecl(i).getName();
          int count = cdo.getElementCount(name);

          // A count of zero means the element is absent, and the member keeps the value the
          // constructor gave it.
          if (count > 0)
          {
            Object childObj;

            // A setter takes precedence over a field. With a setter, the member type is taken from
            // its first parameter.
            Method method = classInfo.getSetterMethod(name);
            Field field = null;
            Class type = null;
            if (method == null)
            {
              field = classInfo.getField(name);
              if (field != null)
              {
                type = field.getType();
              }
            }
            else
            {
              type = method.getParameterTypes()[0];
            }
            if (type == null)
            {
              throw new IllegalStateException("Cannot find setter method or field for element: '" + name + "' in class: '" + clazz.getName()
                + "'");
            }

            // Array
            if (type.isArray())
            {

              // For example, a Foo[] member with 3 occurrences becomes a new Foo[3]. Complex
              // children are built as Foo, and simple values are converted to Foo.
              type = type.getComponentType();

              Object array = childObj = Array.newInstance(type, count);
              for (int j = 0; j < count; j++)
              {
                Object childCdo = cdo.getElement(name, j);
                Object childObjValue;
                if (childCdo instanceof ComplexDataObject)
                {
                  childObjValue = convertObjectImpl((ComplexDataObject)childCdo, type, objects);
                }
                else
                {
                  childObjValue = convertValue(childCdo, type);
                }
                // For a primitive component type, Array.set unwraps the value, so a null or
                // mismatched value throws IllegalArgumentException.
                Array.set(array, j, childObjValue);
              }
            }
            // List
            else if (List.class.isAssignableFrom(type))
            {
              List list;

              int modifiers = type.getModifiers();
              // An abstract or interface type, such as List itself, gets an ArrayList sized to
              // count. A concrete type needs a public no-argument constructor.
              if (Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers))
              {
                list = new ArrayList(count);
              }
              else
              {
                list = (List)type.newInstance();
              }

              for (int j = 0; j < count; j++)
              {
                Object childCdo = cdo.getElement(name, j);
                Object childObjValue;
                if (childCdo instanceof ComplexDataObject)
                {
                  // The class of complex members comes from the generic type argument: List<Foo>
                  // builds Foo instances.
                  childObjValue = convertObjectImpl((ComplexDataObject)childCdo, memberClass(method, field), objects);
                }
                else
                {
                  childObjValue = convertValue(childCdo, type);
                }
                list.add(childObjValue);
              }

              childObj = list;
            }
            // Set
            else if (Set.class.isAssignableFrom(type))
            {
              Set set;

              int modifiers = type.getModifiers();
              if (Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers))
              {
                // Members that are equal collapse in a HashSet, so the set can hold fewer than
                // count members, and the order is not kept.
                set = new HashSet(count);
              }
              else
              {
                set = (Set)type.newInstance();
              }

              for (int j = 0; j < count; j++)
              {
                Object childCdo = cdo.getElement(name, j);
                Object childObjValue;
                if (childCdo instanceof ComplexDataObject)
                {
                  childObjValue = convertObjectImpl((ComplexDataObject)childCdo, memberClass(method, field), objects);
                }
                else
                {
                  childObjValue = convertValue(childCdo, type);
                }
                set.add(childObjValue);
              }

              childObj = set;
            }
            // Single value
            else
            {
              // Only the first occurrence is used; any further occurrences are ignored for a
              // single-valued member.
              Object childCdo = cdo.getElement(name, 0);
              if (childCdo instanceof ComplexDataObject)
              {
                childObj = convertObjectImpl((ComplexDataObject)childCdo, type, objects);
              }
              else
              {
                childObj = convertValue(childCdo, type);
              }
            }

            if (method != null)
            {
              // A primitive parameter given null throws IllegalArgumentException, which is not
              // caught here.
              method.invoke(obj, new Object[]{childObj});
            }
            else
            {
              field.set(obj, childObj);
            }
          }
        }

        // Attributes.
        int attrDeclCount = cdo.getAttrDeclCount();
        for (int i = 0; i < attrDeclCount; i++)
        {
          String name = cdo.getAttrDecl(i).getName();

          // Attributes that are not present are skipped. Present attributes are always converted
          // as simple values to the member type.
          if (cdo.isAttrPresent(name))
          {
            Method method = classInfo.getSetterMethod(name);
            Field field = null;
            Class type = null;
            if (method == null)
            {
              field = classInfo.getField(name);
              if (field != null)
              {
                type = field.getType();
              }
            }
            else
            {
              type = method.getParameterTypes()[0];
            }
            if (type == null)
            {
              throw new IllegalStateException("Cannot find setter method or field for element: '" + name
                + "' in class: '" + clazz.getName() + "'");
            }
            Object childCdo = cdo.getAttr(name);
            Object childObj = convertValue(childCdo, type);

            if (method != null)
            {
              method.invoke(obj, new Object[]{childObj});
            }
            else
            {
              field.set(obj, childObj);
            }
          }
        }
      }
      catch (ClassNotFoundException ex)
      {
        // Only the checked reflection failures are mapped here. Unchecked ones reach
        // convertObject, which wraps them.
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
      catch (NoSuchMethodException ex)
      {
        throw new IOException("Method not found: " + ex.getMessage());
      }
      catch (InstantiationException ex)
      {
        throw new IOException("Class cannot be instantiated: " + ex.getMessage());
      }
    }

    return obj;
  }

  /**
   Returns the member class of a List or Set setter or field, from its generic type.

   @param method the setter, or null when the field is set
   @param field the field, used when there is no setter
   @return the class of the collection's members
   */
  private Class memberClass(final Method method, final Field field)
  {
    // The member type must be parameterized with a plain class, as in List<Foo>. A raw List, or a
    // wildcard argument, makes one of the casts throw ClassCastException.
    Type generic = (method != null) ? method.getGenericParameterTypes()[0] : field.getGenericType();
    return (Class)((ParameterizedType)generic).getActualTypeArguments()[0];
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
   Converts values from {@link String} to other types.

   @param value The value to write
   @param desiredType the class of the value to return
   @return the converted value
   @throws NoSuchMethodException invocation of a non-existing method
   @throws IllegalAccessException the method is inaccessible due to Java language access control
   @throws InvocationTargetException lets you know that the exception actually covers
   an exception that was thrown while executing a method
   @throws InstantiationException class cannot be instantiated
   */
  private Object convertValue(final Object value, final Class desiredType)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException,
    InstantiationException
  {
    // Only String input is converted. Any other value, or a String bound for a String member, is
    // returned unchanged, even if it does not match desiredType.
    Object newValue = value;

    if (value instanceof String && desiredType != String.class)
    {
      if (desiredType == StringBuffer.class)
      {
        newValue = new StringBuffer((String)value);
      }
      else if (desiredType.getName().equals("java.lang.StringBuilder"))
      {
        Constructor constructor = desiredType.getConstructor(new Class[]{String.class});
        newValue = constructor.newInstance(new Object[]{newValue});
      }
      else if (EnumClassInfo.isEnum(desiredType))
      {
        // The constant name is mapped to its value. An unknown name throws IllegalStateException
        // instead of setting null.
        newValue = getEnumClassInfo(desiredType).getNameToValueMap().get(newValue);
        if (newValue == null)
        {
          throw new IllegalStateException("Cannot find constant value with name: '" + value + "' in enum: '" + desiredType.getName()
            + "'");
        }
      }
    }

    return newValue;
  }

  /**
   Creates and returns the new clone instance

   @return the clone instance
   @java.sync-none
   */
  public Object clone()
  {
    // The clone shares only the root class, not the caches.
    return new JavaClassSink(this);
  }
}
