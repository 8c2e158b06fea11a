package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.swift.SwiftQualifierValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * <p>Describes the fundamental property sets of elements and attributes. Examples of data-types could be
 * <b>ACME.String</b>, <b>ACME.Integer</b> etc.
 * A DataType has an internal implementation class and validators
 */

public class DataType implements ModelComponent {
	/**
	 * When true, every setter that calls checkSingleton() throws, and the constructor fixes the
	 * model to the built-in DataModel.
	 */
	final private boolean SINGLETON;

    // Orders strings longest first
    static final Comparator STRING_LENGTH_COMPARATOR = new Comparator(){
        public int compare(Object o1, Object o2){
            String str1 = (String)o1;
            String str2 = (String)o2;
            if(str1.length() < str2.length()){
                return 1;
            }
            if(str1.length() > str2.length()){
                return -1;
            }
            return 0;
        }
    };

	// Properties
	private String name;
    private String originalName;
    private String databaseColumnName;
	private DataModel model;
    private Annotation annotation;
	private boolean local;
	private boolean volatileElement;
	private String[] initiator;
	private String[] terminator;
	private String patternMatch;
    private String originalPatternMatch;
    private PatternTypeEnum patternType;
	private List validators;
	private Map<String, Object> derivedTypesMap;
	private int validatorCount = 0;

	DataType(boolean singleton) {
		SINGLETON = singleton;
		if (singleton) {
            model = DataModel.getBuiltInInstance();
        }
	}

    /**
     * Create a defining declaration to represent this DataType as a child (particle) of an Element
     * @return a Defining Declaration. Calls to this method must return the same object instance for a
     * given DataType.
     */
    public Element getNullDefiningElementDecl(){
        // Created once and cached. Whichever of the two getters runs first fixes the kind, and the
        // other getter then always throws.
        if (nullDataComponent == null){
            nullDataComponent = new Element(getName(),1,1,this,getModel());
        }
        if (nullDataComponent instanceof Element){
            return (Element) nullDataComponent;
        }
        throw new IllegalArgumentException("Null defining declaration is not an Element. Use getNullDefiningAttrDecl() instead");
    }

    /**
     * Create a defining declaration to represent this DataType as an attribute on an Element
     * @return a Defining Declaration. Calls to this method must return the same object instance for a
     * given DataType.
     */
    public Attribute getNullDefiningAttrDecl(){
        // Shares the cached component with getNullDefiningElementDecl(). Only the first call's
        // kind is ever built.
        if (nullDataComponent == null){
            nullDataComponent = new Attribute(getName(), 1, 1, this, getModel());
        }
        if (nullDataComponent instanceof Attribute){
            return (Attribute) nullDataComponent;
        }
        throw new IllegalArgumentException("Null defining declaration is not an Attribute. Use getNullDefiningElementDecl() instead");
    }

    /**
     * Returns true always - this DataType represents a natural field in the layout.
     * Derived SimpleDataTypes should always return true.
     * @return true
     */
    public boolean isSimple(){
        return true;
    }

    /**
     * Returns true always - this DataType represents an aggregation of contents.
     * @return true
     */
    public boolean isComplex(){
        return true;
    }

    /**
     * @return The local name of the DataType. If no name has been specifically set
     * the name will be returned as the minimum qualified name from the Java class
     */
	public String getName() {
		if (name != null) {
            return name;
        }
        // Falls back to the simple class name, e.g. "biz.c24.io.api.data.DataType" gives
        // "DataType". With no package, lastIndexOf gives -1, so +1 keeps the whole name. A nested
        // class keeps its "Outer$Inner" form.
        return getClass().getName().substring(getClass().getName().lastIndexOf('.')+1);

	}

	public void setName(String name) {
		checkSingleton();
		this.name = name;
	}

	/**
	 * @return The DataModel which defined this DataType.
	 */
	public DataModel getModel() {
        return model;
	}

	public void setModel(DataModel model) {
		checkSingleton();
		this.model = model;
	}

