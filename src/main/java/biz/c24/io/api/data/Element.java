package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A data component which represents xml element.
 * 
 */
public class Element extends DataComponent
{
  private FinalEnum finaL;
  
  private ElementBlockEnum block;
  
  private boolean abstracT;

  /**
   * <p>
   * Whether or not this component represents an element that should be ignored
   * (ie. should never be written out).
   * </p>
   */
  private boolean ignoredElement;

  private boolean nillable;
  
  private Element substitutionGroup;
  
  /**
   * Substitutions and database key refs are stored on the element that has no reference; elements
   * with a reference forward changes to it. Both lists are null when empty.
   */
  private List substitutions;
  
  /**
   * New elements are compositions unless set otherwise.
   */
  private boolean composition = true;
  
  private boolean identifier;
  
  private List databaseKeyRefs;

  private BitMapIndex bitMapIndex;

  /**
   * Construct a new <code>Element</code>.
   */
  public Element()
  {
  }
  
  /**
   * <p>
   * Construct a new <code>Element</code>.
   * </p>
   * 
   * @param name
   *          The String containing the name for this component.
   * @param minCardinality
   *          The <code>int</code> minimum cardinality for this component.
   * @param maxCardinality
   *          The <code>int</code> maximum cardinality for this component.
   * @param dataType
   *          The {@link Class} for this component.
   */
  public Element(String name, int minCardinality, int maxCardinality, Class dataType, DataModel model)
  {
    super(name, minCardinality, maxCardinality, dataType, model);
  }
  
  /**
   * <p>
   * Construct a new <code>Element</code>.
   * </p>
   * 
   * @param name  The String containing the name for this component.
   * @param minCardinality  The <code>int</code> minimum cardinality for this component.
   * @param maxCardinality  The <code>int</code> maximum cardinality for this component.
   * @param dataType  The {@link DataType} for this component.
   */
  public Element(String name, int minCardinality, int maxCardinality, DataType dataType, DataModel model)
  {
    super(name, minCardinality, maxCardinality, dataType, model);
  }

  /**
   * <p>
   * Construct a new <code>Element</code>.
   * </p>
   * 
   * @param name          The String containing the name for this component.
   * @param minCardinality  The <code>int</code> minimum cardinality for this component.
   * @param maxCardinality  The <code>int</code> maximum cardinality for this component.
   * @param ref          The {@link DataComponent} that this element references.
   */
  public Element(String name, int minCardinality, int maxCardinality, Element ref, DataModel model)
  {
    super(name, minCardinality, maxCardinality, ref, model);
  }
  
  
  // Cloning
  Element(Element clone)
  {
    // The lists are copied into new ArrayLists, so adding or removing on the clone leaves the
    // source unchanged. The Element and DatabaseKeyRef entries, substitutionGroup and the enum
    // values are shared.
    super(clone);
    finaL = clone.finaL;
    block = clone.block;
    abstracT = clone.abstracT;
    ignoredElement = clone.ignoredElement;
    nillable = clone.nillable;
    substitutionGroup = clone.substitutionGroup;
    if (clone.substitutions != null)
    {
      substitutions = new ArrayList(clone.substitutions);
    }
    if (clone.databaseKeyRefs != null)
    {
      databaseKeyRefs = new ArrayList(clone.databaseKeyRefs);
    }
    composition = clone.composition;
    identifier = clone.identifier;
  }
  
  /**
   * <p>
   * Create an element with the specified type.
   * </p>
   * 
   * @param typeName
   *          The type of the element.
   * @return The element.
   * @throws IllegalArgumentException
   *           Thrown if this is abstract.
   */
  public Object createObject(String typeName, String typeUri)
  {
    // Abstract elements are never instantiated here.
    if (isAbstract())
      throw new IllegalArgumentException("Element '" + getName() + "' is abstract");
    
    return super.createObject(typeName, typeUri);
  }
  
  public Element getElementRef()
  {
    return (Element)super.getRef();
  }
  
  public FormEnum getForm(boolean deep)
  {
    FormEnum form = super.getForm(deep);
    // An unspecified form falls back to the model's elementFormDefault only when deep is true;
    // with no model the result is null.
    if (form == FormEnum.UNSPECIFIED && deep)
    {
      DataModel model = getModel();
      return model != null ? model.getElementFormDefault() : null;
    }
    else
    {
      return form;
    }
  }
  
