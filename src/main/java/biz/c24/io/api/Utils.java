package biz.c24.io.api;

import biz.c24.EditionType;
import biz.c24.api.IO;
import biz.c24.api.License;
import biz.c24.api.LicenseException;
import biz.c24.api.LicenseExpiredException;
import biz.c24.api.LicenseTimedOutException;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.BuiltInAttribute;
import biz.c24.io.api.data.ByteAlignmentEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DatabaseLookupValidationRule;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.DomainConstraint;
import biz.c24.io.api.data.DomainConstraintManager;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EnumMask;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.HexBinaryDataType;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.JakartaOroEvaluator;
import biz.c24.io.api.data.JavaPatternEvaluator;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.PadJustificationEnum;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.SimpleValidator;
import biz.c24.io.api.data.UnboundByteDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.data.Validator;
import biz.c24.io.api.data.WhiteSpaceEnum;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.presentation.JsonSink;
import biz.c24.io.api.presentation.JsonSource;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.SwiftSink;
import biz.c24.io.api.presentation.SwiftSource;
import biz.c24.io.api.presentation.TagValuePairSink;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.SAXParseException;

/**
 * Provides a series of utility methods to the C24 framework.
 * <p>
 * Where Java 1.4 functionality has been used it will be detected at runtime
 * and the methods will be redirected to Jakarta OroMatcher.
 */
public class Utils {
        
    protected static String C24_HOME_DIR;
        
    private static License license = null;
       
    private static LicenseExpiredException licenseExpiredException = null;
       
    private static boolean licenseChecked = false;
       
    private static boolean licenseTimeoutRequired = true; 
       
   private static boolean licenseTimeoutOccured = false;
   
   private static String filename = null;
    
   private static Properties properties = null;

    /**
     * OEM end-user EULA property
     */
    public static final String OEM_EULA = "oem.eula";
    
    /**
     * OEM sales email address property
     */
    public static final String OEM_SALES_EMAIL = "oem.sales.email";
    
    /**
     * OEM support email address property
     */
    public static final String OEM_SUPPORT_EMAIL = "oem.support.email";
    
    /**
     * OEM support telephone number property
     */
    public static final String OEM_SUPPORT_TELEPHONE = "oem.support.telephone";
    
    /**
     * OEM support site URL property
     */
    public static final String OEM_SUPPORT_URL = "oem.support.url";
    
    /**
     * OEM contact us URL property
     */
    public static final String OEM_CONTACTUS_URL = "oem.contactus.url";

    /**
     * Default support email address
     */
    private static final String DEFAULT_SUPPORT_EMAIL = "support@vendor.example";
    
    /**
     * Default support URL
     */
    private static final String SUPPORT_URL = "http://www.vendor.example/support";
    
    /**
     * Default contact us URL
     */
    private static final String DEFAULT_CONTACT_URL = "http://www.vendor.example/";

	/**
	 * Property for suppressing the Swift validation warnings.
	 */
   public static final String SYSTEM_PROPERTY_SUPPRESS_SWIFT_WARNINGS = "biz.c24.io.api.data.swift.SuppressWarnings";

   /**
	* Property naming the file that contains the valid BIC codes.
    */
   public static final String SYSTEM_PROPERTY_SWIFT_BIC_CODE_FILE = "biz.c24.io.api.data.swift.BICCodeFileName";

   /**
    * Property naming the file that contains the valid SWIFT country codes.
    */
   public static final String SYSTEM_PROPERTY_SWIFT_COUNTRY_CODE_FILE = "biz.c24.io.api.data.swift.CountryCodeFileName";

   /**
	* Property naming the file that contains the valid SWIFT currency codes.
    */
   public static final String SYSTEM_PROPERTY_SWIFT_CURRENCY_CODE_FILE = "biz.c24.io.api.data.swift.CurrencyCodeFileName";

   /**
    * Property naming the file that contains the Target 2 directory.
    */
   public static final String SYSTEM_PROPERTY_TARGET2_FILE = "biz.c24.io.api.data.target2.DirectoryFileName";

   /**
    * Property naming the file that contains the valid ISO 9362 BIC codes.
    */
   public static final String SYSTEM_PROPERTY_ISO9362_BIC_CODE_FILE = "biz.c24.io.api.data.ISO9362BICCodeFileName";

   /**
    * Property naming the file that contains the BIC+IBAN directory data.
    */
   public static final String SYSTEM_PROPERTY_BIC_PLUS_IBAN_DIRECTORY_FILE = "biz.c24.io.api.data.BICPlusIBANDirectoryFileName";

   /**
    * Property naming the file that contains the SEPA routing directory data.
    */
   public static final String SYSTEM_PROPERTY_SEPA_ROUTING_DIRECTORY_FILE = "biz.c24.io.api.data.SEPARoutingDirectoryFileName";

   /**
    * Property naming the file that contains the valid ISO 3166 country codes.
    */
   public static final String SYSTEM_PROPERTY_ISO3166_COUNTRY_CODE_FILE = "biz.c24.io.api.data.ISO3166CountryCodeFileName";

   /**
    * Property naming the file that contains the valid ISO 4217 currency codes.
    */
   public static final String SYSTEM_PROPERTY_ISO4217_CURRENCY_CODE_FILE = "biz.c24.io.api.data.ISO4217CurrencyCodeFileName";

	/**
    * Property for suppressing the externalized data validation warnings. Default value is false.
    */
   public static final String SYSTEM_PROPERTY_SUPPRESS_EXTERNALIZED_VALIDATION_WARNINGS = "biz.c24.io.api.data.SuppressExternalizedValidationWarnings";

   /**
     * Property for suppressing the database key validation.
     */
   public static final String SYSTEM_PROPERTY_SUPPRESS_DATABASE_KEY_VALIDATION = "biz.c24.io.api.data.SuppressDatabaseKeyValidation";
   
   /**
    * Property controlling whether a time zone is present in ISO 8601 date/time values.
    */
   public static final String SYSTEM_PROPERTY_ISO8601_TIME_ZONE_PRESENT = "biz.c24.io.api.data.ISO8601TimeZonePresent"; 
   
   /**
    * Property controlling the representation of a zero time zone offset in ISO 8601 values.
   */
   public static final String SYSTEM_PROPERTY_ISO8601_TIME_ZONE_ZERO = "biz.c24.io.api.data.ISO8601TimeZoneZero";
   
   /**
    * Property controlling whether the ISO 8601 time zone offset is colon separated.
   */
   public static final String SYSTEM_PROPERTY_ISO8601_TIME_ZONE_COLON = "biz.c24.io.api.data.ISO8601TimeZoneColon";
   
   /**
    * Property controlling whether generic date time zones are written in ISO 8601 form.
    */
   public static final String SYSTEM_PROPERTY_GENERICDATE_TIME_ZONE_AS_ISO8601 = "biz.c24.io.api.data.GenericDateTimeZoneAsISO8601";

   /**
	* Property naming the SWIFT directory file.
    */
   public static final String SYSTEM_PROPERTY_SWIFT_DIRECTORY_FILE = "biz.c24.io.api.data.swift.DirectoryFile";

   /**
    * Property naming the XPath implementation to use.
    */
    public static final String SYSTEM_PROPERTY_XPATH_IMPLEMENTATION = "biz.c24.io.api.data.XPathImplementation";

   /**
    * Property that lets validation pass when the validation resource cannot be found.
    */
    public static final String SYSTEM_PROPERTY_PASS_VALIDATION_WITHOUT_RESOURCE = "biz.c24.io.api.data.PassValidationWithoutResource";

    public static final String XML_SCHEMA_INSTANCE_URI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String KEY_NO_NAMESPACE_SCHEMA_LOCATION = "noNamespaceSchemaLocation";
    public static final String KEY_SCHEMA_LOCATION = "schemaLocation";
    public static final String KEY_DOCTYPE_NAME = "DOCTYPE.name";
    public static final String KEY_DOCTYPE_PUBLICID = "DOCTYPE.publicId";
    public static final String KEY_DOCTYPE_SYSTEMID = "DOCTYPE.systemId";
    public static final String KEY_CDATA = "CDATA";
    public static final String KEY_ENCODING = "ENCODING";
    public static final String KEY_NO_DEFAULT_NAMESPACE_MAPPING = "NO_DEFAULT_NAMESPACE_MAPPING";

    public static final String CDATA_START = "<![CDATA[";
    public static final String CDATA_END = "]]>";

    public static final Logger DEFAULT_LOG = Logger.getLogger("biz.c24.io.api.DEFAULT_LOG");

    
   protected Utils() {}

   private static boolean isRequiredLicenseSet() {
	   return equals(
			   IO.getInstance().getVersion(),
			   System.getProperty("biz.c24.io.api.certified", ""));
   }
   
   /**
    * Checks with the license manager to verify that we have a valid license.
    */
   public static final void checkLicense() {
   	if (licenseTimeoutOccured) {
   		throw new LicenseTimedOutException("C24 Integration Objects: license timed out, please contact "+getSalesEmailAddress(null)+" to request an unrestricted license key that can be used in commerical contexts");
   	}
	if (licenseChecked) {
	    return;
	}

	licenseChecked = true;
	
	printLicense();
   }
   
   /**
    * Checks with the license manager to verify that we have a valid license. Version for the UI
    * that prints the license details to System.out.
    */
   public static final void checkUILicense() {
   	if (licenseTimeoutOccured) {
   		throw new LicenseTimedOutException("C24 Integration Objects: license timed out, please contact "+getSalesEmailAddress(null)+" to request an unrestricted license key that can be used in commerical contexts");
   	}
	if (licenseChecked) {
	    return;
	}

	licenseChecked = true;
	
	printLicense(System.out, Utils.openEditionWarning("C24 Integration Objects API"));
   }

   /**
    * Prints the C24 Integration Objects API logo with license details.
    */
   public static final void printLicense() {
        printLicense(System.out, Utils.openEditionWarning("C24 Integration Objects API"));
    }

	/**
     * Prints the C24 Integration Objects API logo with license details.
     *
     * @param ps Where to send the output.
     * @param warning attach this warning if in open edition mode.
     */
	public static final void printLicense(PrintStream ps, String warning) {
		ps.println("****************************************************");
		ps.println("* C24 Integration Objects API version "+(IO.getBuildVersion() == null ? "(unknown)" : IO.getBuildVersion().toString()));
        if (licenseExpiredException != null && licenseExpiredException.isEvaluation() || 
            (licenseExpiredException == null && (license == null || license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN || !license.isRuntime()))) {
        	ps.println("* Open Edition");

    		for (String line : split(warning, "\r\n")) {
    			ps.println("* "+line);
    		}
		} else if (licenseExpiredException != null) {
			int daysPast = licenseExpiredException.daysSinceExpiry(30);
			ps.println("* Professional Edition - EXPIRED");
			ps.println("* Your license expired "+daysPast+" day"+(daysPast==1?"":"s")+" ago - this software");
			ps.println("* is now unsupported.");

			if (!licenseTimeoutRequired) {
	    	    ps.println("* In "+(30-daysPast)+" days time this software will begin to");
	    	    ps.println("* timeout after 30 minutes of operation.");
	    	    ps.println("* Please contact "+getSalesEmailAddress(license)+" to request a new license.");
			}
		} else {
			String desc = license.getLicenseeDescription();
			desc = replaceAll(desc, "[\\r\\n]+", System.getProperty("line.separator")+"* ");
	    	ps.println("* Professional Edition"+(license.isEvaluation() ? " - EVALUATION" : ""));
			ps.println("* Licensed to:");
            ps.println("* "+license.getLicensee());
            ps.println("* "+desc);
            
			if (!empty(desc)) {
				ps.println("*");
			}

			int daysLeft = license.daysUntilExpiry(30);
			if (daysLeft == -1) {
				ps.println("* License expires "+license.getExpiryDateStr());
			} else {
				ps.println("* Your license will expire in "+daysLeft+" day"+(daysLeft == 1?"":"s")+"");

				if (!licenseTimeoutRequired) {
	        	    ps.println("* at which point this software will be unsupported");
	        	    ps.println("* and will timeout after 30 minutes of operation");
				}
				
				if (!license.isEvaluation()) {
					ps.println("* Please contact "+getSalesEmailAddress(license)+" to request a new license");
				}
			}
		}

		if (licenseTimeoutRequired) {
			ps.println("*");
			ps.println("* Any evaluation licences for licensed message formats will timeout after 30 minutes");
		}
		
		if (license == null || !license.getProductLicense(IO.PRODUCT).isOEM()) {
	        ps.println("*");
	        ps.println("* Please contact Example Technologies for help or more information:");
	        ps.println("* Web:   " + getSupportURL(license));
	        ps.println("* Email: " + getSupportEmailAddress(license));
			ps.println("* Phone: "+ getSupportTelephoneNumber(license).replaceAll("\r\n", "\r\n*        "));
		}
	
		ps.println("****************************************************");
	}

   /**
    * Specifies a file to load a license from. If this fails the
    * method returns false and the default open-edition is used,
    * otherwise it returns true.
    *
	* @param licenseFile A File containing the licence to use.
	*
	* @return Whether load was successful.
	*/
	public static final boolean verifyUILicense(File licenseFile) {
		if (licenseFile == null) {
	        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) {
	            DEFAULT_LOG.error("Error loading license: null license file specified");
			}

			System.err.println("Error loading license: null license file specified");
			
			licenseTimeoutRequired = !isRequiredLicenseSet();
	        checkUILicense();
			
			return false;
		}

		try {
			verifyLicense(License.load(licenseFile));
			
			return true;
		} catch (LicenseExpiredException lee) {
			if (!lee.isEvaluation() && lee.getExpiryMillis() > System.currentTimeMillis()-(30L*24*60*60*1000)) {
				// A non-evaluation license that expired within the last 30 days is still accepted
				licenseExpiredException = lee;
				licenseTimeoutRequired = false;
				
				checkUILicense();
				
				return true;
			}
			
	        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) {
	            DEFAULT_LOG.error("Error loading license: "+lee.getMessage(), lee);
	        }

	        System.err.println("Error loading license: "+lee.getMessage());
	        
	        checkUILicense();
			