    /**
     * The original name associated with this field if it is different to the property
     * name here. Typically used to preserve data within an original file
     * between parse and generation. Returns the name if not set.
     */
    public String getOriginalName() {
        // Falls back to the name field, not getName(), so this returns null when no name was set.
        if (originalName == null) {
            return name;
        }
        return originalName;
    }
    public void setOriginalName(String origName) {
        // A value equal to the name is stored as null, so the getter keeps following the name
        // after a later setName. This setter and setDatabaseColumnName do not call checkSingleton.
        if (origName != null && origName.equals(name)) {
            this.originalName = null;
        } else {
            this.originalName = origName;
        }            
    }

    /**
     * database column name associated with this field if it is different to the property
     * name here.
     * Returns the name if not set.
     */
    public String getDatabaseColumnName() {
        // Falls back to the name field, so this may be null like getOriginalName().
        if (databaseColumnName == null) {
            return name;
        }
        return databaseColumnName;
    }
    public void setDatabaseColumnName(String columnName) {
        if (columnName != null && columnName.equals(name)) {
            this.databaseColumnName = null;
        } else {
            this.databaseColumnName = columnName;
        }            
    }

    /**
     * True if the datatype is a local definition.
     */
	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		checkSingleton();
		this.local = local;
	}

    /**
     * @return true if this is marked as a volatile element
     */
    public boolean isVolatileElement() {
        return volatileElement;
    }
    /**
     * Not guarded by checkSingleton, so this also changes singleton instances.
     */
    public void setVolatileElement(boolean volatileElement) {
        this.volatileElement = volatileElement;
    }

    /**
     * Get the derived type associated with the specified name, without regard for namespace.
     * @param typeName the name of the type which should be resolved
     * @return The matched datatype, null if no match is found
     */
    public DataType getDerivedType(String typeName) {
        return getDerivedType(typeName, null);
    }

    /** Get the derived type associated with the specified name. The name must be a name by
     * which the type is known at the point in the schema where it is being used - it may not
     * be the actual name of the derived type (if it has one). For matching purposes the name
     * is compared with the getName() and getOriginalName() values of the declared derived type.
     * If several types are known by the name, the first one whose model's target namespace
     * equals the given namespace is returned. If only one type is known by the name, it is
     * returned when the namespace is null, empty or equal to the type's namespace.
     * @param typeName the name of the type which should be resolved
     * @param namespace the namespace the type name should belong to
     * @return The matched datatype, null if no match is found
     */
	public DataType getDerivedType(String typeName, String namespace) {
		// Each map value is either a single DataType or a List of them, when several types share
		// one key.
		if (derivedTypesMap == null) {
            return null;
        }
        Object derType = derivedTypesMap.get(typeName);
        if (derType == null) {
            return null;
        }
        
        // When a key holds several types, the namespace must match and the first match in
        // insertion order wins. The null or empty namespace wildcard applies only to a key holding
        // a single type.
        if (derType instanceof List) {
            List types = (List)derType;
            int numTypes = types.size();
            
            for (int i=0; i<numTypes; i++) {
                DataType t = (DataType)types.get(i);
                if (Utils.equals(t.getModel().getTargetNamespace(), namespace)) return t;
            }
            return null;
        } else {
            if (namespace == null || "".equals(namespace) || Utils.equals(((DataType)derType).getModel().getTargetNamespace(), namespace)) {
                return (DataType)derType;
            } else {
                return null;
            }
        }
	}
    
    /** Get the derived types associated with the specified name. The name must be a name by
     * which the type is known at the point in the schema where it is being used - it may not
     * be the actual name of the derived type (if it has one). For matching purposes the name
     * is compared with the getName() and getOriginalName() values of the declared derived type.
     * If there are multiple matches on name only, then all forms are provided.
     * @param typeName the name of the type which should be resolved
     * @return An array containing all the matched data types.
     */
	public DataType[] getDerivedTypes(String typeName) {
		if (derivedTypesMap == null) {
            return new DataType[0];
        }
        Object derType = derivedTypesMap.get(typeName);

        
        if (derType instanceof List) {
            List types = (List)derType;
            // Returns a new array, so callers cannot change the stored list through it.
            return (DataType[])types.toArray(new DataType[types.size()]);
        }
        else {
            return derType == null ? new DataType[0] : new DataType[] {(DataType)derType};
        }
	}
    
	/**
	 * Does this type have any derived types?
	 * @return boolean
	 */
	public boolean hasDerivedTypes() {
		if (derivedTypesMap == null) {
            return false;
        } else {
            return !derivedTypesMap.isEmpty();
        }
	}

	private transient DataComponent nullDataComponent;

    
    /**
     * Get the set of type names which are known for derived types
     * @return the set of type names held on this DataType used for derived type resolution
     */
    public Set derivedTypeKeySet() {
        if (derivedTypesMap == null) {
            return Collections.EMPTY_SET;
        } else {
            // This is the map's live key view, not a copy. EMPTY_SET cannot be modified.
            return derivedTypesMap.keySet();
        }
    }
    
    /**
     * Externally declare a DataType as a derived type. This must be in the context of the containing model
     * providing the derived type - an error will be thrown if the model property of the type
     * being added is null.
     * @param typeName the name of the type as it should be known within the local model
     * @param parentType The DataType which is the derived type to link.
     */
    public void addDerivedType(String typeName, DataType parentType) {
		// Registers the type under up to three keys: typeName, its name and its original name. For
		// example, addDerivedType("X", t) with name "Y" and original name "Z" gives keys X, Y and
		// Z. Types already stored under any of these keys are kept, and this one is added beside
		// them.
		checkSingleton();
		// A model is required because namespace lookups and removals call
		// getModel().getTargetNamespace() on every stored type.
		if (parentType.getModel() == null) {
            throw new IllegalArgumentException("Derived type " + parentType.getName() + " does not have an associated model");
        }
        if (derivedTypesMap == null) {
            derivedTypesMap = new HashMap<String, Object>();
        }
        
        if (derivedTypesMap.containsKey(typeName)) {
            addDerivedTypeToMap(typeName, parentType);
            if (!Utils.equals(typeName, parentType.getName())) {
                addDerivedTypeToMap(parentType.getName(), parentType);
            }
            if (!Utils.equals(typeName, parentType.getOriginalName())) {
                addDerivedTypeToMap(parentType.getOriginalName(), parentType);
            }
        } else {
            derivedTypesMap.put(typeName, parentType);
            if (!Utils.equals(typeName, parentType.getName())) {
                addDerivedTypeToMap(parentType.getName(), parentType);
            }
            if (!Utils.equals(typeName, parentType.getOriginalName())) {
                addDerivedTypeToMap(parentType.getOriginalName(), parentType);
            }
        }
    }
    
    /**
     * Keeps the single-or-list form. A second type under the same key turns the single value into
     * a two-element list. A type already held under the key is not added again.
     */
    private void addDerivedTypeToMap(String key, DataType parentType) {
        Object derType = derivedTypesMap.get(key);
        if (derType == null || derType == parentType) {
            derivedTypesMap.put(key, parentType);
        }
        else if (derType instanceof List) {
            if (!((List)derType).contains(parentType))
                ((List)derType).add(parentType);
        }
        else {
            List types = new ArrayList(2);
            types.add(derType);
            types.add(parentType);
            derivedTypesMap.put(key, types);
        }
    }

    /**
     * Remove a declared derived type from this data type.
     * This call will remove any entry for the derived type key name, and the name and
     * original name of the actual derived type.
     * @param keyName the key name of the derived type to remove
     */
    public void removeDerivedType(String keyName, String namespace) {
		checkSingleton();
		if (derivedTypesMap != null) {
            // The extra keys are removed with the same namespace, and only when the first removal
            // matched a type.
            DataType dt = removeDerivedTypeFromMap(keyName, namespace);
            if (dt != null) {
                // Remove these extra keys if the DT was matched
                removeDerivedTypeFromMap(dt.getName(), namespace);
                removeDerivedTypeFromMap(dt.getOriginalName(), namespace);
            }

            // An empty map is reset to null so the null checks elsewhere cover both cases.
            if (derivedTypesMap.size() == 0) derivedTypesMap = null;
        }
    }
    
    /**
     * Remove a type from the map and return the matched type.
     */
    private DataType removeDerivedTypeFromMap(String keyName, String namespace) {
        Object removed = derivedTypesMap.get(keyName);
        DataType returnable = null;
        
        // Every entry whose namespace matches is removed, and the last one matched is returned. A
        // list left with one element goes back to a single value, keeping the map's form.
        if (removed instanceof List) {
            List types = (List)removed;
            Iterator iter = types.iterator();
            
            DataType dt;
            while (iter.hasNext()) {
                dt = (DataType)iter.next();
                if (Utils.equals(dt.getModel().getTargetNamespace(), namespace)) {
                    returnable = dt;
                    iter.remove();
                }
            }

            int size =types.size(); 
            if (size == 0) derivedTypesMap.remove(keyName);
            else if (size == 1) derivedTypesMap.put(keyName, types.get(0));
        }
        else if (removed != null && Utils.equals(((DataType)removed).getModel().getTargetNamespace(), namespace)) {
            // Last remaining type for a given name, remove it
            returnable = (DataType)derivedTypesMap.remove(keyName);
        }
        
        return returnable;
    }

	public Annotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(Annotation annotation) {
		checkSingleton();
		this.annotation = annotation;
	}
 
	public String getDescription() {
		if (annotation == null) {
            return "";
        }
        return annotation.toString();
	}

    public String[] getInitiator() {
        return initiator;
    }

    public void setInitiator(String[] initiator) {
		checkSingleton();
		// An empty array is treated the same as null. Arrays.sort reorders the caller's array in
		// place.
		if (initiator != null && initiator.length == 0)
			initiator = null;
    	if (initiator != null) {
    	    Arrays.sort(initiator, STRING_LENGTH_COMPARATOR);
    	}
        this.initiator = initiator;
    }

    public String[] getTerminator() {
        return terminator;
    }

    public void setTerminator(String[] terminator) {
		checkSingleton();
		// Same handling as setInitiator: empty becomes null, and the caller's array is sorted
		// longest first in place.
		if (terminator != null && terminator.length == 0)
			terminator = null;
		if (terminator != null) {
            Arrays.sort(terminator, STRING_LENGTH_COMPARATOR);
        }
        this.terminator = terminator;
    }

    public String getPatternMatch() {
        return patternMatch;
    }

    public void setPatternMatch(String patternMatch) {
		checkSingleton();
        this.patternMatch = patternMatch;
    }
    
    public String getOriginalPatternMatch() {
        return originalPatternMatch;
    }
        public void setOriginalPatternMatch(String originalPatternMatch) {
		checkSingleton();
        this.originalPatternMatch = originalPatternMatch;
    }
    public PatternTypeEnum getPatternType() {
        return patternType;
    }
    public void setPatternType(PatternTypeEnum patternType) {
		checkSingleton();
        this.patternType = patternType;
    }
    public int getValidatorCount() {
    	return validatorCount;
    }

	public Validator getValidator(int index) {
        // With no validators, every index is out of range.
        if (validators == null) throw new ArrayIndexOutOfBoundsException();

		return (Validator)validators.get(index);
	}
    
    public int getValidatorIndex(Validator v) {
        if (validators == null) return -1;
        else return validators.indexOf(v);
    }

    public Enumeration getEnumeration() {
        Enumeration en = null;
        // If several validators are Enumerations, the last one is returned. Returns null if there
        // are none.
        int c = getValidatorCount();
        
        for (int i=0; i<c; i++) {
            Validator v = getValidator(i);
            
            if (v instanceof Enumeration) {
                en = (Enumeration)v;
            }
        }
        
        return en;
    }
    
	public void addValidator(Validator validator) {
		checkSingleton();
		if (validator == null) throw new NullPointerException("validator == null");
		// validatorCount is kept equal to validators.size() by every add and remove.
		if (validators == null) validators = new ArrayList(1);
    	
        validators.add(validator);
        validatorCount++;
    }

	public void addValidator(int index, Validator validator) {
		checkSingleton();
		if (validator == null) throw new NullPointerException("validator == null");
		if (validators == null) validators = new ArrayList(1);
        
        validatorCount++;
        validators.add(index, validator);
    }

    public void removeValidator(int index) {
        checkSingleton();
        if (validators == null) throw new ArrayIndexOutOfBoundsException();
    	
    	validators.remove(index);
        // An emptied list is dropped to null, so getValidator then behaves as if none were ever
        // added.
        if(validators.size() == 0){
            validators = null;
        }
        validatorCount--;
    }

    public boolean validateProperties(Object object, ComplexDataObject context, DataComponent component,
                                      ValidationConstraints constraints) throws ValidationException {
        // With no context, a fresh manager serves this call only. Otherwise the context's shared
        // manager is borrowed, and its constraints are restored in finally even when validation
        // throws.
        if (context==null) return validateProperties(object, component, context, new ValidationManager(constraints));

        ValidationConstraints oldConstraints= context.validationManager().getConstraints();
        context.validationManager().setConstraints(constraints);
        try {
            return validateProperties(object, component, context, context.validationManager());
        } finally {
            context.validationManager().setConstraints(oldConstraints);
        }
    }


    /**
     * These flags are instance state shared by every use of this type. They carry over from one
     * call to the next.
     */
    protected boolean hasEnumerations = false;
    protected boolean hasPatternMatching = false;
    protected boolean qualifierValidation = false;

    protected boolean duringParsing = false;

    public boolean validateProperties(Object object, DataComponent component, ComplexDataObject context,
                                      ValidationManager manager) throws ValidationException {
        return validateProperties(object, component, context, manager, false);
    }


    /**
    * @see DataType#validate(Object, DataComponent, ComplexDataObject)
    */
    public boolean validateProperties(Object object, DataComponent component, ComplexDataObject context,
                                      ValidationManager manager, boolean duringParsing) throws ValidationException {
        // Stored on the instance as well, overwriting the value from any earlier call.
        this.duringParsing = duringParsing;

        // object must not be null, because getClass() is called on it.
        if(!isValidObjectClass(object.getClass())) {
        	throw new IllegalArgumentException("Invalid object class " + object.getClass() + " provided for validation");
        }

                                  /*
       ** Go through each of the validators and validate the data according to the current
       ** suite of validation rules. If any one of these does not validate, then the field
       ** validation will fail
       */
        boolean valid = true;
        int validatorCount = getValidatorCount();

        // Apply Rules
        if (!duringParsing) { // Don't validate during parsing
            for (int i=0; i < validatorCount; i++) {
                Validator v = getValidator(i);

                // Check for a rule - these will be based on criteria
                if (v instanceof ValidationRule) {
                    ValidationRule rule = (ValidationRule)v;

                    // Runs only when rule validation is enabled, the rule's severity is at or
                    // above the configured one, and the rule has no predicate code.
                    if (manager.getConstraints().validateRules && manager.getConstraints().getSeverity().compareTo(rule.getSeverity()) <= 0 // Criterion check
                            && rule.getPredicateCode() == null) {     // Hence no predicate

                        if (manager.getLog().isEnabledFor(Level.DEBUG)) manager.getLog().debug(rule.getName() + ": Evaluating rule on " + component.getName());
                        boolean isValid = rule.validate(object, component, context, manager);
                        boolean result = manager.getStatistics().getRules().increment(isValid); // Track stats if this is a strict rule

                        if (manager.getLog().isEnabledFor(Level.DEBUG)) {
                            if (result) manager.getLog().debug(rule.getName() + ": The rule passed successfully.");
                            else manager.getLog().debug(rule.getName() + ": The rule failed.");
                        }

                        // Uses &= rather than returning, so every remaining validator still runs
                        // and fires its events after a failure.
                        valid &= result;

                    }

                    // Set when any ValidationRule is a SwiftQualifierValidator, even if the rule
                    // did not run. Nothing here ever resets it to false.
                    if (v instanceof SwiftQualifierValidator) qualifierValidation = true;

                } else if (!(v instanceof Enumeration)) { // Can't validate enumerations here because they have predicately-applied rules which act on the values listed in the enumeration. If the header fails, the enumeration equivalent won't be picked up

                    // Not a specified validation rule - just run through the other field-based checks
                    valid &= v.validate(object, component, context, manager);
                }

            }
        }

        // Outside parsing, enumerations are skipped for good once a qualifier validator has been
        // seen on this instance.
        if (!qualifierValidation || duringParsing) {

            for (int i=0; i < validatorCount; i++) {
                // An Enumeration that is also a ValidationRule is handled only by the rule loop
                // above.
                if (getValidator(i) instanceof Enumeration && !(getValidator(i) instanceof ValidationRule)) {
                    try {

                        // Apply the enumeration validator to the current data. If this fails, the data will not be valid
                        Enumeration v = (Enumeration)getValidator(i);

                        if (manager.getConstraints().validateEnumerations) {

                            valid &= manager.getStatistics().getEnumerations().increment(v.validate(object, component, context, manager));

                            // Reflects only the last enumeration validated. It is left unchanged
                            // when enumeration validation is disabled.
                            if (v.getCount() > 0) {
                                hasEnumerations = true;
                            } else {
                                hasEnumerations = false;
                            }
                        }

                    } catch (ValidationException ve) {
                        // During parsing a failure ends validation with false instead of
                        // propagating.
                        if (duringParsing) return false;
                        else throw ve;
                    }
                }
            }
        }

		// As pattern matches are generally of the same format for all elements, the
		// field pattern match will almost certainly succeed if the base type pattern
		// fails. In an attempt to improve performance, we check for this here
		if ((!qualifierValidation && !hasEnumerations) | duringParsing) {

            // The condition uses non-short-circuit |, so both sides are evaluated. hasEnumerations
            // may have been set by an earlier call.
            String patternMatch = getPatternMatch();
            if (patternMatch != null) {
                hasPatternMatching = true;
                // Validate the data against the pattern match
                String formattedObject = Utils.formatObjectContent(component, object);
                PatternTypeEnum patternType = getPatternType();
                try {

                    // The evaluator is cached by the manager per pattern type and pattern. A null
                    // evaluator means no pattern check is made.
                    RegExpEvaluator regex = manager.getCachedRegExpEvaluator(patternType, patternMatch);

                    if (regex != null && !regex.matches(formattedObject)) {
                        valid = false;
                        // While parsing, the first mismatch returns at once with no event fired.
                        if (duringParsing) return valid;
                        manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_PATTERN_MISMATCH,
                                new EventMessage("The data '").with(Utils.escape(formattedObject)).with("' does not match the ")
                                .with(patternType).with(" pattern ").with(patternMatch)));
                    }

                } catch (ValidationException ve) {
                    if (duringParsing) return false;
                    else throw ve;
                } catch (IllegalArgumentException e) {
                    // A malformed pattern counts as a failed match.
                    valid = false;
                    if (duringParsing) return valid;
                    manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_PATTERN_MISMATCH,
                            new EventMessage("Invalid ").with(patternType).with(" pattern ").with(patternMatch).with(" : ").with(e.getMessage())));
                } catch (Error e) {
                    valid = false;
                    if (duringParsing) return valid;
                    manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_PATTERN_MISMATCH,
                            new EventMessage("Error instantiating ").with(patternType).with(" pattern matcher ").with(patternMatch)
                            .with(" in ").with(getName()).with(" type: ").with(e.getClass().getName()).with(" ").with(e.toString())));
                } catch (Exception e) {
                    valid = false;
                    if (duringParsing) return valid;
                    manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_PATTERN_MISMATCH,
                            new EventMessage("Exception instantiating ").with(patternType).with(" pattern matcher ").with(patternMatch)
                            .with(" in ").with(getName()).with(" type: ").with(e.getClass().getName()).with(" ").with(e.toString())));
                }
            }
        }

		if (valid) {
			// The VALID event fires only when every check passed. Failures fire their own events.
			manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.VALID, new EventMessage("Successful")));
		}

		return valid;
    }

    /**
	* Returns the name of this DataType.
	*/
	@Override
	public String toString() {
		return getName();
	}

     /**
     * Create a default Object with valid defaults set according to DataType.
     * @param definingDataComponentDecl A declaration of the Attribute or Element this
     * Object will be used as the value of.
     */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        // The base type's default value is a plain Object.
        return new Object();
    }


    public boolean isValidObjectClass(Class clazz)
    {
    	// The base type accepts any class, because the valid class is Object.
    	return getValidObjectClass().isAssignableFrom(clazz);
    }
   
    public Class getValidObjectClass()
    {
    	return Object.class;
    }
    
	void checkSingleton() {
		if (SINGLETON) {
			throw new UnsupportedOperationException("Attempted to change singleton instance");
		}
	}

    public boolean validate(Object object, DataComponent component, ComplexDataObject context) throws
            ValidationException {

        // The log comes from the context first, then from the object itself when it is a
        // ComplexDataObject. So the object's log wins.
        ValidationManager manager=(context==null)?new ValidationManager():context.validationManager();
        
        if (context != null)
            manager.setLog(context.getLog());
        
        if ( object instanceof ComplexDataObject ) {
            manager.setLog( ((ComplexDataObject)object).getLog() );
        }
        
        return validateProperties(object, component, context, manager);
    }

}