  /**
   * Determine whether this element is abstract or not.
   * 
   * @return <code>true</code> if this element is abstract, <code>false</code>
   *         otherwise.
   */
  public boolean isAbstract()
  {
    return abstracT;
  }
  
  /**
   * Set whether this is an abstract element.
   * 
   * @param abstracT
   *          <code>true</code> if this element is abstract, <code>false</code>
   *          otherwise.
   */
  public void setAbstract(boolean abstracT)
  {
    this.abstracT = abstracT;
  }
  
  /**
   * <p>
   * Determine whether this {@link Element} represents an ignored element.
   * </p>
   * 
   * @return <code>true</code> if this element is an ignored element,
   *         <code>false</code> otherwise.
   */
  public boolean isIgnoredElement()
  {
    return ignoredElement;
  }

  /**
   * <p>
   * Set whether or not this {@link Element} element represents one that is
   * ignored.
   * </p>
   * 
   * @param ignoredElement
   *          <code>true</code> if this element represents an ignored element,
   *          <code>false</code> otherwise.
   * @see #isIgnoredElement()
   */
  public void setIgnoredElement(boolean ignoredElement)
  {
    this.ignoredElement = ignoredElement;
  }

  /**
   * Get the derivation methods to which this element blocks.
   * 
   * @return the blocking derivation methods.
   */
  public ElementBlockEnum getBlock()
  {
    return block;
  }
  
  /**
   * Set the derivation methods to which this element blocks.
   * 
   * @param block
   *          the blocking derivation methods.
   */
  public void setBlock(ElementBlockEnum block)
  {
    this.block = block;
  }
  
  /**
   * Get the derivation methods that can not be used to derive from this
   * element.
   * 
   * @return the non derived methods.
   */
  public FinalEnum getFinal()
  {
    return finaL;
  }
  
  /**
   * Set the non-derivation methods.
   * 
   * @param finaL
   *          the non-derivation methods.
   */
  public void setFinal(FinalEnum finaL)
  {
    this.finaL = finaL;
  }
  
  /**
   * Determines whether this element is nillable or not.
   * 
   * @return <code>true</code> if this is nillable, <code>false</code>
   *         otherwise.
   */
  public boolean isNillable()
  {
    Element elementRef = getElementRef();
    // A referencing element always reports the referenced element's nillable setting; its own flag
    // is ignored.
    return null != elementRef ? elementRef.isNillable() : nillable;
  }
  
  /**
   * Set whether this element is nillable or not.
   * 
   * @param nillable
   *          <code>true</code> if this is nillable, <code>false</code>
   *          otherwise.
   */
  public void setNillable(boolean nillable)
  {
    this.nillable = nillable;
  }
  
  /**
   * A convenience method to get the substitution group name.
   * 
   * @return The substitution group name.
   */
  public Element getSubstitutionGroup()
  {
    return substitutionGroup;
  }
  
  /**
   * A convenience method to set the substitution group name.
   * 
   * @param substitutionGroup The name of the substitution group.
   */
  public void setSubstitutionGroup(Element substitutionGroup)
  {
    this.substitutionGroup = substitutionGroup;
  }

  /**
   * <p>
   * Add a substitution to this element.
   * </p>
   * 
   * @param substitution
   *          A {@link Element} that this element could be substituted with.
   */
  public void addSubstitution(Element substitution)
  {
    // Changes go to the referenced element, so every element referring to it sees the same
    // substitutions.
    Element elementRef = getElementRef();
    if (elementRef == null)
    {
      if (substitutions == null)
      {
        substitutions = new ArrayList();
      }
      substitutions.add(substitution);
    }
    else
    {
      elementRef.addSubstitution(substitution);
    }
  }

  /**
   * <p>
   * Remove a substitution from this element.
   * </p>
   * 
   * @param substitution
   *          A {@link Element} that this element could be substituted with.
   */
  public void removeSubstitution(Element substitution)
  {
    Element elementRef = getElementRef();
    if (elementRef == null)
    {
      if (substitutions != null)
      {
        substitutions.remove(substitution);
        // The list is released once empty, so getSubstitutionCount returns 0 and
        // getSubstitution(int) throws.
        if (substitutions.size() == 0)
        {
          substitutions = null;
        }
      }
    }
    else
    {
      elementRef.removeSubstitution(substitution);
    }
  }
  
