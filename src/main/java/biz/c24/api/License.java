/*
 * Reads and checks a product license held as an XML document, then reports which products and
 * components it enables and until when. load(File) picks one file named license*.dat in a
 * directory, or takes a given file, and hands its stream to load(InputStream). That method parses
 * the XML, fills a License with nested ProductLicense and ComponentLicense objects, and feeds the
 * attribute values into SHA digests that must match the checksums stored in the document. With no
 * file or stream, or a directory holding no license file, the constructor builds an open-edition
 * license instead. Callers then query by product and component type, and each ComponentLicense
 * combines its status with its own or the license's expiry date.
 */
package biz.c24.api;

import biz.c24.ComponentType;
import biz.c24.EditionType;
import biz.c24.EulaType;
import biz.c24.ProductInfo;
import biz.c24.ProductType;
import biz.c24.VersionNumber;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Base64Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A class that encapsulates all the licensing details for the C24 IO APIs. This class 
 * defines the link between products and components and how items should be enabled
 * and expired.
 * 
 */
public final class License {
    
    /**
     * Licensee name that isC24Licensee compares against by exact, case-sensitive equality.
     */
    public static final String C24_TECHNOLOGIES = "C24 Technologies Limited";
    
    /**
     * Always true, so each check that tests it depends only on its other condition.
     */
    private static final boolean CAPABILITIES_ENABLED = true;
    
    /**
     * Maps each ProductType key to its ProductInfo, and load(InputStream) rejects any product name
     * without an entry. An Error raised while setting up the IO entry is swallowed and leaves the
     * map empty, in which case any license naming a product fails to load.
     */
    private static final Map PRODUCTS = new HashMap();
    static {
        try {
    
            PRODUCTS.put(IO.PRODUCT, IO.getInstance());
            
        } catch (Error e) {
        }
    }
    
    /**
     * Licensee name given to open-edition licenses; getExpiryDateStr tests for it to show
     * "Unlicensed" instead of a date.
     */
    private static final String OPEN_EDITION_LICENSEE_NAME = "Open";
    
    /**
     * Key that permissions() maps to itself whenever a textual license line starts with SWIFTMT.
     */
    public static final String FREE_SWIFTMT = "ANY_SWIFTMT";
    
    /**
     * Checksum read from the license element; load(InputStream) compares it with the Base64 form
     * of the main digest.
     */
    private String checksum;
    private String licensee;
    private String licenseeDescription;
    /**
     * Left null when the document has no expiryDate attribute; open-edition licenses set it 25
     * years ahead.
     */
    private Date expiryDate;
    private boolean evaluation;
    private boolean referenceImplementation;
    private boolean designtime;
    private boolean runtime;
    private boolean sdo;
    /**
     * ProductLicense objects in the order they were added; lookups by type scan the list and
     * return the first match.
     */
    private List productLicenses = new ArrayList();
    /**
     * Set only by load(File), to the file actually read; stays null for licenses built from a
     * stream or as open edition.
     */
    private File file;
    
    /**
     * The date format of the license expiry.
     */
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Component is not available to the system.
     */
    public static final int STATUS_GREYED = 0;
    
    /**
     * Component is enabled, ie. the component can be used in the system.
     */
    public static final int STATUS_ENABLED = 1;
    
    /**
     * Component is disabled, ie. the component cannot be used in the system.
     */
    public static final int STATUS_DISABLED = 2;
    
