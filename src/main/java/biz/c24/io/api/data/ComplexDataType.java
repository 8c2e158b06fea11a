package biz.c24.io.api.data;

import biz.c24.api.LicenseException;
import biz.c24.api.RuntimeLicenseException;
import biz.c24.api.RuntimeManager;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A DataType implementation to represent the concept of a "Complex class". 
 */
public class ComplexDataType extends DataType
{
	/**
	 * Creates a new {@link ComplexDataType}.
	 */
	public ComplexDataType()
	{
		super(false);
		this.elementDeclMap = new HashMap<String, Element>();
        this.elementDeclNames = new ArrayList<String>();
        this.attrDeclMap = new HashMap<String, Attribute>();
        this.attrDeclNames = new ArrayList<String>();
        this.processAsBatch = false;
	}
	
	/** 
	 * Return <code>true</code> as this type defines a complex class.
	 * @return <code>true</code>
	 */
	@Override
	public boolean isComplex()
	{
		return true;
	}

    /**
     * Indicate if this is a simple type or not.
     * <p>Note: Presence of content type indicates a simple type.
     * @return <code>true</code> if this is simple content.
     */
    @Override
	public boolean isSimple()
    {
        // Any content type marks this as simple content, whatever element declarations exist.
        return getContentType()!=null;
    }
    
	/**
	 * Return a new ComplexDataObject of this type - or more likely a subclass if a valid object class
	 * is set on this type.
	 * 
     * @param definingDataComponentDecl the declaration defining the object to be created
	 */
	@Override
    protected Object createObject(DataComponent definingDataComponentDecl)
	{
        // The licence status is checked on every object creation. A LicenseException is rethrown
        // unchecked because this method declares no checked exceptions.
        try  // check that licence is still OK
        {
            // The RuntimeManager is shared by all instances through a static field and fetched
            // lazily on first use.
            if (runtimeManager == null)
            {
                runtimeManager = RuntimeManager.getInstance();
            }
            runtimeManager.checkStatus(this);
        }
        catch (LicenseException le)
        {
            throw new RuntimeLicenseException(le);
        }
		if(validObjectClass == null)
		{
			return new ComplexDataObject((Element) definingDataComponentDecl,this);
		}
		else
		{
			final Class<?> params[];
			try
			{
                // we may have been serialized and our constructor lost
                // this works because objectConstructor is marked transient
                // and is never serialized.
                if(objectConstructor == null)
                {
                    // If the object class is a DocumentRoot the constructor we need
                    // takes just the declaration, otherwise it takes the declaration
                    // and this ComplexDataType
                    synchronized(this)
                    {
                        if (objectConstructor == null)
                        {
                            // both synchronised and double check logic
                            if (DocumentRoot.class.isAssignableFrom(validObjectClass))
                            {
                                // support documentroots containing attributes and things too
                                objectConstructorType = 1;
                                // The constructor is chosen by the kind of the first declaration
                                // seen and then cached. A later call with the other declaration
                                // kind reuses the same constructor.
                                if (definingDataComponentDecl instanceof Attribute)
                                {
                                    params = new Class[]
                                    {Attribute.class};
                                    objectConstructor = validObjectClass.getConstructor(params);
                                }
                                else
                                {
                                    params = new Class[]
                                    {Element.class};
                                    objectConstructor = validObjectClass.getConstructor(params);
                                }
                            }
                            else
                            {
                                objectConstructorType = 2;
                                if (definingDataComponentDecl instanceof Attribute)
                                {
                                    params = new Class[]
                                    {Attribute.class, ComplexDataType.class};
                                    objectConstructor = validObjectClass.getConstructor(params);
                                }
                                else
                                {
                                    params = new Class[]
                                    {Element.class, ComplexDataType.class};
                                    objectConstructor = validObjectClass.getConstructor(params);
                                }
                            }
                        }
                    }
                }
                // objectConstructorType is set before objectConstructor inside the lock, so a
                // non-null constructor implies a valid type.
                switch (objectConstructorType)
                {
                    case 1:
                    {
                        return objectConstructor.newInstance(definingDataComponentDecl);
                    }
                    case 2:
                    {
                        Object args2[] = new Object[]
                        {definingDataComponentDecl, this};
                        return objectConstructor.newInstance(args2);
                    }
                    default:
                    // should never get here
                    {
                        return null;
                    }
                }
			}
			catch (IllegalAccessException iae)
			{
                throw new RuntimeException(iae);
            }
			catch (NoSuchMethodException nsme)
			{
                throw new RuntimeException(nsme);
            }
			catch (InvocationTargetException ite)
			{
                throw new RuntimeException(ite);
            }
			catch (InstantiationException ie)
			{
                throw new RuntimeException(ie);
			}
            catch (RuntimeException rte)
            {
                throw new RuntimeException(rte);
			}
		}
	}

    /**
     * Get the class of objects to be instantiated for this type. If no valid object class exists, this method will return ComplexDataObject.
     * 
     * @return The Class of the object to be instantiated for this type.
     */
    @Override
    public Class<?> getValidObjectClass()
    {
        // A null class means plain ComplexDataObject instances, matching what createObject builds.
        return (validObjectClass == null)? ComplexDataObject.class : validObjectClass;
    }
    
    /**
     * Set the Class of objects to be instantiated for this ComplexDataType.
     * <p>If no valid object class exists, it defaults to ComplexDataObject.
     * 
     * @param validObjectClass The Class of the object to be instantiated for this ComplexDataType.
     */
    public void setValidObjectClass(Class<?> validObjectClass)
	{
		this.validObjectClass = validObjectClass;
	}
    