  /**
   * <p>
   * Get an element substitution by name.
   * </p>
   * 
   * @param name
   *          The name of the element substitution.
   * @return A {@link Element} with the specified name, or <code>null</code> if
   *         not found.
   */
  public Element getSubstitution(String name)
  {
    return getSubstitution(name, null);
  }
  
  /**
   * <p>
   * Get an element substitution by name and namespace.
   * </p>
   * 
   * @param name
   *          The name of the element substitution.
   * @param namespace
   *          The target namespace of the element substitution.
   * @return A {@link Element} with the specified name and namespace, or
   *         <code>null</code> if not found.
   */
  public Element getSubstitution(String name, String namespace)
  {
    Element elementRef = getElementRef();
    if (elementRef == null)
    {
      if (substitutions != null)
      {
        int substitutionCount = substitutions.size();
        for (int i = 0; i < substitutionCount; i++)
        {
          Element e = (Element)substitutions.get(i);
          // A null namespace matches any target namespace; the first match in insertion order is
          // returned.
          if (e.getName().equals(name) && (namespace == null || Utils.equals(e.getModel().getTargetNamespace(), namespace)))
          {
            return e;
          }
        }
      }
      return null;
    }
    else
    {
      return elementRef.getSubstitution(name, namespace);
    }
  }
  
  /**
   * <p>
   * Get one of the element's substitutions.
   * </p>
   * 
   * @param index
   *          The index of the substitution to return.
   * @return A {@link Element} at the specified index.
   */
  public Element getSubstitution(int index)
  {
    Element elementRef = getElementRef();
    if (elementRef == null)
    {
      if (substitutions == null)
      {
        // With no substitutions every index is out of range; otherwise List.get throws
        // IndexOutOfBoundsException for a bad index.
        throw new ArrayIndexOutOfBoundsException();
      }
      else
      {
        return (Element)substitutions.get(index);
      }
    }
    else
    {
      return elementRef.getSubstitution(index);
    }
  }
  
  /**
   * <p>
   * The number of element substitutions available for this element. If there
   * are no substitutions then this will return <code>0</code>.
   * </p>
   * 
   * @return The number of substitutions available.
   */
  public int getSubstitutionCount()
  {
    Element elementRef = getElementRef();
    if (elementRef == null)
    {
      if (substitutions == null)
      {
        return 0;
      }
      else
      {
        return substitutions.size();
      }
    }
    else
    {
      return elementRef.getSubstitutionCount();
    }
  }

  /**
   * <p>
   * A property used by the relational classes to describe this element. Means
   * that this element describes a relationship between the object and it's
   * parent.
   * </p>
   * 
   * @return The composition describing a relationship between the object and
   *         it's parent.
   */
  public boolean isComposition()
  {
    return composition;
  }

  /**
   * <p>
   * A property used by the relational classes to describe this component.
   * </p>
   * 
   * @param composition
   *          The composition describing a relationship between the object and
   *          it's parent.
   */
  public void setComposition(boolean composition)
  {
    this.composition = composition;
  }

  /**
   * <p>
   * A property used by the relational classes to describe this component. Means
   * that this is a unique field within a record and when this changes this
   * complex object is a new record.
   * </p>
   * 
   * @return Whether or not the value of this element is the record identifier.
   */
  public boolean isIdentifier()
  {
    return identifier;
  }

  /**
   * <p>
   * A property used by the relational classes to describe this component.
   * </p>
   * 
   * @param identifier
   *          Whether or not the value of this element is the record identifier.
   */
  public void setIdentifier(boolean identifier)
  {
    this.identifier = identifier;
  }

  /**
   * <p>
   * A set of {@link DatabaseKeyRef} components that describe the key reference
   * properties of this element.
   * </p>
   * 
   * @return An array of {@link DatabaseKeyRef}'s for the element.
   */
  public DatabaseKeyRef[] getDatabaseKeyRefs()
  {
    // As with substitutions, the refs are read from the referenced element when there is one.
    Element elementRef = getElementRef();
    if (elementRef != null)
    {
      return elementRef.getDatabaseKeyRefs();
    }
    if (databaseKeyRefs == null)
    {
      // A new array is returned on each call; changing it does not change the stored refs.
      return new DatabaseKeyRef[0];
    }
    else
    {
      return (DatabaseKeyRef[])databaseKeyRefs.toArray(new DatabaseKeyRef[databaseKeyRefs.size()]);
    }
  }

