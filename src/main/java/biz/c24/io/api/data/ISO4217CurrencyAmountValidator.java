package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class provides the functionality to validate currency amounts within
 * a message containing an ISO4217 CurrencyCode. The currency code file is supplied
 * by setting the system property <b>biz.c24.io.api.data.ISO4217CurrencyCodeFileName</b>.
 */
public class ISO4217CurrencyAmountValidator extends DefaultValidationRule {
    private static final Logger LOG = Utils.DEFAULT_LOG;
    /**
     * The format keeps at least one fraction digit, so whole amounts print with a trailing
     * separator and 0 and are treated as having no decimals.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("#0.0");
    private static final RegExpEvaluator LINE_START_DIGIT_PATTERN = Utils.regex("[0-9].*");
    private static final RegExpEvaluator DIGIT_PATTERN = Utils.regex("[0-9]");
    /**
     * Loaded lazily by init; a null array means not yet loaded, an empty array means loading was
     * tried and gave nothing.
     */
    private static String[] currencyCodes;
    private static int[] currencyData;
    private static String[] currencyNames;
    private static final Integer ZERO = new Integer(0);
    private static final Integer ONE = new Integer(1);
    private static final Integer TWO = new Integer(2);
    private static final Integer THREE = new Integer(3);

    /**
     * Shared by the subclasses so the missing-property warning is logged at most once per class
     * loader.
     */
    protected static boolean warningDisplayed = false;

    static {
        // Without this the format would round long fractions, hiding extra decimal digits the
        // validator must count.
        FORMAT.setMaximumFractionDigits(Integer.MAX_VALUE);
    }

    /**
     * Default constructor
     */
    public ISO4217CurrencyAmountValidator() {
        super();
        // The same rule name is used whether or not currency data is loaded.
        setName("SWIFT Currency Amount Validator");
        setSeverity(ValidationSeverityEnum.ERROR);
    }

