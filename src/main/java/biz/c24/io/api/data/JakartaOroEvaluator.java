package biz.c24.io.api.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.awk.AwkCompiler;
import org.apache.oro.text.awk.AwkMatcher;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Util;

/**
 * Interface implementation to evaluate regular expressions for the case of a single regular expression or
 * static regular expressions where the compiled form can be stored allowing the computational overhead to be paid
 * once in the PatternEvaluator and not in each evaluation. 
 * 
 */

public class JakartaOroEvaluator implements RegExpEvaluator
{
  /** AWK_COMPILE */
  public static final int AWK_COMPILE = 1;
  /** GLOB_COMPILE */
  public static final int GLOB_COMPILE = 2;
  /** PERL5_COMPILE */
  public static final int PERL5_COMPILE = 3;
  /** regular expression string */
  private String regex;
  /** Compiled Pattern */
  private Pattern pattern = null;
  /** type of regular expression compile to use */
  private int regexType = PERL5_COMPILE;
  
  


  /**
   * Instantiates a new ReEvaluator
   */
  public JakartaOroEvaluator()
  {
    
  }
  
  /**
   * 
   * Instantiates a new ReEvaluator using a supplied regular expression
   * 
   * @param r the regular expression to create a pattern from
   * @param regexCompile the type of regular expression compile to use
   * @exception IllegalArgumentException if a there is a syntax error in
   * the regular expression
   */
  public JakartaOroEvaluator(String r, int regexCompile)
  {
    // regexType must be set before setRegex runs, since the choice of compiler reads it.
    regexType = regexCompile;
    setRegex(r);
  }

  /**
   * Sets and compiles the regular expression associated with this pattern evaluator.
   * 
   * @param r the regular expression
   */
  public void setRegex(String r)
  {
    // A null expression clears both fields. Afterwards matches returns true, split returns the
    // input whole, and replace returns it unchanged.
    if ( r != null )
    {
      /* Create a new pattern & compiler */
      
      try
      {
        if (regexType == AWK_COMPILE)
        {
          AwkCompiler c = new AwkCompiler();
          pattern = c.compile(r, 0);
        }
        else if (regexType == GLOB_COMPILE)
        {
          GlobCompiler c = new GlobCompiler();
          pattern = c.compile(r, 0);
        }
        else if (regexType == PERL5_COMPILE)
        {
          Perl5Compiler c = new Perl5Compiler();
          pattern = c.compile(r, 16);
        }

        // The expression is recorded only after compilation succeeds, so a syntax error leaves the
        // previous regex and pattern in place.
        regex = r;
      }
      catch (MalformedPatternException ex)
      {
        String err = "RegExp Syntax error: ";
        err += ex.getMessage();
        err += " ; error occurred with the following regular expression: "+r;
        // Malformed patterns surface as IllegalArgumentException, carrying the library message and
        // the offending expression.
        throw new IllegalArgumentException(err);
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
      // A new matcher per call keeps no state between calls. matches requires the
      // whole input to match, not just a part of it.
      PatternMatcher matcher = newMatcher();
      
      if ( matcher.matches(s,pattern) )
      {
        return true;
      }
      
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * An AWK pattern needs the AWK matcher; glob and Perl5 patterns are both Perl5 patterns.
   */
  private PatternMatcher newMatcher()
  {
    return regexType == AWK_COMPILE ? (PatternMatcher)new AwkMatcher() : new Perl5Matcher();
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
    if ( pattern != null)
    {
      List matchList = new ArrayList();
      // Pieces lying between matches are appended to matchList in input order.
      Util.split(matchList,newMatcher(),pattern,s);
   // Create an array of the results   
      String results[] = (String[])matchList.toArray(new String[matchList.size()]);
      return results;
    }
    else
    {
      // With no pattern there is nothing to split on, so the input comes back as a one-element
      // array.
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
        // The final argument 1 stops substitution after the first match.
        return Util.substitute(newMatcher(), pattern,
            new StringSubstitution(rep),str,1);
      }
      else
      {
        return Util.substitute(newMatcher(), pattern,
            new StringSubstitution(rep),str,Util.SUBSTITUTE_ALL); 
      }
    }
    else
    {
      return str;
    }
  }
}
