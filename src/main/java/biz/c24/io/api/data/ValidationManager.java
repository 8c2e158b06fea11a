package biz.c24.io.api.data;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.saxon.IoSaxonUtils;
import biz.c24.io.api.data.saxon.SaxonXPath;
import biz.c24.io.api.data.saxon.SaxonXQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.sf.saxon.Configuration;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * A ValidationManager stores validation information to enable correct execution of arbitrary validation routines.
 * In its basic form, a validation manager will use a set of ValidationConstraints to determine which validation
 * rules should be evaluated or dropped.
 * </p>
 * <p>
 * Optionally, validation rules can stipulate a dependency on predicates that must be locatable within the message
 * on which validation is being performed. The ValidationManager is responsible for managing these predicates and
 * their state.
 * </p>
 * <p>
 * ValidationListeners can be registered with this object in order to perform custom behaviour on validation events.
 * These can be performed either within the context of the validation event firing, using the "eventBased" flag
 * within this class, or exceptions can be thrown to fail validation at an arbitrary stage within the execution of
 * the validation rules. Any validation events fired before adding the listeners will not reach them.
 * </p>
 * <p>
 * It should be noted that -unless the eventBased flag is set- upon the first failure to validate a
 * ValidationException will be thrown causing program flow to return to the top level of the validation routine.
 * In cases where "best effort" validation is required the event based approach may be used.
 * </p>
 * <p>
 * The executed validation rules can be collected for later analysis either manually, using ValidationEvents
 * that are fired during the validation process and collected by sublclasses of ValidationListener, or by
 * inspecting the ValidationException on which all relevant event data is stored.
 * </p>
 * <p>
 * A ValidationManager instance is not thread safe; a warning is logged the first time it is detected being used
 * by more than one thread at a time.
 * </p>
 *
 */
public final class ValidationManager implements Serializable{
    /**
     * Class logger object instance.
     */
    private Logger log = Utils.DEFAULT_LOG;
    /**
     * Default collection of ValidationConstraint objects for this ValidationManager
     */
    private ValidationConstraints constraints;
    /**
     * Default collection of validation statistics
     */
    private ValidationStatistics statistics;
    /**
     * The optional collection of ValidationListener objects.
     */
    private List listeners;
    /**
     * A map storing predicate states.
     */
    private Map<String,Boolean> predicates;
    /**
     * Cache of compiled XPath/XQuery expressions, regular expression evaluators and the Saxon configuration
     */
    private Map<Object,Object> cache;

    /**
     * When true, failures go to listeners instead of being thrown; validateByException and
     * validateByEvents overwrite this flag on every call, so a value set through setEventBased
     * only lasts until one of them runs.
     */
    private boolean eventBased;

    /**
     * Holds the thread currently inside validate, or null when idle; it is only used to detect
     * concurrent use and does not prevent it.
     */
    private AtomicReference<Thread> processing = new AtomicReference<>(null);

    /**
     * Set once the concurrency warning has been logged, so the warning appears at most once per
     * instance.
     */
    private AtomicBoolean warningPrinted = new AtomicBoolean(false);

    /**
     * Default constructor
     */
    public ValidationManager(){
        constraints = new ValidationConstraints();
        statistics = new ValidationStatistics();
        cache = new HashMap<>();
    }

    /**
     * Constructor for an existing ValidationConstraints instance
     *
     * @param constraints The ValidationConstraints for the ValidationManager, if null a new ValidationConstraints will be crated
     */
    public ValidationManager(ValidationConstraints constraints){
        if(constraints==null){
            constraints = new ValidationConstraints();
        }
        this.constraints = constraints;
        this.statistics = new ValidationStatistics();
        this.cache = new HashMap<>();
    }
    /**
     * Constructor for cloning an existing ValidationManager.
     *
     * @param clone the ValidationManager to clone
     */
    public ValidationManager(final ValidationManager clone){
        // The clone shares the same Logger, while constraints and statistics get their own copies,
        // so counters on the clone start from the source's values but then move independently.
        this.log = clone.log;
        this.constraints = new ValidationConstraints(clone.constraints);
        this.statistics = new ValidationStatistics(clone.statistics);

        this.eventBased = clone.eventBased;

        if(clone.listeners!=null){
            // The listener list, predicate map and cache are copied as new maps and lists, but the
            // listener and cached objects inside them, including any compiled expressions and the
            // Saxon Configuration, are shared with the source.
            this.listeners = new ArrayList(clone.listeners);
        }
        if(clone.predicates!=null){
            this.predicates = new HashMap(clone.predicates);
        }
        if(clone.cache!=null){
            this.cache = new HashMap(clone.cache);
        }

    }

