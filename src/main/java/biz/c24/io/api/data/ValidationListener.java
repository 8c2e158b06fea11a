package biz.c24.io.api.data;

import java.io.Serializable;
import java.util.EventListener;

/**
 * The ValidationListener interface is implemented by classes in order to receive {@link
 * ValidationEvent ValidationEvents} as the objects they are attached to are validated.
 * 
 */
public interface ValidationListener extends EventListener, Serializable {
    
    /**
     * Indicates to the implementer that the validation has passed. This method is called once for
     * every validation performed on an object. If a validation has failed
     * validationFailed(ValidationEvent) is invoked instead.
     *
     */
    public void validationPassed(ValidationEvent e);
    
    /**
     * Indicates to the implementer that validation has failed. This method is called once for every
     * invalid field that is encountered - i.e. if validation fails for three reasons three calls to
     * this method will be made.
     *
     */
    public void validationFailed(ValidationEvent e);
    
}
