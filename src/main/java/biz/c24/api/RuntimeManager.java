package biz.c24.api;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * <p>Checks the runtime license of the C24 IO.
 * The Singleton licence is cached for performance.
 */
public class RuntimeManager {
	
   private static RuntimeManager INSTANCE=null;
   /**
    * Case-sensitive: "MT" plus exactly three digits with the first not zero, e.g. "MT103".
    */
   private Pattern licensedMessagePattern = Pattern.compile("MT[1-9][0-9]{2}");
   private License runtimeLicense;
   private String licenseText;
   private Map licensePermissionsCache = new HashMap();
   
   //Keeps track of which types are valid
   private ConcurrentHashMap<String,ComplexDataType> validTypes = new ConcurrentHashMap<String,ComplexDataType>();
   /**
    * Zero means no reference-implementation check has run yet.
    */
   private long startTime;
   
   /**
    * Set explicitly, by a directory passed to setRuntimeLicense(String), or from IO_HOME. Once set
    * it is reused.
    */
   private String dir;

   private RuntimeManager()throws LicenseException{}

   /**
    * Created lazily under the class lock. The constructor loads nothing; the license is loaded on
    * the first check.
    */
   public static RuntimeManager getInstance() throws LicenseException{
      synchronized (RuntimeManager.class) {
         if(INSTANCE==null) {
            INSTANCE = new RuntimeManager();
         }
      }
      return INSTANCE;
   }

   public String getLicenceeName() {
      if (runtimeLicense != null)
         return runtimeLicense.getLicensee();
      return null;
   }

   /**
    * Loads the runtime license from the configured directory or from IO_HOME.
    * @exception LicenseException A problem was encountered with the license
    */
   private void getLicenseFromDirectory()throws LicenseException {
      InputStream inStream = null;
      try {
         if(dir!=null)
            inStream = getStreamFromDirectory();

         // The IO_HOME system property wins over the environment variable. If neither is found,
         // runtimeLicense stays null and the classpath fallback runs next.
         if (inStream == null) {
            // is IO home specified
            if (System.getProperty("IO_HOME") != null)
               dir = System.getProperty("IO_HOME");
            else if (System.getenv("IO_HOME") != null)
               dir = System.getenv("IO_HOME");
            if(dir!=null)
               inStream = getStreamFromDirectory();
         }
         if(inStream!=null) {
            runtimeLicense = License.load(inStream);
            updateCache();
         }
      } finally {
         if (inStream != null)
            try { inStream.close(); } catch (Exception ex) {}
      }
   }
   
   /**
    * Loads the runtime license from the classpath of the supplied type.
    * @param complexTypeClass <code>Class</code> of the <code>ComplexDataType</code>
    *   field we are checking the license for
    * @exception LicenseException A problem was encountered with the license
    */
   private void getLicenseFromClasspath(Class complexTypeClass)throws LicenseException {
      InputStream inStream = null;
      try{
         // The leading slash resolves from the root of the type's class loader, not its package.
         inStream = complexTypeClass.getResourceAsStream( "/biz/c24/api/license-ads.dat" );
         runtimeLicense= License.load(inStream);
         updateCache();
      } finally {
         if (inStream != null)
            try { inStream.close(); } catch (Exception ex) {}
      }
   }

   /**
    * Return the runtime license, loading it if needed.
    * @param complexTypeClass <code>Class</code> of the <code>ComplexDataType</code>
    *   field we are checking the license for
    * @return Runtime license for the current C24 IO installation
    * @exception LicenseException A problem was encountered with the license
    */
   private License getRuntimeLicense(Class complexTypeClass)throws LicenseException {
      // The directory is tried before the classpath. Loading happens only while no license is
      // held, so setRuntimeLicenseDirectory has no effect once a license is loaded.
      synchronized(this) {
         if(runtimeLicense==null) getLicenseFromDirectory();
         if(runtimeLicense==null) getLicenseFromClasspath(complexTypeClass);
      }
      return runtimeLicense;
}

