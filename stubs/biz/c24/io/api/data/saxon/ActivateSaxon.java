/*
 * Stand-in for biz.c24.io.api.data.saxon.ActivateSaxon, the hook that activates the commercial Saxon PE/EE engine
 * on a new configuration. Over Saxon-HE and the stand-in configurations in com.saxonica.config there is nothing to
 * activate: it holds and makes no key. Used by IoSaxonUtils.getDefaultConfiguration().
 */
package biz.c24.io.api.data.saxon;

import com.saxonica.config.ProfessionalConfiguration;

/**
 * Activates the Saxon engine on a configuration before it is used.
 */
final class ActivateSaxon {

    private ActivateSaxon() {
    }

    /**
     * Activate the engine on the configuration. The Saxon-HE stand-in needs no activation, so the configuration
     * is left as it is.
     *
     * @param config the new configuration
     */
    static void activate(ProfessionalConfiguration config) {
        // nothing to activate on Saxon-HE
    }

}
