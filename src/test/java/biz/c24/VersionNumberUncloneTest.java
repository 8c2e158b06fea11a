package biz.c24;

import static org.junit.Assert.*;

import org.junit.Test;

public class VersionNumberUncloneTest {

    @Test
    public void uncloneCopiesBetaVersionAndReleaseCandidate() throws Exception {
        VersionNumber vn = VersionNumber.parseVersionNumber("1.0.0");
        // unclone overwrites vn with the other's fields, beta number and RC suffix included.
        vn.unclone(VersionNumber.parseVersionNumber("4.1.2b03"));
        assertEquals("4.1.2b03", vn.toString());
        vn.unclone(VersionNumber.parseVersionNumber("4.1.3-RC1"));
        assertEquals("4.1.3-RC1", vn.toString());
    }
}
