/*
 * base64Binary type: parsing decodes text into a byte array with MimeBase64Decoder, and formatting
 * encodes a byte array with MimeBase64Encoder; getInstance lazily creates one shared singleton.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.util.MimeBase64Decoder;
import biz.c24.io.api.data.exolab.castor.util.MimeBase64Encoder;

/**
 * base64Binary data type.
 */
public class Base64BinaryDataType extends BinaryDataType
{
  private static Base64BinaryDataType instance;

  public Base64BinaryDataType()
  {
    this( false );
  }

  Base64BinaryDataType( boolean singleton )
  {
    super( singleton );
  }

  public static DataType getInstance()
  {
    if ( instance == null )
      instance = new Base64BinaryDataType( true );
    return instance;
  }

  /* (non-Javadoc)
   * @see biz.c24.io.api.data.AtomicDataType#parseObjectOverride(java.lang.String)
   */
  Object parseObjectOverride( String str ) throws ParserException
  {
    MimeBase64Decoder decoder = new MimeBase64Decoder();
    decoder.translate( str );
    try
    {
      // Only getByteArray is guarded; its IllegalArgumentException becomes a ParserException
      // carrying the message and this type's name.
      return decoder.getByteArray();
    }
    catch ( IllegalArgumentException e )
    {
      throw new ParserException( e.getMessage(), getName() );
    }
  }


  /**
   * Does the formatting
   */
  public String formatObjectOverride(Object obj)
  {
    // Null formats as an empty string; any other value must be a byte array, or the cast throws
    // ClassCastException.
    if(obj == null)
    {
      return "";
    }
    MimeBase64Encoder encoder = new MimeBase64Encoder();
  	//Translate into base 64 using our encoder
    encoder.translate((byte[])obj);
  	//now turn the encoded chars into a String
    return new String(encoder.getCharArray());
  }
}
