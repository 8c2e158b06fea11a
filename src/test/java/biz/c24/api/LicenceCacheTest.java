package biz.c24.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;

import org.junit.Test;

/**
 * Under the open edition (no licence file), a type that passed the licence check stands for its own model only.
 */
public class LicenceCacheTest {

    /** A model named name, of the plain ComplexDataType class, holding one element. */
    private static Element root(String name, String uniqueID) {
        DataModel m = new DataModel();
        m.setName(name);
        m.setUniqueID(uniqueID);
        ComplexDataType type = new ComplexDataType();
        type.setName("T");
        type.setModel(m);
        type.addElementDecl(new Element("a", 1, 1, GenericStringDataType.getInstance(), m));
        return new Element("root", 1, 1, type, m);
    }

    @Test
    public void aPassedTypeDoesNotLetAnotherModelOfTheSameClassThrough() {
        // This runs only with no IO_HOME, so no licence file is found and the open edition
        // applies.
        assumeTrue(System.getenv("IO_HOME") == null && System.getProperty("IO_HOME") == null);
        // A model without a uniqueID passes, and the plain ComplexDataType class is then
        // remembered as checked.
        root("Open", null).createObject();
        try {
            // The same class in a model with a uniqueID must still be refused.
            root("Lib", "LIB1").createObject();
            fail("model with a uniqueID created under the open edition");
        } catch (RuntimeLicenseException e) {
            assertEquals("You do not have a license to use Library Lib", e.getMessage());
        }
    }
}