    /**
     * Gets the ValidationConstraints that this ValidationManager will use
     *
     * @return the ValidationConstraints
     */
    public ValidationConstraints getConstraints(){
        return constraints;
    }

    /**
     * Sets the ValidationConstraints that this ValidationManager will use
     *
     * @param constraints the ValidationConstraints
     */
    public void setConstraints(ValidationConstraints constraints) {
        this.constraints = constraints;
    }

    /**
     * Gets statistics object for this validation manager.
     *
     * @return the statistics
     */
    public ValidationStatistics getStatistics() {
        return statistics;
    }

    /**
     * Gets the log.
     *
     * @return the log
     */
    public Logger getLog() {
        return log;
    }

    /**
     * Sets the log.
     *
     * @param log the log to set
     */
    public void setLog(Logger log) {
        this.log = log;
    }

    /**
     * Clears predicates
     */
    public void clearPredicates(){
        if(predicates!=null){
            predicates.clear();
        }
    }

    /**
     * Sets whether validation should be based on events or exceptions.
     *
     * @param value
     *            true - event based; false - exception based
     */
    public void setEventBased(final boolean value) {
        this.eventBased = value;
    }

    /**
     * Test whether this validator is configured to throw ValidationEvents or Exceptions
     *
     * @return true if configured for events
     */
    public boolean isEventBased() { return eventBased; }

    /**
     * Sets whether the predicate for this element has been seen or not in the document.
     *
     * @param predicate
     *            The predicate's unique name.
     * @param enabled
     *            true indicates that the predicate has been enabled, false that it is not
     */
    public void setPredicateEnabled(final String predicate, final boolean enabled) {
        // The map is created lazily; callers that only read predicates must handle it being null.
        if (predicates == null)
            predicates = new HashMap<>();
        predicates.put(predicate, enabled);
    }

    /**
     * Tests whether this predicate may be used.
     *
     * @param predicate
     *            the predicate code
     * @return true if the predicate has been witnessed true
     */
    public boolean isPredicateEnabled(final String predicate) {
        // An unknown predicate counts as disabled, the same as one recorded as false.
        if (predicates != null && predicates.containsKey(predicate))
            return (predicates.get(predicate)).booleanValue();
        return false;
    }

    /**
     * Adds an entry to the cache
     * @param key key with which to access the cached value
     * @param value the value to cache
     */
    private void addToCache(Object key, Object value){
        cache.put(key, value);
    }

    /**
     * Gets an entry from the cache, null if the key is not associated with a value
     * @param key key with which to retrieve the value from the cache
     * @return the value associated with the key, null if the key is not associated with a value
     */
    private Object getFromCache(Object key){
        return cache.get(key);
    }

    /**
     * Returns a cached instance of an XPath expression, or compiles the expression into a new instance if it
     * has not been compiled previously.
     * @param statement The xpath statement to retrieve
     * @return An IOXPath instance to use for processing
     * @throws IOXPathException if there is a problem with the compile of the XPath statement
     */
    public IOXPath getCachedXPath(final XPathStatement statement) throws IOXPathException {
        // The statement itself is the cache key, so lookups depend on XPathStatement's equals and
        // hashCode; an entry of another type under the same key is replaced.
        Object o = getFromCache(statement);
        IOXPath xp = null;
        if(o instanceof IOXPath){
            xp = (IOXPath)o;
        } else {
            //Save the xpath in the cache for later
            addToCache(statement, xp = IOXPathFactory.getInstance(statement));
            // Share the cached Saxon Configuration with any Saxon instance
            if(xp instanceof SaxonXPath){
                SaxonXPath sxp = (SaxonXPath)xp;
                // The configuration is attached only when the entry is first created; every later
                // caller receives the same already-configured instance.
                sxp.setConfiguration(getCachedSaxonConfiguration());
            }
        }
        return xp;

    }

