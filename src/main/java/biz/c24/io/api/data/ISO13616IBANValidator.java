/*
 * Validates a String as an IBAN in three steps, and any failing step fires a FAILED_RULE_ERROR
 * event and returns false. The steps are a shape pattern, a lookup of the first two characters in
 * a shared country list, and a modulo 97 recomputation of the two check digits. The
 * letter-to-number table and the country validator are built once in the static initialiser and
 * shared by all instances. When the country list is empty, the value is accepted after a logged
 * warning and the checksum step is skipped.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.math.BigInteger;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * SWIFT IBAN Validator
 * <br />
 * <strong>Note:</strong> If the ISO 3166 data file cannot be found or opened the
 * validator does nothing
 * 
 *
 */
public class ISO13616IBANValidator extends DefaultValidationRule {

    private static final Logger LOG = Utils.DEFAULT_LOG;

    private static final Hashtable table = new Hashtable();

    private static final char[] letters = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
            'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z' };

    private final static String[] numbers = { "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25",
            "26", "27", "28", "29", "30", "31", "32", "33", "34", "35" };

    private final static ISO3166CountryValidator COUNTRY_VALIDATOR;
    
    static {
        // This relies on letters and numbers being declared above this block, so they are
        // initialised first. Both arrays have 26 entries paired by index, mapping A to 10 through
        // Z to 35.
        for (int i = 0; i < letters.length; i++) {
            // Only upper-case letters are mapped; a lower-case letter is looked up in upper case.
            table.put(new Character(letters[i]), numbers[i]);
        }
        COUNTRY_VALIDATOR = new ISO3166CountryValidator();
    }

    public ISO13616IBANValidator() {
        setName("SWIFT IBAN Validator");
        setSeverity(ValidationSeverityEnum.ERROR);
    }

    public boolean validate(Object object, DataComponent decl, ComplexDataObject instance, ValidationManager manager) throws ValidationException {
        // Supplies the default prefix placed in front of every event message.
        return validate(object, decl, instance, "IBAN: ", manager);
    }

    public boolean validate(Object object, DataComponent decl, ComplexDataObject instance, String rule, ValidationManager manager) throws ValidationException {
        // When the manager's predicates exclude this rule, the value counts as passed and no event
        // is fired.
        if (!manager.checkPredicates(this, getContextForPredicateChecking(object, instance))) return true;
        // check if String
        if (object instanceof String) {
            String value = (String) object;
            if (!Utils.matches(value, "[A-Za-z]{2}[0-9]{2}[A-Za-z0-9]{1,30}")) {
                manager.fireValidationEvent(new ValidationEvent(object, decl, instance, ValidationResultEnum.FAILED_RULE_ERROR,
                        new EventMessage()
                               .with(rule)
                               .with("The value must match pattern 2!a2!n1!b[b]0-29, i.e. two alphabetic characters followed by two numeric characters, followed by one or up to a maximum of 30 alphabetic characters")));
                return false;
            }
            // check the first two characters are in the country list
            String countryPrefix = value.substring(0,2);
            // Accepts the prefix as given or in upper case, the case of the list.
            if (COUNTRY_VALIDATOR.validateString(countryPrefix)
                    || COUNTRY_VALIDATOR.validateString(countryPrefix.toUpperCase())) {
              // it is!
            } else {
                if (COUNTRY_VALIDATOR.getCount() > 0) {
                    // we have some countries in the list but this value is not one of them
                    manager.fireValidationEvent(new ValidationEvent(object, decl, instance, ValidationResultEnum.FAILED_RULE_ERROR,
                            new EventMessage().with(rule).with("The first two characters of the value do not constitute a valid country code")));                
                    return false;
                } else {
                    // An empty list means no codes are loaded, so the rule cannot judge the
                    // country and lets the value through without the checksum.
                    if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN)) {
                        LOG.warn("Warning: No System property set for country code filename, use -Dbiz.c24.io.api.data.ISO3166CountryCodeFileName=<filename>");
                    }
                    // no country list available, so accept the value
                    return true;
                }
            }
            // now check iban
            if (value.length()>=12) {
                String countryCode = value.substring(0,2); // e.g. GB
                String controlDigit = value.substring(2,4); // e.g. 29
                String bankCode = value.substring(4,12); // e.g. 89174000 
                String accountNumber = value.substring(12); // e.g. 41544259
                
                // modulo 97 check: move the country code and "00" to the end, letters become 2-digit numbers
                String num = bankCode+accountNumber+countryCode+"00";
                // Example: GB82WEST12345698765432 gives WEST12345698765432GB00, which becomes
                // 3214282912345698765432161100 with W=32, E=14, S=28, T=29, G=16 and B=11. Its
                // remainder by 97 is 16, and 98 - 16 = 82 matches the check digits.
                char[] array = num.toCharArray();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < array.length; i++) {
                    if (Character.isDigit(array[i])) {
                        sb.append(array[i]);
                    } else if (Character.isLetter(array[i])) {
                        // Letters are looked up in upper case because the table holds only
                        // upper-case keys, so a lower-case IBAN yields the same number.
                        sb.append(table.get(new Character(Character.toUpperCase(array[i]))));
                    }
                }
                BigInteger integer = new BigInteger(sb.toString());
                // BigInteger is needed because the digit string can be far longer than a long can
                // hold. The remainder lies in 0 to 96, so result lies in 2 to 98.
                double remainder = integer.remainder(new BigInteger("97")).doubleValue();
                double result = 98 - remainder;
                // Both sides are whole numbers held exactly as doubles, so == compares them
                // reliably.
                if (result == Double.parseDouble(controlDigit)) return true;
                manager.fireValidationEvent(new ValidationEvent(object, decl, instance, ValidationResultEnum.FAILED_RULE_ERROR,
                        new EventMessage().with(rule).with("The numeric value derived from the supplied IBAN fails modulo 97 checksum test")));
                return false;
            } else {
                // Reached by values the pattern accepts but that are shorter than the 12
                // characters split off as country, check digits and bank code.
                manager.fireValidationEvent(new ValidationEvent(object, decl, instance, ValidationResultEnum.FAILED_RULE_ERROR,
                        new EventMessage().with(rule).with("IBAN code must be at least 12 characters")));
                return false;
            }
        } else {
            // Any non-String value fails here, including null.
            manager.fireValidationEvent(new ValidationEvent(object, decl, instance, ValidationResultEnum.FAILED_RULE_ERROR,
                    new EventMessage().with(rule).with("The supplied value must be a String")));
            return false;
        }
    }

}
