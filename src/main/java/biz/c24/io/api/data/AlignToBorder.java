package biz.c24.io.api.data;

import biz.c24.C24Cloneable;

import org.apache.commons.lang.ObjectUtils;

/**
 * Class to hold information for the alignToBorder specification.
 */
public class AlignToBorder implements C24Cloneable
{
  private String character;
  private int border;

  public AlignToBorder( String character,
                        int border )
  {
    this.character = character;
    this.border = border;
  }

  /**
   * Returns the alignment character.
   * @return   The alignment character.
   */
  public final String getCharacter()
  {
    return character;
  }

  /**
   * Returns the position to insert the alignment characters.
   * @return   The position to insert the alignment characters.
   */
  public final int getBorder()
  {
    return border;
  }

  // From C24Cloneable
  public Object clone()
  {
    return new AlignToBorder( character, border );
  }

  /**
   * Equal when the character strings match (two nulls count as a match) and the borders are equal.
   */
  public boolean equals( Object obj )
  {
    if ( obj == this )
      return true;
    if ( !( obj instanceof AlignToBorder ) )
      return false;

    AlignToBorder p = ( AlignToBorder )obj;
    return ObjectUtils.equals( character, p.character ) && border == p.border;
  }

  public int hashCode()
  {
    // Hash uses the same two fields as equals; e.g. border 4 with character "0" (hashCode 48)
    // gives 4 + 31 * 48 = 1492.
    int result = border;
    if ( null != character )
      result += 31 * character.hashCode();
    return result;
  }

  public String toString()
  {
    StringBuilder result = new StringBuilder();
    // Each char is written as unpadded hex, so border 4 with "0" prints: Aligned to 4 bytes by
    // '0x30'.
    result.append( "Aligned to " ).append( border ).append( " bytes by '0x" );
    for ( int i = 0; i < character.length(); i++ )
      result.append( Integer.toHexString( character.charAt( i ) ) );
    result.append( '\'' );
    return result.toString();
  }
}
