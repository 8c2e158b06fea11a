package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Validator implementations provide validation
 * functionality to DataObjects.
 *
 * <p>
 * Validators are serializable so that a Model may be used in distributed
 * computing environments.
 *
 */
public interface Validator extends Serializable {

    /**
     * Validates the provided object
     *
     * @param object
     *            The object to validate
     * @param component
     *            The component declaring the object expected. This is usually
     *            an Attribute or Element.
     * @param context
     *            ComplexDataObjectInstance in which the object was found. This
     *            may be the parent, in the case of an attribute or an element,
     *            or it may be higher up the hierarchy if the data object is the
     *            top level object.
     * @param vmgr
     *            Validation manager for the purpose of adding predicates and
     *            / or collecting validation events.
     * @return true if the object is valid
     * @throws ValidationException if validation fails
     */
    public boolean validate(final Object object,
                            final DataComponent component,
                            final ComplexDataObject context,
                            final ValidationManager vmgr) throws ValidationException;
    
}