    /**
     * Return the base type of this type.
     * @return the base type of this type.
     */
    public ComplexDataType getBaseType()
    {
    	return this.baseType;
    }
    
    /**
     * Set the base type of this type.
     * @param baseType the type from which this type derives.
     */
    public synchronized void setBaseType(ComplexDataType baseType)
    {
        // remove us from the current baseType's childType set
        if (this.baseType != null && this.baseType.subTypes != null)
            this.baseType.subTypes.remove(this);
        
        // update the baseType reference
    	this.baseType = baseType;
        
        // update the new baseType's childType set if needed
        if(baseType != null)
        {
            if(baseType.subTypes == null)
                baseType.subTypes = new HashSet();
            baseType.subTypes.add(this);
        }
        
        // reset the element/attribute decl caches of this type and
        // all subtypes (which inherit cache entries from the baseType
        // and hence may be outdated).
        resetElementDeclCaches();
        resetAttrDeclCaches();
    }
    
    /**
     * Return the value of the "final" attribute.
     * @return the value of the "final" attribute.
     */
    public FinalEnum getFinal()
    {
    	return this.finalValue;
    }
    
    /**
     * Set the value of the "final" attribute.
     * @param finalValue the value of the "final" attribute.
     */
    public void setFinal(FinalEnum finalValue)
    {
    	this.finalValue = finalValue;
    }
    
    /**
     * Return the value of the "block" attribute.
     * @return the value of the "block" attribute.
     */
    public TypeBlockEnum getBlock()
    {
    	return this.block;
    }
    
    /**
     * Set the value of the "block" attribute.
     * @param block the value of the "block" attribute.
     */
    public void setBlock(TypeBlockEnum block)
    {
    	this.block = block;
    }
    
    /**
     * Return whether this type is derived by extension<p>
     * <i>Note:</i> Returns false if base type is null, even if "extension" flag is set true
     * @return <code>true<code> if this type is derived by extension.
     * @see #setExtension
     */
    public boolean isExtension()
    {
    	// The extension flag counts only when a base type exists. Every inheritance lookup in this
    	// class relies on this guard.
    	return extension && this.baseType!=null;
    }
    
    /**
     * Set whether this type is derived by extension.
     * @param deriveByExtension <code>true<code> if this type is derived by extension.
     * @see #isExtension
     */
    public void setExtension(boolean deriveByExtension)
    {
    	this.extension=deriveByExtension;
    }

    /**
     * Return whether this type is derived by restriction.<p>
     * <i>Note:</i> Returns false if base type is null, even if "restriction" flag is set true
     * @return <code>true<code> if this type is derived by restriction.
     * @see #setRestriction
     */
    public boolean isRestriction()
    {
    	// As with extension, the restriction flag is ignored without a base type.
    	return restriction && this.baseType!=null;
    }
    
    /**
     * Set whether this type is derived by restriction.
     * @param deriveByRestriction <code>true<code> if this type is derived by restriction.
     * @see #isRestriction
     */
    public void setRestriction(boolean deriveByRestriction)
    {
    	this.restriction=deriveByRestriction;
    }

    /** Return the type's content model.
     * <p> <i>Note</i>: one datatype can only have one content model!
     * @see biz.c24.io.api.data.ContentModelEnum#SEQUENCE
     * @see biz.c24.io.api.data.ContentModelEnum#ALL
     * @see biz.c24.io.api.data.ContentModelEnum#CHOICE
     * @return the type's content model
     * @see biz.c24.io.api.data.ComplexDataType#setContentModel
     */
    public final ContentModelEnum getContentModel()
    {
    	return this.contentModel;
    }
    

    /** Set the type's {@link ContentModelEnum content model}.
     * <p> <i>Note</i>: one datatype can only have one content model!
     * @param contentModel the type's content model.
     * @see biz.c24.io.api.data.ComplexDataType#getContentModel
     */
    public void setContentModel(ContentModelEnum contentModel)
    {
    	this.contentModel=contentModel;
    }

    /**
     * Return the byte alignment of this type.
     * 
     * @return the byte alignment of this type.
     * @see biz.c24.io.api.data.ComplexDataType#setByteAlignment(ByteAlignmentEnum) 
     */
    public final ByteAlignmentEnum getByteAlignment()
    {
    	return this.byteAlignment;
    }
    
    /**
     * Set the byte alignment of this type.
     * 
     * @param byteAlignment the byte alignment of this type.
     *  
     * @see biz.c24.io.api.data.ComplexDataType#getByteAlignment() 
     */
    public void setByteAlignment(ByteAlignmentEnum byteAlignment)
    {
    	this.byteAlignment=byteAlignment;
    }
    
    /**
     * Return the complex data type this is based on to order the components in the data type.
     * Useful when building tiered data objects as a different ordering ordering can be 
     * required to the normal data object structure.
     * @return The complex data type model object.
     */
    public ComplexDataType getOrderingType()
    {
    	return this.orderingType;
    }
    
    /**
     * Set the complex data type this is based on to order the components in the data type.
     * Useful when building tiered data objects as a different ordering ordering can be 
     * required to the normal data object structure.
     * @param orderingType The complex data type model object.
     */
    public void setOrderingType(ComplexDataType orderingType)
    {
        this.orderingType = orderingType;
    }
    
    /**
     * Return whether or not the group is to be collated during parsing.
     * @return <code>true</code> if the group is to be collated during parsing.
     * @see ComplexDataObject#isCollated
     */
    public boolean isCollated()
    {
        return this.collated;
    }
    
