package biz.c24.io.api.data;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import org.apache.log4j.Level;

/**
 * A simple validator which, in default configuration, passes every value and logs a warning
 * that the field has not been validated.
 * 
 * Validation errors are reported instead only if both System Properties
 * <tt>biz.c24.io.api.data.PassValidationWithoutResource</tt> and
 * <tt>c24.io.api.data.SimpleValidator.passWithoutResource</tt> are set to <tt>false</tt>.
 *
 */
public class SimpleValidator implements Validator, Enumeration, ValidationRule {
  /**
   * Name of the System Property that controls whether unvalidated fields pass.
   */
  public static final String PASS_WITHOUT_RESOURCE = "" +
  		"c24.io.api.data.SimpleValidator.passWithoutResource";

	private SimpleValidator() {

	}

	private static SimpleValidator instance;
	/**
	 * Created on the first call and reused by every later call.
	 */
	public static SimpleValidator getInstance() {
		if (instance == null) {
			instance = new SimpleValidator();
		}
		return instance;
	}

	public Annotation getAnnotation() {
		return null;
	}

	public String getName() {
		return "Simple Validator";
	}

	public ValidationSeverityEnum getSeverity() {
		return ValidationSeverityEnum.WARN;
	}

	public String getErrorCode() {
		return null;
	}

	public String getPredicateCode() {
		return null;
	}
	
	public int getDependentPredicateCodeCount() {
		return 0;
	}

	/**
	 * There are no dependent predicate codes, since the count is 0, so every index is out of
	 * range.
	 */
	public String getDependentPredicateCode(int n) {
		throw new IndexOutOfBoundsException();
	}

	/**
	 * This acts as an enumeration with no values. The count is 0, getIndex gives -1 and every
	 * indexed accessor throws.
	 */
	public int getCount() {
		return 0;
	}

	public int getIndex(String s) {
		return -1;
	}

	public String getValue(int n) {
		throw new IndexOutOfBoundsException();
	}

	public String getName(int n) {
		throw new IndexOutOfBoundsException();
	}

	public Annotation getAnnotation(int n) {
		throw new IndexOutOfBoundsException();
	}

	/**
	 * True (pass with a warning) unless both properties are set to false. Either property left at
	 * its default of true keeps every field passing.
	 */
	private static boolean validate = Utils.booleanSystemProperty("biz.c24.io.api.data.PassValidationWithoutResource", true) ||Utils.booleanSystemProperty("c24.io.api.data.SimpleValidator.passWithoutResource", true);
	
	/**
	 * A passing field logs its name, prefixed by the context's qualified name and "/" when a
	 * context is given. Otherwise a FAILED_RULE_ERROR event is fired and false is returned.
	 */
	public boolean validate(Object object, DataComponent dc,
			ComplexDataObject context, ValidationManager vm)
			throws ValidationException {
		if (validate) {
			if (vm.getLog().isEnabledFor(Level.WARN)) {
				vm.getLog().warn( new LogEntry("Field " + ((context == null) ? "" : (context.getQualifiedName() + "/")) + dc.getName() + " has not been validated", context));
			}
			return true;
		}
		else {
			vm.fireValidationEvent(new ValidationEvent(object, dc, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("Field has not be validated")));
			return false;
		}
			
	}

}
