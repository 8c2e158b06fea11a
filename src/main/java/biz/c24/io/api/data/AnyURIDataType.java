/*
 * anyURI type built on the string type: parsing escapes spaces as %20 before handing the text to
 * StringDataType, and validation adds a java.net.URI syntax check after the inherited checks.
 * getInstance lazily creates one shared singleton instance.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.net.URI;

import org.apache.log4j.Level;

/**
 * anyURI data type.
 */
public class AnyURIDataType extends StringDataType
{
  private static AnyURIDataType instance;

  public AnyURIDataType()
  {
    this( false );
  }

  AnyURIDataType( boolean singleton )
  {
    super( singleton );
  }

  /* (non-Javadoc)
   * @see biz.c24.io.api.data.AtomicDataType#parseObjectOverride(java.lang.String)
   */
  Object parseObjectOverride( String str ) throws ParserException
  {
    // For example "a b" is parsed as "a%20b".
    if ( str.indexOf( ' ' ) != -1 )
    {
      //Replace spaces with their escaped counterpart
      str = Utils.replaceAll( str, " ", "%20" );
    }
    return super.parseObjectOverride( str );
  }

  public static DataType getInstance()
  {
    if ( instance == null )
      instance = new AnyURIDataType( true );
    return instance;
  }
  
  // From DataType
  public boolean validateProperties( Object object,
                                     DataComponent comp,
                                     ComplexDataObject context,
                                     ValidationManager manager )
        throws ValidationException
    {
      boolean valid = super.validateProperties( object, comp, context, manager );
      // Before Java 1.4 the URI check is skipped and only a warning is logged.
      if ( Utils.isJavaVersionAtLeast( 1.4f ) )
      {
        // Spaces and %20 are removed first so that escaped or raw spaces do not fail the check;
        // any failure marks the value invalid.
        try
        { 
          //Strip spaces and their escaped form before checking the URI syntax
          new URI(object.toString().replaceAll("%20", "").replaceAll(" ", ""));
        }
        catch( Exception urise )
        {
          valid = false;
          //Do not go any further while parsing.
          if ( duringParsing )
          {
            // While parsing, the failure is returned without firing a validation event.
            return valid;
          }
          manager.fireValidationEvent( new ValidationEvent(object, comp, context, ValidationResultEnum.FAILED_FORMAT_ERROR, urise));
        }
      }
      else
      {
        // The level is checked on the manager's log, but the warning goes to the context's log.
        if ( manager.getLog().isEnabledFor(Level.WARN))
        {
          context.getLog().warn(new LogEntry("Field " + context.getQualifiedName() + " has not been validated because the java.net.URI class can not be located", context));
        }
      }
      return valid;
    }
}