    /**
     * Returns a cached instance of an XQuery expression, or compiles the expression into a new instance if it
     * has not been compiled previously.
     *
     * @param statement The xquery statement to compile
     * @return An IOXPath instance to use for processing
     * @throws IOXPathException if there is a problem with the compile of the XQuery statement
     */
    public IOXPath getCachedXQuery(final XQueryStatement statement) throws IOXPathException {
        Object o = getFromCache(statement);
        IOXPath xq = null;
        if(o instanceof IOXPath){
            xq = (IOXPath)o;
        } else {
            //Save the xquery in the cache for later
            xq = new SaxonXQuery(statement);
            addToCache(statement, xq);
            // Share the cached Saxon Configuration with this instance
            ((SaxonXQuery)xq).setConfiguration(getCachedSaxonConfiguration());
        }
        return xq;
    }

    /**
     * Returns a regular expression evaluator with the given type and match pattern.
     * The evaluator is cached, so on successive use of this method with the same parameters
     * a reference to the same evaluator object will be returned.
     *
     * @param patternTypeEnum The type of the regular expression
     * @param patternMatch the matching string for the regular expression
     * @return The RegExpEvaluator for the given regex type and match
     */
    public RegExpEvaluator getCachedRegExpEvaluator(final PatternTypeEnum patternTypeEnum, final String patternMatch) throws Exception {
        RegExpEvaluator evaluator = null;
        // Type and pattern together form the key, so the same pattern under two different types
        // yields two separate evaluators.
        RegExpEvaluatorKey key = new RegExpEvaluatorKey(patternTypeEnum, patternMatch);

        try {
            Object o = getFromCache(key);
            if( o instanceof RegExpEvaluator ){
                evaluator = (RegExpEvaluator)o;
            } else {
                // These three pattern types are all compiled by the same Utils.regex call.
                if(patternTypeEnum == PatternTypeEnum.JAVA_REGEX || patternTypeEnum == PatternTypeEnum.SWIFT || patternTypeEnum == PatternTypeEnum.CREST){
                    evaluator = Utils.regex(patternMatch);
                } else if(patternTypeEnum == PatternTypeEnum.SCHEMA){
                    evaluator = new XercesRegExpEvaluator(patternMatch);
                } else if(patternTypeEnum == PatternTypeEnum.JAKARTA_REGEXP){
                    evaluator = new JakartaRegExpEvaluator(patternMatch);
                } else if(patternTypeEnum == PatternTypeEnum.JAKARTA_ORO_AWK){
                    // The last argument picks the ORO flavour: 1 for AWK, 2 for glob, 3 for Perl5.
                    evaluator = new JakartaOroEvaluator(patternMatch, 1);
                } else if(patternTypeEnum == PatternTypeEnum.JAKARTA_ORO_GLOB){
                    evaluator = new JakartaOroEvaluator(patternMatch, 2);
                } else  if(patternTypeEnum == PatternTypeEnum.JAKARTA_ORO_PERL5){
                    evaluator = new JakartaOroEvaluator(patternMatch, 3);
                } else {
                    // Unsupported types are not cached, so each new request throws again. A null
                    // type fails here with a NullPointerException, which the catch below also
                    // rewraps.
                    throw new IllegalArgumentException("PatternTypeEnum: " + patternTypeEnum.getName() + 
                            " not supported");
                }
                addToCache(key, evaluator);
            }
            if(evaluator==null){
                throw new IllegalArgumentException("Evaluator not instantiated, parameters: "+patternTypeEnum+" , "+patternMatch);
            }
        } catch (Exception e){
            // Every failure, including the IllegalArgumentExceptions above, is rewrapped as a
            // plain Exception that keeps only the message text and drops the original cause.
            throw new Exception("Error in getCachedRegExpEvaluator: "+e);
        }
        return evaluator;
    }

