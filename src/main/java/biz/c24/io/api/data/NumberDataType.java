package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * The base of every numeric simple type. It holds the text format of the number (a
 * DecimalFormat pattern or a pattern instance, the digit limits and the symbols), builds the
 * formats that its subclasses take from the format pool, checks the digit limits and supports
 * the min/max inclusive/exclusive range facets.
 * <p>
 * When nothing that affects the format is configured, {@link #isFormatUsed()} is false and the
 * subclasses parse plain text with their own Java type; format 0 then prints plain digits with
 * '.' as the decimal separator, no grouping and full precision.
 */
public class NumberDataType
    extends AtomicDataType implements FormatableDataType
{

  /**
   * Marks a digit limit that has not been set; 0 is a meaningful limit for fraction digits.
   */
  private static final int UNSET = -1;

  private static NumberDataType instance;

  private String formatPattern;
  private NumberPatternInstanceEnum patternInstance;

  private int minIntegerDigits = UNSET;
  private int maxIntegerDigits = UNSET;
  private int minFractionDigits = UNSET;
  private int maxFractionDigits = UNSET;
  private int minTotalDigits = UNSET;
  private int maxTotalDigits = UNSET;

  /**
   * Character.MIN_VALUE, and null for the strings, mean not set: the format keeps the symbol of
   * its locale.
   */
  private char thousandSeparator = Character.MIN_VALUE;
  private char minusSign = Character.MIN_VALUE;
  private char percentSign = Character.MIN_VALUE;
  private char permillSign = Character.MIN_VALUE;
  private char decimalSeparator = Character.MIN_VALUE;
  private char monetaryDecimalSeparator = Character.MIN_VALUE;
  private String currencySymbol;
  private String internationalCurrencySymbol;
  private boolean decimalSeparatorAlwaysShown;
  private boolean decimalSeparatorNeverShown;

  private Number minInclusive;
  private Number maxInclusive;
  private Number minExclusive;
  private Number maxExclusive;

  /**
   * Rebuilt by every setter that changes the format, so that formats already cached for a thread
   * never outlive the settings they were made from, and after deserialization.
   */
  transient FormatPool formatPool = new FormatPool(this);

  public NumberDataType()
  {
    this(false);
  }

  /**
   * The flag goes to AtomicDataType; every setter here calls checkSingleton before it changes
   * anything.
   */
  NumberDataType(boolean singleton) {
    super(singleton);
  }

  /**
   * Created on the first call and shared after that.
   */
  public static DataType getInstance() {
    if (instance == null) {
      instance = new NumberDataType(true);
    }
    return instance;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // formatPool is transient and field initializers do not run on deserialization, so it would
    // stay null without this.
    formatPool = new FormatPool(this);
  }

  /**
   * Drops every cached format; the next take creates one from the current settings.
   */
  private void resetFormats() {
    formatPool = new FormatPool(this);
  }

  /**   * Generates the default object for a DataComponent of this DataType   * @param definingDataComponentDecl    * @return zero   */
  Object createObject(DataComponent definingDataComponentDecl)
  {
    // A BigDecimal zero, which any value of the Number class can replace.
    return BigDecimal.ZERO;
  }

  /**   * Returns the class that is capable of holding values of this   * datatype   *    * @return   The appropriate class   */
  public Class getValidObjectClass()
  {
    return Number.class;
  }

  /**
   * Numbers support the min/max inclusive/exclusive facets.
   */
  boolean isRanged() {
    return true;
  }

  /**
   * True when a pattern, a pattern instance, a digit limit other than the total digits, a symbol
   * or the always shown decimal separator is set, i.e. when the text must go through the formats.
   * The total digits and the never shown decimal separator do not count: no NumberFormat applies
   * them.
   */
  public boolean isFormatUsed() {
    return formatPattern != null
        || patternInstance != null
        || minIntegerDigits != UNSET || maxIntegerDigits != UNSET
        || minFractionDigits != UNSET || maxFractionDigits != UNSET
        || thousandSeparator != Character.MIN_VALUE || minusSign != Character.MIN_VALUE
        || percentSign != Character.MIN_VALUE || permillSign != Character.MIN_VALUE
        || decimalSeparator != Character.MIN_VALUE || monetaryDecimalSeparator != Character.MIN_VALUE
        || currencySymbol != null || internationalCurrencySymbol != null
        || decimalSeparatorAlwaysShown;
  }

  /**
   * One format: the pattern, else the pattern instance, else the plain default format.
   */
  public int getFormatsCount() {
    return 1;
  }

  /**
   * Builds the format for slot idx: a DecimalFormat of the pattern with the symbols of the locale
   * (the default locale when none is set), else the NumberFormat of the pattern instance for the
   * locale, else the plain format ('.' separator, no grouping, every fraction digit). The digit
   * limits, the symbols set on this type and the always shown decimal separator are applied on
   * top.
   */
  public Format createFormat(int idx) {
    Locale locale = null == getLocale() ? Locale.getDefault() : getLocale();
    NumberFormat result;

    if (formatPattern != null) {
      // A pattern takes precedence over a pattern instance when both are set.
      result = new DecimalFormat(formatPattern, new DecimalFormatSymbols(locale));
    } else if (patternInstance == NumberPatternInstanceEnum.INTEGER) {
      result = NumberFormat.getIntegerInstance(locale);
    } else if (patternInstance == NumberPatternInstanceEnum.NUMBER) {
      result = NumberFormat.getNumberInstance(locale);
    } else if (patternInstance == NumberPatternInstanceEnum.CURRENCY) {
      result = NumberFormat.getCurrencyInstance(locale);
    } else if (patternInstance == NumberPatternInstanceEnum.PERCENT) {
      result = NumberFormat.getPercentInstance(locale);
    } else {
      // E.g. 1234.5 prints as "1234.5" and 1E+3 as "1000", whatever the default locale.
      result = new DecimalFormat("0", new DecimalFormatSymbols(Locale.ROOT));
      // No grouping and no fraction limit, so the plain format neither inserts separators nor
      // rounds.
      result.setGroupingUsed(false);
      result.setMaximumFractionDigits(Integer.MAX_VALUE);
    }

    // The getters, not the fields, so that subclass overrides (e.g. IntegerDataType's zero
    // fraction digits) shape the format too. Minimums go first; a maximum below its minimum
    // then lowers the minimum.
    if (getMinIntegerDigits() >= 0)
      result.setMinimumIntegerDigits(getMinIntegerDigits());
    if (getMaxIntegerDigits() >= 0)
      result.setMaximumIntegerDigits(getMaxIntegerDigits());
    if (getMinFractionDigits() >= 0)
      result.setMinimumFractionDigits(getMinFractionDigits());
    if (getMaxFractionDigits() >= 0)
      result.setMaximumFractionDigits(getMaxFractionDigits());

    if (result instanceof DecimalFormat) {
      DecimalFormat decimalFormat = (DecimalFormat) result;
      DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
      if (thousandSeparator != Character.MIN_VALUE)
        symbols.setGroupingSeparator(thousandSeparator);
      if (minusSign != Character.MIN_VALUE)
        symbols.setMinusSign(minusSign);
      if (percentSign != Character.MIN_VALUE)
        symbols.setPercent(percentSign);
      if (permillSign != Character.MIN_VALUE)
        symbols.setPerMill(permillSign);
      if (decimalSeparator != Character.MIN_VALUE)
        symbols.setDecimalSeparator(decimalSeparator);
      if (monetaryDecimalSeparator != Character.MIN_VALUE)
        symbols.setMonetaryDecimalSeparator(monetaryDecimalSeparator);
      if (internationalCurrencySymbol != null)
        symbols.setInternationalCurrencySymbol(internationalCurrencySymbol);
      // After the international symbol, which may reset the local one to its currency's.
      if (currencySymbol != null)
        symbols.setCurrencySymbol(currencySymbol);
      // The symbols are a copy, so the changes take effect only when they are set back.
      decimalFormat.setDecimalFormatSymbols(symbols);
      // Only ever turned on, so a pattern's own setting stays when the flag is false.
      if (decimalSeparatorAlwaysShown)
        decimalFormat.setDecimalSeparatorAlwaysShown(true);
    }

    return result;
  }

  /**
   * The length of zero in format 0, e.g. 1 for the plain format and 4 for "#,##0.00".
   */
  public int getMinSize() {
    // Formats come from the pool and must be given back to the same slot after use.
    NumberFormat format = (NumberFormat) formatPool.takeFormat(0);
    int result = format.format(0L).length();
    formatPool.giveFormat(0, format);
    return result;
  }

  /**
   * Unbounded (Integer.MAX_VALUE) without a maximum of total digits. Otherwise the length in
   * format 0 of the negative value with that many nines, the fraction digits limited as
   * configured, plus one for a decimal separator when the fraction digits are not limited.
   */
  public int getMaxSize() {
    int digits = getMaxTotalDigits();
    if (digits < 0)
      return Integer.MAX_VALUE;

    // Fraction digits cannot exceed the total digits; with no fraction limit the widest value is
    // taken as an integer.
    int fraction = getMaxFractionDigits() >= 0 ? Math.min(getMaxFractionDigits(), digits) : 0;
    // E.g. 5 digits and 2 fraction digits give -999.99, which prints as "-999.99" in the plain
    // format: length 7.
    BigDecimal widest = new BigDecimal(BigInteger.TEN.pow(digits).subtract(BigInteger.ONE).negate(), fraction);

    NumberFormat format = (NumberFormat) formatPool.takeFormat(0);
    int result = format.format(widest).length();
    formatPool.giveFormat(0, format);

    // Adds one for the separator only when the fraction is unlimited and a separator may still be
    // printed.
    if (getMaxFractionDigits() < 0 && !isDecimalSeparatorNeverShown())
      result++;
    return result;
  }

  /**
   * The number of bits of the value in a binary representation: the width of the Java type for
   * the fixed-size types (an unsigned type takes the width of the signed one its name gives), and
   * for arbitrary size values a width that holds the maximum of total digits: two's complement
   * bytes for integers, one byte per character of sign, digits and separator for decimals.
   *
   * @return 0 if the width is not known
   */
  public int getBitLength() {
    // Narrowest first: ByteDataType extends ShortDataType extends IntDataType extends
    // LongDataType, and the unsigned and floating types nest the same way.
    if (this instanceof ByteDataType || this instanceof UnsignedByteDataType)
      return 8;
    if (this instanceof CharDataType || this instanceof ShortDataType || this instanceof UnsignedShortDataType)
      return 16;
    if (this instanceof IntDataType || this instanceof UnsignedIntDataType || this instanceof FloatDataType)
      return 32;
    if (this instanceof LongDataType || this instanceof UnsignedLongDataType || this instanceof DoubleDataType)
      return 64;

    int digits = getMaxTotalDigits();
    // An arbitrary size type without a positive maximum of total digits has no known width.
    if (digits <= 0)
      return 0;
    if (this instanceof IntegerDataType) {
      // E.g. 3 digits: 999 needs 10 bits plus the sign, so 2 bytes.
      int bits = BigInteger.TEN.pow(digits).bitLength() + 1;
      return (bits + 7) / 8 * 8;
    }
    // E.g. 5 digits give (5 + 2) * 8 = 56 bits: the sign, five digits and a separator.
    return (digits + 2) * 8;
  }

  /**   * @inheritDoc   */
  Object parseObjectOverride(String text) throws ParserException {
    ParsePosition parsePosition = new ParsePosition(0);
    Object obj;
    try {
      obj = parseObjectOverride(text, parsePosition);
    } catch (NumberFormatException nfe) {
      // Some subclasses decode without a fallback, e.g. Long.decode in Unsigned8ByteWordDataType.
      obj = null;
    }
    // The whole string must be consumed; trailing text fails with FAILED_FORMAT_ERROR.
    if (obj == null || parsePosition.getIndex() != text.length())
      throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR,
          getName(),
          "Unparseable number '" + text + "'");
    return obj;
  }

  /**
   * Parses the number at the start of text (from index 0) and sets the index of parsePosition to
   * the end of what it read; returns null when no number is found. Overridden by each subclass
   * for its own Java type; here any Number: a BigDecimal when no format is used, else what the
   * format returns.
   */
  Object parseObjectOverride(String text, ParsePosition parsePosition) {
    Number result = null;
    if (!isFormatUsed()) {
      try {
        result = new BigDecimal(text);
        // The BigDecimal constructor reads the whole string or throws, so the index can go to the
        // end.
        parsePosition.setIndex(text.length());
      } catch (NumberFormatException nfe) {
        // falls through to the formats, which may read a number at the start of the text
      }
    }
    // Runs only when the plain parse failed or was skipped; with one format the loop runs at most
    // once.
    for (int i = 0; i < getFormatsCount() && result == null; i++) {
      NumberFormat format = (NumberFormat) formatPool.takeFormat(i);
      // On failure NumberFormat.parse gives null and leaves the index where it was, so the check
      // below fails.
      result = format.parse(text, parsePosition);
      formatPool.giveFormat(i, format);
    }
    return result;
  }

  /**
   * Parses a number starting at the index of pp, for sources that read a number from the front
   * of a longer text: the external parser first when external is true, else the type's own parse
   * of the text from that index. On success pp is advanced past the number; on failure null is
   * returned, the index is left as it was and the error index is set. No padding or whitespace
   * is removed.
   */
  public Object parseObject(String text, boolean external, ParsePosition pp) {
    if (external) {
      Object obj = parseObjectExternal(text, pp);
      if (obj != null)
        return obj;
    }

    int oldIndex = pp.getIndex();
    // The overloads parse from the start of their text, so the substring starts at 0 and the old
    // index is added back below.
    ParsePosition position = new ParsePosition(0);
    Object obj;
    try {
      obj = parseObjectOverride(text.substring(oldIndex), position);
    } catch (NumberFormatException nfe) {
      obj = null;
    }
    // Index 0 means nothing was consumed, which counts as failure even if a value came back.
    if (obj == null || position.getIndex() == 0) {
      // The error index is relative to the substring; an unset one (-1) becomes the start of the
      // number.
      pp.setErrorIndex(oldIndex + Math.max(0, position.getErrorIndex()));
      return null;
    }
    pp.setIndex(oldIndex + position.getIndex());
    return obj;
  }

  /**   * @inheritDoc   */
  public String formatObjectOverride(Object obj) {
    if (obj == null)
      return "";
    if (!(obj instanceof Number))
      throw new IllegalArgumentException("Can not format instance of class " + obj.getClass());

    NumberFormat format = (NumberFormat) formatPool.takeFormat(0);
    String result = format.format(obj);
    // Read while the format is still held, before it goes back to the pool.
    char separator = shownDecimalSeparator(format);
    formatPool.giveFormat(0, format);

    if (isDecimalSeparatorNeverShown()) {
      // Only the first separator is removed; currency formats print the monetary one, hence the
      // helper.
      int pos = result.indexOf(separator);
      if (0 <= pos)
        result = result.substring(0, pos) + result.substring(pos + 1);
    }
    return result;
  }

  /**
   * The decimal separator a format of this type prints: the monetary one for a currency pattern,
   * where the two may differ by locale or by setMonetaryDecimalSeparator; '.' for a format that
   * is not a DecimalFormat.
   */
  char shownDecimalSeparator(NumberFormat format) {
    if (!(format instanceof DecimalFormat))
      return '.';
    DecimalFormatSymbols symbols = ((DecimalFormat) format).getDecimalFormatSymbols();
    boolean currency = formatPattern != null ? formatPattern.indexOf('\u00A4') >= 0
        : patternInstance == NumberPatternInstanceEnum.CURRENCY;
    return currency ? symbols.getMonetaryDecimalSeparator() : symbols.getDecimalSeparator();
  }

  /**
   * Adds the digit limits to the checks of the super types: the total digits and fraction digits
   * of the value (as the XML Schema facets count them: trailing fraction zeros are not
   * significant) and its integer digits must not exceed the maximums set. Values that are not
   * finite numbers (e.g. a Character, NaN) are not checked.
   */
  public boolean validateProperties(Object object, DataComponent component, ComplexDataObject context,
                                    ValidationManager manager) throws ValidationException {
    boolean valid = super.validateProperties(object, component, context, manager);

    BigDecimal value = toBigDecimal(object);
    if (value == null)
      return valid;

    // E.g. 120.50 is 1205 x 10^-1: 4 total digits, 1 fraction digit, 3 integer digits.
    value = value.signum() == 0 ? BigDecimal.ZERO : value.stripTrailingZeros();
    // Stripping can leave a negative scale, e.g. 1200 becomes 1.2E+3; setScale(0) brings back its
    // 4 digits.
    int fraction = Math.max(0, value.scale());
    int total = value.setScale(fraction).precision();
    // E.g. 0.05 has 1 total digit and 2 fraction digits, so total minus fraction is negative and
    // integer is 0.
    int integer = Math.max(0, total - fraction);

    EventMessage message = null;
    // Only the first limit broken is reported, in the order total, fraction, integer.
    if (getMaxTotalDigits() >= 0 && total > getMaxTotalDigits()) {
      message = new EventMessage("The value must have at most ").with(getMaxTotalDigits())
          .with(" digits but has ").with(total);
    } else if (getMaxFractionDigits() >= 0 && fraction > getMaxFractionDigits()) {
      message = new EventMessage("The value must have at most ").with(getMaxFractionDigits())
          .with(" fraction digits but has ").with(fraction);
    } else if (getMaxIntegerDigits() >= 0 && integer > getMaxIntegerDigits()) {
      message = new EventMessage("The value must have at most ").with(getMaxIntegerDigits())
          .with(" integer digits but has ").with(integer);
    }

    if (message != null) {
      valid = false;
      // While parsing the result is only returned, without firing an event.
      if (duringParsing)
        return valid;
      manager.fireValidationEvent(new ValidationEvent(object, component, context,
          ValidationResultEnum.FAILED_INVALID_LENGTH, message));
    }
    return valid;
  }

  private static BigDecimal toBigDecimal(Object object) {
    if (object instanceof BigDecimal)
      return (BigDecimal) object;
    if (object instanceof BigInteger)
      return new BigDecimal((BigInteger) object);
    if (object instanceof Double || object instanceof Float) {
      double d = ((Number) object).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d))
        return null;
      // The shortest decimal text of the value, e.g. 0.1f is 0.1 rather than its binary expansion.
      return new BigDecimal(object.toString());
    }
    if (object instanceof Number)
      return BigDecimal.valueOf(((Number) object).longValue());
    return null;
  }

  public String getFormatPattern() {
    return formatPattern;
  }

  public void setFormatPattern(String formatPattern) {
    checkSingleton();
    this.formatPattern = formatPattern;
    // Each setter that affects the format drops the cached formats after the change, as this one
    // does.
    resetFormats();
  }

  public void setPatternInstance(NumberPatternInstanceEnum patternInstance) {
    checkSingleton();
    this.patternInstance = patternInstance;
    resetFormats();
  }

  /**
   * @return the minimum number of integer digits, -1 if not set
   */
  public int getMinIntegerDigits() {
    return minIntegerDigits;
  }

  public void setMinIntegerDigits(int minIntegerDigits) {
    checkSingleton();
    this.minIntegerDigits = minIntegerDigits;
    resetFormats();
  }

  /**
   * @return the maximum number of integer digits, -1 if not set
   */
  public int getMaxIntegerDigits() {
    return maxIntegerDigits;
  }

  public void setMaxIntegerDigits(int maxIntegerDigits) {
    checkSingleton();
    this.maxIntegerDigits = maxIntegerDigits;
    resetFormats();
  }

  /**
   * @return the minimum number of fraction digits, -1 if not set
   */
  public int getMinFractionDigits() {
    return minFractionDigits;
  }

  public void setMinFractionDigits(int minFractionDigits) {
    checkSingleton();
    this.minFractionDigits = minFractionDigits;
    resetFormats();
  }

  /**
   * @return the maximum number of fraction digits, -1 if not set
   */
  public int getMaxFractionDigits() {
    return maxFractionDigits;
  }

  public void setMaxFractionDigits(int maxFractionDigits) {
    checkSingleton();
    this.maxFractionDigits = maxFractionDigits;
    resetFormats();
  }

  /**
   * @return the minimum number of digits, -1 if not set
   */
  public int getMinTotalDigits() {
    return minTotalDigits;
  }

  public void setMinTotalDigits(int minTotalDigits) {
    checkSingleton();
    this.minTotalDigits = minTotalDigits;
    // IntegerDataType takes its minimum integer digits from here.
    resetFormats();
  }

  /**
   * @return the maximum number of digits, -1 if not set
   */
  public int getMaxTotalDigits() {
    return maxTotalDigits;
  }

  public void setMaxTotalDigits(int maxTotalDigits) {
    checkSingleton();
    this.maxTotalDigits = maxTotalDigits;
    resetFormats();
  }

  public void setThousandSeparator(char thousandSeparator) {
    checkSingleton();
    this.thousandSeparator = thousandSeparator;
    resetFormats();
  }

  public void setMinusSign(char minusSign) {
    checkSingleton();
    this.minusSign = minusSign;
    resetFormats();
  }

  public void setPercentSign(char percentSign) {
    checkSingleton();
    this.percentSign = percentSign;
    resetFormats();
  }

  public void setPermillSign(char permillSign) {
    checkSingleton();
    this.permillSign = permillSign;
    resetFormats();
  }

  public void setCurrencySymbol(String currencySymbol) {
    checkSingleton();
    this.currencySymbol = currencySymbol;
    resetFormats();
  }

  public void setInternationalCurrencySymbol(String internationalCurrencySymbol) {
    checkSingleton();
    this.internationalCurrencySymbol = internationalCurrencySymbol;
    resetFormats();
  }

  public void setDecimalSeparatorAlwaysShown(boolean decimalSeparatorAlwaysShown) {
    checkSingleton();
    this.decimalSeparatorAlwaysShown = decimalSeparatorAlwaysShown;
    resetFormats();
  }

  /**
   * When true the formatted text loses its decimal separator, e.g. "12.34" prints as "1234".
   */
  public boolean isDecimalSeparatorNeverShown() {
    return decimalSeparatorNeverShown;
  }

  /**
   * Resets no formats, as the separator is removed after formatting and no format applies it.
   */
  public void setDecimalSeparatorNeverShown(boolean decimalSeparatorNeverShown) {
    checkSingleton();
    this.decimalSeparatorNeverShown = decimalSeparatorNeverShown;
  }

  /**
   * @return the decimal separator, Character.MIN_VALUE if not set
   */
  public char getDecimalSeparator() {
    return decimalSeparator;
  }

  public void setDecimalSeparator(char decimalSeparator) {
    checkSingleton();
    this.decimalSeparator = decimalSeparator;
    resetFormats();
  }

  public void setMonetaryDecimalSeparator(char monetaryDecimalSeparator) {
    checkSingleton();
    this.monetaryDecimalSeparator = monetaryDecimalSeparator;
    resetFormats();
  }

  public Object getMaxInclusive() {
    return maxInclusive;
  }

  /**
   * The bound is compared with values through compareTo, so it must be of the type's valid
   * object class; a bound parsed by this type is.
   */
  public void setMaxInclusive(Object maxInclusive) {
    checkSingleton();
    // A bound that is not a Number fails here with a ClassCastException.
    this.maxInclusive = (Number) maxInclusive;
  }

  public Object getMinInclusive() {
    return minInclusive;
  }

  public void setMinInclusive(Object minInclusive) {
    checkSingleton();
    this.minInclusive = (Number) minInclusive;
  }

  public Object getMaxExclusive() {
    return maxExclusive;
  }

  public void setMaxExclusive(Object maxExclusive) {
    checkSingleton();
    this.maxExclusive = (Number) maxExclusive;
  }

  public Object getMinExclusive() {
    return minExclusive;
  }

  public void setMinExclusive(Object minExclusive) {
    checkSingleton();
    this.minExclusive = (Number) minExclusive;
  }

}
