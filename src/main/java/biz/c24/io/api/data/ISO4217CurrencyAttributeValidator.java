package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

/**
 * This class validates the <code>Ccy</code> attribute of an object against the configured
 * currency codes. The currency code file is supplied by setting the system property
 * <b>biz.c24.io.api.data.ISO4217CurrencyCodeFileName</b>.
 */
public class ISO4217CurrencyAttributeValidator extends ISO4217CurrencyAmountValidator implements Enumeration {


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
            return SimpleValidator.getInstance().validate(object,component,context,manager);

        ComplexDataObject cObj = (ComplexDataObject) object;
   
        // The currency is read from the Ccy attribute, not from the content; an object without
        // that attribute always fails.
        if(cObj.containsAttrDecl("Ccy") == false)
        {
            manager.fireValidationEvent(new ValidationEvent(object, component,
                    context, ValidationResultEnum.FAILED_RULE_ERROR,
                    new EventMessage("No currency field found")));
            return false;
        }

        // An absent attribute gives null, which validateString treats as valid.
        String ccy = cObj.getAttr("Ccy") == null ? null : cObj.getAttr("Ccy").toString();

        // A failure is reported with the error code T52.
        if (validateString(ccy))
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
        // A null value passes; callers wanting to reject missing currencies must check before.
        if (currencyCode != null) {
            int count = getCount();

            for (int i = 0; i < count; i++) {
                // Matching is exact and case-sensitive, so "usd" does not match "USD".
                if (getValue(i).equals(currencyCode))
                    return true;
            }
            return false;
        } else {

            return true;
        }
    }

    //Now implement the enumeration methods

    /**
     * Gets the number of distinct members in the enumeration
     *
     * @return the number of members in the enumeration
     */
    public int getCount() {
        // Each call may trigger loading of the shared data on first use.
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
        // Out-of-range indexes throw ArrayIndexOutOfBoundsException.
        return getCurrencyCodes()[index];
    }

    /**
     * Gets the index for a supplied enumeration value
     *
     * @param value the string value to lookup the index of
     * @return the index of value, or <code>-1</code> if not found
     */
    public int getIndex(String value) {
        String[] ccs = getCurrencyCodes();
        for (int i = 0; i < ccs.length; i++) {
            if (ccs[i].equals(value)) return i;
        }
        return -1;
    }

    /**
     * Gets the name for the particular member of the enumeration
     *
     * @param index An integer between 0 and <code>getCount()-1</code>
     * @return the name for this member or null if not set
     */
    public String getName(int index) {
        // Names hold whatever text followed the code up to its digit token.
        return getCurrencyNames()[index];
    }

    /**
     * Gets the Annotation for the particular member of the enumeration.
     *
     * @param index An integer between 0 and <code>getCount()-1</code>
     * @return the Annotation for this member
     */

    public Annotation getAnnotation(int index) {
        // No annotations are kept for currencies.
        return null
                ;
    }

    /**
     * Gets the Annotation for this enumeration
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
        // This rule name differs from the one set in the parent constructor.
        return "SWIFT Currency Code " + "validator";
    }
}
