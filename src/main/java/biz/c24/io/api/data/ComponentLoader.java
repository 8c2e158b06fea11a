/*
 * Builds data-model components (models, enumerations, element and attribute declarations, and data
 * types) from .properties resources found through a class loader, and falls back to reflection
 * when no resource exists. loadComponent(String) finds the resource, caches the built object by
 * name, and passes the Properties to the private loadComponent. That method creates the object
 * named by the class key and dispatches on its runtime type to the matching load method. Those
 * methods read keys with fixed prefixes and call back into loadComponent(String) for referenced
 * components, so a graph of types loads recursively through one shared, synchronized cache.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.data.swift.QualifierUsageEnum;
import biz.c24.io.api.data.swift.SwiftFieldDataType;
import biz.c24.io.api.data.swift.SwiftQualifierValidator;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Each instance keeps its own cache, so the same name loaded through two different ComponentLoader
 * instances yields two separate objects.
 */
public class ComponentLoader {
	/**
	 * Shared instance over the system class loader. getSystemComponentLoader and
	 * loadSystemComponent both use it, so components loaded through them share one cache.
	 */
	public static final ComponentLoader SYSTEM = new ComponentLoader(ClassLoader.getSystemClassLoader());

	/**
	 * Resolves both the .properties resources and the classes, including beanClass in
	 * loadComplexDataType.
	 */
	private ClassLoader loader;

	/**
	 * Maps a name to its built component. It holds only components built from a properties file;
	 * objects created by reflection in loadComponent(String) are returned without being stored.
	 * Every access happens inside the synchronized loadComponent(String) chain.
	 */
	private Map components;

	/**
	 * Uses the loader of this object's runtime class, through the null fallback of the other
	 * constructor.
	 */
	public ComponentLoader() {
		this(null);
	}

	public ComponentLoader(ClassLoader loader) {
		// A null loader falls back to the loader that defined this object's runtime class, so the
		// field is never null after construction.
		if (loader == null) {
			loader = getClass().getClassLoader();
		}
		this.loader = loader;
		this.components = new HashMap();
	}

	public static ComponentLoader getSystemComponentLoader() {
		return SYSTEM;
	}

