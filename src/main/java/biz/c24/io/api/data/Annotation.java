/*
 * Keeps an annotation's documentation and application-information entries in two lists that stay
 * null until the first add and are set back to null when the last entry is removed. The count
 * methods read a null list as 0, while the indexed getters and removers throw
 * ArrayIndexOutOfBoundsException on it, as the list itself would for a bad index. The copy
 * constructor rebuilds each entry through the entry classes' copy constructors. toString picks one
 * documentation text, by language when one is given.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Annotation implements Serializable
{
  private List/* <Documentation> */documentationList;
  private List/* <AppInfo> */ appInfoList;

  public Annotation() {}

  /**
   * Stores the description as a single Documentation entry whose other two arguments are null.
   */
  public Annotation(String description)
  {
    addDocumentation(new Documentation(description, null, null));
  }

  public Annotation( Documentation[] docArr, AppInfo[] appinfoArr )
  {
    // The arrays are copied into growable lists, so later adds or removes work and the
    // caller's arrays are not shared.
    if ( docArr != null && docArr.length > 0 )
      documentationList = new ArrayList( Arrays.asList( docArr ) );

    if ( appinfoArr != null && appinfoArr.length > 0 )
      appInfoList = new ArrayList( Arrays.asList( appinfoArr ) );
  }

  /**
   * The source must not be null; each list is sized to the source's count before the copied
   * entries are added.
   */
  public Annotation( Annotation clone )
  {
    int documentationCount = clone.getDocumentationCount();
    if ( documentationCount > 0 )
    {
      documentationList = new ArrayList( documentationCount );
      for ( int i = 0; i < documentationCount; i++ )
        addDocumentation( new Documentation( clone.getDocumentation( i ) ) );
    }

    int appInfoCount = clone.getAppInfoCount();
    if ( appInfoCount > 0 )
    {
      appInfoList = new ArrayList( appInfoCount );
      for ( int i = 0; i < appInfoCount; i++ )
        addAppInfo( new AppInfo( clone.getAppInfo( i ) ) );
    }
  }

  public int getDocumentationCount()
  {
    return documentationList == null ? 0 : documentationList.size();
  }

  public Documentation getDocumentation( int index )
  {
    if ( documentationList == null )
      throw new ArrayIndexOutOfBoundsException();
    return ( Documentation )documentationList.get( index );
  }

  public int getAppInfoCount()
  {
    return appInfoList == null ? 0 : appInfoList.size();
  }

  public AppInfo getAppInfo( int index )
  {
    if ( appInfoList == null )
      throw new ArrayIndexOutOfBoundsException();
    return ( AppInfo )appInfoList.get( index );
  }

  public void addDocumentation( Documentation doc )
  {
    if ( documentationList == null )
      documentationList = new ArrayList( 1 );

    documentationList.add( doc );
  }

  public void removeDocumentation( int index )
  {
    if ( documentationList == null )
      throw new ArrayIndexOutOfBoundsException();

    documentationList.remove( index );

    // Resetting an emptied list to null leaves the same state as an annotation that never had
    // entries.
    if ( documentationList.size() == 0 )
      documentationList = null;
  }

  public void addAppInfo( AppInfo appInfo )
  {
    if ( appInfoList == null )
      appInfoList = new ArrayList( 1 );

    appInfoList.add( appInfo );
  }

  public void removeAppInfo( int index )
  {
    if ( appInfoList == null )
      throw new ArrayIndexOutOfBoundsException();

    appInfoList.remove( index );

    if ( appInfoList.size() == 0 )
      appInfoList = null;
  }
  
  /**
   * Returns the text of the first entry whose language matches lang, else the first entry with an
   * empty language, else the first entry, else an empty string; for entries in fr, no language and
   * en with lang de, this gives the second entry's text.
   */
  public String toString( String lang )
  {
    // An empty lang is handled like null.
    if ( lang != null && lang.length() == 0 )
      lang = null;

    Documentation best = null;
    int count = getDocumentationCount();
    for ( int i = 0; i < count; i++ )
    {
      Documentation d = getDocumentation( i );
      if ( Utils.equals( d.getLanguage(), lang ) )
        return d.getText();
      if ( Utils.empty( d.getLanguage() ) && best == null )
        best = d;
    }
    if ( best != null )
      return best.getText();
    if ( count > 0 )
      return getDocumentation( 0 ).getText();
    return "";
  }
  
  /**
   * Ignores language and returns the first entry's text, or an empty string when there is none.
   */
  public String toString()
  {
   if (getDocumentationCount() > 0)
        return getDocumentation(0).getText();
   return "";
  }
}
