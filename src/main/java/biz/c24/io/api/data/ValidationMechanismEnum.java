package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * ValidationMechanismEnum, used to indicate how child elements or attributes should be validated.
 *
 */
public class ValidationMechanismEnum implements Serializable {
	/** ValidationMechanismEnum indicates that the validation rules for all child components should be
	 *  validated as by the parent. */
    public final static ValidationMechanismEnum VALIDATION_MECHANISM_PARENT = new ValidationMechanismEnum("Parent");

	/** ValidationMechanismEnum indicates that the validation rules for the child component should be
	 *  run synchronously, with notifications reported via events. */
    public final static ValidationMechanismEnum VALIDATION_MECHANISM_SYNCHRONOUS_EVENT = new ValidationMechanismEnum("Synchronous Event");

	/** ValidationMechanismEnum indicates that the validation rules for the child component should be
	 *  run asynchronously, with notifications reported via events. */
    public final static ValidationMechanismEnum VALIDATION_MECHANISM_ASYNCHRONOUS_EVENT = new ValidationMechanismEnum("Asynchronous Event");

	/** ValidationMechanismEnum indicates that validation failures should be reported by throwing an exception. */
    public final static ValidationMechanismEnum VALIDATION_MECHANISM_EXCEPTION = new ValidationMechanismEnum("Exception");

    /**
     * @param name
     * 		descriptive name.
     */
    private ValidationMechanismEnum(final String name) {
        this.name = name;
    }

    /** @see java.lang.Object#toString() */
    @Override
    public String toString() {
        return name;
    }

    private final String name;

    /**
     * Ordinals follow the order in which the static constants are initialised, which must match
     * the order of INSTANCES.
     */
    private static int nextOrdinal = 0;

    private final int ordinal = nextOrdinal++;

    private static final ValidationMechanismEnum[] INSTANCES = { VALIDATION_MECHANISM_PARENT,
        VALIDATION_MECHANISM_SYNCHRONOUS_EVENT, VALIDATION_MECHANISM_ASYNCHRONOUS_EVENT,
        VALIDATION_MECHANISM_EXCEPTION, };

    /**
     * Deserialisation maps back to the shared constant, so comparing with == still works after a
     * round trip.
     */
    private Object readResolve() {
        return INSTANCES[ordinal];
    }
}