	/**
	 * The caller keeps ownership of the stream; it is not closed here.
	 */
	public void setRuntimeLicense(InputStream inStream) throws LicenseException{
		synchronized(this) {
			runtimeLicense=License.load(inStream);
			updateCache();
		}
	}

   /**
    * Sets the runtime license using the license stored at the file location
    * given in dir. If the file is a directory, then it will look for files with
    * names starting 'license' and ending '.dat'
    * For instance, this will look in "/home/user/" for files called "license*.dat":
    * <pre>RuntimeManager.getInstance().setRuntimeLicense("/home/user");</pre>
    * This can be also used for absolute file name.
    * <pre>RuntimeManager.getInstance().setRuntimeLicense("/home/user/myLicense.dat");</pre>
    * @param location The dir or file in which to look for the licence file
    * @throws LicenseException A problem was encountered with the license
    * @throws java.io.IOException The file/directory could not be found or was not readable
    */
   public void setRuntimeLicense(String location) throws LicenseException, IOException{
      try{
         File f = new File(location);
         InputStream inStream;
         if(f.isDirectory()){
            dir = location;
            inStream = getStreamFromDirectory();
         } else {
            inStream = new FileInputStream(f.getAbsolutePath());
         }
         setRuntimeLicense(inStream);
      }catch(IOException ioe){
         // The cause is kept; only the message is extended.
         throw new IOException("There was an error with the C24 license file you provided.\r\n"+ioe,ioe);
      }
   }

   public void setRuntimeLicenseDirectory(String dir) {
      this.dir = dir;
   }
   public String getRuntimeLicenseDirectory() {
      return dir;
   }
   
   /**
    * Returns an input stream to the runtime license file using the directory/filename
    * which was detected either from the environment or from user code.
    * @return The license as an InputStream
    * @throws LicenseException
    */
   private InputStream getStreamFromDirectory()throws LicenseException{
      InputStream inStream = null;
         File licenseDir = new File(dir);
         if(!licenseDir.isDirectory()) throw new LicenseException("The supplied path to the license is not a directory");
         File[] files = licenseDir.listFiles();
      outer:
         for(int i=0; i < files.length; i++){
            File f = files[i];
            if(f.getName().startsWith("license") && f.getName().endsWith(".dat")){
               try{
                  inStream = new FileInputStream(f.getAbsolutePath());
                  break outer;
               }catch(IOException ioe){
                  throw new LicenseException("There was a problem reading your C24 license in your IO_HOME folder " + dir);
               }
            }
         }
      return inStream;
   }
   
   private void updateCache() {
      licensePermissionsCache.clear();
      License.ProductLicense IOLicense = runtimeLicense.getProductLicense(IO.PRODUCT);
      // The whole map is replaced by the product's permissions. An empty String[] value means
      // every message in that library is allowed.
      licensePermissionsCache = IOLicense.permissions();
      licenseText = IOLicense.getTextualLicense();
   }
   
    /**
     * Checks the active runtime license for the supplied <code>ComplexDataType</code>.
     * @param complexDataType <code>ComplexDataType</code> we are checking the runtime license for
     * @return true if the licence is valid and is enabled
     * @exception LicenseException A problem was encountered with the license
     */
   public boolean checkStatus(ComplexDataType complexDataType) throws LicenseException{
      // Returns true or throws; it never returns false. Only the very type that passed is taken
      // as checked, so another type of the same class, in its own model, is checked again.
      if(validTypes.get(complexDataType.getClass().getName()) == complexDataType) return true;
      License license = getRuntimeLicense(complexDataType.getClass());
      isEnabled(complexDataType, license);
      checkRefImplLicense(license);
      // Reference-implementation licenses are never cached, so the 30-minute limit is checked on
      // every call.
      if(!license.isReferenceImplementation()) validTypes.put(complexDataType.getClass().getName(), complexDataType);
      return true;
   }
   

