package biz.c24.io.api;

import static org.junit.Assert.*;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * Parsing through the C24 facade with a preprocessor, from a reader and from a stream.
 */
public class C24FacadePreprocessTest {

    private static final DataModel M = new DataModel();
    private static final ComplexDataType NOTE_TYPE = new ComplexDataType();
    /**
     * NOTE holds the same NOTE_TYPE object that the static block fills later.
     */
    private static final Element NOTE = new Element("note", 1, 1, NOTE_TYPE, M);

    static {
        NOTE_TYPE.setName("note");
        NOTE_TYPE.setModel(M);
        NOTE_TYPE.addElementDecl(new Element("text", 1, 1, GenericStringDataType.getInstance(), M));
        // This lets parse(Note.class) return a Note.
        NOTE_TYPE.setValidObjectClass(Note.class);
    }

    public static class Note extends ComplexDataObject {
        public Note() {
            super(NOTE);
        }

        public Note(Element decl, ComplexDataType type) {
            super(decl, type);
        }
    }

    /** The user's preprocessor: upper-cases the greeting. */
    private static final C24.PreProcessor UPPER = new C24.PreProcessor() {
        public String preprocess(String message) {
            // Replaces every occurrence, so the text "hello" becomes "HELLO".
            return message.replace("hello", "HELLO");
        }
    };

    private static final String XML = "<note><text>hello</text></note>";

    /**
     * The timeout turns a read that never ends into a failure instead of a hang.
     */
    @Test(timeout = 20000)
    public void preprocessedMessageIsReadToItsEnd() throws Exception {
        Note fromReader = C24.parse(Note.class).as(C24.Format.XML).preprocess(UPPER).from(new StringReader(XML));
        assertEquals("HELLO", fromReader.getElement("text"));

        // The GZIP round trip feeds the stream path an InputStream that wraps another, not a plain
        // byte array.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(XML.getBytes("UTF-8"));
        // close writes the GZIP trailer; the bytes taken before it would be cut short.
        gzip.close();
        // using names the charset for decoding the stream; the reader path needs none.
        Note fromStream = C24.parse(Note.class).as(C24.Format.XML).using("UTF-8").preprocess(UPPER)
                .from(new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray())));
        assertEquals("HELLO", fromStream.getElement("text"));
    }
}
