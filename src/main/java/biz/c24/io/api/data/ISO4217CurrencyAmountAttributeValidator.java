package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Validation rule that checks the number of fraction digits of an amount against the
 * default for the ISO4217 currency given in its Ccy attribute. Stores the valid
 * ISO4217 defined Currency Codes, Names and the Default Fraction Digits.
 */
public class ISO4217CurrencyAmountAttributeValidator extends DefaultValidationRule {

  private static final Logger LOG = Utils.DEFAULT_LOG;
  
  /**
   * "#0.0" always prints at least one fraction digit, so a whole amount prints as "5.0" and the
   * check in validate can rely on a separator being present.
   */
  private static final DecimalFormat FORMAT = new DecimalFormat("#0.0");
  private static final RegExpEvaluator PATTERN_1 = Utils.regex("[0-9].*");
  private static final RegExpEvaluator PATTERN_2 = Utils.regex("[0-9]");

 static {
   // Lifting the fraction-digit limit keeps the formatter from rounding off the digits that
   // validate counts.
   FORMAT.setMaximumFractionDigits(Integer.MAX_VALUE);
 }

  private static String[] currencyCodes;
  private static int[] currencyData;
  private static String[] currencyNames;
  /**
   * Shared boxes for the usual fraction-digit counts 0-3. Other digits are parsed from the
   * character.
   */
  private static final Integer ZERO = new Integer(0);
  private static final Integer ONE = new Integer(1);
  private static final Integer TWO = new Integer(2);
  private static final Integer THREE = new Integer(3);

  public ISO4217CurrencyAmountAttributeValidator() {
    setName("SWIFT Currency Amount Attribute Validator");
    setSeverity(ValidationSeverityEnum.ERROR);
  }