    /**
     * Set whether or not the group is to be collated when parsed.
     * @param collatedFlag <code>true</code> if the group is to be collated
     * during parsing.
     */
    public void setCollated(boolean collatedFlag)
    {
        this.collated = collatedFlag;
    }
    
    /**
     * Return whether this type is used to describe an attribute group.
     * @return <code>true</code> if this type is used to describe an attribute group, <code>false</code> otherwise.
     */
    public boolean isAttributeGroup()
    {
    	return this.attributeGroup;
    }
    
    /**
     * Set whether this type is used to describe an attribute group.
     * @param attributeGroupFlag Boolean flag. <code>true</code> if this type is used to describe an
     * attribute group, <code>false</code> otherwise.
     */
    public void setAttributeGroup(boolean attributeGroupFlag)
    {
    	this.attributeGroup=attributeGroupFlag;
    }
    
    /**
     * Return whether this type is used to describe an element group.
     * @return <code>true</code> if this type is used to describe an element group, <code>false</code> otherwise.
     */
    public boolean isElementGroup()
    {
    	return this.elementGroup;
    }
    
    /**
     * Set whether this type is used to describe an element group.
     * @param elementGroupFlag Boolean flag. <code>true</code> if this type is used to describe an
     * element group, <code>false</code> otherwise.
     */
    public void setElementGroup(boolean elementGroupFlag)
    {
    	this.elementGroup=elementGroupFlag;
    }
    
    /**
     * Return whether this type is used to describe an abstract type.
     * <p>Abstract types may not be instantiated, whilst their sub-types (if any) may be.
     * @return <code>true</code> if this type is used to describe an abstract type, <code>false</code> otherwise.
     */
    public boolean isAbstract()
    {
    	return this.abstractFlag;
    }
    
    /**
     * Set whether this type is used to describe an abstract type.
     * <p>Abstract types may not be instantiated, whilst their sub-types (if any) may be.
     * @param abstractFlag Boolean flag. <code>true</code> if this type is used to describe an
     * abstract type, <code>false</code> otherwise.
     */
    public void setAbstract(boolean abstractFlag)
    {
    	this.abstractFlag=abstractFlag;
    }
    
    /**
     * Return whether this type is used to describe a type able to have mixed content.
     * @return <code>true</code> if this type is can have mixed content elements, <code>false</code> otherwise.
     */
    public boolean isMixed()
    {
    	return this.mixed;
    }
    
    /**
     * Set whether this type is used to describe a type able to have mixed content.
     * @param isMixed Boolean flag. <code>true</code> if this type can have mixed content elements,
     * <code>false</code> otherwise.
     */
    public void setMixed(boolean isMixed)
    {
    	this.mixed = isMixed;
    }
    
    /**
     * Return a {@link FormatTypeEnum constant} indicating how this type should be output
     * by default.
     * @return a {@link FormatTypeEnum} corresponding to how this type should be output by default
     * @see biz.c24.io.api.data.FormatTypeEnum
     * @see biz.c24.io.api.data.ComplexDataType#setFormatType(FormatTypeEnum)
     */
    public FormatTypeEnum getFormatType()
    {
        return this.formatType;
    }
    
    /**
     * Set the formatting this type should default to.
     * @param formatType a {@link FormatTypeEnum constant} indicating how this type should 
     * default to being output.
     * @see biz.c24.io.api.data.ComplexDataType#getFormatType
     */
    public void setFormatType(FormatTypeEnum formatType)
    {
        this.formatType = formatType;
    } 
    
    /**
     * Returns an <code>String</code> array field delimiter to use for this type.
     * @see biz.c24.io.api.data.ComplexDataType#setDelimiter
     */
    public String[] getDelimiter()
    {
    	return this.delimiter;
    }
    
    /**
     * Set the field delimiters to be used for this type.
     * @param delimiter an <code>String</code> array field delimiter to use for this type.
     */
    public void setDelimiter(String[] delimiter)
    {
        // treat empty as no delimiter
        if(delimiter!=null && delimiter.length==0)
            delimiter=null;
        
        // sort the array if set (needed for efficient scanning)
        if(delimiter != null)
            Arrays.sort(delimiter, STRING_LENGTH_COMPARATOR);
        this.delimiter=delimiter;
    }

    /**
     * Returns the location to place the field delimiter relative to fields for this type.
     * @return the location to place the field delimiter relative to fields for this type.
     */
    public DelimiterLocationEnum getDelimiterLocation()
    {
        return this.delimiterLocation;
    }
    
    /**
     * Set the location to place the field delimiter relative to fields for this type.
     * @param delimiterLocation the location to place the field delimiter relative to fields for this type.
     */
    public void setDelimiterLocation(DelimiterLocationEnum delimiterLocation)
    {
        this.delimiterLocation = delimiterLocation;
    }
    
    /**
     * Returns whether this type is used to describe a delimiter placeholder.
     * <p>Delimiter placeholders are used to represent optional fields within 
     * Complex Types in delimited formats where a positional delimiter is used.
     * <p>Where delimiters are used to delimit optional fields no delimiter placeholders
     * are required because the absence of a positional delimiter is sufficient to 
     * indicate that such a field is not present.
     * <p>Delimiter placeholders are generally used internally by the parser to build a
     * model to parse delimited formats and typically have no use within your models.
     * @return <code>true</code> if this type can is used to describe a delimiter placeholder, <code>false</code> otherwise.
     * @see ComplexDataType#setDelimiterPlaceholder 
     */
    public boolean isDelimiterPlaceholder()
    {
    	return this.delimiterPlaceholder;
    }
    