    /**
     * The initialization method for this class. This method will extract the required data from the
     * configured text file. It is called lazily by the accessors if the data has not been loaded yet.
     * If no file is configured or the file can not be read, the data is set to empty arrays.
     */
    public static void init() {
        File resource = null;
        BufferedReader br = null;

        try {
            // Three property names are tried in order; the first one set wins, and the warning
            // text names only the first.
            String currencyCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.ISO4217CurrencyCodeFileName", null);
            if (currencyCodeFile == null) {
                currencyCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.swift.CurrencyCodeFileName", null);
            }
            if (currencyCodeFile == null) {
                currencyCodeFile = Utils.stringSystemProperty("io.swift.currencycode.filename", null);
            }


            if (currencyCodeFile != null) {
                // A name that is not an existing file is looked up on the system class path
                // instead; a missing resource gives a null stream and ends in the catch below.
                if (!(new File(currencyCodeFile).exists())) {
                    ClassLoader loader = ClassLoader.getSystemClassLoader();
                    br = new BufferedReader(new InputStreamReader(loader.getResourceAsStream(currencyCodeFile)));
                } else {
                    resource = new File(currencyCodeFile);
                    br = new BufferedReader(new FileReader(resource));
                }

                // The three lists grow in step, one entry per currency, so index i refers to the
                // same currency in each.
                List currencyCodesList = new ArrayList(275);
                List currencyDataList = new ArrayList(275);
                List currencyNamesList = new ArrayList(275);

                StringBuffer sb = new StringBuffer();

                String line = br.readLine();
                //Join the lines using the platform line separator
                while (line != null) {
                    sb.append(line);
                    line = br.readLine();
                    if (line != null) {
                        sb.append(System.getProperty("line.separator"));
                    }

                }

                String currencyCode = "";
                String currencyName = "";
                StringTokenizer st = new StringTokenizer(sb.toString());
                while (st.hasMoreTokens()) {
                    String possibleNumberMatch = st.nextToken();

                    //This is a way of retaining the currency codes
                    if (possibleNumberMatch.startsWith("CUU") || possibleNumberMatch.startsWith("CUA") || possibleNumberMatch.startsWith("CUD")) {
                        //Indicates we have the token containing the currency code and the start of the name
                        currencyCode = possibleNumberMatch.substring(3, 6);
                        currencyName = possibleNumberMatch.substring(6, possibleNumberMatch.length());
                        continue;
                    } else if (LINE_START_DIGIT_PATTERN.matches(possibleNumberMatch)) {
                        if (DIGIT_PATTERN.matches(possibleNumberMatch.substring(0, 1))) {
                            Integer defaultFractionDigits = null;
                            String firstDigit = possibleNumberMatch.substring(0, 1);
                            if (firstDigit.equals("0")) {
                                defaultFractionDigits=ZERO;
                            } else if (firstDigit.equals("1")) {
                                defaultFractionDigits=ONE;
                            } else if (firstDigit.equals("2")) {
                                defaultFractionDigits=TWO;
                            } else if (firstDigit.equals("3")) {
                                defaultFractionDigits=THREE;
                            } else {
                                defaultFractionDigits = new Integer(firstDigit);
                            }


                            // The code and name of the last prefixed token are reused, so a digit
                            // token before any prefixed token records an empty code.
                            currencyCodesList.add(new String(currencyCode));
                            currencyDataList.add(defaultFractionDigits);
                            currencyNamesList.add(new String(currencyName));
                        } else {
                            // This branch cannot be reached, as the pattern above already requires
                            // a leading digit.
                            currencyName = currencyName + "" + possibleNumberMatch;
                        }
                    } else {
                        currencyName = currencyName + " " + possibleNumberMatch;
                    }
                }
                // The lists always grow together, so this check is a guard on the loop above.
                if (currencyDataList.size() == currencyNamesList.size() && currencyCodesList.size() == currencyDataList.size()) {
                    currencyCodes = (String[]) currencyCodesList.toArray(new String[currencyCodesList.size()]);
                    currencyNames = (String[]) currencyNamesList.toArray(new String[currencyCodesList.size()]);
                    currencyData = new int[currencyDataList.size()];
                    for (int i = 0; i < currencyData.length; i++) {
                        currencyData[i] = ((Integer) currencyDataList.get(i)).intValue();
                    }

                    // Returning here skips the reset below, keeping the loaded arrays.
                    return;
                } else {
                    throw new RuntimeException("Internal Error: The currency lists are of unequal length");
                }
            } else {
                if (!Utils.isSuppressExternalizedValidationWarnings() && !warningDisplayed && LOG.isEnabledFor(Level.WARN)) {
                    LOG.warn("No System property set for currency code filename, use -Dbiz.c24.io.api.data.ISO4217CurrencyCodeFileName=<filename>");
                    warningDisplayed = true;
                }
            }
        } catch (Exception e) {
            if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.ERROR)) {
                LOG.error("Currency code file " + resource + " can not be read", e);
            }
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ioe) {
            }
        }

        //set these so that the log statements are only written once (at most)
        currencyCodes = new String[0];
        currencyNames = new String[0];
        currencyData = new int[0];
    }

    /**
     * The accessor for the array of currency codes.
     *
     * @return all the currency code values.
     */
    public static String[] getCurrencyCodes() {
        // The null check is not synchronized, so two threads can both run init; each assignment
        // replaces the arrays whole.
        if (currencyCodes == null) {
            // initialise
            init();
        }

        return currencyCodes; // Assume not to be null...
    }

    /**
     * The accessor for the array of currency names.
     *
     * @return all the currency name values.
     */
    public static String[] getCurrencyNames() {
        if (currencyNames == null) {
            // initialise
            init();
        }

        return currencyNames; // Assume not to be null...
    }

    /**
     * An accessor for the array of currency data values. In this case it will be an
     * &quot;int&quot; value representing the default number of fraction digits.
     *
     * @return all the currency data values.
     */
    public static int[] getCurrencyData() {
        if (currencyData == null) {
            // initialise
            init();
        }

        return currencyData; // Assume not to be null...
    }

    /**
     * Accessor for the default number of fraction digits for a given currency code value.
     *
     * @param currency the ISO4217 CurrencyCode.
     * @return the default number of fraction digits for the currency code supplied, or <code>-1</code>
     *         if the supplied currency code value can not be found.
     */
    public static int getDefaultFractionDigits(String currency) {
        // N.B. we call the singleton accessor, rather than access the field directly

        String[] currencyCodes = getCurrencyCodes();
        for (int i = 0; i < currencyCodes.length; i++) {
            if (currencyCodes[i].equals(currency)) {
                return getCurrencyData()[i];
            }
        }

        return -1;
    }
    
    /**
     * Validates an ISO4217 Currency with optional (ISO4217 Amount) decimal digits.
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
            throws ValidationException 
    {
        // When the rule's predicates do not apply, the object passes without checks.
        if (!manager.checkPredicates(this, getContextForPredicateChecking(object, context)))
            return true;

        ComplexDataObject cObj = (ComplexDataObject) object;

        // If no CurrencyCode enumeration data, lets just fall back on simple
        // validator.
        if (getCurrencyCodes().length == 0)
        {
            return SimpleValidator.getInstance().validate(object, component,
                    context, manager);
        }

        // The amount may sit one level down inside a CurrencyAmount or SignCurrencyAmount child; a
        // plain CurrencyAmount wins when both are present.
        if(cObj.containsElementDecl("CurrencyAmount") && cObj.getElementCount("CurrencyAmount") > 0)
        {
          cObj = (ComplexDataObject)cObj.getElement("CurrencyAmount");
        }
        // Use both SignCurrencyAmount & CurrencyAmount
        else if(cObj.containsElementDecl("SignCurrencyAmount") && cObj.getElementCount("SignCurrencyAmount") > 0)
        {
          cObj = (ComplexDataObject)cObj.getElement("SignCurrencyAmount");
        }

        // Get the Amount - Hopefully there is just one in the scope of 'this'.
        // Commodity messages carry a quantity and a price per unit instead of an amount
        Number amountNum;
        if (cObj.containsElementDecl("Amount")) 
        {
          // A comma decimal separator is turned into a dot so BigDecimal can parse it, for example
          // "12,50" becomes 12.50.
          amountNum = new BigDecimal(cObj.getElement("Amount").toString().replaceAll(",", "."));
        }
        else if(cObj.containsElementDecl("AmountOfTheUnderlyingCommodity"))
        {
            // For commodities the amount is quantity times unit price, so the digit check applies
            // to the product, for example 3 times 1.25 gives 3.75.
            BigDecimal quantity = new BigDecimal(cObj.getElement("AmountOfTheUnderlyingCommodity").toString().replaceAll(",", "."));
            BigDecimal pricePerUnit = new BigDecimal(cObj.getElement("StrikePricePerUnit").toString().replaceAll(",", "."));
            amountNum = quantity.multiply(pricePerUnit);
        }
        else if(cObj.containsElementDecl("QuantityOfTheCommodity") )
        {
            BigDecimal quantity = new BigDecimal(cObj.getElement("QuantityOfTheCommodity").toString().replaceAll(",", "."));
            BigDecimal pricePerUnit = new BigDecimal(cObj.getElement("PricePerUnit").toString().replaceAll(",", "."));
            amountNum = quantity.multiply(pricePerUnit);
        }
        else
        {
          manager.fireValidationEvent(new ValidationEvent(object, component,
              context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage(
                      "No amount field found")));
                      return false;
        }

        // Get the ISO4217CurrencyCode - if it's part of a UnitOfMetal object then drill
        // down a little more to get it
        if (cObj.containsElementDecl("CurrencyOrUnitOfMetal") && cObj.getElementCount("CurrencyOrUnitOfMetal") > 0)
        {
          ComplexDataObject currencyorUnitofMetal = (ComplexDataObject) cObj.getElement("CurrencyOrUnitOfMetal");
          if(currencyorUnitofMetal.containsElementDecl("Currency") && currencyorUnitofMetal.getElementCount("Currency") > 0)
          {
            cObj = currencyorUnitofMetal;
          }
          else
          {
            return true;
          }
        }
        int digits;
        String currencyStr = "";
        if (cObj.containsElementDecl("Currency")) 
        
          currencyStr = (String) cObj.getElement("Currency");
        
        else if (cObj.containsElementDecl("Currency1"))
        
          currencyStr = (String) cObj.getElement("Currency1");
        
        else if (cObj.containsElementDecl("Unit")) 
        
          currencyStr = (String) cObj.getElement("Unit");
        
        else
        {
            manager.fireValidationEvent(new ValidationEvent(object, component,
                    context, ValidationResultEnum.FAILED_RULE_ERROR,
                    new EventMessage("No currency field found")));
            return false;
        }

        // Validate the number of decimal places without rounding the amount.
        digits = getDefaultFractionDigits(currencyStr);
        // DecimalFormat is not thread-safe, so the shared instance is used under its own lock.
        synchronized(FORMAT){
          // Going through double can add or drop digits for amounts with many significant figures.
          String amountStr = FORMAT.format(amountNum.doubleValue());
          // A result ending in separator and 0 is a whole number; for example 100 formats as
          // "100.0" and passes even for a zero-digit currency.
          if (!amountStr.endsWith(FORMAT.getDecimalFormatSymbols().getDecimalSeparator()+"0")) {
              // Counts the digits after the separator, for example "12.345" gives 3, which fails
              // for a two-digit currency.
              int actual = amountStr.length()
                              - (amountStr.indexOf(FORMAT.getDecimalFormatSymbols().getDecimalSeparator()) + 1);
              if (actual > digits) {
                  manager.fireValidationEvent(new ValidationEvent(object, component,
                          context, ValidationResultEnum.FAILED_RULE_ERROR,
                          new EventMessage("C03: Too many digits were specified for currency '").with(currencyStr).with("', should be ").with(digits).with(" not ").with(actual)));
                  return false;
              }
          }

          return true;
        }
    }
}
