/*
 * Stand-in for com.saxonica.config.EnterpriseConfiguration, the configuration class of the commercial Saxon EE
 * engine, which no public registry serves. It is a plain Saxon-HE configuration that holds no licence and has no
 * schema processor. Used by biz.c24.io.api.data.saxon.IoSaxonUtils, which loads it by name and compiles its XPath
 * expressions schema-aware when the configuration is an EnterpriseConfiguration.
 */
package com.saxonica.config;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.LicenseException;

/**
 * Stand-in for the Saxon EE configuration, over Saxon-HE.
 */
public class EnterpriseConfiguration extends ProfessionalConfiguration {

    /**
     * Create a configuration with the Saxon-HE defaults.
     */
    public EnterpriseConfiguration() {
        super();
    }

    /**
     * Allow the schema-aware flag that IoSaxonUtils sets on its XPath evaluators: with no schema imported, a
     * schema-aware compile of an expression is the same as a plain one. Every other feature is refused as
     * Saxon-HE refuses it; schema validation itself stays unavailable, as HE has no schema processor.
     *
     * @param feature the feature requested, one of the {@link Configuration.LicenseFeature} codes
     * @param name the name of the feature, for the message
     * @throws LicenseException if the feature is not the schema-aware flag
     */
    public void checkLicensedFeature(int feature, String name) throws LicenseException {
        if (feature != Configuration.LicenseFeature.SCHEMA_VALIDATION) {
            super.checkLicensedFeature(feature, name);
        }
    }

}
