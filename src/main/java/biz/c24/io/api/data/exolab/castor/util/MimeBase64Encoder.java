package biz.c24.io.api.data.exolab.castor.util;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Encodes bytes as base64 (the RFC 2045 alphabet, with '=' padding at the end) on one line. Its
 * callers give the text as a single value, e.g. an XML Schema base64Binary one, whose canonical
 * form has no line breaks. Bytes may be given in several calls to {@link #translate(byte[])};
 * {@link #getCharArray()} gives the encoding of all of them.
 */
public class MimeBase64Encoder
{


    /**
     * The bytes given so far.
     */
    private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();


    /**
     * Adds bytes to be encoded.
     *
     * @param data the bytes
     */
    public void translate(byte[] data) {
        _bytes.write(data, 0, data.length);
    }

    /**
     * Gives the base64 encoding of all the bytes given so far.
     *
     * @return the encoded characters
     */
    public char[] getCharArray() {
        // The basic encoder never inserts line breaks, unlike the MIME encoder, which is why the
        // output is one line. The buffer is kept, so each call encodes all bytes again.
        return Base64.getEncoder().encodeToString(_bytes.toByteArray()).toCharArray();
    }

} //-- MimeBase64Encoder
