package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**  * The Generic Date implementation that uses a single format string  * to determine the text format of date strings used by instances  * of date datatypes based on this instance.  */ 

public class GenericDateDataType
    extends DateDataType implements FormatableDataType
{

  /**
   * Matches patterns that contain any date-field letter, e.g. "dd/MM"; TIME_PATTERN does the same
   * for time letters, e.g. "HH:mm".
   */
  private static final RegExpEvaluator DATE_PATTERN = Utils.regex( ".*(G|y|M|w|W|D|d|F|E).*" );
  private static final RegExpEvaluator TIME_PATTERN = Utils.regex( ".*(a|H|k|K|h|m|s|S|z|Z).*" );
  
  //Parses the configured two digit year start
  private static final SimpleDateFormat TWODIGIT_YEAR_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  /**2000-02-01T00:00:00, the default start for two digit years**/
  private static final Date YEAR2000;
  
  /**
   * Fixed when the class loads; it only serves to measure the formatted width in getMaxSize.
   */
  private static final Date DUMMY_DATE = new Date();
  static{
    Calendar calendar = Calendar.getInstance();
    // Calendar months are zero-based, hence the FEBRUARY constant; the milliseconds are not set,
    // so they keep the value they had at class load, in the default time zone.
    calendar.set(2000,Calendar.FEBRUARY,01,0,0,0);
    YEAR2000 = calendar.getTime();
  }

  /**
   * Shared by all instances and threads; every use must hold its lock because clear,
   * setTimeInMillis and setTimeZone change its state.
   */
  protected static final Calendar CALENDAR =
      new GregorianCalendar();
  protected static final TimeZone TIME_ZONE_UTC =
      TimeZone.getTimeZone("UTC");

  private static GenericDateDataType instance;

  // Specifying an Array allows multiple formats to be used, and thus simplifies multiple formats
  private String[] formatPatterns;
  private DatePatternInstanceEnum patternInstance;
  private DateStyleEnum dateStyle;
  private DateStyleEnum timeStyle;
  private boolean lenient;
  private String twoDigitYearStart;
  private TimeZone timeZone;
  private Date minInclusive;
  private Date maxInclusive;
  private Date minExclusive;
  private Date maxExclusive;

  /**
   * Rebuilt whenever the patterns change, because the pool takes its slot count from
   * getFormatsCount when it is constructed.
   */
  private transient FormatPool formatPool = new FormatPool(this);
  /**
   * Memoizes pattern matches per (evaluator, format) pair; entries are never removed.
   */
  private Map cache;

  public
  GenericDateDataType()
  {
    this(false);  }

  GenericDateDataType(boolean singleton) {
    super(singleton);
    formatPatterns = null;
    timeZone = null;
    cache = new HashMap();
  }

  public static DataType getInstance() {
    if (instance == null) {
      instance = new GenericDateDataType(true);
    }
    return instance;
  }
  
  /**
   * The key relies on Format.equals, so SimpleDateFormats with equal settings share one entry; the
   * format must be a SimpleDateFormat for the cast to succeed.
   */
  private boolean evaluatePattern(RegExpEvaluator evaluator,Format format){
    PatternFormatKey key = new PatternFormatKey(evaluator,format);
    Object cachedResult = cache.get(key);    
    boolean result;
    if(cachedResult instanceof Boolean){
      result = ((Boolean)cachedResult).booleanValue();
    }else{
      //No cache hit - evaluate the hard way...
      result = evaluator.matches(((SimpleDateFormat)format).toPattern());
      cache.put(key,result);
    }
    return result;
  }
  
  class PatternFormatKey{
               RegExpEvaluator evaluator;
               Format format;
               public PatternFormatKey(RegExpEvaluator e, Format f){
                 evaluator=e;
                 format= f;
               }
               /**
                * @inheritDoc
                */
               public boolean equals(Object o) {
                 if (this == o) return true;
                 if (o == null || getClass() != o.getClass()) return false;
      
                 PatternFormatKey that = (PatternFormatKey) o;
      
                 if (evaluator != null ? !evaluator.equals(that.evaluator) : that.evaluator != null) return false;
                 if (format != null ? !format.equals(that.format) : that.format != null) return false;
      
                 return true;
               }
               /**
                * @inheritDoc
                */
               public int hashCode() {
                 int result = (evaluator != null ? evaluator.hashCode() : 0);
                 result = 31 * result + (format != null ? format.hashCode() : 0);
                 return result;
               }
             }

  /**   * Return true if this format is able to contain a date (not necessarily filled)   * @return   */
  public boolean isDate(){
    // Only format 0 is inspected; isTime below does the same.
    Format format = formatPool.takeFormat(0);
    boolean result = evaluatePattern(DATE_PATTERN,format);
    formatPool.giveFormat(0,format);
    return result;
  }
  /**   * Return true if this format is able to contain a time (not necessarily filled)   * @return   */
  public boolean isTime(){
    Format format = formatPool.takeFormat(0);
    boolean result = evaluatePattern(TIME_PATTERN,format);
    formatPool.giveFormat(0,format);
    return result;
  }

  /**   * Generates the default object for a DataComponent of this DataType   * @param definingDataComponentDecl    * @return the default object for a DataComponent of this DataType   */
  Object createObject(DataComponent definingDataComponentDecl)
  {
    // The default value is the instant at 0 ms after the epoch.
    return createObject(0L);
  }

  /**   * Construct a java version of this type from the value provided   * @param value 01.01.1970 + value ms   * and in the timezone returned by {@link #getTimeZone}   *    * @return Object   */
  public Object createObject(Date value)
  {
    return createObject(value.getTime());
  }

  /**   * Construct a java version of this type from the value provided   * @param value 01.01.1970 + value ms   * and in the timezone returned by {@link #getTimeZone}   *    * @return Object   */
  public Object createObject(long value)
  {
    return createObject(value, getTimeZone());
  }

  /**   * Construct a java version of this type from the value provided   * @param value ms after 01.01.1970   * @param timeZone the timezone the value should be considered to   * exist in. null = UTC timezone   *    * @return Object   */
  public Object createObject(long value, TimeZone timeZone)
  {
      Date time;
      synchronized (CALENDAR)
      {
          CALENDAR.clear();
          CALENDAR.setTimeInMillis(value);
          CALENDAR.setTimeZone(timeZone == null ? TIME_ZONE_UTC : timeZone);
          time= CALENDAR.getTime();
      }
      return time;
  }

  /**   * Returns the class that is capable of holding values of this   * datatype   *    * @return   The appropriate class   */
  public Class getValidObjectClass()
  {
    return Date.class;
  }

  public final boolean isISO8601Based() { return false; }

  public DateFormat getFormat() {
    return getFormat(0);
  }

  /**
   * At least 1 even with no patterns, so slot 0 always exists for the style-based format.
   */
  public int getFormatsCount() {
    if( getAllFormatPatterns() == null)
      return 1;
    else
      return getAllFormatPatterns().length;
  }

  /**
   * The format is not given back; with the per-thread store it may be the same instance other
   * calls on this thread use, so callers should not reconfigure it.
   */
  public DateFormat getFormat(int idx) {
    return (DateFormat)formatPool.takeFormat(idx);
  }

  public DateFormat[] getAllFormats() {
    int size = getFormatsCount();
    List result = new ArrayList();
    for (int i = 0; i < size; i++) {
      result.add(getFormat(i));
    }
    return (DateFormat[]) result.toArray(new DateFormat[result.size()]);
  }

  public String getFormatPattern() {
    if (formatPatterns == null) {
      return null;
    }
    return formatPatterns[0];
  }

  public String[] getAllFormatPatterns() {
    return formatPatterns;
  }

  /**
   * The pattern replaces every pattern with this one (null clears them) and rebuilds the pool, so
   * slot counts and cached formats follow it.
   */
  public void setFormatPattern(String formatPattern)
  {
    checkSingleton();
    if (formatPattern == null) {
      formatPatterns = null;
    } else {
      formatPatterns = new String[]{formatPattern};
    }
    formatPool = new FormatPool(this);
  }

  public void setAllFormatPatterns(String[] formatPattern) {
    checkSingleton();
    formatPatterns = formatPattern;
    formatPool = new FormatPool(this);
  }

  public DatePatternInstanceEnum getPatternInstance()
  {
    return patternInstance;
  }

  public void setPatternInstance(DatePatternInstanceEnum patternInstance)
  {
    checkSingleton();
    this.patternInstance = patternInstance;
  }

  public DateStyleEnum getDateStyle()
  {
    return dateStyle;
  }

  public void setDateStyle(DateStyleEnum dateStyle)
  {
    checkSingleton();
    this.dateStyle = dateStyle;
  }

  public DateStyleEnum getTimeStyle()
  {
    return timeStyle;
  }

  public void setTimeStyle(DateStyleEnum timeStyle)
  {
    checkSingleton();
    this.timeStyle = timeStyle;
  }

  public boolean isLenient()
  {
    return lenient;
  }

  public void setLenient(boolean lenient)
  {
    // Formats already pooled keep the leniency they were created with; only formats created later
    // pick up the new setting, and the same holds for setTwoDigitYearStart.
    this.lenient = lenient;
  }

  public String getTwoDigitYearStart()
  {
    return twoDigitYearStart;
  }

  public void setTwoDigitYearStart(String twoDigitYearStart)
  {
    this.twoDigitYearStart = twoDigitYearStart;
  }

  public TimeZone getTimeZone()
  {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone)
  {
    checkSingleton();
    this.timeZone = timeZone;
    formatPool = new FormatPool(this);
  }

  public Object getMaxInclusive()
  {
    return maxInclusive;
  }

  public void setMaxInclusive(Object maxInclusive)
  {
    checkSingleton();
    this.maxInclusive = (Date)maxInclusive;
  }

  public Object getMinInclusive()
  {
    return minInclusive;
  }

  public void setMinInclusive(Object minInclusive)
  {
    checkSingleton();
    this.minInclusive = (Date)minInclusive;
  }

  public Object getMaxExclusive()
  {
    return maxExclusive;
  }

  public void setMaxExclusive(Object maxExclusive)
  {
    checkSingleton();
    this.maxExclusive = (Date)maxExclusive;
  }

  public Object getMinExclusive()
  {
    return minExclusive;
  }

  public void setMinExclusive(Object minExclusive)
  {
    checkSingleton();
    this.minExclusive = (Date)minExclusive;
  }

  /**
   * Builds the format for slot idx from the pattern at idx, or from the style settings when no
   * patterns are set, then applies time zone, leniency and the two-digit-year window.
   */
  public Format createFormat( int idx) {
    DateFormat result;

    if( null ==  getAllFormatPatterns())
       result = (DateFormat) createFormat();
    else
       result = new SimpleDateFormat( getAllFormatPatterns()[idx] );

    if (getTimeZone() != null) {
      result.setTimeZone(getTimeZone());
    }

    result.setLenient(isLenient());

    if( result instanceof SimpleDateFormat ) {
      Date centuryStart;
      if (getTwoDigitYearStart() != null) {
        try {
          // Expects yyyy-MM-dd; e.g. "1950-01-01" reads "50" as 1950 and "49" as 2049.
          synchronized (TWODIGIT_YEAR_DATE_FORMAT) {
            centuryStart = TWODIGIT_YEAR_DATE_FORMAT.parse(getTwoDigitYearStart());
          }
        } catch (ParseException pe) {
          // A malformed start string surfaces when a format is created, not when it is set.
          throw new IllegalArgumentException(Utils.getMessage(pe));
        }
      } else {
        // With the default start, two-digit years fall from February 2000 up to February 2100,
        // e.g. "99" reads as 2099.
        centuryStart = YEAR2000;
      }

      ((SimpleDateFormat) result).set2DigitYearStart(centuryStart);
    }

    return result;
  }

  /**
   * Missing styles fall back to MEDIUM and a missing locale to the default; without a pattern
   * instance, DateFormat.getInstance gives short date and time in the default locale.
   */
  private DateFormat createFormat()
  {
    DateFormat result;
    Locale locale = getLocale();

    DateStyleEnum dateFormatStyle = getDateStyle();
    DateStyleEnum timeFormatStyle = getTimeStyle();

    if(getPatternInstance() == DatePatternInstanceEnum.DATE)
    {
      result = DateFormat.getDateInstance((null == dateFormatStyle ? DateFormat.MEDIUM :
          dateFormatStyle.getFormat()),
          null == locale? Locale.getDefault():locale);
    }
    else if(getPatternInstance() == DatePatternInstanceEnum.TIME)
    {
      result = DateFormat.getTimeInstance((null == timeFormatStyle ? DateFormat.MEDIUM :
          timeFormatStyle.getFormat()),
          null == locale? Locale.getDefault():locale);
    }
    else if(getPatternInstance() == DatePatternInstanceEnum.DATE_TIME)
    {
      result = DateFormat.getDateTimeInstance((null == dateFormatStyle ? DateFormat.MEDIUM :
          dateFormatStyle.getFormat()),
          (null == timeFormatStyle ? DateFormat.MEDIUM :
          timeFormatStyle.getFormat()),
          null == locale? Locale.getDefault():locale);
    }
    else
    {
      result = DateFormat.getInstance();
    }

    return result;
  }

  /**
   * Width of format 0 applied to DUMMY_DATE; other patterns are not considered.
   */
  public int getMaxSize() {
    DateFormat dateFormat = (DateFormat)formatPool.takeFormat(0);
    int result = dateFormat.format(DUMMY_DATE).length();

    // Special case: if the pattern uses milliseconds, subtract three
    // and add back one for each 'S' after the first character
    if(formatPatterns != null && formatPatterns[0].contains("S"))
    {
        // E.g. "HH:mm:ss.SSS" formats to 12 characters: minus 3, plus 3 for the S's, gives 12.
        result -= 3;

        for(int i=formatPatterns[0].length()-1; i>0; i--)
        {
            if(formatPatterns[0].charAt(i) == 'S')
                result++;
        }
    }

    formatPool.giveFormat(0,dateFormat);
    return result;
  }

  /**   * @inheritDoc   */  Object parseObjectOverride(String text) throws ParserException  {
    ParsePosition parsePosition = new ParsePosition(0);
    Object obj = parseObject(text, parsePosition);
    // The whole string must be consumed; trailing text fails with FAILED_FORMAT_ERROR.
    if (parsePosition.getIndex() != text.length() || obj == null)
      throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR,
          getName(),
          "Unparseable date '" + text + "'");
    return obj;
  }

  public Object parseObject(String text, ParsePosition parsePosition){
     return parseObject( text, parsePosition, null );
  }

  /**
   * Tries the external parser first, then each format in order on the text from the current index,
   * and returns the first Date found or null.
   */
  public Object parseObject(String text, ParsePosition parsePosition, String datePattern){
    Object obj = parseObjectExternal(text, parsePosition);
    if (obj != null)
      return obj;

    //saved offset puts this object in the SV index space (m)
    //but we're actively working in "text" index space (b)
    //(where text is text from 'm' on...
    // m is the absolute index from parsePosition.getIndex())
    int oldIndex = parsePosition.getIndex();
    // Each format parses this remainder from index 0; a successful parse adds oldIndex back so the
    // index is absolute again.
    text = text.substring(oldIndex);

    int count = getFormatsCount();

    for (int i= 0; i < count; i++) {
      parsePosition.setIndex(0);

      DateFormat dateFormat = (DateFormat)formatPool.takeFormat(i);
      Date parsed = dateFormat.parse(text, parsePosition);


      // When not lenient the text must round-trip ignoring case, e.g. "1/2/2020" with "dd/MM/yyyy"
      // formats back as "01/02/2020" and is rejected.
      if(parsed != null && (isLenient()
                            //when not lenient, the input must round-trip through the format
                           || dateFormat.format(parsed).equalsIgnoreCase(text) )){
        parsePosition.setIndex(oldIndex + parsePosition.getIndex());//indicate the text we've consumed
      }else{
        // Without patterns the pattern is "", so a rejected style-based parse ends in the final
        // error branch.
        String pattern = null != getAllFormatPatterns() ? getAllFormatPatterns()[i] : "";
        if(0 <= pattern.indexOf('y')){//we have a 'y' char
                                      //parse failed. show must go on...
          parsed = null;
          parsePosition.setErrorIndex(oldIndex);//m
        }else if( 0 <= pattern.indexOf('d') || 0 <= pattern.indexOf('M') )  //failed to parse and there isn't a year 
        {
          // A year-less pattern is retried with "yy" appended to the pattern and "00" to the text,
          // e.g. "dd/MM" on "05/03" becomes "dd/MMyy" on "05/0300".
          parsePosition.setIndex(0);
          //retry with a dummy two digit year appended
          SimpleDateFormat datefmt = new SimpleDateFormat(pattern + "yy");
          parsed = datefmt.parse( text+"00", parsePosition );
          if(null == parsed)
             parsePosition.setErrorIndex(oldIndex);
          else
          {
              // Takes off the two appended characters so the index covers only the caller's text.
              parsePosition.setIndex(oldIndex + parsePosition.getIndex() - 2); //clear the terminal "00" that we added
          }

        }else{
          //there isn't a y! there isn't an M! there isn't a d! that's an error then...
          parsed = null;
          parsePosition.setErrorIndex(oldIndex);//m
        }
      }
      // The format goes back to its slot before the next attempt or the return.
      formatPool.giveFormat(i,dateFormat);
      if(parsed != null){
        return parsed;
      }
    }

    //invalid
    return null;
  }

  /**   * @inheritDoc   */
  public String formatObjectOverride(Object obj)
  {
    if (obj == null)
      return "";

    // Output always uses format 0, even when several patterns are set.
    DateFormat dateFormat = (DateFormat)formatPool.takeFormat(0);
    String result = dateFormat.format(obj);    
    formatPool.giveFormat(0,dateFormat);
    return result;
  }

}
