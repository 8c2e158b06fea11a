package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.util.EventObject;

/**
 * The ValidationEvent object passed to
 * {@link ValidationListener ValidationListeners} when validation is
 * performed on a message.
 * <BR>
 * <p>Two types of Object can generate a ValidationEvent. The primary and most used is the
 * {@link biz.c24.io.api.data.ComplexDataObject ComplexDataObject}, however BatchDataObjects can also
 * generate ValidationEvents.</p>
 * <p>The majority of ValidationEvents are generated when validating a {@link
 * biz.c24.io.api.data.ComplexDataObject ComplexDataObject}. In this case the object returned by getObject()
 * and the context returned by getContext() will be the same object, and the DataComponent returned by
 * getComponent() should be used to identify which part of the object has failed validation.</p>
 *
 */
public class ValidationEvent extends EventObject {
    
    private Object object;
    
    private DataComponent component;
    
    private ComplexDataObject context;
    
    private ValidationResultEnum validationResult;
    
    /**
     * Its toString() is taken only on the first getMessage() call and then stored in message.
     */
    private EventMessage validationEventMessage;
    
    private String message;
    
    private Throwable cause;
    
    private String errorCode;
    
    /**
     * Constructor for when the context and the object are the same
     * ComplexDataObject.
     *
     */
    public ValidationEvent(ComplexDataObject context, ValidationResultEnum validationResult, EventMessage messageFactory) {
        // The context argument becomes the event's object, while the context field stays null.
        // getLocation() then reports only the component name. A null context throws
        // NullPointerException here.
        this(context, context.getDefiningElementDecl(), null, validationResult, messageFactory);
    }
    
    /**
     * Constructor for when the context and the object are the same
     * ComplexDataObject.
     *
     */
    public ValidationEvent(ComplexDataObject context, ValidationResultEnum validationResult, EventMessage messageFactory, String errorCode) {
        this(context, context.getDefiningElementDecl(), null, validationResult, messageFactory, errorCode);
    }
    
    /**
     * Constructor for when the context and the object are the same
     * ComplexDataObject.
     *
     */
    public ValidationEvent(ComplexDataObject context, ValidationResultEnum validationResult, Throwable cause) {
        this(context, context.getDefiningElementDecl(), null, validationResult, cause);
    }
    
    /**
     * Constructor for when the context and the object are the same
     * ComplexDataObject.
     *
     */
    public ValidationEvent(ComplexDataObject context, ValidationResultEnum validationResult, Throwable cause, String errorCode) {
        this(context, context.getDefiningElementDecl(), null, validationResult, cause, errorCode);
    }
    
    /**
     * Initialise the ValidationEvent to be a DataComponent contributed by
     * first parameter object.
     *
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context, ValidationResultEnum validationResult) {
        // The event source is the context if present, otherwise the object. EventObject rejects a
        // null source with IllegalArgumentException before the check below runs.
        super(context != null ? context : object);
        // Only a null component is rejected; the second clause never adds a case. The object may
        // be null, which leaves the location without a child step.
        if (component == null || (object == null && component == null)) {
            throw new NullPointerException();
        }
        this.object = object;
        this.component = component;
        this.context = context;
        this.validationResult = validationResult;
    }
    
    /**
     * Initialise the ValidationEvent to be a DataComponent contributed by
     * first parameter object.
     *
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context, ValidationResultEnum validationResult, EventMessage messageFactory) {
        this(object, component, context, validationResult, messageFactory, null);
    }
    
    /**
     * Initialise the ValidationEvent to be a DataComponent contributed by
     * first parameter object.
     *
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context, ValidationResultEnum validationResult, EventMessage messageFactory, String errorCode) {
        this(object, component, context, validationResult);
        validationEventMessage = messageFactory;
        this.errorCode = errorCode;
    }
    
    /**
     * Initialise the ValidationEvent to be a DataComponent contributed by
     * first parameter object.
     *
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context, ValidationResultEnum validationResult, Throwable cause) {
        this(object, component, context, validationResult, cause, null);
    }
    
    /**
     * Initialise the ValidationEvent to be a DataComponent contributed by
     * first parameter object.
     *
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context, ValidationResultEnum validationResult, Throwable cause, String errorCode) {
        this(object, component, context, validationResult);
        this.cause = cause;
        this.errorCode = errorCode;
    }
    
    /**
     * Initialise the ValidationEvent to be a DataComponent contributed by
     * first parameter object.
     *
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context, ValidationResultEnum validationResult, String message) {
        this(object, component, context, validationResult, message, null);
    }
    
    /**
     * Initialise the ValidationEvent to be a DataComponent contributed by
     * first parameter object.
     *
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context, ValidationResultEnum validationResult, String message, String errorCode) {
        this(object, component, context, validationResult);
        this.message = message;
        this.errorCode = errorCode;
    }
    
    /**
     * Constructor for when the context and the object are the same
     * ComplexDataObject.
     * Creates a ValidationEvent with a string message.
     * Same code as {@link #ValidationEvent(ComplexDataObject, ValidationResultEnum, String, String) }
     * but with a <code>null</code> errorCode.
     * @param context
     * @param validationResult
     * @param message
     */
    public ValidationEvent(ComplexDataObject context, ValidationResultEnum validationResult, String message) {
        this(context, context.getDefiningElementDecl(), null, validationResult, message, null);
    }

