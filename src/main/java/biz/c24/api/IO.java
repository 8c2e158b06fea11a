/*
 * Describes the IO product to the licensing model through ProductInfo: its product type, a fixed
 * list of component types, one edition and its build details. A static block loads the IO.version
 * resource into a shared Properties object when the class initialises. The build getters read keys
 * from that object, and getBuildVersion parses and caches the version that getVersion returns.
 * Instance methods are reached through the single object from getInstance, while getDescription
 * compares the component constants by identity to produce readable labels.
 */
package biz.c24.api;

import biz.c24.ComponentType;
import biz.c24.EditionType;
import biz.c24.ProductInfo;
import biz.c24.ProductType;
import biz.c24.VersionNumber;

import java.io.InputStream;
import java.util.Properties;

/**
 * IO is the product information class, with build details read from the
 * IO.version resource.
 */
public class IO implements ProductInfo {

	/**
	 * Must stay declared above the static block: static initialisers run in textual order, so an
	 * initialiser placed after the block would replace the loaded object with an empty one.
	 */
	private static Properties properties = new Properties();

	/**
	 * A relative resource name, so Class.getResourceAsStream resolves it inside the biz/c24/api
	 * package, next to this class.
	 */
	private static final String VERSION_FILE = "IO.version";

	static {
		try {
			// Returns null rather than throwing when the resource is not on the classpath; the
			// properties then stay empty and the build getters return null.
			InputStream is = IO.class.getResourceAsStream(VERSION_FILE);

			if (null != is) {
				properties.load(is);

				is.close();
			}
		} catch (Exception e) {
			// Any failure while reading is printed and swallowed, so class initialisation still
			// completes and the rest of the class stays usable.
			e.printStackTrace();
		}

	}

	// Declaring Constants that hold BUILD information
	public static final String BUILD_VERSION = "build.version";
	/**
	 * Keys of entries in IO.version; each of the four build keys is read by its matching getter
	 * below.
	 */
	public static final String BUILD_TIME = "build.time";
	public static final String BUILD_JDK = "build.jdk";
	public static final String BUILD_OS = "build.os";
	public static final String PLUGIN_NAME = "Run-Time";

	/**
	 * Filled by the first call to getBuildVersion and reused afterwards, so later changes to the
	 * shared properties do not alter the cached version.
	 */
	private static VersionNumber versionNumber = null;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private IO() {

	}

	/**
	 * The instance field that holds the Singleton Class
	 */
	private static IO instance = null;	

	/**
	 * Returns the shared IO instance, creating it on the first call.
	 * 
	 * Calls to getInstance after the first call will return the original.
	 * 
	 * @return live class instance
	 */
	public static IO getInstance() {
		// The object is created on the first call, and that same object is returned on every later
		// call.
		if (instance == null) {
			instance = new IO();
		}
		return instance;
	}

