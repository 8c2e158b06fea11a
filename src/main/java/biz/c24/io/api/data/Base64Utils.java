package biz.c24.io.api.data;

import biz.c24.io.api.data.exolab.castor.util.MimeBase64Decoder;
import biz.c24.io.api.data.exolab.castor.util.MimeBase64Encoder;

/**
 * Utility class to handle base64 encoding.
 *
 */
public class Base64Utils
{
  /**
   * Encodes raw byte array into a String. 
   * 
   * @param bytes to be converted. 
   * @return encoded String.
   */
  public static String encode(byte[] bytes)
  {
    // Encoder and decoder are created per call, so no state is shared between calls.
    MimeBase64Encoder enc = new MimeBase64Encoder();
    enc.translate(bytes);
    return new String(enc.getCharArray());
  }
 
  /**
   * Decodes base64 String into byte array. 
   * 
   * @param str String to be decoded. 
   * @return decoded bytes.
   */
  public static byte[] decode(String str)
  {
    // The whole string is translated in one call before the bytes are read.
    MimeBase64Decoder dec = new MimeBase64Decoder();
    dec.translate(str);
    return dec.getByteArray();
  }
}
