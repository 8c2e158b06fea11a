package biz.c24.io.api.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.impl.xpath.regex.ParseException;
import org.apache.xerces.impl.xpath.regex.RegularExpression;

/**
 * XML Schema RegExp Evaluator <BR>
 * This class is an implementation of the <CODE>RegExpEvaluator</CODE> 
 * interface that evaluates regular expressions in the syntax of the XML
 * Schema pattern facet, using the Xerces schema regular expression engine.
 * As with the facet, a value matches only if the whole value matches, and
 * <code>^</code> and <code>$</code> are ordinary characters.
 * 
 * Special Note :<BR>
 *   Schema expressions have no capturing groups, so the replacement string
 *   of {@link #replace(String, String, boolean)} is taken literally. Split and
 *   replace take the leftmost, longest match, and try each possible end of a
 *   match in turn, so they are slow on long input.
 * 
 */

public class XercesRegExpEvaluator implements RegExpEvaluator
{
  /** Option selecting the XML Schema syntax and whole-value matching */
  private static final String SCHEMA_MODE = "X";
  /** Suffix letting a match run on to the end of the input */
  private static final String ANY_REST = "[\\s\\S]*";
  /** Compiled Pattern */
  private RegularExpression pattern = null;
  /** Compiled pattern followed by anything, to find where a match can start */
  private RegularExpression prefixPattern = null;
  /** regular expression string */
  private String regex;

  /**
   * 
   * Instantiates a new evaluator using a supplied schema regular expression
   * 
   * @param r the regular expression to create a pattern from
   * @exception IllegalArgumentException if a there is a syntax error in
   * the regular expression
   */
  public XercesRegExpEvaluator(String r)
  {
    setRegex(r);
  }

  /**
   * Sets and compiles the regular expression associated with this pattern evaluator.
   * 
   * @param r the regular expression
   * @exception IllegalArgumentException if a there is a syntax error in
   * the regular expression
   */
  public void setRegex(String r)
  {
    // A null expression clears the pattern. After that, matches accepts everything, and split and
    // replace return the input unchanged.
    if ( r != null )
    {
      try
      {
        // Both are compiled before any field is set, so on a syntax error the evaluator keeps
        // its previous expression. The group keeps alternation together: "a|b" followed by
        // anything, not "a" or "b followed by anything".
        RegularExpression compiled = new RegularExpression(r, SCHEMA_MODE);
        // Unlike ".", the class [\s\S] matches every character, line ends included.
        RegularExpression prefix = new RegularExpression("(" + r + ")" + ANY_REST, SCHEMA_MODE);
        pattern = compiled;
        prefixPattern = prefix;
        regex = r;
      }
      catch (ParseException ex)
      {
        String err = "Schema RegExp Syntax error: ";
        err += ex.getMessage();
        err += " ; error occurred with the following regular expression: "+r;
        throw new IllegalArgumentException(err);
      }
    }
    else
    {
      pattern = null;
      prefixPattern = null;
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
   * Checks if the whole of the supplied input string matches the regular expression.
   * 
   * @param s the string to match against the regular expression.
   * @return <code>true</code> if the string matches the regular expression
   */
  public boolean matches(String s)
  {
    if ( pattern != null )
    {
      return pattern.matches(s);
    }
    else
    {
      // With no pattern, every input is accepted.
      return true;
    }
  }

  /**
   * Splits the supplied string using the regular expression. As with
   * String.split, trailing empty strings are dropped.
   * 
   * @param s the string to split
   * @return an array of strings split using the regular expression as a
   * delimiter.
   */
  public String[] split(String s)
  {
    if ( pattern != null )
    {
      List pieces = new ArrayList();
      int last = 0;
      int[] match = new int[2];
      int from = 0;
      while (find(s, from, match))
      {
        // An empty match at the very start gives no leading empty piece.
        if (match[1] > 0)
        {
          pieces.add(s.substring(last, match[0]));
          last = match[1];
        }
        // An empty match would be found again at the same place. Stepping one past it ensures
        // progress. For example, "x*" on "ab" matches empty at 0, 1 and 2, giving ["a", "b"].
        from = match[1] > match[0] ? match[1] : match[1] + 1;
      }
      if (pieces.isEmpty())
      {
        // With no piece added, the input is returned whole. An empty input gives one empty string.
        return new String[] {s};
      }
      pieces.add(s.substring(last));
      int size = pieces.size();
      // If every piece is empty, the result is an empty array. For example, "," on ",," gives
      // three empty pieces and so no strings.
      while (size > 0 && ((String) pieces.get(size - 1)).length() == 0)
      {
        size--;
      }
      return (String[]) pieces.subList(0, size).toArray(new String[size]);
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
   * @param rep the replacement string, taken literally
   * @param firstOnly replace only first occurrence
   * @return the transformed string
   */
  public String replace(String str, String rep, boolean firstOnly)
  {
    if ( pattern != null )
    {
      StringBuffer sb = new StringBuffer(str.length());
      int last = 0;
      int[] match = new int[2];
      int from = 0;
      while (find(str, from, match))
      {
        // The text before the match is copied, then the literal replacement.
        sb.append(str.substring(last, match[0])).append(rep);
        last = match[1];
        if (firstOnly)
        {
          // Here last is the end of the first match, so the rest of the input is appended after
          // the loop.
          break;
        }
        if (match[1] > match[0])
        {
          from = match[1];
        }
        else
        {
          // After an empty match the next character is kept and the search moves past it.
          if (match[1] < str.length())
          {
            // For example, replacing "x*" with "-" in "ab" gives "-a-b-".
            sb.append(str.charAt(match[1]));
          }
          last = from = match[1] + 1;
        }
      }
      // After an empty match at the end, last is one past the length. This guard keeps substring
      // from failing.
      if (last < str.length())
      {
        sb.append(str.substring(last));
      }
      return sb.toString();
    }
    else
    {
      return str;
    }
  }

  /**
   * Finds the leftmost, longest match starting at or after <code>from</code>.
   * 
   * @param s the input
   * @param from the first position a match may start at
   * @param match receives the start and end of the match
   * @return <code>true</code> if a match was found
   */
  private boolean find(String s, int from, int[] match)
  {
    int limit = s.length();
    // Start may equal the length so an empty match at the end of the input is found.
    for (int start = from; start <= limit; start++)
    {
      // This check rules out start positions where no match can begin, before each possible end is
      // tried.
      if (prefixPattern.matches(s, start, limit))
      {
        // Ends are tried from longest to shortest, so the first hit is the longest match at this
        // start.
        for (int end = limit; end >= start; end--)
        {
          if (pattern.matches(s, start, end))
          {
            match[0] = start;
            match[1] = end;
            return true;
          }
        }
      }
    }
    return false;
  }
}
