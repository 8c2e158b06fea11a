package biz.c24.io.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The ValidationEventCollector is a helper for easily enabling exception accumulation
 * during validation.
 * <BR>
 * <p>The ValidationEventCollector can be passed into the
 * {@link ComplexDataObject#validate(ValidationListener) validate(...)} method of
 * {@link biz.c24.io.api.data.ComplexDataObject ComplexDataObject}.
 * The ValidationEventCollector will collect both "pass" and "fail" events -  use {@link #hasPassEvents() }
 * and {@link #hasFailEvents() } to find out if it contains any of each type. <code>hasEvents()</code> checks for either.
 * The actual events can be retrieved as either a string or a ValidationEvent array by using the following methods -
 * <code>toFailString(), getFailEvents(), toPassString(), getPassEvents()</code>.
 * 
 */
public class ValidationEventCollector 
implements ValidationListener {
    
    /**
     * Both lists keep events in arrival order.
     */
    private final List passEvents = new ArrayList();
    private final List failEvents = new ArrayList();

    /**
     * Retrieve the Validation Pass Events as an array.
     */
    public ValidationEvent[] getPassEvents() {
        // A new array is returned each time, so changing it does not affect the collector.
        return (ValidationEvent[]) passEvents.toArray(new ValidationEvent[passEvents.size()]);
    }

    /**
     * Retrieve the Validation Fail Events as an array.
     */    
    public ValidationEvent[] getFailEvents() {
        return (ValidationEvent[]) failEvents.toArray(new ValidationEvent[failEvents.size()]);
    }    
    
    /**
     * Clear out the passed in and any failed validation events.
     */
    public void reset() {
        passEvents.clear();
        failEvents.clear();
    }
    
    /**
     * @return true if either passed or failed events are present.
     */
    public boolean hasEvents() {
        return hasPassEvents() || hasFailEvents();
    }
    
    /**
     * @return true if pass events are present
     */
    public boolean hasPassEvents() {
        return !passEvents.isEmpty();
    }
    
    /**
     * @return true if fail events are present
     */
    public boolean hasFailEvents() {
        return !failEvents.isEmpty();
    }

    public void validationPassed(ValidationEvent event) {
        // Pass events are de-duplicated using ValidationEvent.equals(), with a linear search per
        // add. Fail events are not, so every failure call is kept.
        if(!passEvents.contains(event)) {
            passEvents.add(event);
        }
    }

    public void validationFailed(ValidationEvent event) {
        failEvents.add(event);
    }

    public String toPassString() {
        if(hasPassEvents()) {
            int size = passEvents.size();
            // For example, one event gives "1 validation pass was reported:" and three give "3
            // validation passes were reported:".
            StringBuffer sb = new StringBuffer(size + " validation pass" + (size == 1 ? " was " : "es were ") + "reported:\n");
            for(int i=0; i< size; i++) {
                // Entries are separated by newlines, with none after the last one.
                if(i> 0) {
                    sb.append("\n");
                }
                sb.append(((ValidationEvent) passEvents.get(i)).toString());
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    public String toFailString() {
        if(hasFailEvents()) {
            int size = failEvents.size();
            // For example, one event gives "1 validation failure was" and two give "2 validation
            // failures were".
            StringBuffer sb = new StringBuffer(size + " validation failure" + (size == 1 ? " was " : "s were ") + "reported:\n");
            for(int i=0; i< size; i++) {
                if(i> 0) {
                    sb.append("\n");
                }                
                sb.append(((ValidationEvent) failEvents.get(i)).toString());
            }
            return sb.toString();
        } else {
            return "";
        }
    }
}
