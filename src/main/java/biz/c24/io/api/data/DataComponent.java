package biz.c24.io.api.data;

import biz.c24.api.RuntimeLicenseException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.presentation.BinarySource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * DataComponent is a base class for elements,
 * attributes, referenced elements, and other components which represent
 * named entities within a DataModel. This class provides
 * implementations of properties and methods common to these components.
 */

public abstract class DataComponent
    implements ModelComponent
{
    public static final String IO_VALIDATE_DATABASE_KEY_PRESENCE = "io.validate.database.key.presence";

    /**
     * This constant is used as the second argument to
     * {@link biz.c24.io.api.data.DataComponent#DataComponent(String,int,int,biz.c24.io.api.data.DataType,biz.c24.io.api.data.DataModel)}
     * to represent an unbounded number of possible occurrences.
     */
    public static final int CARDINALITY_UNBOUNDED = -1;

    private String name;

    private String originalName; // null means same as name
    private String databaseColumnName;

    private int minCardinality;
    private int maxCardinality;
    private boolean group;
    private boolean primaryKey;
    private DataType type;
    private DataComponent ref;

    private String defaultValue;
    private String fixedValue;
    private FormEnum form = FormEnum.UNSPECIFIED;
    private String[] commonValues;

    private XPathStatement lengthConstraint;
    private XPathStatement cardinalityConstraint;

    private Annotation annotation;

    private DataModel model;

    private transient Logger log;

    private String ssOffset;

    /**
     * WARNING: transient so will require re-setting after deserialisation
     */
    private transient volatile Class typeClass;

    /**
     * Both key-validation flags are read from system properties once per instance, at
     * construction.
     */
    private boolean suppressDatabaseKeyValidation = Utils.booleanSystemProperty("biz.c24.io.api.data.SuppressDatabaseKeyValidation", false);

    private boolean validateDatabaseKeyPresence = Utils.booleanSystemProperty(IO_VALIDATE_DATABASE_KEY_PRESENCE, true);
    
    DataComponent()
    {
    }

    /**
     * Construct a data component.
     *
     * @param name     the component name
     * @param minCardinality the minimum number of times the component can
     *                 occur
     * @param maxCardinality the maximum number of times the component can
     *                 occur or {@link DataComponent#CARDINALITY_UNBOUNDED}
     *                 if the maximum is unbounded
     * @param model    the DataModel that contains this component
     */
    DataComponent(String name, int minCardinality, int maxCardinality, DataModel model)
    {
        this();
        if (name == null) throw new NullPointerException("name == null");
        // Cardinality is checked here before any field is set. The setters below also adjust the
        // other bound when they are called later.
        if (minCardinality > maxCardinality && maxCardinality != CARDINALITY_UNBOUNDED)
            throw new IllegalArgumentException("minCardinality > maxCardinality");

        this.name = name;
        this.model = model;
        setMinCardinality(minCardinality);
        setMaxCardinality(maxCardinality);
    }

    /**
     * Construct a data component.
     *
     * @param name     the component name
     * @param minCardinality the minimum number of times the component can
     *                 occur
     * @param maxCardinality the maximum number of times the component can
     *                 occur or {@link DataComponent#CARDINALITY_UNBOUNDED}
     *                 if the maximum is unbounded
     * @param type     the type
     * @param model    the DataModel that contains this component
     */
    DataComponent(String name, int minCardinality, int maxCardinality, DataType type, DataModel model)
    {
        this(name, minCardinality, maxCardinality, model);
        setType(type);
    }

    /**
     * Construct a data component.
     *
     * @param name     the component name
     * @param minCardinality the minimum number of times the component can
     *                 occur
     * @param maxCardinality the maximum number of times the component can
     *                 occur or {@link DataComponent#CARDINALITY_UNBOUNDED}
     *                 if the maximum is unbounded
     * @param ref      the reference
     * @param model    the DataModel that contains this component
     */
    DataComponent(String name, int minCardinality, int maxCardinality, DataComponent ref, DataModel model)
    {
        this(name, minCardinality, maxCardinality, model);
        setRef(ref);
    }

    /**
     * Construct a data component. This constructor is a convenience
     * constructor for use with the code-generation classes in which model
     * objects are only instantiated on demand.
     *
     * @param name     the component name
     * @param minCardinality the minimum number of times the component can
     *                 occur
     * @param maxCardinality the maximum number of times the component can
     *                 occur or {@link DataComponent#CARDINALITY_UNBOUNDED}
     *                 if the maximum is unbounded
     * @param typeClass the class whose getInstance method returns the
     * type value
     * @param model the DataModel that contains this component
     */
    DataComponent(String name, int minCardinality, int maxCardinality, Class typeClass, DataModel model)
    {
        this(name, minCardinality, maxCardinality, model);
        this.typeClass = typeClass;
    }

    /**
     * The internal copy constructor (ie doesn't calls setModel when the
     * this DataComponent's type is a ComplexDataType, so doesn't
     * recursively clone all of the descendant DataComponents of the
     * ComplexDataType)
     */
    DataComponent(DataComponent clone)
    {
        this();

        // The model is not copied, so getModel on the copy falls back to ref or returns null until
        // setModel is called. The type and the constraints are shared with the original, not
        // deep-copied.
        this.name = clone.name;
        this.group = clone.group;
        this.type = clone.type;
        this.typeClass = clone.typeClass;
        this.ref = clone.ref;

        this.minCardinality = clone.minCardinality;
        this.maxCardinality = clone.maxCardinality;

        this.defaultValue = clone.defaultValue;
        setCommonValues(clone.commonValues);
        this.fixedValue = clone.fixedValue;
        this.form = clone.form;

        this.primaryKey = clone.primaryKey;
        this.annotation = new Annotation(clone.annotation);

        this.lengthConstraint = clone.lengthConstraint;
        this.cardinalityConstraint = clone.cardinalityConstraint;
    }

    /**
     * Get the log associated with this component. If no log exists,
     * creates one with the name of the component.
     *
     * @return a log
     */
    public Logger getLog()
    {
        // The logger is created on first use from the name at that moment, so renaming the
        // component afterwards does not rename it. It is transient and is rebuilt lazily after
        // deserialisation.
        if (log == null)
            log = Logger.getLogger(getName());
        return log;
    }

    /**
     * Create an object derived from type of this component.
     * @return an object of the same type as this component
     */
    public Object createObject()
    {
        return createObject(null, null);
    }

    /**
     * Create an object derived from type of this component with the
     * specified name.
     *
     * @param typeName the type name, or a non-null typeName and a null namespace
     * to use the default type value of this component
     * @param namespace the target namespace of the object to create or a null
     * typeName and a non-null namespace to use the default type value of this
     * component
     *
     * @return an object of the same type as this component
     */
    public Object createObject(String typeName, String namespace)
    {
        DataType type = getType();

        // A derived type is only looked for when a typeName is given and it differs from this
        // component's type by name or target namespace. A null typeName always creates the
        // declared type.
        if (typeName != null &&
            !(Utils.equals(typeName, type.getName()) &&
              Utils.equals(namespace, type.getModel().getTargetNamespace())))
        // do we specify a different derived type?
        {
            // are we using anytype type, with no derived type registered under this name?
            if (type.getClass() == ComplexDataType.class && type.getDerivedType(typeName, namespace) == null)
            {
                DataModel model = new DataModel();

                // mimic the existing datamodel
                DataModel dataModel = getModel();
                model.setSource(dataModel.source());
                model.setSink(dataModel.sink());
                model.setTargetNamespace(namespace);

                DataType newType = Utils.createURType(typeName, model);
                // derive the not-anytype type from anytype
                type.addDerivedType(typeName, newType);
                // silently change the type to the not-anytype type
                type = newType;
            }
            // is using a urtype
            else if (type.getClass() != ComplexDataType.class && type instanceof ComplexDataType && ((ComplexDataType)type).isUrType())
            {
                try
                {
                    // doesn't make sense to create a derived type with namespace since
                    // ur-types are namespace-less
                    String urTypeClassName = type.getModel().getClass().getPackage().getName() + "." + typeName;
                    Class urTypeClass = Class.forName(urTypeClassName);
                    Method getInstance = urTypeClass.getMethod("getInstance",  (Class [])null);
                    type = (DataType) getInstance.invoke(null, (Object [])null);
                }
                catch (Exception e)
                {
                    // well, we did make an attempt
                    e.printStackTrace();
                }
            }
            else
            {
                // Unknown derived names fail fast, and the message lists the derived types that
                // are registered so a model deployed without the matching derived type can be
                // spotted.
                type = type.getDerivedType(typeName, namespace);
                if (type == null)
                {
                    throw new IllegalArgumentException(
                        "Error: " + "{" + namespace + "}" + typeName + " not recognised as a derived type of " +
                        "{" + (this.model == null ? null : this.model.getTargetNamespace()) + "}" + getType().getName() +
                        (getType().derivedTypeKeySet().size() == 0 ?
                        " since no derived types are present" :
                        ", expecting one of " + enlistDerivedTypes()) +
                        ": check the base type and derived type were deployed together"
                    );
                }
            }
        }
        return type.createObject(this);
    }

    /**
     * Parses a string representation of data and returns an object
     * that represents a single instance of this component
     * @param source The representation of data to be parsed
     * @return The object that represents the supplied string
     * @throws ParserException If the string cannot be parsed
     */
    public abstract Object parseObject(String source)
        throws ParserException;

    /**
     * Formats a supplied object as a string so that it can be stored
     * externally.
     * @param object The object to be formatted
     * @return The string representation of the object
     */
    public abstract String formatObject(Object object);

    /**
     * Gives a value's text as this component's type formats it once read, so a decimal's "1.0"
     * gives "1". Text that the type cannot read is given back as it is.
     * @param text the text of a fixed value or an enumeration entry
     * @return the text as the type formats it
     */
    String formatAsType(String text)
    {
        try
        {
            return Utils.formatObjectContent(this, parseObject(text), false);
        }
        catch (ParserException pe)
        {
            return text;
        }
    }

    /**
     * Get the DataModel that contains this component
     * @return The containing DataModel
     */
    public DataModel getModel()
    {
        // A reference with no model of its own takes its model from the component it refers to.
        if (model != null)
            return model;
        else if (ref != null)
            return ref.getModel();
        else return null;
    }

    public void setModel(DataModel model)
    {
        this.model = model;
    }

    /**
     * Get the component name
     * @return The component name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the component name
     * @param name new name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Get the physical name of this node, which may need to be used when
     * creating objects from the Datamodel or vice versa.
     */
    public String getOriginalName()
    {
        if (originalName == null)
            return name;
        return originalName;
    }

    /**
     * Set the physical name of this node, which may need to be used when
     * creating objects from the Datamodel or vice versa.
     */
    public void setOriginalName(String originalName)
    {
    	// A physical name equal to the logical name is stored as null, so it keeps following later
    	// setName changes.
    	if(originalName != null && originalName.equals(name))
    	{
    		this.originalName = null;
    	}
    	else
    	{
    		this.originalName = originalName;
    	}
    }

    /**
     * Get the mapping of this node to a database column name, which may
     * need to be used when creating database statements from the Datamodel.
     */
    public String getDatabaseColumnName()
    {
        if (databaseColumnName == null)
            return name;
        return databaseColumnName;
    }

    /**
     * Set the mapping of this node to a database column name, which may
     * need to be used when creating database statements from the Datamodel.
     */
    public void setDatabaseColumnName(String databaseColumnName)
    {
    	// As with the original name, a column name equal to name is stored as null so that
    	// getDatabaseColumnName falls back to name.
    	if(databaseColumnName != null && databaseColumnName.equals(name))
    	{
    		this.databaseColumnName = null;
    	}
    	else
    	{
    		this.databaseColumnName = databaseColumnName;
    	}
    }

    /**
     * Returns the annotation for this component
     * @return The annotation
     */
    public Annotation getAnnotation()
    {
        return annotation;
    }

    /**
     * Sets the annotation for this component
     * @param annotation The annotation to be set
     */
    public void setAnnotation(Annotation annotation)
    {
        this.annotation = annotation;
    }

    /**
     * Returns true if this is a DataModel group declaration. If true,
     * the component will have an anonymous type defined at the declaration
     * (and referenced elsewhere in the DataModel). If false, the
     * component may still be have an anonymous type.
     * @return Is this a group?
     */
    public boolean isGroup()
    {
        return group;
    }

    /**
     * Sets whether this is a DataModel group declaration. If true,
     * the component will have an anonymous type defined at the declaration
     * (and referenced elsewhere in the DataModel). If false, the
     * component may still be have an anonymous type. If you create a
     * group using this method, you must create the anonymous type and set
     * it using setType().
     * @param group Set the flag
     */
    public void setGroup(boolean group)
    {
        this.group = group;
    }

    /**
     * Returns the type value of this component, which may be lazily loaded
     * from another data model.
     * @return The type value
     */
    public DataType getType()
    {
        // Double-checked lazy load: typeClass is volatile and re-tested under the lock, so only
        // one thread resolves the type. setType clears typeClass once a non-null type is set,
        // which ends the fast path for later calls. The lock is the runtime class object, so it is
        // shared by every instance of the same subclass.
        if (typeClass != null)
        {
            synchronized (getClass())
            {
                if (typeClass != null)
                {
                    // DataType and ComplexDataType themselves have no per-model getInstance, so a
                    // new ur-type named after this component is built in its model.
                    if(typeClass == DataType.class || typeClass == ComplexDataType.class) {
                        setType(Utils.createURType(getName(), getModel()));
                    } else {
                        // failures in lazy loading of other datamodels are reported rather than swallowed
                        try{
                            // The class must expose a static no-argument getInstance returning a
                            // DataType; a missing method, an access failure or an exception it
                            // throws becomes an IllegalArgumentException naming the class.
                            setType((DataType)typeClass.getMethod("getInstance", null).invoke(null, null));
                        }
                        catch(IllegalAccessException e)
                        {
                            // @formatter:off
                            e.printStackTrace();
                            throw new IllegalArgumentException(
                                "Exception caught trying to lazily load type hierarchy for class " +
                                typeClass.getName() + ": " +
                                (
                                    e.getCause() != null && e.getCause().getMessage() != null ?
                                    e.getCause().getMessage() :
                                    e.getMessage()
                                )
                            );
                            // @formatter:on
                        }
                        catch(InvocationTargetException e)
                        {
                            // A RuntimeLicenseException raised while loading the other model is
                            // unwrapped and rethrown unchanged, so licence failures are not
                            // reported as a type-loading error.
                            if (e.getCause() instanceof RuntimeLicenseException)
                            {
                                throw (RuntimeLicenseException) e.getCause();
                            }
                            // @formatter:off
                            e.printStackTrace();
                            throw new IllegalArgumentException(
                                "Exception caught trying to lazily load type hierarchy for class " +
                                typeClass.getName() + ": " +
                                (
                                    e.getCause() != null && e.getCause().getMessage() != null ?
                                        e.getCause().getMessage() :
                                        e.getMessage()
                                )
                            );
                            // @formatter:on
                        }
                        catch(NoSuchMethodException e)
                        {
                            // @formatter:off
                            e.printStackTrace();
                            throw new IllegalArgumentException(
                                "Exception caught trying to lazily load type hierarchy for class " +
                                typeClass.getName() + ": " +
                                (
                                    e.getCause() != null && e.getCause().getMessage() != null ?
                                        e.getCause().getMessage() :
                                        e.getMessage()
                                )
                            );
                            // @formatter:on
                        }
                    }
                }
            }
        }

        // Resolution order is own type, then the referenced component's type. Only Any may end up
        // with no type and returns null; any other component with neither throws.
        if (type != null)
            return type;
        else if (ref != null)
            return ref.getType();
        else if (this instanceof Any)
            return null;
        else throw new RuntimeException("Cannot get data type");
    }

    /**
     * Sets the type (complex or simple) of this component.
     * @param type The type to be set
     */
    public void setType(DataType type)
    {
        // The stored type is the redefined one, while the null test uses the argument, so
        // setType(null) keeps any pending typeClass for lazy loading.
        this.type = RedefineManager.getInstance().redefine(type);
        if (type != null)
            typeClass = null;
    }

    /**
     * Returns the reference of this component (i.e. the component
     * declared by the DataModel of which this is simply a reference to,
     * or null if this is a real declaration)
     * @return The DataComponent that this DataComponent refers to, or null
     * if this is a declaration
     */
    public DataComponent getRef()
    {
        return ref;
    }

    /**
     * Sets the reference of this component (i.e. the component
     * declared by the DataModel of which this component should be simply a
     * reference to)
     * @param ref The component to be referenced
     */
    public void setRef(DataComponent ref)
    {
        this.ref = ref;
    }

    /**
     * Validates a supplied ComplexDataObject to ensure that is consistent
     * with the data model. This is the basic validation that is orign insensitive.
     *
     * @param object The object to be validated
     * @return an indication of whether validation succeeded or not.
     * @throws ValidationException Whenever validation condition check failure is detected
     * @see ValidationListener
     * @see ValidationConstraints
     */
    public boolean validate(ComplexDataObject object)
            throws ValidationException
    {
        return object.validate();
    }

    /**
     * Returns a count of the number of elements in an object which do not have
     * declarations in the data type for this object.
     * @param object The object to be validated
     * @return The number of remotely declared elements
     */
    private int getRemoteElementCount(ComplexDataObject object)
    {
        // See which, of all elements present, are not declared in this type
        // but would be allowed by a wildcard within this type
        int elementDeclCount = object.getElementDeclCount();
        ComplexDataType type = object.getType();
        int count = 0;
        for(int i = 0; i < elementDeclCount; i++)
        {
            Element e = object.getElementDecl(i);
            // If this isn't declared in the data type
            if(type.getElementDeclIndex(e) == -1)
                count += object.getElementCount(e.getName());
        }
        return count;
    }

    /**
     * Returns a count of the number of attributes in an object which do not have
     * declarations in the data type for this object.
     * @param object The object to be validated
     * @return The number of remotely declared attributes
     */
    private int getRemoteAttributeCount(ComplexDataObject object)
    {
     // See which, of all attributes present, are not declared in this type
        // but would be allowed by a wildcard within this type
        int attributeDeclCount = object.getAttrDeclCount();
        ComplexDataType type = object.getType();
        int count = 0;
        for(int i = 0; i < attributeDeclCount; i++)
        {
            Attribute a = object.getAttrDecl(i);
            // If this isn't declared in the data type
            if(type.getAttrDeclIndex(a) == -1)
                count++;
        }
        return count;
    }


    /**
     * Verify that the supplied object conforms to the properties of this
     * component, using the supplied ValidationConstraints.
     *
     * @param object The object to be validated
     * @param vc the validation constraints
     * @return an indication of whether validation succeeded or not.
     * @throws ValidationException Whenever validation condition check failure is detected
     * @see ValidationListener
     * @see ValidationConstraints
     */
    public boolean validate(ComplexDataObject object, ValidationConstraints vc)
        throws ValidationException
    {
        return validateProperties(object, new ValidationManager(vc));
    }

    /**
     * Verify that the supplied object has a cardinality within the ranges
     * suggested by this component.
     *
     * @param object The object to be validated
     * @param manager the validation manager
     * @return an indication of whether validation succeeded or not.
     * @throws ValidationException Whenever validation condition check failure is detected
     * @see ValidationListener
     */
    boolean validateProperties(ComplexDataObject object,
                               ValidationManager manager)
        throws ValidationException
    {
        boolean valid = true;

        // If we have a key that we want to suppress and we're not forcing key validation,
        // then the cardinality checks are skipped
        if(!(this.suppressDatabaseKeyValidation && !this.validateDatabaseKeyPresence && (this.isPrimaryKey() || this.isForeignKey(object))))
        {
            int count = 0;

            // For an attribute, count is only ever 0 or 1.
            if(this instanceof Element)
                count = object.getElementCount(name);
            else if (this instanceof Attribute)
                count = object.isAttrPresent(name) ? 1 : 0;
            else
                throw new RuntimeException("Unsupported component: " + name);

            // Special cases, we need to sum the number of remote elements and append
            // to the minimum and maximum
            if (this instanceof AnyElement)
                count += getRemoteElementCount(object);
            else if (this instanceof AnyAttribute)
                count += getRemoteAttributeCount(object);

            // The cardinality constraint isn't really a constraint, it's a way of
            // denoting how many occurrences there should have been of this element in
            // the document as opposed to the schema (for example, if there is an
            // element which links their entries together through an incremental ID
            // or makes sure that the sum of the values in all of them is a sensible
            // value, if this isn't the case, then the document needs to be sorted etc).

            if(!isGroup() && (getCardinalityConstraint() != null))
            {
                try
                {
                    Object obj = manager.getCachedXPath(getCardinalityConstraint()).getNumber(object);
                    if (obj instanceof Number)
                    {
                        // The XPath result is truncated to int. For example, 2.9 becomes 2 and is
                        // compared with count.
                        int num = ((Number) obj).intValue();
                        if (num != count)
                        {
                            // log event
                            // log is a bit different for elements and attributes
                            // @formatter:off
                            EventMessage message = null;
                            if (this instanceof Element)
                            {
                                if (count != 1)
                                {
                                    message = new EventMessage()
                                            .with(count).with(" '").with(name).with("'")
                                            .with(" elements are set, but exactly ").with(num).with(" should be");
                                }
                                else
                                {
                                    message = new EventMessage()
                                            .with(count).with(" '").with(name).with("'")
                                            .with(" element is set, but exactly ").with(num).with("should be");
                                }
                            }
                            else if(this instanceof Attribute)
                            {
                                if (count != 1)
                                {
                                    message = new EventMessage()
                                            .with(count).with(" '").with(name).with("'")
                                            .with(" attributes are set, but exactly ").with(num).with(" should be");
                                }
                                else
                                {
                                    message = new EventMessage()
                                            .with(count).with(" '").with(name).with("'")
                                            .with(" attribute are set, but exactly ").with(num).with(" should be");
                                }
                            }
                            else
                            {
                                message = new EventMessage();
                                throw new RuntimeException("Unsupported component: " + name);
                            }
                            // @formatter:on

                            valid = false;
                            manager.fireValidationEvent(
                                    new ValidationEvent(object,
                                            this,
                                            (object != null ?
                                                    object.getParent() :
                                                    null),
                                            ValidationResultEnum.FAILED_CARDINALITY_TEST,
                                            message));
                        }

                    }
                } catch (IOXPathException ioe)
                {
                    manager.fireValidationEvent(
                            new ValidationEvent(object,
                                    this,
                                    (object != null ?
                                            object.getParent() :
                                            null),
                                    ValidationResultEnum.FAILED_RUNTIME_EXCEPTION,
                                    ioe));
                }
            }


            // If the type is nillable then we have to check to see if
            // the minOccurs property has been derived and so
            // modify the minOccurs appropriately.
            int minimalCount = getMinCardinality();
            if(this instanceof Element && ((Element)this).isNillable())
                minimalCount--;

            // If it's a group and is marked as optional, then we shouldn't be
            // checking for a minumum occurrence as it is optional and there
            // is no wy to get this information out of the C24IO api without
            // eliciting an error
            if (Utils.isGroupOptional(this))
                minimalCount = 0;

            if (count < minimalCount)
            {
                // log event
                EventMessage message = null;
                // log is a bit different for elements and attributes
                if(this instanceof Element)
                {
                    boolean isFixed = isFixedCardinality();
                    String exactlyAtLeast;
                    if (isFixed)
                        exactlyAtLeast = "exactly ";
                    else
                        exactlyAtLeast = "at least ";

                    if (count != 1)
                    {
                        message = new EventMessage()
                                    .with(count).with(" '").with(name)
                                    .with("' elements are set, but ").with(exactlyAtLeast).with(minimalCount).with(" should be");
                    }
                    else
                    {
                        message = new EventMessage()
                                    .with(count).with(" '").with(name)
                                    .with("' element is set, but ").with(exactlyAtLeast).with(minimalCount).with(" should be");
                    }
                }
                else if(this instanceof Attribute)
                {
                    boolean isFixed = isFixedCardinality();
                    String exactlyAtLeast;
                    if (isFixed)
                        exactlyAtLeast = "exactly ";
                    else
                        exactlyAtLeast = "at least ";

                    if (count != 1)
                    {
                        message = new EventMessage()
                                    .with(count).with(" '").with(name)
                                    .with("' attributes are set, but ").with(exactlyAtLeast).with(minimalCount).with(" should be");
                    }
                    else
                    {
                        message = new EventMessage()
                                    .with(count).with(" '").with(name)
                                    .with("' attribute is set, but ").with(exactlyAtLeast).with(minimalCount).with(" should be");
                    }
                }
                else
                {
                    message = new EventMessage();
                    throw new RuntimeException("Unsupported component: " + getName());
                }

                valid = false;
                // Only pass through an object if it actually exists.
                manager.fireValidationEvent(
                        new ValidationEvent((count == 0 ? null : (this instanceof Element ? object.getElement(name) : object.getAttr(name))),
                                this,
                                object,
                                ValidationResultEnum.FAILED_CARDINALITY_TEST,
                                message));
            }

            // An unbounded maximum (-1) is never exceeded.
            if(count > getMaxCardinality()
                    && getMaxCardinality() != CARDINALITY_UNBOUNDED)
            {
                // log event
                EventMessage message = null;
                // log is a bit different for elements and attributes
                if(this instanceof Element)
                {
                    boolean isFixed = isFixedCardinality();
                    String exactlyAtMost;
                    if (isFixed)
                        exactlyAtMost = "exactly ";
                    else
                        exactlyAtMost = "at most ";

                    if (count != 1)
                    {
                        message = new EventMessage()
                                        .with(count).with(" '").with(name)
                                        .with("' elements are set, but ").with(exactlyAtMost).with(getMaxCardinality()).with(" should be");
                    }
                    else
                    {
                        message = new EventMessage()
                                        .with(count).with(" '").with(name)
                                        .with("' element is set, but ").with(exactlyAtMost).with(getMaxCardinality()).with(" should be");
                    }
                }
                else if(this instanceof Attribute)
                {
                    boolean isFixed = isFixedCardinality();
                    String exactlyAtMost;
                    if (isFixed)
                        exactlyAtMost = "exactly";
                    else
                        exactlyAtMost = "at most ";

                    if (count != 1)
                    {
                        message = new EventMessage()
                                        .with(count).with(" '").with(name)
                                        .with("' attributes are set, but ").with(exactlyAtMost).with(getMaxCardinality()).with(" should be");
                    }
                    else
                    {
                        message = new EventMessage()
                                        .with(count).with(" '").with(name)
                                        .with("' attribute is set, but ").with(exactlyAtMost).with(getMaxCardinality()).with(" should be");
                    }
                }
                else
                {
                    message = new EventMessage();
                    throw new RuntimeException("Unsupported component: " + getName());
                }

                valid = false;
                // Only pass through an object if it actually exists.
                // If multiple instances of an element exist, only the first instance is passed through.
                manager.fireValidationEvent(
                        new ValidationEvent((count == 0 ? null : (this instanceof Element ? object.getElement(name) : object.getAttr(name))),
                                this,
                                object,
                                ValidationResultEnum.FAILED_CARDINALITY_TEST,
                                message));
            }
        }

        //Check for fixed value
        if(getFixedValue() != null)
        {
            if(this instanceof Element)
            {
                int elementCount = object.getElementCount(name);
                // Each occurrence is compared in its formatted form against the fixed value
                // as the type formats it. Null occurrences are skipped after formatting.
                for(int i = 0; i < elementCount; i++)
                {
                    Object e = object.getElement(name,i);
                    String str = Utils.formatObjectContent(this,e,false);
                    if(e != null && !str.equals(formatAsType(getFixedValue())))
                    {
                        valid = false;
                        manager.fireValidationEvent(
                                new ValidationEvent(e,
                                        this,
                                        object,
                                        ValidationResultEnum.FAILED_FORMAT_ERROR,
                                        new EventMessage("The fixed value of '").with(getFixedValue()).with("' is not used, found '").with(str).with("' instead")));
                    }
                }
            }
            if(this instanceof Attribute && object.isAttrPresent(name))
            {
                Object a = object.getAttr(name);
                String str = Utils.formatObjectContent(this,a,false);
                if(a != null && !str.equals(formatAsType(getFixedValue())))
                {
                    valid = false;
                    manager.fireValidationEvent(
                        new ValidationEvent(
                                a,
                                this,
                                object,
                                ValidationResultEnum.FAILED_FORMAT_ERROR, new EventMessage("The fixed value of '")
                                        .with(getFixedValue()).with("' is not used, found '").with(str).with("' instead"))
                    );
                }
            }
        }

        //Check for length constraint
        if (getLengthConstraint() != null)
        {
            try
            {
                Object obj = manager.getCachedXPath(getLengthConstraint()).getNumber(object);
                if (obj instanceof Number)
                {
                    int num = ((Number) obj).intValue();
                    if (this instanceof Element)
                    {
                        int elementCount = object.getElementCount(name);
                        for (int i = 0; i < elementCount; i++)
                        {
                            Object e = object.getElement(name, i);
                            String str;
                            int strLength;

                            // first check if it is probably a binary element
                            if (e instanceof ComplexDataObject &&
                                ((ComplexDataObject) e).getModel().source() instanceof BinarySource)
                            {
                                str ="BINARY CONTENT";
                                strLength = Utils.getBinaryLength(this, e);
                            }
                            else
                            {
                                str = Utils.formatObjectContent(this, e, false);
                                strLength = str.length();
                            }
                            if (e != null && strLength != num)
                            {
                                valid = false;
                                manager.fireValidationEvent(
                                        new ValidationEvent
                                                (e,
                                                        this,
                                                        object,
                                                        ValidationResultEnum.FAILED_INVALID_LENGTH,
                                                        new EventMessage("The length constraint of ").with(num)
                                                                .with(" characters defined by ").with(getLengthConstraint().getXPath())
                                                                .with(" has been violated, found '").with(str).with("' instead")
                                                )
                                );
                            }
                        }
                    }

                    if (this instanceof Attribute && object.isAttrPresent(name))
                    {
                        Object a = object.getAttr(name);
                        String str = Utils.formatObjectContent(this, a, false);
                        if (a != null && str.length() != num)
                        {
                            valid = false;
                            manager.fireValidationEvent(
                                    new ValidationEvent
                                            (a,
                                                    this,
                                                    object,
                                                    ValidationResultEnum.FAILED_INVALID_LENGTH,
                                                    new EventMessage("The length constraint of ").with(num)
                                                            .with(" characters defined by ").with(getLengthConstraint().getXPath())
                                                            .with(" has been violated, found '").with(str).with("' instead")
                                            )
                            );
                        }
                    }
                }
            } catch (IOXPathException ioe)
            {
                manager.fireValidationEvent(
                        new ValidationEvent(object,
                                this,
                                (object != null ?
                                        object.getParent() :
                                        null),
                                ValidationResultEnum.FAILED_RUNTIME_EXCEPTION,
                                ioe));
            }
        }

        // The VALID event is fired against the object's own defining declaration, not against this
        // component.
        if (valid)
            manager.fireValidationEvent(
                    new ValidationEvent(object, object.getDefiningDecl(),
                            object.getParent(), ValidationResultEnum.VALID, new EventMessage("Successful"))
            );

        return valid;
    }
    /**
     * For a group it returns false as soon as an optional member of a choice is found, and true at
     * the first required member of a non-choice group. In every other case it returns true.
     */
    private boolean validateGroupCardinality()
    {
        if(isGroup())
        {
            ComplexDataType groupType = (ComplexDataType) getType();
            for(int i=0; i < groupType.getElementDeclCount();i++)
            {
                Element e = groupType.getElementDecl(i);
                if(e.isOptional() && groupType.getContentModel() == ContentModelEnum.CHOICE)
                    return false;
                if(!e.isOptional() && groupType.getContentModel() != ContentModelEnum.CHOICE)
                {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Return the minimum number of times this component may occur.
     * @return the minimum number of times this component may occur
     */
    public int getMinCardinality()
    {
        return minCardinality;
    }

    /**
     * Set the minimum number of times this component may occur.
     * @param minCardinality the minimum number of times this component may
     * occur
     */
    public void setMinCardinality(int minCardinality)
    {
        if (minCardinality < 0)
            throw new IllegalArgumentException("minCardinality < 0");
        this.minCardinality = minCardinality;
        // setMinCardinality and setMaxCardinality keep min <= max unless max is unbounded by
        // pulling the other bound along. For example, min 0, max 2 followed by
        // setMinCardinality(5) gives max 5. Each call into the other setter returns at once
        // because the bounds are then equal.
        if (minCardinality > maxCardinality && maxCardinality != CARDINALITY_UNBOUNDED)
            setMaxCardinality(minCardinality);
    }

    /**
     * Return the maximum number of times this component may occur.
     * @return the maximum number of times this component may occur or
     * {@link #CARDINALITY_UNBOUNDED} if the maximum is unbounded
     */
    public int getMaxCardinality()
    {
        return maxCardinality;
    }

    /**
     * Set the maximum number of times this component may occur.
     * @param maxCardinality the maximum number of times this component may
     * occur or {@link #CARDINALITY_UNBOUNDED} if the maximum is unbounded
     */
    public void setMaxCardinality(int maxCardinality)
    {
        // Only -1 (CARDINALITY_UNBOUNDED) is allowed as a negative maximum.
        if (maxCardinality < 0 && maxCardinality != CARDINALITY_UNBOUNDED)
            throw new IllegalArgumentException("maxCardinality < 0");
        this.maxCardinality = maxCardinality;
        // Lowering the maximum below the minimum pulls the minimum down with it. For example, min
        // 3 followed by setMaxCardinality(1) gives min 1.
        if (minCardinality > maxCardinality && maxCardinality != CARDINALITY_UNBOUNDED)
            setMinCardinality(maxCardinality);
    }

    /**
     * Tests whether this component is optional
     * @return True, if the component is optional
     */
    public boolean isOptional()
    {
        return getMinCardinality() == 0;
    }

    /**
     * Tests whether this component may occur multiple times
     * @return True, if the component may occur more than once
     */
    public boolean isRepeating()
    {
        // An unbounded maximum (-1) also counts as repeating, and so does a maximum of 0.
        return getMaxCardinality() != 1;
    }

    /**
     * Tests whether this component has a fixed occurrence, i.e. {n}
     * @return True, if the component has a fixed occurrence
     */
    public boolean isFixedCardinality()
    {
        return getMinCardinality() == getMaxCardinality();
    }
    /**
     * Gets a compact string representing the cardinality of this component.
     * E.g. for this: {0, 2}
     * <br>
     * this is returned: "0 - 2"
     * @return a compact string representing the cardinality
     */
    public String getCardinalityString()
    {
        // For example, {2,2} gives "2", {0,-1} gives "0 - *" and {1,3} gives "1 - 3".
        if (isFixedCardinality())
            return String.valueOf(getMinCardinality());
        else
            return getMinCardinality() + " - " + ((getMaxCardinality() == CARDINALITY_UNBOUNDED) ? "*" : String.valueOf(getMaxCardinality()));
    }

    /**
     * Returns the default value for this component
     * @return The default value
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Sets the default value for this component
     * @param defaultValue The default value to set
     */
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns a sequence of suggested values for this component.
     * @return An array of suggested values (can be null)
     */
    public String[] getCommonValues()
    {
        return commonValues;
    }

    /**
     * Sets a sequence of suggested values for this component. These are just
     * suggestions and are not enforced.
     * @param commonValues The commonly used values (can be null)
     */
    public void setCommonValues(String[] commonValues)
    {
        // Empty arrays are stored as null. A non-empty array is copied, so later changes to the
        // caller's array do not affect this component.
        if (commonValues == null || commonValues.length == 0)
        {
            this.commonValues = null;
        }
        else
        {
            this.commonValues = new String[commonValues.length];
            for (int i = 0; i < this.commonValues.length; i++)
            {
                this.commonValues[i] = commonValues[i];
            }
        }

    }

    /**
     * Returns the fixed value (if any) for this component
     * @return The fixed value for this component, or null if no fixed
     * value is defined
     */
    public String getFixedValue()
    {
        return fixedValue;
    }

    /**
     * Sets the fixed value for this component
     * @param fixedValue The fixed value to be set
     */
    public void setFixedValue(String fixedValue)
    {
        this.fixedValue = fixedValue;
    }

    /**
     * Get the form enumeration value.
     *
     * @param deep ignored
     */
    public FormEnum getForm(boolean deep)
    {
        return form;
    }

    /**
     * Get the form enumeration value.
     */
    public FormEnum getForm()
    {
        return getForm(true);
    }

    /**
     * Set the form enumeration value.
     *
     * @param form value of form
     */
    public void setForm(FormEnum form)
    {
        this.form = form;
    }

    /**
     * Returns an instance of XPathStatement which contains
     * details of any length constraints on the element
     * @return Length constraint
     */
    public XPathStatement getLengthConstraint()
    {
        return lengthConstraint;
    }

    /**
     * Sets the length constraint for this component
     * @param lengthConstraint Length constraint as an XPath statement
     */
    public void setLengthConstraint(XPathStatement lengthConstraint)
    {
        this.lengthConstraint = lengthConstraint;
    }

    /**
     * Returns an instance of XPathStatement which contains
     * details of any cardinality constraint on the element
     * @return Cardinality constraint
     */
    public XPathStatement getCardinalityConstraint()
    {
        return cardinalityConstraint;
    }

    /**
     * Sets the cardinality constraint for this component. Note that this isn't a validation
     * value, it's an indication of how many of those values should be present. This is introduced
     * to help people check for document sanity - for example if PT="total number of other widgets"
     * and #=number of widgets then a document may look valid but may not have had all of the
     * widgets actually collected into the document.
     * @param cardinalityConstraint Constraint to be set as an XPath statement
     */
    public void setCardinalityConstraint(XPathStatement cardinalityConstraint)
    {
        this.cardinalityConstraint = cardinalityConstraint;
    }

    /**
     * Returns a string containing a description about this component
     * @return The description
     */
    public String getDescription()
    {
        if (annotation == null)
            return "";
        else
            return annotation.toString();
    }

    /**
     * Get the component name
     *
     * @return the component name
     */
    public String toString()
    {
        return getName();
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        else if (!(o instanceof DataComponent))
            return false;

        DataComponent o1 = (DataComponent) o;

        // Equality and hashCode use only the name and the directly set model field, not the model
        // inherited through ref.
        return Utils.equals(o1.name, name) &&
               Utils.equals(o1.model, model);
    }

    public int hashCode()
    {
        return Utils.objectHashCode(name) + Utils.objectHashCode(model);
    }

    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public String getSSOffset()
    {
        return ssOffset;
    }

    public void setSSOffset(String ssOffset)
    {
        this.ssOffset = ssOffset;
    }

    /**
     * Returns whether there is a DatabaseKeyRef declaration pointing from
     * declaration to this DataComponent
     *
     * @param object
     *            the object to be validated
     */
    private boolean isForeignKey(ComplexDataObject object)
    {
        // A component is a foreign key when a DatabaseKeyRef on any element declaration of the
        // parent, or of the object itself, names this component as its child key. An object with
        // no parent is never treated as a foreign key.
        ComplexDataObject parent = object.getParent();
        if (parent == null)
            return false;

        int parentElementDeclCount = parent.getElementDeclCount();
        for (int i = 0; i < parentElementDeclCount; i++)
        {
            Element e = parent.getElementDecl(i);

            int databaseKeyRefCount = e.getDatabaseKeyRefCount();
            for (int j = 0; j < databaseKeyRefCount; j++)
            {
                DatabaseKeyRef ref = e.getDatabaseKeyRef(j);
                if (ref.getChildKeyName().equals(getName()))
                    return true;
            }
        }

        // check for myself referencing me
        int objectElementDeclCount = object.getElementDeclCount();
        for (int i = 0; i < objectElementDeclCount; i++)
        {
            Element e = object.getElementDecl(i);

            int databaseKeyRefCount = e.getDatabaseKeyRefCount();
            for (int j = 0; j < databaseKeyRefCount; j++)
            {
                DatabaseKeyRef ref = e.getDatabaseKeyRef(j);
                if (ref.getChildKeyName().equals(getName()))
                    return true;
            }
        }

        return false;
    }

    private String enlistDerivedTypes()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("[\n");
        DataType type = getType();
        for
        (
            Iterator i = type.derivedTypeKeySet().iterator();
            i.hasNext();
        )
        {
            String key = (String) i.next();
            DataType value = type.getDerivedType(key);
            buf.append('{');
            // A derived type registered with a null value is shown with namespace "*".
            if (null != value)
            {
                buf.append(value.getModel().getTargetNamespace());
            }
            else
            {
                buf.append("*");
            }
            buf.append('}').append(key);
            if (i.hasNext()) buf.append(",");
            buf.append('\n');
        }
        buf.append("]");
        return buf.toString();
    }

}
