package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A ValidationConstraints object defines which categories of constraints should be validated during
 * {@link ComplexDataObject#validate validation}.
 *
 */
public class ValidationConstraints implements Serializable {
    /**
     * Validate element (have specified) constraints.
     */
    public boolean validateElements;

    /**
     * Validate attribute (have specified) constraints.
     */
    public boolean validateAttributes;

    /**
     * Validate enumeration values.
     */
    public boolean validateEnumerations;

    /**
     * Validate rule based constraints.
     */
    public boolean validateRules;

    /**
     * The severity of failures to report.
     */
    public ValidationSeverityEnum severity;

    /**
     * Construct a default {@code ValidationConstraints} which includes all forms of constraint.
     */
    public ValidationConstraints() {
        // All four categories are enabled. The severity field stays null, which getSeverity()
        // reports as ERROR.
        this.validateAttributes = true;
        this.validateElements = true;
        this.validateEnumerations = true;
        this.validateRules = true;
    }

    /**
     * Copy constructor.
     *
     * @param clone the {@code ValidationConstraints} to clone.
     */
    public ValidationConstraints(ValidationConstraints clone) {
        // Every field is copied, including a null severity, which still reads as ERROR. A null
        // clone throws NullPointerException.
        this.validateAttributes = clone.validateAttributes;
        this.validateElements = clone.validateElements;
        this.validateEnumerations = clone.validateEnumerations;
        this.validateRules = clone.validateRules;
        this.severity = clone.severity;
    }

    /**
     * Get the severity to report for validation failures.
     *
     * @return the severity of failures.
     */
    public ValidationSeverityEnum getSeverity() {
        // The field is public and may be null at any time. Null always means ERROR.
        return severity != null ? severity : ValidationSeverityEnum.ERROR;
    }
}