    /**
     * Returns a cached Saxon configuration instance, which can be used for creating XPath and
     * XQuery expressions, so that both expression types share the same configuration.
     *
     * @return a Saxon Configuration instance
     */
    public Configuration getCachedSaxonConfiguration(){
        Configuration c = null;
        // The key is the class name string, which cannot collide with any statement or
        // RegExpEvaluatorKey used as a key elsewhere in the cache.
        if(getFromCache(Configuration.class.getCanonicalName()) instanceof Configuration){
            c = (Configuration) getFromCache(Configuration.class.getCanonicalName());
        } else {
            addToCache(Configuration.class.getCanonicalName(), c = IoSaxonUtils.getDefaultConfiguration());
        }
        return c;
    }

    /**
     * Fires this event via logging; exceptions being thrown if validation is not event based.
     *
     * @param event
     *            the ValidationEvent to be fired
     * @throws ValidationException if validation unsuccessful or other failure in event processing
     */
    public void fireValidationEvent(final ValidationEvent event) throws ValidationException {
        // Results are logged first, whatever the mode; passes log at INFO and failures at ERROR.
        if (event.getValidationResult() == ValidationResultEnum.VALID) {
            if(getLog().isEnabledFor(Level.INFO)){
                getLog().info(new LogEntry("Passed validation: " + event.toString(), event.getContext()));
            }
        } else {
            if(getLog().isEnabledFor(Level.ERROR)){
                getLog().error(new LogEntry("Failed validation: " + event.toString(), event.getContext()));
            }
        }

        if(eventBased){
            if (listeners != null) {
                int size = listeners.size();
                // Listeners are chosen by isSuccessful, not by the VALID check used for logging
                // and for throwing.
                if (event.isSuccessful()) {
                    for (int i = 0; i < size; i++) {
                        ((ValidationListener) listeners.get(i)).validationPassed(event);
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        ((ValidationListener) listeners.get(i)).validationFailed(event);
                    }
                }
            }
        } else {
            // In exception mode a passing event is only logged, and the first non-VALID event
            // aborts validation.
            if (event.getValidationResult() != ValidationResultEnum.VALID) {
                throw new ValidationException(event);
            }
        }
    }

    /**
     * Adds a validation listener to the instance.
     *
     * @param validationListener the ValidationListener to add
     */
    public void addValidationListener(final ValidationListener validationListener) {
        if (validationListener == null)
            throw new NullPointerException("ValidationListener is null");
        if (listeners == null)
            listeners = new ArrayList();
        listeners.add(validationListener);
    }

    /**
     * Removes a validation listener from the instance.
     *
     * @param validationListener
     *            the ValidationListener to remove
     */
    public void removeValidationListener(final ValidationListener validationListener) {
        if (listeners != null) {
            listeners.remove(validationListener);
        }
    }

    /**
     * Retrieves the list of validation listeners.
     *
     * @return the ValidationListeners in an array
     */
    public ValidationListener[] getValidationListeners() {
        if (listeners == null)
            return new ValidationListener[] {};

        // Returns a fresh array, so changing it does not alter the registered listeners.
        return (ValidationListener[]) (ValidationListener[]) listeners
                .toArray(new ValidationListener[listeners.size()]);
    }

