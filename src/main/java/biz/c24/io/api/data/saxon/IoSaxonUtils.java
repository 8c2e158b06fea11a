package biz.c24.io.api.data.saxon;

import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.ProfessionalConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.sxpath.AbstractStaticContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathStaticContext;

/**
 * Utility class that provides a number of handy methods for working with Saxon.
 * 
 */
public class IoSaxonUtils {

    private static volatile Configuration configuration = null;
    
    /**
     * Returns the default Saxon configuration for Saxon PE and EE.
     * 
     * @return the Saxon configuration.
     */
    public static Configuration getDefaultConfiguration() {
        // The default Configuration object is only licensed the very first time
        // it's requested
        if(configuration == null){
            // Double-checked locking on a volatile field means the configuration is built and
            // activated only once. Other threads never see a configuration that is not yet
            // activated.
            synchronized (IoSaxonUtils.class) {
                if(configuration == null){
                    Configuration config = Configuration.makeLicensedConfiguration(null, "com.saxonica.config.EnterpriseConfiguration");
                    // The cast assumes the licensed configuration returned is a
                    // ProfessionalConfiguration subclass.
                    ActivateSaxon.activate((ProfessionalConfiguration) config);
                    // The shared field is published only after activation has finished.
                    configuration = config;
                }
            }
        }
        return configuration;
    }

    /**
     * Returns a XPathEvaluator with schema-awareness enabled, for evaluating/compiling XPath 2.0
     * expressions (using the specified Configuration).
     * 
     * @param config
     *            the Configuration containing the Saxon configuration.
     * @return the XPath evaluator
     */
    public static XPathEvaluator getXpathEvaluator(Configuration config) {
        XPathEvaluator eval = new XPathEvaluator(config);
        // Schema awareness is switched on for Enterprise configurations, or where schema
        // validation is licensed. Other static context types are left as they are.
        if(config instanceof EnterpriseConfiguration || config.isLicensedFeature(Configuration.LicenseFeature.SCHEMA_VALIDATION)){
            XPathStaticContext context = eval.getStaticContext();
            if(context instanceof AbstractStaticContext){
                ((AbstractStaticContext) context).setSchemaAware(true);
            }
        }
        return eval;
    }

}
