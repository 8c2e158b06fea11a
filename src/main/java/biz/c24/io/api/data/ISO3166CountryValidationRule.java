/*
 * Checks that a value is one of the country codes read from an external reference file. The static
 * arrays countryCodes and countryNames are shared by all instances and filled lazily by init,
 * which the getters and validate call while the arrays are unset. A missing property or any
 * failure leaves both arrays empty. With no codes loaded, validate falls back to SimpleValidator,
 * so any value that validator accepts passes. Otherwise the formatted value must equal one of the
 * codes exactly, case included.
 */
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
 * For matching SWIFT Country Codes (ISO3166).
 *
 */
public class ISO3166CountryValidationRule extends DefaultValidationRule {
    
    private static final Logger LOG = Utils.DEFAULT_LOG;
    
    /**
     * Index i of countryCodes pairs with index i of countryNames; null means init has not run yet.
     */
    private static String[] countryCodes = null;
    private static String[] countryNames = null;

    /**
     * Tries three system properties in order. A name that is not an existing file is looked up on
     * the system class path; if it is absent there, the reader cannot be built and the warning
     * below is logged.
     */
    public static void init() {
        File resource = null;
        BufferedReader br = null;
        try {
            String countryCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.ISO3166CountryCodeFileName", null);
            if (countryCodeFile == null)
                countryCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.swift.CountryCodeFileName", null);
            if (countryCodeFile == null)
                countryCodeFile = Utils.stringSystemProperty("io.swift.countrycode.filename", null);
            if (countryCodeFile != null) {                
                // resource stays a File so that the catch block's warning can name it.
                resource = new File(countryCodeFile);
                List countryCodeList = new ArrayList(250);
                List countryNameList = new ArrayList(250);
                StringBuffer sb = new StringBuffer();
                br = new BufferedReader(resource.exists() ? new FileReader(resource)
                        : new InputStreamReader(ClassLoader.getSystemClassLoader().getResourceAsStream(countryCodeFile)));
                
                // Read reference file into a single string
                String line = br.readLine();
                while(line != null) {
                    sb.append(line);
                    line = br.readLine();
                    if(line != null) {
                        // Separators go only between lines, so the last line gets none; the
                        // tokenizer splits on any whitespace anyway.
                        sb.append(System.getProperty("line.separator"));
                    }
                }
                
                // Tokenise the string
                StringTokenizer st = new StringTokenizer(sb.toString());
                
                // A little bit of loose parsing - if we find a CTU we have a country code, otherwise we
                // assume it continues the previous country name.
                while (st.hasMoreTokens()) {
                    String field = st.nextToken();
                    // Example: the tokens CTUGBUNITED and then KINGDOM give code GB and name
                    // UNITED KINGDOM. A CTU token shorter than five characters throws
                    // StringIndexOutOfBoundsException.
                    if (field.startsWith("CTU")) {
                        countryCodeList.add(new String(field.substring(3, 5)));
                        countryNameList.add(new String(field.substring(5, field.length())));
                    } else {
                        // A first token without CTU has no previous name to extend, so remove(-1)
                        // throws, and the catch below leaves both arrays empty.
                        String temp = (String) countryNameList.remove(countryNameList.size() - 1);
                        temp = temp + " " + field;
                        countryNameList.add(temp);
                    }
                }
                countryCodes = (String[]) countryCodeList.toArray(new String[countryCodeList.size()]);
                countryNames = (String[]) countryNameList.toArray(new String[countryNameList.size()]);
                // Returning here skips the reset to empty arrays after the try block.
                return;
            } else {
                if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN)) {
                    LOG.warn("Warning: No System property set for country code filename, use -Dbiz.c24.io.api.data.ISO3166CountryCodeFileName=<filename>");
                }
            }
        } catch (Exception e) {
            if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN))
                LOG.warn("Warning: country code file " + resource + " can not be read");            
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                // don't care
            }
        }
        // Reached after a missing property or any exception. Empty arrays stop the lazy getters
        // from calling init again, though validate still re-runs it while they are empty.
        countryCodes = new String[0];
        countryNames = new String[0];
    }

    public static String[] getCountryCodes() {
        if (countryCodes == null) {
            init();
        }
        return countryCodes;
    }

    /**
     * A linear search with exact, case-sensitive equals; returns -1 when the code is absent.
     */
    public int getIndex(String value) {
        String[] ccs = getCountryCodes();
        for (int i = 0; i < ccs.length; i++) {
            if (ccs[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public static String[] getCountryNames() {
        if (countryNames == null) {
            init();
        }
        return countryNames;
    }

    public boolean validate(Object object, DataComponent decl,
            ComplexDataObject instance, ValidationManager manager) throws ValidationException {
        // Also retries init when the arrays are empty, so a file that becomes readable later is
        // picked up on the next validation.
        if (countryCodes == null || countryNames == null || countryCodes.length == 0 || countryNames.length == 0) {
            init();
        }
        if (getCount() == 0) {
            // No possible values so match anything
            return SimpleValidator.getInstance().validate(object, decl, instance, manager);
        }

        // Return true if the current value matches a possible value
        String str = Utils.formatObjectContent(decl, object);
        // The comparison uses the string Utils.formatObjectContent returns for this component and
        // value.
        if (validateString(str)) {
            return true;
        } else {
            // The event carries the error code T73 along with the message.
            manager.fireValidationEvent(new ValidationEvent(object, decl, instance, ValidationResultEnum.FAILED_RULE_ERROR,
                new EventMessage("The value is not a valid SWIFT Country Code"), "T73"));
            return false;
        }
    }

    public boolean validateString(String countryCode) {
        if (countryCode != null) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                if (getValue(i).equals(countryCode)) {
                    return true;
                }
            }
        } else {
            // A null code counts as valid.
            return true;
        }
        return false;
    }

    /**
     * index must be below getCount, or the array access throws.
     */
    public String getValue(int index) {
        return getCountryCodes()[index];
    }

    public String getName(int index) {
        return getCountryNames()[index];
    }

    public Annotation getAnnotation(int index) {
        return null;
    }

    public int getCount() {
        return getCountryCodes().length;
    }

    public Annotation getAnnotation() {
        return null;
    }

    public String getName() {
        return "SWIFT Country Code validator";
    }

    public String getErrorCode() {
        return null;
    }
}
