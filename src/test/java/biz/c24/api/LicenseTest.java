package biz.c24.api;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence as users meet it: no licence file anywhere gives the open edition. The test never
 * writes a licence with a valid checksum.
 */
public class LicenseTest {

    /**
     * A fresh folder per test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A model named name holding one element of the given type; uniqueID as given. */
    private static Element root(String name, String uniqueID, ComplexDataType type) {
        DataModel m = new DataModel();
        m.setName(name);
        m.setUniqueID(uniqueID);
        // The caller passes the type so it can give an anonymous subclass; the type is renamed "T"
        // and moved into m.
        type.setName("T");
        type.setModel(m);
        type.addElementDecl(new Element("a", 1, 1, GenericStringDataType.getInstance(), m));
        return new Element("root", 1, 1, type, m);
    }

    /** Writes a licence file whose checksum is wrong. */
    private File badLicence(File dir, String name) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // Only the checksum is wrong, so loading fails on it.
        out.write(("<license checksum=\"wrong\" licensee=\"Tester\" expiryDate=\"2099-01-01\" evaluation=\"false\">"
            + "<licenseeDescription>test</licenseeDescription>"
            + "<product product=\"IO\" version=\"4.10\" edition=\"Enterprise Edition\"/></license>").getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void openEditionLetsModelsWithoutUniqueIdThroughAndRefusesOthers() throws Exception {
        // This needs no IO_HOME, so the open edition applies.
        assumeTrue(System.getenv("IO_HOME") == null && System.getProperty("IO_HOME") == null);
        ComplexDataObject o = (ComplexDataObject) root("Open", null, new ComplexDataType()).createObject();
        o.addElement("a", "x");
        assertEquals("Open", RuntimeManager.getInstance().getLicenceeName());
        License open = RuntimeManager.getInstance().getRuntimeLicense();
        assertSame(biz.c24.EditionType.OPEN, open.getProductLicense(IO.PRODUCT).getEdition());
        assertEquals(IO.getBuildVersion().toString(), open.getProductLicense(IO.PRODUCT).getVersion());

        // A type class of its own, since checked types are remembered by class name.
        Element refused = root("Lib", "LIB1", new ComplexDataType() {});
        try {
            refused.createObject();
            fail("model with a uniqueID created under the open edition");
        } catch (RuntimeLicenseException e) {
            assertEquals("You do not have a license to use Library Lib", e.getMessage());
        }
    }

    @Test
    public void loadingFindsOneLicenceFileAndRefusesAWrongChecksum() throws Exception {
        File dir = tmp.newFolder();
        // An empty directory gives the open licence, licensee "Open".
        assertEquals("Open", License.load(dir).getLicensee());
        badLicence(dir, "license.dat");
        try {
            License.load(dir);
            fail("wrong checksum accepted");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("License contains invalid checksums, please contact "));
        }
        // With two files the count is reported, not the bad checksum.
        badLicence(dir, "license2.dat");
        try {
            License.load(dir);
            fail("two licence files accepted");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("There is more than one license file present in "));
        }
    }

    @Test
    public void withLicenceFailsAsC24SaysWhenTheLicenceIsMissingOrBad() throws Exception {
        // The expected message assumes no IO_HOME; only the environment is checked here.
        assumeTrue(System.getenv("IO_HOME") == null);
        try {
            C24.init().withLicence("no/such/licence.dat");
            fail("missing licence accepted");
        } catch (FileNotFoundException e) {
            assertEquals("Failed to find no/such/licence.dat in the current [" + System.getProperty("user.dir")
                + "] directory or in the classpath. You may wish to set the environment variable IO_HOME to point to your C24 installation.",
                e.getMessage());
        }
        File dir = tmp.newFolder();
        // "License.DAT" is still found, so the name match ignores case. withLicence reports
        // several files with "Multiple licence files found in", not License.load's wording.
        badLicence(dir, "License.DAT");
        try {
            C24.init().withLicence(dir.getPath());
            fail("wrong checksum accepted");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("License contains invalid checksums"));
        }
        badLicence(dir, "license-2.dat");
        try {
            C24.init().withLicence(dir.getPath());
            fail("two licence files accepted");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Multiple licence files found in "));
        }
    }

    @Test
    public void ioMainPrintsTheBuildProperties() throws Exception {
        // System.out is restored in finally, so a failure cannot leave later output going to the
        // buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is UTF-8 to match the decoding of the captured bytes.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            IO.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("build.version=" + IO.getBuildVersion()));
        assertTrue(printed, printed.contains("build.jdk=") && printed.contains("build.os=") && printed.contains("build.time="));
    }
}
