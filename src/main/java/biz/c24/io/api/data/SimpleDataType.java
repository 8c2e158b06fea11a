/*
 * Defines a simple schema type whose values are plain Objects, with no size or range limits of its
 * own. Formatting and parsing first try protected hooks that return null here, so objects fall
 * back to toString() and strings are returned unchanged. Validation runs the inherited checks
 * first, then range checks only when isRanged() is true. Subclasses are meant to override the
 * hooks, the size methods and the range accessors to add real rules.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.text.ParsePosition;
import java.util.Comparator;

/**
 * Represents the data type of those fields which occur in the schema as
 * a direct reference to the xsd:anySimpleType construct. Objects of this
 * type will always be of type Object and any validation is the responsibility
 * of subclasses of SimpleDataType
 */
public class SimpleDataType extends DataType {

	/**
	 * Shared placeholder returned by createObject for every component, so all created values are
	 * the same instance.
	 */
	private static final Object OBJECT = new Object() {
		public String toString() {
			return "";
		}
	};

	private BinaryMask binaryMask = null;

	/**
	 * Set on the first getInstance() call and reused afterwards.
	 */
	private static SimpleDataType instance;

	SimpleDataType(boolean singleton) {
		super(singleton);
	}
	
	public static DataType getInstance() {
		if(instance == null) {
			instance = new SimpleDataType(true);
		}
		return instance;
	}

	public boolean isComplex() {
		return false;
	}

	public boolean isSimple() {
		return true;
	}

	Object createObject(DataComponent definingDataComponentDecl) {
		return OBJECT;
	}

	public Class getValidObjectClass() {
		return java.lang.Object.class;
	}

	boolean isRanged() {
		return false;
	}

	public int getMinSize() {
		return 0;
	}

	public int getMaxSize() {
		return -1;
	}
	
	/**
	 * With min 0 and max -1 this is false unless a subclass overrides one of the sizes.
	 */
	public boolean isSizeFixed() {
		return getMinSize() == getMaxSize();
	}
	
	/**
	 * The range accessors throw, so a subclass whose isRanged() returns true must also override
	 * them, or validateProperties will throw.
	 */
	public Object getMaxInclusive() {
		throw new UnsupportedOperationException();
	}

	public void setMaxInclusive(Object maxInclusive) {
		throw new UnsupportedOperationException();
	}

	public Object getMinInclusive() {
		throw new UnsupportedOperationException();
	}

	public void setMinInclusive(Object minInclusive) {
		throw new UnsupportedOperationException();
	}

	public Object getMaxExclusive() {
		throw new UnsupportedOperationException();
	}

	public void setMaxExclusive(Object maxExclusive) {
		throw new UnsupportedOperationException();
	}

	public Object getMinExclusive() {
		throw new UnsupportedOperationException();
	}

	public void setMinExclusive(Object minExclusive) {
		throw new UnsupportedOperationException();
	}
	
	public String formatObject(Object obj){
		return formatObject(obj, true);
	}
	
	/**
	 * If formatObjectExternal returns null, or external is false, this falls back to
	 * obj.toString(), which throws NullPointerException for a null obj.
	 */
	public String formatObject(Object obj, boolean external) {
		if(external) {
			String str = formatObjectExternal(obj);
			if(str != null) {
				return str;
			}
		}
		return obj.toString();	
	}
	
	public Object parseObject(String str) throws ParserException{
		return parseObject(str, true);
	}
	
	/**
	 * A null result from parseObjectExternal means no conversion, so the input string itself
	 * becomes the value.
	 */
	public Object parseObject(String str, boolean external) throws ParserException {
		if(external) {
			Object obj = parseObjectExternal(str, null);
			if(obj!=null) {
				return obj;
			}
		}
		return str;
	}
	
	protected String formatObjectExternal(Object obj) {
		return null;
	}
	
	protected Object parseObjectExternal(String str, ParsePosition pp) {
		return null;
	}

	public boolean validateProperties(final Object object, final DataComponent comp, final ComplexDataObject context, final ValidationManager manager) throws ValidationException {
		boolean valid = true;
		
		valid = super.validateProperties(object, comp, context,manager);
		
		// Skipped entirely in this class because isRanged() is false.
		if(isRanged()) {
			
			if(getMinInclusive() != null && COMPARATOR.compare(object,getMinInclusive()) < 0
					|| getMaxInclusive() != null && COMPARATOR.compare(object,getMaxInclusive()) > 0) {
				// During parsing, the first range failure returns at once and no event is fired.
				valid = false;if(duringParsing){return valid;}
				EventMessage message;
				// Compares by reference, so this branch is taken only when both bounds are the
				// same object or both are null. For example, min 1 and max 10 as separate objects
				// give "The value must be between 1 and 10 inclusive".
				if(getMinInclusive() == getMaxInclusive()) {
					message = new EventMessage("The value must be ")
						.with(getMinInclusive());
				} else if(getMinInclusive() != null && getMaxInclusive() != null) {
					message = new EventMessage("The value must be between ")
							.with(getMinInclusive()).with(" and ").with(getMaxInclusive()).with(" inclusive");
				} else if(getMinInclusive() != null) {
					message = new EventMessage("The value must be greater than or equal to ")
							.with(getMinInclusive());
				} else if(getMaxInclusive() != null) {
					message = new EventMessage("The value must be less than or equal to ")
							.with(getMaxInclusive());
				} else {
					message = new EventMessage();
				}
				manager.fireValidationEvent(new ValidationEvent(object, comp, context, 
						ValidationResultEnum.FAILED_INVALID_LENGTH, message));
			}
			
			// Exclusive bounds reject equality as well. A value that breaks both an inclusive and
			// an exclusive bound fires two events.
			if(getMinExclusive() != null && COMPARATOR.compare(object,getMinExclusive()) <= 0
					|| getMaxExclusive() != null && COMPARATOR.compare(object,getMaxExclusive()) >= 0) {
				valid = false;if(duringParsing){return valid;}
				EventMessage message;
				if(getMinExclusive() == getMaxExclusive()) {
					message = new EventMessage("The value must be ")
						.with(getMinExclusive());
				} else if(getMinExclusive() != null && getMaxExclusive() != null) {
					message = new EventMessage("The value must be between ")
							.with(getMinExclusive()).with(" and ").with(getMaxExclusive()).with(" exclusive");
				} else if(getMinExclusive() != null) {
					message = new EventMessage("The value must be strictly greater than ")
							.with(getMinExclusive());
				} else if(getMaxExclusive() != null) {
					message = new EventMessage("The value must be strictly less than ")
							.with(getMaxExclusive());
				} else {
					message = new EventMessage();
				}
				manager.fireValidationEvent(new ValidationEvent(object, comp, context, 
						ValidationResultEnum.FAILED_INVALID_LENGTH, message));
			}
		}
		return valid;
	}
	
	private static final Comparator COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			// The object must be Comparable against the bound's type, or a ClassCastException is
			// thrown.
			return ((Comparable)o1).compareTo(o2);
		}
	};

	/**
	 * Holds one mask; each call replaces the previous one.
	 */
	public void addBinaryMask(BinaryMask mask) {
		this.binaryMask = mask;
	}

	public BinaryMask getBinaryMask() {
		return this.binaryMask;
	}
}
