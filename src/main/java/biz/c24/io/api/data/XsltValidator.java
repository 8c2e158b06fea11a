package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.saxon.DocumentNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;

import org.apache.log4j.Level;

/**
 * A validation rule that runs an XSLT over the object being validated. The stylesheet comes from
 * {@link #createSource()}; its output goes to the {@link #createResult(Configuration, DocumentNode, ComplexDataObject, List)
 * result} of the subclass, which turns what the stylesheet reports into ValidationEvents in the list of errors. Each of
 * those events is then fired on the ValidationManager.
 */
public abstract class XsltValidator extends DefaultValidationRule {

    /**
     * The compiled stylesheet, kept for the configuration it was compiled with.
     */
    private transient Templates templates;
    /**
     * Transient, so after deserialization both are null and the stylesheet is compiled again on
     * first use.
     */
    private transient Configuration templatesConfig;

    /**
     * Constructor.
     * 
     * @param name the name of the rule
     */
    public XsltValidator(String name) {
        setName(name);
        // Events default to ERROR severity unless a caller changes it.
        setSeverity(ValidationSeverityEnum.ERROR);
    }

    /**
     * Create the source of the stylesheet. It is read once, on the first validation.
     * 
     * @return the XSLT source
     */
    protected abstract Source createSource();

    /**
     * Create the result that receives the output of the stylesheet for one validation, and adds a ValidationEvent
     * to the list of errors for every error reported.
     * 
     * @param config the Saxon configuration of the transformation
     * @param rootNode the document node the stylesheet runs over
     * @param rootObject the object being validated
     * @param errors the list to add ValidationEvents to
     * @return the result of the transformation
     */
    protected abstract Result createResult(Configuration config, DocumentNode rootNode, ComplexDataObject rootObject,
                    List errors);

    /**
     * Run the stylesheet over the object (or, for a simple value, the context object) and fire the events it
     * gives rise to.
     * 
     * @return <code>true</code> if the stylesheet reported no error
     */
    public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager)
                    throws ValidationException {
        if (!manager.checkPredicates(this, getContextForPredicateChecking(object, context))) {
            // When the predicates do not hold, the rule does not apply and counts as passed.
            return true;
        }
        // A simple value has no structure of its own, so the stylesheet runs over its context
        // object.
        ComplexDataObject cdo = object instanceof ComplexDataObject ? (ComplexDataObject) object : context;
        if (cdo == null) {
            if (manager.getLog().isEnabledFor(Level.WARN)) {
                manager.getLog().warn(getName() + ": no complex object to run the stylesheet over");
            }
            return true;
        }

        Configuration config = manager.getCachedSaxonConfiguration();
        DocumentNode rootNode = new DocumentNode(config, cdo);
        // The result fills this list during the transform. Events are fired only once the
        // transform completes. On a TransformerException, any events gathered so far are dropped,
        // and the single FAILED_INVALID_TRANSFORM event is fired instead.
        List errors = new ArrayList();
        try {
            // A new Transformer is made per call, because JAXP Templates may be shared across
            // threads but Transformers may not.
            getTemplates(config).newTransformer().transform(rootNode, createResult(config, rootNode, cdo, errors));
        } catch (TransformerException e) {
            manager.fireValidationEvent(new ValidationEvent(object, component, context,
                            ValidationResultEnum.FAILED_INVALID_TRANSFORM, e));
            return false;
        }

        if (manager.getLog().isEnabledFor(Level.DEBUG)) {
            manager.getLog().debug(getName() + ": stylesheet reported " + errors.size() + " error(s)");
        }
        for (int i = 0; i < errors.size(); i++) {
            manager.fireValidationEvent((ValidationEvent) errors.get(i));
        }
        // Passes only if the result added no event, whatever the events' severity.
        return errors.isEmpty();
    }

    /**
     * Get the compiled stylesheet, compiling it with the given configuration if it has not been compiled with it.
     */
    private synchronized Templates getTemplates(Configuration config) throws TransformerException {
        // The configuration is compared by identity. When the manager hands over a different one,
        // the stylesheet is compiled again and createSource is called again. The method is
        // synchronized so the two fields change together.
        if (templates == null || templatesConfig != config) {
            templates = new TransformerFactoryImpl(config).newTemplates(createSource());
            templatesConfig = config;
        }
        return templates;
    }

}