    /**
     * Returns whether all predicates within this validation object return true. Note that this call has a
     * side effect of possibly firing predicates using the ValidationManager, which will modify the internal
     * state of that object.
     *
     * @param v The validation for which predicates should be checked
     * @param context The context of data
     * @return true if the predicates all returned true
     */
    public boolean checkPredicates(final ValidationRule v, final ComplexDataObject context){
        boolean ret = true;
        int dependentPredicateCodeCount = v.getDependentPredicateCodeCount();
        if (dependentPredicateCodeCount > 0) {
            if (getLog().isEnabledFor(Level.DEBUG)) {
                getLog().debug(v.getName() + ": Evaluating predicates");
            }
            // Predicates are always searched from the document root, not from the rule's own
            // context.
            ComplexDataObject root = context.getRoot();
            if (predicates == null) {
                predicates = new HashMap();
            }
            // The loop stops at the first failing predicate, so later predicates are neither
            // located nor logged.
            for (int i = 0; i < dependentPredicateCodeCount && ret; i++) {
                String predicate = v.getDependentPredicateCode(i);
                // Each predicate is located only once per validation run and the result is
                // memoised; the map is cleared at the start and end of validate.
                if (!predicates.containsKey(predicate))
                    setPredicateEnabled(predicate, locatePredicate(root, predicate));
                boolean result = isPredicateEnabled(predicate);
                if (!result)
                    ret = false;
                if (getLog().isEnabledFor(Level.DEBUG)) {
                    if (result) {
                        getLog().debug(v.getName() + ": Predicate '" + predicate + "' passed");
                    } else {
                        getLog().debug(v.getName() + ": Predicate '" + predicate + "' failed");
                    }
                }
            }
            if (getLog().isEnabledFor(Level.DEBUG)) {
                if (ret) {
                    getLog().debug(v.getName() + ": Predicates passed");
                } else {
                    getLog().debug(v.getName() + ": Predicates failed");
                }
            }
        }
        return ret;
    }

    /**
     * Locates whether a predicate exists for this instance of the specified object.
     *
     * @param context
     *            the context data
     * @param predicate
     *            the unique code for the predicate
     * @return true if a predicate has been validated
     */
    private boolean locatePredicate(final ComplexDataObject context, final String predicate) {
        // A null predicate code is never located and counts as absent.
        if (predicate == null)
            return false;
        try{
            ComplexDataType t = context.getType();
            int validatorCount = t.getValidatorCount();
            for (int k = 0; k < validatorCount; k++) {
                Validator v = t.getValidator(k);
                if (v instanceof ValidationRule) {
                    if (Utils.equals(((ValidationRule) v).getPredicateCode(), predicate)) {
                        // can use the context directly
                        final boolean b = v.validate(context, context.getDefiningElementDecl(), context, this);
                        if (!b)
                            return true;
                    }
                }
            }

            int eDeclCount = context.getElementDeclCount();
            for (int i = 0; i < eDeclCount; i++) {
                Element e = context.getElementDecl(i);
                int eCount = context.getElementCount(e.getName());
                if (eCount > 0) {
                    DataType eType = e.getType();
                    if (eType.isComplex()) {
                        for (int j = 0; j < eCount; j++) {
                            Object eObj = context.getElement(e.getName(), j);
                            // Recursion is depth first through complex child elements, stopping at
                            // the first match.
                            if (locatePredicate((ComplexDataObject) eObj, predicate))
                                return true;
                        }
                    } else {
                        int k = 0;
                        int validatorCount2 = eType.getValidatorCount();
                        for (; k < validatorCount2; k++) {
                            Validator v = eType.getValidator(k);
                            if (v instanceof ValidationRule)
                                if (Utils.equals(((ValidationRule) v).getPredicateCode(), predicate)) {
                                    // can't use the context, need to build in element data
                                    for (int j = 0; j < eCount; j++) {
                                        Object eObj = context.getElement(e.getName(), j);
                                        // For simple elements the element value is validated; the
                                        // context passed is the value itself only if it happens to
                                        // be complex.
                                        final boolean b = v.validate(eObj, e, eObj instanceof ComplexDataObject ? (ComplexDataObject) eObj : context,
                                                this);
                                        if (!b)
                                            return true;
                                    }
                                }
                        }
                    }
                }
            }

            int aDeclCount = context.getAttrDeclCount();
            for (int i = 0; i < aDeclCount; i++) {
                Attribute a = context.getAttrDecl(i);
                boolean aPresent = context.isAttrPresent(a.getName());
                if (aPresent) {
                    DataType aType = a.getType();
                    int k = 0;
                    int validatorCount2 = aType.getValidatorCount();
                    for (; k < validatorCount2; k++) {
                        Validator v = aType.getValidator(k);
                        if (v instanceof ValidationRule)
                            if (Utils.equals(((ValidationRule) v).getPredicateCode(), predicate)) {
                                Object aObj = context.getAttr(a.getName());
                                final boolean b = v.validate(aObj, a, context, this);
                                if (!b)
                                    return true;
                            }
                    }
                }
            }
            return false;
        } catch(ValidationException e){ 
            // A thrown ValidationException also counts as the predicate being found, matching the
            // treatment of a false result.
            return true;
        }
    }