   private void isEnabled(ComplexDataType complexDataType, License license) throws LicenseException{
      if(license.isC24Licensee()) return;
      if(complexDataType.getModel() == null) return;
      String uniqueID = complexDataType.getModel().getUniqueID();
      // With no license text, a null ID passes and any other ID fails. An empty ID also fails.
      if(Utils.isEmpty(licenseText)||Utils.isEmpty(uniqueID)) {
         if(uniqueID == null) return;
         throw new LicenseException("You do not have a license to use Library " + complexDataType.getModel().getName());
      }
      if("PREBUILT".equals(uniqueID)){ // always allowed for anySwiftMt licensees.
         if(!licensePermissionsCache.containsKey("ANY_SWIFTMT")) throw new LicenseException("Your license does not permit you to use SWIFT MT.");
         return;
      }
      String[] arr = (String[])licensePermissionsCache.get(uniqueID);
      try {
         // A "fin" model in a swift namespace with no direct entry is looked up by family: the
         // character at index 4 of the name gives the key. Example: "fin.103" gives "SWIFTMT1nn".
         if (arr==null && complexDataType.getModel().getName().startsWith("fin") && complexDataType.getModel().getTargetNamespace().contains("swift")){
            StringBuffer mtNamespaceBuf = new StringBuffer("SWIFTMT");
            mtNamespaceBuf.append(complexDataType.getModel().getName().substring(4,5)).append("nn");
            String mtNamespace = mtNamespaceBuf.toString();
            arr = (String[])licensePermissionsCache.get(mtNamespace);
            if (arr==null){
               throw new LicenseException("You do not have a license to use Library " + complexDataType.getModel().getName());
            }
            if (arr.length == 0)
               return;
            else if (!containsUniqueID(uniqueID, arr))
               throw new LicenseException("You do not have a license to use Library " + complexDataType.getModel().getName());
            return;
         }
      }
      // If this generates an exception?  Ignore and attempt to use the default logic instead....
      catch (RuntimeException re) {}
      if(arr==null) throw new LicenseException("You do not have a license to use Library " + complexDataType.getModel().getName());
      if (arr.length == 0)
         return;
      // Some swift message bits need more fine-grained security! Check now
      if(uniqueID.startsWith("SWIFTMT")) {
         // It's possible that this is a swift message to check against the swift permissions
         // The name will start with mtxxx
         String name = complexDataType.getName();
         if(name == null || name.length() < 5) return;
         // The message code is the first five characters of the type name plus the first known
         // suffix found anywhere in it. The suffixes are tested in this order.
         String message = name.substring(0,5);
            // It might have one of the known endings
         if(name.contains("PLUS")) {
            message += "PLUS";
         } else if(name.contains("STP")) {
            message += "STP";
         } else if(name.contains("REMIT")) {
            message += "REMIT";
         } else if(name.contains("COV")) {
            message += "COV";
         } else if(name.contains("IRSLST")) {
            message += "IRSLST";
         } else if(name.contains("W8BEN")) {
            message += "W8BEN";
         }
         
         // Codes that don't match the pattern pass without a per-message check.
         if(licensedMessagePattern.matcher(message).matches()) {
            if(containsUniqueID(message,arr)) {
               return; // licensed because it met this case
            } else {
               throw new LicenseException("You do not have a license to use Library " + complexDataType.getModel().getName()+ " message "+message+".");
            }
         }
         // It is not a licensed message specifically - shouldn't fail because it is probably an old swift lic
         return;
      }
   }
   
   private boolean containsUniqueID(String message, String[] arr) {
      for(int i=0; i < arr.length; i++) {
         if(Utils.eq(message, arr[i])) return true;
      }
      return false;
   }
   
   private void checkRefImplLicense(License license) throws LicenseException{
      if(!license.isReferenceImplementation()) return;
      // The clock starts at the first check with a reference license. It is never reset, even if
      // the license is replaced.
      if(startTime == 0)
         startTime = Calendar.getInstance().getTimeInMillis();
      long now = Calendar.getInstance().getTimeInMillis();
      // 30 minutes = 1,800,000 ms.
      if(now - startTime > (1000L*60*30)){
         throw new LicenseException("You are using a license designated for the Reference Implementations, which times out after 30 minutes");
      }
   }
   
   public License getRuntimeLicense() {
      return runtimeLicense;
   }
}