    /**
     * Creates a <CODE>License</CODE> object.
     * @param openEdition if true, the license is populated as an open edition license
     */
    public License(boolean openEdition) {
        // With openEdition false every field keeps its default and the caller fills it in, as
        // load(InputStream) does.
        if (openEdition) {
            Calendar cal = Calendar.getInstance();
            // Expiry is 25 years after the moment of construction, to the same time of day.
            cal.add(Calendar.YEAR, 25);
            
            // no licence validation for open edition.
            licensee = OPEN_EDITION_LICENSEE_NAME;
            licenseeDescription = "";
            expiryDate = cal.getTime();
            designtime = true;
            runtime = true;
        
            // The open-edition license holds exactly one product license, for IO, at the current
            // build version.
            ProductLicense ioPL = addProductLicense();
            ioPL.product = IO.getInstance();
            ioPL.version = IO.getBuildVersion().toString();
            ioPL.edition = EditionType.OPEN;
            ioPL.oem = false;
            
            // Only components included in the open edition are enabled here; the loop below adds
            // the rest with the default greyed status.
            ComponentType[] arr = IO.getInstance().getComponentTypes();
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].isIncludedInEdition(EditionType.OPEN)) {
                    ioPL.addComponentLicense(arr[i]).status = STATUS_ENABLED;
                }
            }
            
            // initialise any other product licenses:
            for (int i = 0, len = getProductLicenseCount(); i < len; i++) {
                ProductLicense pl = getProductLicense(i);
                ComponentType[] componentTypes = pl.getProduct().getComponentTypes();
                for (int j = 0; j < componentTypes.length; j++) {
                    if (pl.getComponentLicense(componentTypes[j]) == null) {
                        pl.addComponentLicense(componentTypes[j]);
                    }
                }
            }
            
        }
    }
    
    /**
     * Load a license using the current working directory.
     * @throws LicenseException
     * @see #load(File)
     */
    public static License load() throws LicenseException {
        // The relative path "." stands for the process's working directory, which load(File) then
        // canonicalizes.
        return load(new File("."));
    }
    
    /**
     * Load a license from a license file or a directory. The directory or file should contain only one file of the
     * form <code>license*.dat</code>. If no valid files are detected, an open edition license will be
     * returned. If more than one license file is detected due to a misconfiguration,
     * a {@link LicenseException} is thrown.
     * @param file license file or a directory containing it to attempt to read.
     * @throws LicenseException
     */
    public static License load(File file) throws LicenseException {
        if (file == null) { 
            // A null file yields an open-edition license rather than an error.
            return new License(true);
        } else {
            try {
                // If canonicalization fails, the original File is kept and loading continues with
                // it.
                file = file.getCanonicalFile();
            } catch (IOException ioe) {
                // ignore for the time being.
            }
        }
        File licenseFile = null;
        // Only direct children whose names start with "license" and end with ".dat" count, and
        // subdirectories are not searched. For example, license.dat and license-prod.dat side by
        // side count as two and raise the exception below.
        if (file.isDirectory()) {
            File[] directoryContents = file.listFiles();
            int licenseFileCount = 0;
            for (int i = 0; i < directoryContents.length; i++) {
                
                File f = directoryContents[i];
                if (f.getName().startsWith("license") && f.getName().endsWith(".dat")) {
                    licenseFileCount++;
                    licenseFile = f;
                }
            }
            if (licenseFileCount > 1) {
                throw new LicenseException("There is more than one license file present in '" + file.getAbsolutePath() +
                        "', please delete all but the desired one and restart.");
            } else if (licenseFileCount == 0) {
                return new License(true);
            }
        } else {
            // A path that is not a directory is read as the license file whatever its name; if it
            // does not exist, the FileNotFoundException below reports it.
            licenseFile = file;
        }
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(licenseFile);
            // load(InputStream) parses the whole document before the finally block closes the
            // stream.
            License l = load(fs);
            // Recorded only after a successful load, since any exception leaves no License to hold
            // it.
            l.file = licenseFile;
            return l;
        } catch (FileNotFoundException e) {
            throw new LicenseException("License not found, please contact " + Utils.getSupportEmailAddress(true, false, false), e);
        } catch (IOException e) {
            throw new LicenseException("License causes an I/O error, please contact " + Utils.getSupportEmailAddress(true, false, false), e);
        } finally {
            try {
                if(fs != null) {
                    fs.close(); //need to close the license file
                }
            } catch (IOException ioe) {
                // ignore this for the time being.
            }
            
        }
    }
    
    /**
     * Load a license from a stream.
     * @param stream
     * @return the created license
     */
    public static License load(InputStream stream) throws LicenseException {
        if (stream == null) { 
            // A null stream yields an open-edition license, as in load(File).
            return new License(true);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Validation is on, but the handler below ignores every error and warning it receives, so
        // only failures the parser throws on by itself surface, as SAXException.
        factory.setValidating(true);
        try {
            // do not resolve external general entities from the license document
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler() {
                public void fatalError(SAXParseException exception) {
                }
                public void error(SAXParseException e) {
                }
                public void warning(SAXParseException err) {
                }
            });
            // Reads the whole stream; the caller owns the stream and closes it.
            Document document = builder.parse(stream);
            // Only the first element named license is read.
            Element l = (Element)document.getElementsByTagName("license").item(0);
            // The main digest covers, in this order: a fixed seed string, licensee, description,
            // expiry text, evaluation, the optional flags, then per product its name, version,
            // edition, oem byte and textual license. Changing the order or any byte encoding
            // changes the digest, and every existing license then fails the check. Licensee and
            // description are hashed as UTF-8; the other values use the platform default charset.
            MessageDigest mainMD = MessageDigest.getInstance("SHA");
            mainMD.update("Two cows in a field. What do you make of this mad cow disease?, Doesn't affect me mate, I'm a hovercraft.".getBytes());
            
            // Populate main license properties
            License license = new License(false);
            license.checksum = getAttributeValue(l, "checksum");
            license.licensee = getAttributeValue(l, "licensee");
            // An absent licensee adds nothing to the digest.
            if (license.licensee != null) {
                mainMD.update(license.licensee.getBytes("UTF-8"));
            }
            // License licensee description can be null. or be set to null.
            Node ld = l.getElementsByTagName("licenseeDescription").item(0);
            // Only the first child node's value is taken. A missing or empty element gives "",
            // which adds no bytes to the digest and keeps getLicenseeDescription non-null.
            if(null!=ld && null!=ld.getChildNodes().item(0)) {
              license.licenseeDescription = ld.getChildNodes().item(0).getNodeValue();
            }
            else {
              license.licenseeDescription = "";
            }
            
            mainMD.update(license.licenseeDescription.getBytes("UTF-8"));
            // The raw attribute text goes into the digest, not the parsed Date, so it is hashed
            // exactly as written.
            String expiryDate = getAttributeValue(l, "expiryDate");
            if (expiryDate != null) {
                license.expiryDate = DATE_FORMAT.parse(expiryDate);
                mainMD.update(expiryDate.getBytes());
            }
            String evaluation = getAttributeValue(l, "evaluation");
            // evaluation is the only license attribute whose absence is rejected; the other flags
            // default to false.
            if (evaluation == null) {
              throw new LicenseException("License is invalid - please contact " + Utils.getSupportEmailAddress(true, false, false));
            }
            // Boolean.valueOf is true only for "true" in any letter case. Any other text gives
            // false but is still hashed exactly as written.
            license.evaluation = Boolean.valueOf(evaluation).booleanValue();
            mainMD.update(evaluation.getBytes());
            String referenceImplementation = getAttributeValue(l, "reference_implementation");
            if (referenceImplementation != null) {
                license.referenceImplementation = Boolean.valueOf(referenceImplementation).booleanValue();
                mainMD.update(referenceImplementation.getBytes());
            }
            String runtime = getAttributeValue(l, "runtime");
            if(null!=runtime) {
              license.runtime = Boolean.valueOf(runtime).booleanValue();
              mainMD.update(runtime.getBytes());
            }
            String designtime = getAttributeValue(l, "designtime");
            if(null!=designtime) {
              license.designtime = Boolean.valueOf(designtime).booleanValue();
              mainMD.update(designtime.getBytes());
            }
            String sdo = getAttributeValue(l, "sdo");
            if(null!=sdo) {
              license.sdo = Boolean.valueOf(sdo).booleanValue();
              mainMD.update(sdo.getBytes());
            }
            
            // getElementsByTagName searches all descendants, so product elements at any depth
            // under license count.
            NodeList products = l.getElementsByTagName("product");
            for (int i = 0, pNum = products.getLength(); i < pNum; i++) {
                ProductLicense productLicense = license.addProductLicense();
                Element pl = (Element)products.item(i);
                String pn = getAttributeValue(pl, "product");
                ProductType pt = ProductType.getInstance(pn);
                ProductInfo product = (ProductInfo)PRODUCTS.get(pt);
                // The named product must have an entry in PRODUCTS, or loading stops here.
                if (CAPABILITIES_ENABLED && product == null) {
                    throw new LicenseException("License contains an invalid product '" + pt.getKey() + "', please contact " + Utils.getSupportEmailAddress(true, false, false));
                }
                productLicense.product = product;
                // Hashed before version and edition; the digest depends on this order.
                mainMD.update(pn.getBytes());
                
                productLicense.version = getAttributeValue(pl, "version");
                if (productLicense.version != null) {
                    mainMD.update(productLicense.version.getBytes());
                }
                String e = getAttributeValue(pl, "edition");
                // Without an edition attribute the edition stays null and is passed as null to
                // isIncludedInEdition below.
                if (e != null) {
                    productLicense.edition = EditionType.getInstance(e);
                    mainMD.update(e.getBytes());
                }
                // Initialise component licenses
                ComponentType[] componentTypes = productLicense.getProduct().getComponentTypes();
                for (int j = 0; j < componentTypes.length; j++) {
                    if (CAPABILITIES_ENABLED && componentTypes[j].isIncludedInEdition(productLicense.edition)) {
                        ProductLicense.ComponentLicense cl = productLicense.addComponentLicense(componentTypes[j]);
                        cl.status = STATUS_ENABLED;
                    }
                }
                // The oem flag is hashed as one byte, 1 or 0, not as its text. For example,
                // oem="TRUE" hashes as 1 and oem="yes" as 0.
                String oem = getAttributeValue(pl, "oem");
                if (oem != null) {
                    productLicense.oem = Boolean.valueOf(oem).booleanValue();
                    // the checksum includes the oem flag whenever the attribute is present
                    if(null!=oem)
                    mainMD.update((byte)(productLicense.oem?1:0));
                }
          
                // Component elements at any depth under this product element are read.
                NodeList components = pl.getElementsByTagName("component");
                for (int j = 0, cNum = components.getLength(); j < cNum; j++) {
                    String cn = getAttributeValue((Element)components.item(j), "component");
                    
                    
                    // When getInstance finds no type for the name, createInstance is called with
                    // the product's edition. The lookups below call getInstance(cn) again rather
                    // than using ct.
                    ComponentType ct = ComponentType.getInstance(cn);
                    if (ct == null) {
                        ct = ComponentType.createInstance(cn, productLicense.getEdition());
                    }
                    
                    //check if the optional component
                    //is not added to the product license.
                    //this happens when the license was purchased
                    //before the component addition
                    ProductLicense.ComponentLicense componentLicense = productLicense.getComponentLicense(ComponentType.getInstance(cn));
                    // A listed component that is missing from the edition-based set above is added
                    // here, so its status comes from the document alone.
                    if (CAPABILITIES_ENABLED && componentLicense == null) {
                        componentLicense = productLicense.addComponentLicense(ComponentType.getInstance(cn));
                    }
                    componentLicense.checksum = getAttributeValue((Element)components.item(j), "checksum");
                    
                    //Read the license details into the component-specific checksum.
                    MessageDigest componentMD = MessageDigest.getInstance("SHA");
                    componentMD.update("Two cows in a field. What do you make of this mad cow disease?, Doesn't affect me mate, I'm a hovercraft.".getBytes());
                    componentMD.update(license.licensee.getBytes());
                    componentMD.update(license.licenseeDescription.getBytes());
                    componentMD.update(expiryDate.getBytes());
                    componentMD.update(cn.getBytes());
                    
                    String cs = getAttributeValue((Element)components.item(j), "status");
                    // Only "on" and "off" change the status. Any other text leaves the status set
                    // above (enabled if the edition includes the component, otherwise greyed) but
                    // is still hashed.
                    if (cs.equals("on")) {
                        componentLicense.status = STATUS_ENABLED;
                    }
                    else if (cs.equals("off")) {
                        componentLicense.status = STATUS_DISABLED;
                    }
                    componentMD.update(cs.getBytes());
                    // A component expiry overrides the license expiry in
                    // ComponentLicense.getExpiryDate; without one, the component follows the
                    // license.
                    String ce = getAttributeValue((Element)components.item(j), "expiryDate");
                    if (ce != null) {
                        componentLicense.expiryDate = DATE_FORMAT.parse(ce);
                        componentMD.update(ce.getBytes());
                    }

                    //Now generate the checksum for this component. 
                    componentLicense.getChecksum();
                    // Any single component mismatch aborts the whole load before the main checksum
                    // is compared.
                    String check = Base64Utils.encode(componentMD.digest());
                    if (!componentLicense.getChecksum().equals(check)) {
                        throw new LicenseException("License contains invalid checksum, please contact " + Utils.getSupportEmailAddress(true, false, false));
                    }
                }
                
                // Adds a greyed entry for each component type of the product still missing one, so
                // every type has a ComponentLicense.
                ComponentType[] componentTypes2 = product.getComponentTypes();
                for(int j =0; j < componentTypes2.length; j++){
                    if(null==productLicense.getComponentLicense(componentTypes2[j])) {
                        productLicense.addComponentLicense(componentTypes2[j]);
                    }
                }
                
                // Only the first child node of the first textualLicense element is used; its text
                // is the last thing hashed for this product.
                NodeList textuals = pl.getElementsByTagName("textualLicense");
                int len =0;
                if (CAPABILITIES_ENABLED && 0<(len = textuals.getLength())) {
                    String t = textuals.item(0).getChildNodes().item(0).getNodeValue();
                    productLicense.textualLicense = null != t ? t : "";
                    mainMD.update(productLicense.textualLicense.getBytes());
                }
            }
            // The main check runs only after every product and component has been read and each
            // component checksum has passed.
            license.getChecksum();
            String check = Base64Utils.encode(mainMD.digest());
            if (!license.getChecksum().equals(check)) {
                throw new LicenseException("License contains invalid checksums, please contact " + Utils.getSupportEmailAddress(true, false, false));
            }
            // Parsed dates fall at the start of their day in the default time zone. A license is
            // therefore already expired during the whole of its stated expiry day.
            if (license.getExpiryDate().before(new Date())) {
                throw new LicenseExpiredException("License expired on " + expiryDate + ", please contact " + Utils.getSalesEmailAddress(true, false, false) + " to request a new license", license.evaluation, expiryDate, license.getExpiryDate().getTime());
            }
            return license;
        } catch (LicenseException e) {
            // Rethrown as is, so the catches below do not rewrap the messages built above.
            throw e;
        } catch (ParseException e) {
            // Thrown by DATE_FORMAT.parse for a license or component expiry that does not match
            // yyyy-MM-dd.
            throw new LicenseException("License contains an invalid date, please contact " + Utils.getSupportEmailAddress(true, false, false));
        } catch (SAXException e) {
            throw new LicenseException("License is invalid, please contact " + Utils.getSupportEmailAddress(true, false, false));
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseException("License algorithm not found, please contact " + Utils.getSupportEmailAddress(true, false, false));
        } catch (ParserConfigurationException e) {
            throw new LicenseException("License is invalid, please contact " + Utils.getSupportEmailAddress(true, false, false));
        } catch (IOException e) {
            throw new LicenseException("License is invalid, please contact " + Utils.getSupportEmailAddress(true, false, false), e);
        }
    }
    
    /**
     * Returns the count of whole days from now after which the expiry has passed, or -1 when the
     * expiry is at or beyond max days ahead. Example: now at noon on day 0, expiry at the start of
     * day 3, max 30. The loop tests noon on days 1 and 2 (not past) and noon on day 3 (past),
     * returning 3. An expiry already past returns 1.
     */
    public int daysUntilExpiry(int max) {
        GregorianCalendar futureCalendar = new GregorianCalendar();
        futureCalendar.add(GregorianCalendar.DAY_OF_YEAR, max);
        Date future = futureCalendar.getTime();
        if (getExpiryDate().before(future)) {
            GregorianCalendar todayCalendar = new GregorianCalendar();
            for (int i = 0; i < max; i++) {
                todayCalendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
                if (todayCalendar.getTime().compareTo(getExpiryDate()) > 0) {
                    return i + 1;
                }
            }
        }
        // Also reached when max is zero or negative, since then no expiry lies before the window's
        // end or the loop does not run.
        return -1;
    }
    
    /**
     * Exact, case-sensitive comparison against four fixed names; the open-edition licensee name is
     * not among them.
     */
    public boolean isC24Licensee() {
        return licensee.equals(C24_TECHNOLOGIES)
            || licensee.equals("Progress Software")
            || licensee.equals("IONA Technologies")
            || licensee.equals("Century 24 Solutions Ltd");
    }
    
    public String getLicensee() {
        return licensee;
    }
    
    public String getLicenseeDescription() {
      return licenseeDescription;
    }
    
    public Date getExpiryDate() {
        return expiryDate;
    }
    
    public String getExpiryDateStr() {
        // Also applies to a loaded license whose licensee attribute equals the open-edition name.
        if (OPEN_EDITION_LICENSEE_NAME.equals(licensee)) {
            return "Unlicensed";
        } else {
            return DATE_FORMAT.format(expiryDate);
        }
    }
    
    public boolean isEvaluation() {
        return evaluation;
    }
    
    public boolean isReferenceImplementation() {
        return referenceImplementation;
    }
    
    public boolean isRuntime() {
      return runtime;
    }
    
    public boolean isDesigntime() {
      return designtime;
    }
    
    public boolean isSdo() {
      return sdo;
    }
    
    public String getPurchaseKey() {
        // Base64 of the expiry text, a hyphen and the licensee, in the platform default charset.
        // For an open-edition license it encodes "Unlicensed-Open".
        return Base64Utils.encode(new String(getExpiryDateStr() + "-" + getLicensee()).getBytes());
    }
    
    public String getChecksum() {
        return checksum;
    }

    public int getProductLicenseCount() {
        return productLicenses.size();
    }
    public ProductLicense getProductLicense(int index) {
        return (ProductLicense)productLicenses.get(index);
    }
    public ProductLicense getProductLicense(ProductType type) {
        for (int i = 0, len = getProductLicenseCount(); i < len; i++) {
            // Compared with ==, so only the identical ProductType instance matches; the first
            // matching product license wins.
            if (getProductLicense(i).getProduct().getProductType() == type) {
                return getProductLicense(i);
            }
        }
        return null;
    }
    public void checkProductLicenseVersion(ProductType type, VersionNumber vn) throws LicenseException {
        // A missing product license fails with the product key; otherwise that product license's
        // version check decides.
        ProductLicense pl = getProductLicense(type);
        if (pl == null) {
            throw new LicenseException("License not valid for " + type.getKey());
        } else {
            pl.checkVersion(vn);
        }
    }

    public ProductLicense.ComponentLicense getProductComponentLicense(ProductType prodType, ComponentType compType) {
        ProductLicense pl = getProductLicense(prodType);
        if (pl != null) {
            return pl.getComponentLicense(compType);
        } else {
            return null;
        }
    }
    
    public File getFile() {
        return file;
    }
    
    public boolean isProductComponentLicenseEnabled(ProductType prodType, ComponentType compType) {
        ProductLicense.ComponentLicense cl = getProductComponentLicense(prodType, compType);
        if (cl == null) {
            return false;
        } else {
            return cl.isEnabled();
        }
    }

    public boolean isProductComponentLicenseDisabled(ProductType prodType, ComponentType compType) {
        ProductLicense.ComponentLicense cl = getProductComponentLicense(prodType, compType);
        if (cl == null) {
            return false;
        } else {
            return cl.isDisabled();
        }
    }

    public boolean isProductComponentLicenseGreyed(ProductType prodType, ComponentType compType) {
        // Greyed means neither enabled nor disabled. That covers a component absent from the
        // license, one with greyed status, and an enabled one whose expiry has passed.
        return !isProductComponentLicenseEnabled(prodType, compType) && !isProductComponentLicenseDisabled(prodType, compType);
    }

    private static String getAttributeValue(Element e, String name) {
        // Returns null when the attribute is absent, which callers use to treat optional
        // attributes as missing.
        Node node = e.getAttributes().getNamedItem(name);
        if (null != node) return node.getNodeValue();
        return null;
    }
    
    /**
     * Called only from inside License, by the open-edition constructor and by load(InputStream).
     */
    private ProductLicense addProductLicense() {
        ProductLicense pl = new ProductLicense();
        productLicenses.add(pl);
        return pl;
    }
    
    /**
     * An inner class, so each product license belongs to one License. Only License creates it,
     * through addProductLicense, and sets its fields directly.
     */
    public final class ProductLicense {
        
        private ProductInfo product;
        private String version;
        private EditionType edition;
        private boolean oem;
        private List componentLicenses = new ArrayList();
        private String textualLicense;
        
        private ProductLicense() {
        }
        
        /**
         * Reads version as release.major.minor; the minor part may carry a b suffix, an _ build,
         * -SNAPSHOT or -RC. Each stated part must not be below the matching part of vn, and an "x"
         * part accepts everything from that part on. For example, "3.1.x" accepts 3.1.9 and 3.0.2
         * but rejects 3.2.0 and 4.0.0.
         */
        public void checkVersion(VersionNumber vn) throws LicenseException {
            String release = version.substring(0, version.indexOf('.'));
            String major = version.substring(version.indexOf('.') + 1, version.lastIndexOf('.'));
            String minor = version.substring(version.lastIndexOf('.') + 1, version.length());
            String build = "x";
            // A b cuts the minor part first, then _ splits off the build. For example, "4b12"
            // becomes "4", and "4_7" becomes minor "4" with build "7".
            if (minor.indexOf('b') != -1) {
                minor = minor.substring(0, minor.indexOf('b'));
            }
            if (minor.indexOf('_') != -1) {
                build = minor.substring(minor.indexOf('_') + 1);
                minor = minor.substring(0, minor.indexOf('_'));
            }
            // Strip a "-SNAPSHOT" suffix from the minor version.
            if( minor.indexOf("-SNAPSHOT") != -1 ) {
              minor = minor.substring( 0, minor.indexOf("-SNAPSHOT") );
            }
            // Adding extra handling support for "-RC" release candidates.
            if( minor.indexOf("-RC") != -1 ) {
              minor = minor.substring( 0, minor.indexOf("-RC") );
            }
                  
            // An "x" release accepts any version without parsing the other parts.
            if (release.equals("x")) {
                return;
            }
            if (Integer.parseInt(release) < vn.getRelease()) {
                throw new LicenseException("License not valid for version " + vn.toString() + ", please contact " + Utils.getSupportEmailAddress(true, false, false));
            }
            if (major.equals("x")) {
                return;
            }
            if (Integer.parseInt(major) < vn.getMajorVersion()) {
                throw new LicenseException("License not valid for version " + vn.toString() + ", please contact " + Utils.getSupportEmailAddress(true, false, false));
            }
            if (minor.equals("x")) {
                return;
            }
            if (Integer.parseInt(minor) < vn.getMinorVersion()) {
                throw new LicenseException("License not valid for version " + vn.toString() + ", please contact " + Utils.getSupportEmailAddress(true, false, false));
            }
            if (build.equals("x")) {
                return;
            }
        }
        
        public ProductInfo getProduct() {
            return product;
        }
        public String getVersion() {
            return version;
        }
        public EditionType getEdition() {
            return edition;
        }
        
        public boolean isOEM() {
            return oem;
        }
        public EulaType getEula() {
            // Every product license reports the generic EULA, whatever its product or edition.
            return EulaType.GENERIC;
        }
        
        /**
         * Private, so only License code can add entries. It rejects a second entry for the same
         * type, which is why callers check getComponentLicense first.
         */
        private ComponentLicense addComponentLicense(ComponentType component) {
            if (getComponentLicense(component) != null) {
                throw new RuntimeException("License already added");
            }
            ComponentLicense cl = new ComponentLicense(component);
            componentLicenses.add(cl);
            return cl;
        }
        public int getComponentLicenseCount() {
            return componentLicenses.size();
        }
        public ComponentLicense getComponentLicense(int index) {
            return (ComponentLicense)componentLicenses.get(index);
        }
        public ComponentLicense getComponentLicense(ComponentType type) {
            for (int i = 0, len = getComponentLicenseCount(); i < len; i++) {
                // Matches by reference and returns the first hit, or null if the type has no
                // entry.
                if (getComponentLicense(i).getComponent() == type) {
                    return getComponentLicense(i);
                }
            }
            return null;
        }
        public boolean isComponentLicenseEnabled(ComponentType type) {
            ComponentLicense cl = getComponentLicense(type);
            if (cl == null) {
                return false;
            } else {
                return cl.isEnabled();
            }
        }
        public boolean isComponentLicenseDisabled(ComponentType type) {
            ComponentLicense cl = getComponentLicense(type);
            if (cl == null) {
                return false;
            } else {
                return cl.isDisabled();
            }
        }
        public boolean isComponentLicenseGreyed(ComponentType type) {
            // True for a missing entry as well as for a greyed or expired one.
            return !isComponentLicenseEnabled(type) && !isComponentLicenseDisabled(type);
        }
        public String getTextualLicense() {
          return textualLicense;
        }
        
        public String toString() {
            // Uses the product's type key as the display text.
            return product.getProductType().getKey();
        }

        /**
         * Gets the set of permissions for this product.
         * 
         * @return A map where the key is the "label" that preceeds a line in
         * the license, for example:
         * 
            WSDL: [... space seperated list of links...]
                         
            SWIFTMT: 522 524 503

            The key for the first line is "WSDL".  The key for the second line is SWIFTMT.
         * 
         * The value in the map is an array of string values, separated by spaces.  So the value for the first line will be every
         * field seperated by a space after the label.  Lines with the same label are merged into a single array.
         * Any line starting with SWIFTMT also adds the entry ANY_SWIFTMT.
         * 
         */
        public Map permissions() {
          // Builds a new map on every call. For example, the lines "SWIFTMT: 522 524", "SWIFTMT:
          // 503" and "WSDL a" map SWIFTMT to [522, 524, 503] and WSDL to [a]. ANY_SWIFTMT maps to
          // the String "ANY_SWIFTMT", not to an array like the other values.
          Map licensePermissionsCache = new HashMap();
          if (Utils.empty(getTextualLicense())) {
            return licensePermissionsCache;
          }
          //Split the textual licence in to lines
          StringTokenizer newLineST = new StringTokenizer(getTextualLicense(), "\r\n");
          //For every line add the tokens to the map:
          while (newLineST.hasMoreTokens()) {
            String[] arr = null;
            String identifier = null;
            int index = 0;
            String token = newLineST.nextToken();
            // Tested on the raw line, so any label beginning with SWIFTMT triggers it, with or
            // without a colon.
            if (token.startsWith("SWIFTMT")) {
              licensePermissionsCache.put(FREE_SWIFTMT, FREE_SWIFTMT);
            }
            //Split the line at the spaces:
            StringTokenizer spaceST = new StringTokenizer(token, " ");
            // The first space-separated word is the label; a trailing colon is removed so that
            // "WSDL:" and "WSDL" share one entry.
            identifier = spaceST.nextToken();
            if (identifier.endsWith(":")) {
              identifier = identifier.substring(0, identifier.length()-1);
            }
            //Find the array from the cache
            arr = (String[])licensePermissionsCache.get(identifier);
            if (arr == null) {
              //The array does not yet exist, create it
              arr = new String[spaceST.countTokens()];
              licensePermissionsCache.put(identifier, arr);
            }
            else {
              // index starts at the old length so new values land after the copied ones; [522,
              // 524] plus a line holding 503 becomes [522, 524, 503].
              index = arr.length;
              //An array already exists, so create a new one with the size
              //of both of them, copy the old values into the new array
              //and replace it in the cache
              String[] tempArr = new String[arr.length + spaceST.countTokens()];
              System.arraycopy(arr, 0, tempArr, 0, arr.length);
              arr = tempArr;
              licensePermissionsCache.put(identifier, arr);
            }
            //Iterate over the remaining tokens in the string adding them to the array:
            while(spaceST.hasMoreTokens()) {
              String token2 = spaceST.nextToken();
              arr[index++] = token2;
            }
          }
          return licensePermissionsCache;
        }
        
        /**
         * An inner class of ProductLicense, so it reaches the enclosing License's expiry through
         * License.this.
         */
        public final class ComponentLicense {
            
            private ComponentType component;
            private Date expiryDate;
            /**
             * Starts greyed; only License code changes it.
             */
            private int status = STATUS_GREYED;
            private String checksum;
            
            private ComponentLicense(ComponentType component) {
                // Every entry must name a component, so getComponent and toString never see null.
                if (component == null) {
                    throw new NullPointerException();
                }
                this.component = component;
            }
            
            public ComponentType getComponent() {
                return component;
            }
            public Date getExpiryDate() {
                // Falls back to the license expiry, which for an open-edition license is 25 years
                // after its construction.
                if (expiryDate == null) {
                    return License.this.expiryDate;
                } else {
                    return expiryDate;
                }
            }
            public String getExpiryDateStr() {
                // A component without its own date shows "Unlicensed" under an open-edition
                // license.
                if (expiryDate == null) {
                    return License.this.getExpiryDateStr();
                } else {
                    return License.DATE_FORMAT.format(expiryDate);
                }
            }
            public int getStatus() {
                return status;
            }
            public String getStatusString() {
                if (status == STATUS_ENABLED) {
                    return "Enabled";
                } else if (status == STATUS_DISABLED) {
                    return "Disabled";
                } else {
                    return "Greyed Out";
                }
            }
            public String getChecksum() {
                return checksum;
            }

            public boolean isEnabled() {
                // Needs both the enabled status and a current time not past the expiry. Since
                // parsed dates fall at the start of their day, an enabled component stops counting
                // as enabled once that day begins.
                return status == STATUS_ENABLED && new Date().compareTo(getExpiryDate()) <= 0;
            }

            public boolean isDisabled() {
                return status == STATUS_DISABLED;
            }

            public boolean isGreyed() {
                // Greyed covers the greyed status and also an enabled status whose expiry has
                // passed.
                return !isEnabled() && !isDisabled();
            }

            public String toString() {
                return component.getKey();
            }

        }
        
    }
    
}