  /**
   * <p>
   * A set of {@link DatabaseKeyRef} components that describe the key reference
   * properties of this element.
   * </p>
   * 
   * @param databaseKeyRefs
   *          A {@link DatabaseKeyRef} array.
   */
  public void setDatabaseKeyRefs(DatabaseKeyRef[] databaseKeyRefs)
  {
    // As with additions, the refs are set on the referenced element when there is one.
    Element elementRef = getElementRef();
    if (elementRef != null)
    {
      elementRef.setDatabaseKeyRefs(databaseKeyRefs);
      return;
    }
    // The array is copied into a mutable list, so later add and remove calls work and do not write
    // through to the caller's array. An empty array leaves an empty list, not null.
    this.databaseKeyRefs = new ArrayList(Arrays.asList(databaseKeyRefs));
  }

  /**
   * <p>
   * The number of database key references.
   * </p>
   * 
   * @return The count of the {@link DatabaseKeyRef}'s for the element.
   */
  public int getDatabaseKeyRefCount()
  {
    Element elementRef = getElementRef();
    if (elementRef != null)
    {
      return elementRef.getDatabaseKeyRefCount();
    }
    if (databaseKeyRefs == null)
    {
      return 0;
    }
    else
    {
      return databaseKeyRefs.size();
    }
  }

  /**
   * <p>
   * A set of {@link DatabaseKeyRef} components that describe the relationship
   * between this object and all parent objects.
   * </p>
   * 
   * @param index
   *          The index of the database key reference to be returned.
   * @return The {@link DatabaseKeyRef} at the specified index.
   */
  public DatabaseKeyRef getDatabaseKeyRef(int index)
  {
    Element elementRef = getElementRef();
    if (elementRef != null)
    {
      return elementRef.getDatabaseKeyRef(index);
    }
    return (DatabaseKeyRef)databaseKeyRefs.get(index);
  }

  /**
   * Add an additional database key reference to the set for this component.
   * 
   * @param databaseKeyRef
   *          The {@link DatabaseKeyRef}instance to be added.
   */
  public void addDatabaseKeyRef(DatabaseKeyRef databaseKeyRef)
  {
    // As with substitutions, additions go to the referenced element when there is one.
    Element elementRef = getElementRef();
    if (elementRef == null)
    {
      if (databaseKeyRefs == null)
      {
        databaseKeyRefs = new ArrayList();
      }
      this.databaseKeyRefs.add(databaseKeyRef);
    }
    else
    {
      elementRef.addDatabaseKeyRef(databaseKeyRef);
    }
  }

  /**
   * Remove a database key reference from the set for this component.
   * 
   * @param databaseKeyRef
   *          The {@link DatabaseKeyRef} instance to be removed.
   */
  public void removeDatabaseKeyRef(DatabaseKeyRef databaseKeyRef)
  {
    Element elementRef = getElementRef();
    if (elementRef == null)
    {
      if (databaseKeyRefs != null)
      {
        databaseKeyRefs.remove(databaseKeyRef);
        // An emptied list is dropped, so getDatabaseKeyRefCount returns 0 through its null check.
        if (databaseKeyRefs.size() == 0)
        {
          databaseKeyRefs = null;
        }
      }
    }
    else
    {
      elementRef.removeDatabaseKeyRef(databaseKeyRef);
    }
  }

  /**
   * Get the {@link BitMapIndex}
   */
  public BitMapIndex getBitMapIndex()
  {
    return bitMapIndex;
  }
  
  public void setBitMapIndex(BitMapIndex bitMapIndex)
  {
    this.bitMapIndex = bitMapIndex;
  }