	/**
	 * Wraps the checked lookup failures in RuntimeException, keeping the cause, so callers need
	 * not declare them.
	 */
	public static Object loadSystemComponent(String className) {
		try {
			return getSystemComponentLoader().loadComponent(className);
		} catch (ClassNotFoundException cnfe) {
			throw new RuntimeException(cnfe);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Returns the cached object for a name if one exists. Otherwise it searches for a properties
	 * resource and builds from it, or creates the class by reflection when none is found. Nested
	 * calls from the load methods re-enter the same instance monitor, so a whole graph loads under
	 * one lock.
	 */
	public synchronized Object loadComponent(String className) throws ClassNotFoundException, IOException {
		if (components.containsKey(className)) {
			return components.get(className);
		}
		
		// The first candidate is the whole dotted name turned into a path, such as
		// a/b/C.properties for a.b.C.
		InputStream is = loader.getResourceAsStream(className.replace('.', '/') + ".properties");
		try {
			String tempNameSuffix = "";
			String tempNamePrefix = className;
			// Moves dots back from the end until a resource is found. For a.b.C it next tries
			// a/b.C.properties, then a.b.C.properties, and stops once the prefix has no dot left.
			while ((is == null) && (tempNamePrefix.indexOf('.') != -1)) {
				tempNameSuffix = "." + tempNamePrefix.substring(tempNamePrefix.lastIndexOf('.') + 1) + tempNameSuffix;
				tempNamePrefix = tempNamePrefix.substring(0, tempNamePrefix.lastIndexOf('.'));
				is = loader.getResourceAsStream(tempNamePrefix.replace('.', '/') + tempNameSuffix + ".properties");
			}
			if (is != null) {
				// Properties.load(InputStream) reads the stream as ISO 8859-1 with escapes; the
				// outer finally closes the stream.
				Properties properties = new Properties();
				properties.load(is);
				// The entry is stored as soon as the component is made, before its nested
				// references load, so a type that refers to itself gets this same instance. If
				// loading throws, the entry is dropped again.
				Object obj = null;
				try {
					obj = loadComponent(properties, "", className);
				} finally {
					if (obj == null) {
						components.remove(className);
					}
				}
				return obj;
			} else {
				// With no resource, the class is loaded and initialised through this loader, and
				// ClassNotFoundException propagates to the caller.
				Class cls = Class.forName(className, true, loader);

				try {
					// A public no-parameter getInstance() is preferred and is invoked with a null
					// target as a static method. Its result is returned without being cached, so
					// every lookup of this name calls it again.
					Method method = cls.getMethod("getInstance", (Class[])null);
					return method.invoke(null, (Object[])null);
				} catch (NoSuchMethodException nsme) {
					// Without getInstance, a public no-argument constructor makes a new object on
					// every call, since this path does not cache.
					try {
						return cls.newInstance();
					} catch (IllegalAccessException iae) {
						throw new RuntimeException(iae);
					} catch (InstantiationException ie) {
						throw new RuntimeException(ie);
					}
				} catch (IllegalAccessException iae) {
					throw new RuntimeException(iae);
				} catch (InvocationTargetException ite) {
					throw new RuntimeException(ite);
				}
			}
		} finally {
			// Only the stream that was found is non-null, so it is the only one that needs
			// closing. Closing also runs when building throws.
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Builds one component from a loaded properties file. The prefix picks a nested block, so
	 * "element0." reads "element0.class", "element0.name" and so on, while "" reads the top-level
	 * keys. The class key goes back through loadComponent(String), so it can return an already
	 * cached instance, which is then configured here. A non-null cacheName caches the object under
	 * that name before it is configured.
	 */
	private Object loadComponent(Properties properties, String prefix, String cacheName) throws ClassNotFoundException, IOException {
		// A null prefix is treated as the top-level block.
		if (prefix == null) {
			prefix = "";
		}
		try {
			String className = properties.getProperty(prefix + "class");
			Object obj = loadComponent(className);
			// Covers a getInstance() that returns a Class rather than an instance; that class is
			// then created through its no-argument constructor.
			if (obj instanceof Class) {
				obj = ((Class)obj).newInstance();
			}
			if (cacheName != null) {
				components.put(cacheName, obj);
			}
			// Order decides which loader runs when an object fits several types, since the first
			// match wins. Only loadDataComponent receives the prefix; the others read unprefixed
			// keys. Any other object raises ClassNotFoundException carrying the prefix, which is
			// empty for a top-level file.
			if (obj instanceof DataModel) {
				loadDataModel(properties, (DataModel)obj);
			} else if (obj instanceof DefaultEnumeration) {
				loadDefaultEnumeration(properties, (DefaultEnumeration)obj);
			} else if (obj instanceof DataComponent) {
				loadDataComponent(properties, (DataComponent)obj, prefix);
			} else if (obj instanceof DataType) {
				loadDataType(properties, (DataType)obj);
			} else {
				throw new ClassNotFoundException(prefix);
			}
			return obj;
		} catch (IllegalAccessException iae) {
			throw new ClassNotFoundException("", iae);
		} catch (InstantiationException ie) {
			throw new ClassNotFoundException("", ie);
		}
	}

	/**
	 * Reads documentation and appInfo entries under a prefix that defaults to annotation., such as
	 * annotation.documentation0Text, annotation.documentation0Source and
	 * annotation.documentation0Language. The Annotation is made only when the first entry is read,
	 * so missing counts or counts of 0 give null. A count that is not an integer throws
	 * NumberFormatException.
	 */
	private Annotation loadAnnotation(Properties properties, String prefix) {
		if (prefix == null) {
			prefix = "annotation.";
		}

		Annotation annotation = null;

		if (properties.getProperty(prefix + "documentationCount") != null) {
			int documentationCount = Integer.parseInt(properties.getProperty(prefix + "documentationCount"));

			for (int documentationIndex=0;documentationIndex<documentationCount;documentationIndex++) {
				if (annotation == null) {
					annotation = new Annotation();
				}
				// Missing Text, Source or Language keys are passed on as null.
				Documentation documentation = new Documentation(properties.getProperty(prefix + "documentation" + documentationIndex + "Text"),
																properties.getProperty(prefix + "documentation" + documentationIndex + "Source"),
																properties.getProperty(prefix + "documentation" + documentationIndex + "Language"));
				annotation.addDocumentation(documentation);
			}
		}
		if (properties.getProperty(prefix + "appInfoCount") != null) {
			int appInfoCount = Integer.parseInt(properties.getProperty(prefix + "appInfoCount"));

			for (int appInfoIndex=0;appInfoIndex<appInfoCount;appInfoIndex++) {
				if (annotation == null) {
					annotation = new Annotation();
				}
				AppInfo appInfo = new AppInfo(properties.getProperty(prefix + "appInfo" + appInfoIndex + "Text"),
												properties.getProperty(prefix + "appInfo" + appInfoIndex + "Source"));
				annotation.addAppInfo(appInfo);
			}
		}

		return annotation;
	}

	/**
	 * Reads key plus Count strings, each stored as hex with two digits per character. For example,
	 * with key delimiter, delimiterCount=1 and delimiter0=0D0A, the result is a two-character
	 * string of code points 0x0D and 0x0A. Each pair is 0 to 255, so only those code points can be
	 * stored. The array is made lazily, so a count of 0 returns null. An odd digit count reads
	 * past the end and throws ArrayIndexOutOfBoundsException.
	 */
	private String[] loadHexStringArray(Properties properties, String key) {
		String[] array = null;

		if (properties.getProperty(key + "Count") != null) {
			int count = Integer.parseInt(properties.getProperty(key + "Count"));

			for (int index=0;index<count;index++) {
				if (array == null) {
					array = new String[count];
				}
				String hexString = properties.getProperty(key + index);
				char[] hexChars = hexString.toCharArray();
				char[] chars = new char[hexChars.length / 2];
				int offset = 0;
				for (int charIndex=0;charIndex<hexChars.length;charIndex+=2) {
					char c = (char)Short.parseShort(new String(new char[]{hexChars[charIndex],hexChars[charIndex + 1]}), 16);
					chars[charIndex / 2 + offset] = c;
				}
				array[index] = new String(chars);
			}
		}

		return array;
	}

	/**
	 * Reads only unprefixed keys. Enum-valued keys are converted through each enum's getEnumValue.
	 */
	private void loadDataModel(Properties properties, DataModel model) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		if (properties.getProperty("name") != null) {
			model.setName(properties.getProperty("name"));
		}
		if (properties.getProperty("targetNamespace") != null) {
			model.setTargetNamespace(properties.getProperty("targetNamespace"));
		}
		if (properties.getProperty("userVersion") != null) {
			model.setUserVersion(properties.getProperty("userVersion"));
		}
		if (properties.getProperty("elementFormDefault") != null) {
			model.setElementFormDefault(FormEnum.getEnumValue(properties.getProperty("elementFormDefault")));
		}
		if (properties.getProperty("attributeFormDefault") != null) {
			model.setAttributeFormDefault(FormEnum.getEnumValue(properties.getProperty("attributeFormDefault")));
		}
		if (properties.getProperty("finalDefault") != null) {
			model.setFinalDefault(FinalEnum.getEnumValue(properties.getProperty("finalDefault")));
		}
		if (properties.getProperty("source") != null) {
			// source and sink name classes resolved by the one-argument Class.forName, which uses
			// the class loader of ComponentLoader rather than the loader field. Each needs a
			// public no-argument constructor, and every model gets its own new instance.
			model.setSource((Source)Class.forName(properties.getProperty("source")).newInstance());
		}
		if (properties.getProperty("sink") != null) {
			model.setSink((Sink)Class.forName(properties.getProperty("sink")).newInstance());
		}

		// This call runs whether or not annotation keys exist, so a model without them gets null.
		model.setAnnotation(loadAnnotation(properties, null));
	}

	/**
	 * Entries are read as entryNValue and entryNName for N from 0 up to entryCount minus 1, and
	 * missing keys are passed as null. Each entry's annotation keys use the prefix
	 * entryNAnnotation with no dot after it, such as entry0AnnotationdocumentationCount.
	 */
	private void loadDefaultEnumeration(Properties properties, DefaultEnumeration enumeration) {
		if (properties.getProperty("entryCount") != null) {
			int entryCount = Integer.parseInt(properties.getProperty("entryCount"));

			for (int entryIndex=0;entryIndex<entryCount;entryIndex++) {
				enumeration.addEntry(properties.getProperty("entry" + entryIndex + "Value"),
										properties.getProperty("entry" + entryIndex + "Name"),
										loadAnnotation(properties, "entry" + entryIndex + "Annotation"));
			}
		}

		enumeration.setAnnotation(loadAnnotation(properties, null));
	}

	/**
	 * Both the any-element and any-attribute loaders read the same processContents and namespaceN
	 * keys under the component's prefix, such as element0.namespace0.
	 */
	private void loadAnyElement(Properties properties, AnyElement model, String prefix) {
		if (properties.getProperty(prefix + "processContents") != null) {
			model.setProcessContents(ProcessContentsEnum.getEnumValue(properties.getProperty(prefix + "processContents")));
		}

		if (properties.getProperty(prefix + "namespaceCount") != null) {
			int namespaceCount = Integer.parseInt(properties.getProperty(prefix + "namespaceCount"));

			for (int namespaceIndex=0;namespaceIndex<namespaceCount;namespaceIndex++) {
				model.addNamespace(properties.getProperty(prefix + "namespace" + namespaceIndex));
			}
		}
	}

	/**
	 * Receives the same prefix as loadDataComponent. abstract, nillable and composition are parsed
	 * with Boolean.valueOf, so any value other than true, ignoring case, gives false.
	 */
	private void loadElement(Properties properties, Element model, String prefix) throws ClassNotFoundException, IOException {
		if (properties.getProperty(prefix + "final") != null) {
			model.setFinal(FinalEnum.getEnumValue(properties.getProperty(prefix + "final")));
		}
		if (properties.getProperty(prefix + "block") != null) {
			model.setBlock(ElementBlockEnum.getEnumValue(properties.getProperty(prefix + "block")));
		}
		if (properties.getProperty(prefix + "abstract") != null) {
			model.setAbstract(Boolean.valueOf(properties.getProperty(prefix + "abstract")));
		}
		if (properties.getProperty(prefix + "nillable") != null) {
			model.setNillable(Boolean.valueOf(properties.getProperty(prefix + "nillable")));
		}
		if (properties.getProperty(prefix + "composition") != null) {
			model.setComposition(Boolean.valueOf(properties.getProperty(prefix + "composition")));
		}
		if (properties.getProperty(prefix + "substitutionGroup") != null) {
			// The substitution group and substitutions are component names loaded through the
			// cache. Two top-level components whose files name each other therefore share the
			// cached instances instead of recursing without end.
			model.setSubstitutionGroup((Element)loadComponent(properties.getProperty(prefix + "substitutionGroup")));
		}

		if (properties.getProperty(prefix + "substitutionCount") != null) {
			int substitionCount = Integer.parseInt(properties.getProperty(prefix + "substitutionCount"));

			for (int substitionIndex=0;substitionIndex<substitionCount;substitionIndex++) {
				model.addSubstitution((Element)loadComponent(properties.getProperty(prefix + "substitution" + substitionIndex)));
			}
		}
		if (model instanceof AnyElement) {
			loadAnyElement(properties, (AnyElement)model, prefix);
		}
	}

	private void loadAnyAttribute(Properties properties, AnyAttribute model, String prefix) {
		if (properties.getProperty(prefix + "processContents") != null) {
			model.setProcessContents(ProcessContentsEnum.getEnumValue(properties.getProperty(prefix + "processContents")));
		}

		if (properties.getProperty(prefix + "namespaceCount") != null) {
			int namespaceCount = Integer.parseInt(properties.getProperty(prefix + "namespaceCount"));

			for (int namespaceIndex=0;namespaceIndex<namespaceCount;namespaceIndex++) {
				model.addNamespace(properties.getProperty(prefix + "namespace" + namespaceIndex));
			}
		}
	}

	/**
	 * Plain attributes take only the DataComponent keys; only AnyAttribute adds processContents
	 * and namespaces.
	 */
	private void loadAttribute(Properties properties, Attribute model, String prefix) {
		if (model instanceof AnyAttribute) {
			loadAnyAttribute(properties, (AnyAttribute)model, prefix);
		}
	}

	/**
	 * Reads keys under the prefix, such as element0.name for the first nested element of a complex
	 * type, or plain name for a top-level component. The Element and Attribute checks are separate
	 * ifs, so a class that is both gets both sets of keys.
	 */
	private void loadDataComponent(Properties properties, DataComponent component, String prefix) throws ClassNotFoundException, IOException {
		if (properties.getProperty(prefix + "name") != null) {
			component.setName(properties.getProperty(prefix + "name"));
		}
		if (properties.getProperty(prefix + "originalName") != null) {
			component.setOriginalName(properties.getProperty(prefix + "originalName"));
		}
		if (properties.getProperty(prefix + "minCardinality") != null) {
			// minCardinality and maxCardinality must be decimal integers; otherwise
			// NumberFormatException stops the load.
			component.setMinCardinality(Integer.parseInt(properties.getProperty(prefix + "minCardinality")));
		}
		if (properties.getProperty(prefix + "maxCardinality") != null) {
			component.setMaxCardinality(Integer.parseInt(properties.getProperty(prefix + "maxCardinality")) == -1 ? -1 : Integer.parseInt(properties.getProperty(prefix + "maxCardinality")));
		}
		if (properties.getProperty(prefix + "group") != null) {
			component.setGroup(Boolean.valueOf(properties.getProperty(prefix + "group")));
		}
		if (properties.getProperty(prefix + "defaultValue") != null) {
			component.setDefaultValue(properties.getProperty(prefix + "defaultValue"));
		}
		if (properties.getProperty(prefix + "fixedValue") != null) {
			component.setFixedValue(properties.getProperty(prefix + "fixedValue"));
		}
		if (properties.getProperty(prefix + "form") != null) {
			component.setForm(FormEnum.getEnumValue(properties.getProperty(prefix + "form")));
		}
		// type, ref and model hold component names resolved through loadComponent(String). They
		// reuse cached objects, or are built here first, recursively.
		if (properties.getProperty(prefix + "type") != null) {
			component.setType((DataType)loadComponent(properties.getProperty(prefix + "type")));
		}
		if (properties.getProperty(prefix + "ref") != null) {
			component.setRef((DataComponent)loadComponent(properties.getProperty(prefix + "ref")));
		}
		if (properties.getProperty(prefix + "model") != null) {
			component.setModel((DataModel)loadComponent(properties.getProperty(prefix + "model")));
		}

		// Annotation keys sit under the component prefix, such as
		// element0.annotation.documentationCount. The annotation is null when these keys are
		// absent.
		component.setAnnotation(loadAnnotation(properties, prefix + "annotation."));

		if (component instanceof Element) {
			loadElement(properties, (Element)component, prefix);
		}
		if (component instanceof Attribute) {
			loadAttribute(properties, (Attribute)component, prefix);
		}
	}

	/**
	 * Reads top-level Swift keys after the complex-type keys. All qualifier validators are
	 * gathered into parallel arrays indexed by N and passed together to one
	 * SwiftQualifierValidator, which is named by swiftQualifierValidatorElementName.
	 */
	private void loadSwiftFieldDataType(Properties properties, SwiftFieldDataType type) {
		if (properties.getProperty("qualifierFieldName") != null) {
			type.setQualifierFieldName(properties.getProperty("qualifierFieldName"));
		}
		if (properties.getProperty("dataSourceSchemeFieldName") != null) {
			type.setDataSourceSchemeFieldName(properties.getProperty("dataSourceSchemeFieldName"));
		}
		if (properties.getProperty("swiftQualifierValidatorCount") != null) {
			int count = Integer.parseInt(properties.getProperty("swiftQualifierValidatorCount"));
			String qualifier[] = new String[count];
			char option[][] = new char[count][];
			boolean repetitive[] = new boolean[count];
			QualifierUsageEnum usage[] = new QualifierUsageEnum[count];

			for (int index=0;index<count;index++) {
				qualifier[index] = properties.getProperty("swiftQualifierValidator" + index + "Qualifier");
				// A missing Repetitive key gives false through Boolean.valueOf(null). A missing
				// OptionCount key makes parseInt throw NumberFormatException on the next line.
				repetitive[index] = Boolean.valueOf(properties.getProperty("swiftQualifierValidator" + index + "Repetitive")).booleanValue();
				usage[index] = QualifierUsageEnum.getEnumValue(properties.getProperty("swiftQualifierValidator" + index + "Usage"));
				char optionData[] = new char[Integer.parseInt(properties.getProperty("swiftQualifierValidator" + index + "OptionCount"))];
				option[index] = optionData;
				for (int optionIndex=0;optionIndex<option[index].length;optionIndex++) {
					// Each option keeps only the first character of its value, so
					// swiftQualifierValidator0Option0=AB yields A. An empty value throws
					// StringIndexOutOfBoundsException.
					option[index][optionIndex] = properties.getProperty("swiftQualifierValidator" + index + "Option" + optionIndex).charAt(0);
				}
			}

			String elementName = properties.getProperty("swiftQualifierValidatorElementName");
			type.addValidator(new SwiftQualifierValidator(elementName, qualifier, option, repetitive, usage));
		}
		// Each restriction N is added on its own. The DSS and plain enumeration maps are null when
		// their count keys are absent, and the loops test for null before indexing. For example,
		// DSSEnumerationCount=2 fills the map with the integers from DSSEnumeration0 and
		// DSSEnumeration1.
		if (properties.getProperty("swiftConditionalSubfieldRestrictionCount") != null) {
			int count = Integer.parseInt(properties.getProperty("swiftConditionalSubfieldRestrictionCount"));

			for (int index=0;index<count;index++) {
				String qualifier = properties.getProperty("swiftConditionalSubfieldRestriction" + index + "Qualifier");
				DataComponent[] options = new DataComponent[Integer.parseInt(properties.getProperty("swiftConditionalSubfieldRestriction" + index + "OptionCount"))];
				boolean dssPresent = Boolean.valueOf(properties.getProperty("swiftConditionalSubfieldRestriction" + index + "DSSPresent")).booleanValue();
				int[] dssRestrictionMap = properties.getProperty("swiftConditionalSubfieldRestriction" + index + "DSSEnumerationCount") == null ? null : new int[Integer.parseInt(properties.getProperty("swiftConditionalSubfieldRestriction" + index + "DSSEnumerationCount"))];
				for (int dssEnumerationIndex=0;dssRestrictionMap != null && dssEnumerationIndex<dssRestrictionMap.length;dssEnumerationIndex++) {
					dssRestrictionMap[dssEnumerationIndex] = Integer.parseInt(properties.getProperty("swiftConditionalSubfieldRestriction"+ index + "DSSEnumeration" + dssEnumerationIndex));
				}
				String subfieldName = properties.getProperty("swiftConditionalSubfieldRestriction" + index + "Subfield");
				int[] enumerationMap = properties.getProperty("swiftConditionalSubfieldRestriction" + index + "EnumerationCount") == null ? null : new int[Integer.parseInt(properties.getProperty("swiftConditionalSubfieldRestriction" + index + "EnumerationCount"))];
				for (int enumerationIndex=0;enumerationMap != null && enumerationIndex<enumerationMap.length;enumerationIndex++) {
					enumerationMap[enumerationIndex] = Integer.parseInt(properties.getProperty("swiftConditionalSubfieldRestriction"+ index + "Enumeration" + enumerationIndex));
				}
				type.addQualifiedRestrictionMap(qualifier, options, dssPresent, dssRestrictionMap, subfieldName, enumerationMap);
			}
		}
	}

	/**
	 * Called from loadDataType after the shared type keys, and reads unprefixed keys. beanClass is
	 * loaded and initialised through the loader field rather than built as a component.
	 */
	private void loadComplexDataType(Properties properties, ComplexDataType type) throws ClassNotFoundException, IOException {
		if (properties.getProperty("beanClass") != null) {
			type.setValidObjectClass(Class.forName(properties.getProperty("beanClass"), true, loader));
		}
		// baseType, orderingType and contentType are component names resolved through the cache,
		// so a base type defined in its own file is fully built before this type continues.
		if (properties.getProperty("baseType") != null) {
			type.setBaseType((ComplexDataType)loadComponent(properties.getProperty("baseType")));
		}
		if (properties.getProperty("final") != null) {
			type.setFinal(FinalEnum.getEnumValue(properties.getProperty("final")));
		}
		if (properties.getProperty("block") != null) {
			type.setBlock(TypeBlockEnum.getEnumValue(properties.getProperty("block")));
		}
		if (properties.getProperty("abstract") != null) {
			type.setAbstract(Boolean.valueOf(properties.getProperty("abstract")));
		}
		if (properties.getProperty("ignoreElement") != null) {
			type.setVolatileElement(Boolean.valueOf(properties.getProperty("ignoreElement")));
		}
		if (properties.getProperty("mixed") != null) {
			type.setMixed(Boolean.valueOf(properties.getProperty("mixed")));
		}
		if (properties.getProperty("extension") != null) {
			type.setExtension(Boolean.valueOf(properties.getProperty("extension")));
		}
		if (properties.getProperty("restriction") != null) {
			type.setRestriction(Boolean.valueOf(properties.getProperty("restriction")));
		}
		if (properties.getProperty("collated") != null) {
			type.setCollated(Boolean.valueOf(properties.getProperty("collated")));
		}
		if (properties.getProperty("elementGroup") != null) {
			type.setElementGroup(Boolean.valueOf(properties.getProperty("elementGroup")));
		}
		if (properties.getProperty("attributeGroup") != null) {
			type.setAttributeGroup(Boolean.valueOf(properties.getProperty("attributeGroup")));
		}
		if (properties.getProperty("contentModel") != null) {
			type.setContentModel(ContentModelEnum.getEnumValue(properties.getProperty("contentModel")));
		}
		if (properties.getProperty("formatType") != null) {
			type.setFormatType(FormatTypeEnum.getEnumValue(properties.getProperty("formatType")));
		}
		if (properties.getProperty("orderingType") != null) {
			type.setOrderingType((ComplexDataType)loadComponent(properties.getProperty("orderingType")));
		}
		// Delimiters and field wrappers use the hex encoding of loadHexStringArray. Because the
		// count key must be present, the array is non-null unless the count is 0.
		if (properties.getProperty("delimiterCount") != null) {
			type.setDelimiter(loadHexStringArray(properties, "delimiter"));
		}
		if (properties.getProperty("delimiterLocation") != null) {
			type.setDelimiterLocation(DelimiterLocationEnum.getEnumValue(properties.getProperty("delimiterLocation")));
		}
		if (properties.getProperty("delimiterPlaceholder") != null) {
			type.setDelimiterPlaceholder(Boolean.valueOf(properties.getProperty("delimiterPlaceholder")));
		}
		if (properties.getProperty("delimiterFieldWrapperCount") != null) {
			type.setDelimiterFieldWrapper(loadHexStringArray(properties, "delimiterFieldWrapper"));
		}
		if (properties.getProperty("contentType") != null) {
			type.setContentType((SimpleDataType)loadComponent(properties.getProperty("contentType")));
		}
		if (properties.getProperty("excludeFromDatabase") != null) {
			type.setExcludeFromDatabase(Boolean.valueOf(properties.getProperty("excludeFromDatabase")));
		}
		// Nested element blocks use the prefixes element0., element1. and so on inside this same
		// file, each with its own class key. Passing null as cacheName leaves them uncached, so
		// each declaration belongs to this type alone. Declarations are added in index order.
		if (properties.getProperty("elementCount") != null) {
			int elementCount = Integer.parseInt(properties.getProperty("elementCount"));

			for (int elementIndex=0;elementIndex<elementCount;elementIndex++) {
				type.addElementDecl((Element)loadComponent(properties, "element" + elementIndex + ".", null));
			}
		}
		// Attributes follow the same scheme, with the prefixes attribute0., attribute1. and so on.
		if (properties.getProperty("attributeCount") != null) {
			int attributeCount = Integer.parseInt(properties.getProperty("attributeCount"));

			for (int attributeIndex=0;attributeIndex<attributeCount;attributeIndex++) {
				type.addAttrDecl((Attribute)loadComponent(properties, "attribute" + attributeIndex + ".", null));
			}
		}
		if (type instanceof SwiftFieldDataType) {
			loadSwiftFieldDataType(properties, (SwiftFieldDataType)type);
		}
	}

	/**
	 * memberType names one simple type, while a union reads memberType0, memberType1 and so on
	 * instead.
	 */
	private void loadListDataType(Properties properties, ListDataType type) throws ClassNotFoundException, IOException {
		if (properties.getProperty("memberType") != null) {
			type.setMemberType((SimpleDataType)loadComponent(properties.getProperty("memberType")));
		}
	}

	private void loadUnionDataType(Properties properties, UnionDataType type) throws ClassNotFoundException, IOException {
		if (properties.getProperty("memberTypeCount") != null) {
			int typeCount = Integer.parseInt(properties.getProperty("memberTypeCount"));

			for (int typeIndex=0;typeIndex<typeCount;typeIndex++) {
				type.addMemberType((SimpleDataType)loadComponent(properties.getProperty("memberType" + typeIndex)));
			}
		}
	}

	/**
	 * String and binary types read the same minLength and maxLength keys.
	 */
	private void loadStringDataType(Properties properties, StringDataType type) {
		if (properties.getProperty("minLength") != null) {
			type.setMinLength(Integer.parseInt(properties.getProperty("minLength")));
		}
		if (properties.getProperty("maxLength") != null) {
			type.setMaxLength(Integer.parseInt(properties.getProperty("maxLength")));
		}
	}

	/**
	 * Single-character settings keep only the first character of their value, and an empty value
	 * throws StringIndexOutOfBoundsException. Digit counts must be decimal integers.
	 */
	private void loadNumberDataType(Properties properties, NumberDataType type) {
		if (properties.getProperty("formatPattern") != null) {
			type.setFormatPattern(properties.getProperty("formatPattern"));
		}
		if (properties.getProperty("patternInstance") != null) {
			type.setPatternInstance(NumberPatternInstanceEnum.getEnumValue(properties.getProperty("patternInstance")));
		}
		if (properties.getProperty("minIntegerDigits") != null) {
			type.setMinIntegerDigits(Integer.parseInt(properties.getProperty("minIntegerDigits")));
		}
		if (properties.getProperty("maxIntegerDigits") != null) {
			type.setMaxIntegerDigits(Integer.parseInt(properties.getProperty("maxIntegerDigits")));
		}
		if (properties.getProperty("minFractionDigits") != null) {
			type.setMinFractionDigits(Integer.parseInt(properties.getProperty("minFractionDigits")));
		}
		if (properties.getProperty("maxFractionDigits") != null) {
			type.setMaxFractionDigits(Integer.parseInt(properties.getProperty("maxFractionDigits")));
		}
		if (properties.getProperty("minTotalDigits") != null) {
			type.setMinTotalDigits(Integer.parseInt(properties.getProperty("minTotalDigits")));
		}
		if (properties.getProperty("maxTotalDigits") != null) {
			type.setMaxTotalDigits(Integer.parseInt(properties.getProperty("maxTotalDigits")));
		}
		if (properties.getProperty("thousandSeparator") != null) {
			type.setThousandSeparator(properties.getProperty("thousandSeparator").charAt(0));
		}
		if (properties.getProperty("minusSign") != null) {
			type.setMinusSign(properties.getProperty("minusSign").charAt(0));
		}
		if (properties.getProperty("percentSign") != null) {
			type.setPercentSign(properties.getProperty("percentSign").charAt(0));
		}
		if (properties.getProperty("permillSign") != null) {
			type.setPermillSign(properties.getProperty("permillSign").charAt(0));
		}
		if (properties.getProperty("currencySymbol") != null) {
			type.setCurrencySymbol(properties.getProperty("currencySymbol"));
		}
		if (properties.getProperty("internationalCurrencySymbol") != null) {
			type.setInternationalCurrencySymbol(properties.getProperty("internationalCurrencySymbol"));
		}
		if (properties.getProperty("decimalSeparatorAlwaysShown") != null) {
			type.setDecimalSeparatorAlwaysShown(Boolean.valueOf(properties.getProperty("decimalSeparatorAlwaysShown")));
		}
		if (properties.getProperty("decimalSeparatorNeverShown") != null) {
			type.setDecimalSeparatorNeverShown(Boolean.valueOf(properties.getProperty("decimalSeparatorNeverShown")));
		}
		if (properties.getProperty("decimalSeparator") != null) {
			type.setDecimalSeparator(properties.getProperty("decimalSeparator").charAt(0));
		}
		if (properties.getProperty("monetaryDecimalSeparator") != null) {
			type.setMonetaryDecimalSeparator(properties.getProperty("monetaryDecimalSeparator").charAt(0));
		}
	}

	private void loadBinaryDataType(Properties properties, BinaryDataType type) {
		if (properties.getProperty("minLength") != null) {
			type.setMinLength(Integer.parseInt(properties.getProperty("minLength")));
		}
		if (properties.getProperty("maxLength") != null) {
			type.setMaxLength(Integer.parseInt(properties.getProperty("maxLength")));
		}
	}

	private void loadBooleanDataType(Properties properties, BooleanDataType type) {
		if (properties.getProperty("trueValue") != null) {
			type.setTrueValue(properties.getProperty("trueValue"));
		}
		if (properties.getProperty("falseValue") != null) {
			type.setFalseValue(properties.getProperty("falseValue"));
		}
	}

	/**
	 * Here patternInstance maps to DatePatternInstanceEnum, while number types map the same key to
	 * NumberPatternInstanceEnum.
	 */
	private void loadGenericDateDataType(Properties properties, GenericDateDataType type) {
		if (properties.getProperty("formatPattern") != null) {
			type.setFormatPattern(properties.getProperty("formatPattern"));
		}
		if (properties.getProperty("patternInstance") != null) {
			type.setPatternInstance(DatePatternInstanceEnum.getEnumValue(properties.getProperty("patternInstance")));
		}
		if (properties.getProperty("dateStyle") != null) {
			type.setDateStyle(DateStyleEnum.getEnumValue(properties.getProperty("dateStyle")));
		}
		if (properties.getProperty("timeStyle") != null) {
			type.setTimeStyle(DateStyleEnum.getEnumValue(properties.getProperty("timeStyle")));
		}
		if (properties.getProperty("lenient") != null) {
			type.setLenient(Boolean.valueOf(properties.getProperty("lenient")));
		}
		if (properties.getProperty("timeZone") != null) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
			// timeZone value loads without error.
			type.setTimeZone(TimeZone.getTimeZone(properties.getProperty("timeZone")));
		}
	}

	/**
	 * Shared atomic keys come first, then each matching subtype loader runs; the checks are
	 * separate ifs, so a class that fits several runs each one. Here final uses the nested
	 * AtomicDataType.FinalEnum, not the FinalEnum used by models, elements and complex types.
	 */
	private void loadAtomicDataType(Properties properties, AtomicDataType type) throws ClassNotFoundException, IOException {
		if (properties.getProperty("final") != null) {
			type.setFinal(AtomicDataType.FinalEnum.getEnumValue(properties.getProperty("final")));
		}
		if (properties.getProperty("pad") != null) {
			type.setPad(properties.getProperty("pad"));
		}
		if (properties.getProperty("padJustification") != null) {
			type.setPadJustification(PadJustificationEnum.getEnumValue(properties.getProperty("padJustification")));
		}
		if (properties.getProperty("padAmount") != null) {
			type.setPadAmount(Integer.parseInt(properties.getProperty("padAmount")));
		}
		// A locale is set only when localeLanguage is present. A missing country or variant
		// becomes an empty string, so localeLanguage=en alone gives a language-only locale.
		if (properties.getProperty("localeLanguage") != null) {
			type.setLocale(new Locale(properties.getProperty("localeLanguage"),
										properties.getProperty("localeCountry") == null ? "" : properties.getProperty("localeCountry"),
										properties.getProperty("localeVariant") == null ? "" : properties.getProperty("localeVariant")));
		}
		if (properties.getProperty("whiteSpace") != null) {
			type.setWhiteSpace(WhiteSpaceEnum.getEnumValue(properties.getProperty("whiteSpace")));
		}
		if (type instanceof StringDataType) {
			loadStringDataType(properties, (StringDataType)type);
		}
		if (type instanceof NumberDataType) {
			loadNumberDataType(properties, (NumberDataType)type);
		}
		if (type instanceof BinaryDataType) {
			loadBinaryDataType(properties, (BinaryDataType)type);
		}
		if (type instanceof BooleanDataType) {
			loadBooleanDataType(properties, (BooleanDataType)type);
		}
		if (type instanceof GenericDateDataType) {
			loadGenericDateDataType(properties, (GenericDateDataType)type);
		}
	}

	/**
	 * The list and union checks are separate from the atomic one, so each matching branch reads
	 * its own keys before the bounds are parsed.
	 */
	private void loadSimpleDataType(Properties properties, SimpleDataType type) throws ClassNotFoundException, IOException {
		if (type instanceof AtomicDataType) {
			loadAtomicDataType(properties, (AtomicDataType)type);
		}
		if (type instanceof ListDataType) {
			loadListDataType(properties, (ListDataType)type);
		}
		if (type instanceof UnionDataType) {
			loadUnionDataType(properties, (UnionDataType)type);
		}
		if (properties.getProperty("minInclusive") != null) {
			// Bounds are parsed by the type itself after the atomic settings, such as locale,
			// patterns and separators, are read above, so parsing uses the type's configuration.
			type.setMinInclusive(type.parseObject(properties.getProperty("minInclusive")));
		}
		if (properties.getProperty("maxInclusive") != null) {
			type.setMaxInclusive(type.parseObject(properties.getProperty("maxInclusive")));
		}
		if (properties.getProperty("minExclusive") != null) {
			type.setMinExclusive(type.parseObject(properties.getProperty("minExclusive")));
		}
		if (properties.getProperty("maxExclusive") != null) {
			type.setMaxExclusive(type.parseObject(properties.getProperty("maxExclusive")));
		}
	}

	/**
	 * Shared by every data type: common keys come first, then validators and derived types, then
	 * complex or simple specifics. It reads only unprefixed keys, so a data type is configured
	 * from the top level of its own file.
	 */
	private void loadDataType(Properties properties, DataType type) throws ClassNotFoundException, IOException {
		if (properties.getProperty("name") != null) {
			type.setName(properties.getProperty("name"));
		}
		if (properties.getProperty("originalName") != null) {
			type.setOriginalName(properties.getProperty("originalName"));
		}
		if (properties.getProperty("model") != null) {
			type.setModel((DataModel)loadComponent(properties.getProperty("model")));
		}
		if (properties.getProperty("local") != null) {
			type.setLocal(Boolean.valueOf(properties.getProperty("local")));
		}
		if (properties.getProperty("initiatorCount") != null) {
			type.setInitiator(loadHexStringArray(properties, "initiator"));
		}
		if (properties.getProperty("terminatorCount") != null) {
			type.setTerminator(loadHexStringArray(properties, "terminator"));
		}
		if (properties.getProperty("patternMatch") != null) {
			type.setPatternMatch(properties.getProperty("patternMatch"));
		}
		if (properties.getProperty("originalPatternMatch") != null) {
			type.setOriginalPatternMatch(properties.getProperty("originalPatternMatch"));
		}
		if (properties.getProperty("patternType") != null) {
			type.setPatternType(PatternTypeEnum.getEnumValue(properties.getProperty("patternType")));
		}

		// Always set, and null when no annotation keys exist.
		type.setAnnotation(loadAnnotation(properties, null));

		// The named enumeration is added as a validator before the numbered validatorN entries.
		if (properties.getProperty("enumeration") != null) {
			type.addValidator((Enumeration)loadComponent(properties.getProperty("enumeration")));
		}
		if (properties.getProperty("validatorCount") != null) {
			int validationCount = Integer.parseInt(properties.getProperty("validatorCount"));

			for (int validationIndex=0;validationIndex<validationCount;validationIndex++) {
				type.addValidator((Validator)loadComponent(properties.getProperty("validator" + validationIndex)));
			}
		}
		// Each derived type pairs the name in derivedTypeNName with a component loaded through the
		// cache from the name in derivedTypeNClassName.
		if (properties.getProperty("derivedTypeCount") != null) {
			int derivedTypeCount = Integer.parseInt(properties.getProperty("derivedTypeCount"));

			for (int derivedTypeIndex=0;derivedTypeIndex<derivedTypeCount;derivedTypeIndex++) {
				type.addDerivedType(properties.getProperty("derivedType" + derivedTypeIndex + "Name"),
										(DataType)loadComponent(properties.getProperty("derivedType" + derivedTypeIndex + "ClassName")));
			}
		}

		// The complex and simple checks are separate ifs; each matching branch runs after all the
		// shared keys are set.
		if (type instanceof ComplexDataType) {
			loadComplexDataType(properties, (ComplexDataType)type);
		}
		if (type instanceof SimpleDataType) {
			loadSimpleDataType(properties, (SimpleDataType)type);
		}
	}
}
