/*
 * Stand-in for com.saxonica.config.ProfessionalConfiguration, the configuration class of the commercial Saxon PE
 * engine, which no public registry serves. It is a plain Saxon-HE configuration: it adds no feature and holds no
 * licence. Used by biz.c24.io.api.data.saxon.IoSaxonUtils.
 */
package com.saxonica.config;

import net.sf.saxon.Configuration;

/**
 * Stand-in for the Saxon PE configuration, over Saxon-HE.
 */
public class ProfessionalConfiguration extends Configuration {

    /**
     * Create a configuration with the Saxon-HE defaults.
     */
    public ProfessionalConfiguration() {
        super();
    }

}
