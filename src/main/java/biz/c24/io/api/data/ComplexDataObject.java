package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.TagValuePairSink;
import biz.c24.io.api.presentation.XMLSink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Complex data object holding element values, attribute values, optional simple content and mixed
 * text. Declarations come from the type unless this object adds its own, which are merged by name
 * into an ordered name list. All lists and maps are allocated lazily, so every reader must handle
 * null.
 */
public class ComplexDataObject implements Serializable, Cloneable {
   /** the defining declaration */
   private DataComponent definingDecl;

   /** the actual type of this object */
   private ComplexDataType type;

   /** the actual model where we live */
   private DataModel model;

   /** element values map */
   private Map<String, Object> elementMap;

   /** attribute values map */
   private Map<String, Object> attrMap;

   /** element declarations map */
   private Map<String, Element> elementDeclMap;

   /** attribute declaration map */
   private Map<String, Attribute> attrDeclMap;

   /** ordered element declaration names */
   private List<String> elementDeclNames;

   /** ordered attribute declaration names */
   private List<String> attrDeclNames;

   /** substitute name map for element names */
   private Map<String, String> substituteNameMap;

   /** substitute component map */
   private Map<String, Map<Integer, Element>> substituteComponentMap;

   /** ordering object for <all> types */
   private ComplexDataObject orderingObject;
   /** order mapping for <all> types */
   private int[] orderingMap;

   /** mixed content text list */
   private List<String> mixedContents;

   /** content for simple types */
   private Object content;

   /** parent complex object (if any) */
   private ComplexDataObject parent;

   /** map of properties for the client */
   private Map<Object, Object> clientPropertiesMap;

   /** list of namespace mappings declared on this data object */
   private List<NamespaceMapping> namespaces;

   /** list of comments for this data object */
   private List<String> comments;

   /** map of processing instructions for this data object */
   private Map<String, String> processingInstructions;

   /** cached qualified name */
   private transient String qualifiedName;

   /** Cached log derived from the root document */
   private transient Logger log;

   /** Mapping used for lookups in the namespaces List. */
   private transient Map<String, NamespaceMapping> namespacesByUri;
   /** Mapping used for lookups in the namespaces List. */
   private transient Map<String, NamespaceMapping> namespacesByPrefix;

   /** provides a key for this item used in the object tree */
   private int idKey;

   /** indicates whether this object is using event based validation, false implies exception validation */
   private boolean validationEventBased;

   /**
    * ValidationManager used for the validate() functionality of this DataObject.
    * This allows each object to store different ValidationListeners.
    */
   private ValidationManager validationManager;

   /** List of attribute names which this data component has had populated with a default value at some point.   */
   private List<String> defaultedAttributes;

   /** flag indicating this object is a root object in its own right */
   private static final int FLAG_ROOT = 1;

   /** flag indicating this object is a global element object */
   private static final int FLAG_GLOBAL_ELEMENT = 2;

   /** flag indicating that the type of this object has been substituted */
   private static final int FLAG_TYPE_SUBSTITUTE_PRESENT = 4;

   /** flag indicating the presence of a client properties map object */
   private static final int FLAG_CLIENT_PROPERTIES_PRESENT = 8;

   /** flag indicating the presence of namespace mapping objects */
   private static final int FLAG_NAMESPACES_PRESENT = 16;

   /** flag indicating the presence of comments */
   private static final int FLAG_COMMENTS_PRESENT = 32;

   /** flag indicating the presence of processing instructions */
   private static final int FLAG_PROCESSING_INSTRUCTIONS_PRESENT = 64;

   /** flag indicating the presence of element components */
   private static final int FLAG_ELEMENT_COMPONENTS_PRESENT = 128;

   /** flag indicating the presence of attribute components */
   private static final int FLAG_ATTR_COMPONENTS_PRESENT = 256;

   /** flag indicating the presence of element objects */
   private static final int FLAG_ELEMENTS_PRESENT = 512;

   /** flag indicating the presence of attribute objects */
   private static final int FLAG_ATTRS_PRESENT = 1024;

   /** flag indicating the presence of substitute name mappings */
   private static final int FLAG_ELEMENT_SUBSTITUTES_PRESENT = 2048;

   /** flag indicating the presence of mixed content */
   private static final int FLAG_MIXED_CONTENT_PRESENT = 4096;

   /** flag indicating the presence of content data */
   private static final int FLAG_CONTENT_PRESENT = 8192;

   /** flag indicating the presence of name of a defaulted attribute */
   private static final int FLAG_DEFAULTED_ATTRIBUTES_IS_PRESENT = 16384;


   /**
    * empty constructor for subclasses
    */
   public ComplexDataObject() {
      // nothing to do
   }

   /**
    * construct a DataObject instance with a declaration.
    *
    * @param definingElementDecl the element declaration
    */
   public ComplexDataObject(Element definingElementDecl) {
      this();
      setDefiningElementDecl(definingElementDecl);
   }

   /**
    * construct a DataObject instance with a declaration and a type (e.g. a substitute type).
    *
    * @param definingElementDecl the element declaration
    * @param type the actual type (subclass of declaration type)
    */
   public ComplexDataObject(Element definingElementDecl, ComplexDataType type) {
      this();
      setDefiningElementDecl(definingElementDecl, type);
   }

   /**
    * construct a DataObject instance with an attribute declaration and a type (e.g. a substitute type).
    *
    * @param definingAttrDecl the attribute declaration
    * @param type the actual type (subclass of declaration type)
    */
   public ComplexDataObject(Attribute definingAttrDecl, ComplexDataType type) {
      this();
      setDefiningAttrDecl(definingAttrDecl, type);
   }

   /**
    * construct a DataObject instance with an attribute declaration.
    *
    * @param definingAttrDecl the attribute declaration
    */
   public ComplexDataObject(Attribute definingAttrDecl) {
      this();
      setDefiningAttrDecl(definingAttrDecl);
   }

   /**
    * copy constructor for subclass cloning - for auto generated objects this shouldn't be overridden.
    *
    * @param clone the object to clone
    */
   public ComplexDataObject(ComplexDataObject clone) {
      this();
      // Declaration, type and model are shared, not copied.
      definingDecl = clone.definingDecl;
      type = clone.type;
      model = clone.model;

      // The validation manager is copied through its own copy constructor. Client property keys
      // and values are shared.
      if (clone.validationManager != null)
         validationManager = new ValidationManager(clone.validationManager);
      if (clone.clientPropertiesMap != null)
         clientPropertiesMap = new HashMap<Object, Object>(clone.clientPropertiesMap);

      int count = clone.getNamespaceMappingCount();
      // When a default mapping is required, index 0 is the model's synthesised mapping, not a
      // stored one. Starting at 1 avoids storing it explicitly.
      for (int i = clone.isDefaultNamespaceRequired()?1:0; i < count; i++)
         addNamespaceMapping(clone.getNamespaceMapping(i));

      if (clone.comments != null)
         comments = new ArrayList<String>(clone.comments);

      if (clone.processingInstructions != null)
         processingInstructions = new HashMap<String, String>(clone.processingInstructions);

      if (clone.elementDeclMap != null)
         elementDeclMap = new HashMap<String, Element>(clone.elementDeclMap);

      if (clone.elementDeclNames != null)
         elementDeclNames = new ArrayList<String>(clone.elementDeclNames);

      if (clone.attrDeclMap != null)
         attrDeclMap = new HashMap<String, Attribute>(clone.attrDeclMap);

      if (clone.attrDeclNames != null)
         attrDeclNames = new ArrayList<String>(clone.attrDeclNames);

      if (clone.substituteNameMap != null)
         substituteNameMap = new HashMap<String, String>(clone.substituteNameMap);

      // Each inner map is copied so that substitutions made on the copy do not change the source.
      if (clone.substituteComponentMap != null) {
         substituteComponentMap = new HashMap<String, Map<Integer, Element>>(clone.substituteComponentMap.size());
         for (Iterator<Map.Entry<String, Map<Integer, Element>>> it = clone.substituteComponentMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Map<Integer, Element>> me = it.next();
            substituteComponentMap.put(me.getKey(), new HashMap<Integer, Element>(me.getValue()));
         }
      }

      orderingObject = clone.orderingObject; // must be done before setting order with element additions
      // A separate array is used so that setOrder on the copy does not reorder the source.
      if (clone.orderingMap != null) {
         orderingMap = new int[clone.orderingMap.length];
         for (int i = 0; i < orderingMap.length; i++)
            orderingMap[i] = clone.orderingMap[i];
      }

      // No element values have been copied yet, so slot 0 is padded and each later slot is
      // appended. The copy ends up the same length as the source.
      if (clone.isMixedContentAllowed()) {
         int contentCount = clone.getMixedContentCount();
         for (int i = 0; i < contentCount; i++)
            setMixedContent(clone.getMixedContent(i), i);
      }

      if (clone.isContentAllowed())
         setContent(clone.getContent());

      // Declaration lists were copied above, so added declaration names are accepted here. Values
      // are added by reference, and addElement may re-parent complex values to this copy.
      int eDeclCount = clone.getElementDeclCount();
      for (int i = 0; i < eDeclCount; i++) {
         Element e = clone.getElementDecl(i);
         int eCount = clone.getElementCount(e.getName());
         for (int j = 0; j < eCount; j++) {
            Object obj = clone.getElement(e.getName(), j);
            addElement(e.getName(), obj);
         }
      }

      int aDeclCount = clone.getAttrDeclCount();
      for (int i = 0; i < aDeclCount; i++) {
         Attribute a = clone.getAttrDecl(i);
         // Only attributes with non-null values are copied.
         if (clone.isAttrPresent(a.getName()))
            setAttr(a.getName(), clone.getAttr(a.getName()));
      }

      if (clone.defaultedAttributes != null) {
         defaultedAttributes = new ArrayList<String>(clone.defaultedAttributes);
      }
   }

   /**
    * Initialises the order mapping from the given type.
    */
   private void initOrderMap() {
      // initialise the order map
      if (type.getContentModel() == ContentModelEnum.ALL) {
         // Builds an identity map covering only the type's own declarations. For types other than
         // ALL, any existing map is left as it is.
         int count = type.getElementDeclCount();
         int[] orderingMap = new int[count];
         for (int i = 0; i < count; i++)
            orderingMap[i] = i;
         this.orderingMap = orderingMap;
      }
   }

   // Utility methods