    /**
     * Sets whether this type is used to describe a delimiter placeholder.
     * <p>Delimiter placeholders are used to represent optional fields within 
     * Complex Types in delimited formats where a positional delimiter is used.
     * <p>Where delimiters are used to delimit optional fields no delimiter placeholders
     * are required because the absence of a positional delimiter is sufficient to 
     * indicate that such a field is not present.
     * <p>Delimiter placeholders are generally used internally by the parser to build a
     * model to parse delimited formats and typically have no use within your models.
     * @param delimiterPlaceholder <code>true</code> if this type is used to describe a delimiter placeholder, <code>false</code> otherwise.
     * @see ComplexDataType#isDelimiterPlaceholder 
     */   
    public void setDelimiterPlaceholder(boolean delimiterPlaceholder)
    {
    	this.delimiterPlaceholder = delimiterPlaceholder;
    }
    
	/**
	 * Return the string field being used to delimiter a field for this type.
	 * <p>Field wrapping is typically used to escape reserved characters though
     * could be used for any purpose e.g. field validation.
	 * @return the string field delimiter being used to wrap fields for this type.
	 * @see biz.c24.io.api.data.ComplexDataType#setDelimiterFieldWrapper
	 */
	public String[] getDelimiterFieldWrapper()
	{
        return this.delimiterFieldWrapper;
	}
	
	/**
     * Sets the string field to be used to delimit a field for this type.
     * <p>Field wrapping is typically used to escape reserved characters though
     * could be used for any purpose e.g. field validation.
     * @param delimiter The string field delimiter to use to wrap fields for this type.
     */
	public void setDelimiterFieldWrapper(String[] delimiter)
    {
		// Sorted in place like setDelimiter, but an empty array is kept as it is rather than
		// turned into null.
		if(delimiter != null)
		    Arrays.sort(delimiter, STRING_LENGTH_COMPARATOR);
        this.delimiterFieldWrapper=delimiter;
    }
	
    /**
     * Get the model entity describing the contents of complex datatype in the normal C24 model structure,
     * excluding attributes. Some datatypes carry textual content e.g. there is a Content type for any simpletype
     * as supertype plus some mixed content elements. This class provides a helper function getContent 
     * in {@link ComplexDataObject} to work with this.
     * 
     * @return SimpleDataType model entity by reference in a Complex Type.
     */
    public SimpleDataType getContentType()
    {
        return this.contentType;
    }
    
    /**
     * Set the contents of a complex datatype if they are represented in the normal C24 model structure,
     * excluding attributes. Some datatypes carry textual content e.g. there is a Content type for any simpletype
     * as supertype plus some mixed content elements. This class provides a helper function getContent 
     * in {@link ComplexDataObject} to work with this.
     * 
     * @param contentType Simple type entity for the contents of the complextype. 
     */
    public void setContentType(SimpleDataType contentType)
    {
        this.contentType = contentType;
    }
    
    /** Return value of excludeFromDatabase flag
     */
    public boolean isExcludeFromDatabase()
    {
    	return excludeFromDatabase;
    }
    
    /** Set the value of the excludeFromDatabase flag
     */
    public void setExcludeFromDatabase(boolean excludeFromDatabase)
    {
    	this.excludeFromDatabase = excludeFromDatabase;
    }
    
    /**
     * Look up the element expected next in the stream. This implementation returns <code>null</code>.
     * @throws IOException 
     */
    public Element lookupExpectedElement(InputStream in, Element docRoot, ComplexDataType docRootType) throws IOException
    {
    	return null;
    }
    
	/**
	 * Re-adding a name that is already present replaces the mapped declaration but does not add
	 * the name to the order list again, nor count it again in nativeElementDeclCount.
	 */
	public synchronized void addElementDecl(Element elementDecl)
	{
		String elementName = elementDecl.getName();

		// containsElementDecl also searches the base type when derived by extension. A name
		// inherited from the base is therefore not appended here, though the map entry is still
		// stored.
		if (!containsElementDecl(elementName))
		{
			elementDeclNames.add(elementName);
			nativeElementDeclCount++;
		}
		
		elementDeclMap.put(elementName, elementDecl);
        resetElementDeclCaches();
	}
	
	/**
	 * Removal is by name. Any declaration with the same name is removed, not only this exact
	 * instance.
	 */
	public synchronized void removeElementDecl(Element elementDecl)
	{
		String elementName = elementDecl.getName();
		elementDeclMap.remove(elementName);
        // The count goes down only when the name was present, so it stays in step with
        // elementDeclNames.
        if (elementDeclNames.remove(elementName))
            nativeElementDeclCount--;
        resetElementDeclCaches();
	}
    
    public void removeElementDecl(int index)
    {
        removeElementDecl(getElementDecl(index));
    }
	
    public int getNativeElementDeclCount()
    {
        return nativeElementDeclCount;
    }
	
    public Element getNativeElementDecl(int index)
    {
        // The cache is null after any add, remove or base-type change, so it is rebuilt on demand
        // here.
        if (elementDecls == null)
            ensureElementDeclsCached();
        // Native declarations occupy the tail of the cached array, after any inherited ones. With
        // 5 cached and 2 native, native index 0 maps to slot 3.
        return elementDecls[index+(elementDecls.length-nativeElementDeclCount)];
    }
    
