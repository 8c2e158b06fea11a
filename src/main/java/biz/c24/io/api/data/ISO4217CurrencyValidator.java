package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class validates data content against the configured currency codes. The currency
 * code file is supplied by setting the system property
 * <b>biz.c24.io.api.data.ISO4217CurrencyCodeFileName</b>.
 */
public class ISO4217CurrencyValidator extends ISO4217CurrencyAmountValidator implements Enumeration
{
    /**
     * The same shared logger as the parent, kept here because the parent's is private.
     */
    private static final Logger LOG = Utils.DEFAULT_LOG;
   

    /**
     * Validates the data content as a Currency.
     *
     * @param object    The ComplexDataObject being processed
     * @param component If the ValidationRule wishes to take responsibility
     *                  for validating the object against this DataType member decl.
     * @param context   The current ComplexDataObject context of the object passed in
     * @param manager   the ValidationManager under which this validator
     *                  is running
     * @return <code>true</code> if validation succeeded, false otherwise.
     * @throws biz.c24.io.api.data.ValidationException
     *          If something the ValidationManager
     *          considers to be very bad happens
     */
    @Override
    public boolean validate(Object object, DataComponent component,
                            ComplexDataObject context, ValidationManager manager)
            throws ValidationException    {
        // When the rule's predicates do not apply, the object passes without checks.
        if (!manager.checkPredicates(this, getContextForPredicateChecking(object, context)))
        {
            return true;
        }

        //Early out if no currency codes have been supplied

        if (getCount()==0)
        {
            //see if we care about external data warnings before issuing message
            if (!Utils.isSuppressExternalizedValidationWarnings() && !warningDisplayed && LOG.isEnabledFor(Level.WARN))
            {
                LOG.warn("No System property set for currency code filename, use -Dbiz.c24.io.api.data.ISO4217CurrencyCodeFileName=<filename>");
                warningDisplayed=true;
            }    
            // With no codes loaded every value would fail, so only the generic checks run.
            return SimpleValidator.getInstance().validate(object,component,context,manager);
        }
    
        // The content is formatted through the component, so the comparison uses the text form of
        // the value.
        String str = Utils.formatObjectContent(component, object);
        if(validateString(str))
        {
          return true;
        }
        else
        {
          manager.fireValidationEvent(new ValidationEvent(object, component,
                                                        context, ValidationResultEnum.FAILED_RULE_ERROR,
                                                        new EventMessage("The value is not a valid SWIFT Currency Code"),
                                                        "T52"));
    
          return false;
        }
    }

    /**
     * Checks if the string is one of the known currency codes.
     * <b>Primarily intended for internal use. Not recommended to use this method
     * over validate() unless you know you what you are doing.</b>
     *
     * @param currencyCode the value to test
     * @return	<code>true</code> if the string is a known currency code or is null
     */
    boolean validateString(String currencyCode) {
        // A null value passes, after a warning naming the file property.
        if (currencyCode != null) {
            int count = getCount();

            for (int i = 0; i < count; i++) {
                // Matching is exact and case-sensitive.
                if (getValue(i).equals(currencyCode))
                    return true;
            }
            return false;
        } else {
            //see if we care about external data warnings before issuing message
            if (!Utils.isSuppressExternalizedValidationWarnings() && !warningDisplayed && LOG.isEnabledFor(Level.WARN))
            {
                LOG.warn("No System property set for currency code filename, use -Dbiz.c24.io.api.data.ISO4217CurrencyCodeFileName=<filename>");
                warningDisplayed=true;
            }
            return true;
        }
    }

    //Now implement the enumeration methods

    /**
     * Gets the number of distinct members in the currency code enumeration
     *
     * @return the number of members in the enumeration
     */
    public int getCount() {
        return getCurrencyCodes().length;
    }


    /**
     * Gets the string value of the particular member of the enumeration. i.e.
     * the value used in the XML.
     * This should be prefered over using the toString() method on
     * particular members of the enumeration.
     *
     * @param index An integer between 0 and <code>getCount()-1</code>
     * @return the underlying value for this member
     */
    public String getValue(int index) {
        return getCurrencyCodes()[index];
    }

    /**
     * Gets the index for a supplied enumeration value
     *
     * @param value the string value to lookup the index of
     * @return the index of value, <code>-1</code> if not found, or <code>0</code> if no
     *         currency code file property is set
     */
    public int getIndex(String value) {
        if (Utils.stringSystemProperty("biz.c24.io.api.data.ISO4217CurrencyCodeFileName", null) != null
                || Utils.stringSystemProperty("biz.c24.io.api.data.swift.CurrencyCodeFileName", null) != null
                || Utils.stringSystemProperty("io.swift.currencycode.filename", null) != null)
        {
            String[] ccs = getCurrencyCodes();
            for (int i = 0; i < ccs.length; i++) {
                if (ccs[i].equals(value)) return i;
            }
            return -1;
        }
        else
        {
            //see if we care about external data warnings before issuing message
            if (!Utils.isSuppressExternalizedValidationWarnings() && !warningDisplayed && LOG.isEnabledFor(Level.WARN))
            {
                LOG.warn("No System property set for currency code filename, use -Dbiz.c24.io.api.data.ISO4217CurrencyCodeFileName=<filename>");
                warningDisplayed=true;
            }            
        }    
        // Returning 0 rather than -1 makes every value look like the first member when the
        // property is unset.
        return 0;
    }

    /**
     * Gets the name for the particular member of the enumeration
     *
     * @param index An integer between 0 and <code>getCount()-1</code>
     * @return the name for this member or null if not set
     */
    public String getName(int index) {
        // Out-of-range indexes throw ArrayIndexOutOfBoundsException.
        return getCurrencyNames()[index];
    }

    /**
     * Gets the Annotation for the particular member of the enumeration. For this
     * validator this is always null
     *
     * @param index An integer between 0 and <code>getCount()-1</code>
     * @return the Annotation for this member
     */
    public Annotation getAnnotation(int index) {
        return null
                ;
    }

    /**
     * Gets the Annotation for this enumeration. For this validator
     * this is always null
     *
     * @return the Annotation for this enumeration
     */
    @Override
    public Annotation getAnnotation() {
        return null;
    }

    /**
     * Returns the name of the rule.
     *
     * @return the name of the rule.
     */
    @Override
    public String getName() {
        // The rule name reported in place of the one set in the parent constructor.
        return "SWIFT Currency Code" + " validator";
    }
}