   /**
    * Initialises the object to satisfy the minimum cardinalities of the elements of the object's type.<p>
    *
    * Missing child elements are set to their fixed or default value, else to the first value of the
    * enumeration of their type if it can be parsed, else to a newly created instance.<p>
    *
    * If this object contains complex children then {@link #initToMinCardinality} is called on those
    * child objects.<p>
    *
    * The current types and values are not changed. If there are CHOICEs then only the first option is chosen
    * unless there is one from the contents already, leading to a (potentially) invalid object structure.<p>
    *
    * Child element objects are not initialised if the element or its type is abstract.<p>
    *
    * Required attributes are initialised in the same way as the child elements.
    */
   public void initToMinCardinality() {
      // For a CHOICE that already has a chosen option, only that option is initialised.
      int eDeclCount = getElementDeclCount();
      int first = 0;
      if (type.getContentModel() == ContentModelEnum.CHOICE) {
         // find the chosen child
         for (int i = 0; i < eDeclCount; i++) {
            Element e = getElementDecl(i);
            if (getElementCount(e.getName()) > 0) {
               first = i;
               eDeclCount = i + 1;
               break;
            }
         }
      }
      for (int i = first; i < eDeclCount; i++) {
         Element e = getElementDecl(i);
         // skip abstracts
         DataType type = e.getType();
         // The local type below shadows the field. The CHOICE test further down uses this.type.
         if (e.isAbstract())
            continue;
         if (type instanceof ComplexDataType && ((ComplexDataType)type).isAbstract())
            continue;
         // don't allow it to recurse as it can blow our stack
         if (type instanceof ComplexDataType) {
            // Walks up from this object. If any ancestor already has this type, the element is
            // skipped so that recursive types cannot recurse without end.
            boolean ok = true;
            for (ComplexDataObject obj = this; obj != null && ok; obj = obj.parent)
               if (obj.type == type)
                  ok = false;
            if (! ok)
               continue;
         }
         while (getElementCount(e.getName()) < e.getMinCardinality()) {
            boolean set = false;
            try {
               // The order of attempts is fixed value, then default, then the first enumeration
               // value, then a new object. A parse failure falls through to the next attempt.
               if (e.getFixedValue() != null) {
                  addElement(e.getName(), e.parseObject(e.getFixedValue()));
                  set = true;
               }
               else if (e.getDefaultValue() != null) {
                  addElement(e.getName(), e.parseObject(e.getDefaultValue()));
                  set = true;
               }
            }
            catch (ParserException pe) {
               // could not parse, fall through
            }
            if (! set) {
               // try the first value of the enumeration
               Enumeration enumeration = type.getEnumeration();
               if (enumeration != null && enumeration.getCount() > 0) {
                  try {
                     addElement(e.getName(), e.parseObject(enumeration.getValue(0)));
                     set = true;
                  }
                  catch (ParserException pe) {
                     // could not parse, fall through
                  }
               }
            }
            if (! set)
               addElement(e.getName(), e.createObject());
         }
         // call initToMinCardinality on the added complex objects
         if (type instanceof ComplexDataType) {
            // Every value of a complex-typed element is assumed to be a ComplexDataObject.
            int eCount = getElementCount(e.getName());
            for (int j = 0; j < eCount; j++)
               ((ComplexDataObject)getElement(e.getName(), j)).initToMinCardinality();
         }
         // if a CHOICE, just the first one is chosen and there's nothing more to do
         if (this.type.getContentModel() == ContentModelEnum.CHOICE)
            break;
      }
      int aDeclCount = getAttrDeclCount();
      for (int i = 0; i < aDeclCount; i++) {
         Attribute a = getAttrDecl(i);
         // Attributes that are already set or optional are left alone.
         if (isAttrPresent(a.getName()) || a.isOptional())
            continue;
         boolean set = false;
         try {
            if (a.getFixedValue() != null) {
               setAttr(a.getName(), a.parseObject(a.getFixedValue()));
               set = true;
            }
            else if (a.getDefaultValue() != null) {
               setAttr(a.getName(), a.parseObject(a.getDefaultValue()));
               set = true;
            }
         }
         catch (ParserException pe) {
            // could not parse, fall through
         }
         if (! set) {
            Enumeration enumeration = a.getType().getEnumeration();
            if (enumeration != null && enumeration.getCount() > 0) {
               try {
                  setAttr(a.getName(), a.parseObject(enumeration.getValue(0)));
                  set = true;
               }
               catch (ParserException pe) {
                  // could not parse, fall through
               }
            }
         }
         if (! set)
            setAttr(a.getName(), a.createObject());
      }
   }

   /**
    * get the model of which we are a part
    *
    * @return the model
    */
   public DataModel getModel() {
      // An explicit model, from deserialisation or a copy, wins over the declaration's model,
      // which wins over the type's model.
      if (model != null)
         return model;

      if (null != definingDecl)
         return definingDecl.getModel();
      else
         return this.type.getModel();
   }

   /**
    * get the type definition (or subclass) covering this instance.
    *
    * @return the type definition (or subclass)
    */
   public final ComplexDataType getType() {
      return type;
   }

   /**
    * get the defining declaration
    *
    * @return the defining declaration
    */
   public DataComponent getDefiningDecl() {
      return definingDecl;
   }

   /**
    * set the type of the element.<p>
    *
    * CAUTION: do not call externally unless you are sure about side effects.<p>
    *
    * If the DataObject already contains components, then those children will not be reordered - it is often
    * better to set the type before creating the content.<p>
    *
    * The class of the new type must be the class of the current type or a subclass of it. A <tt>null</tt>
    * type resets the type to the type of the defining declaration.
    *
    * @param type the new type
    *
    * @throws IllegalStateException if the new type is not compatible with the current type
    */
   public void setType(ComplexDataType type) {
      // The new type must be of the current type's class or a subclass of it. Null resets the type
      // to the declaration's type.
      if (type != null) {
         if ((!this.type.getClass().isAssignableFrom(type.getClass())))
            throw new IllegalStateException("The new type for " + getName() + " is derived from the old type");
      }

      this.type = type != null ? type : (ComplexDataType)definingDecl.getType();
   }

   /**
    * get the defining declaration as an element declaration
    *
    * @throws IllegalArgumentException if the content object of this data object is not for an element
    * @return the defining element declaration
    */
   public Element getDefiningElementDecl() {
      if (definingDecl instanceof Element)
         return (Element)definingDecl;

      throw new IllegalArgumentException("Defining declaration is not an element");
   }

   /**
    * set the defining element declaration.
    *
    * @param definingElementDecl the defining declaration
    */
   public void setDefiningElementDecl(Element definingElementDecl) {
      // The current type is passed on, so a substituted type is kept. During construction it is
      // still null and is derived from the declaration.
      setDefiningElementDecl(definingElementDecl, type);
   }

   /**
    * set the defining element declaration and a specific type.
    *
    * @param definingElementDecl the defining element declaration
    * @param type the specific type
    */
   public void setDefiningElementDecl(Element definingElementDecl, ComplexDataType type) {
      // check not abstract
      if (definingElementDecl.isAbstract())
         throw new IllegalArgumentException("Element '" + definingElementDecl.getName() + "' is abstract");

      DataType definingElementDeclType = definingElementDecl.getType();
      // sort out the type to use
      if (type == null) {
         // no type given - we must deduce it from the declaration
         if (! definingElementDeclType.isComplex())
            throw new IllegalArgumentException("Type of element '" + definingElementDecl.getName() + "' is not complex");
         type = (ComplexDataType)definingElementDeclType;
      }

      // check type not abstract
      if (type.isAbstract())
         throw new IllegalArgumentException("Type '" + type.getName() + "' is abstract");

      // validate the object class of the type
      if (! type.isValidObjectClass(getClass()))
         throw new IllegalArgumentException("Type '" + type.getName() + "' is invalid");

      if (type != definingElementDeclType) {
         this.type = type;
      }
      else {
         this.type = (ComplexDataType)definingElementDeclType;
      }
      // set the defining decl
      this.definingDecl = definingElementDecl;
      // The order map is rebuilt from the new type.
      initOrderMap();
   }

   /**
    * get the defining declaration as an attribute declaration
    *
    * @throws IllegalArgumentException if the content object of this data object is not for an attribute
    * @return the defining attribute declaration
    */
   public Attribute getDefiningAttributeDecl() {
      if (definingDecl instanceof Attribute)
         return (Attribute)definingDecl;

      throw new IllegalArgumentException("Defining declaration is not an Attribute");
   }

   /**
    * set the defining attribute declaration
    *
    * @param definingAttrDecl the defining attribute declaration
    */
   public void setDefiningAttrDecl(Attribute definingAttrDecl) {
      setDefiningAttrDecl(definingAttrDecl, type);
   }

   /**
    * set the defining attribute declaration and a specific type
    *
    * @param definingAttrDecl the defining attribute declaration
    * @param type the specific type
    */
   public void setDefiningAttrDecl(Attribute definingAttrDecl, ComplexDataType type) {
      DataType definingDeclType = definingAttrDecl.getType();
      // sort out the type to use
      if (type == null) {
         // no type given - we must deduce it from the declaration
         if (! definingDeclType.isComplex())
            throw new IllegalArgumentException("Type of attribute '" + definingAttrDecl.getName() + "' is not complex");
         type = (ComplexDataType)definingDeclType;
      }

      // check type not abstract
      if (type.isAbstract())
         throw new IllegalArgumentException("Type '" + type.getName() + "' is abstract");

      if (type != definingDeclType)
         this.type = type;
      else
         this.type = (ComplexDataType)definingDeclType;
      // set the defining decl
      this.definingDecl = definingAttrDecl;
      initOrderMap();
   }

   /**
    * determine whether the object allows mixed content
    *
    * @return <code>true</code> if allowed, else <code>false</code>
    */
   public boolean isMixedContentAllowed() {
      return type.isMixed();
   }

   /**
    * get the mixed content at the index, as obtained from before the event at the index
    *
    * @param index the index of the event in the mixed content
    * @throws IllegalArgumentException if the type does not allow mixed content
    */
   public String getMixedContent(int index) {
      if (! isMixedContentAllowed())
         throw new IllegalArgumentException("no mixed content allowed");

      synchMixedContent();
      return mixedContents.get(index);
   }

   /**
    * Get the number of positions potentially used for mixed content - this includes all mixed content and
    * any (non mixed) element content interspersed in the mixed content stream.<p>
    *
    * @return the number of potential mixed content slots
    */
   public int getMixedContentCount() {
      if (! isMixedContentAllowed())
         throw new IllegalArgumentException("no mixed content allowed");

      synchMixedContent();
      return mixedContents.size();
   }

   /**
    * set the mixed content before the event with the given index
    *
    * @param index the index of the event in the mixed content
    * @param mixedContent the mixed content string
    * @throws IllegalArgumentException if the type does not allow mixed content
    */
   public void setMixedContent(String mixedContent, int index) {
      if (!isMixedContentAllowed())
         throw new IllegalArgumentException("no mixed content allowed");

      synchMixedContent();
      // An index equal to the size appends. Any larger index throws from the list.
      if (index == mixedContents.size())
         mixedContents.add(mixedContent);
      else
         mixedContents.set(index, mixedContent);
   }

   /**
    * synchronise the mixed content list with the current contents of the object.<p>
    *
    * this ensures there are sufficient null entries in the mixed content list such that mixed content
    * can be sparse on a potential basis. ensureCapacity is used on the ArrayList implementation
    * in order to preallocate capacity (ArrayLists only)
    */
   private void synchMixedContent() {
      if (!isMixedContentAllowed())
         throw new RuntimeException("Mixed content is not allowed");
      // One slot is needed before each element value plus one after the last. For example, 3
      // values need 4 slots, indices 0 to 3. Extra slots are padded with null and never trimmed
      // here.
      int count = getTotalElementCount() + 1;
      // ensure we have enough space - up to elements + 1 for content at front of elements
      if (mixedContents == null)
         mixedContents = new ArrayList<String>(count);
      else if (mixedContents instanceof ArrayList)
         ((ArrayList)mixedContents).ensureCapacity(count);
      // ensure there enough empty slots to cover the range to the last content thats in use
      for (int i = mixedContents.size(); i < count; i++)
         mixedContents.add(null);
   }

   /**
    * determine whether the object allows normal content
    *
    * @return <code>true</code> if allowed, else <code>false</code>
    */
   public boolean isContentAllowed() {
      return type.getContentType() != null;
   }

   /**
    * get the content object
    *
    * @throws IllegalArgumentException if content not allowed
    * @return the content object
    */
   public Object getContent() {
      if (!isContentAllowed())
         throw new IllegalArgumentException("no content allowed");
      return content;
   }

   /**
    * set the content object
    *
    * @param content the content object
    * @throws IllegalArgumentException if content not allowed
    */
   public void setContent(Object content) {
      if (!isContentAllowed())
         throw new IllegalArgumentException("no content allowed");
      this.content = content;
   }

   /**
    * Create a new content object from the content type and set it as the content of this object
    *
    * @throws IllegalArgumentException if content not allowed
    * @return the newly created content object
    */
   public Object createContentObject() {
      if (!isContentAllowed())
         throw new IllegalArgumentException("no content allowed");
      content = type.getContentType().createObject(definingDecl);
      return content;
   }


   /**
    * change the order of a child to another position.
    *
    * @param originalIndex the original index
    * @param newIndex the new index
    */
   public void setOrder(int originalIndex, int newIndex) {
      // Swaps two entries rather than moving one. For example, map [0,1,2] with setOrder(0,2)
      // becomes [2,1,0]. Without an ordering map, the call has no effect.
      if (orderingMap != null) { // swap does the trick
         int temp = orderingMap[originalIndex];
         orderingMap[originalIndex] = orderingMap[newIndex];
         orderingMap[newIndex] = temp;
      }
   }

   /**
    * get the correct index for non-all objects - the client may be refering to indices following movement
    * of elements, but low-level refers to the indices in the storage
    */
   private int order(int index) {
      if (orderingMap == null)
         return index;
      return orderingMap[index];
   }

   /**
    * reverse going from the non-all storage index to the external index
    */
   private int unorder(int index) {
      if (orderingMap == null)
         return index;
      // Linear search for the storage index. For example, with map [2,1,0], unorder(2) returns 0.
      for (int i = 0; i < orderingMap.length; i++)
         if (orderingMap[i] == index)
            return i;
      return index; // if order map corrupt
   }

