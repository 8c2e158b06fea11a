package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

/**
 * An atomic data type for binary data, held as a byte array.
 */
public abstract class BinaryDataType extends AtomicDataType
{
    /** The default empty byte array. */
    private static final byte[] EMPTY_ARRAY = new byte[0];
    /** The minimum allowed length of this binary data. */
    private int minLength = -1;
    /** The maximum allowed length of this binary data. */
    private int maxLength = -1;
    /** The size of the length field. */
    private int lengthSize;

    /**
     * A binary data type, subtype of AtomicDataType.
     * 
     * @param singleton
     *            Whether this instance is a singleton.
     */
    BinaryDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Get the minimum size of this data type.
     * 
     * @return 0 if the minimum length is not set via a call to {@link #setMinLength(int)}; otherwise, the set
     *         minimum length.
     */
    public int getMinSize()
    {
        // An unset minimum (-1) is reported as 0, so callers always get a usable lower bound.
        return getMinLength() == -1 ? 0 : getMinLength();
    }

    /**
     * Get the maximum size of this data type.
     * 
     * @return {@link Integer#MAX_VALUE} if the maximum size is not set via a call to {@link #setMaxLength(int)}; otherwise, the set
     *         maximum size.
     */
    public int getMaxSize()
    {
        // An unset maximum (-1) is reported as Integer.MAX_VALUE, so comparisons against it need
        // no special case.
        return getMaxLength() == -1 ? Integer.MAX_VALUE : getMaxLength();
    }

    /**
     * Get the minimum allowed length of binary data.
     * 
     * @return -1 if the minimum value is unknown; otherwise, the set
     * minimum length.
     */
    public int getMinLength()
    {
        return minLength;
    }

    /**
     * Get the maximum allowed length of binary data.
     * 
     * @return -1 if the maximum value is unknown; otherwise, the set
     * maximum length.
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * Set the minimum allowed length of binary data.
     * 
     * @param minLength
     *            >=0
     * @throws IllegalArgumentException
     *             if minLength < 0
     */
    public void setMinLength(int minLength)
    {
        checkSingleton();
        // Zero is accepted. Once a length is set, the unset marker -1 cannot be restored through
        // this setter.
        if (minLength < 0)
        {
            throw new IllegalArgumentException("Illegal minimum length < 0");
        }
        this.minLength = minLength;
    }

    /**
     * Set the maximum allowed length of binary data.
     * 
     * @param maxLength
     *            >=0
     * @throws IllegalArgumentException
     *             if maxLength < 0
     */
    public void setMaxLength(int maxLength)
    {
        checkSingleton();
        if (maxLength < 0)
        {
            throw new IllegalArgumentException("Illegal maximum length < 0");
        }
        this.maxLength = maxLength;
    }

    /**
     * Get the size of the length field.
     * 
     * @return The length size.
     */
    public int getLengthSize()
    {
        return lengthSize;
    }

    /**
     * Set the size of the length field.
     * 
     * @param lengthSize
     *            The length size.
     */
    public void setLengthSize(int lengthSize)
    {
        this.lengthSize = lengthSize;
    }

    /**
     * Validate object properties : length.
     * 
     * @param object
     * @param comp
     * @param context
     * @param manager
     * @throws ValidationException
     */
    @SuppressWarnings("boxing")
    @Override
    public boolean validateProperties(Object object, DataComponent comp, ComplexDataObject context, ValidationManager manager)
            throws ValidationException
    {
        // The superclass result is kept; the length check below can only turn it false, never
        // true.
        boolean valid = super.validateProperties(object, comp, context, manager);
        // Skip the length check if qualifiers, enumerations or pattern matching apply, unless parsing.
        if ((qualifierValidation || hasEnumerations || hasPatternMatching) && !duringParsing)
        {
            return valid;
        }
        // The object must be a byte array; any other class fails the cast, and null fails on
        // bytes.length.
        byte[] bytes = (byte[]) object;
        if ((getMinLength() != -1 && bytes.length < getMinLength()) || (getMaxLength() != -1 && bytes.length > getMaxLength()))
        {
            valid = false;
            // While parsing, no event is fired and the caller only sees false.
            if (duringParsing)
            {
                return valid;
            }
            EventMessage message = null;
            // Equal bounds mean an exact length. Both bounds being -1 cannot reach here, because
            // the check above needs at least one bound set.
            if (getMinLength() == getMaxLength())
            {
                // is exact length
                message = new EventMessage("Invalid length ").with(bytes.length).with(" should be ").with(getMinLength())
                        .with(" bytes in length");
            }
            else if (getMinLength() != -1 && getMaxLength() != -1)
            {
                // Example: with min 4, max 8 and 10 bytes, the message reads "Invalid length 10
                // should be between 4 and 8 bytes in length".
                message = new EventMessage("Invalid length ").with(bytes.length).with(" should be between ").with(getMinLength()).with(" and ")
                        .with(getMaxLength()).with(" bytes in length");
            }
            else if (getMinLength() != -1)
            {
                message = new EventMessage("Invalid length ").with(bytes.length).with(" should be a minimum of ").with(getMinLength())
                        .with(" bytes in length");
            }
            else if (getMaxLength() != -1)
            {
                message = new EventMessage("Invalid length ").with(bytes.length).with(" should be a maximum of ").with(getMaxLength())
                        .with(" bytes in length");
            }
            else
            {
                message = new EventMessage();
            }
            manager.fireValidationEvent(new ValidationEvent(object, comp, context, ValidationResultEnum.FAILED_INVALID_LENGTH, message));
        }
        return valid;
    }

    Object createObject(DataComponent definingDataComponentDecl)
    {
        // A zero-length array has no elements to change, so one instance serves as the default for
        // every new object.
        return EMPTY_ARRAY;
    }

    @Override
    public Class getValidObjectClass()
    {
        // This is byte[].class, taken from the shared empty array.
        return EMPTY_ARRAY.getClass();
    }

}
