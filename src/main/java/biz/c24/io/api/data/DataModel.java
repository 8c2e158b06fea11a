package biz.c24.io.api.data;

import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.lazy.LazyXMLSink;

import java.util.HashMap;
import java.util.Map;

/**
 * The DataModel is the top level of the data model object model.
 * <p>
 * In addition a DataModel also represents a name space. The targetNamespace 
 * property defines the top level name space for this document type.
 */
public class DataModel implements ModelComponent
{
	private static DataModel instance;
	/**
	 * When true, checkSingleton throws UnsupportedOperationException, making the built-in model
	 * read-only through its guarded setters.
	 */
	private boolean SINGLETON;
	
	private String name;
	private Annotation annotation;
	
	private String targetNamespace;
	
	private String userVersion;

	private FormEnum elementFormDefault = FormEnum.UNQUALIFIED;
	private FormEnum attributeFormDefault = FormEnum.UNQUALIFIED;
	private FinalEnum finalDefault;
	private ElementBlockEnum blockDefault;
	private IDGeneratorMethodEnum generatorMethodDefault = IDGeneratorMethodEnum.NATIVE;
	private NamespaceMapping defaultNamespaceMapping;
	
	private Source source;
	private Sink sink;
	
	/**
	 * Created on the first call and flagged SINGLETON, so every setter that calls checkSingleton
	 * throws on this shared instance.
	 */
	public static DataModel getBuiltInInstance()
	{
		if (instance == null) {
			instance = new DataModel();
			instance.name = "BuiltIn";
			instance.SINGLETON = true;
		}
		return instance;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		checkSingleton();
		this.name = name;
	}
	
	public Annotation getAnnotation()
	{
		return annotation;
	}

	public void setAnnotation(Annotation annotation)
	{
		checkSingleton();
		this.annotation = annotation;
	}

	/**
	 * This is a convenience method to return the String representation of the 
	 * DataModel's Annotation. If no Annotation has been set, an empty string is 
	 * returned (in contrast to getAnnotation() which returns null if no 
	 * Annotation has been set).
	 * @return the String representation of the DataModel's Annotation, an empty 
	 * String if none is set.
	 */
	public String getDescription()
	{
		// Never returns null, unlike getAnnotation.
		if (annotation == null)
		{
			return "";
		}
		else
		{
			return annotation.toString();
		}
	}

	public String getTargetNamespace()
	{
		return targetNamespace;
	}

	/**
	 * An empty namespace is treated as no namespace.
	 */
	public void setTargetNamespace(String s)
	{
		checkSingleton();
		// An empty string is stored as null. The default namespace mapping follows the namespace:
		// it is cleared with it, or rebuilt with an empty prefix.
		if (s != null && s.length() == 0)
			s = null;
		this.targetNamespace = s;
		if (s == null)
			defaultNamespaceMapping = null;
		else
			defaultNamespaceMapping = new NamespaceMapping(s, "");
	}
	
	NamespaceMapping getDefaultNamespaceMapping()
	{
		return defaultNamespaceMapping;
	}

	/**
	 * @return Returns the userVersion.
	 */
	public String getUserVersion()
	{
		return userVersion;
	}

	/**
	 * @param userVersion The userVersion to set.
	 */
	public void setUserVersion(String userVersion)
	{
		checkSingleton();
		this.userVersion = userVersion;
	}

	public FormEnum getAttributeFormDefault()
	{
		return attributeFormDefault;
	}

	/**
	 * @throws NullPointerException If the provided value for <code>e</code> is null
	 */
	public void setAttributeFormDefault(FormEnum e)
	{
		checkSingleton();
		// Form defaults are never null. Both start as UNQUALIFIED and nulls are rejected.
		if (e == null)
			throw new NullPointerException("attributeFormDefault == null");
		this.attributeFormDefault = e;
	}

	public FormEnum getElementFormDefault()
	{
		return elementFormDefault;
	}

	/**
	 * @throws NullPointerException If the provided value for <code>elementFormDefault</code> is null
	 */
	public void setElementFormDefault(FormEnum elementFormDefault)
	{
		checkSingleton();
		if (elementFormDefault == null)
			throw new NullPointerException("elementFormDefault == null");
		this.elementFormDefault = elementFormDefault;
	}
	
	public FinalEnum getFinalDefault()
	{
		return finalDefault;
	}
	
	public void setFinalDefault(FinalEnum finalDefault)
	{
		checkSingleton();
		this.finalDefault = finalDefault;
	}
	
	public ElementBlockEnum getBlockDefault()
	{
		return blockDefault;
	}
	
	public void setBlockDefault(ElementBlockEnum blockDefault)
	{
		checkSingleton();
		this.blockDefault = blockDefault;
	}

