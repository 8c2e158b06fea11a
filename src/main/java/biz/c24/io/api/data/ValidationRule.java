package biz.c24.io.api.data;

/**
 * ValidationRule adds properties to Validator which are useful for ensuring
 * validation is correct and to provide inspection utilities.
 * 
 * 
 */
public interface ValidationRule extends Validator, ModelComponent {

	/**
	 * Returns the label object associated with this rule.
	 * 
	 * @return the label object associated with this rule.
	 */
	public Annotation getAnnotation();

	/**
	 * Returns the severity associated with this rule.
	 * 
	 * @return the severity associated with this rule.
	 */
	public ValidationSeverityEnum getSeverity();

	/**
	 * The error code associated with this rule.
	 * 
	 * @return the error code associated with this rule.
	 */
	public String getErrorCode();

	/**
	 * Returns code for which this instance specifies the predicate.
	 * Predicates groups rules for validation.
	 * 
	 * @return predicate code.
	 */
	public String getPredicateCode();

	/**
	 * Returns the number of the predicates upon which this ValidationRule depends.
	 * 
	 * @return number of the predicates upon which this ValidationRule depends.
	 */
	public int getDependentPredicateCodeCount();

	/**
	 * Returns the specific dependent predicate for the specified i.
	 * 
	 * @param i
	 *            A position in the ValidationRule
	 * @return the dependent operation specified.
	 */
	public String getDependentPredicateCode(final int i);
}
