package biz.c24.io.api.data;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Jakarta RegExp Evaluator <BR>
 * This class is an implementation of the <CODE>RegExpEvaluator</CODE> 
 * interface designed to evaluate regular expressions using a jakarta
 * regexp sub-system. It features 'cached(ish)' regular expressions 
 * when used in the initialisation form so could be preferred over
 * the JavaPatternEvaluator in the case of static regular expressions.
 * 
 * Special Note :<BR>
 *   Jakarta regexp only supports a limited set of constructs.
 * 
 */

public class JakartaRegExpEvaluator implements RegExpEvaluator
{
  /** Prefix anchoring the expression at the start of the input */
  private static final String BOL = "^(";
  /** Suffix anchoring the expression at the end of the input */
  private static final String EOL = ")$";
  /** Compiled Pattern */
  private RE pattern = null;
  /** Compiled Pattern without the anchors, which split and replace search with */
  private RE searchPattern = null;
  /** regular expression string */
  private String regex;

  /**
   * Instantiates a new ReEvaluator
   */
  public JakartaRegExpEvaluator()
  {
    
  }
  
  /**
   * 
   * Instantiates a new ReEvaluator using a supplied regular expression
   * 
   * @param r the regular expression to create a pattern from
   * @exception IllegalArgumentException if a there is a syntax error in
   * the regular expression
   */
  public JakartaRegExpEvaluator(String r)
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
        // Wrapping in ^( and )$ makes match test the whole input. The group keeps alternation
        // anchored as a whole: "a|b" becomes "^(a|b)$" rather than "^a|b$", which would accept
        // "ax". Split and replace search with the unwrapped expression.
        searchPattern = new RE(r);
        pattern = new RE(BOL+r+EOL);
        // The unwrapped text is kept, so getRegex returns exactly what the caller supplied.
        regex = r;
      }
      catch (RESyntaxException ex)
      {
        String err = "RegExp Syntax error: ";
        err += ex.getMessage();
        err += " ; error occurred with the following regular expression: "+r;
        // RESyntaxException is turned into the IllegalArgumentException that the constructor
        // documents.
        throw new IllegalArgumentException(err);
      }
    }
    else
    {
      pattern = null;
      searchPattern = null;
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
   * Returns the jakarta regexp pattern that has been compiled.
   * This could be utilised in cases where methods not yet exposed through
   * the <code>RegExpEvaluator</code> interface are required.
   *
   * @return a pre-compiled jakarta regexp RE
   */
  public RE getPattern()
  {
    // The RE holds the wrapped expression. Paren 1 therefore spans the whole match, and the
    // caller's own groups are numbered from 2.
    return pattern;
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
      return pattern.match(s);
    }
    else
    {
      // With no pattern, every input is accepted.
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
      return searchPattern.split(s);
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
      if ( firstOnly )
      {
        return searchPattern.subst(str,rep,RE.REPLACE_FIRSTONLY);
      }
      else
      {
        return searchPattern.subst(str,rep,RE.REPLACE_ALL);
      }
    }
    else
    {
      return str;
    }
  }
}