  /**
   * Parse the given String and treat it as the value for this Element
   * 
   * @throws ParserException
   */
  public Object parseObject(String str) throws ParserException
  {
    DataType type = this.getType();
    if (type instanceof ComplexDataType)
    {
      try
      {
        // Complex content is read through the model's source, treating the string as this
        // element's content.
        Source s = this.getModel().source();
        s.setReader(new StringReader(str));
        return s.readObject(this);
      }
      catch (IOException ioe)
      {
        // A ParserException from the source is rethrown unchanged; any other IOException is
        // wrapped with this element's name.
        if (ioe instanceof ParserException)
        {
          throw (ParserException)ioe;
        }
        throw new ParserException(ioe, getName());
      }
    }
    
    // Every type that is not complex is treated as simple.
    return ((SimpleDataType)type).parseObject(str);
  }
  

  /**
   * Format an Element by itself
   */
  public String formatObject(Object obj)
  {
    DataType type = this.getType();
    if (type instanceof ComplexDataType)
    {
      // For complex types obj must be a ComplexDataObject; it is written by the model's sink into
      // a string.
      ComplexDataObject cdo = (ComplexDataObject)obj;
      try
      {
        StringWriter w = new StringWriter();
        Sink s = getModel().sink();
        s.setWriter(w);
        s.writeObject(cdo);
        return w.getBuffer().toString();
      }
      catch (IOException ioe)
      {
        // An IOException from the sink is rethrown unchecked, keeping only its message.
        throw new RuntimeException(ioe.getMessage());
      }
    }
    
    if (type instanceof SimpleDataType)
    {
      return ((SimpleDataType)type).formatObject(obj);
    }
    
    // Types that are neither complex nor simple format to an empty string.
    return "";
  }
  

  /**
   * Validates every occurrence of this element in object against the declaration object itself
   * holds, which can differ from this one. Results are combined with &= so that all events fire,
   * rather than stopping at the first failure.
   */
  boolean validateProperties(ComplexDataObject object, ValidationManager manager)
   throws ValidationException
  {
    boolean valid = super.validateProperties(object, manager);
    String name = getName();
    Element e = object.getElementDecl(name);
    DataType type = e.getType();

    // do we run into the xml namespace for xsi issue?
    if (this.getType() != type && Utils.getXsiPrefix(object).length() == 0)
    {
      valid = false;
      manager.fireValidationEvent(new ValidationEvent(
        object,
        e,
        object.getParent(),
        ValidationResultEnum.FAILED_INVALID_NAMESPACES,
        new EventMessage("Types of object ").with(object.getQualifiedName()).with(" and element ").with(name).with(" are different but no namespace mapping found for ").with("http://www.w3.org/2001/XMLSchema-instance")));
    }

    int count = object.getElementCount(name);
    for (int i = 0; i < count; i++)
    {
      Object subObject = object.getElement(name, i);
      if (subObject instanceof ComplexDataObject)
      {
        ComplexDataObject subCdo = (ComplexDataObject)subObject;
        ComplexDataType subCdoType = subCdo.getType();
        // A complex sub-object is checked by its own type rather than by the declared type.
        valid &= subCdoType.validateProperties(subObject, e, object, manager);
        
        // check element declarations of the object that its type does not contain
        int elementDeclCount = subCdo.getElementDeclCount();
        // The counts are compared first; only when the object carries declarations its type lacks
        // are they scanned and validated one by one.
        if (subCdoType.getElementDeclCount() != elementDeclCount)
        {
          for (int j = 0; j < elementDeclCount; j++)
          {
            Element subDecl = subCdo.getElementDecl(j);
            if (!subCdoType.containsElementDecl(subDecl.getName()))
            {
              valid &= subDecl.validateProperties(subCdo, manager);
            }
          }
        }
        
        // check attribute declarations of the object that its type does not contain
        int attrDeclCount = subCdo.getAttrDeclCount();
        // Attribute declarations get the same extra check.
        if (subCdoType.getAttrDeclCount() != attrDeclCount)
        {
          for (int j = 0; j < attrDeclCount; j++)
          {
            Attribute subDecl = subCdo.getAttrDecl(j);
            if (!subCdoType.containsAttrDecl(subDecl.getName()))
            {
              valid &= subDecl.validateProperties(subCdo, manager);
            }
          }
        }
      }
      else
      {
        // Simple values are checked by the type of the declaration found on object.
        valid &= type.validateProperties(subObject, e, object, manager);
      }
    }
    
    return valid;
  }
}