	public int getNativeElementDeclIndex(Element elementDecl)
	{
        int size = getElementDeclCount();
        // Scans only the native tail and returns the native-relative index. Relies on
        // getElementDeclCount having filled elementDecls first.
        for (int i=size-getNativeElementDeclCount();i<size;i++)
        {
            if (elementDecls[i].equals(elementDecl))
                return i-(size-getNativeElementDeclCount());
        }
        return -1;
	}
    
    public int getElementDeclCount()
    {
        if (elementDecls == null)
            ensureElementDeclsCached();
        return elementDecls.length;
    }

    public Element getElementDecl(int index)
    {
        if (elementDecls == null)
            ensureElementDeclsCached();
        return elementDecls[index];
    }
    
	public Element getElementDecl(String elementName)
	{
		Element element;
		// Unlike getAttrDecl, the lookup runs first and a null result means not found. A missing
		// name throws instead of returning null.
		if ((element = getElementDeclImpl(elementName)) != null)
			return element;
		else
            throw new IllegalArgumentException(getName() + ": " + elementName + " not found in " + elementDeclNames);
	}
	
	Element getElementDeclImpl(String elementName)
	{
		Element element = (Element) elementDeclMap.get(elementName);
		if (element == null)
		{
			// If we can extend our base, see if we can find it there.
			if (isExtension())
				return baseType.getElementDeclImpl(elementName);
		}
		return element;
	}
	
	public boolean containsElementDecl(String elementName)
	{
		boolean found = elementDeclMap.containsKey(elementName);
		if (!found && isExtension())
			found = baseType.containsElementDecl(elementName);
		return found;
	}
	
	public int getElementDeclIndex(Element elementDecl)
	{
        int size = getElementDeclCount();
        for (int i=0;i<size;i++)
        {
            if (getElementDecl(i).equals(elementDecl))
                return i;
        }
        return -1;
	}
	    
    public synchronized void addAttrDecl(Attribute attrDecl)
    {
        String attrName = attrDecl.getName();

        if (!containsAttrDecl(attrName))
        	attrDeclNames.add(attrName);
      
        attrDeclMap.put(attrName, attrDecl);
        resetAttrDeclCaches();
    }
    
    public synchronized void removeAttrDecl(Attribute attrDecl)
    {
        String attrName = attrDecl.getName();
        attrDeclMap.remove(attrName);
        attrDeclNames.remove(attrName);
        resetAttrDeclCaches();
    }
    
    public void removeAttrDecl(int index)
    {
        removeAttrDecl(getAttrDecl(index));
    }
    
    public int getNativeAttrDeclCount()
    {
      return attrDeclMap.size();
    }
    
    public Attribute getNativeAttrDecl(int index)
    {
      if (attrDecls == null)
        ensureAttrDeclsCached();
      // Native attributes are the tail of the cached array. The native size comes from the map, so
      // it counts distinct names only.
      return attrDecls[index+(attrDecls.length-attrDeclMap.size())];
    }
    
    public int getNativeAttrDeclIndex(Attribute attrDecl)
    {
        int size = getNativeAttrDeclCount();
        for (int i=0;i<size;i++)
        {
            if (getNativeAttrDecl(i).equals(attrDecl))
                return i;
        }
        return -1;
    }
    
    public int getAttrDeclCount()
    {
        if (attrDecls == null)
            ensureAttrDeclsCached();
        return attrDecls.length;
    }

    public Attribute getAttrDecl(int index)
    {
        if (attrDecls == null)
            ensureAttrDeclsCached();
        return attrDecls[index];
    }
    
    public Attribute getAttrDecl(String attrName)
    {
    	if(containsAttrDecl(attrName))
    		return getAttrDeclImpl(attrName);
    	else
            throw new IllegalArgumentException(getName() + ": " + attrName + " not found in " + attrDeclNames);
    }
    
    /**
     * Falls back to the base type without checking derivation or a null base. getAttrDecl guards
     * this by calling containsAttrDecl first.
     */
    Attribute getAttrDeclImpl(String attrName)
    {
    	Attribute attr = (Attribute) attrDeclMap.get(attrName);
        if(attr == null)
        {
            // Find in base attrType - note simpleTypes cannot contain attributes!
        	attr = baseType.getAttrDeclImpl(attrName);
        }
        return attr;
    }
    
    public boolean containsAttrDecl(String attrName)
    {
    	boolean found = attrDeclMap.containsKey(attrName);
    	// Attributes are inherited on extension, and on restriction only when the base has simple
    	// content, meaning its content type is set. The cache builder and validateAttributes use
    	// the same condition, so all three must change together.
    	if (!found && (isExtension() || (isRestriction() && baseType.getContentType()!=null)))
    		found = baseType.containsAttrDecl(attrName);
    	return found;
    }
    
    public int getAttrDeclIndex(Attribute attrDecl)
    {
        int size = getAttrDeclCount();
        for (int i=0;i<size;i++)
        {
            if (getAttrDecl(i).equals(attrDecl))
                return i;
        }
        return -1;
    }
    