   // support for substitutes

   /**
    * get the ultimate substituted name
    *
    * @param name the name to resolve
    * @return the resolved substituted name
    */
   public String getSubstitute(String name) {
      // get the substitute component map referred to by the substitute name map
      String substituteName;
      // Resolution order: a recorded substitution, then a direct declaration, then any declaration
      // whose element reference accepts the name as a substitute. An unknown name is returned
      // unchanged rather than rejected.
      if (substituteNameMap != null && (substituteName = substituteNameMap.get(name)) != null)
         return substituteName;
      if ((elementDeclMap != null && elementDeclMap.containsKey(name)) ||
          (type.containsElementDecl(name)))
         return name;
      // maybe not directly here, but perhaps permitted elsewhere in the list
      for (int i = 0, count = getElementDeclCount(); i < count; i++) {
          Element e = getElementDecl(i);
          Element eRef = e.getElementRef();
          if (eRef != null && eRef.getSubstitution(name, null) != null) {
              return e.getName();
          }
      }
      return name;
   }

   /**
    * make substitution using the parser with the given index
    *
    * @param name the name to substitute
    * @param index the index for the parser
    * @return the resolved name of the substitution
    */
   protected String makeSubstitution(String name, int index) {
      // A directly declared name is returned as is, or mapped to its recorded substitution. No new
      // mapping is recorded in that case.
      if (containsElementDecl(name)) { // direct reference to the name
         String substituteName;
         if (substituteNameMap!=null && (substituteName = substituteNameMap.get(name)) != null)
            // name already has a substitution made previously
            name = substituteName;
         return name;
      }
      // ELSE name may be a substitution head
      Element sub = null;
      // search in this type for the name substitutes one of its element - ignore abstract for this impl!
      for (int i = 0, count = getElementDeclCount(); i < count && sub == null; i++) {
         // The first declaration that accepts the name as a substitute wins.
         Element e = getElementDecl(i);
         sub = e.getSubstitution(name);
      }

      if (sub == null)
         throw new IllegalArgumentException(name + " is not a valid substitution for any element of " + getName());

      if (substituteNameMap == null)
         substituteNameMap = new HashMap<String, String>(1);
      if (substituteComponentMap == null)
         substituteComponentMap = new HashMap<String, Map<Integer, Element>>(1);

      // The substituting name maps to its group head. The head keeps the substituting Element for
      // each value index, so different indices can hold different substitutes.
      String substituteName = sub.getSubstitutionGroup().getName();
      substituteNameMap.put(sub.getName(), substituteName);
      // An index of -1 records the next append position, taken from the current count. The count
      // is read under the head name, where the values are stored.
      Map<Integer, Element> m = substituteComponentMap.get(substituteName);
      if (m == null)
         substituteComponentMap.put(substituteName, m = new HashMap<Integer, Element>(1));
      // this use case : substituting name with a different name, thats had a substitution made previously at multiple indices
      m.put(new Integer(index == -1 ? getElementCount(substituteName) : index), sub);

      return substituteName;
   }

   /**
    * remove the substitution at the given index, and return the discovered name using getSubstitute()
    *
    * @param name the name to substitute
    * @param index the index for the parser
    * @return the resolved name of the substitution
    */
   protected String unmakeSubstitution(String name, int index) {
      String substitute = getSubstitute(name);
      // This acts only when the name resolved to a different head, since otherwise nothing was
      // recorded.
      if (!substitute.equals(name) && (substituteComponentMap != null)) { // did substitute
         Map<Integer, Element> m = substituteComponentMap.get(substitute);
         if (m != null) {
            // only remove item if the name has already been substituted
            m.remove(new Integer(index));
            // if thats the only entry then remove from maps
            if (m.isEmpty()) {
               // Once the head has no substituted indices left, the head entry and the name
               // mapping are dropped. The component map becomes null when it empties.
               substituteComponentMap.remove(substitute);
               if (substituteComponentMap.isEmpty())
                  substituteComponentMap = null;
               substituteNameMap.remove(name);
            }
         }
      }
      return substitute;
   }

   /**
    * does nothing
    */
   public void initElementsFromType(boolean clear) {
      /* no-op */
   }

   /**
    * add an element declaration to the object
    *
    * @param element the element declaration
    */
   public void addElementDecl(Element element) {
      this.addElementDecl(element, getElementDeclCount());
   }

   /**
    * add an element declaration to the object at the given index, this allows the mixed content to be
    * correctly interleaved.
    *
    * @param element the element declaration
    * @param index the index as per getElementDeclIndex(Element)
    */
   public void addElementDecl(Element element, int index) {
      String elementName = element.getName();
      if (containsElementDecl(elementName))
         throw new IllegalArgumentException("Element declaration " + elementName + " already present");

      // initialise the current element declaration list by initialising it with the base names
      if (elementDeclNames == null) {
         // On the first added declaration, the current names are snapshotted through
         // getElementDecl(i). From then on the count comes from this list, not from the type.
         int eCount = type.getElementDeclCount();
         List<String> l = new ArrayList<String>(eCount + 1);
         for (int i = 0; i < eCount; i++)
            l.add(getElementDecl(i).getName());
         elementDeclNames = l;
      }
      if (elementDeclMap == null) // ensure map is allocated
         elementDeclMap = new HashMap<String, Element>(1);
      // The index is a position in the merged list and may fall anywhere in it. Adding a name that
      // is already declared throws before any state changes.
      elementDeclNames.add(index, elementName);
      elementDeclMap.put(elementName, element);
   }

   /**
    * get the declared number of element declarations
    *
    * @return the number of elements declared
    */
   public final int getElementDeclCount() {
      if (elementDeclNames != null)
         return elementDeclNames.size();
      else
         return type.getElementDeclCount();
   }

   /**
    * get an element declaration
    *
    * @param index the index
    * @return the element declaration
    */
   public Element getElementDecl(int index) {
      // Maps an external index to a storage index. The ordering object's map is used if one is
      // attached, otherwise this object's own map for ALL types. The index is then adjusted past
      // any added declarations.
      if (orderingObject != null)
         index = orderingObject.order(index);
      else if (type.getContentModel() == ContentModelEnum.ALL)
         index = order(index);
      // compensate for the added element declarations
      if (elementDeclNames != null) {
         Element e;
         if ((e = elementDeclMap.get(elementDeclNames.get(index))) != null)
            return e;
         // must adjust the index to bypass the added declarations in the normal type
         int count = index; // index will be adjusted in place
         // Counts added declarations that precede the index to find the type's own index. For
         // example, with names [a, X, b] where X was added, index 2 gives type index 1.
         for (int i = 0; i < count; i++)
            if (elementDeclMap.get(elementDeclNames.get(i)) != null)
               index--;
      }
      return type.getElementDecl(index);
   }

   /**
    * get the element decl for the given substitute name (and index), falling back to getElementDecl(name),
    * which will resolve the substitute name in the type
    *
    * @param name the name to use
    * @param index the index the name as a substitute is found
    * @return the relevant element declaration
    */
   public Element getElementDecl(String name, int index) {
      // A substitute recorded for this exact index takes precedence over the head's declaration.
      if (substituteComponentMap != null && substituteComponentMap.containsKey(name)) {
         Map<Integer, Element> m = substituteComponentMap.get(name);
         Integer i = new Integer(index);
         // do we have a substitute ? does it differ?
         if (m.containsKey(i))
            return m.get(i);
      }
      return getElementDecl(name);
   }

   /**
    * get the local element declaration for the name
    *
    * @param name the name of the element
    * @throws IllegalArgumentException if the name is not known
    * @return the local element declaration
    */
   public Element getElementDecl(String name) {
      // Lookup order: added declarations, then the type, then both again under the substitute
      // name.
      Element declared;
      if (elementDeclMap != null && (declared = elementDeclMap.get(name)) != null)
         return declared;
      Element resolved;
      if ((resolved = type.getElementDeclImpl(name)) != null)
         return resolved;

      String newName = getSubstitute(name);
      if (elementDeclMap != null && (resolved = elementDeclMap.get(newName)) != null)
         return resolved;
      if ((resolved = type.getElementDeclImpl(newName)) != null) // map first!
         return resolved;

      throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
   }

   /**
    * get the index of the element declaration by the name
    *
    * @param element the element declaration to find
    * @return the index of the element declaration
    */
   public int getElementDeclIndex(Element element) {
      // This is the reverse of getElementDecl(int). The index is found in the merged name list,
      // including added declarations, and then unordered. A missing name gives -1, which unorder
      // leaves unchanged.
      int index;
      index = elementDeclNames != null ? elementDeclNames.indexOf(element.getName()) :
         type.getElementDeclIndex(element);
      if (orderingObject != null)
         index = orderingObject.unorder(index);
      else if (type.getContentModel() == ContentModelEnum.ALL)
         index = unorder(index);
      return index;
   }

   /**
    * determine if an element declaration of a name is declared for this object
    *
    * @param name the name of the element declaration
    * @return <tt>true</tt> if present else <tt>false</tt>
    */
   public boolean containsElementDecl(String name) {
      String substituteName;
      // Recorded substitute names are accepted as their head's declaration.
      if (substituteNameMap != null && ((substituteName = substituteNameMap.get(name)) != null))
         name = substituteName;
      return elementDeclMap != null && elementDeclMap.containsKey(name) || type.containsElementDecl(name);
   }

   /**
    * get the number of values for the named element declaration
    *
    * @param name the name of the element
    * @throws IllegalArgumentException if the declaration is not present on the object
    * @return the number of occurrences of the name declaration
    */
   public int getElementCount(String name) {
      if (containsElementDecl(name)) {
         if (elementMap == null)
            return 0;
         Object obj = elementMap.get(name);
         if (obj == null)
            return 0;
         if (obj instanceof List)
            return ((List)obj).size();
         return 1;
      }

      throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
   }

   /**
    * get an value for the declaration with the given name at the given index
    *
    * @param name the name of the declaration
    * @param index the index to retrieve
    * @throws IllegalArgumentException if the declaration is not present on the object
    * @return the value at the index
    */
   public Object getElement(String name, int index) {
      if (containsElementDecl(name)) {
         if (elementMap == null)
            return null;
         Object obj = elementMap.get(name);
         if (obj instanceof List)
            return ((List)obj).get(index);
         if (index != 0)
            throw new ArrayIndexOutOfBoundsException();
         return obj;
      }

      throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
   }

   /**
    * always returns <tt>null</tt>
    */
   public Object getRawElement(String name, int index) {
      return null;
   }

   /**
    * get an array of all of the values for the named element declaration
    *
    * @param name the name of the declaration
    * @return the array, or <code>null</code> if none present.
    */
   public Object[] getElements(String name) {
      if (containsElementDecl(name)) {
         if (elementMap == null)
            return null;
         // The array is created with the declaration type's valid object class, so the result can
         // be cast to that array type. It is null only when no value was ever stored, and empty
         // when this name has no values.
         Object[] arr = (Object[])Array.newInstance(getElementDecl(name).getType().getValidObjectClass(), getElementCount(name));
         for (int i = 0; i < arr.length; i++)
            arr[i] = getElement(name, i);
         return arr;
      }

      throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
   }

   /**
    * find the index where the given value is for a named declaration
    *
    * @param name the name of the declaration
    * @param value the value to find
    * @return the index
    */
   public int getElementIndex(String name, Object value) {
      if (containsElementDecl(name)) {
         if (elementMap == null)
            return -1;
         Object el = elementMap.get(name);
         if (el instanceof List)
            return ((List)el).indexOf(value);
         // A single value is matched by identity, while a list is searched with equals.
         if (value == el) // test for identical objects only!
            return 0;
         return -1;
      }

      throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
   }

   /**
    * add an element value for a given declaration
    *
    * @param name the name of the declaration
    * @param value the value to add
    */
   public void addElement(String name, Object value) {
      if (containsElementDecl(name)) {
         if (elementMap == null)
            elementMap = new HashMap<String, Object>(1);
         if (value instanceof ComplexDataObject) {
            ((ComplexDataObject)value).setParent(this, name);
         }
         // elementMap is never cleared on removal, so some null types will appear
         Object obj = elementMap.get(name);
         // Each name holds null, a single value, or an ArrayList once a second value arrives.
         // Every reader here must handle all three forms.
         if (obj == null)
            elementMap.put(name, value);
         else if (obj instanceof List)
            ((List)obj).add(value);
         else {
            // On the second value, the single value is promoted to a list. For example, adding v1
            // then v2 stores [v1, v2].
            List l = new ArrayList<Object>(2);
            l.add(obj);
            l.add(value);
            elementMap.put(name, l);
         }
      }
      else
         throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
   }