    /**
     * Constructor for when the context and the object are the same
     * ComplexDataObject.
     * Creates a ValidationEvent with a string message.
     * Same code as {@link #ValidationEvent(ComplexDataObject, ValidationResultEnum, String) }
     * but with the additional parameter of errorCode
     * @param context
     * @param validationResult
     * @param message
     * @param errorCode
     */
    public ValidationEvent(ComplexDataObject context, ValidationResultEnum validationResult, String message, String errorCode) {
        // The delegate stores a null errorCode, which is then replaced.
        this(context, context.getDefiningElementDecl(), null, validationResult, message);
        this.errorCode = errorCode;
    }

    /**
     * @return true if the validation passed.
     */
    public boolean isSuccessful() {
        return validationResult==ValidationResultEnum.VALID;
    }
    
    /**
     * @return The object which the validation relates to.
     */
    public Object getObject() {
        return object;
    }
    
    /**
     * @return Get the DataComponent associated with this event.
     */
    public DataComponent getComponent() {
        return component;
    }
    
    public ComplexDataObject getContext() {
        return context;
    }
    
    /**
     * @return The ValidationResultEnum that this event represents.
     */
    public ValidationResultEnum getValidationResult() {
        return validationResult;
    }
    
    /**
     * @return An error code that can be associated with the event. This can be set by
     * implementers in user defined ValidationFunctions. It may be null
     */
    public String getErrorCode(){
        return errorCode;
    }
    
    /**
     * @return An error message detailing on validation problem if available
     */
    public String getMessage() {
        // Order of precedence: explicit message, factory text, cause, result name, then the empty
        // string. The result is never null unless the factory's toString() returns null.
        if(message!=null) {
            return message;
        } else if(validationEventMessage!=null) {
            // The factory text is kept in message. equals() and hashCode() read that field, so
            // their results can differ before and after the first call.
            message = validationEventMessage.toString();
            return message;
        } else if(cause!=null) {
            return cause.toString();
        } else if(validationResult!=null) {
            return validationResult.toString();
        } else {
            return "";
        }
    }
    
    public Throwable getCause() {
        return cause;
    }
    
    /**
     * @return The name of the DataComponent.
     */
    public String getFieldName() {
        return component.getName();
    }
    /**
     * toString() is built once. Later changes to the context's children are not reflected.
     */
    private String toStringCache = null;
    
    public String toString() {
        if(toStringCache == null) {
            StringBuffer sb = new StringBuffer();
            sb.append(getLocationSB());
            sb.append(" : ");
            if (errorCode!=null){
                sb.append(errorCode).append(": ");
            }
            sb.append(getMessage());
            toStringCache = sb.toString();
        }
        return toStringCache;
    }
    
    private StringBuffer getLocationSB() {
        StringBuffer sb = new StringBuffer();
        if(getContext()!=null) {
            sb.append(Utils.xpath(getContext(), false));
            if (object!=null) {
                sb.append("/");
                // The index is one-based. It is -1 when the context does not contain the
                // component, and any value below 1 is shown as an unknown position.
                int index = (!getContext().containsChild(getComponent())) ? -1 : getContext().getChildIndex(getComponent(), getObject()) + 1; //the context may not contain the component
                if(index<1) {
                    sb.append("..?../"); //Index unknown.
                }
                sb.append(getFieldName());
                // The first occurrence is written without a bracket. For example, index 1 gives
                // "name" and index 3 gives "name[3]".
                sb.append((index <= 1) ? "" : "[" + index + "]");
            }
        } else {
            // With no context, only the field name is given and there is no path.
            sb.append(getFieldName());
        }
        return sb;
    }
    /**
     * @return An xpath style reference to the part of the object which has thrown the exception (note this only makes sense for ComplexDataObject types, for BatchDataObjects this will probably be empty and the getObject method should be used).
     */
    public String getLocation() {
        return getLocationSB().toString();
    }
    
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (!(o instanceof ValidationEvent)) {
                return false;
            } else {
                ValidationEvent oEvent = (ValidationEvent) o;
                // object, component and context are compared by reference; result, message and
                // cause are compared by value. errorCode and the message factory are ignored.
                return    oEvent.object == object &&
                        oEvent.component == component &&
                        oEvent.context == context &&
                        Utils.equals(oEvent.validationResult, validationResult) &&
                        Utils.equals(oEvent.message, message) &&
                        Utils.equals(oEvent.cause, cause);
            }
        }
    }
    
    public int hashCode() {
        // component is never null because the constructor rejects it. Only fields that equals()
        // also compares are used, so equal events hash alike.
        int hc = component.hashCode();
        if (object != null) hc += object.hashCode();
        if (context != null) hc += context.hashCode();
        if (message != null) hc += message.hashCode();
        if (validationResult != null) hc += validationResult.hashCode();
        return hc;
    }
}