	/** Product types */
	public static final ProductType PRODUCT = ProductType.getInstance("IO");
	/**
	 * Each component is created with the edition it belongs to: OPEN for these, ENTERPRISE for
	 * SWIFT and Lifecycle further down. getDescription matches these exact instances with ==, so
	 * they must remain the objects it compares against.
	 */
	public static final ComponentType PRODUCT_COMPONENT_METADATA_XML = ComponentType
			.createInstance("XML", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_METADATA_TEXT_FILE = ComponentType
			.createInstance("Text File", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_METADATA_XMI = ComponentType
			.createInstance("XMI", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_METADATA_DATABASE = ComponentType
			.createInstance("Database", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_METADATA_HTML = ComponentType
			.createInstance("HTML", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_METADATA_JAVA_CLASS = ComponentType
			.createInstance("JavaClass", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_METADATA_ARTIX_DESCRIPTOR = ComponentType
			.createInstance("Artix Descriptor", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_METADATA_COBOL_COPYBOOK = ComponentType
			.createInstance("Cobol CopyBook", EditionType.OPEN);

	public static final ComponentType PRODUCT_COMPONENT_VCS_CVS = ComponentType
			.createInstance("CVS", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_VCS_CLEARCASE = ComponentType
			.createInstance("ClearCase", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_VCS_SVN = ComponentType
			.createInstance("SVN", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_VCS_GIT = ComponentType
			.createInstance("GIT", EditionType.OPEN);

	public static final ComponentType PRODUCT_COMPONENT_TRANSFORM = ComponentType
			.createInstance("Transform", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_TESTSUITE = ComponentType
			.createInstance("Test Suite", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_VERSIONING = ComponentType
			.createInstance("Versioning", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_ANT = ComponentType
			.createInstance("ANT Tasks", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_IO_DIFF = ComponentType
			.createInstance("Diff Tool", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_IO_VIEWER = ComponentType
			.createInstance("Viewer", EditionType.OPEN);
	public static final ComponentType PRODUCT_COMPONENT_IO_RUNNER = ComponentType
			.createInstance("Runner", EditionType.OPEN);

	public static final ComponentType PRODUCT_COMPONENT_SWIFT = ComponentType
			.createInstance("SWIFT", EditionType.ENTERPRISE);
	public static final ComponentType PRODUCT_COMPONENT_LIFECYCLE = ComponentType
			.createInstance("Lifecycle", EditionType.ENTERPRISE);

	/**
	 * The only edition that getEditionTypes reports.
	 */
	private static EditionType[] PRODUCT_EDITIONS = { EditionType.ENTERPRISE };
	/**
	 * getComponentTypes hands out components in this order.
	 */
	private static ComponentType[] PRODUCT_COMPONENTS = {
			PRODUCT_COMPONENT_METADATA_COBOL_COPYBOOK,
			PRODUCT_COMPONENT_METADATA_XML,
			PRODUCT_COMPONENT_METADATA_TEXT_FILE,
			PRODUCT_COMPONENT_METADATA_XMI, PRODUCT_COMPONENT_METADATA_DATABASE,
			PRODUCT_COMPONENT_METADATA_HTML,
			PRODUCT_COMPONENT_METADATA_JAVA_CLASS,
			PRODUCT_COMPONENT_VCS_CVS, PRODUCT_COMPONENT_VCS_CLEARCASE,
			PRODUCT_COMPONENT_VCS_SVN,
			PRODUCT_COMPONENT_VCS_GIT,
			PRODUCT_COMPONENT_TRANSFORM, PRODUCT_COMPONENT_TESTSUITE,
			PRODUCT_COMPONENT_LIFECYCLE, PRODUCT_COMPONENT_SWIFT,
			PRODUCT_COMPONENT_VERSIONING, PRODUCT_COMPONENT_ANT,
			PRODUCT_COMPONENT_IO_DIFF, PRODUCT_COMPONENT_IO_VIEWER,
			PRODUCT_COMPONENT_IO_RUNNER };

	/**
	 * This check and the next two answer true for every call, with no condition.
	 */
	public boolean isOEMAllowed() {
		return true;
	}

	public boolean isEditionAllowed() {
		return true;
	}

	/** Whether the product supports free text comment in licenses */
	public boolean isFreeTextAllowed() {
		return true;
	}

	public String getVersion() {
		// Goes through getBuildVersion, so the first call triggers the parse and later calls reuse
		// the cached result.
		return getBuildVersion().toString();
	}

	public ProductType getProductType() {
		return PRODUCT;
	}

	public ComponentType[] getComponentTypes() {
		// Returns the shared array itself, not a copy, so every caller sees the same elements in
		// the order declared above.
		return PRODUCT_COMPONENTS;
	}

	public EditionType[] getEditionTypes() {
		return PRODUCT_EDITIONS;
	}

	/**
	 * Hands out the live Properties object loaded at class initialisation. Entries changed through
	 * it are seen by the string getters, but not by getBuildVersion once that method has cached a
	 * value.
	 */
	public static final Properties getProperties() {
		return properties;
	}

	/**
	 * Returns the Build Version of this release
	 * 
	 * @return Build Version (Short) of the release
	 */
	public static VersionNumber getBuildVersion() {

		// Parsed only on the first call. The String cast holds for loaded values, because
		// Properties.load stores keys and values as strings.
		if (versionNumber == null) {
			versionNumber = VersionNumber
					.parseVersionNumber((String) properties.get(BUILD_VERSION));
		}

		return versionNumber;
	}

	/**
	 * Returns the Build Date & Time of this release
	 * 
	 * @return Build Date & Time of the release
	 */
	public static String getBuildTime() {
		// Returns null when the key was absent or the resource was not found.
		return (String) properties.get(BUILD_TIME);
	}

	/**
	 * Returns the Java Version used to Build this release
	 * 
	 * @return Java Version of the release
	 */
	public static String getBuildJDK() {
		return (String) properties.get(BUILD_JDK);
	}

	/**
	 * Returns the operating system of the build machine used to build this
	 * release
	 * 
	 * @return Operating System of the Build Machine
	 */
	public static String getBuildOS() {
		return (String) properties.get(BUILD_OS);
	}

	public static void main(String[] args) {
		// Prints the loaded entries, a quick check of what IO.version supplied on the current
		// classpath.
		System.out.println(IO.properties);
	}
	
	
	/**
	 * Matches by reference, so only the exact constants of this class get these labels. A
	 * component with no branch here, such as PRODUCT_COMPONENT_VCS_SVN,
	 * PRODUCT_COMPONENT_METADATA_ARTIX_DESCRIPTOR or one from another product, falls through to
	 * its key.
	 */
	public static String getDescription(ComponentType ct) {
		if (ct == PRODUCT_COMPONENT_METADATA_COBOL_COPYBOOK) {
			return "Cobol CopyBook import";
		} else if (ct == PRODUCT_COMPONENT_METADATA_XML) {
			return "XML DTD / schema import and export";
		} else if (ct == PRODUCT_COMPONENT_METADATA_TEXT_FILE) {
			return "Fixed, delimited or other text file import";
		} else if (ct == PRODUCT_COMPONENT_METADATA_XMI) {
			return "Metadata interchange export (XMI)";
		} else if (ct == PRODUCT_COMPONENT_METADATA_DATABASE) {
			return "Database import";		
		} else if (ct == PRODUCT_COMPONENT_METADATA_HTML) {
			return "HTML export";
		} else if (ct == PRODUCT_COMPONENT_METADATA_JAVA_CLASS) {
			return "Java class import";
		} else if (ct == PRODUCT_COMPONENT_VCS_CVS) {
			return "Concurrent Versioning System (CVS) integration";
		} else if (ct == PRODUCT_COMPONENT_VCS_CLEARCASE) {
			return "IBM Rational ClearCase integration";	
		} else if (ct == PRODUCT_COMPONENT_VCS_GIT) {
			return "GIT integration";	
		} else if (ct == PRODUCT_COMPONENT_TRANSFORM) {
			return "Transform";		
		} else if (ct == PRODUCT_COMPONENT_TESTSUITE) {
			return "Test Suite";
		} else if (ct == PRODUCT_COMPONENT_LIFECYCLE) {
			return "Lifecycle";
		} else if (ct == PRODUCT_COMPONENT_SWIFT) {
			return "S.W.I.F.T.";
		} else if (ct == PRODUCT_COMPONENT_VERSIONING) {
			return "Versioning";
		} else if (ct == PRODUCT_COMPONENT_IO_DIFF) {
			return "Diff Tool";
		} else if (ct == PRODUCT_COMPONENT_IO_VIEWER) {
			return "Viewer";
		} else if (ct == PRODUCT_COMPONENT_IO_RUNNER) {
			return "Runner";
		} else if (ct == PRODUCT_COMPONENT_ANT) {
			return "ANT Tasks";
		}
		
		// A null argument matches no branch and ends here, where calling getKey throws a
		// NullPointerException.
		return ct.getKey();
	}
	
	
}