   /**
    * set the element
    *
    * @param name the name of the declaration
    * @param index the index
    * @param value the value to set
    */
   public void setElement(String name, int index, Object value) {
      if (containsElementDecl(name)) {
         // Only existing positions can be replaced, so this never appends. Use addElement to grow.
         if (index < 0 || index >= getElementCount(name))
            throw new ArrayIndexOutOfBoundsException();
         if (value instanceof ComplexDataObject)
            ((ComplexDataObject)value).setParent(this, name);
         if (elementMap == null)
            elementMap = new HashMap<String, Object>(1);
         Object obj = elementMap.get(name);
         if (obj == null)
            elementMap.put(name, value);
         else if (obj instanceof List)
            ((List)obj).set(index, value);
         else
            elementMap.put(name, value);
         return;
      }

      throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
   }

   /**
    * set the element values for the name to the array - to remove the array pass in null
    *
    * @param name the name of the declaration
    * @param values the array of values to set
    */
   public void setElements(String name, Object[] values) {
      // Passing null clears all values. Old complex values are detached as they are removed.
      removeElements(name);
      if (values != null)
         for (int i = 0; i < values.length; i++)
            addElement(name, values[i]);
   }

   /**
    * removes the element at the given index for the given name
    *
    * @param name the name of the declaration
    * @param index the index to remove
    */
   public void removeElement(String name, int index) {
      if (containsElementDecl(name)) {
         if (elementMap != null) {
            Object obj = elementMap.get(name);
            Object value;
            if (obj instanceof List) {
               List l = (List)obj;
               value = l.remove(index);
               // A list that shrinks to one entry is collapsed back to the bare value, so the
               // single-value form returns.
               if (l.size() == 1)
                  elementMap.put(name, l.get(0));
            }
            else {
               if (index != 0)
                  throw new ArrayIndexOutOfBoundsException();
               // The key is kept with a null value rather than removed, so getElementCount returns
               // 0 and getTotalElementCount skips it.
               value = elementMap.put(name, null);
            }
            // A removed complex child is detached, making it a root in its own right.
            if (value instanceof ComplexDataObject)
               ((ComplexDataObject)value).setParent(null, name);
         }
      }
      else
         throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
   }

   /**
    * removes all elements for the given name
    *
    * @param name the name of the declaration
    */
   public void removeElements(String name) {
      int i = getElementCount(name);
      // Removal runs from the last index so that earlier indices stay valid. For example, [a,b,c]
      // becomes [a,b], then the bare value a, then null.
      while (i-- > 0)
         removeElement(name, i);
   }

   /**
    * get the single element value for the given name
    *
    * @param name the name
    * @return the element value for the index
    */
   public Object getElement(String name) {
      return getElement(name, 0);
   }

   /**
    * get the total number of elements, where null entries are not counted
    *
    * @return the total number of elements
    */
   public int getTotalElementCount() {
      int totalCount = 0;
      if (elementMap != null && !elementMap.isEmpty()) {
         for (Iterator it = elementMap.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            // Null entries left by removals are not counted.
            if (obj instanceof List)
               totalCount += ((List)obj).size();
            else if (obj != null)
               totalCount++;
         }
      }
      return totalCount;
   }

   /**
    * removes all elements for the given name
    *
    * @param name the name of the element
    */
   public void clearElements(String name) {
      removeElements(name);
   }


   /** does nothing */
   public void initAttrsFromType(boolean clear) {
      /* no-op */

   }

   /**
    * add an attribute declaration
    *
    * @param attr the attribute declaration
    */
   public void addAttrDecl(Attribute attr) {
      this.addAttrDecl(attr, getAttrDeclCount());
   }

   /**
    * add an attribute declaration at the specific index.
    *
    * @param attr the attribute declaration
    * @param index the index as per getAttrDeclIndex(Attribute)
    */
   public void addAttrDecl(Attribute attr, int index) {
      String attrName = attr.getName();
      if (containsAttrDecl(attrName))
         throw new IllegalArgumentException("Attribute declaration " + attrName + " already present");

      if (attrDeclNames == null) {
         // attrDeclNames is still null here, so this is the type's attribute count. The list then
         // becomes the source for the count.
         int aCount = getAttrDeclCount();
         List<String> l = new ArrayList<String>(aCount + 1);
         for (int i = 0; i < aCount; i++)
            l.add(getAttrDecl(i).getName());
         attrDeclNames = l;
      }
      if (attrDeclMap == null)
         attrDeclMap = new HashMap<String, Attribute>(1);
      attrDeclNames.add(index, attrName);
      attrDeclMap.put(attrName, attr);
   }

   /**
    * get the count of attribute declarations
    *
    * @return the count of attribute declarations
    */
   public int getAttrDeclCount() {
      if (attrDeclNames != null)
         return attrDeclNames.size();
      else
         return type.getAttrDeclCount();
   }

   /**
    * get an attribute declaration
    *
    * @param index the index
    * @return the attribute declaration
    */
   public Attribute getAttrDecl(int index) {
      if (attrDeclNames == null)
         return type.getAttrDecl(index);
      Attribute e;
      if ((e = attrDeclMap.get(attrDeclNames.get(index))) != null)
         return e;
      // must adjust the index to bypass the added declarations in the normal type
      int count = index; // index will be adjusted in place
      // Skips added attribute declarations in front of the index. For example, with names [x, A,
      // y] where A was added, index 2 gives type attribute 1.
      for (int i = 0; i < count; i++)
         if (attrDeclMap.get(attrDeclNames.get(i)) != null) index--;
      return type.getAttrDecl(index);
   }

