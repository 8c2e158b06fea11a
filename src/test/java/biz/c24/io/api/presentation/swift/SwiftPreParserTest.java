package biz.c24.io.api.presentation.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.swift2010.MT101oElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import org.junit.Test;

/**
 * SwiftPreParser finding the message element for the MT type in the data and parsing it.
 */
public class SwiftPreParserTest {

    /**
     * "I101" in block 2 names the message type the parser looks up a class for.
     */
    private static final String MT101 = "{1:F01BANKBEBBAXXX0000000000}{2:I101BANKDEFFXXXXN}{4:\r\n"
        + ":20:REF123\r\n:79:FREE TEXT\r\n-}";

    private static InputStream in(String data) throws Exception {
        return new ByteArrayInputStream(data.getBytes("UTF-8"));
    }

    private static String reference(ComplexDataObject mt) {
        ComplexDataObject block4 = (ComplexDataObject) mt.getElement("Block4");
        return (String) ((ComplexDataObject) block4.getElement("F20")).getElement("Reference");
    }

    @Test
    public void messageElementIsFoundInYearPackagesAndParsed() throws Exception {
        SwiftPreParser parser = new SwiftPreParser(in(MT101));
        // The message element is found without the caller naming a package.
        ComplexDataObject mt = parser.readObject();
        assertSame(MT101oElement.getInstance(), mt.getDefiningElementDecl());
        assertEquals("REF123", reference(mt));
        // The input holds one message only, so the next read gives null.
        assertNull(parser.readObject());
    }

    @Test
    public void callerSuppliedPackageAndEnclosingElementAreUsed() throws Exception {
        SwiftPreParser parser = new SwiftPreParser();
        // Here the caller sets the package instead of leaving the parser to search for it.
        parser.setBasePackageName("biz.c24.io.swift2010");
        parser.setClassLoader(getClass().getClassLoader());
        parser.setReader(new StringReader(MT101));
        assertEquals("REF123", reference(parser.readObject()));

        // an object holding an element for the message gets the message added to it
        DataModel m = new DataModel();
        ComplexDataType batch = new ComplexDataType();
        batch.setName("Batch");
        batch.setModel(m);
        batch.addElementDecl(MT101oElement.getInstance());
        parser.setInputStream(in(MT101));
        // Given an enclosing element, the parser returns an object of it, with the message added
        // under the element declared for it.
        ComplexDataObject holder = parser.readObject(new Element("Batch", 1, 1, batch, m));
        assertEquals("REF123", reference((ComplexDataObject) holder.getElement("MT101o")));
    }

    @Test
    public void unknownOrHeaderlessMessagesAreRejected() throws Exception {
        // A type with no matching class, text before block 1, and an unknown application ID each
        // give a ParserException whose message names the case.
        String[] data = {MT101.replace("I101", "I102"), "\r\n" + MT101, "{1:F77BANKBEBBAXXX0000000000}"};
        String[] messages = {"Can not find a valid class for SWIFT message 'MT102'", "start of block 1",
            "Unrecognised Application ID"};
        for (int i = 0; i < data.length; i++) {
            try {
                new SwiftPreParser(in(data[i])).readObject();
                fail(data[i]);
            } catch (ParserException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(messages[i]));
            }
        }
    }
}