  /**
   * Initialisation method for the class, populates all internal static member
   * variables.
   */
  public static void init() {
    File f = null;
    BufferedReader fr = null;

    // wrap to allow exception throwing to cause init to fail and sort of revert
    // the lists
    try {

      String fileName = Utils.stringSystemProperty(
          "biz.c24.io.api.data.ISO4217CurrencyCodeFileName", null);
      if (fileName == null) {
            fileName = Utils.stringSystemProperty("biz.c24.io.api.data.swift.CurrencyCodeFileName", null);
          }
          if (fileName == null) {
            fileName = Utils.stringSystemProperty("io.swift.currencycode.filename",null);
          }
      
      
      if (fileName != null) {
        File file = new File(fileName);
        if (!file.exists()) {
          ClassLoader cl = ClassLoader.getSystemClassLoader();
          fr = new BufferedReader(new InputStreamReader(cl.getResourceAsStream(fileName)));
        } else {
          f = new File(fileName);
          fr = new BufferedReader(new FileReader(f));
        }

        List<String> currencyCodesList = new ArrayList<String>(275);
        // The three lists must stay index-aligned, which is why each entry adds to all three at
        // once.
        List<Integer> currencyDataList = new ArrayList<Integer>(275);
        List<String> currencyNamesList = new ArrayList<String>(275);

        // read the file into a stringbuffer
        StringBuffer sb = new StringBuffer();
        String strLine = fr.readLine();
        while (strLine != null) {
          sb.append(strLine);
          strLine = fr.readLine();
          if (strLine != null)
            sb.append(System.getProperty("line.separator"));
        }

        // now go through the read in input and create 3
        // separate lists to store the
        // different currency data

        String currentCurrencyCode = "";
        String currentCurrencyName = "";

        StringTokenizer st = new StringTokenizer(sb.toString());
        while (st.hasMoreTokens()) {
          String str = st.nextToken();

          // A header token sets the current code from chars 3-5 and starts the name, e.g.
          // "CUUABCAlpha" gives "ABC" and "Alpha". No entry is added until a digit token follows.
          if (str.startsWith("CUU") || str.startsWith("CUA") || str.startsWith("CUD")) {
            currentCurrencyCode = str.substring(3, 6);

            currentCurrencyName = str.substring(6, str.length());
            continue;
          }

          // A token starting with a digit emits one entry for the current code and name. Only its
          // first character counts, so "10" gives 1 digit. A digit token before any header emits
          // an entry with an empty code and name.
          if (PATTERN_1.matches(str)) {

            String firstChar = str.substring(0, 1);
            if (PATTERN_2.matches(firstChar)) {
              Integer defaultFractionDigits = null;

              if (firstChar.equals("0")) {
                defaultFractionDigits = ZERO;
              } else if (firstChar.equals("1")) {
                defaultFractionDigits = ONE;
              } else if (firstChar.equals("2")) {
                defaultFractionDigits = TWO;
              } else if (firstChar.equals("3")) {
                defaultFractionDigits = THREE;
              } else {
                defaultFractionDigits = new Integer(firstChar);
              }

              currencyCodesList.add(new String(currentCurrencyCode));
              currencyDataList.add(defaultFractionDigits);
              currencyNamesList.add(new String(currentCurrencyName));
            } else {
              // multiple words for the same currency, therefore run in
              // those words
              currentCurrencyName = currentCurrencyName + " " + str;
            }

          } else { // multiple words for the same currency, therefore run in
            // those words
            currentCurrencyName = currentCurrencyName + " " + str;
          }
        }

        // A throw here is caught below, which logs it and leaves all three arrays empty.
        if ((currencyDataList.size() != currencyNamesList.size())
            || (currencyCodesList.size() != currencyDataList.size())) {
          throw new RuntimeException("Internal Error: The currency lists are of unequal length");
        }

        // convert the array lists into string arrays
        currencyCodes = (String[]) (String[]) currencyCodesList.toArray(new String[currencyCodesList
            .size()]);
        currencyNames = (String[]) (String[]) currencyNamesList.toArray(new String[currencyCodesList
            .size()]);

        // unbox the fraction digits into a primitive array
        currencyData = new int[currencyDataList.size()];
        for (int i = 0; i < currencyData.length; i++) {
          currencyData[i] = ((Integer) currencyDataList.get(i)).intValue();
        }
        return;
      } else {
        if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN)){
          LOG.warn("No System property set for currency code filename, use "+
                         "-Dbiz.c24.io.api.data.ISO4217CurrencyCodeFileName=<filename>");
        }
      }

    } catch (Exception e) {
      if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.ERROR)){
        LOG.error("Currency code file " + f + " can not be read" , e);
      }
    } finally {
      try {
        if (fr != null) fr.close();
      } catch (IOException e) {} // ignore
    }


      // seems we have been unable to read the currency code from
      // the file, initialise
      // to empty arrays so subsequent processes can at least
      // execute
      currencyCodes = new String[] {};
      currencyNames = new String[] {};
      // All three arrays are reset together, so index alignment holds even after a failed load.
      currencyData = new int[] {};
  }

  /**
   * Gets a list of all the valid SWIFT currency codes.
   * 
   * @return The complete currency list, empty if it could not be loaded.
   */
  public static String[] getCurrencyCodes() {
    // Whichever getter runs first triggers init, which fills all three arrays.
    if (currencyCodes == null) {
      init();
    }

    return currencyCodes;
  }

  /**
   * Gets a list of all the valid SWIFT currency names. Each name corresponds to
   * the currency code at the same index.
   * 
   * @return The complete name list, empty if it could not be loaded.
   */
  public static String[] getCurrencyNames() {
    if (currencyNames == null) {
      init();
    }

    return currencyNames;
  }

  /**
   * Gets the default number of fraction digits of all the valid SWIFT currencies. Each
   * value corresponds to the currency code at the same index.
   * 
   * @return The complete data list, empty if it could not be loaded.
   */
  public static int[] getCurrencyData() {
    if (currencyData == null) {
      init();
    }

    return currencyData;
  }

  /**
   * Gets the default number of fraction digits for a particular currency code.
   * 
   * @param currency The currency code for which the default is required.
   * @return The the default number of fraction digits. Returns -1 if invalid
   *         currency code is provided.
   */
  public static int getDefaultFractionDigits(String currency) {
    // Codes are matched exactly and case-sensitively. A null or unknown code gives -1.
    String[] currencyCodes = getCurrencyCodes();
    for (int i = 0; i < currencyCodes.length; i++) {
      if (currencyCodes[i].equals(currency)) {
        return getCurrencyData()[i];
      }
    }

    return -1;
  }

  /**
   * Validate the number of fraction digits of the amount against the default
   * for the currency given in its Ccy attribute.
   */
  @Override
  public boolean validate(Object object, DataComponent type, ComplexDataObject parent,
      ValidationManager validationManager) throws ValidationException {
    
    // When the predicates do not hold, the rule does not apply and the value passes.
    if (!validationManager.checkPredicates(this, this.getContextForPredicateChecking(object, parent))) {
      return true;
    }
    
    // the object is expected to be a complex data object
    ComplexDataObject cObj = (ComplexDataObject) object;
    
    // With no currencies loaded, only the generic check runs, so amounts are not rejected
    // wholesale.
    if (getCurrencyCodes().length == 0) {
      // no currency codes loaded, so only do the generic check
      return SimpleValidator.getInstance().validate(object, type, parent, validationManager);
    }
    
    if (!cObj.containsAttrDecl("Ccy")) {
      ValidationEvent ve = new ValidationEvent(object, type, parent,
          ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("No currency field found"));
      validationManager.fireValidationEvent(ve);
      return false;
    }
    
    String currencyStr = (String) cObj.getAttr("Ccy");
    // The content must parse as a double, otherwise the exception propagates out of validate.
    Number amountNum = new Double(Utils.formatObjectContent(type, object));
    
    // An unknown currency gives -1 here, so any amount with a non-zero fraction fails below.
    int digits = getDefaultFractionDigits(currencyStr);
    // DecimalFormat keeps mutable state, so the shared static instance is used by one thread at a
    // time.
    synchronized(FORMAT){
      String amountStr = FORMAT.format(amountNum.doubleValue());
      // A whole amount such as 5 formats as "5.0" and passes for every currency.
      if (amountStr.endsWith(FORMAT.getDecimalFormatSymbols().getDecimalSeparator()+"0")) {
        return true;
      }
      // Counts the characters after the separator, e.g. "12.345" gives 6 - (2+1) = 3, which fails
      // for a 2-digit currency.
      int actual = amountStr.length() - (amountStr.indexOf(FORMAT.getDecimalFormatSymbols().getDecimalSeparator())+1);
    
      // Fewer digits than the default pass. Only an excess is reported.
      if (actual > digits) {
        ValidationEvent ve = new ValidationEvent(object, type, parent,
            ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("Too many digits were specified for currency '")
                .with(currencyStr).with("', should be ").with(digits).with(" not ").with(actual));
        validationManager.fireValidationEvent(ve);
        return false;  
      }
    }
        
    return true;
    
  }

}
