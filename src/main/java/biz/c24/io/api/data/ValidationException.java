package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

import java.lang.reflect.Method;

/**
 * The Exception object thrown when validation is performed on data which fails.
 * <BR>
 * <p>Two types of Object can generate a ValidationException. The primary and most used is the
 * {@link biz.c24.io.api.data.ComplexDataObject ComplexDataObject}, however BatchDataObjects can also
 * generate ValidationExceptions.</p>
 * <p>The majority of ValidationExceptions are generated when validating a {@link
 * biz.c24.io.api.data.ComplexDataObject ComplexDataObject}. In this case the object returned by getObject()
 * and the context returned by getContext() will be the same object, and the DataComponent returned by
 * getComponent() should be used to identify which part of the object has failed validation.</p>
 *
 */
public class ValidationException
        extends Exception {

    /**
     * The underlying event responsible for the exception.
     */
    private final ValidationEvent underlyingEvent;

    /**
     * Constructor used to create a ValidationException from an Event.
     *
     * @param ve    the underlying validation event.
     */
    ValidationException(final ValidationEvent ve) {
        // The exception message is the event's toString(), which is fixed once built. A null event
        // throws NullPointerException.
        super(ve.toString());
        underlyingEvent = ve;
        if (underlyingEvent.getCause()!=null){
            try {
                // initCause is called through reflection. Any failure, including one wrapped by
                // invoke(), is swallowed, and getCause() then stays null.
                Method initCause = getClass().getMethod("initCause", new Class[]{Throwable.class});
                initCause.invoke(this, new Object[]{ve.getCause()});
            } catch (Exception ex) {
                //Cause could not be attached - ignored
            }
        }
    }

    /**
     * @return the validation event which caused the validation to fail.
     */
    public ValidationEvent getUnderlyingEvent(){
        return underlyingEvent;
    }

    /**
     * @return The object which the validation related to.
     */
    public Object getObject() {
        return underlyingEvent.getObject();
    }

    /**
     * @return Get the DataComponent associated with this exception.
     */
    public DataComponent getComponent() {
        return underlyingEvent.getComponent();
    }

    /**
     * @return The context in which the exception occured.
     */
    public ComplexDataObject getContext() {
        // This is null for events built with the constructors that take only a context, since they
        // store no context.
        return underlyingEvent.getContext();
    }

    /**
     * @return The ValidationResultEnum that this exception represents.
     */
    public ValidationResultEnum getValidationResult() {
        return underlyingEvent.getValidationResult();
    }

    /**
     * @return The name of the DataComponent.
     */
    public String getFieldName() {
        return underlyingEvent.getFieldName();
    }

    /**
     * @return An error message detailing the validation problem.
     */
    public String getReason() {
        // This follows the event's getMessage() order, so it falls back to the cause or the result
        // name when no explicit text was set.
        return underlyingEvent.getMessage();
    }
}