	public IDGeneratorMethodEnum getIdGeneratorMethodDefault()
	{
		return generatorMethodDefault;
	}

	public void setIdGeneratorMethodDefault(IDGeneratorMethodEnum idGeneratorMethodDefault)
	{
		checkSingleton();
		this.generatorMethodDefault = idGeneratorMethodDefault;
	}

	/**
	 * It will produce a new instance of the Sink every time it is called
	 * @return A Sink
	 */
	public Sink sink()
	{
		// With no sink configured, a new TextualSink is the default. source() likewise defaults to
		// TextualSource.
		if (sink == null) {
			return new TextualSink();
		}
		// LazyXMLSink.INSTANCE acts as a marker and is never cloned. Each call gets a fresh
		// XMLSink instead.
		if (sink == LazyXMLSink.INSTANCE) {
			return new XMLSink();
		}
		// The configured sink serves as a prototype. Callers get a clone, so their changes never
		// reach the model's copy.
		return (Sink) sink.clone();
	}

	public void setSink(Sink sink)
	{
		checkSingleton();
		this.sink = sink;
	}

	/**
	 * It will produce a new instance of the Source every time it is called
	 * @return A Source
	 */
	public Source source()
	{
		if (source == null) {
			return new TextualSource();
		}
		// As with sink(), the stored source is cloned so each caller gets its own instance.
		return (Source) source.clone();
	}

	public void setSource(Source source)
	{
		checkSingleton();
		this.source = source;
	}
	
	/**
	 * Register that redefiner is a redefintion of redefined
	 * @param redefined The component being redefined
	 * @param redefiner The redefintion
	 */
	public void putRedefine(ModelComponent redefined, ModelComponent redefiner)
	{
		// Both maps are created lazily and always written together, so each redefinition can be
		// looked up in either direction.
		if(redefined == null || redefiner == null)
			throw new NullPointerException();
		if(redefinerToRedefined == null)
			redefinerToRedefined = new HashMap<ModelComponent, ModelComponent>();
		if(redefinedToRedefiner == null)
			redefinedToRedefiner = new HashMap<ModelComponent, ModelComponent>();
		
		redefinerToRedefined.put(redefiner, redefined);
		redefinedToRedefiner.put(redefined, redefiner);
	}

	/**
	 * Removes any redefines associated with redefined
	 * @param redefined The component to be removed
	 */
	public void removeRedefine(ModelComponent redefined)
	{
		if(redefinerToRedefined == null || redefinedToRedefiner == null)
			return;
		
		// The entry is removed from both maps. Each map is reset to null once empty, so the
		// lookups below fall back to returning their argument.
		ModelComponent redefines = redefinedToRedefiner.remove(redefined);
		if(redefines != null)
			redefinerToRedefined.remove(redefines);
		if(redefinedToRedefiner.size() == 0)
			redefinedToRedefiner = null;
		if(redefinerToRedefined.size() == 0)
			redefinerToRedefined = null;
	}
	
	/**
	 * Get the redefiner for the redefined component if any
	 * @param redefined The component being redefined
	 * @return The redefintion, or redefined if none is set
	 */
	public ModelComponent getRedefiner(ModelComponent redefined)
	{
		// Without a mapping the argument itself is returned, so callers never need a null check
		// for a non-null input.
		if(redefinedToRedefiner != null && redefinedToRedefiner.containsKey(redefined))
			return (ModelComponent) redefinedToRedefiner.get(redefined);
		return redefined;
	}

	/**
	 * Get the redefined for the given redefiner
	 * @param redefiner The redefiner of the component
	 * @return The component redefined, or redefiner if none is set
	 */
	public ModelComponent getRedefined(ModelComponent redefiner)
	{
		// This is the reverse lookup of getRedefiner, with the same fallback of returning the
		// argument unchanged.
		if(redefinerToRedefined != null && redefinerToRedefined.containsKey(redefiner))
			return (ModelComponent) redefinerToRedefined.get(redefiner);
		return redefiner;
	}
	
	public String toString()
	{
		return getName();
	}
	
	/**
	 * Deserialization keeps the read object as is. A deserialized built-in model is a separate
	 * instance that still carries its SINGLETON flag.
	 */
	private Object readResolve()
	{
		return this;
	}
	
	void checkSingleton()
	{
		if (SINGLETON)
			throw new UnsupportedOperationException("Attempted to change singleton instance");
	}
	
	private Map<ModelComponent, ModelComponent> redefinerToRedefined;
	private Map<ModelComponent, ModelComponent> redefinedToRedefiner;
	
	private String uniqueID;
	
	/**
	 * @return A unique ID for this DataModel
	 */
	public String getUniqueID()
	{
		return uniqueID;
	}
	
	public void setUniqueID(String id)
	{
		uniqueID = id;
	}
}
