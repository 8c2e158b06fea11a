package biz.c24;

import static org.junit.Assert.*;

import biz.c24.api.IO;
import org.junit.Test;

public class VersionNumberTest {

    @Test
    public void parsesSuffixesAndOrdersByNumbersThenBranch() throws Exception {
        // "b03" is beta 3 and "_x" is branch x; toString keeps the text as given, leading zero
        // included.
        VersionNumber beta = VersionNumber.parseVersionNumber("4.10.2b03_x");
        assertTrue(beta.isBeta());
        assertEquals(3, beta.getBetaVersion());
        assertEquals("4.10.2b03_x", beta.toString());
        assertEquals("x", beta.getBranch());
        VersionNumber snapshot = VersionNumber.parseVersionNumber("1.0.0b01-SNAPSHOT");
        assertTrue(snapshot.isSnapshot() && snapshot.isBeta());
        assertEquals("4.10.2b03", VersionNumber.parseVersionNumber("4.10.2b03").toString());

        // Parts compare as numbers (9 < 10), not as text.
        assertTrue(VersionNumber.parseVersionNumber("4.9.9").compareTo(VersionNumber.parseVersionNumber("4.10.0")) < 0);
        // The beta suffix takes no part in compareTo.
        assertEquals(0, beta.compareTo(VersionNumber.parseVersionNumber("4.10.2_x")));
        // A branch sorts after the same numbers without one.
        assertTrue(VersionNumber.parseVersionNumber("4.1.2_x").compareTo(VersionNumber.parseVersionNumber("4.1.2")) > 0);
    }

    @Test(expected = VersionNumberFormatException.class)
    public void refusesMalformedText() throws Exception {
        VersionNumber.parseVersionNumber("4.x");
    }

    @Test
    public void buildPropertiesComeFromIOVersion() {
        assertNotNull(IO.getBuildVersion());
        // The build version prints as exactly the BUILD_VERSION property.
        assertEquals(IO.getProperties().getProperty(IO.BUILD_VERSION), IO.getBuildVersion().toString());
        assertNotNull(IO.getBuildJDK());
    }
}
