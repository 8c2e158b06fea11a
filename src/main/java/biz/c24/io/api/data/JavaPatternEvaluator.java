package biz.c24.io.api.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The Java Pattern Evaluator <BR>
 * This class is an implementation of the <CODE>RegExpEvaluator</CODE> 
 * interface designed to evaluate regular expressions using the Java
 * 1.4 Pattern and Matcher built in classes. It features 'cached(ish)' 
 * regular expressions when used in the initialisation form.
 * 
 */

public class JavaPatternEvaluator implements RegExpEvaluator
{
  /** regular expression string */
  private String regex;
  /** Compiled Pattern */
  private Pattern pattern = null;

  /**
   * Matcher - internally reused - note this makes the pattern
   * evaluator not thread safe, would be nicer to create a new
   * matcher per operation but this comes at a cost for thread safe
   * use 
   */
  private Matcher matcher;
  
  /**
   * Leaves pattern null, so every input matches until setRegex is called.
   */
  public JavaPatternEvaluator()
  {  
  }
  
  /**
   * 
   * Instantiates a new ReEvaluator using a supplied regular 
   * expression. Pre-compiles the RE to yield better performance 
   * when used allowing cached use of the Pattern object.
   * 
   * @param r the regular expression to create a pattern from
   * @exception IllegalArgumentException if a there is a syntax error in
   * the regular expression
   */
  public JavaPatternEvaluator(String r)
  {
    setRegex(r);
  }

  /**
   * Sets and compiles the regular expression associated with this pattern evaluator.
   * 
   * @param r the regular expression
   */
  public void setRegex(String r)
  {
    if ( r != null )
    {
      /* Create a new pattern & compiler */
      
      try
      {
        // compile runs before regex is assigned, so on a syntax error both fields keep their
        // previous values.
        pattern = Pattern.compile(r);
        regex = r;
      }
      catch (PatternSyntaxException pse)
      {
        // PatternSyntaxException already extends IllegalArgumentException, so rethrowing it meets
        // the constructor's documented contract.
        throw pse;
      }
    }
    else
    {
      pattern = null;
      regex = null;
    }
  }

  /**
   * Returns the regular expression associated with this pattern evaluator.
   * 
   * @return the regular expression
   */
  public String getRegex()
  {
    return regex;
  }

  /**
   * Checks if the supplied input string matches the regular expression.
   * 
   * @param s the string to match against the regular expression.
   * @return <code>true</code> if the string matches the regular expression
   */
  public boolean matches(String s)
  {
    if ( pattern != null )
    {      
      // The entire input must match, so a pattern "ab" does not match "xaby".
      return pattern.matcher(s).matches();
    }
    else
    {
      return true;
    }
  }

  /**
   * Splits the supplied string using the regular expression.
   * 
   * @param s the string to split
   * @return an array of strings split using the regular expression as a
   * delimiter.
   */
  public String[] split(String s)
  {
    if ( pattern != null )
    {      
      // Trailing empty strings are dropped: splitting "a,b,," on "," gives [a, b].
      return pattern.split(s);
    }
    else
    {
      String[] array = new String[1];
      array[0] = s;
      return array;
    }     
  }

  /**
   * Replaces all occurrences/just the first occurrence
   * (depending on value of firstOnly) of regular expression in found string
   * with replacement string.
   * 
   * @param str the input string
   * @param rep the replacement string
   * @param firstOnly replace only first occurrence
   * @return the transformed string
   */
  public String replace(String str, String rep, boolean firstOnly)
  {
    if ( pattern != null )
    {
      matcher = pattern.matcher(str);
      if ( firstOnly )
      {
        // rep is a Matcher replacement string. $1 refers to group 1, and a literal $ or backslash
        // must be escaped.
        return matcher.replaceFirst(rep);
      }
      else
      {
        return matcher.replaceAll(rep);
      }
    }
    else
    {
      return str;
    }

  }
}