    @Override
    public boolean validateProperties(Object type, DataComponent decl, ComplexDataObject object, ValidationManager manager) throws ValidationException
    {   
    	// Start from the result of the inherited validation
    	boolean success = super.validateProperties(type, decl, object, manager);
    	
    	ComplexDataObject cdo = (ComplexDataObject) type;
    	
        
        // validate our contents
    	if(getContentType()!=null && cdo.getContent()!=null)
    	{

    		// Content is validated against a temporary declaration named "Content" with
    		// cardinality 0..1 built from the content type.
    		success&=getContentType().validateProperties(cdo.getContent(),new Element("Content", 0, 1, getContentType(), getModel()),cdo,manager);
    	}
    	
    	// see if we are aware of xsi:schemaLocation or xsi:noNamespaceSchemaLocation
    	if ( cdo.getClientProperty("schemaLocation") != null || cdo.getClientProperty("noNamespaceSchemaLocation") != null)
    	{
    		// if so - make sure that identifying prefix is mapped to a namespace
    		if ( Utils.getXsiPrefix(cdo).length()== 0)
    		{
                success=false;
                if(duringParsing)
                    return success;
                manager.fireValidationEvent(new ValidationEvent(cdo, cdo.getDefiningDecl(), cdo.getParent(), ValidationResultEnum.FAILED_INVALID_NAMESPACES, new EventMessage("Client properties ").with("schemaLocation").with(" and / or ").with("noNamespaceSchemaLocation").with(" found but no namespace mapping for ").with("http://www.w3.org/2001/XMLSchema-instance").with(" found")));
                
    		}
    	}
    	
    	// Should we validate Elements
    	if(manager.getConstraints().validateElements)
    		success&=validateElements(cdo, manager);
    	
    	// Should we validate Attributes
    	if(manager.getConstraints().validateAttributes)
    		success&=validateAttributes(cdo, manager);
    	    	
        return success;

    }
    
    /**
     * For a choice, at most one native element may be present. Unless every option is optional or
     * one is nillable, at least one must be present. For other models, each native element must be
     * declared on the object. Inherited elements are validated by recursing into the base on
     * extension.
     */
    private boolean validateElements(ComplexDataObject cdo, ValidationManager manager) throws ValidationException 
    {

    	// Claim valid until proven otherwise
    	boolean success=true;
    	
    	// Are we interested in any our our native elements?
    	int count = this.getNativeElementDeclCount();
    	
    	// Yes!
    	if(count > 0)
    	{
    	    
    		ValidationStatistics.Stat nt = manager.getStatistics().getElements();		
    		
    		// Are we a Choice
    		if(getContentModel() == ContentModelEnum.CHOICE)
    		{
    			
    			//Do we need something from one of the possible choices?
    	    	boolean required = true;
    	    	int setCount = 0;
    	    	
    	    	int eCount = getElementDeclCount();
    	    	
    	    	boolean nillable = false;
    	    	
    	    	// Native elements are the last count entries of elementDecls. The array is filled
    	    	// because getElementDeclCount has just been called.
    	    	for(int i=eCount - count; i<eCount;i++)
    			{
    		    	Element element = elementDecls[i];
    		    	nillable |= element.isNillable();
    		    	// required stays true only if every option has minimum cardinality above zero.
    		    	// A single optional choice lets the choice be empty.
    		    	required &= !(element.getMinCardinality() == 0);
    		    	if(cdo.getElementCount(element.getName()) > 0)
    		    	{
    		    		// The error fires once for each extra element set, so three set elements
    		    		// give two events.
    		    		if(setCount >= 1)
    		    		{
    		    			manager.fireValidationEvent(new ValidationEvent(cdo, cdo.getDefiningDecl(), cdo.getParent(), ValidationResultEnum.FAILED_CHOICE_SUBFIELD_COUNT, new EventMessage("More than one type of element is set inside the choice")));
    		    			success = false;
    		    		}
    		    		success&=nt.increment(element.validateProperties(cdo,manager));
    		    		setCount++;
    		    	}
    			}
    	    	if(required && setCount == 0 && !nillable)
    	    	{
		    		manager.fireValidationEvent(new ValidationEvent(cdo, cdo.getDefiningDecl(), cdo.getParent(), ValidationResultEnum.FAILED_CHOICE_SUBFIELD_COUNT, new EventMessage("No elements are set inside the choice")));
		    		success = false;
    	    	}
    		}
    		else
    		{ // No - we are one of:
    			// "  <xsd:choice minOccurs='0' maxOccurs='unbounded'>"
    			// "    <xsd:element>"
    			// "  </xsd:choice>"
    			// ""
    			// or 
    			// "  <xsd:sequence"
    			// "    <xsd:element ..."
    			// "    <xsd:element ..."
    			// "  </xsd:sequence"
    			// "  <xsd:all>"
    		
    			// Every native element must be declared on the object being validated.
    			for(int i=0;i<count;i++)
    			{
    				Element element = getNativeElementDecl(i);
    				// A native element unknown to the object means the object does not match this
    				// type, so an exception is thrown instead of a validation event.
    				if(!cdo.containsElementDecl(element.getName()))
    		    		throw new RuntimeException("Unexpected element: "+element.getName());
    				else
    				{	
    					success&=nt.increment(element.validateProperties(cdo,manager));
    				}
    			}
    		}
    	}
    	if(isExtension())
    	{
    		success&=getBaseType().validateElements(cdo,manager);
    	}
    	return success;
	}
    
    /**
     * Recursively checks all attributes in this comp type are present and valid
     * @param cdo ComplexDataObject being validated
     * @param manager ValidationManager supplying ValidationResultsHandler
     * @return <code>true</code> if all attributes are are valid
     * @see {@link #validateProperties(Object, DataComponent, ComplexDataObject, ValidationManager)}
     */
    private boolean validateAttributes(ComplexDataObject cdo, ValidationManager manager) throws ValidationException
    {
        // Claim valid until proven otherwise
    	boolean success=true;
    	
    	int size = this.getNativeAttrDeclCount();
    	
    	if(size > 0)
    	{
    		ValidationStatistics.Stat nt = manager.getStatistics().getAttributes();

    		for(int a=0;a<size;a++)
    		{
    			Attribute attr = getNativeAttrDecl(a);
    			if(!cdo.containsAttrDecl(attr.getName()))
    	    		throw new RuntimeException("Unexpected attibute: "+attr.getName());
    			else
    			{
					success&=nt.increment(attr.validateProperties(cdo,manager));
    			}
    		}
    		
    	}
		// Same inheritance rule as containsAttrDecl.
		if(isExtension() || (isRestriction() && baseType.getContentType()!=null))
    	{
    		success&=getBaseType().validateAttributes(cdo,manager);
    	}
    	return success;
		
	}
    