   /**
    * get the attribute declaration for the name
    *
    * @param name the name of the attribute
    * @throws IllegalArgumentException if not a name known
    * @return the attribute declaration
    */
   public Attribute getAttrDecl(String name) {
      if (attrDeclMap != null && attrDeclMap.containsKey(name))
         return attrDeclMap.get(name);
      if (type.containsAttrDecl(name))
         return type.getAttrDecl(name);
      throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toAttrNamesString());
   }

   /**
    * get the index in the order of the given attribute declaration
    *
    * @param attr the attribute declaration to find
    * @return the index, or -1 if the attribute is not declared
    */
   public int getAttrDeclIndex(Attribute attr) {
      return attrDeclNames != null ? attrDeclNames.indexOf(attr.getName()) :
         type.getAttrDeclIndex(attr);
   }

   /**
    * determine if the named attribute declaration is declared in this object
    *
    * @param name the name of the attribute declaration
    * @return <tt>true</tt> if present, else <tt>false</tt>
    */
   public boolean containsAttrDecl(String name) {
      return attrDeclMap != null && attrDeclMap.containsKey(name) || type.containsAttrDecl(name);
   }

   /**
    * determine if the given attribute in named by the name has been set
    *
    * @param name the name of the attribute declaration
    * @throws IllegalArgumentException if the name is not recognised
    * @return <tt>true</tt> if the value is set, else <tt>false</tt> (if the value is set to null)
    */
   public boolean isAttrPresent(String name) {
      if (containsAttrDecl(name))
         return attrMap != null && attrMap.get(name) != null;
      throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toAttrNamesString());
   }

   /**
    * get the value of the attribute with the given name
    *
    * @param name the name of the attribute
    * @throws IllegalArgumentException if the name is not present
    * @return the value of the attribute or <tt>null</tt> if not set
    */
   public Object getAttr(String name) {
      if (containsAttrDecl(name))
         return attrMap != null ? attrMap.get(name) : null;
      throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toAttrNamesString());
   }

   /**
    * set the attribute of the declaration with the name to the given value
    *
    * @param name the name of the attribute
    * @param value the value of the attribute
    * @throws IllegalArgumentException if the name is not present
    */
   public void setAttr(String name, Object value) {
      if (containsAttrDecl(name)) {
         if (attrMap == null)
            attrMap = new HashMap<String, Object>(1);
         attrMap.put(name, value);
      }
      else
         throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toAttrNamesString());
   }

   /**
    * remove the attribute with the given name if present
    *
    * @param name the name of the attribute to remove
    * @throws IllegalArgumentException if the name is not recognised
    */
   public void removeAttr(String name) {
      if (containsAttrDecl(name)) {
         if (attrMap != null)
            attrMap.put(name, null);
         // else = noop
      }
      else
         throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toAttrNamesString());
   }

   /**
    * get the total count of set attributes, where null values are not counted.
    *
    * @return the total number of set attributes
    */
   public int getTotalAttrCount() {
      int totalCount = 0;
      if (attrMap != null && !attrMap.isEmpty()) {
         for (Iterator it = attrMap.values().iterator(); it.hasNext();) {
            if (it.next() != null)
               totalCount++;
         }
      }
      return totalCount;
   }

   /**
    * removes the attribute with the given name
    *
    * @param name The name of the attribute
    */
   public void clearAttrs(String name) {
      removeAttr(name);
   }

   /**
    * determine if the given child is declared for this object
    *
    * @param child the child to find
    * @throws IllegalArgumentException if the child is not recognised
    * @return <tt>true</tt> if present, else <tt>false</tt>
    */
   public boolean containsChild(DataComponent child) {
      if (child instanceof Element)
         return containsElementDecl(child.getName());
      else if (child instanceof Attribute)
         return containsAttrDecl(child.getName());

      throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
   }

   /**
    * set the value for the given child declaration
    *
    * @param child the declaration
    * @param index the index of the value, must be <tt>0</tt> for attributes
    * @param value the value to set
    * @throws IllegalArgumentException if the child is not recognised
    * @throws ArrayIndexOutOfBoundsException if the index is not valid
    */
   public void setChild(DataComponent child, int index, Object value) {
      if (child instanceof Element)
         setElement(child.getName(), index, value);
      else if (child instanceof Attribute) {
         if (index != 0) // only index 0 is valid for an attribute
            throw new ArrayIndexOutOfBoundsException();
         setAttr(child.getName(), value);
      }
      else
         throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
   }

   /**
    * get the child for the given declaration at the given index
    *
    * @param child the declaration
    * @param index the index of the value, must be <tt>0</tt> for attributes
    * @throws IllegalArgumentException if the child is not recognised
    * @throws ArrayIndexOutOfBoundsException if the index is not valid
    * @return the value at the index
    */
   public Object getChild(DataComponent child, int index) {
      if (child instanceof Element)
         return getElement(child.getName(), index);
      if (child instanceof Attribute) {
         // An absent attribute throws instead of returning null.
         if (isAttrPresent(child.getName()) && index == 0)
            return getAttr(child.getName());
         throw new ArrayIndexOutOfBoundsException();
      }
      throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
   }

   /**
    * get the number of children for the given declaration
    *
    * @param child the declaration
    * @return the number of occurrences of the child (0 or 1 for attributes)
    * @throws IllegalArgumentException if the child is not recognised
    */
   public int getChildCount(DataComponent child) {
      if (child instanceof Element)
         return getElementCount(child.getName());
      else if (child instanceof Attribute)
         return isAttrPresent(child.getName()) ? 1 : 0;

      throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
   }

   /**
    * get the index of the value for the given declaration
    *
    * @param child the declaration
    * @param value the value to find
    * @throws IllegalArgumentException if the child is not recognised
    * @return the index (0 or -1 for attributes)
    */
   public int getChildIndex(DataComponent child, Object value) {
      if (child instanceof Element)
         return getElementIndex(child.getName(), value);
      else if (child instanceof Attribute)
         return isAttrPresent(child.getName()) && getAttr(child.getName()).equals(value) ? 0 : -1;

      throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
   }

   /**
    * get the the index for the declaration
    *
    * @param child the declaration to find
    * @throws IllegalArgumentException if the child is not recognised
    * @return the index of the declaration
    */
   public int getChildDeclIndex(DataComponent child) {
      if (child instanceof Element)
         return getElementDeclIndex((Element)child);
      else if (child instanceof Attribute)
         return getAttrDeclIndex((Attribute)child);

      throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
   }

   /**
    * Clear out all elements, element references (and their substitutes) and attributes from the object,
    * which includes their reference maps
    */
   public void clear() {
      // Values are removed before the added declaration maps are dropped, because removal resolves
      // names through them. Comments, processing instructions, client properties and defaulted
      // attributes survive.
      content = null;
      // free all children
      int eCount = getElementDeclCount();
      for (int i = 0; i < eCount; i++) {
         Element c = getElementDecl(i);
         removeElements(c.getName());
      }
      int aCount = getAttrDeclCount();
      for (int i = 0; i < aCount; i++) {
         Attribute c = getAttrDecl(i);
         removeAttr(c.getName());
      }
      elementDeclMap = null;
      attrDeclMap = null;
      elementDeclNames = null;
      attrDeclNames = null;
      substituteNameMap = null;
      substituteComponentMap = null;
      mixedContents = null;
      namespaces = null;
      namespacesByUri = null;
      namespacesByPrefix = null;
      initOrderMap();
   }

   /**
    * Clear the content of this complex object and recurse down to complex children performing the same
    * operation on them. Simple children and attributes are removed.
    */
   public void clearContent() {
      // Complex children are kept and cleared recursively, while simple children are removed.
      // Declarations and namespaces stay.
      if (isContentAllowed())
         setContent(null);

      // free all children
      int eCount = getElementDeclCount();
      for (int i = 0; i < eCount; i++) {
         Element c = getElementDecl(i);
         // complex children are cleared recursively, simple ones are removed
         if (c.getType() instanceof ComplexDataType) {
            int elementCount = getElementCount(c.getName());
            for (int j = 0; j < elementCount; j++) {
               ((ComplexDataObject)getElement(c.getName(), j)).clearContent();
            }
         }
         else
            clearElements(c.getName());
      }
      int aCount = getAttrDeclCount();
      for (int i = 0; i < aCount; i++) {
         Attribute c = getAttrDecl(i);
         removeAttr(c.getName());
      }

      mixedContents = null;

      initOrderMap();
   }

   /**
    * Clone the object, using the copy constructor
    *
    * @return the cloned object
    */
   @Override
   public Object clone() {
      return new ComplexDataObject(this);
   }

   /**
    * Deep cloning is not supported.
    *
    * @throws CloneNotSupportedException always
    */
   public ComplexDataObject cloneDeep() throws CloneNotSupportedException {
     throw new CloneNotSupportedException();
   }

   /**
    * get the local name - i.e. without the namespace prefix
    *
    * @return  the local name of the element.
    */
   public String getName() {
      return definingDecl.getName();
   }

   /**
    * set the name of the defining declaration.
    *
    * @param name the name of the element.
    */
   public void setName(String name) {
      definingDecl.setName(name);
   }

   /**
    * get the qualified name
    *
    * @return the fully qualified name
    */
   public String getQualifiedName() {
      // A root returns its bare name uncached. Otherwise the result is the parent's qualified
      // name, a slash and this name, such as "Order/Line/Price".
      if (parent == null)
         return getName();
      // The cache is reset only when setParent is called on this object.
      if (qualifiedName == null) // cache because this requires much string concat
         qualifiedName = parent.getQualifiedName() + "/" + getName();
      return qualifiedName;
   }

   /**
    * get the logger
    *
    * @return the logger
    */
   public final Logger getLog() {
      // A root takes the logger from its declaration, and others take the one from getRoot(),
      // which stops below a DocumentRoot.
      if (log == null) {
         if (isRoot()) {
            //create log from the definingDecl if not attached to a root
            log = definingDecl.getLog();
         }
         else
            log = getRoot().getLog();
      }
      return log;
   }

   /**
    * get the root Object of the tree that this object is attached to.  If this method is called upon the
    * root object, it will return itself.
    *
    * @return the root object should the parent be non <tt>null</tt> and not a DocumentRoot
    */
   public ComplexDataObject getRoot() {
      // do not use isRoot() in here
      return (parent != null && !(parent instanceof DocumentRoot)) ? parent.getRoot() : this;
   }

   /**
    * get the topmost document root - should there be one - for the case of the XML document root, this
    * may not be the root.<p>
    *
    * to acquire the root object (used by the logger for filters) the getRoot() method should be used.
    *
    * @return the document root if object is attached to one, else <tt>null</tt>
    */
   public DocumentRoot getDocumentRoot() {
      if (parent == null)
         return null;
      // immediate parent?
      if (parent instanceof DocumentRoot)
         return (DocumentRoot)getParent();
      // ask the parent for it
      return parent.getDocumentRoot();
   }

   /**
    * get whether this object is a root, i.e. has no parent or its parent is a DocumentRoot.
    *
    * @return <code>true</code> if root, else <code>false</code>
    */
   public boolean isRoot() {
      return isRoot(false);
   }

   /**
    * get whether this object is a root.
    *
    * @param includeDocumentRoot specifies whether the testing occurs in the scope of the DocumentRoot or no.
    * If <code>true</code> then the parent must be null for it to be the root, if <code>false</code> (the usual
    * case), the parent may also be a DocumentRoot.
    */
   public boolean isRoot(boolean includeDocumentRoot) {
      // With includeDocumentRoot true, only a null parent counts as root.
      return parent == null || (!includeDocumentRoot && (parent instanceof DocumentRoot));
   }

   /**
    * get the parent complex object for the instance
    *
    * @return the parent complex object
    */
   public ComplexDataObject getParent() {
      return parent;
   }

   /**
    * set the parent of this object - the object that created this as one of its children
    *
    * @param parent the parent object
    */
   public void setParent(ComplexDataObject parent) {
      // As we don't know the name in this scope. we'll have to find a name, should we want
      // to reset our definingDecl below.
      setParent(parent, null);
   }

   /**
    * set the parent of this object, using a name as a hint from which to derive an appropriate definingDecl.
    *
    * @param parent the parent object
    * @param declName The name of the element or attribute of the parent we are being set as a child of.
    */
   public void setParent(ComplexDataObject parent, String declName) {

      // When no name is given, this object's own name is used to find the matching declaration in
      // the parent.
      if (parent != null) {
         if (declName == null) {
            declName = getName();
         }

         DataComponent dataComponent = null;
         if (getDefiningDecl() instanceof Element) {
            dataComponent = parent.getElementDecl(declName);
         }
         else if (getDefiningDecl() instanceof Attribute) {
            dataComponent = parent.getAttrDecl(declName);
         }

         // A non-composition element declaration returns early, leaving the parent, the caches and
         // the ordering object untouched.
         if (dataComponent instanceof Element &&
            ! ((Element)dataComponent).isComposition()
             ) {
            // it is not a composition reference, so it can be ignored.
            return;
         }

         // This adopts the parent's complex declaration unless it is a reference to our
         // substitution group. The parent's type is taken only if it is an instance of the current
         // type's class; otherwise the current type is kept with the new declaration.
         DataType dataType = dataComponent.getType();
         // adopt the declaration of the parent if it differs and is not our substitution group
         if (dataType instanceof ComplexDataType &&
             definingDecl != dataComponent &&
             ((dataComponent.getRef() == null) ||
              ! (dataComponent.getRef().equals(((Element)definingDecl).getSubstitutionGroup())))) {
            DataType oldDataType = definingDecl.getType();
            if (oldDataType.getClass().isInstance(dataType)) {
               type = (ComplexDataType)dataType;
               definingDecl = dataComponent;
            }
            else {
               type = (ComplexDataType)oldDataType;
               definingDecl = dataComponent;
            }
         }
      }
      // The qualified name and the logger both derive from the parent chain, so they are reset
      // here and rebuilt on demand.
      this.parent = parent;
      // clear the qualified name to be set on demand again
      qualifiedName = null;
      log = null;

      // set the ordering object if parent - it might have changed if no parent
      ComplexDataType orderingType =  type.getOrderingType();
      // For types with an ordering type, the order is taken from the nearest preceding object of
      // that type. Detaching clears it so this object's own order applies again.
      if (orderingType != null)
         if (parent == null) {
            orderingObject = null; // clear to restore orderability
         }
         else {
            // need to find an object with that ordering type - it may be a common ancestor
            Object obj = locateAncestorOfType(orderingType);
            if (obj instanceof ComplexDataObject)
               orderingObject = (ComplexDataObject) obj;
         }
   }

   /**
    * Finds an object of the given type that is a preceding sibling of this object, or a descendant of
    * one (lastmost in document order).
    * @param type the type to look for.
    * @return the found object, null if not found.
    */
   public Object locateAncestorOfType(DataType type) {
      if (parent == null)
         return null;
      // Searches only the parent's declarations before this one, nearest first, using the last
      // value of each and descending into complex values. It does not climb above the parent.
      int index = parent.getElementDeclIndex((Element) definingDecl);
      if (index > -1) {
         // look for an element of the given type inside the parent, starting from the previous
         // element decl and searching to the start of that parent object
         for (int i = index - 1; i >= 0; i--) {
            Element e = parent.getElementDecl(i);
            int eCount = parent.getElementCount(e.getName());
            if (eCount > 0) {
               if (e.getType() == type)
                  return parent.getElement(e.getName(), eCount - 1);
               else if (e.getType() instanceof ComplexDataType) {
                  // get the last element of this type
                  Object obj = ((ComplexDataObject)parent.getElement(e.getName(), eCount - 1)).locateAncestorOfType(type);
                  if (obj != null)
                     return obj;
               }
            }
         }
      }
      return null;
   }

   /* validation */

   /**
    * Performs logical validation of this object.
    *
    * @return <tt>true</tt> if the object as represented in memory is logically valid, else <tt>false</tt>.
    * @throws biz.c24.io.api.data.ValidationException if validation mechanism is exception based
    */
   public boolean validate() throws ValidationException {
      // validationManager() creates the manager on demand. From then on getValidationMechanism
      // reports this object's setting instead of its parent's.
      if (validationEventBased)
         return validationManager().validateByEvents(this);
      validationManager().validateByException(this);
      return true;
   }

   /**
    * validate using the given constraints, restoring the previous constraints afterwards
    */
   public boolean validate(ValidationConstraints constraints) throws ValidationException {
      // The previous constraints are restored even when validation throws.
      ValidationConstraints oldConstraints = validationManager().getConstraints();
      validationManager().setConstraints(constraints);
      try {
         return validate();
      }
      finally {
         validationManager().setConstraints(oldConstraints);
      }
   }

   /**
    * set the mechanism to use when determining the ways in which validation failures etc are reported.
    *
    * @param validationMechanism use one of the constants available from biz.c24.io.api.data.ValidationMechanismEnum.java
    */
   public void setValidationMechanism(ValidationMechanismEnum validationMechanism) {
      // Every mechanism other than EXCEPTION, including PARENT, selects event-based validation.
      validationEventBased = (validationMechanism != ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION);
      // The manager marks the setting as this object's own, so the getters report it.
      validationManager();
   }

   /**
    * gets the validation mechanism of this object, falling back to that of the parent
    */
   public ValidationMechanismEnum getValidationMechanism() {
      // The object's own setting is reported only once a manager exists; otherwise the parent's
      // setting, or EXCEPTION at a root.
      if (validationManager != null) {
         if (validationEventBased)
            return ValidationMechanismEnum.VALIDATION_MECHANISM_SYNCHRONOUS_EVENT;
         return ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION;
      }

      if (parent != null)
         return parent.getValidationMechanism();

      return ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION;
   }

   /**
    * gets the mechanism to use when determining the ways in which validation failures etc are reported.
    * this returns the specific value for this dataObject
    *
    * @return the validation mechanism, one of the constants available from biz.c24.io.api.data.ValidationMechanismEnum.java
    */
   public ValidationMechanismEnum getActualValidationMechanism() {
      if (validationManager != null) {
         if (validationEventBased)
            return ValidationMechanismEnum.VALIDATION_MECHANISM_SYNCHRONOUS_EVENT;
         return ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION;
      }
      return ValidationMechanismEnum.VALIDATION_MECHANISM_PARENT;
   }

   /**
    * registers an listener for the validation of this object.  An event will be triggered when a validation error
    * occurs for this instance.
    *
    * @param listener ValidationListener to attach to this object
    */
   public void addValidationListener(ValidationListener listener){
      validationManager().addValidationListener(listener);
   }

   /**
    * removed the specified listener from the DataObjects internal ValidationManager
    *
    * @param listener the ValidationListener to be removed
    */
   public void removeValidationListener(ValidationListener listener) {
      // The guard avoids creating a manager just to remove a listener.
      if (validationManager != null)
         validationManager().removeValidationListener(listener);
   }

   /**
    * gets all listeners added to this object
    *
    * @return ValidationListener[] containing references to the listeners representing validation requirements on this object
    */
   public ValidationListener[] getValidationListeners() {
      if (validationManager != null)
         return validationManager().getValidationListeners();
      return new ValidationListener[0];
   }

   /**
    * Override the Object toString() method
    * <p>
    *   Uses the sink of the model, or a TagValuePairSink if that sink is not textual.
    * </p>
    *
    * @return a string representation of this object
    */
   @Override
   public String toString() {
      try {
         StringWriter w = new StringWriter();
         Sink s = getModel().sink();
         // A sink that is not textual is replaced so that the result is always text.
         if (!Utils.isTextualSink(s)) {
            s = new TagValuePairSink();
         }
         // The XML declaration is written only for a root.
         if (s instanceof XMLSink) {
            ((XMLSink)s).getFormat().setOmitXMLDeclaration(!isRoot());
         }
         s.setWriter(w);
         s.writeObject(this);
         w.flush();
         return w.toString();
      }
      catch (IOException ioe) {
         // Write failures are returned as text rather than thrown.
         return "ERROR: " + ioe.getMessage();
      }
   }

   /* Client properties */

   /**
    * Get a mapped client property for this object - the value is stored against the given key.
    *
    * @param key key by which the value is principally indexed
    * @return the associated property
    */
   public Object getClientProperty(Object key) {
      if (clientPropertiesMap == null)
         return null;
      return clientPropertiesMap.get(key);
   }

   /**
    * Return an iterator over the keys of this Client property, if any
    *
    * @return Iterator of the keys of all properties set against this object
    */
   public Iterator clientPropertyKeysIterator() {
      if (clientPropertiesMap == null)
         return Utils.emptyIterator();
      return clientPropertiesMap.keySet().iterator();
   }

   /**
    * Put a mapped client property for this object -
    * doing this will do nothing more than store the property
    *
    * @param key first identifier of the value
    * @param value the property to store.
    */
   public void putClientProperty(Object key, Object value) {
      if (clientPropertiesMap==null)
            clientPropertiesMap = new HashMap<Object, Object>(1);
      clientPropertiesMap.put(key, value);
   }

   /**
    * Remove a client property from the map associated with this Object
    *
    * @param key the key to identify the property
    */
   public void removeClientProperty(Object key) {
      if (clientPropertiesMap != null) {
         clientPropertiesMap.remove(key);
         // The map is dropped once empty, so the serialisation flag is cleared too.
         if (clientPropertiesMap.size()==0)
            clientPropertiesMap = null;
      }
   }

   /**
    * clear all map values for this object
    * doing this will do nothing more than clear the initialised map.
    */
   public void clearClientProperties() {
      if (clientPropertiesMap != null)
         clientPropertiesMap = null;
   }

   /* Namespace support */

   /** Test if a default namespace mapping is required. */
   private boolean isDefaultNamespaceRequired() {
      /*
       * If the targetNamespace of this object differs from its parents and there is no
       * default namespace of that targetNamespace, then we have to make up a default
       * mapping for this object.
       */
      String targetNamespace = getTargetNamespace();
      // A root compares against a null parent namespace, so any non-null target namespace differs
      // from it.
      String parentTargetNamespace = null == this.parent ? null : this.parent.getTargetNamespace();
      if (targetNamespace != null && !targetNamespace.equals(parentTargetNamespace)) {
         NamespaceMapping defaultNS = getNamespaceMappingForUri(targetNamespace, true);
         // No mapping for the URI, or one with an empty prefix, means a default mapping is needed.
         // The client property NO_DEFAULT_NAMESPACE_MAPPING set to "true" (any case), or any
         // DOCTYPE property, suppresses it.
         if (defaultNS == null || "".equals(defaultNS.getPrefix())) {
            Object prop = getClientProperty("NO_DEFAULT_NAMESPACE_MAPPING");
            return ((null == prop || !"true".equalsIgnoreCase(prop.toString()))
                  && getClientProperty("DOCTYPE.name") == null
                  && getClientProperty("DOCTYPE.publicId") == null
                  && getClientProperty("DOCTYPE.systemId") == null);
         }
      }
      return false;
   }

   /**
    * Get the target namespace of this object, relying on the definingDecl to provide enough information to determine
    * if this object is qualified or not
    * @return the String representation of the target namespace - null if this object is unqualified and
    * has a parent.
    */
   protected String getTargetNamespace() {
      DataComponent dataComponent = getDefiningDecl();
      // Unqualified children have no target namespace of their own. Roots always use the model's
      // namespace.
      if (FormEnum.QUALIFIED != dataComponent.getForm(true) && null != this.parent)
         return null;

      return getModel().getTargetNamespace();
   }

   /**
    * add a namespace mapping to the end of the list of namespace mappings - a mapping with the same prefix
    * and URI as an existing one is ignored.
    *
    * @param nm the namespace mapping
    */
   public void addNamespaceMapping(NamespaceMapping nm) {
      if (nm == null)
         throw new NullPointerException();
      // early detect
      NamespaceMapping nmOld = getNamespaceMappingForPrefix(nm.getPrefix(), false); // do not look further up
      // Only this object's own mappings are checked. The same prefix with a different URI is
      // appended and takes over the prefix lookup, while the older entry stays in the list.
      if (nmOld != null && Utils.equals(nmOld.getUri(), nm.getUri()))
         return; // ignore

      if (namespaces == null) {
         namespaces = new ArrayList<NamespaceMapping>(1);
         namespacesByUri = new HashMap<String, NamespaceMapping>(1);
         namespacesByPrefix = new HashMap<String, NamespaceMapping>(1);
      }

      namespaces.add(nm);
      namespacesByUri.put(nm.getUri(), nm);
      namespacesByPrefix.put(nm.getPrefix(), nm);
   }

   /**
    * set the namespace mapping at the index.  An existing mapping with the same prefix and URI is removed
    * first.
    *
    * @param nm the namespace mapping to set
    * @param index the index in the list to set the namespace rather than add at the end of the namespaces list
    * replacing any non null values.
    * @throws IndexOutOfBoundsException if the index is greater than the count of namespaces.
    */
   public void setNamespaceMapping(NamespaceMapping nm, int index) {
      if (nm == null)
         throw new NullPointerException();
      if (index > getNamespaceMappingCount())
         throw new IndexOutOfBoundsException();
      // remove the older mapping of this prefix and uri
      NamespaceMapping nmOld = getNamespaceMappingForPrefix(nm.getPrefix(), false); // do not look further up
      // A mapping with the same prefix and URI is removed first. If it sat before the target
      // index, the index shifts down one; for example, [p1,p2,p3] with a copy of p1 at 2 goes in
      // at 1.
      if (nmOld != null && Utils.equals(nmOld.getUri(), nm.getUri())) {
         // re-adjust the index
         if (namespaces.indexOf(nmOld) < index)
            index--;
         // same URI, so replace
         removeNamespaceMapping(nmOld);
      }

      // Removal nulls the lists when the last mapping goes, so allocation is checked after it.
      if (namespaces == null) {
         namespaces = new ArrayList<NamespaceMapping>(1);
         namespacesByUri = new HashMap<String, NamespaceMapping>(1);
         namespacesByPrefix = new HashMap<String, NamespaceMapping>(1);
      }

      // A mapping for the target namespace, while a default is required, is inserted and shifts
      // the rest. Any other mapping replaces the entry at the index, or appends at the end.
      if (isDefaultNamespaceRequired() && Utils.equals(nm.getUri(), getModel().getTargetNamespace())) {
         // insert the mapping for the target namespace
         namespaces.add(index, nm);
         namespacesByUri.put(nm.getUri(), nm);
         namespacesByPrefix.put(nm.getPrefix(), nm);
      }
      else {
         if (namespaces.size() == index)
            namespaces.add(nm);
         else
            namespaces.set(index, nm);
         namespacesByUri.put(nm.getUri(), nm);
         namespacesByPrefix.put(nm.getPrefix(), nm);
      }
   }

   /**
    * remove the namespace mapping from this object. If the object replicates an earlier mapping it will not
    * restore the previous mapping for that URI or prefix.
    *
    * @param nm the namespace mapping to remove
    */
   public void removeNamespaceMapping(NamespaceMapping nm) {
      if (nm == null)
         throw new NullPointerException();
      if (namespaces != null) {
         namespaces.remove(nm);
         // Lookup entries are removed only if they still point to this mapping, since a later
         // mapping may have taken the key.
         if (namespacesByUri.get(nm.getUri()) == nm)
            namespacesByUri.remove(nm.getUri());
         if (namespacesByPrefix.get(nm.getPrefix()) == nm)
            namespacesByPrefix.remove(nm.getPrefix());
         if (namespaces.size() == 0) {
            namespaces = null;
            namespacesByUri = null;
            namespacesByPrefix = null;
         }
      }
   }

   /**
    * get the number of namespace mappings on the object.<br/>
    * This includes the default namespace mapping coming from the data model when one is required.
    *
    * @return the number of namespace mappings on the object
    */
   public int getNamespaceMappingCount() {
      int count = 0;
      if (isDefaultNamespaceRequired())
         count++;
      if (namespaces != null)
         count += namespaces.size();
      return count;
   }

   /**
    * get the namespace mapping at the index
    *
    * @param index the index to retrieve the mapping
    * @return the namespace mapping at the index
    * @throws IndexOutOfBoundsException if no mappings are present on the object
    */
   public NamespaceMapping getNamespaceMapping(int index) {
      // Index 0 is the model's default mapping whenever one is required, and stored mappings then
      // start at 1.
      if (isDefaultNamespaceRequired()) {
         if (index == 0)
            return getModel().getDefaultNamespaceMapping();
         // offset on the index from here
         index--;
      }
      if (namespaces == null)
         throw new IndexOutOfBoundsException();

      return namespaces.get(index);
   }

   /**
    * Return an array of the mappings declared on this object.
    *
    * @return an array of the namespace mappings present on the object.
    */
   public NamespaceMapping[] getNamespaceMappings() {
      if (namespaces == null)
         return new NamespaceMapping[0];
      return (NamespaceMapping[])namespaces.toArray(new NamespaceMapping[namespaces.size()]);
   }


   /**
    * get the namespace mapping with the given URI
    *
    * @param uri the URI to get the mapping
    * @param deep true if the mapping should be looked up through the parents of this DataObject
    * @return the namespace mapping from this object or its parents, or the DataModel
    * default mapping if none is found.
    */
   public NamespaceMapping getNamespaceMappingForUri(String uri, boolean deep) {
      NamespaceMapping nm = namespacesByUri == null ? null : namespacesByUri.get(uri);
      if (nm == null && deep && parent != null) {
         nm = parent.getNamespaceMappingForUri(uri, deep);
         // A parent's answer that is only its model default counts as not found, so the fallback
         // uses this object's model instead.
         if (nm == parent.getModel().getDefaultNamespaceMapping())
            nm = null;
      }
      if (nm == null)
         nm = getModel().getDefaultNamespaceMapping();
      return nm;
   }

   /**
    * get the namespace mapping with the given prefix
    *
    * @param prefix the prefix to get the mapping
    * @param deep iterate through the parents to possibly obtain the namespace mapping
    * @return the namespace mapping that matches the prefix.  <br/>If no mappings are declared
    * or the prefix cannot be resolved then a null will be returned.
    */
   public NamespaceMapping getNamespaceMappingForPrefix(String prefix, boolean deep) {
      NamespaceMapping nm = namespacesByPrefix == null ? null : namespacesByPrefix.get(prefix);
      // Unlike the URI lookup, there is no model fallback here, so an unresolved prefix gives
      // null.
      if (nm == null && deep && parent != null) {
         nm = parent.getNamespaceMappingForPrefix(prefix, deep);
         if (nm == parent.getModel().getDefaultNamespaceMapping())
            nm = null;
      }
      return nm;
   }

   /**
    * get the count of comments
    * @return the number of comments
    */
   public int getCommentCount() {
      if (comments == null)
         return 0;
      return comments.size();
   }

   /**
    * get the comment text in a specific sequence order
    *
    * @param index the index to get the paired comment
    * @return the comment without the tags
    * @throws IndexOutOfBoundsException if not present
    */
   public String getComment(int index) {
      if (comments == null)
         throw new IndexOutOfBoundsException();
      return comments.get(index);
   }

   /**
    * set the comment in a specific sequence order
    *
    * @param comment the body of the comment without the tags
    * @param index the index position
    * @throws IndexOutOfBoundsException if not present
    * @throws NullPointerException if trying to store a null comment
    */
   public void setComment(String comment, int index) {
      if (comment == null)
         throw new NullPointerException();
      // Only existing positions can be replaced. Use addComment to append.
      if (comments == null)
         throw new IndexOutOfBoundsException();
      comments.set(index, comment);
   }

   /**
    * add the comment to the end of the comments
    *
    * @param comment the comment without the tags to add
    */
   public void addComment(String comment) {
      if (comment == null)
         throw new NullPointerException();
      if (comments == null)
         comments = new ArrayList<String>(1);
      comments.add(comment);
   }

   /**
    * remove the comment from the data object
    *
    * @param comment the comment to remove
    */
   public void removeComment(String comment) {
      if (comments != null) {
         // Removes the first equal comment and drops the list once it is empty.
         comments.remove(comment);
         if (comments.size() == 0)
            comments = null;
      }
   }

   /**
    * get the value of an attached processing instruction for the given target
    *
    * @param target the target of the processing instruction
    * @return the value for the target
    */
   public String getProcessingInstruction(String target) {
      if (processingInstructions == null)
         return null;
      return processingInstructions.get(target);
   }

   /**
    * return an iterator of targets for processing instructions attached to this object
    *
    * @return an iterator acrosss the targets (keys) for processing instructions
    */
   public Iterator processingInstructionTargetsIterator() {
      if (processingInstructions == null)
         return Utils.emptyIterator();
      return processingInstructions.keySet().iterator();
   }

   /**
    * add the (target, value) as a mapping to the processing instructions for this object.
    * Null targets or values are not accepted.
    *
    * @param target the target of the processing instruction
    * @param value the value for the target
    */
   public void putProcessingInstruction(String target, String value) {
      if (target == null || value == null)
         throw new NullPointerException();
      if (processingInstructions == null)
         processingInstructions = new HashMap<String, String>(1);
      processingInstructions.put(target, value);
   }

   /**
    * remove the processing instruction for this target
    *
    * @param target the target to remove
    */
   public void removeProcessingInstruction(String target) {
      if (target == null)
         throw new NullPointerException();
      if (processingInstructions != null) {
         processingInstructions.remove(target);
         if (processingInstructions.size() == 0)
            processingInstructions = null;
      }
   }

   /**
    * protected hashcode of to allow subclasses to overload the behaviour of a hashcode calculation by
    * delegating back to the super's algorithm.
    *
    * @param obj the object to compute the hash code of, may be <tt>null</tt>
    * @return the hash code
    */
   protected int hashCodeOf(Object obj) {
      // Values match the wrapper hashCode formulas, except Boolean, which gives 1 or 0.
      if (obj instanceof Boolean)
         return ((Boolean)obj).booleanValue() ? 1 : 0;
      if (obj instanceof Character)
         return ((Character)obj).charValue();
      if (obj instanceof Byte || obj instanceof Short || obj instanceof Integer)
         return ((Number)obj).intValue();
      // XORs the high and low halves. For example, 0x100000002 gives 1 ^ 2 = 3.
      if (obj instanceof Long) {
         Long cast = (Long)obj;
         return (int)(cast ^ (cast >>> 32));
      }
      if (obj instanceof Float)
         return Float.floatToIntBits(((Float)obj).floatValue());
      // A Double is hashed through its long bits, so it uses the Long formula above.
      if (obj instanceof Double)
         return hashCodeOf(Double.doubleToLongBits(((Double)obj).doubleValue()));
      if (obj == null)
         return 0;
      return obj.hashCode();
   }

   /**
    * hashcode of this DataObject, the identity hash code.
    * @return the hash code
    */
   @Override
   public int hashCode() {
      // Hashing and equality are by identity. Use equalContents to compare values.
      return super.hashCode();
   }

   /**
    * equals to another DataObject instance, by identity.
    *
    * @param obj the other instance
    * @return <tt>true</tt> if the object equals this one
    */
   @Override
   public boolean equals(Object obj) {
      return super.equals(obj);
   }


   /**
    * determine whether the contents of this DataObject instance equals the other.
    * @param otherObj the other instance
    * @param deep if <tt>true</tt> compare complex children recursively
    * @param checkContent if <tt>true</tt> test the content
    * @param checkAttrs if <tt>true</tt> test the attributes
    * @param checkElements if <tt>true</tt> test the elements
    * @return <tt>true</tt> if the instances are equal else <tt>false</tt>
    */
   public boolean equalContents(ComplexDataObject otherObj, boolean deep, boolean checkContent, boolean checkAttrs, boolean checkElements) {
      ComplexDataObject thisObj = this;
      ComplexDataObject obj = otherObj;
      // fast fail comparisons
      if (thisObj == obj)
         return true;
      // Declaration and type are compared by identity.
      if (thisObj.definingDecl != obj.definingDecl)
         return false;
      if(thisObj.type != obj.type)
         return false;
      // is the content the same, we might have null values, test
      if (checkContent && thisObj.isContentAllowed()) {
         if((thisObj.getContent() != null) ? !thisObj.getContent().equals(obj.getContent()) : (obj.getContent() != null))
            return false;
      }
      // now look at the declarations and their children. n.b. we're using identity for the type and the
      // declarations tested against
      if (checkAttrs) {
         int attrDeclCount = thisObj.getAttrDeclCount();
         if (attrDeclCount != obj.getAttrDeclCount())
            return false;
         for (int i = 0; i < attrDeclCount; i++) {
            Attribute a1 = thisObj.getAttrDecl(i);
            Attribute a2 = obj.getAttrDecl(i);
            // Declarations must be the same instances in the same order.
            if (a1 != a2)
               return false;
            // fast fail where only one is present as attribute
            if (thisObj.isAttrPresent(a1.getName()) != obj.isAttrPresent(a1.getName()))
               return false;
            // skip over when not present on both
            if (!thisObj.isAttrPresent(a1.getName()) || !obj.isAttrPresent(a1.getName()))
               continue;
            Object objSub1 = thisObj.getAttr(a1.getName());
            Object objSub2 = obj.getAttr(a1.getName());
            if (!objSub1.equals(objSub2))
               return false;
         }
      }
      if (checkElements) {
         int elementDeclCount = thisObj.getElementDeclCount();
         if (elementDeclCount != obj.getElementDeclCount())
            return false;
         for (int i = 0; i < elementDeclCount; i++) {
            Element e1 = thisObj.getElementDecl(i);
            Element e2 = obj.getElementDecl(i);
            if (e1 != e2)
               return false;
            int elementCount = thisObj.getElementCount(e1.getName());
            if (elementCount != obj.getElementCount(e1.getName()))
               return false;
            for (int j = 0; j < elementCount; j++) {
               Object objSub1 = thisObj.getElement(e1.getName(), j);
               Object objSub2 = obj.getElement(e1.getName(), j);
               // complex objects are only compared when deep, anything else by equals
               if (objSub1 instanceof ComplexDataObject && objSub2 instanceof ComplexDataObject) {
                  // Complex children are compared only when deep; otherwise any pair of complex
                  // children passes.
                  if (deep && !((ComplexDataObject)objSub1).equalContents((ComplexDataObject)objSub2, deep, checkContent, checkAttrs, checkElements))
                     return false;
               }
               else {
                  if (!objSub1.equals(objSub2))
                     return false;
               }
            }
         }
      }

      return true;
   }


   // serialization support

   /**
    * reads the data object from the stream.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

      // The stream is a flag word followed by sections in a fixed order: parent, declaration, type
      // and model, client properties, namespaces, comments, processing instructions, element and
      // attribute declarations, element and attribute values, substitutes, mixed content, content,
      // ordering object, ordering map and defaulted attributes. writeObject must emit the same
      // order. Fields not handled here, such as idKey, the validation mechanism and its listeners,
      // come back with their default values.
      int b = in.readInt();
      // root
      if ((b & FLAG_ROOT)==0)
         parent = (ComplexDataObject)in.readObject();
      // elements
      if ((b & FLAG_GLOBAL_ELEMENT)!=0 || parent==null) {
         // This mirrors the if/else-if in writeObject: global declarations and roots carry the
         // declaration itself, while other children carry only an index into the parent.
         Object obj = in.readObject();
         if (obj instanceof Element) {
             definingDecl = (Element)obj;
         }
         else if (obj instanceof String) {
            // substitution groups, global element, use getInstance
            try {
               String className = (String)obj;
               // Classes are loaded through the thread context class loader and must expose a
               // static no-argument getInstance(). Reflection failures surface as IOException
               // carrying only the message.
               Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
               Method m = c.getMethod("getInstance", null);
               Object retObj = m.invoke(null, null); // must cast as element
               if (retObj instanceof Element) {
                  definingDecl = (Element)retObj;
               }
               else if (retObj instanceof DataType) {
                  className = (String)in.readObject();
                  c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                  m = c.getMethod("getInstance", null);
                  DataModel model = (DataModel)m.invoke(null, null);
                  DataType type = (DataType)retObj;
                  // This rebuilds a root whose type is not a plain ComplexDataType, as a 1..1
                  // element named after the type. The original name is copied so that output uses
                  // the same name.
                  definingDecl = new Element(type.getName(), 1, 1, type, model);
                  definingDecl.setOriginalName(type.getOriginalName());
               }
               else
                  throw retObj == null ? new IOException("Unexpected object: null") : new IOException("Unexpected object: " + retObj.getClass());
            } catch (NoSuchMethodException nsme) {
               throw new IOException(nsme.getMessage());
            } catch (IllegalAccessException iae) {
               throw new IOException(iae.getMessage());
            } catch (InvocationTargetException ite) {
               throw new IOException(ite.getMessage());
            }
         }
         else // null!?
            throw obj == null ? new IOException("Unexpected object: null") : new IOException("Unexpected object: " + obj.getClass());
      }
      else {
         definingDecl = parent.getElementDecl(in.readInt());
      }
      // types
      if ((b & FLAG_TYPE_SUBSTITUTE_PRESENT)!=0) {
         // Complex type
         Object typeObj = in.readObject();
         if (typeObj instanceof ComplexDataType) {
            this.type = (ComplexDataType)typeObj;
         }
         else if (typeObj instanceof String) {
            // call getInstance
            try {
               String className = (String)typeObj;
               Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
               Method m = c.getMethod("getInstance", null);
               this.type = (ComplexDataType)m.invoke(null, null);
            } catch (NoSuchMethodException nsme) {
               throw new IOException(nsme.getMessage());
            } catch (IllegalAccessException iae) {
               throw new IOException(iae.getMessage());
            } catch (InvocationTargetException ite) {
               throw new IOException(ite.getMessage());
            }
         }
         else
            throw typeObj == null ? new IOException("Unexpected object: null") : new IOException("Unexpected object: " + typeObj.getClass());
         // DataModel
         Object modelObj = in.readObject();
         if (modelObj instanceof DataModel) {
            this.model = (DataModel)modelObj;
         }
         else if (modelObj instanceof String) {
            // call getInstance
            try {
               String className = (String)modelObj;
               Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
               Method m = c.getMethod("getInstance", null);
               this.model = (DataModel)m.invoke(null, null);
            }
            catch (NoSuchMethodException nsme) {
               throw new IOException(nsme.getMessage());
            }
            catch (IllegalAccessException iae) {
               throw new IOException(iae.getMessage());
            }
            catch (InvocationTargetException ite) {
               throw new IOException(ite.getMessage());
            }
         }
         else
            throw modelObj == null ? new IOException("Unexpected object: null") : new IOException("Unexpected object: " + modelObj.getClass());
      }
      else {
         // When no substitute type was written, the type is taken from the declaration, as it was
         // when written.
         this.type = (ComplexDataType)definingDecl.getType();
      }
      // maps and lists
      if ((b & FLAG_CLIENT_PROPERTIES_PRESENT)!=0)
         clientPropertiesMap = (Map)in.readObject();
      if ((b & FLAG_NAMESPACES_PRESENT)!=0) {
         // Mappings are replayed through addNamespaceMapping rather than assigned, because the
         // by-URI and by-prefix lookup maps are transient and must be rebuilt.
         List l = (List)in.readObject();
         int size = l.size();
         for (int i = 0; i < size; i++)
            addNamespaceMapping((NamespaceMapping)l.get(i));
      }
      if ((b & FLAG_COMMENTS_PRESENT)!=0)
         comments = (List)in.readObject();
      if ((b & FLAG_PROCESSING_INSTRUCTIONS_PRESENT)!=0)
         processingInstructions = (Map)in.readObject();
      if ((b & FLAG_ELEMENT_COMPONENTS_PRESENT)!=0) {
         elementDeclMap = (Map)in.readObject();
         elementDeclNames = (List)in.readObject();
      }
      if ((b & FLAG_ATTR_COMPONENTS_PRESENT)!=0) {
         attrDeclMap = (Map)in.readObject();
         attrDeclNames = (List)in.readObject();
      }
      if ((b & FLAG_ELEMENTS_PRESENT)!=0)
         elementMap = (Map)in.readObject();
      if ((b & FLAG_ATTRS_PRESENT)!=0)
         attrMap = (Map)in.readObject();
      if ((b & FLAG_ELEMENT_SUBSTITUTES_PRESENT)!=0) {
         // This reads the unrolled form written by writeObject: a head count, then for each head
         // its name, an entry count, and index plus Element class name pairs. Each Element is
         // obtained again through getInstance().
         int size = in.readInt();
         substituteComponentMap = new HashMap<String, Map<Integer, Element>>(size);
         for (int i = 0; i < size; i++) {
            String key = (String)in.readObject();
            int size2 = in.readInt();
            Map<Integer, Element> value = new HashMap<Integer, Element>(size2);
            substituteComponentMap.put(key, value);
            for (int j = 0; j < size2; j++) {
               int index = in.readInt();
               Object elemObj = (String)in.readObject(); // classname of Element
               if (elemObj instanceof String) {
                  try {
                     // call getInstance
                     String className = (String)elemObj;
                     Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                     Method m = c.getMethod("getInstance", null);
                     Object retObj = m.invoke(null, null); // must cast as element
                     if (retObj instanceof Element)
                        value.put(new Integer(index), (Element)retObj);
                  }
                  catch (NoSuchMethodException nsme) {
                     throw new IOException(nsme.getMessage());
                  }
                  catch (IllegalAccessException iae) {
                     throw new IOException(iae.getMessage());
                  }
                  catch (InvocationTargetException ite) {
                     throw new IOException(ite.getMessage());
                  }
               }
               else // null!?
                  throw elemObj == null ? new IOException("Unexpected object: null") : new IOException("Unexpected object: " + elemObj.getClass());
            }
         }
         substituteNameMap = (Map)in.readObject();
      }
      // content
      if ((b & FLAG_MIXED_CONTENT_PRESENT)!=0)
         mixedContents = (List)in.readObject();
      // Content is restored through setContent, which throws unless the type allows content, so
      // the type must already be restored. The ordering object and map are read whenever the
      // restored type calls for them, even when null, matching writeObject.
      if ((b & FLAG_CONTENT_PRESENT)!=0)
         setContent(in.readObject());
      // ordering
      if (this.type.getOrderingType() != null)
         orderingObject = (ComplexDataObject)in.readObject(); // if needed
      if (this.type.getContentModel() == ContentModelEnum.ALL)
         orderingMap = (int[])in.readObject(); // if needed
      if ((b & FLAG_DEFAULTED_ATTRIBUTES_IS_PRESENT) != 0) {
         defaultedAttributes = (List<String>)in.readObject();
      }
   }

   /**
    * writes the data object to the stream.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      // test for fields
      int b = 0;
      // apply bit bits
      if (parent == null) b |= FLAG_ROOT;
      // A declaration whose class is neither Element nor AnyElement is written as a class name and
      // restored through its static getInstance(). readObject relies on this flag to know a name
      // or object follows rather than an index.
      if (definingDecl.getClass() != Element.class && definingDecl.getClass() != AnyElement.class)
         b |= FLAG_GLOBAL_ELEMENT;
      DataType dataType = definingDecl.getType();
      // The type is compared by identity. Any type other than the declaration's own type is
      // written after the declaration, together with the model.
      if(dataType != type)
         b |= FLAG_TYPE_SUBSTITUTE_PRESENT;
      if (clientPropertiesMap != null) b |= FLAG_CLIENT_PROPERTIES_PRESENT;
      if (namespaces != null) b |= FLAG_NAMESPACES_PRESENT;
      if (comments != null) b |= FLAG_COMMENTS_PRESENT;
      if (processingInstructions != null) b |= FLAG_PROCESSING_INSTRUCTIONS_PRESENT;
      if (elementDeclMap != null) b |= FLAG_ELEMENT_COMPONENTS_PRESENT;
      if (attrDeclMap != null) b |= FLAG_ATTR_COMPONENTS_PRESENT;
      if (elementMap != null) b |= FLAG_ELEMENTS_PRESENT;
      if (attrMap != null) b |= FLAG_ATTRS_PRESENT;
      if (substituteNameMap != null) b |= FLAG_ELEMENT_SUBSTITUTES_PRESENT;
      if (mixedContents != null) b |= FLAG_MIXED_CONTENT_PRESENT;
      if (isContentAllowed()) {
         if(getContent() != null)
            b |= FLAG_CONTENT_PRESENT;
      }
      if(defaultedAttributes != null)
         b |= FLAG_DEFAULTED_ATTRIBUTES_IS_PRESENT;
      // write information
      out.writeInt(b);
      // root
      if (parent != null)
         out.writeObject(parent);
      if (definingDecl.getClass() != Element.class && definingDecl.getClass() != AnyElement.class)
         // substitution group elements, use getInstance
         out.writeObject(definingDecl.getClass().getName());
      else if (parent==null) {
         // A root with a plain ComplexDataType is written whole. For any other type class, the
         // type class name and then the model class name are written, and readObject rebuilds a
         // 1..1 Element from them.
         if (dataType.getClass() == ComplexDataType.class)
            out.writeObject(definingDecl); // normal top-level elements
         else { // Any and xs:anySimpleType
            out.writeObject(dataType.getClass().getName()); // DataType
            out.writeObject(definingDecl.getModel().getClass().getName()); // DataModel
         }
      }
      else
         out.writeInt(parent.getElementDeclIndex((Element)definingDecl));
      if((b & FLAG_TYPE_SUBSTITUTE_PRESENT)!=0) {
         // Complex Type
         if(type.getClass() == ComplexDataType.class)
            out.writeObject(type);
         else
            out.writeObject(type.getClass().getName());
         // DataModel
         DataModel model = getModel();
         if(model.getClass() == DataModel.class)
            out.writeObject(model);
         else
            out.writeObject(model.getClass().getName());
      }
      // maps and lists
      if ((b & FLAG_CLIENT_PROPERTIES_PRESENT)!=0)
         out.writeObject(clientPropertiesMap);
      if ((b & FLAG_NAMESPACES_PRESENT)!=0)
         out.writeObject(namespaces);
      if ((b & FLAG_COMMENTS_PRESENT)!=0)
         out.writeObject(comments);
      if ((b & FLAG_PROCESSING_INSTRUCTIONS_PRESENT)!=0)
         out.writeObject(processingInstructions);
      if ((b & FLAG_ELEMENT_COMPONENTS_PRESENT)!=0) {
         out.writeObject(elementDeclMap);
         out.writeObject(elementDeclNames);
      }
      if ((b & FLAG_ATTR_COMPONENTS_PRESENT)!=0) {
         out.writeObject(attrDeclMap);
         out.writeObject(attrDeclNames);
      }
      if ((b & FLAG_ELEMENTS_PRESENT)!=0)
         out.writeObject(elementMap);
      if ((b & FLAG_ATTRS_PRESENT)!=0)
         out.writeObject(attrMap);
      // The flag is driven by substituteNameMap, so the component map can be null here. A zero
      // count is then written so that readObject still finds a count.
      if ((b & FLAG_ELEMENT_SUBSTITUTES_PRESENT)!=0) {
         // must unroll the nested maps to get something correct as the context of the substitution is important!
         out.writeInt(substituteComponentMap == null ? 0 : substituteComponentMap.size());
         // Element objects are written only as class names. readObject restores them through
         // getInstance(), keeping the same instances per class.
         if (substituteComponentMap != null)
         for (Iterator<Map.Entry<String, Map<Integer, Element>>> it = substituteComponentMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Map<Integer, Element>> entry = it.next();
            out.writeObject(entry.getKey()); // substitution element name
            Map<Integer, Element> m = entry.getValue();
            out.writeInt(m.size());
            for (Iterator<Map.Entry<Integer, Element>> it2 = m.entrySet().iterator(); it2.hasNext();) {
               Map.Entry<Integer, Element> entry2 = it2.next();
               out.writeInt(entry2.getKey().intValue());
               out.writeObject(entry2.getValue().getClass().getName()); // classname of Element
            }
         }
         // write out the lookup map
         out.writeObject(substituteNameMap);
      }
      // content
      if ((b & FLAG_MIXED_CONTENT_PRESENT)!=0)
         out.writeObject(mixedContents);
      if ((b & FLAG_CONTENT_PRESENT)!=0)
         out.writeObject(content);
      // ordering
      if (type.getOrderingType() != null)
         out.writeObject(orderingObject);
      // These two writes depend only on the type, not on a flag bit. readObject makes the same
      // type checks to stay aligned.
      if (type.getContentModel() == ContentModelEnum.ALL)
         out.writeObject(orderingMap);
      if((b & FLAG_DEFAULTED_ATTRIBUTES_IS_PRESENT)!=0)
         out.writeObject(defaultedAttributes);
   }

   /**
    * Produces a quoted, comma-separated list for error messages, such as "a", "b", or {NONE} when
    * no declarations exist.
    */
   public String toElementNamesString() {
      StringBuffer sb = null;
      int elementDeclCount = getElementDeclCount();
      for (int i = 0; i < elementDeclCount; i++) {
         if (sb == null)
            sb = new StringBuffer("\"");
         else
            sb.append(", \"");
         sb.append(getElementDecl(i).getName());
         sb.append("\"");
      }
      if (sb == null) {
         return "{NONE}";
      }

      return sb.toString();
   }

   public String toAttrNamesString() {
      StringBuffer sb = null;
      int attrDeclCount = getAttrDeclCount();
      for (int i = 0; i < attrDeclCount; i++) {
         if (sb == null)
            sb = new StringBuffer("\"");
         else
            sb.append(", \"");
         sb.append(getAttrDecl(i).getName());
         sb.append("\"");
      }
      if (sb == null) {
         return "{NONE}";
      }

      return sb.toString();
   }


    /**
     * sets a key identifying this DataObject in the tree
     *
     * @param idKey the id
     */
    public void setIdKey(int idKey) {
        this.idKey = idKey;
    }

    /**
     * gets a key identifying this DataObject in the tree.
     *
     * @return the key
     */
    public int getIdKey() {
        return idKey;
    }

   /**
    * lazy load the validation manager when requested through validate(), getValidationMechanism etc
    * @return a validation manager instance that validation and listeners can be attached to.
    * Should never be null;
    */
   ValidationManager validationManager() {
      // The manager takes the logger current at creation; later re-parenting does not update it.
      if (validationManager == null) {
         validationManager = new ValidationManager();
         validationManager.setLog(getLog());
      }
      return validationManager;
   }

   /**
    * Indicates that this DataComponent has contained a defaulted value for the attribute specified by name
    * @param attributeName The name of the defaulted attribute
    */
   public void addDefaultedAttribute(String attributeName) {
      if (defaultedAttributes == null) {
         defaultedAttributes = new ArrayList<String>();
      }
      // Duplicates are kept.
      defaultedAttributes.add(attributeName);
   }

   /**
    * Checks to see if the attribute has been populated by a default value.
    * @param attributeName The name of the attribute to check for
    * @return Whether this has been populated by a defaulted value.
    */
   public boolean isDefaultedAttribute(String attributeName) {
      if (defaultedAttributes != null) {
         return defaultedAttributes.contains(attributeName);
      } else {
         return false;
      }
   }


   /**
    * To be overridden by DataObjects that can be read/written as Smart Data Objects.
    *
    * @param buffer the buffer to read from
    * @return the created object
    * @throws UnsupportedOperationException always in this implementation
    */
   public <T extends SimpleDataObject> T createSDO(ByteBuffer buffer) {
      throw new UnsupportedOperationException();
   }
}