    /**
     * <p>
     * Perform validation using this ValidationManager. This method stops validation at the first occurrence of
     * a validation failure, by throwing an Exception.
     * </p>
     * <p>
     * Please note: this method will affect the predicate map associated with this ValidationManager, clearing it
     * in advance and leaving it empty afterwards.
     * </p>
     *
     * @param object
     *            The object on which callbacks should be raised.
     * @throws ValidationException when the first validation error is encountered
     */
    public void validateByException(final ComplexDataObject object) throws ValidationException{
        // This sets the flag for the instance, so it stays in exception mode after this call.
        eventBased = false;
        validate(object, object.getDefiningElementDecl(), object.getParent());
    }

    /**
     * <p>
     * Perform validation using this ValidationManager. This method stops validation at the first occurrence
     * of a validation failure, by throwing an Exception.
     * </p>
     * <p>
     * Please note: this method will affect the predicate map associated with this ValidationManager, clearing
     * it in advance and leaving it empty afterwards.
     * </p>
     *
     * @param object
     *            The object on which callbacks should be raised.
     * @param component
     *            The component declaring the object expected. This is usually an Attribute or Element.
     * @param context
     *            The enclosing ComplexDataObject, which may be null
     * @throws ValidationException when the first validation error is encountered
     */
    public void validateByException(final Object object, final DataComponent component, final ComplexDataObject context) throws ValidationException{
        eventBased = false;
        validate(object, component, context);
    }    

    /**
     * Performs an event based validation of this ValidationManager. When using event based validation it is required
     * that ValidationEventListeners are added to the ValidationManager
     *
     * @param object the complex data object to be validated.
     * @return true if validation was successful, false otherwise
     */
    public boolean validateByEvents(final ComplexDataObject object){
        // Collectors are cleared before each event run, so they only hold this run's events.
        resetValidationEventCollectors();
        eventBased = true;
        try {
            return validate(object, object.getDefiningDecl(), object.getParent());
        } catch(ValidationException ve){
            try {
                // An exception escaping validate, for example one thrown by a listener, is turned
                // into a failure event for the listeners. Because eventBased is true, firing it
                // again cannot throw, so the catch is only defensive.
                fireValidationEvent(ve.getUnderlyingEvent());
            } catch (ValidationException ve2){
                // ignored
            }
            return false;
        }
    }

    /**
     * Performs an validation of a component, within the context of it's enclosing complex data object, fired
     * via the registered listeners.
     *
     * For the listeners to be able to determine the location of the event the object should be one to which
     * the context has a containment relationship.
     *
     * @param object the object to be validated
     * @param component the component used to declare the object
     * @param context the context within which the object must was created
     * @return true if validation was successful, false otherwise
     */
    public boolean validateByEvents(final Object object, final DataComponent component, final ComplexDataObject context){
        resetValidationEventCollectors();
        eventBased = true;
        try {
            return validate(object, component, context);
        } catch(ValidationException ve){
            try {
                fireValidationEvent(ve.getUnderlyingEvent());
            } catch (ValidationException ve2){
                // ignored
            }
            return false;
        }
    }

    /**
     * For all listeners we reset all ValidationEventCollectors
     */
    private void resetValidationEventCollectors(){
        if(listeners!=null && listeners.size()>0){
            for (int i=0; i<listeners.size(); i++){
                if(listeners.get(i) instanceof ValidationEventCollector){
                    ((ValidationEventCollector)listeners.get(i)).reset();
                }
            }
        }
    }