    /**
     * Return the id generator for the data type.
     * @return the ID generator for that data type.
     * @see ComplexDataType#setIdGenerator
     */
    public IDGeneratorMethodEnum getIdGenerator()
    {
      return idGenerator;
    }
    
    /**
     * Sets the ID generator for the data type.
     * @param idGenerator the ID generator for that data type.
     * @see ComplexDataType#getIdGenerator
     */
    public void setIdGenerator(IDGeneratorMethodEnum idGenerator)
    {
      this.idGenerator = idGenerator;
    }
    
    /**
     * Return the Child Sequence column name for the data type.
     * @return the name of the ChildSequence.
     * @see ComplexDataType#setChildSequenceColumnName
     */
    public String getChildSequenceColumnName()
    {
      return this.childSequenceColumnName;
    }
    
    /**
     * Sets the Child Sequence column name for the data type.
     * @param childSequenceColumnName the name of the ChildSequence.
     * @see ComplexDataType#getChildSequenceColumnName
     */
    public void setChildSequenceColumnName(String childSequenceColumnName)
    {
        this.childSequenceColumnName = childSequenceColumnName;
    }
    
    /**
     * Get any parameters which should be used by the ID Generator.
     * @return The parameters.
     */
    public IDGeneratorParameter[] getIdGeneratorParameters()
    {
      if (idGeneratorParameters == null)
        return new IDGeneratorParameter[0]; 
      // A new array is returned on every call. A null list yields an empty array.
      return (IDGeneratorParameter[]) idGeneratorParameters.toArray(new IDGeneratorParameter[idGeneratorParameters.size()]);
    }
    
    /**
     * Add a parameter which should be used by the ID generator.
     * @param parameter the parameter to add.
     */
    public void addIdGeneratorParameter(IDGeneratorParameter parameter)
    {
      if (idGeneratorParameters == null)
        idGeneratorParameters = new ArrayList();
      idGeneratorParameters.add(parameter);
    }
    
    /**
     * Returns the index of the specified parameter or -1 if not found.
     * 
     * @param parameter the parameter to look for.
     * @return the index of the parameter, or -1 if not found.
     */
    public int getIdGeneratorParameterIndex(IDGeneratorParameter parameter)
    {
      if (idGeneratorParameters == null)
        return -1;
      return idGeneratorParameters.indexOf(parameter);
    }
    
    /**
     * Removes the specified parameter.
     * 
     * @param parameter the parameter to remove.
     */
    public void removeIdGeneratorParameter(IDGeneratorParameter parameter)
    {
      if (idGeneratorParameters == null)
        return;
      idGeneratorParameters.remove(parameter);
      // An emptied list goes back to null, matching the never-added state.
      if (idGeneratorParameters.isEmpty())
        idGeneratorParameters = null;
    }
    
    /**
     * Set a specific ID generator parameter at a specified index location.
     * 
     * @param parameter the parameter to set.
     * @param index the index to set it at.
     */
    public void setIdGeneratorParameterAt(IDGeneratorParameter parameter, int index)
    {
      // set() on an empty or too-short list throws IndexOutOfBoundsException. Only indexes that
      // already exist can be replaced.
      if (idGeneratorParameters == null)
        idGeneratorParameters = new ArrayList();
      idGeneratorParameters.set(index, parameter);
    }

    /**
     * Sets the this type as being the "urtype".
     * A urtype is the final subclass of objects from a given datatypes. This 
     * type generally has the full list of all of the elements from the actual 
     * superclasses. The urtype can be used, along with the getClientProperty() 
     * to look up to the intermediate datatypes, to work out which real contexts 
     * work for an object.
     * <p>This method is used to set a urtype when creating a model. A urtype
     * can be found when parsing a model.
     * @param urtype
     */
    public void setUrType(boolean urtype)
    {
    	this.urType=urtype;
    }
    
    /**
     * Finds whether this type represents an "urtype".
     * A urtype is the final subclass of objects from a given datatypes. This 
     * type generally has the full list of all of the elements from the actual 
     * superclasses. The urtype can be used, along with the getClientProperty() 
     * to look up to the intermediate datatypes, to work out which real contexts
     * work for an a given object. 
     * 
     * @return <code>true</code> if this type is an urtype.
     */
    public boolean isUrType()
    {
    	return urType;
    }
    
    /**
     * Return whether the complex type should be processed as an API batch.
     * 
     * @return The boolean flag indicating whether this ComplexType should be processed as a batch or not.
     * 
     */
    public final boolean isProcessAsBatch()
    {
        return this.processAsBatch;
    }
    
    /**
     * Set whether the complex type should be processed as an API batch.
     * 
     * @param processAsBatch The boolean flag indicating whether this ComplexType should be processed as a batch or not.
     * 
     */
    public void setProcessAsBatch(boolean processAsBatch)
    {
        this.processAsBatch = processAsBatch;
    }
    
