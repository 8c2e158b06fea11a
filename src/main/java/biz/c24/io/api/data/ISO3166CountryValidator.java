package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class that stores the valid SWIFT defined Country Codes and Country Names. <br/>
 * <br/>
 * The Country code list is loaded from the file named by a system property.
 */
public class ISO3166CountryValidator implements Enumeration {

  private static final Logger LOG = Utils.DEFAULT_LOG;

  private static String[] countryCodes;
  private static String[] countryNames;

  /**
   * Initialisation method for the class, populates all internal static member variables.
   */
  public static void init() {
        File f = null;
        BufferedReader fr = null;
        try {
          // Three property names are tried in this order and the first one set wins. With none
          // set, the warning below is logged and both arrays end up empty.
          String fileName = Utils.stringSystemProperty(
              "biz.c24.io.api.data.ISO3166CountryCodeFileName", null);
          if (fileName == null) {
            fileName = Utils.stringSystemProperty("biz.c24.io.api.data.swift.CountryCodeFileName", null);
          }
          if (fileName == null) {
            fileName = Utils.stringSystemProperty("io.swift.countrycode.filename",null);
          }
          
            if (fileName != null) {
                File file = new File(fileName);
                // A name that is not an existing file is looked up as a resource on the system
                // class loader. If that resource is absent too, the reader cannot be built, and
                // the catch below leaves both arrays empty.
                if (!file.exists()) {
                    ClassLoader cl = ClassLoader.getSystemClassLoader();
                    fr = new BufferedReader(new InputStreamReader(cl.getResourceAsStream(fileName)));
                } else {
                    f = new File(fileName);
                    fr = new BufferedReader(new FileReader(f));
                }

                List countryCodeList = new ArrayList(250);
                List countryNameList = new ArrayList(250);

                // read the file into a stringbuffer
                StringBuffer sb = new StringBuffer();
                // Lines are rejoined with the platform separator, but the tokenizer splits on any
                // whitespace, so line breaks carry no meaning.
                String strLine = fr.readLine();
                while (strLine != null) {
                    sb.append(strLine);
                    strLine = fr.readLine();
                    if (strLine != null)
                        sb.append(System.getProperty("line.separator"));
                }

                StringTokenizer st = new StringTokenizer(sb.toString());
                while (st.hasMoreTokens()) {
                    String str = st.nextToken();
                    // A "CTU" token holds the two-letter code in chars 3-4 and the first name word
                    // after them, e.g. "CTUABAlpha" gives "AB" and "Alpha". A token under 5 chars,
                    // or a name word before any "CTU" token, throws and ends in the catch.
                    if (str.startsWith("CTU")) {
                        countryCodeList.add(new String(str.substring(3, 5)));
                        countryNameList.add(new String(str.substring(5, str.length())));
                    } else { // multiple words for the same country, therefore
                             // run in those words
                        String temp = (String) countryNameList.remove(countryNameList.size() - 1);
                        temp = temp + " " + str;
                        countryNameList.add(temp);
                    }
                }

                // convert the array lists into string arrays
                countryCodes = (String[]) (String[]) countryCodeList.toArray(new String[countryCodeList.size()]);
                countryNames = (String[]) (String[]) countryNameList.toArray(new String[countryNameList.size()]);
                // The return skips the empty-array reset below, which runs only after a missing
                // property or an exception.
                return;
            } else {
              if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN)){
                LOG.warn("No System property set for country code filename, use "+
                                 "-Dbiz.c24.io.api.data.ISO3166CountryCodeFileName=<filename>");
              }
            }
        } catch (Exception e) {
          if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.ERROR)){
            LOG.error("Country code file " + f + " can not be read", e);
          }
        } finally {
          try {
            if (fr != null) fr.close();
          } catch (IOException e) {} //ignore
        }
      
        // seems we have been unable to read the country codes from the file,
        // initialise
        // to empty arrays so subsequent processes can at least execute
        countryCodes = new String[]{};
        // Non-null empty arrays stop the getters from calling init again, so a failed load is not
        // retried.
        countryNames = new String[]{};
  }

  /**
   * Gets a list of all the valid SWIFT country codes.
   * 
   * @return The complete country code list, empty if it could not be loaded.
   */
  public static String[] getCountryCodes() {
    // Loads lazily on first use, and whatever init leaves, even empty, is kept from then on.
    if (countryCodes == null) {
      init();
    }

    return countryCodes;
  }
  
  /**
   * Returns the index of the country code value given
   * @param value The country code to look up.
   * @return The index of the country code, or -1 if it is not known.
   */
  public int getIndex(String value) {
    String[] ccs = getCountryCodes();
    for(int i = 0; i < ccs.length; i++) {
      // The match is exact and case-sensitive. A null value never matches and gives -1.
      if (ccs[i].equals(value)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets a list of all the valid SWIFT country names. Each name corresponds to the country code at
   * the same index.
   * 
   * @return The complete country name list, empty if it could not be loaded.
   */
  public static String[] getCountryNames() {
    if (countryNames == null) {
      init();
    }

    return countryNames;
  }

  /**
   * Validate the values against the SWIFT defined Country Code values listed in the format
   * specification.
   */
  public boolean validate(Object object, DataComponent component, ComplexDataObject obj,
      ValidationManager validationManager) throws ValidationException {

    // With nothing loaded, every value would fail, so only the generic check runs.
    if (getCount() == 0) {
      // no country codes loaded, so only do the generic check
      return SimpleValidator.getInstance().validate(object, component, obj, validationManager);
    }

    String stringToCheck = Utils.formatObjectContent(component, object);
    // A null formatted value passes, because validateString accepts null.
    if (validateString(stringToCheck)) {
      return true;
    }
    // otherwise fire a validation event and fail.

    ValidationEvent ve = new ValidationEvent(object, component, obj,
        ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage(
            "The value is not a valid SWIFT Country Code"), "T73");
    validationManager.fireValidationEvent(ve);
    return false;

  }

  /**
   * Ensure that the String passed is a valid SWIFT country code.
   * 
   * @param countryCode The String to test.
   * @return True if the value is a valid country code or null, false otherwise.
   */
  public boolean validateString(String countryCode) {
    if (countryCode != null) {
      final int count = getCount();
      for (int i = 0; i < count; i++) {
        if (getValue(i).equals(countryCode)) {
          return true;
        }
      }

      return false;
    }
    // Null is accepted, so an absent value is not reported as an invalid code.
    return true;
  }

  /**
   * Gets the country code at the given index.
   * 
   * @see Enumeration#getValue(int)
   */
  public String getValue(int index) {
    // The index must be in 0..getCount()-1, otherwise the array access throws.
    return getCountryCodes()[index];
  }

  /**
   * @see Enumeration#getName(int)
   */
  public String getName(int index) {
    // Names share their index with the codes from getValue.
    return getCountryNames()[index];
  }

  /**
   * @see Enumeration#getAnnotation(int)
   */
  public Annotation getAnnotation(int index) {
    return null;
  }

  /**
   * @see Enumeration#getCount()
   */
  public int getCount() {
    return getCountryCodes().length;
  }

  /**
   * @see ValidationRule#getAnnotation()
   */
  public Annotation getAnnotation() {
    return null;
  }

  /**
   * @see ValidationRule#getName()
   */
  public String getName() {
    return "SWIFT Country Code validator";
  }

  /**
   * @see ValidationRule#getErrorCode()
   */
  public String getErrorCode() {
    return null;
  }

}
