package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

/**
 * Abstract {@link DataType} for string data.
 */
public abstract class StringDataType extends AtomicDataType {
	/**
	 * Indicates that the string has no maximum length.
	 */
	public static final int MAX_LENGTH_UNBOUNDED = -1;

	private int minLength = 0;

	/**
	 * -1 means no maximum. getMaxSize reports this as Integer.MAX_VALUE.
	 */
	private int maxLength = MAX_LENGTH_UNBOUNDED;

	private int lengthSize = 0;

	StringDataType(boolean singleton) {
		super(singleton);
	}

	/**
	 * Returns the minimum length constraint on the {@link String} data.
	 */
	public int getMinLength() {
		return minLength;
	}

	/**
	 * Returns the maximum length constraint on the {@link String} data. A value
	 * of {@link #MAX_LENGTH_UNBOUNDED} indicates that no maximum length
	 * constraint is in place.
	 */
	public int getMaxLength() {
		return maxLength;
	}

	public int getMinSize() {
		return getMinLength();
	}

	public int getMaxSize() {
		return getMaxLength() == MAX_LENGTH_UNBOUNDED ? Integer.MAX_VALUE
				: getMaxLength();
	}

	/**
	 * Sets the minimum length constraint on the {@link String} data.
	 */
	public void setMinLength(int minLength) {
		checkSingleton();
		// The singleton check runs before the argument is checked.
		if (minLength < 0) {
			throw new IllegalArgumentException("Illegal minimum length < 0");
		}

		this.minLength = minLength;
	}

	/**
	 * Sets the maximum length constraint on the {@link String} data. A value
	 * of {@link #MAX_LENGTH_UNBOUNDED} indicates that no maximum length
	 * constraint is in place.
	 */
	public void setMaxLength(int maxLength) {
		checkSingleton();
		// Only values of 0 or more, or exactly -1, are accepted. For example, -2 throws.
		if (maxLength < 0 && maxLength != MAX_LENGTH_UNBOUNDED) {
			throw new IllegalArgumentException("Illegal maximum length < 0");
		}
		this.maxLength = maxLength;
	}

	public int getLengthSize() {
		return lengthSize;
	}

	public void setLengthSize(int lengthSize) {
		this.lengthSize = lengthSize;
	}

	/**
	 * Formats a {@link String} into a string representation.
	 */
	@Override
	public String formatObjectOverride(Object obj) {
		if (obj == null) {
			return "";
		}

		return obj.toString();
	}

	/**
	 * Returns the data as parsed.
	 */
	Object parseObjectOverride(String str) throws ParserException {
		return str;
	}

	@Override
	public boolean validateProperties(Object obj, DataComponent definingDataComponentDecl, ComplexDataObject scope, ValidationManager validationManager) throws ValidationException {
		boolean result = super.validateProperties(obj, definingDataComponentDecl, scope, validationManager);
		
		// Length is only checked here when no qualifier, enumeration or pattern validation applies, or while parsing
		if ((qualifierValidation || hasEnumerations || hasPatternMatching) && !duringParsing) {
			return result;
		}

		// A null value formats to "", so its length is 0. Example: with min 2 and max 5, "a" and
		// "abcdef" fail. If the length constraint evaluates to 6, "abcdef" passes despite the max
		// of 5.
		String str = formatObject(obj);
		// A length equal to the length constraint value is always accepted
		if (getLengthConstraintValue(definingDataComponentDecl, scope, validationManager) != str
				.length() && ((str.length() < getMinLength())
				|| ((getMaxLength() != MAX_LENGTH_UNBOUNDED) && (str.length() > getMaxLength())))) {
			result = false;			
			if (duringParsing) { // no validation event is fired while parsing
				return result;
			}
			
			EventMessage message = null;
			// Equal bounds give the exact-length message, for example min = max = 3 gives "must be
			// 3 characters". They cannot both be -1, because the minimum is never negative.
			if (getMinLength() == getMaxLength()) {
				message = new EventMessage(
						"The data must be ").with(getMinLength()).with(" characters in length");
			}
			else if (getMaxLength() != MAX_LENGTH_UNBOUNDED) {
				message = new EventMessage(
						"The data must be between ").with(getMinLength()).with(" and ").with(getMaxLength()).with(" characters in length");
			}
			else {
				message = new EventMessage(
						"The data must be a minimum of ").with(getMinLength()).with(" characters in length");
			}
				
			validationManager.fireValidationEvent(new ValidationEvent(obj,
					definingDataComponentDecl, scope,
					ValidationResultEnum.FAILED_INVALID_LENGTH,
					message));
		}
		
		return result;
	}

	/**
	 * The XPath result is truncated by intValue, so 4.7 becomes 4. A non-numeric result, an XPath
	 * error or no constraint falls back to the minimum length.
	 */
	private int getLengthConstraintValue(DataComponent definingDataComponentDecl,
			ComplexDataObject scope, ValidationManager validationManager) {
		if (definingDataComponentDecl.getLengthConstraint() != null) {
			try {
				Object rc = validationManager.getCachedXPath(definingDataComponentDecl
						.getLengthConstraint()).getNumber(scope);
				if (rc instanceof Number) {
					return ((Number) rc).intValue();
				}
			} catch (IOXPathException e) {
				// Fall back to the minimum length
			}

		}
		return getMinLength();
	}

	Object createObject(DataComponent decl) {
		return "";
	}

	/**
	 * Returns {@link String} class data.
	 */
	public Class getValidObjectClass() {
		return String.class;
	}

}
