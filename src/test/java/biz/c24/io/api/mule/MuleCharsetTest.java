package biz.c24.io.api.mule;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.presentation.TextualSource;

import org.junit.Test;
import org.mule.impl.MuleMessage;

/**
 * StringToIOComplexDataObject decodes a byte[] payload with the encoding Mule hands in.
 */
public class MuleCharsetTest {

    @Test
    public void bytesAreDecodedWithTheMessageEncoding() throws Exception {
        StringToIOComplexDataObject t = new StringToIOComplexDataObject();
        t.setSourceClassname(TextualSource.class.getName());
        t.setElementClassname(MuleTest.FileElement.class.getName());
        t.initialise();
        MuleMessage message = new MuleMessage("Z\u00fcrich,3\n".getBytes("ISO-8859-1"));
        message.setEncoding("ISO-8859-1");
        ComplexDataObject file = (ComplexDataObject) t.transform(message);
        assertEquals("Z\u00fcrich", ((ComplexDataObject) file.getElement("line", 0)).getElement("name"));
    }
}
