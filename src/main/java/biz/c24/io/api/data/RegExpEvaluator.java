package biz.c24.io.api.data;

/**
 * Interface for evaluating a regular expression.
 * <p>
 * To define a regular expression the {@link #setRegex(String)} method must be called. 
 * Likewise, {@link #getRegex()} can be used to retrieve the regular expression.
 * <p>
 * The main functionality of this interface is testing whether a string matches the regular expression ({@link #matches(String)})
 * splitting a string using a regular expression ({@link #split(String)}) using the regular expression 
 * and to match a string and replace those matches with data ({@link #replace(String, String, boolean)})
 * 
 */
public interface RegExpEvaluator
{
  /**
   * Test whether the input string matches the regular expression.
   * 
   * @return true if the string matches the pattern false otherwise.
   */
  public boolean matches(String input);
  
  /**
   * Define the regular expression pattern
   * 
   * @param regex
   */
  public void setRegex(String regex);
  
  /**
   * Retrieve the regular expression pattern
   * 
   */
  public String getRegex();
  
  /**
   * Splits this string around matches of the given regular expression.
   * 
   * @param input the input string to be split.
   */
  public String[] split(String input);
  
  /**
   * Substitutes all substrings of a given string matching a given regular expression with a given replacement string 
   * where the regular expression is defined using {@link #setRegex(String)} 
   * 
   * @param input
   * @param replacement
   * @param replaceAll if true replace all matches, if false replace only the first match. 
   */
  public String replace(String input, String replacement, boolean replaceAll);
}
