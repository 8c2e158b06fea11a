/*
 * Base for atomic simple types that holds the settings used by formatObject and parseObject:
 * final, pad string, justification, pad amount (default -1), locale and whitespace mode (default
 * PRESERVE). Each setter calls checkSingleton before changing a field. Formatting runs the
 * subclass's formatObjectOverride and then pads and applies whitespace, while parsing unpads and
 * applies whitespace before parseObjectOverride, so the two paths mirror each other. An external
 * formatter or parser, when requested and returning non-null, replaces this whole pipeline.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

import java.io.Serializable;
import java.util.Locale;

/**
 * Abstract class to represent atomic data.
 */
public abstract class AtomicDataType extends SimpleDataType
{
  private FinalEnum finaL;
  private String pad;
  private PadJustificationEnum padJustification;
  private int padAmount = -1;
  private Locale locale;
  private WhiteSpaceEnum whiteSpace = WhiteSpaceEnum.PRESERVE;

  /*
   * Constructor.
   */
  AtomicDataType( boolean singleton )
  {
    super( singleton );
  }

  /*
   * Accessor methods.
   */

  public FinalEnum getFinal()
  {
    return finaL;
  }

  public void setFinal( FinalEnum finaL )
  {
    checkSingleton();
    this.finaL = finaL;
  }

  public String getPad()
  {
    return pad;
  }

  public void setPad( String pad )
  {
    checkSingleton();
    this.pad = pad;
  }

  public PadJustificationEnum getPadJustification()
  {
    return padJustification;
  }

  public void setPadJustification( PadJustificationEnum padJustification )
  {
    checkSingleton();
    this.padJustification = padJustification;
  }

  public int getPadAmount()
  {
    return padAmount;
  }

  public void setPadAmount( int padAmount )
  {
    checkSingleton();
    this.padAmount = padAmount;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public void setLocale( Locale locale )
  {
    checkSingleton();
    this.locale = locale;
  }

  public WhiteSpaceEnum getWhiteSpace()
  {
    return whiteSpace;
  }

  public void setWhiteSpace( WhiteSpaceEnum whiteSpace )
  {
    checkSingleton();
    this.whiteSpace = whiteSpace;
  }

  /**
   * A null object becomes an empty string, which still goes through padding and whitespace
   * handling.
   */
  public String formatObject( Object obj,
                              boolean external )
  {
    String str;
    // Try external class
    if ( external )
    {
      str = formatObjectExternal( obj );
      if ( str != null )
        return str; // Success!
    }

    // Otherwise call internal formatter
    str = obj == null ? "" : formatObjectOverride( obj );

    // Do padding, whitespace
    str = Utils.pad( str, getPad(), getPadJustification(), getPadAmount(),
                     getMinSize() );
    str = Utils.whitespace( str, getWhiteSpace() );

    return str;
  }

  /*
   * To be overridden by subclass which performs formatting.
   */
  abstract public String formatObjectOverride( Object str );

  public Object parseObject( String str,
                             boolean external )
      throws ParserException
  {
    Object obj;
    // Try external class
    if ( external )
    {
      obj = parseObjectExternal( str, null );
      if ( obj != null )
        return obj;
    }

    // Do unpadding, whitespace
    str = Utils.unpad( str, getPad(), getPadJustification(), getPadAmount(),
                       getMinSize() );
    str = Utils.whitespace( str, getWhiteSpace() );

    // Internal parser
    return parseObjectOverride( str );
  }
  
  /*
   * To be overridden by subclass which performs parsing/validation. This
   * method is not public.
   */
  abstract Object parseObjectOverride( String str )
                        throws ParserException;


  /**
   * Final attribute enum.
   */
  public static final class FinalEnum implements Serializable
  {
    public static final FinalEnum LIST = new FinalEnum( "List" );
    public static final FinalEnum UNION = new FinalEnum( "Union" );
    public static final FinalEnum RESTRICTION = new FinalEnum( "Restriction" );
    public static final FinalEnum LIST_UNION = new FinalEnum( "List Union" );
    public static final FinalEnum LIST_RESTRICTION = new FinalEnum(
        "List Restriction" );
    public static final FinalEnum UNION_RESTRICTION = new FinalEnum(
        "Union Restriction" );
    public static final FinalEnum ALL = new FinalEnum( "All" );

    private final String name;

    private FinalEnum( String name )
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }

    public String toString()
    {
      return name;
    }

    /**
     * The constants above are created before this initializer runs, while the counter still holds
     * its default 0, so LIST gets ordinal 0 and ALL gets 6; this line then resets the counter, and
     * no further instances are made because the constructor is private.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;
    /**
     * Must list the constants in declaration order so that INSTANCES[ordinal] returns the matching
     * constant.
     */
    private static final FinalEnum[] INSTANCES = { LIST, UNION, RESTRICTION,
        LIST_UNION, LIST_RESTRICTION, UNION_RESTRICTION, ALL };

    /**
     * Swaps a deserialized copy for the canonical constant using its serialized ordinal, so
     * identity comparisons keep working after serialization.
     */
    private Object readResolve()
    {
      return INSTANCES[ordinal];
    }

    /**
     * Returns a copy so callers cannot reorder or replace entries in the shared array.
     */
    public static FinalEnum[] getEnumArray()
    {
      FinalEnum[] arr = new FinalEnum[INSTANCES.length];
      System.arraycopy( INSTANCES, 0, arr, 0, INSTANCES.length );
      return arr;
    }

    /**
     * Matches the display name exactly and case-sensitively, such as "List Union"; an unknown or
     * null name yields null.
     */
    public static FinalEnum getEnumValue( String name )
    {
      for ( int i = 0; i < INSTANCES.length; i++ )
      {
        if ( INSTANCES[i].getName().equals( name ) )
          return INSTANCES[i];
      }
      return null;
    }

  }
}