			return false;			
		} catch (LicenseException le) {
	        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) {
	            DEFAULT_LOG.error("Error loading license: "+le.getMessage(), le);
	        }
	
	        System.err.println("Error loading license: "+le.getMessage());
	        
			licenseTimeoutRequired = !isRequiredLicenseSet();
	        checkUILicense();
			
			return false;
		}
	}

	/**
	 * Specifies a file to load a license from. If this fails the
	 * method returns false and the default open-edition is used,
	 * otherwise it returns true.
	 *
	 * @param licenseFile A File containing the licence to use.
	 *
	 * @return Whether load was successful.
	 */
	public static final boolean verifyLicense(File licenseFile) {
		if (licenseFile == null) {
	        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) {
	            DEFAULT_LOG.error("Error loading license: null license file specified");
			}

			System.err.println("Error loading license: null license file specified");
			
			licenseTimeoutRequired = !isRequiredLicenseSet();
	        checkLicense();
			
			return false;
		}

		try {
			verifyLicense(License.load(licenseFile));
			return true;
		}
		catch (LicenseExpiredException lee) {
			if (!lee.isEvaluation() && lee.getExpiryMillis() > System.currentTimeMillis()-(30L*24*60*60*1000)) {
				// A non-evaluation license that expired within the last 30 days is still accepted
				licenseExpiredException = lee;
				licenseTimeoutRequired = false;
				
				checkLicense();
				
				return true;
			}
			
	        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) {
	            DEFAULT_LOG.error("Error loading license: "+lee.getMessage(), lee);
	        }

	        System.err.println("Error loading license: "+lee.getMessage());
	        
	        checkLicense();
			
			return false;			
		}
		catch (LicenseException le) {
	        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) {
	            DEFAULT_LOG.error("Error loading license: "+le.getMessage(), le);
	        }
	
	        System.err.println("Error loading license: "+le.getMessage());
	        
			licenseTimeoutRequired = !isRequiredLicenseSet();
	        checkLicense();
			
			return false;
		}
	}

   /**
    * Specifies a stream to load a license from. If this fails the
    * method returns false and the default open-edition is used,
    * otherwise it returns true.
    *
	 * @param stream An InputStream to load the license from.
	 *
	 * @return Whether load was successful.
	 */
	public static final boolean verifyLicense(InputStream stream) {
		if (stream == null) {
	        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) {
	            DEFAULT_LOG.error("Error loading license: null stream specified");
			}

			System.err.println("Error loading license: null stream specified");
			
			if (isRequiredLicenseSet()) {
				licenseTimeoutRequired = false;
			}
			else {
				licenseTimeoutRequired = true;
			}
	        checkLicense();
			
			return false;
		}

		try {
			verifyLicense(License.load(stream));
			return true;
		}
		catch (LicenseExpiredException lee) {
			if (!lee.isEvaluation() && lee.getExpiryMillis() > System.currentTimeMillis()-(30L*24*60*60*1000)) {
				// A non-evaluation license that expired within the last 30 days is still accepted
				licenseExpiredException = lee;
				licenseTimeoutRequired = false;
				
				checkLicense();
				
				return true;
			}
			
	        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) {
	            DEFAULT_LOG.error("Error loading license: "+lee.getMessage(), lee);
	        }

	        System.err.println("Error loading license: "+lee.getMessage());
	        
	        checkLicense();
			
			return false;			
		}
		catch (LicenseException le) {
	        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) {
	            DEFAULT_LOG.error("Error loading license: "+le.getMessage(), le);
	        }
	
	        System.err.println("Error loading license: "+le.getMessage());
	        
			if (isRequiredLicenseSet()) {
				licenseTimeoutRequired = false;
			}
			else {
				licenseTimeoutRequired = true;
			}
	        checkLicense();
			
			return false;
		}
	}

   /**
    * Specifies a license to load. A license timeout will be set
    * depending on whether it is the Open or Professional edition,
    * or whether a previous verify has failed.
    *
    * @param license A License to load.
    */
    public static final void verifyLicense(License license) {
    	Utils.license = license;

    	if (isRequiredLicenseSet()) {
    		licenseTimeoutRequired = false;
    	}
    	else if (licenseExpiredException != null) {
    		licenseTimeoutRequired = false;    	
    	}
    	else if (license != null && license.getProductLicense(IO.PRODUCT).getEdition() != EditionType.OPEN) {
    		licenseTimeoutRequired = false;
    	}
    	else {
    		licenseTimeoutRequired = true;
    	}
    	
        checkLicense();
    }
    
   /**
    * Utility method to remove namespace defintions
    * 
	* @param obj the object to remove the mapping from
	* @param uri the uri to remove
	* @param prefix the prefix to remove
	*/
	public static void removeNamespaceMapping(ComplexDataObject obj, String uri, String prefix) {
		int count = obj.getNamespaceMappingCount();
		
		for (int i = 0; i < count; i += 1){
			NamespaceMapping nm = obj.getNamespaceMapping(i);
			if (nm.getUri().equals(uri) && nm.getPrefix().equals(prefix)){
				obj.removeNamespaceMapping(nm);
				i -= 1;
				count -= 1;
			}
		}
	}
	
   /**
    * Utility method to aid with the discovery of a namespace uri for a given prefix
    * 
	* @param obj the object to use
	* @param prefix the prefix for which a uri is being searched for
	* @return the URI associated with the prefix
	*/
	public static String getURIForPrefix(ComplexDataObject obj, String prefix){
		int count = obj.getNamespaceMappingCount();	
		
		for (int i = 0; i < count; ++i) {
			NamespaceMapping nm = obj.getNamespaceMapping(i);
			
			if (equals(nm.getPrefix(), (prefix))){
				return nm.getUri();
			}
		}

		if (obj.getParent() != null) {
			return getURIForPrefix(obj.getParent(), prefix);
		}else{
			return null;
		}
	}
	
   /**
    * Utility method to return the enclosing model going up the chain
    * if nesessary until the correct data model is discovered.
    * 
	* @param obj the object to check
	* @param uri the namespace uri to lookup
    * 
	* @return The model associated with this URI
    */
	public static DataModel getModelForURI(ComplexDataObject obj, String uri) {
		DataModel dataModel = obj.getDefiningElementDecl().getModel();
		
		if (equals(dataModel.getTargetNamespace(), uri)) {
			return dataModel;
		}

		if (obj.getParent() != null) {
			return getModelForURI(obj.getParent(), uri);
		}else{
			return null;
		}
	}
	
   /**
    * Utility method to derive the prefix that is to be used for 
    * outputting a given component of a given object.
    * 
	 * @param obj the object to analyse
	 * @param component the component analyse
	 * @param parent the parent of the component being analysed
	 * @param uri the namespace uri
    * @param notEmpty switch that forces a prefix out when set to true
	 * @param preserveNamespacePrefix switch indicating whether the output should be created
	 * in the prefix appearing in the input stream or the prefix defined in the schema
    * 
    * @return the correct prefix to use when rendering to XML
    */
	public static String getPrefix(
	   Object obj, 
	   DataComponent component,
	   ComplexDataObject parent,
	   String uri, 
	   boolean notEmpty,
	   boolean preserveNamespacePrefix) {
	      
		  if (component instanceof BuiltInAttribute) {
			  return "xml";
		  }

	      // Look for prefix mapping on obj
	      String prefix = null;

			if (component.getModel() != null && obj instanceof ComplexDataObject){
			
				ComplexDataObject cObj = (ComplexDataObject) obj;
				
				int count = cObj.getNamespaceMappingCount();
            
				for (int i = 0; (i < count) && (prefix == null || (notEmpty && prefix.length() == 0) || (!notEmpty && prefix.length() != 0)); i++) {
					NamespaceMapping nm = cObj.getNamespaceMapping(i);
					if (preserveNamespacePrefix) nm = cObj.getNamespaceMappingForUri(nm.getUri(),false);
					if (nm.getUri().equals (uri) ||
					    (uri == null && 
							nm.getUri().equals (component.getModel().getTargetNamespace()) &&
							(component.getRef() == null ||
							 component.getForm() == FormEnum.QUALIFIED))){
						prefix = nm.getPrefix();
					}
				}
			}
         
			// if component is global ref then check prefix mappings from parent 
			// before checking prefix mappings from parent data model
			if (prefix == null && parent != null){
				if (component.getRef() != null) {
					prefix = getPrefix(parent, component.getRef(), parent.getParent(), uri, notEmpty);
				} else if (component.getForm() == FormEnum.QUALIFIED){
					prefix = getPrefix(parent, component, parent.getParent(), uri, notEmpty);
				} else if (component.getModel() != parent.getModel()){
					if (component instanceof Attribute) {
						prefix = getPrefix(parent, component, parent.getParent(), uri == null ? component
						   .getModel().getTargetNamespace() : uri, notEmpty);
					} else if (component instanceof Element) {
						prefix = getPrefix(parent, component, parent.getParent(), uri == null ? component
						   .getModel().getTargetNamespace() : uri, notEmpty);
					}
				}
			}

		// Default to blank prefix
		if (prefix == null){
			prefix = "";
		}

		return prefix;
	}
   
   /**
    * Utility method to derive the prefix that is to be used for
    * outputting a given component of a given object (see the 
    * version taking six arguments that this method is overloading for more detail).
    * 
	 * @param obj the object to analyse
	 * @param component the component analyse
	 * @param parent the parent of the component being analysed
	 * @param uri the namespace uri
    * @param notEmpty switch that forces a prefix out when set to <code>true</code>
	 *
    * @return the correct prefix to use when rendering to XML
    */
	public static String getPrefix(Object obj, DataComponent component, ComplexDataObject parent, 
	   String uri, boolean notEmpty){
		   return getPrefix(obj, component, parent, uri, notEmpty, false);
	  }

   /**
    * Utility method to derive the prefix that is to be used for outputting
    * the <code>xsi</code> element.
    * 
	* @param object object being analysed
	* @return the required prefix
	*/
	public static String getXsiPrefix(ComplexDataObject object){
		String prefix = "";
		
		while (empty(prefix) && object != null){
			prefix = Utils.getPrefix(
			   object, 
			   object.getDefiningElementDecl(), 
			   object.getParent(),
			   XML_SCHEMA_INSTANCE_URI, 
			   true);
			
			object = object.getParent();
		}
		
		return prefix;
	}
	
   /**
    * Returns the name of the element under which the object is held in its parent.
    *
    * @param obj the object being analysed
    * 
    * @return the element name, or <code>null</code> if the object has no parent or is not found in it
    */
	public static String getParentChildElementName(ComplexDataObject obj) {
		ComplexDataObject parent = obj.getParent();
		
		if (null == parent) {
			return null;
		} else {
			int n = parent.getElementDeclCount();
			
			for (int i = 0; i < n; ++i) {
				Element e = parent.getElementDecl(i);
				int m = parent.getElementCount(e.getName());
				for (int j = 0; j < m; ++j) {
					if (parent.getElement(e.getName(), j) == obj) {
						return e.getName();
					}
				}
			}
			
			return null;
		}
	}
    
   /**
    * Returns an XPath expression to navigate to a particular ComplexDataObject. An individual component is 
    * represented by it's name and is prefixed by a '/'. eg <code>/foo/bar</code>.
    * 
	* @param obj DataObject to analyse
    * @param ignoreDocumentNode require /{DocumentRootChild} rather than /{DocumentRoot}/{DocumentChild}
	* 
	* @return The XPath as a String
	*/
	public static String xpath(ComplexDataObject obj, boolean ignoreDocumentNode) {
        return xpath(obj, ignoreDocumentNode, getParentChildElementName(obj));
    }

   /**
    * Returns an XPath expression to navigate to a particular ComplexDataObject. An individual component is 
    * represented by it's name and is prefixed by a '/'. eg <code>/foo/bar</code>.
    * 
    * @param   object DataObject to analyse
    * @param   ignoreDocumentNode require /{DocumentRootChild} rather than /{DocumentRoot}/{DocumentChild}
    * @param   elementName the name under which the object is held in its parent, null if it isn't a child of the parent
    * 	
    * @return  The XPath as a String
    */
    public static String xpath(ComplexDataObject object, boolean ignoreDocumentNode, String elementName) {
        ComplexDataObject parent = object.getParent();
        StringBuffer result = new StringBuffer();
        
        if (null != parent) {
            result.append(xpath(parent, ignoreDocumentNode, getParentChildElementName(parent)));
        }
        
        DataComponent element = object.getDefiningDecl();
        
        if (!(object instanceof DocumentRoot) && (!ignoreDocumentNode || !(object.isRoot() || (parent instanceof DocumentRoot))) && 
            (null != element) && !element.isGroup()) {
    	    result.append('/');
            result.append(object.getName());
                            
            if (null != parent && (null != elementName) && (parent.getElementCount(elementName) > 1)) {
                result.append("[").append(parent.getElementIndex(elementName, object) + 1).append("]");
            }
        }
        return result.toString();
    }
    
    /**
     * Returns an XPath expression to navigate to a particular ComplexDataObject. An individual component is
     * represented by it's name and is prefixed by a '/'. eg <code>/foo/bar</code>.
     *
	 * @param obj the object being analysed
	 * 
	 * @return the xpath that can be used to access the given object
	 */
	public static String xpath(ComplexDataObject obj){
		return xpath(obj,true);
	}
	
   /**
    * Establishes if the <code>parent</code> is a direct or implicit ancestor of the <code>decendant</code>.
    * 
    * @param parent Intended ancestor to check
    * @param decendant Intended descendant to check
    * 
    * @return <code>true</code> if the object is a descendant of its parent, <code>false</code> if not
    *
    */
	public static boolean isAncestor(ComplexDataObject parent, ComplexDataObject decendant){
		if (decendant.getParent() == null){
			return false;
			}
		if (decendant.getParent() == parent){
			return true;
			}
		return isAncestor(parent, decendant.getParent());
		}

   /**
    * Returns an array of all the implict and direct parents of a given object,
    * ordered from the nearest parent up to the root of the document.
    * 
	* @param obj the object being analysed
    * 
	* @return an array of ComplexDataObjects representing the ancestors
	*/
    public static ComplexDataObject[] ancestorArray(ComplexDataObject obj) {
        List l = new ArrayList();
        for (ComplexDataObject c = obj.getParent(); c != null; c = c.getParent()) {
            l.add(c);
        }
        return (ComplexDataObject[])
                (ComplexDataObject[]) l.toArray(new ComplexDataObject[l.size()]);
    }

   /**
    * Returns a reversed array of all the implict and direct parents of a given object
	 * ordered from the top of the document structure to the nearest parent.
	 * 
	 * For example for the object at:
	 * <p>
	 * <code>/root/c1/c2/c3</code>
	 * <p>
	 * this method would return an array like:
	 *
	 * <pre>
	*  /root
	*  /root/c1
	*  /root/c1/c2
	 * </pre>
    * 
	* @param obj the object being analysed
	* 
	* @return an array (ordered from the top of the structure to the nearest parent) containing the ancestors of this object.
	*/
	public static ComplexDataObject[] ancestorArrayReversed(ComplexDataObject obj){
		List l = new ArrayList();
		for (ComplexDataObject c = obj.getParent(); c != null; c = c.getParent()) {
			l.add(c);
		}
		Collections.reverse(l);
		return (ComplexDataObject[])
                (ComplexDataObject[]) l.toArray(new ComplexDataObject[l.size()]);
    }

   /**
    * Determine the depth of a given {@link biz.c24.io.api.data.ComplexDataObject} in
    * its tree structure. The root of the document is defined to be at level 0.
    * 
    * @param obj DataObject to evaluate.
    * @return Depth in the tree. 
    */
    public static int depth(ComplexDataObject obj) {
        if (obj.isRoot()) {
            return 0;
        }
        return depth(obj.getParent()) + 1;
    }

   /**
    * Returns an Iterator over all of an object's implicit and direct parents,
    * from the nearest parent up to the document root. The iterator may only be used once.
    * 
    * @param obj ComplexDataObject to iterate over 
    * @return Iterator over IOContexts modelling the parents of this object 
    */
    public static Iterator parentIterator(ComplexDataObject obj) {
        return new ParentIterator(obj);
    }

   /**
    * Returns an Iterator over all of an object's elements. This includes elements held in 
    * groups. The iterator may only be used once.
    * 
    * @param obj ComplexDataObject to iterate over 
    * @return Iterator over IOContexts modelling the elements 
    */
    public static Iterator elementIterator(ComplexDataObject obj) {
        return new ElementIterator(obj);
    }

   /**
    * Returns an Iterator over all of an object's attributes. The iterator may only be used once.
    * The order that the attributes will be iterated over will follow the getAttrDeclCount/getAttrDecl
    * functions on ComplexDataObject.
    * 
    * @param obj ComplexDataObject to iterate over 
    * @return Iterator over IOContexts modelling the attributes 
    */
    public static Iterator attrIterator(ComplexDataObject obj) {
        return new AttributeIterator(obj);
    }

   /**
	 * This will create an enumeration using the three XPath statements. The first XPath statement is mandatory
    * when using this method. Note that this method will internally link to the
    * {@link biz.c24.io.api.EnumerationUtils#createEnumeration} public static method reflectively.
    *
    * @param object ComplexDataObject to be evaluated against
    * @param valuesXPath XPath statement (can not be null)
    * @param namesXPath xPath statement (can be null)
    * @param descriptionsXPath XPath statement (can be null)
    * @return the created Enumeration
	* @throws IOXPathException If the statement can't be executed - more details in the exception.
	*/
   public static Enumeration createEnumeration(
      ComplexDataObject object, 
      XPathStatement valuesXPath, 
      XPathStatement namesXPath, 
      XPathStatement descriptionsXPath) throws IOXPathException {
   	
      	Enumeration enumeration = null;
      
		try {
			Class enumerationUtils = Class.forName("biz.c24.io.api.EnumerationUtils");
			Method createEnumMenthod = enumerationUtils.getMethod(
			   "createEnumeration", 
			   new Class[]{ComplexDataObject.class, XPathStatement.class, XPathStatement.class, 
				XPathStatement.class});

			enumeration = (Enumeration)createEnumMenthod.invoke(
				enumerationUtils, 
				new Object[]{object, valuesXPath, namesXPath, descriptionsXPath});
      
			return enumeration;
      
		} catch (Exception e) {
			throw new IOXPathException(e.getMessage(), e);
		}
   }
   
   /**
    * This will create an enumeration using the three XPath statements. The first XPath statement is mandatory
    * when using this method. Note that this method will internally link to the
    * {@link biz.c24.io.api.EnumerationUtils#createEnumeration} public static method reflectively.
    *
    * @param object ComplexDataObject to be evaluated against
    * @param valuesXPath xPath statememt (can not be null)
    * @param namesXPath xPath statememt (can be null)
    * @param descriptionsXPath xPath statememt (can be null)
    * @param trimValues whether text nodes should be trimmed for spurious whitespace
    * @return the created Enumeration
	* @throws IOXPathException If the statement can't be executed - more details in the exception.
    */
    public static Enumeration createEnumeration(
       ComplexDataObject object, 
       XPathStatement valuesXPath, 
       XPathStatement namesXPath, 
       XPathStatement descriptionsXPath, boolean trimValues) throws IOXPathException {
      
    	Enumeration enumeration = null;
    
    	try {
    		Class enumerationUtils = Class.forName("biz.c24.io.api.EnumerationUtils");
    		Method createEnumMenthod = enumerationUtils.getMethod(
    		   "createEnumeration", 
    		   new Class[]{ComplexDataObject.class, XPathStatement.class, XPathStatement.class, 
    			XPathStatement.class, Boolean.TYPE });
    
    		enumeration = (Enumeration)createEnumMenthod.invoke(
    		   enumerationUtils, 
    		   new Object[]{object, valuesXPath, namesXPath, descriptionsXPath , Boolean.valueOf(trimValues)});
    
    		return enumeration;
    
    	}
    	catch (Exception e) {
    		throw new IOXPathException(e.getMessage(), e);
    	}
    }
   
   /**
	* Creates an Enumeration model object from a normal java array. Note that this method will
	* forward its call to the same static method in 
	* {@link biz.c24.io.api.EnumerationUtils#createEnumeration} (using reflection) .
	*
	* @param values String array to use as values
	* @param names String array to use as names
	* @param descriptions String array to use as descriptions
	* 
	* @return the resulting Enumeration (may be null)  
	*/
	public static Enumeration createEnumeration(String[] values, String[] names, String[] descriptions){
		
		Enumeration enumeration = null;
		
		try {
			Class enumerationUtils = Class.forName("biz.c24.io.api.EnumerationUtils");
			Method createEnumMenthod = enumerationUtils.getMethod(
			   "createEnumeration", 
			   new Class[]{String[].class, String[].class, String[].class});

			enumeration = (Enumeration)createEnumMenthod.invoke(
			   enumerationUtils, 
			   new Object[]{values, names, descriptions});		
		} catch (Exception e) {
			// Print the problem and return the null object.
			e.printStackTrace();
		}
		
		return enumeration;
	}

   /**
    * Checks whether a String begins with the given character.
    * 
    * @param path String to evaluate
    * @param ch prefix to evaluate
    * 
    * @return <code>true</code> if the path begins with the supplied character, <code>false</code> if not
    */
	public static boolean startsWith(String path, char ch) {
		return path.length() > 0 && path.charAt(0) == ch;
	}

   /**
    * Checks whether a String ends with the given character.
    * 
    * @param path String to evaluate
    * @param ch suffix to evluate
    * 
    * @return <code>true</code> if the path ends with the supplied character, <code>false</code> if not
    */
	public static boolean endsWith(String path, char ch) {
		int len = path.length();
		return len > 0 && path.charAt(len - 1) == ch;
	}
	
   /**
    * Proxy method for <code>java.math.BigDecimal</code>'s <code>divide</code> method,
    * invoked reflectively.
    *
    * @param bigDecimal1 Calling <code>BigDecimal</code>
    * @param bigDecimal2 <code>BigDecimal</code> to divide by
    * 
    * @return the result of the dividing the two <code>BigDecimal</code>s passed
    */
    public static BigDecimal divide(BigDecimal bigDecimal1, BigDecimal bigDecimal2) {
        try {
            if (bigDecimalDivideMethod == null) {
                bigDecimalDivideMethod
                        = BigDecimal.class.getMethod("divide", BigDecimal.class);
            }
            return (BigDecimal) bigDecimalDivideMethod.invoke(bigDecimal1, bigDecimal2);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    private static Method bigDecimalDivideMethod;
   
    /**
	 * Proxy method for <code>java.math.BigDecimal</code>'s
	 * <code>divideAndRemainder</code> method, invoked reflectively.
	 * 
	 * @param bigDecimal1
	 *           Calling <code>BigDecimal</code>
	 * @param bigDecimal2
	 *           <code>BigDecimal</code> to divide by
	 * 
	 * @return the result of the method calls, which should be an array with two
	 *         elements.
	 */
	public static BigDecimal[] divideAndRemainder(BigDecimal bigDecimal1, BigDecimal bigDecimal2) {
		try {
			if(bigDecimalDivideAndRemainderMethod == null){
				bigDecimalDivideAndRemainderMethod 
					= BigDecimal.class.getMethod("divideAndRemainder", new Class[] { BigDecimal.class });
			}
			return (BigDecimal[])bigDecimalDivideAndRemainderMethod.invoke(bigDecimal1, bigDecimal2);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	private static Method bigDecimalDivideAndRemainderMethod;

   /**
    * Proxy method for <code>java.math.BigInteger</code>'s <code>pow</code> method,
    * invoked reflectively.
    *
    * @param bigInteger the <code>BigInteger</code> to call the method on
    * @param exponent The exponent as an <code>int</code>
    * 
    * @return the result of the call
    */
	public static BigInteger pow(BigInteger bigInteger, int exponent) {
   	try {
			if (bigIntegerPowMethod == null) {
				bigIntegerPowMethod = BigInteger.class.getMethod("pow", new Class[] { int.class } );
			}
			return (BigInteger)bigIntegerPowMethod.invoke(bigInteger, new Object[] { new Integer(exponent) });
   	}
   	catch (Exception e) {
   		throw new RuntimeException(e);
   	}
	}
	private static Method bigIntegerPowMethod;
   
   /**
    * Proxy method for <code>java.math.BigDecimal</code>'s <code>pow</code> method,
    * invoked reflectively.
    *
    * @param bigDecimal the <code>BigDecimal</code> to call the method on
    * @param exponent The exponent as an <code>int</code>
    * 
    * @return the result of the call
    */
	public static BigDecimal pow(BigDecimal bigDecimal, int exponent) {
   	try {
			if (bigDecimalPowMethod == null) {
				bigDecimalPowMethod = BigDecimal.class.getMethod("pow", new Class[] { int.class } );
			}
			return (BigDecimal)bigDecimalPowMethod.invoke(bigDecimal, new Object[] { new Integer(exponent) });
   	}
   	catch (Exception e) {
   		throw new RuntimeException(e);
   	}
	}
	private static Method bigDecimalPowMethod;

    /**
	 * Utility method to calculate hash codes easily for objects that may be null.
	 * Will return a zero (0) if the object is null.
	 * 
	 * @param obj Object to evaluate
	 * 
	 * @return a hashcode value for the object revceived
	 */
	public static int hashCode(Object obj) {
		return (obj == null) ? 0 : obj.hashCode();
	}
   
   /**
    * Compute padding require for a particular byte alignment value 
    * 
    * @param bytes value to align
    * @param byteAlignment alignment enumeration value
    * 
    * @return alignment padding i.e. the increment required to get to the normalise byte boundary
    */
	public static int computeByteAlignment(int bytes, ByteAlignmentEnum byteAlignment){
		int value = 0;
		if(byteAlignment.equals(ByteAlignmentEnum.TWO_BYTES)){
			value = ((bytes % 2) == 0) ? 0 : (2 - (bytes % 2));
		}else if(byteAlignment.equals(ByteAlignmentEnum.FOUR_BYTES)){
			value = ((bytes % 4) == 0) ? 0 : (4 - (bytes % 4));
		}else if(byteAlignment.equals(ByteAlignmentEnum.EIGTH_BYTES)){
			value = ((bytes % 8) == 0) ? 0 : (8 - (bytes % 8));
		}
		//Else there is no alignment.
		return value;
	}
	
	/**
	 * Compute padding require for a particular byte alignment value - a value of 2, 4 or 8.
	 * 
	 * @param bytes value to align
	 * @param byteAlignment alignment value
	 * 
	 * @return alignment padding i.e. the increment required to get to the normalise byte boundary
	 */
	public static int computeByteAlignment(int bytes, int byteAlignment){
		int value = 0;
		if(byteAlignment == 2){
			value = ((bytes % 2) == 0) ? 0 : (2 - (bytes % 2));
		}else if(byteAlignment == 4){
			value = ((bytes % 4) == 0) ? 0 : (4 - (bytes % 4));
		}else if(byteAlignment == 8){
			value = ((bytes % 8) == 0) ? 0 : (8 - (bytes % 8));
		}
		//Else there is no alignment.
		return value;
	}

	/**
	 * Base Iterator over IOContexts, shared by the element, attribute
	 * and parent iterators.
	 */
    abstract static class ObjectIterator implements Iterator {
        ComplexDataObject parent;
        int lastInstanceID = -1;
        int lastCompID;

        public ObjectIterator(ComplexDataObject parent) {
            this.parent = parent;
            context.setParent(parent);
            findNextObject();
        }

        public boolean hasNext() {
            return context.getInstance() != null;
        }

        public Object next() {
            if (context.getInstance() == null) {
                throw new NoSuchElementException();
            }
            IOContext ret = new IOContext(context.getParent(),
                    context.getInstance(), context.getComponent());
            findNextObject();
            return ret;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        abstract void findNextObject();

        IOContext context = new IOContext();
    }

	/**
	 * IOContext iterator that finds an object's parents working back
	 * to the document root.
	 */
    static class ParentIterator extends ObjectIterator {
        public ParentIterator(ComplexDataObject parent) {
            super(parent);
        }

        void findNextObject() {
            if (context.getParent() != null) {
                context.setComponent(context.getParent().getDefiningElementDecl());
                context.setInstance(context.getParent());
                context.setParent(context.getParent().getParent());
            } else {
                context.setComponent(null);
                context.setInstance(null);
                context.setParent(null);
            }
        }
    }

	/**
	 * IOContext iterator that iterates over an object's elements.
	 */
    static class ElementIterator extends ObjectIterator {
        private Iterator subIterator;
        private boolean sub; // is this in a sub element
        private int subInstanceID, subCompID;

        public ElementIterator(ComplexDataObject parent) {
            super(parent);
        }

        void findNextObject() {
            if (subIterator != null) {
                context = (IOContext) subIterator.next();
                if (!subIterator.hasNext()) {
                    subIterator = null;
                }
            } else {
                int instanceID = sub ? subInstanceID : lastInstanceID;
                int compID = sub ? subCompID : lastCompID;
                sub = false;
                subInstanceID = 0;
                subCompID = 0;
                context.setInstance(null);
                context.setComponent(null);
                while (context.getInstance() == null &&
                        compID < parent.getElementDeclCount()) {
                    instanceID++;
                    Element elementDecl = parent.getElementDecl(compID);
                    if (instanceID >= parent.getElementCount(elementDecl.getName())) {
                        compID++;
                        instanceID = -1;
                    } else {
                        Object obj = parent.getElement(elementDecl.getName(), instanceID);
                        if (elementDecl.isGroup()) {
                            subIterator = new ElementIterator((ComplexDataObject) obj);
                            if (!subIterator.hasNext()) {
                                subIterator = null;
                            } else {
                                sub = true;
                                subInstanceID = instanceID;
                                subCompID = compID;
                                findNextObject();
                            }
                        } else {
                            context.setInstance(obj);
                            context.setComponent(elementDecl);
                        }
                    }
                }
                lastInstanceID = instanceID;
                lastCompID = compID;
            }
        }
    }

	/**
	 * IOContext iterator that iterates over an object's attributes.
	 */
    static class AttributeIterator extends ObjectIterator {
        public AttributeIterator(ComplexDataObject start) {
            super(start);
        }

        void findNextObject() {
            ComplexDataObject contextParent = context.getParent();
            int attrID = context.getComponent() == null ? -1 :
                    contextParent.getAttrDeclIndex((Attribute) context.getComponent());
            context.setInstance(null);
            context.setComponent(null);
            int attrDeclCount = contextParent.getAttrDeclCount();

            while (context.getInstance() == null && attrID < attrDeclCount - 1) {
                attrID++;

                DataComponent attr = contextParent.getAttrDecl(attrID);

                if (!contextParent.isAttrPresent(attr.getName())) {
                    continue;
                }

                {
                    context.setInstance(contextParent.getAttr(attr.getName()));
                    context.setComponent(attr);
                }
            }
        }
    }

   /**
    * Works out if the given context represents an attribute rather than an element.
    * 
    * @param context Instance to evaluate
    * @return whether the context represents an attribute
    */
	public static boolean isAttribute(IOContext context) {
		Object obj = context.getInstance();

		if (obj instanceof ComplexDataObject) {
			if (((ComplexDataObject) obj).isRoot()) {
				return false;
			}
			return ((ComplexDataObject) obj).getParent().containsAttrDecl(
					((ComplexDataObject) obj).getName());
		} else {
			return context.getParent().containsAttrDecl(context.getComponent().getName());
		}
	}
   
   /**
    * Works out if the given object is held as an element of its parent, by checking
    * whether the parent declares an element named after the object's defining element
    * or any of its substitution groups.
    * 
    * @param obj  ComplexDataObject representing the context
    * @return Whether this object represents an element
    */
    public static boolean isElement(ComplexDataObject obj) {
        if (obj.isRoot()) {
            return false;
        }
        for (Element e = obj.getDefiningElementDecl(); e != null; e = e.getSubstitutionGroup()) {
            if (obj.getParent().containsElementDecl(e.getName())) {
                return true;
            }
        }
        return false;
    }
    
   /**
    * Traverses the supplied object, looking for ID nodes with the specified IDs.
    * Returns, for each ID, the object holding it. The search is depth-first.
    * 
    * @param context Context object to go through looking for nodes.
    * @param ids Ids to search for.
    * @return Objects representing the nodes that the IDs represent.
    */
	public static ComplexDataObject[] locateIdNodes(ComplexDataObject context, String[] ids) {
		return locateIdNodes(context, ids, null);
	}

   /**
    * Traverses the supplied object, looking for ID nodes with the specified IDs.
    * Returns, for each ID, the object holding it. The search is depth-first.
    * 
	* @param context Context object to go through looking for nodes.
    * @param ids Ids to search for.
    * @param returnClass the class of object to return, assumes ComplexDataObject by default.
	* @return Objects representing the nodes that the IDs represent.
	*/
	public static ComplexDataObject[] locateIdNodes(ComplexDataObject context, String[] ids, Class returnClass) {
		if(returnClass == null){
			returnClass = ComplexDataObject.class;
		}else if(returnClass.isArray()){
			returnClass = returnClass.getComponentType();
		}
		
		if (ids == null) {
			return (ComplexDataObject[])Array.newInstance(returnClass, 0);
		}

		ComplexDataObject[] out = (ComplexDataObject[])
		   Array.newInstance(returnClass, ids.length);

		for (int i = 0; i < ids.length; ++i) {
			out[i] = locateIdNode(context, ids[i], returnClass);
		}

		return out;
	}
	
   /**
    * Traverses the supplied object depth-first, looking for the ID node with the specified ID.
    * 
	* @param context Context object to go through looking for a node.
	* @param id ID to search for.
	*
	* @return Object representing the node that the ID represents.
	*/
	public static ComplexDataObject locateIdNode(ComplexDataObject context, String id) {
		return locateIdNode(context, id, null);
	}

   /**
    * Traverses the supplied object depth-first, looking for the ID node with the specified ID.
    * 
	* @param context Context object to go through looking for a node.
	* @param id ID to search for.
	* @param returnClass the class of object to return, assumes ComplexDataObject by default.
	* @return Object representing the node that the ID represents.
	*/
	public static ComplexDataObject locateIdNode(ComplexDataObject context, String id, Class returnClass) {
		if (id == null)	{
			return null;
		}
		if(returnClass == null){
			returnClass = ComplexDataObject.class;
		}
		
		int eDeclCount = context.getElementDeclCount();

		for (int i = 0; i < eDeclCount; ++i) {
			Element e = context.getElementDecl(i);
			int eCount = context.getElementCount(e.getName());
			if (eCount <= 0){
				continue;
			}

			DataType eType = e.getType();

			if (eType instanceof IDDataType || eType.isComplex()) {
				for (int j = 0; j < eCount; ++j) {
					Object eObj = context.getElement(e.getName(), j);

					if (eType instanceof IDDataType) {
						if (eObj.equals(id)) {
							if(returnClass.isInstance(context)){
								return context;
							}else{
								return null;
							}
						}
					} else if (eType instanceof ComplexDataType) {
						ComplexDataObject obj = locateIdNode((ComplexDataObject) eObj, id, returnClass);
						if (obj != null) {
							if(returnClass.isInstance(obj)){
								return obj;
							}else{
								return null;
							}
						}
					}
				}
			}
		}

		int aDeclCount = context.getAttrDeclCount();

		for (int i = 0; i < aDeclCount; ++i) {
			Attribute a = context.getAttrDecl(i);
			boolean aPresent = context.isAttrPresent(a.getName());

			if (aPresent) {
				DataType aType = a.getType();
				
				if (aType instanceof IDDataType) {
					if (context.getAttr(a.getName()).equals(id)) {
						if(returnClass.isInstance(context)){
							return context;
						}else{
							return null;
						}
					}
				}
			}
		}

		return null;
	}
   /**
    *	Format the simpleType of the data component
    *
    *	@param comp the datacomponent being formatted
    *	@param obj the object data content
    *
    *	@return the formatted string
    */
	public static String formatObjectContent(DataComponent comp, Object obj) {
        return formatObjectContent(comp, obj, true);
	}

   /**
    * Format the simpleType of the data component
    *
    * @param comp the datacomponent being formatted
    * @param obj the object data content
	* @param includeComplexTypeContent If true, content of complex data
	* types that have content-types will be returned as the formatted content.
    *
    * @return the formatted string
    */
   public static String formatObjectContent(
      DataComponent comp, 
      Object obj, 
      boolean includeComplexTypeContent) {
      
      DataType t = comp.getType();
		
		if (t instanceof ComplexDataType) {
			ComplexDataObject cdo = (ComplexDataObject) obj;

			if (includeComplexTypeContent && cdo.isContentAllowed()) {
				return cdo.getType().getContentType().formatObject(cdo.getContent());
			}
			else {
				try {
					StringWriter w = new StringWriter();

					TextualSink sink = new TextualSink(w);
					sink.writeObject(cdo);

					w.close();

					String str = w.getBuffer().toString();

					String[] initiator = t.getInitiator();

					if (initiator != null) {
						for (int i = 0; i < initiator.length; ++i) {
							if (str.startsWith(initiator[i])) {
								str = str.substring(initiator[i].length());
								break;
							}
						}
					}

					String[] terminator = t.getTerminator();

					if (terminator != null) {
						for (int i = 0; i < terminator.length; ++i) {
							if (str.endsWith(terminator[i])) {
								str = str.substring(0, str.length() - terminator[i].length());

								return str;
							}
						}
					}

					return str;
				}
				catch (IOException ioe) {
					throw new RuntimeException(ioe.getMessage());
				}
			}
		}
		else if (t instanceof SimpleDataType) {
			return ((SimpleDataType) t).formatObject(obj);
		}
		else {
			throw new RuntimeException("Unsupported data type: "+t);
		}
	}

    /**
	 * Return the size of data value in bytes. This includes the size of any
	 * elements within.
	 * 
	 * @param comp
	 *           the datacomponent being sized
	 * @param obj
	 *           the object data content
	 * 
	 * @return the size of the data object in bytes
	 */
	public static int getBinaryLength(DataComponent comp, Object obj) {
		DataType t = comp.getType();
		int size = 0;
		// if this is complex size any sub elements
		if (t instanceof ComplexDataType) {
			int eCount = ((ComplexDataObject) obj).getElementDeclCount();
			for (int j = 0; j < eCount; j++) {
				Element elem = ((ComplexDataObject) obj).getElementDecl(j);
				int eCountElem = ((ComplexDataObject) obj).getElementCount(elem.getName());
				for (int i = 0; i < eCountElem; i++) {
					Object eObj = ((ComplexDataObject) obj).getElement(elem.getName(), i);
					size += getBinaryLength(elem, eObj);
				}
			}
		}
		// handle 1,2,4 and 8 byte values
		else if (obj instanceof Byte || obj instanceof UnsignedByteDataType
				|| obj instanceof Unsigned1ByteWordDataType
				|| obj instanceof Signed1ByteWordDataType) {
			size = 1;
		} else if (obj instanceof Short || obj instanceof UnsignedShortDataType
				|| obj instanceof Unsigned2ByteWordDataType
				|| obj instanceof Signed2ByteWordDataType) {
			size = 2;
		} else if (obj instanceof Integer || obj instanceof Unsigned4ByteWordDataType
				|| obj instanceof UnsignedIntDataType
				|| obj instanceof Signed4ByteWordDataType) {
			size = 4;
		} else if (obj instanceof Long || obj instanceof Unsigned8ByteWordDataType
				|| obj instanceof Signed8ByteWordDataType) {
			size = 8;
		}
		// Handle arrays of byte - i.e. binary
		else if (obj instanceof byte[] || obj instanceof UnboundByteDataType
				|| obj instanceof HexBinaryDataType || obj instanceof Base64BinaryDataType) {
			size = ((byte[]) obj).length;
		}
		return size;
	}
   /**
    * Load a validator from the classpath. This method will try each of the classes named in
    * <code>classNames</code> in turn; the first one that can be instantiated and is an instance of
    * <code>clazz</code> is returned. If no valid class can be found, an instance of
    * {@link biz.c24.io.api.data.SimpleValidator} will be returned.
    *
    * @param classNames The names of the classes to load (from the Classpath)
    * @param classLoader The ClassLoader to use when loading the classes
    * @param clazz The class the validator must be an instance of
    * @return biz.c24.io.api.data.Validator the loaded <code>Validator</code>
    */
	public static Validator loadValidator(
		String[] classNames,
		ClassLoader classLoader,
		Class<?> clazz) {
		
		Validator instance = null;
		for (int i = 0; i < classNames.length && instance == null; i++) {
			try {
				Class<?> c = Class.forName(classNames[i], true, classLoader);
				instance = (Validator) c.newInstance();
				if (!clazz.isInstance(instance)) {
					instance = null;
				}
			} catch (Throwable t) {
			}
		}

		if (instance == null) {
			if (DEFAULT_LOG.isEnabledFor(Level.WARN)) {
				DEFAULT_LOG.warn(
					"Warning: No " + clazz.getName() + " could be loaded from " + Arrays.asList(classNames));
			}
			instance = SimpleValidator.getInstance();
		}

		return instance;
	}

	/**
	* Convenience method to create standard ur-type
    * @param name Name for type
    * @param model Model for type
    * @return  ComplexDataType representing the ur-type
    */
	public static ComplexDataType createURType(String name, DataModel model) {

		// define the universal complex type
		ComplexDataType t = new ComplexDataType();
		t.setName(name);
		t.setModel(model);
		t.setMixed(true);
		t.setUrType(true);

		// set up content and element and attribite decls
		t.setContentType((SimpleDataType) GenericStringDataType.getInstance());
		t.addElementDecl(new AnyElement(0, -1, model));
		t.addAttrDecl(new AnyAttribute(model));

		return t;
	}

   /**
    * Pads a string with given amount of padding string by adding pads repeatedly 
    * to the given justification
    * 
    * @param original String to pad
    * @param pad Padding to add
    * @param justification See {@link PadJustificationEnum}
    * @param amount Length to pad to, or a negative value to pad up to <code>size</code>
    * @param size Length to pad to when <code>amount</code> is negative
    * @return String padded
    */
   public static String pad(
      String original,
      String pad,
      PadJustificationEnum justification,
      int amount,
      int size) {
      
      if (empty(pad) || justification == null || amount == 0) {
         return original;
      }

      StringBuffer sb = new StringBuffer(original);

      if (amount > 0) {
         amount = amount - original.length();
      }

      for (int i = 0; (amount > 0 && i < amount) || (amount < 0 && sb.length() < size); ++i) {
         if (justification == PadJustificationEnum.LEFT) {
            sb.append(pad);
         }
         else if (justification == PadJustificationEnum.RIGHT) {
            sb.insert(0, pad);
         }
      }

      return sb.toString();
   }
   /**
    * Remove the padding from a string.
    *
    * @param original the string to remove the padding from
    * @param pad the string that was used for padding
    * @param justification the justification of the padding
    * @param amount the amount of padding to remove (or -1 to remove all padding)
    * @param minSize the minimum size to reduce the string to
    * @return the String stripped of padding
    */
	public static String unpad(
	   String original, 
	   String pad, 
	   PadJustificationEnum justification, 
	   int amount, 
	   int minSize) {
	   		   
		if (empty(pad) || justification == null) {
			return original;
		}
		
		int size = (amount == -1) ? original.length() - minSize : amount;
		
		for (int i = 0; i < size; i++) {
			if (justification == PadJustificationEnum.LEFT) {
				if (original.endsWith(pad)) {
					original = original.substring(0, original.length() - pad.length());
				}
				else {
					break;
				}
			}
		
			else if (justification == PadJustificationEnum.RIGHT) {
				if (original.startsWith(pad)) {
					original = original.substring(pad.length());
				}
				else {
					break;
				}
			}
		}
		
		return original;
	}
   /**
    * Applies the whitespace treatment: REPLACE turns tabs and line breaks into spaces,
    * COLLAPSE also removes leading/trailing whitespace and replaces intermediate
    * whitespace with a single space.
    * 
    * @param original the string to strip of whitespace
    * @param whitespace the whitespace treatment to use
    * @return the processed string
    */
	public static String whitespace(String original, WhiteSpaceEnum whitespace){
		// if original is not null and whitespace should be applied return processed value
		if (original != null){
			// replace only
			if (whitespace == WhiteSpaceEnum.REPLACE) {
				return original.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
			}
			
			// collapsed
			else if (whitespace == WhiteSpaceEnum.COLLAPSE) {
				int len = original.length();
			
				// Only create the buffer and collapse if something needs collapsing
				// i.e. non-empty strings that starts/ends with whitspace
				// OR that contain double whitespace or whitespace other than a space
				if (len > 0 && 
					(isWhiteSpace(original.charAt(0)) || 
					 isWhiteSpace(original.charAt(len - 1)) || 
					 hasDoubleWhiteSpace(original))) {
					char[] buf = new char[len];
				
					int count = 0;
					boolean nonWhiteSpaceDetected = false;
					boolean lastWasWhiteSpace = false;
				
					for (int i = 0; i < len; i++) {
						char ch = original.charAt(i);
						if (isWhiteSpace(ch)) {
							lastWasWhiteSpace = true;
						}
						else {
							if (nonWhiteSpaceDetected && lastWasWhiteSpace) {
								buf[count++] = ' ';
							}
							
							buf[count++] = ch;
					
							nonWhiteSpaceDetected = true;
							lastWasWhiteSpace = false;
						}
					}
		
					return new String(buf, 0, count);
				}
			}
		}
		
		return original;
	}

   /**
    * Checks to see if the content of the string contains double whitespace, or a tab or line break
    * 
    * @param str String to evaluate
    * @return <code>true</code> if two whitespace characters follow each other or one is not a space, <code>false</code> if not
    */
	private static boolean hasDoubleWhiteSpace(String str) {
		boolean lastWasWhiteSpace = false;
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			if (isWhiteSpace(ch)) {
				if (lastWasWhiteSpace || ch != ' ') {
					return true;
				}
				else {
					lastWasWhiteSpace = true;
				}
			}
			else {
				lastWasWhiteSpace = false;
			}
		}

		return false;
	}
	
   /**
    * Check if a given string contains any non-whitespace character.
    * 
    * @param str String to check
    * @return <code>false</code> if the <code>String</code> received was empty or only contained whitespace, <code>true</code> if not
    */
	public static boolean isNotEmptyContent(String str) {
        int len = str.length();
        for (int i = 0; i < len; ++i) {
            if (!isWhiteSpace(str.charAt(i))) {
            		return true;
            }
        }
        return false;
	}

   /**
    * Check if a given character is found in the whitespace character set of XML.
    * 
    * @param ch character to check
    * @return <code>true</code> if it matched one of the XML whitespace characters, <code>false</code> if not
    */
	private static boolean isWhiteSpace(char ch) {
		return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
	}
	
   /** 
    * Returns <code>true</code> if the given object contains a method with the given signature
    * 
    * @param c class that may have a method
    * @param name the name of the method to evaluate for
    * @param params the types of the parameters the method should take
    * 
    * @return <code>true</code> if the class contains the desired method, <code>false</code> if not
    */
	public static boolean isMethodPresent(Class c, String name, Class[] params) {
		try{
			c.getMethod(name, params);
			
			return true;
		}
		catch (NoSuchMethodException nsme){
			return false;
		}
	}
	
	   /**
	    * Utility that prevents code duplication when dealing with
	    * booleans
	    */
		public static Boolean valueOf(boolean b) {
			return b ? Boolean.TRUE : Boolean.FALSE;
		}
		
		/**
		 * Create a new RegExpEvaluator instance. This method will check for Java 1.4
		 * Pattern compatibility, and if available, will return a JavaPatternEvaluator
		 * in preference to the Jakarta OroMatcher.
	    * @param regex Regex to compile
		 * @return a RegExpEvaluator instance
		 * 
		 * @see JakartaOroEvaluator
		 * @see JavaPatternEvaluator
		 */
		public static RegExpEvaluator regex(String regex){
			if(isJavaVersionAtLeast(1.4f)){
				return new JavaPatternEvaluator(regex);
			}else{
				return new JakartaOroEvaluator(regex, 3);
			}
		}
		
		/**
		 * Invoke the new String method <code>matches</code> when run under Java 1.4,
		 * otherwise return {@link RegExpEvaluator#matches(String)} with the supplied
		 * regex.
	    * @param str String to check
	    * @param regex Regex to evaluate with
	    * @return whether the String name matches the regex
		 * @see java.util.regex.Pattern#matches(String, CharSequence)
		 */
		public static boolean matches(String str, String regex){
			if(isJavaVersionAtLeast(1.4f)){
				return str.matches(regex);
			}else{
				return regex(regex).matches(str);
			}
		}
		
		/**
		 * Perform a regex replace of all matches on the String supplied, using the <code>String.replaceAll</code>
		 * method when running under Java 1.4, otherwise using the {@link RegExpEvaluator#replace(String, String, boolean)}
		 * method.
		 * @param original String to perform a replacement on.
		 * @param regex Regex to replace.
		 * @param replacement Replacement String
		 * @return String with the replacements performed
		 */
		public static String replaceAll(String original, String regex, String replacement){
			if(isJavaVersionAtLeast(1.4f)){
				return original.replaceAll(regex, replacement);
			}else{
				return regex(regex).replace(original, replacement, false);
			}
		}
		
		/**
		 * Perform a regex replace of the first match on the String supplied, using the <code>String.replaceFirst</code>
		 * method when running under Java 1.4, otherwise using the {@link RegExpEvaluator#replace(String, String, boolean)}
		 * method.
		 * @param original String to perform a replacement on.
		 * @param regex Regex to replace.
		 * @param replacement Replacement String
		 * @return String with the replacement performed
		 */
		public static String replaceFirst(String original, String regex, String replacement){
			if(isJavaVersionAtLeast(1.4f)){
				return original.replaceFirst(regex, replacement);
			}else{
				return regex(regex).replace(original, replacement, true);
			}
		}
		
		/**
		 * Splits the String supplied using the delimiting regex supplied. The <code>String</code>
		 * method <code>split</code> is used under Java 1.4
		 * @param str String to split
		 * @param regex Regex to delimit with
		 * @return String array
		 */
		public static String[] split(String str, String regex){
			if(isJavaVersionAtLeast(1.4f)){
				return str.split(regex);
			}else{
				// If we are processing line breaks, trim leading and trailing ones
				if(regex.equals("\r\n") && str.startsWith("\r\n")){
					str = str.substring(2, str.length());
				}
				if(regex.equals("\r\n") && str.endsWith("\r\n")){
					str = str.substring(0, str.length()-2);
				}
				
				return regex(regex).split(str);
			}
		}
		
		/**
		 * Returns an empty iterator - useful for building inline code
		 */
		public static Iterator emptyIterator(){
			return EMPTY_ITERATOR;
		}
		
		private static final Iterator EMPTY_ITERATOR = new Iterator(){
			public boolean hasNext(){
				return false;
			}
			
			public Object next(){
				throw new NoSuchElementException();
			}
			
			public void remove(){
				throw new UnsupportedOperationException();
			}
		};

		/**
		 * Returns an iterator that returns the object supplied once;
		 * the <code>obj</code> parameter can be <code>null</code> and will
		 * be returned as normal.
		 * @param obj object to return
		 */
		public static Iterator singletonIterator(final Object obj){
			return new Iterator(){
				private boolean stop = false;
				
				public void remove(){
					throw new UnsupportedOperationException();
				}
				
				public boolean hasNext(){
					return !stop;
				}
				
				public Object next(){
					if(stop){
						throw new NoSuchElementException();
					}
					
					stop = true;
					return obj;
				}
			};
		}

		/**
		 * Returns whether the String supplied is null or empty.
		 * @param str String to check
		 * @return <code>true</code> if the <code>String</code> is <code>null</code> or empty, <code>false</code> if not
		 */
		public static boolean empty(String str) {
			return str == null || str.length() == 0;
		}

		/**
		 * Compare two objects for equality, and correctly handle the situation where
		 * either one or both of the arguments are null, or they are both arrays.
		 * In the case of arrays, the equals method is called recursively for each
		 * sub-element in the array; the two arrays must also be of the same length.
	    * @param obj1 First object for comparison
	    * @param obj2 Second object for comparison
		 * @return whether the two objects are equal
		 */
		public static boolean equals(Object obj1, Object obj2) {
			if (obj1 == null && obj2 == null) {
				return true;
			}
			
			if (obj1 != null && obj2 == null) {
				return false;
			}
			
			if (obj1 == null && obj2 != null) {
				return false;
			}

			if (obj1 == obj2) {
				return true;
			}
			
			if (obj1 instanceof Object[] && obj2 instanceof Object[]) {
				Object[] arr1 = (Object[]) obj1;
				Object[] arr2 = (Object[]) obj2;

				if (arr1.length != arr2.length) {
					return false;
				}

				for (int i = 0; i < arr1.length && i < arr2.length; ++i) {
					if (!equals(arr1[i], arr2[i])) {
						return false;
					}
				}
				
				return true;
			}
			
			return obj1.equals(obj2);
		}
		
		/**
		 * Returns the hash code for the supplied object. If the object is null,
		 * it will return 0 (zero), otherwise it will call
	    * {@link Object#hashCode}'s <code>hashCode</code> method and return that value.
	    * @param obj Object to get a hashcode for
		 * @return hashcode for the object sent to the method
		 */
		public static int objectHashCode(Object obj){
			if(obj == null){
				return 0;
			}else return obj.hashCode();
		}

		/**
		 * Get a byte representation of the supplied object. If the object has
		 * no value, it will return 0 (zero), otherwise it will cast the object to a
		 * byte value
	    * @param obj Object holding a byte
	    * @return byte value of the object
		 */
		public static byte byteValue(Object obj) {
			if (obj == null) {
				return 0;
			}
			return ((Byte)obj).byteValue();
		}

		/**
		 * Get a byte array representation of the supplied array or list object. If the
		 * object has no value, it will return null. If the object is an array, a cast
		 * will be performed, converting to a list if necessary, if the object is anything
		 * else a one-length array will be returned with the value at index 0.
	    * @param obj Object holding a byte array
		 * @return As above
		 * 
		 * @see #byteValue(Object)
		 */
		public static byte[] byteValueArray(Object obj){
			if(obj == null){
				return null;
			}else if(obj instanceof byte[]){
				return (byte[])obj;
			}else{
				if(obj instanceof Object[]){
					obj = Arrays.asList((Object[])obj);
				}

				if(obj instanceof List){
					List l = (List)obj;
					byte[] arr = new byte[l.size()];
					
					for(int i = 0; i < arr.length; ++i){
						arr[i] = byteValue(l.get(i));
					}
					
					return arr;
				}else{
					return new byte[]{ byteValue(obj) };
				}
			}
		}

		/**
		 * Get a short representation of the supplied object. If the object has
		 * no value, it will return 0 (zero); Byte, Integer and Long values are
		 * converted, otherwise it will cast the object to a short value
	    * @param obj Object holding a short
	    * @return short value of the object
		 */
		public static short shortValue(Object obj) {
			if (obj == null) {
				return 0;
			}
			
			// Cast intelligently
			if (obj instanceof Byte) {				
				return new Short(((Byte) obj).shortValue()).shortValue();
			}
			if (obj instanceof Integer) {
				return new Short(((Integer) obj).shortValue()).shortValue(); 
			}
			if (obj instanceof Long) {
				return new Short(((Long) obj).shortValue()).shortValue(); 
			}
			
			return ((Short)obj).shortValue();
		}

		/**
		 * Get a short array representation of the supplied array or list object. If the
		 * object has no value, it will return null. If the object is an array, a cast
		 * will be performed, converting to a list if necessary, if the object is anything
		 * else a one-length array will be returned with the value at index 0.
	    * @param obj Object holding a short array
		 * @return As above
		 *
		 * @see #shortValue(Object)
		 */
		public static short[] shortValueArray(Object obj){
			if(obj == null){
				return null;
			}else if(obj instanceof short[]){
				return (short[])obj;
			}else{
				if(obj instanceof Object[]){
					obj = Arrays.asList((Object[])obj);
				}

				if(obj instanceof List){
					List l = (List)obj;
					short[] arr = new short[l.size()];
					
					for(int i = 0; i < arr.length; ++i){
						arr[i] = shortValue(l.get(i));
					}
					
					return arr;
				}else{
					return new short[]{ shortValue(obj) };
				}
			}
		}


		/**
		 * Get a int value of the supplied object. If the object has
		 * no value, it will return 0 (zero); Byte and Short values are
		 * converted, otherwise it will cast the object to an int value
	    * @param obj Object holding an int
	
	    * @return int value of the object
		 */
		public static int intValue(Object obj) {
			if (obj == null) {
				return 0;
			}
			
			// Cast intelligently
			if (obj instanceof Byte) {				
				return new Integer(((Byte) obj).intValue()).intValue();				
			}	
			
			if (obj instanceof Short) {				
				return new Integer(((Short) obj).intValue()).intValue();				
			}

			return ((Integer)obj).intValue();
		}

		/**
		 * Get a int array representation of the supplied array or list object. If the
		 * object has no value, it will return null. If the object is an array, a cast
		 * will be performed, converting to a list if necessary, if the object is anything
		 * else a one-length array will be returned with the value at index 0.
	    * @param obj Object holding a int array
		 * @return As above
		 *
		 * @see #intValue(Object)
		 */
		public static int[] intValueArray(Object obj){
			if(obj == null){
				return null;
			}else if(obj instanceof int[]){
				return (int[])obj;
			}else{
				if(obj instanceof Object[]){
					obj = Arrays.asList((Object[])obj);
				}

				if(obj instanceof List){
					List l = (List)obj;
					int[] arr = new int[l.size()];
					
					for(int i = 0; i < arr.length; ++i){
						arr[i] = intValue(l.get(i));
					}
					
					return arr;
				}else{
					return new int[]{ intValue(obj) };
				}
			}
		}

		/**
		 * Get a long value of the supplied object. If the object has
		 * no value, it will return 0 (zero); Byte, Short and Integer values are
		 * converted, otherwise it will cast the object to a long value
	    * @param obj Object holding a long
	    * @return long value of the object
		 */
		public static long longValue(Object obj) {
			// Cast intelligently
			if (obj == null) {
				return 0;
			}else if(obj instanceof Byte){
				return ((Byte)obj).byteValue();
			}else if(obj instanceof Short){
				return ((Short)obj).shortValue();
			}else if(obj instanceof Integer){
				return ((Integer)obj).intValue();
			}

			return ((Long) obj).longValue();
		}

		/**
		 * Get a long array representation of the supplied array or list object. If the
		 * object has no value, it will return null. If the object is an array, a cast
		 * will be performed, converting to a list if necessary, if the object is anything
		 * else a one-length array will be returned with the value at index 0.
	    * @param obj Object holding a long array
		 * @return As above
		 * 
		 * @see #longValue(Object)
		 */
		public static long[] longValueArray(Object obj){
			if(obj == null){
				return null;
			}else if(obj instanceof long[]){
				return (long[])obj;
			}else{
				if(obj instanceof Object[]){
					obj = Arrays.asList((Object[])obj);
				}

				if(obj instanceof List){
					List l = (List)obj;
					long[] arr = new long[l.size()];
					
					for(int i = 0; i < arr.length; ++i){
						arr[i] = longValue(l.get(i));
					}
					
					return arr;
				}else{
					return new long[]{ longValue(obj) };
				}
			}
		}

		/**
		 * Get a BigInteger value of the supplied object. Byte, Short, Integer and
		 * Long values are converted, otherwise it will cast the object to a
		 * <code>java.math.BigInteger</code> value.
		 *
	    * @param obj Object holding an integer
	
	    * @return BigInteger value of the object
		 */
		public static BigInteger integerValue(Object obj) {
			// Cast intelligently
			if(obj instanceof Byte){
				return BigInteger.valueOf(((Byte)obj).longValue());
			}else if(obj instanceof Short){
				return BigInteger.valueOf(((Short)obj).longValue());
			}else if(obj instanceof Integer){
				return BigInteger.valueOf(((Integer)obj).longValue());
			}else if(obj instanceof Long){
				return BigInteger.valueOf(((Long)obj).longValue());
			}

			return (BigInteger) obj;
		}


		/**
		 * Get a float representation of the supplied object. If the object has
		 * no value, it will return 0.0 (zero); Byte, Short and Integer values are
		 * converted, otherwise it will cast the object to a float value
	    * @param obj Object holding a float
	
	    * @return float value of the object
		 */
		public static float floatValue(Object obj) {
			// Cast intelligently
			if (obj == null) {
				return 0;
			}else if(obj instanceof Byte){
				return ((Byte)obj).byteValue();
			}else if(obj instanceof Short){
				return ((Short)obj).shortValue();
			}else if(obj instanceof Integer){
				return ((Integer)obj).intValue();
			}

			return ((Float) obj).floatValue();
		}

		/**
		 * Get a float array representation of the supplied array or list object. If the
		 * object has no value, it will return null. If the object is an array, a cast
		 * will be performed, converting to a list if necessary, if the object is anything
		 * else a one-length array will be returned with the value at index 0.
	    * @param obj Object holding a float array
	
	    * @return As above
		 * 
		 * @see #floatValue(Object)
		 */
		public static float[] floatValueArray(Object obj){
			if(obj == null){
				return null;
			}else if(obj instanceof float[]){
				return (float[])obj;
			}else{
				if(obj instanceof Object[]){
					obj = Arrays.asList((Object[])obj);
				}

				if(obj instanceof List){
					List l = (List)obj;
					float[] arr = new float[l.size()];
					
					for(int i = 0; i < arr.length; ++i){
						arr[i] = floatValue(l.get(i));
					}
					
					return arr;
				}else{
					return new float[]{ floatValue(obj) };
				}
			}
		}

		/**
		 * Get a double representation of the supplied object. Floats are converted
		 * through their String form, other Numbers through <code>doubleValue</code>;
		 * anything else returns 0.0.
	    * @param obj Object holding a double
	
	    * @return double value of the object
		 */
		public static double doubleValue(Object obj) {
			if(obj instanceof Float){
				return Double.parseDouble(obj.toString());
			}
			
			if(obj instanceof Number){
				return ((Number)obj).doubleValue();
			}
			
			return 0.0;
		}

		/**
		 * Get a double array representation of the supplied array or list object. If the
		 * object has no value, it will return null. If the object is an array, a cast
		 * will be performed, converting to a list if necessary, if the object is anything
		 * else a one-length array will be returned with the value at index 0.
	    * @param obj Object holding a double array
	
	    * @return As above
		 * 
		 * @see #doubleValue(Object)
		 */
		public static double[] doubleValueArray(Object obj){
			if(obj == null){
				return null;
			}else if(obj instanceof double[]){
				return (double[])obj;
			}else{
				if(obj instanceof Object[]){
					obj = Arrays.asList((Object[])obj);
				}

				if(obj instanceof List){
					List l = (List)obj;
					double[] arr = new double[l.size()];
					
					for(int i = 0; i < arr.length; ++i){
						arr[i] = doubleValue(l.get(i));
					}
					
					return arr;
				}else{
					return new double[]{ doubleValue(obj) };
				}
			}
		}

		/**
		 * Get a decimal representation of the supplied object. Integral, floating point
		 * and BigInteger values are converted, otherwise it will cast the object to a
		 * java.math.BigDecimal value
	    * @param obj Object holding a decimal
	
	    * @return decimal value of the object
		 */
		public static BigDecimal decimalValue(Object obj) {
			// Cast intelligently
			if( obj instanceof Integer ||
				obj instanceof Long ||
				obj instanceof Byte ||
				obj instanceof Short){
				return BigDecimal.valueOf(((Number)obj).longValue());
			}else if(obj instanceof Float || obj instanceof Double){
				return new BigDecimal(obj.toString());
			}else if(obj instanceof BigInteger){
				return new BigDecimal((BigInteger)obj);
			}

			return (BigDecimal) obj;
		}

		/**
		 * Get a char representation of the supplied object. If the object has
		 * no value, it will return a null char; Characters are returned directly,
		 * otherwise the object is converted through {@link #intValue(Object)}.
	    * @param obj Object holding a char
	
	    * @return char value of the object
		 */
		public static char charValue(Object obj) {
			if (obj == null) {
				return '\u0000';
			}else if(obj instanceof Character){
				return ((Character)obj).charValue();
			}

			return (char)intValue(obj);
		}

		/**
		 * Get a char array representation of the supplied array or list object. If the
		 * object has no value, it will return null. If the object is an array, a cast
		 * will be performed, converting to a list if necessary, if the object is anything
		 * else a one-length array will be returned with the value at index 0.
	    * @param obj Object holding a char array
	
	    * @return As above
		 * 
		 * @see #charValue(Object)
		 */
		public static char[] charValueArray(Object obj){
			if(obj == null){
				return null;
			}else if(obj instanceof char[]){
				return (char[])obj;
			}else{
				if(obj instanceof Object[]){
					obj = Arrays.asList((Object[])obj);
				}

				if(obj instanceof List){
					List l = (List)obj;
					char[] arr = new char[l.size()];
					
					for(int i = 0; i < arr.length; ++i){
						arr[i] = charValue(l.get(i));
					}
					
					return arr;
				}else{
					return new char[]{ charValue(obj) };
				}
			}
		}

		/**
		 * Get a boolean representation of the supplied object. If the object has
		 * no value, it will return false, otherwise it will cast the object to 
		 * a Boolean value
	    * @param obj Object holding a boolean
	
	    * @return boolean value of the object
		 */
		public static boolean booleanValue(Object obj) {
			if (obj == null) {
				return false;
			}
			return ((Boolean) obj).booleanValue();
		}

		/**
		 * Get a boolean array representation of the supplied array or list object. If the
		 * object has no value, it will return null. If the object is an array, a cast
		 * will be performed, converting to a list if necessary, if the object is anything
		 * else a one-length array will be returned with the value at index 0.
	    * @param obj Object holding a boolean array
	
	    * @return As above
		 * 
		 * @see #booleanValue(Object)
		 */
		public static boolean[] booleanValueArray(Object obj){
			if(obj == null){
				return null;
			}else if(obj instanceof boolean[]){
				return (boolean[])obj;
			}else{
				if(obj instanceof Object[]){
					obj = Arrays.asList((Object[])obj);
				}

				if(obj instanceof List){
					List l = (List)obj;
					boolean[] arr = new boolean[l.size()];
					
					for(int i = 0; i < arr.length; ++i){
						arr[i] = booleanValue(l.get(i));
					}
					
					return arr;
				}else{
					return new boolean[]{ booleanValue(obj) };
				}
			}
		}

		/**
		 * Cast the object supplied to an Object array, of the same type
		 * as the <code>clazz</code> parameter supplied.
	    * @param obj Object to convert to an array
	    * @param clazz Class name of array elements
	
	    * @return object array
		 */
		public static Object[] objectValueArray(Object obj, Class clazz){
			if(obj == null){
				return null;
			}else if(obj instanceof Object[] && ((Object[])obj).getClass().getComponentType() == clazz){
				return (Object[])obj;
			}else{
				if(obj instanceof Object[]){
					obj = Arrays.asList((Object[])obj);
				}

				if(obj instanceof List){
					List l = (List)obj;
					Object[] arr = (Object[])Array.newInstance(clazz, l.size());
					
					for(int i = 0; i < arr.length; ++i){
						arr[i] = l.get(i);
					}
					
					return arr;
				}else{
					Object[] arr = (Object[])Array.newInstance(clazz, 1);
					arr[0] = obj;
					
					return arr;
				}
			}
		}

		/**
		 * Creates a list of objects from an object that may be an object array
		 * or a primitive array. Returns null if nothing was found.
	    * @param obj Object to convert to an list
	
	    * @return List of objects
		 */
		public static List listValue(Object obj){
			if(obj == null){
				return null;
			}
			
			List l = null;
			
			if(obj instanceof Object[]){
				l = Arrays.asList((Object[])obj);
			}else if(obj.getClass().isArray()){
				l = new LinkedList();

				int length = Array.getLength(obj);
				
				if(obj.getClass().getComponentType() == Boolean.TYPE){
	            for(int i = 0; i < length; ++i){
	            	  l.add(Array.getBoolean(obj, i) ? Boolean.TRUE : Boolean.FALSE);
	            }
				}
				if(obj.getClass().getComponentType() == Byte.TYPE){
	            for(int i = 0; i < length; ++i){
					l.add(new Byte(Array.getByte(obj, i)));
	            }
				}
				if(obj.getClass().getComponentType() == Short.TYPE){
	            for(int i = 0; i < length; ++i){
					l.add(new Short(Array.getShort(obj, i)));
	            }
				}
				if(obj.getClass().getComponentType() == Integer.TYPE){
	            for(int i = 0; i < length; ++i){
					l.add(new Integer(Array.getInt(obj, i)));
	            }
				}
				if(obj.getClass().getComponentType() == Long.TYPE){
	            for(int i = 0; i < length; ++i){
					l.add(new Long(Array.getLong(obj, i)));
	            }
				}
				if(obj.getClass().getComponentType() == Float.TYPE){
	            for(int i = 0; i < length; ++i){
					l.add(new Float(Array.getFloat(obj, i)));
	            }
				}
				if(obj.getClass().getComponentType() == Double.TYPE){
	            for(int i = 0; i < length; ++i){
					l.add(new Double(Array.getDouble(obj, i)));
	            }
				}
				if(obj.getClass().getComponentType() == Character.TYPE){
	            for(int i = 0; i < length; ++i){
					l.add(new Character(Array.getChar(obj, i)));
	            }
				}				
			}

			// Check we've actually found something - if not return null
			return l == null || l.size() == 0 ? null : l;
		}

		/**
		 * Used for printing out. Generates a certain number of preceding tabs,
		 * each level being three spaces. The Strings are cached for speed.
		 */
		public static String getTab(int length) {
			if (length >= tabsLength) {
				synchronized (tabs) {
					if (length >= tabsLength) {	   
						if (tabsLength == 0) {
							tabs.add("");
						}
			
						StringBuffer tabBuffer = new StringBuffer((String) tabs.get(tabs.size() - 1));
			
						for (int i = tabs.size() - 1; i < length + 1; i++) {
							tabBuffer.append("   ");
							tabs.add(tabBuffer.toString());
			
							tabsLength = tabs.size();
						}
					}
				}
			}

			return (String) tabs.get(length);
		}

		private static ArrayList tabs = new ArrayList();
		private static int tabsLength;

		/**
		 * Removes all null objects from an List.
		 * @param l List to remove from
		 */
		public static void clearNulls(List l){
			if(l != null){
				Iterator i = l.iterator();
				
				while(i.hasNext()){
					Object obj = i.next();
					
					if(obj == null){
						i.remove();
					}
				}
			}
		}
		
		/**
		 * Removes all null objects from an array.
		 * @param arr Array to remove from
		 */
		public static Object[] clearNulls(Object[] arr){
			if(arr == null){
				return null;
			}
			
			boolean foundNull = false;
			for(int i = 0; i < arr.length && !foundNull; ++i){
				if(arr[i] == null){
					foundNull = true;
				}
			}

			// If not found, then return
			if(!foundNull){
				return arr;
			}
			
			// Convert to a modifiable list
			List l = new ArrayList(Arrays.asList(arr));
			clearNulls(l);
			
			// If list empty, return null
			if(l.isEmpty()){
				return null;
			}else return l.toArray((Object[])Array.newInstance(arr.getClass().getComponentType(), l.size()));
		}

		/**
		 * Returns a <code>ObjectInputStream</code> that reads class descriptors written as
		 * class names (see {@link #createObjectOutputStream(OutputStream)}) and resolves
		 * them with <code>Class.forName</code>.
		 */
		public static ObjectInputStream createObjectInputStream(
			InputStream is) throws IOException {
			return new ObjectInputStream(is) {
				protected ObjectStreamClass readClassDescriptor() 
					throws IOException, ClassNotFoundException {
					return ObjectStreamClass.lookup(
						Class.forName((String) readObject()));
				}
			};
		}
		
		/**
		 * Returns a <code>ObjectOutputStream</code> that writes class descriptors
		 * as class names only.
		 */
		public static ObjectOutputStream createObjectOutputStream(
			OutputStream os) throws IOException {
			return new ObjectOutputStream(os) {
				protected void writeClassDescriptor(ObjectStreamClass desc) 
					throws IOException {
					writeObject(desc.getName());
				}
			};
		}

		/**
		 * Calculates the current line number where where
		 * <tt>offset</tt> would occur in this buffer.
		 */
		public static int lineNumber(
			StringBuffer buffer, int offset) {
			int lineNumber = 1;
			int bufferLength = buffer.length();

			// Precondition:
			if(offset > bufferLength){
				offset = bufferLength;
			}
			
			// Calculate line number
			for (int i = 0; i < offset; ++i) {
				switch (buffer.charAt(i)) {
					case '\r' :
						if (i + 1 < bufferLength) {
							if (buffer.charAt(i + 1) == '\n') {
								// Skip the line feed as CRLF
								++i;	
							}						
						}
						// Fall-through
					case '\n' :
						++lineNumber;
						break;
				}
			}
			
			return lineNumber;
		}

		/**
		 * Calculates the current column number where where
		 * <tt>offset</tt> would occur in this buffer.
		 */
		public static int columnNumber(
			StringBuffer buffer, int offset, int previousColumnNumber) {
			String lines = buffer.substring(0, offset);
			int lineIndex = lines.lastIndexOf('\n');
			
			if (lineIndex == -1) {
				lineIndex = lines.lastIndexOf('\r');
			}
 			
			if (lineIndex == -1) {
				return previousColumnNumber + offset;
			}
			else {
				return offset - lineIndex + 1;
			}
		}
		
		
		/**
		 * @param ex SAXException to analyse
		 * @return a formatted location details as a String
		 */
		public static String extractLocationDetails(SAXParseException ex) {
			StringBuffer sb = null;
			
			if (ex.getSystemId() != null) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				else {
					sb.append(", ");
				}
				sb.append("Location: ").append(ex.getSystemId());
			}
			else if (ex.getPublicId() != null) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				else {
					sb.append(", ");
				}
				sb.append("Location: ").append(ex.getPublicId());
			}
			
			if (ex.getLineNumber() != -1) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				else {
					sb.append(", ");
				}
				sb.append("Line: ").append(ex.getLineNumber());
			}
			
			if (ex.getColumnNumber() != -1) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				else {
					sb.append(", ");
				}
				sb.append("Column: ").append(ex.getColumnNumber());
			}
			
			if (sb == null) {
				sb = new StringBuffer();
			}
			else {
				sb.append(" - ");
			}
			
			sb.append(ex.getMessage());

			return sb.toString();
		}
	
		/**
		 * Returns the next non-existing file in the sequence following the specified file mask,
		 * where every '%' in the mask is replaced by the formatted increment, starting at 1.
		 */
		public static File nextFile(DecimalFormat numericIncrementFormat, String fileMask, File dir) {
			if (fileMask.indexOf('%') == -1) {
				throw new IllegalArgumentException("File mask '" + fileMask + "' does not contain a '%' character");
			}

			// Find the next available filename
			File f = null;
			long count = 1;
			while (f == null || f.exists()) {
				String increment = numericIncrementFormat.format(count++);
				String filename = fileMask.replaceAll("%", increment);
				f = new File(dir, filename);
			}
			return f;
		}

		/**
		 * A utility method useful for copying a source file to a destination
		 */		
		public static boolean copyFile(String srcName, String destName) {
			File outFile = new File(destName);
			File parentFile = outFile.getParentFile();
			if (parentFile != null) {
				parentFile.mkdirs();
			}
			
		    BufferedInputStream bis = null;
		    BufferedOutputStream bos = null;
		    
		    try {
		    	byte[] buf = new byte[512];
		    	bis = new BufferedInputStream(new FileInputStream(srcName));
			    bos = new BufferedOutputStream(new FileOutputStream(destName));
		    	
				int size;
				while ((size = bis.read(buf)) > -1) {
					bos.write(buf, 0, size);
				}
			}
			catch (Exception e) {
				return false;
			}
			finally {
			    try {
			    	if (bis != null) {
			    		bis.close();
			    	}
			    }catch(IOException ioe){}
			    try {
			    	if (bos != null) {
			    		bos.close();
			    	}
			    }catch(IOException ioe){}
			}

	    	return true;
		}

		/**
		 * A utility method useful for reading in the contents of a file using the
		 * UTF-8 encoding.
		 * @throws IOException if there are problems with the file reading.
		 */
		public static String readFile(File file) throws IOException {
			return readFile(file, "UTF-8");
		}
		
		/**
		 * A utility method useful for reading in the contents of a file using the
		 * specified encoding.
		 * @throws IOException if there are problems with the file reading.
		 */
		public static String readFile(File file, String encoding) throws IOException {
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), encoding));
			
			char[] arr = new char[4096];
			int x = 0;
			while ((x = br.read(arr)) != -1) {
				sb.append(arr, 0, x);
			}
			
			br.close();
			
			return sb.toString();
		}

		/**
		 * A utility method useful for writing out a file using the UTF-8 encoding.
		 * @throws IOException if there are problems with the file writing.
		 */
		public static void writeFile(File f, String str) throws IOException {
			writeFile(f, str, "UTF-8");
		}

		/**
		 * A utility method useful for writing out a file using the specified encoding.
		 */
		public static void writeFile(File f, String str, String encoding) throws IOException {
			writeFile(f, str, encoding, false);
		}


		/**
		 * A utility method useful for writing out a file using the specified encoding.
		 * @param append if true, then bytes will be written to the end of the file rather
		 * than the beginning.
		 */
		public static void writeFile(File f, String str, String encoding, boolean append) throws IOException {
			File parentFile = f.getParentFile();
			if (parentFile != null) {
				parentFile.mkdirs();
			}
			
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(f, append), encoding));
			
			if (str != null) {
				bw.write(str);
			}
			
			bw.flush();
			bw.close();
		}
		
		public static String getEncodingName(InputStream stream) throws IOException {
			byte[] b4 = new byte[4];		
			int count;
			for (count = 0; count < 4; count++) {
				b4[count] = (byte) stream.read();
			}

			return (String)getEncodingName(b4, count)[0];
		}
		
		/** 
		 * Detects the encoding from the first bytes of a stream. Returns the encoding
		 * name and, where known, whether it is big endian.
		 */
		private static Object[] getEncodingName(byte[] b4, int count) {

	        if (count < 2) {
	            return new Object[]{"UTF-8", null};
	        }
	        
	        // UTF-16 with a byte order mark
	        int b0 = b4[0] & 0xFF;
	        int b1 = b4[1] & 0xFF;
	        if (b0 == 0xFE && b1 == 0xFF) {
	            // big endian
	            return new Object[]{"UTF-16", Boolean.TRUE};
	        }
	        if (b0 == 0xFF && b1 == 0xFE) {
	            // little endian
	            return new Object[]{"UTF-16", Boolean.FALSE};
	        }
	        if (count < 3) {
	            return new Object[]{"UTF-8", null};
	        }
	
	        int b2 = b4[2] & 0xFF;
	        // UTF-8 with a BOM
	        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
	            return new Object[]{"UTF-8", null};
	        }
	        // other encodings
	        if (count < 4) {
	            return new Object[]{"UTF-8", null};
	        }
	        int b3 = b4[3] & 0xFF;
	        if (b0 == 0x00 && b1 == 0x00 && b2 == 0x00 && b3 == 0x3C) {
	            // UCS-4, big endian (1234)
	            return new Object[]{"ISO-10646-UCS-4", Boolean.TRUE};
	        }
	        if (b0 == 0x3C && b1 == 0x00 && b2 == 0x00 && b3 == 0x00) {
	            // UCS-4, little endian (4321)
	            return new Object[]{"ISO-10646-UCS-4", Boolean.FALSE};
	        }
	        // UCS-4, unusual octet order (2143)
	        if (b0 == 0x00 && b1 == 0x00 && b2 == 0x3C && b3 == 0x00) {
	            return new Object[]{"ISO-10646-UCS-4", null};
	        }
	        // UCS-4, unusual octet order (3412)
	        if (b0 == 0x00 && b1 == 0x3C && b2 == 0x00 && b3 == 0x00) {
	            return new Object[]{"ISO-10646-UCS-4", null};
	        }
	        // UTF-16, big-endian
	        if (b0 == 0x00 && b1 == 0x3C && b2 == 0x00 && b3 == 0x3F) {
	            return new Object[]{"UTF-16", Boolean.TRUE};
	        }
	        // UTF-16, little-endian
	        if (b0 == 0x3C && b1 == 0x00 && b2 == 0x3F && b3 == 0x00) {
	            return new Object[]{"UTF-16", Boolean.FALSE};
	        }
	        // EBCDIC, reported as CP037
	        if (b0 == 0x4C && b1 == 0x6F && b2 == 0xA7 && b3 == 0x94) {
	            return new Object[]{"CP037", null};
	        }
	        // default encoding
	        return new Object[]{"UTF-8", null};

	    }
		
		/**
		 * An instanceof check on a Source implementation.
		 * @param s the Source to be checked
		 */
		public static boolean isTextualSource(Source s) {
			return s instanceof TextualSource ||
					 s instanceof XMLSource ||
					 s instanceof JsonSource ||
					 s instanceof SwiftSource;
		}
		
		/**
		 * An instanceof check on a Sink implementation.
		 * @param s the Sink to be checked
		 */
		public static boolean isTextualSink(Sink s) {
			return s instanceof TextualSink ||
					 s instanceof XMLSink ||
					 s instanceof TagValuePairSink ||
					 s instanceof JsonSink ||
					 s instanceof SwiftSink;
		}
		
		/**
		 * Walks the complex element types reachable from the given type, visiting each type name once.
		 */
		public static synchronized void initialise(ComplexDataType t){
			initialise(t, new HashSet());
		}
		
		private static synchronized void initialise(ComplexDataType t, Set initializedTypes){
			int elementDeclCount = t.getElementDeclCount();
			
			for(int i = 0; i < elementDeclCount; ++i){
				DataType type = t.getElementDecl(i).getType();
				
				if(type instanceof ComplexDataType){
					String name = type.getName();

					if(!initializedTypes.contains(name)){
						initializedTypes.add(name);
						initialise((ComplexDataType)type, initializedTypes);
					}
				}
			}
		}
		
		/**
		 * Utility method to create a file filter from a ';' separated list of file name patterns
		 * @param regex patterns that accepted filenames must match
		 * @return a FileFilter associated with a regex
		 */
		public static FileFilter regexFileFilter(String regex){
			if(empty(regex)){
				regex = "*";
			}
			
			return regexFileFilter(regex.split(";"));
		}
		
		/**
		 * Utility method to create a file filter from file name patterns
		 * @param regex patterns that accepted filenames must match
		 * @return a FileFilter associated with a regex
		 */
		public static FileFilter regexFileFilter(final String[] regex){
			return new FileFilter(){
				private RegExpEvaluator[] regexpArr;

				{ // Initializer block
					Set patternSet = new HashSet();
					
					for(int i = 0; regex != null && i < regex.length; ++i){
						String token = regex[i].trim();
						
						if(token.length() != 0){
							// Pre-process the token so that a dot matches
							// a literal dot and a star matches anything.

							token = replaceAll(token, "\\.", "\\\\.");
							token = replaceAll(token, "\\*", ".*");
							patternSet.add(regex(token));
						}
					}

					this.regexpArr = (RegExpEvaluator[])
						patternSet.toArray(new RegExpEvaluator[patternSet.size()]);
				}

				public boolean accept(File pathname) {
					if(regexpArr == null || regexpArr.length == 0){
						return true;
					}else{
						for(int i = 0; i < regexpArr.length; ++i){
							if(regexpArr[i].matches(pathname.getName())){
								return true;
							}
						}

						return false;
					}
				}
			};
		}
		
		/**
		 * Creates a deep copy of the supplied object. Arrays, lists, dates and
		 * ComplexDataObjects are copied; cloned ComplexDataObjects are attached to the given parent.
		 */
		public static Object cloneDeep(Object obj, ComplexDataObject parent, String elementDeclName) throws CloneNotSupportedException {
			if (obj == null) {
				return null;
			}

			Object clone;
			if (obj instanceof byte[]) {
				int length = Array.getLength(obj);
				clone = Array.newInstance(Byte.TYPE, length);
				System.arraycopy(obj, 0, clone, 0, length);
			}
			else if (obj instanceof short[]) {
				int length = Array.getLength(obj);
				clone = Array.newInstance(Short.TYPE, length);
				System.arraycopy(obj, 0, clone, 0, length);
			}
			else if (obj instanceof int[]) {
				int length = Array.getLength(obj);
				clone = Array.newInstance(Integer.TYPE, length);
				System.arraycopy(obj, 0, clone, 0, length);
			}
			else if (obj instanceof long[]) {
				int length = Array.getLength(obj);
				clone = Array.newInstance(Long.TYPE, length);
				System.arraycopy(obj, 0, clone, 0, length);
			}
			else if (obj instanceof float[]) {
				int length = Array.getLength(obj);
				clone = Array.newInstance(Float.TYPE, length);
				System.arraycopy(obj, 0, clone, 0, length);
			}
			else if (obj instanceof double[]) {
				int length = Array.getLength(obj);
				clone = Array.newInstance(Double.TYPE, length);
				System.arraycopy(obj, 0, clone, 0, length);
			}
			else if (obj instanceof boolean[]) {
				int length = Array.getLength(obj);
				clone = Array.newInstance(Boolean.TYPE, length);
				System.arraycopy(obj, 0, clone, 0, length);
			}
			else if (obj instanceof char[]) {
				int length = Array.getLength(obj);
				clone = Array.newInstance(Character.TYPE, length);
				System.arraycopy(obj, 0, clone, 0, length);
			}
			else if (obj instanceof Object[]) {
				int length = Array.getLength(obj);
				clone = Array.newInstance(obj.getClass().getComponentType(), length);
				for (int i = 0; i < length; i++) {
					Array.set(clone, i, Utils.cloneDeep(Array.get(obj, i), parent, elementDeclName));
				}
			}
			else if (obj instanceof List) {
				clone = new ArrayList();
				Iterator it = ((List)obj).iterator();
				while (it.hasNext()) {
					((List)clone).add(Utils.cloneDeep(it.next(), parent, elementDeclName));
				}
			}
			else if (obj instanceof Timestamp) {
				clone = new Timestamp(((Timestamp)obj).getTime());
				((Timestamp)clone).setNanos(((Timestamp)obj).getNanos());
			}
			else if (obj instanceof Date) {
				clone = new Date(((Date)obj).getTime());
			}
			else if (obj instanceof java.util.Date) {
				clone = new java.util.Date(((java.util.Date)obj).getTime());
			}
			else if (obj instanceof ComplexDataObject) {
				clone = ((ComplexDataObject)obj).cloneDeep();
				((ComplexDataObject)clone).setParent(parent, elementDeclName);
			}
			else {
				clone = obj; // Unknown object type and not an array. Return as is.
			}

			return clone;
		}
		
		 private static boolean getJavaVersionMatches(String versionPrefix) {
			 if(JAVA_VERSION == null) {
				 return false;
			 }
			 return JAVA_VERSION.startsWith(versionPrefix);
		 }
		 
		 private static float getJavaVersionAsFloat() {
		 	if(JAVA_VERSION == null) {
				 return 0;
			 }
		 	if(!JAVA_VERSION.startsWith("1.")) {
		 		// Java 9 and later put the feature release first: "17.0.21" gives 17
		 		return Float.parseFloat(JAVA_VERSION.split("[^0-9]")[0]);
		 	}
		 	String str = JAVA_VERSION.substring(0, 3);
		 	if(JAVA_VERSION.length() >= 5) {
			    str = str + JAVA_VERSION.substring(4, 5);
		 	}
		 	return Float.parseFloat(str);
		 }

		 private static String getSystemProperty(String property) {
			 try {
				 return System.getProperty(property);
			 } catch (SecurityException ex) {
				 // we are not allowed to look at this property
				 return null;
			 }
		 }

		 public static final String JAVA_VERSION = getSystemProperty("java.version");
		 public static final float JAVA_VERSION_FLOAT = getJavaVersionAsFloat();
		 public static final boolean IS_JAVA_1_1 = getJavaVersionMatches("1.1");
		 public static final boolean IS_JAVA_1_2 = getJavaVersionMatches("1.2");
		 public static final boolean IS_JAVA_1_3 = getJavaVersionMatches("1.3");
		 public static final boolean IS_JAVA_1_4 = getJavaVersionMatches("1.4");
		 public static final boolean IS_JAVA_1_5 = getJavaVersionMatches("1.5");
		 
		 /**
		 * Checks whether the version of java running this process 
		 * is at least the version passed. <b>Note:</b> This is an
		 * inexact check best used for coarse version differences.
		 * 
		 * @param requiredVersion minimum version required
		 * 
		 * @return whether the check was successful
		 */
		 public static boolean isJavaVersionAtLeast(float requiredVersion) {
   	 		return (JAVA_VERSION_FLOAT >= requiredVersion);
		 }

	    /**
	    * Returns <code>BigInteger</code>(default BigInteger.ZERO) wrapper for a given object
	    *
	    * @param value The object to be wrapped.
	    * @return <code>BigInteger</code> object representing the retrieved value
	    */
	    public static BigInteger bigIntegerValueWrapper( Number value )
	    {
	        if( value == null )
	        {
	            return BigInteger.ZERO;
	        }
	
	        try
	        {
	            return integerValue( value );
	        }
	        catch( ClassCastException e )
	        {
	            throw new IllegalArgumentException( "Not supported argument type: "
		            + value.getClass() );
	        }
	 	}

	    /**
	    * Returns <code>BigDecimal</code>(default BigDecimal.valueOf(0))wrapper for a given object
	    *
	    * @param value The object to be wrapped.
	    * @return <code>BigDecimal</code> object representing the retrieved value
	    */
	    public static BigDecimal bigDecimalValueWrapper( Number value )
	    {
	        if( value == null )
	        {
	            return BigDecimal.valueOf( 0 );
	        }
	
	        try
	        {
	            return decimalValue( value );
	        }
	        catch( ClassCastException e )
	        {
	            throw new IllegalArgumentException( "Not supported argument type: "
		            + value.getClass() );
	        }
	    }

	    /**
	    * Returns if the given <code>Number</code> is either an instance of <code>BigDecimal</code> or <code>BigInteger</code> object
	    *
	    * @param arg The <code>Number</code> to evaluate.
	    * @return boolean
	    */
	    public static boolean isBigDecimalOrBigInteger( Number arg)
	    {
	        return( null != arg && (arg instanceof BigDecimal || arg instanceof BigInteger)  );
	    }

	    /**
	    * Returns if any of both given <code>Number</code> objects are an instances of either <code>BigDecimal</code> or <code>BigInteger</code>
	    *
	    * @param arg1 The first <code>Number</code> to evaluate.
	    * @param arg2 The second <code>Number</code> to evaluate.
	    * @return boolean
	    */
	    public static boolean isBigDecimalOrBigInteger( Number arg1, Number arg2 )
	    {
	        return( isBigDecimalOrBigInteger( arg1 ) || isBigDecimalOrBigInteger( arg2 ) );
	    }

	    /**
	    * Returns if any of both given <code>Number</code> objects are an instance of <code>BigInteger</code>
	    *
	    * @param arg1 The first <code>Number</code> to evaluate.
	    * @param arg2 The second <code>Number</code> to evaluate.
	    * @return boolean
	    */
	    public static boolean isBigInteger( Number arg1, Number arg2 )
	    {
	        return( arg1 instanceof BigInteger || arg2 instanceof BigInteger  );
	    }

		/**
		 * Fetches a boolean type system property from the JVM. The method will
		 * accept "true", "yes" or "1" (ignoring case) as true and treat all others as false.
		 * If the system property is absent then the default value is returned.
		 * 
		 * @param key the System property key
		 * @param def the default value in case the system property is not set
		 * 
		 * @return the value of the system property, or the default if not set
		 */
		public static boolean booleanSystemProperty(String key, boolean def){
			String value = System.getProperty(key);
			
			if(value == null){
				return def;
			}else{
				return
					value.trim().equalsIgnoreCase("true") ||
					value.trim().equalsIgnoreCase("yes") ||
					value.trim().equalsIgnoreCase("1");
			}
		}

		/**
		 * Fetches a String system property from the JVM.
		 * 
		 * @param key the System property key
		 * @param def the default in case the system property is not set
		 * 
		 * @return the value of the system property, or the default if not set
		 */
		public static String stringSystemProperty(String key, String def){
			String value = System.getProperty(key);
			
			if(value == null){
				return def;
			}else{
				return value.trim();
			}
		}
		
		/**
		 * Derives an Element for the rootClassName. If the element cannot be derived,
		 * an IllegalArgumentException is thrown.
		 */
		public static Element deriveElement(String rootClassName, ClassLoader classLoader) {
			Element element = null;
			try {
				// Only try and construct the rootElement if it isn't null
				if (rootClassName != null) {
					Class clazz = Class.forName(rootClassName, true, classLoader);
					
					Object obj = null;
					
					try {
						Method m = clazz.getMethod("getInstance", (Class[])null);
						obj = m.invoke(null, (Object[])null);
					}
					catch (NoSuchMethodException e) {
					}
					catch (InvocationTargetException e) {
					}
					
					if (obj == null) {
						obj = clazz.newInstance();
					}

					if (obj instanceof Element) {
						element = (Element) obj;
					}
					else if (obj instanceof ComplexDataObject) {
						element = ((ComplexDataObject) obj).getDefiningElementDecl();
					}
					else if (obj instanceof ComplexDataType) {
						element = ((ComplexDataObject) Class.forName(((ComplexDataType)obj).getValidObjectClass().getName(), true, classLoader).newInstance()).getDefiningElementDecl();
					}
					else if (obj instanceof SimpleDataType) {
						throw new ClassNotFoundException("Error loading " + Element.class.getName() + "' from class " + rootClassName + " - type is not complex");
					}

					if (element == null) {
						throw new IllegalArgumentException("Error loading " + Element.class.getName() + " from class " + rootClassName);
					}
				}
				return element;
			}
			catch (Exception e) {	
				throw new IllegalArgumentException(getMessage(e));
			}
		}
		
		public static Object createSimpleValue(DataComponent component, String value) throws ParserException {
			DataType t = component.getType();
			
			if (t instanceof ComplexDataType) {
				ComplexDataType ct = (ComplexDataType) t;

				// Special handling of complexType with simpleContent
				if (ct.getContentType() != null) {
					ComplexDataObject cObj  = (ComplexDataObject) component.createObject();
					cObj.setContent(ct.getContentType().parseObject(value));
					return cObj;
				}
				else {
					return null;
				}
			}

			return component.parseObject(value);
		}
		
		/**
		 * Gets all the custom datasource names that will be required. This method
		 * only looks at the Hibernate datasource property of database lookup
		 * validation rules.
		 */
		public static String[] getDataSourceNames(ComplexDataType type){
			List l = new ArrayList();

			getDataSourceNames((DataType)type, l);
			
			return (String[])l.toArray(new String[l.size()]);
		}
		
		/**
		 * Processes a datatype and looks for any data source names that may be
		 * required. Will work on any type; complex types are checked recursively.
		 */
		private static void getDataSourceNames(DataType t, List l){			
			for(int i = 0, to = t.getValidatorCount(); i < to; i++){
				Validator v = t.getValidator(i);

				if ((v instanceof DatabaseLookupValidationRule) && ((DatabaseLookupValidationRule)v).getProperties().getProperty("hibernate.connection.datasource") != null) {
					l.add(((DatabaseLookupValidationRule)v).getProperties().getProperty("hibernate.connection.datasource"));
				}
				
				if (v instanceof DomainConstraint && !empty(((DomainConstraint) v).getIdentifier())) {
					Validator v2 = DomainConstraintManager.getInstance().validator(((DomainConstraint) v).getIdentifier());
	
					if ((v2 instanceof DatabaseLookupValidationRule) && ((DatabaseLookupValidationRule)v2).getProperties().getProperty("hibernate.connection.datasource") != null) {
						l.add(((DatabaseLookupValidationRule)v2).getProperties().getProperty("hibernate.connection.datasource"));
					}  
				}
			}
			
			if(t instanceof ComplexDataType){
				ComplexDataType ct = (ComplexDataType)(t);
				
				if(ct.getBaseType() != null){
					getDataSourceNames(ct.getBaseType(), l);
				}

				for(int i = 0, to = ct.getNativeAttrDeclCount(); i < to; i++){
					getDataSourceNames(ct.getNativeAttrDecl(i).getType(), l);
				}
				
				for(int i = 0, to = ct.getNativeElementDeclCount(); i < to; i++){
					getDataSourceNames(ct.getNativeElementDecl(i).getType(), l);
				}
			}
		}
		
		public static boolean isSuppressExternalizedValidationWarnings() {
			return booleanSystemProperty(SYSTEM_PROPERTY_SUPPRESS_EXTERNALIZED_VALIDATION_WARNINGS, false) ||
					booleanSystemProperty(SYSTEM_PROPERTY_SUPPRESS_SWIFT_WARNINGS, false);
		}

		/**
		* Converts tab, line feed and carriage return characters to their escaped
		* values.
		*
		* @param str String to convert
		* @return converted String
		*/
		public static String escape(String str){
		  if(str==null) return str;
	
		  char[] strBytes = str.toCharArray();
		  char[] newStrBytes = new char[strBytes.length*2];
	
		  int newIndex = 0;
		  int index = 0;
	
		  for(index=0;index<strBytes.length;index++)
			{
			  switch(strBytes[index])
				{
				case '\t':
				  newStrBytes[newIndex++] = '\\';
				  newStrBytes[newIndex++] = 't';
				  break;
				case '\n':
				  newStrBytes[newIndex++] = '\\';
				  newStrBytes[newIndex++] = 'n';
				  break;
				case '\r':
				  newStrBytes[newIndex++] = '\\';
				  newStrBytes[newIndex++] = 'r';
				  break;
				default:
				  newStrBytes[newIndex++] = strBytes[index];
				}
			}
		  // in case no escapement
		  if(newIndex == index) return str;
	
		  String retVal = new String(newStrBytes,0,newIndex);
		  return retVal;
		}
		
	   public static String openEditionUIWarning(String name) {
		   String licenseLocation = "";
		   
		   if (System.getProperty("IO_HOME") != null) {
				licenseLocation = System.getProperty("IO_HOME");
			}
			else if (getOptionalProperty("IO_HOME") != null) {
				licenseLocation = getOptionalProperty("IO_HOME");
			} 
			else if (!IS_JAVA_1_4 && System.getenv("IO_HOME") != null) {
				licenseLocation = System.getenv("IO_HOME");
			}
			else {
				licenseLocation = System.getProperty("user.dir");
			}
		   
		   return "<html>"
		   	+ "This is an unsupported instance of "+name+"<br>"
		   	+ "and comes with no warranty or liability on Example Technologies Limited.<br><br>"
		   	+ "<b>First time using C24-iO Studio?</b><br>"
		   	+ "Visit the <a href=\"http://dev.vendor.example/gsg/4.1/index.htm\">Getting Started Guide</a><br>"
		   	+ "You can find useful information on our resources page <a href=\"http://www.vendor.example/technical-resources.html\">here</a><br>"
		   	+ "For any other questions, please have a look at our website <a href=\"http://www.vendor.example\">www.vendor.example</a><br><br>"
			+ "<b>NOTE:</b> If you do have a valid license please place it here:<br>"
			+ "\"<b>"+licenseLocation+"</b>\"<br>"
			+ "...and restart "+name+"."
			+ "</html>";
	   }
	   
		public static String openEditionWarning(String name) {
			return  "This is an unsupported instance of the "+ name + "\r\n" +
					"and comes with no warranty or liability on Example Technologies Limited.\r\n\r\n" +
					"You can find useful information on our resources page 'http://www.vendor.example/technical-resources.html'\r\n" +
					"For any other questions, please have a look at our website 'http://www.vendor.example'\r\n\r\n" +
					"NOTE: If you do have a valid license, you need to specify the license \r\n" +
					"yourself in your java class by calling 'new biz.c24.io.api.C24().withLicence(...)'.";
		}
		
		/**
		 * Returns the sales contact for the given license.
		 * @param license the current license, may be null
		 * @return the sales contact
		 */
		public static String getSalesEmailAddress(License license) {
			boolean isOEM = license != null 
								&& license.getProductLicense(IO.PRODUCT).isOEM();
			boolean isOpenEdition = license != null 
								&& license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
			 
			return getSalesEmailAddress(license == null, isOEM, isOpenEdition);			
		}
		
		public static String getSalesEmailAddress(boolean noLicense, boolean isOemProduct, boolean isOpenEdition) {
			String str = null;
			
			if (noLicense || isOemProduct || isOpenEdition) {
				if (properties ==  null) {
				    initialiseQuietly();
				}
				str = properties.getProperty(OEM_SALES_EMAIL, null);
			}
						
			if (str ==  null) {
				str = DEFAULT_CONTACT_URL;
			}
			
			return str;
		}

		public static String getSupportEmailAddress(License license) {
			boolean isOEM = license != null 
									&& license.getProductLicense(IO.PRODUCT).isOEM();
			boolean isOpenEdition = license != null 
									&& license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
			return getSupportEmailAddress(license == null, isOEM, isOpenEdition);			
		}
		
		public static String getSupportEmailAddress(boolean noLicense, boolean isOemProduct, boolean isOpenEdition) {
			String str = null;
			
			if (noLicense || isOemProduct || isOpenEdition) {
				if (properties ==  null) {
				    initialiseQuietly();
				}
				str = properties.getProperty(OEM_SUPPORT_EMAIL, null);
			}
						
			if (str ==  null) {
				str = DEFAULT_SUPPORT_EMAIL;
			}
			
			return str;
		}
		
		public static String getSupportTelephoneNumber(License license) {
			boolean isOEM = license != null 
									&& license.getProductLicense(IO.PRODUCT).isOEM();
			boolean isOpenEdition = license != null 
									&& license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
			return getSupportTelephoneNumber(false, isOEM, isOpenEdition);			
		}
		
		public static String getSupportTelephoneNumber(boolean noLicense, boolean isOemProduct, boolean isOpenEdition) {
			String str = null;
			
			if (noLicense || isOemProduct || isOpenEdition) {
				if (properties ==  null) {
				    initialiseQuietly();
				}

				str = properties.getProperty(OEM_SUPPORT_TELEPHONE, null);
			}
						
			if (str ==  null) {
				str = "+44 20 7946 0000"+"\r\n";
			}
			
			return str;
		}
		
		public static String getSupportURL(License license) {
			boolean isOEM = license != null 
									&& license.getProductLicense(IO.PRODUCT).isOEM();
			boolean isOpenEdition = license != null 
				&& license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
			return getSupportURL(false, isOEM, isOpenEdition);			
		}
		
		public static String getSupportURL(boolean noLicense, boolean isOemProduct, boolean isOpenEdition) {
			String str = null;
			
			if (noLicense || isOemProduct || isOpenEdition) {
				if (properties ==  null) {
				    initialiseQuietly();
				}
				str = properties.getProperty(OEM_SUPPORT_URL, null);
			}
						
			if (str ==  null) {
				str = SUPPORT_URL;
			}
				
			return str;
		}
		
		public static String getContactUsURL(License license) {
			boolean isOEM = license != null 
									&& license.getProductLicense(IO.PRODUCT).isOEM();
			boolean isOpenEdition = license != null 
									&& license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
			return getContactUsURL(false, isOEM, isOpenEdition);			
		}
		
		public static String getContactUsURL(boolean noLicense, boolean isOemProduct, boolean isOpenEdition) {
			String str = null;
			
			if (noLicense || isOemProduct || isOpenEdition) {
				if (properties ==  null) {
				    initialiseQuietly();
				}
				str = properties.getProperty(OEM_CONTACTUS_URL, null);
			}
						
			if (str ==  null) {
				str = DEFAULT_CONTACT_URL;
			}
			
			return str;
		}
		
		public static String getContactUsForLicenseText(License license) {
			return "Please contact "+getSalesEmailAddress(license)+" to request an evaluation license key.";
		}
		
		public static String getContactUsForLicenseText(boolean noLicense, boolean isOemProduct, boolean isOpenEdition) {
			return 
			   "Please contact "+getSalesEmailAddress(noLicense, isOemProduct, isOpenEdition)+" to request an evaluation license key.";
		}

	  	protected static synchronized void initialiseQuietly() {
            try {
	  		   initialise();
            }
            catch (Exception e) {
               // Deliberately ignored; callers fall back to their defaults.
            }
        }	
	  	
	  	public static synchronized void initialise() throws IOException {
	  		if (properties != null) {
	  			return;
	   		}
	  		
	  		properties = new Properties();		
	
	  		filename = System.getProperty("properties.filename");  
	
	  		if (filename ==  null)
	  		filename = "system.properties";
	
	  		File f = null;
	  		
	  		if(C24_HOME_DIR == null) {
	  		   f = new File(filename);
	  		}
	  		else {
	  		   f = new File(C24_HOME_DIR, filename);
	  		}
	  		
	  		try {
	  			if (!f.exists()) {
	  				throw new IOException("No system properties found at: '"+f.getAbsolutePath()+"'");
	  			}
	  			properties.load(new FileInputStream(f)); 
	  		}
	  		catch (IOException ioe) {
		  		try {
		  			InputStream is = Utils.class.getResourceAsStream("/biz.c24.system.properties");
		  			
		  			if (is == null) {
		  				throw ioe;
		  			}

		  			properties.load(is); 
		  		}
		  		catch (IOException ioe2) {
		  			throw ioe;
		  		}
	  		}
	
	  		properties.putAll(System.getProperties());
	  	}
	  	
	  	public static String getOptionalProperty(String name) {
	  		if (properties ==  null) {
			    initialiseQuietly();
	  		}
	
	  		return (String) properties.get(name);
	  	}
	
	  	public static String getProperty(String name) { 
	  		if (properties ==  null) {
			    initialiseQuietly();
	  		}
	  		
	  		String value = getOptionalProperty(name); 
	  		
	  		if (value == null) { 
	  			throw new RuntimeException("Property '"+name+"' not defined in '"+filename+"'"); 
	  		} 
	  		
	  		return value; 
	  	}
		
	  	 /**
	  	     * Return a constructed error message from the passed Throwable instance
	  	     * appending the Throwable's LocalizedMessage to the class name if it is available.
	  	     * @param t the Throwable to describe
	  	     * @return a nicer error message for display
	  	     */
	  	    public static String getMessage(Throwable t) {
	  	        String message = t.getLocalizedMessage();
	  	        String className = t.getClass().getName();
	  	        return (message != null) ? (className + ": " + message) : className;
	  	    }
	
	  	protected static Properties getProperties() {
	  		if (properties == null) {
	  	      initialiseQuietly();
	  	  	}
	  	
	  		return properties;
	  	}
	
	  	protected static synchronized void initProperties(Properties newprops) {
	  		properties = newprops;
	  	}

	  	protected static synchronized void setProperties(Properties newProps) {
	  		getProperties().putAll(newProps);
	  	}

	  	protected static void resetProperties() {
	  		properties = null;
	  	}
	
	  	public static boolean isMacOS() {
	  		return System.getProperty("os.name").startsWith("Mac");
	  	}
	
	  	public static boolean isEmpty(String text) {
	  		return text == null || text.length() == 0;
	  	}
	
	  	public static boolean eq(String str1, String str2) {
	  		if (str1 == null) {
	  			return str2 == null;
	  		}
	  		else {
	  			return str1.equals(str2);
	  		}
	  	}
	
	  	public static boolean eq(Object o1, Object o2) {
	  	   if (o1 == null) {
	  	      return o2 == null;
	  	   }
	  	   else {
	  	      return o1.equals(o2);
	  	   }
	  	}
	  	
	  	/**
		 * Get a List of Elements from the ComplexDataObject using the provided
		 * XPath expression. It will look through all child Elements
		 * that match each step of the expression if they have Element 
		 * children of their own.
	    * @param xPathStatement XPath statement to follow
	    * @param complexDataObject data object to search through
	
	    * @return list objects as above
		 */
	  	public static List getElementsFromXPath(XPathStatement xPathStatement,
	  			ComplexDataObject complexDataObject) {
	  		return getElementsFromXPath(xPathStatement.getXPath(), complexDataObject);
	  	}
	  	
	  	/**
		 * Get a List of Elements from the ComplexDataObject using the provided
		 * XPath expression. It will look through all child Elements
		 * that match each step of the expression if they have Element 
		 * children of their own.
	    * @param xPathString XPath statement to follow
	    * @param complexDataObject data object to search through
	
	    * @return list objects as above
		 */
	  	public static List getElementsFromXPath(String xPathString,
	  			ComplexDataObject complexDataObject) {
	  		StringTokenizer tokenizer = new StringTokenizer(xPathString, "/");
	  		// Split the path into its steps
	  		List<String> xpath = new ArrayList<String>();
	  		while (tokenizer.hasMoreTokens()) {
	  			xpath.add(tokenizer.nextToken());
	  		}
	
	  		return getElementsFromXPath(xpath, 0, complexDataObject);
	
	  	}
	
	  	private static List getElementsFromXPath(List<String> xpath, int index,
	  			ComplexDataObject complexDataObject) {
	  		List elementList = new ArrayList();
	  		String elementName = xpath.get(index);
	  		if (complexDataObject.containsElementDecl(elementName)) {
	  			for (int i = 0; i < complexDataObject.getElementCount(elementName); i++) {
	  				Object child = complexDataObject.getElement(elementName, i);
	  				if (xpath.size() > index + 1) {
	  					if (child instanceof ComplexDataObject) {
	  						elementList.addAll(getElementsFromXPath(xpath,
	  								index + 1, (ComplexDataObject) child));
	  					}
	  				} else {
	  					elementList.add(complexDataObject.getElement(
	  							elementName, i));
	  				}
	  			}
	  		}
	
	  		return elementList;
	
	  	}

	  	/**
		 * Count the Elements of the ComplexDataObject matching the provided
		 * XPath expression. It will look through all child Elements
		 * that match each step of the expression if they have Element 
		 * children of their own.
	    * @param xPathString XPath statement to follow
	    * @param complexDataObject data object to search through
	    * @return int as above
		 */
	  	public static int countElementsFromXPath(String xPathString,
	  			ComplexDataObject complexDataObject) {
	  		StringTokenizer tokenizer = new StringTokenizer(xPathString, "/");
	  		// Split the path into its steps
	  		List<String> xpath = new ArrayList<String>();
	  		while (tokenizer.hasMoreTokens()) {
	  			xpath.add(tokenizer.nextToken());
	  		}

	  		return countElementsFromXPath(xpath, 0, complexDataObject);

	  	}

	  	/**
		 * Count the Elements of the ComplexDataObject matching the provided
		 * XPath steps, starting at the given step.
	    * @param xpath the steps of the path
	    * @param index the step to start at
	    * @param complexDataObject data object to search through
	    * @return int as above
		 */
	  	public static int countElementsFromXPath(List<String> xpath,
	  			int index, ComplexDataObject complexDataObject) {
	  		int count = 0;
	  		String elementName = xpath.get(index);
	  		if (complexDataObject.containsElementDecl(elementName)) {
	  			for (int i = 0; i < complexDataObject.getElementCount(elementName); i++) {
	  				Object child = complexDataObject.getElement(elementName, i);
	  				if (xpath.size() > index + 1) {
	  					if (child instanceof ComplexDataObject) {
	  						count += countElementsFromXPath(xpath, index + 1,
	  								(ComplexDataObject) child);
	  					}
	  				} else {
	  					count += 1;
	  				}
	  			}
	  		}

	  		return count;

	  	}
	  	
	  	public static StringBuffer arrayToStringBuffer(String arr[]) {
	  		StringBuffer sb = new StringBuffer("'");
	  		for (int i=0; i<arr.length; i++) {
	  			if (i > 0) {
	  				sb.append("', '");
	  			}
	  			sb.append(Utils.escape(arr[i]));
	  		}
	  		sb.append("'");
	  		return sb;
	  	}
	  	
	  	private static Pattern RANGE_PATTERN = Pattern.compile("\\d+-\\d+");
	  	
	  	/**
		 * Checks if the mask value is a range or a simple value and then compares
		 * the value accordingly
	    * @param first the mask to compare with
	    * @param value the value to compare
	    * @return <code>true</code> if they are a match
		 */
	  	public static boolean compareEnumMask(EnumMask first, String value) {
	  		if (first == null) {
	  			return false;
	  		}
	  		
	  		try{
		  		String maskValue = first.getValue();
		  		if(RANGE_PATTERN.matcher(maskValue).matches()) {
		  			int indexOfDash = maskValue.indexOf("-");
					int min = Integer.parseInt(maskValue.substring(0,
							indexOfDash));
					int max = Integer.parseInt(maskValue
							.substring(indexOfDash + 1));
					int input = Integer.parseInt(value);
					return min <= input && input <= max;
		  		} else {
		  			return maskValue.equals(value);
		  		}
	  		}catch(Exception e) { // for any exception case we just
	  			// return false as no match has occured
	  			return false;
	  		}
	  	}
	
	  	/**
		 * Checks if the value is is between the range of the range value
		 * specified
	    * @param value the value to check
	    * @param range specified range value
	
	    * @return <code>true</code> if value is within range
		 */
	  	public static boolean isValueWithinRange(String value, String range) {
	  		if (RANGE_PATTERN.matcher(range).matches()) {
	  			int indexOfDash = range.indexOf("-");
				int min = Integer.parseInt(range.substring(0, indexOfDash));
				int max = Integer.parseInt(range.substring(indexOfDash + 1));
				int input = Integer.parseInt(value);
				return min <= input && input <= max;
	  		} else {
	  			return value.equals(range);
	  		}
	  	}
	  	
	  	private static final char[] HEX = 
	  		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	  		'A', 'B', 'C', 'D', 'E', 'F' };
				
		/**
		 * Converts a long to a hex String
	    * @param value the value to convert
	    * @param byteSize the number of hex digits to produce
	
	    * @return the Hex value as a String
		 */
		public static String toHex(long value, int byteSize) {
	  	   char []hexs = new char[byteSize]; 
			for (int i = 0; i < byteSize; i++) {
				int c = (int)(value & 0xFL);
				hexs[byteSize - i -1] = HEX[c];
				value >>= 4;
			}
			return "0x" + new String(hexs);
		}
		
		/**
		 * Checks if the element can be safely ignored e.g. is a sequence
		 * or it is a choice with only optional line items.
	    * @param e DataElement to evaluate
	    * @param t ComplexDataType being evaluated for
	
	    * @return whether this element can be safely ignored
		 */
		public static boolean isElementIgnorable(Element e, ComplexDataType t)
		{
			if(!e.isGroup())
			{
				return false;
			}
			// the element must not repeeat
			if(e.isRepeating())
			{
				return false;
			}
			
			// if the element is a group ref and the enclosing type is not a choice, it can be 
			// ignored only if all of the group's children are optional and it has no attributes
			if(e.getRef() != null && t.getContentModel() != ContentModelEnum.CHOICE)
			{
				for(int i = 0; i < ((ComplexDataType)(e.getRef().getType())).getElementDeclCount(); i++)
				{
					if(!((ComplexDataType)(e.getRef().getType())).getElementDecl(i).isOptional())
					{
						return false;
					}
				}
				if(((ComplexDataType)(e.getRef().getType())).getAttrDeclCount() >0)
				{
					return false;
				}
				
				return true;
			}
			// the two content models must be the same in order to group and they must be sequences
			if(t.getContentModel() != ((ComplexDataType)(e.getType())).getContentModel())
			{
				return false;
			}
			if(t.getContentModel() == ContentModelEnum.SEQUENCE && (e.getRef() == null || e.getRef().getModel() == e.getModel()))
			{
				if(e.isOptional())
				{
					// additional constraint here - nested elements of the group must be abstract, this prevents the 
					// outer group from disappearing whilst the inner element remains.
					ComplexDataType et = ((ComplexDataType)e.getType());
					for(int i = 0; i < et.getElementDeclCount(); i++)
					{
						if(!((Element)et.getElementDecl(i)).isAbstract())
						{
							return false;
						}
					}
					return true;
				}
			}
			
			return false;
		}    
		

		/**
		 * Checks if all children of the group are optional.
		 * @param component A DataComponent to be evaluated
		 * @return A boolean stating whether the component is optional or not
		 */
		public static boolean isGroupOptional(DataComponent component) {
			if (!component.isGroup()) {
				return false;
			}			
			boolean result = true;
			ComplexDataType type = (ComplexDataType) component.getType();
			for (int i = 0; i < type.getAttrDeclCount(); i++) {
				Attribute child = type.getAttrDecl(i);
				result &= child.isOptional();
			}
			for (int i = 0; i < type.getElementDeclCount(); i++) {
				Element child = type.getElementDecl(i);
				if (child.isGroup()) {
					boolean childResult = isGroupOptional(child);
					if (((ComplexDataType)component.getType()).getContentModel() == ContentModelEnum.CHOICE && childResult) {
						return true;
					}
					result &= childResult;
				} else {
					result &= child.isOptional();
				}
			}
			return result;
		}
}