    /**
     * Perform validation of the object's properties, including those of any virtual elements and attributes
     * declared on a complex object but not on its type. The predicate map is cleared before and after.
     *
     * @param object
     *            The object on which callbacks should be raised.
     * @param component
     *            The component declaring the object expected. This is usually an Attribute or Element.
     * @param context
     *            The enclosing ComplexDataObject, which may be null
     * @return true if the object was validated; false if not
     * @throws ValidationException if validation fails and validation is not event based
     */
    public boolean validate(final Object object, final DataComponent component, final ComplexDataObject context) throws ValidationException{
        // Warn once in the case that a ValidationManager instance is used by multiple threads
        boolean valid = false;
                try{
                    Thread thread = Thread.currentThread();
                    // getAndSet claims the instance for this thread and returns any thread already
                    // inside validate, which reveals overlapping calls.
                    Thread processingThread = processing.getAndSet(thread);
                    if (processingThread != null && processingThread != thread && !warningPrinted.getAndSet(true)) {
                        if(getLog().isEnabledFor(Level.WARN)){
                            getLog().warn("You appear to be using a non-threadsafe ValidationManager with multiple threads. "+
                                    "This may lead to spurious validation failures and invalid objects being classed as valid. "+
                                    "Please see the documentation for details on how to safely validate messages in parallel");
                        }
                    }
                    // Predicates are cleared before the run so results from an earlier document
                    // are never reused.
                    clearPredicates();
                    // Complex objects are validated against their own runtime type, other objects
                    // against the type the component declares.
                    DataType type = (object instanceof ComplexDataObject) ? ((ComplexDataObject) object).getType() : component.getType();

                    valid = type.validateProperties(object, component, context, this);

                    if (object instanceof ComplexDataObject) {
                        ComplexDataObject cObj = (ComplexDataObject) object;
                        int elementDeclCount = cObj.getElementDeclCount();
                        // When the object declares more elements than its type, the extras are
                        // virtual declarations whose rules would otherwise not run.
                        if(cObj.getType().getElementDeclCount() != elementDeclCount){
                            // there are validation rules to be run for virtual element validation
                            for (int j=0; j<elementDeclCount; j++) {
                                Element subDecl = cObj.getElementDecl(j);
                                if(!cObj.getType().containsElementDecl(subDecl.getName())){
                                    valid &= subDecl.validateProperties(cObj, this);
                                }
                            }
                        }
                        int attrDeclCount = cObj.getAttrDeclCount();
                        if(cObj.getType().getAttrDeclCount() != attrDeclCount){
                            // there are validation rules to be run for virtual attribute validation
                            for (int j=0; j<attrDeclCount; j++) {
                                Attribute subDecl = cObj.getAttrDecl(j);
                                if(!cObj.getType().containsAttrDecl(subDecl.getName())){
                                    valid &= subDecl.validateProperties(cObj, this);
                                }
                            }
                        }
                    }
                    if (valid) {
                        // A success event is fired only for the object as a whole; failures are
                        // fired from within the rules.
                        fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.VALID, new EventMessage("Successful")));
                    }
                    clearPredicates();
                } finally {
                    // The thread slot is released even on exception. A nested call on the same
                    // thread also resets it to null early.
                    processing.set(null);
                }
        return valid;
    }

    /**
     * Bundle of pattern type and expression to use as key in cache of RegExpEvaluator objects.
     *
     */
    class RegExpEvaluatorKey {

        private PatternTypeEnum patternTypeEnum;
        private String pattern;

        /**
         * Constructor. To be used only internally by outer class.
         * @param patternTypeEnum the type of the regular expression
         * @param pattern the regular expression
         */
        RegExpEvaluatorKey(PatternTypeEnum patternTypeEnum, String pattern){
            this.patternTypeEnum = patternTypeEnum;
            this.pattern = pattern;
        }

        /**
         * Default equals method.
         */
        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof RegExpEvaluatorKey)) return false;

            final RegExpEvaluatorKey that = (RegExpEvaluatorKey) o;

            // Equality is null-safe on both fields, matching hashCode below, so it works as a
            // HashMap key.
            if (patternTypeEnum != null ? !patternTypeEnum.equals(that.patternTypeEnum) : that.patternTypeEnum != null) return false;
            if (pattern != null ? !pattern.equals(that.pattern) : that.pattern != null) return false;

            return true;
        }

        /**
         * Default hashCode.
         */
        @Override
        public final int hashCode() {
            int result;
            result = (patternTypeEnum != null ? patternTypeEnum.hashCode() : 0);
            result = 31 * result + (pattern != null ? pattern.hashCode() : 0);
            return result;
        }
    }
}