    /**
     * Builds the full element array: inherited declarations first (only when derived by
     * extension), then this type's own in insertion order. With 3 inherited and 2 native, slots
     * 0-2 come from the base and slots 3-4 from elementDeclNames.
     */
    private synchronized void ensureElementDeclsCached()
    {
        if (elementDecls == null)
        {
            int baseCount = isExtension()? baseType.getElementDeclCount() : 0;
            int elementDeclNum = baseCount+elementDeclNames.size();
            Element[] elementDecls = new Element[elementDeclNum];
            for (int i=0;i<baseCount;i++)
                elementDecls[i] = baseType.getElementDecl(i);
            for (int i=baseCount;i<elementDeclNum;i++)
                elementDecls[i] = (Element) elementDeclMap.get(elementDeclNames.get(i-baseCount));
            this.elementDecls = elementDecls;
        }
    }
    
    private synchronized void ensureAttrDeclsCached()
    {
        if (attrDecls == null)
        {
            // Must match the inheritance rule in containsAttrDecl, or indexes and lookups would
            // disagree.
            int baseCount = (isExtension()||(isRestriction() && baseType.getContentType()!=null))? baseType.getAttrDeclCount() : 0;
            int attrDeclNum = baseCount+attrDeclNames.size();
            Attribute[] attrDecls = new Attribute[attrDeclNum];
            for (int i=0;i<baseCount;i++)
                attrDecls[i] = baseType.getAttrDecl(i);
            for (int i=baseCount;i<attrDeclNum;i++)
                attrDecls[i] = (Attribute) attrDeclMap.get(attrDeclNames.get(i-baseCount));
            this.attrDecls = attrDecls;
        }
    }
    
    /**
     * Clears this type's element cache and, recursively, every subtype's, because a subtype's
     * cached array copies the inherited prefix from its base. Without the cascade a subtype keeps
     * returning stale base declarations.
     */
    private synchronized void resetElementDeclCaches()
	{
		// Easy to code / correct, sub-optimal perf, more efficient to rebuild in place
        elementDecls = null;
        if (subTypes != null)
        {
            for(Iterator i = subTypes.iterator(); i.hasNext();)
                ((ComplexDataType)i.next()).resetElementDeclCaches();
        }
	}
    
    /**
     * Same cascade as the element cache: subtypes copy the base's attribute declarations into
     * their own array, so they must be cleared too.
     */
    private synchronized void resetAttrDeclCaches()
    {
        attrDecls = null;
        if (subTypes != null)
        {
            for(Iterator i = subTypes.iterator(); i.hasNext();)
            	 ((ComplexDataType)i.next()).resetAttrDeclCaches();
        }
    }
    
    /**
     * For complextypes whose formats define a bit-set, this determines how the fields are defined within the bit-set.
     * @return The bit-map defined on this complextype.
     */
    public BitMap getBitMap()
    {
    	return this.bitMap;
    }
    
    /**
     * For complextypes whose formats define a bit-set, this determines how the fields are defined within the bit-set.
     * @param bitMap The bit-map that should be defined on this complextype.
     */
    public void setBitMap(BitMap bitMap)
    {
        this.bitMap = bitMap;
    }
    
    /**
     * Get the align-to-border setting for this type.
     * 
     * @return The align-to-border setting on this type.
     */
    public AlignToBorder getAlignToBorder()
    {
        return this.alignToBorder;
    }
    
    /**
     * Set the align-to-border setting for this type.
     * 
     * @param alignToBorder The align-to-border setting that should be on this type.
     */
    public void setAlignToBorder(AlignToBorder alignToBorder)
    {
        this.alignToBorder = alignToBorder;
    }
    
    //flag set to indicate whether if the type should be processed as batch or not
    private boolean processAsBatch;
    
    private boolean excludeFromDatabase;
    private String childSequenceColumnName;
    private Class<?> validObjectClass;
    
    private ComplexDataType baseType;
    private Set subTypes;
    private Element[] elementDecls;
    private final Map<String, Element> elementDeclMap;
    private final List<String> elementDeclNames;
    private Attribute[] attrDecls;
    private final Map<String, Attribute> attrDeclMap;
    private final List<String> attrDeclNames;
    private int nativeElementDeclCount = 0;
    
    private IDGeneratorMethodEnum idGenerator;
    private List idGeneratorParameters;
    
    private FinalEnum finalValue;
    private TypeBlockEnum block;
    private ContentModelEnum contentModel=ContentModelEnum.SEQUENCE;
    private ByteAlignmentEnum byteAlignment;
    private FormatTypeEnum formatType=FormatTypeEnum.IMPLIED;
    private ComplexDataType orderingType;
    
    private String[] delimiter;
    private DelimiterLocationEnum delimiterLocation=DelimiterLocationEnum.INFIX;
    private boolean delimiterPlaceholder;
    private String[] delimiterFieldWrapper;
    
    private SimpleDataType contentType;
    
    private boolean extension;
    private boolean restriction;
    private boolean collated;
    private boolean elementGroup;
    private boolean attributeGroup;
    private boolean abstractFlag;
    private boolean mixed;
    
    private boolean urType;
    
    /**
     * transient: not serialized, and rebuilt lazily by createObject.
     */
    private transient Constructor objectConstructor;
    // 1 for one using Attribute or Element, 2 for using (Attribute,ComplexDataType), (Element,ComplexDataType)
    private transient int objectConstructorType;
    
    private static RuntimeManager runtimeManager;
    
    private BitMap bitMap;
    private AlignToBorder alignToBorder;
    }
