/*
 * Application-information annotation entry that adds nothing to AnnotationItem's text and source.
 */
package biz.c24.io.api.data;

public class AppInfo extends AnnotationItem
{
  public AppInfo( String text,
                  String source )
  {
    super( text, source );
  }

  AppInfo( AppInfo clone )
  {
    super( clone );
  }
}
