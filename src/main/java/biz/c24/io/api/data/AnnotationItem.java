/*
 * Base for an annotation entry holding a text and a source, either of which may be null but not
 * both; the package-private copy constructor copies both references.
 */
package biz.c24.io.api.data;

import java.io.Serializable;

public abstract class AnnotationItem implements Serializable
{
  private String text;
  private String source;

  public AnnotationItem( String text,
                         String source )
  {
    if ( text == null && source == null )
      throw new NullPointerException( "One argument must not be null" );
    this.text = text;
    this.source = source;
  }

  AnnotationItem( AnnotationItem clone )
  {
    text = clone.text;
    source = clone.source;
  }

  public String getText()
  {
    return text;
  }

  public String getSource()
  {
    return source;
  }
}
