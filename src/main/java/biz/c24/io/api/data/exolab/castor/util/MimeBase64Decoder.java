package biz.c24.io.api.data.exolab.castor.util;

import java.util.Base64;

/**
 * Decodes MIME base64 (RFC 2045) text. Characters outside the base64 alphabet, such as line
 * breaks and spaces, are ignored, and the '=' padding may be left out. Text may be given in
 * several calls to {@link #translate(String)}; {@link #getByteArray()} decodes all of it.
 */
public class MimeBase64Decoder
{


    /**
     * The text given so far.
     */
    private final StringBuilder _text = new StringBuilder();


    /**
     * Adds text to be decoded.
     *
     * @param str the base64 text
     */
    public void translate(String str) {
        _text.append(str);
    }

    /**
     * Gives the bytes of all the text given so far.
     *
     * @return the decoded bytes
     * @throws IllegalArgumentException if the text ends in an incomplete unit or has padding
     *         in the wrong place
     */
    public byte[] getByteArray() {
        // The joined text is decoded, so a four-character unit may be split across translate
        // calls. The buffer is kept, so each call decodes everything given so far.
        return Base64.getMimeDecoder().decode(_text.toString());
    }

} //-- MimeBase64Decoder
