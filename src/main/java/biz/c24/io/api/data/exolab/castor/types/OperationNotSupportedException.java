package biz.c24.io.api.data.exolab.castor.types;

/**
 * Exception thrown when an operation is not supported
 **/
class OperationNotSupportedException
        extends RuntimeException
{


    /**
     * Default Constructor
     **/
    public OperationNotSupportedException() {
        // This is unchecked, so callers need not declare it. This constructor leaves the message
        // null.
        super();
    }


    /**
     * Construct a new Exception, using the message given.
     *
     * @param message  The Exception's message.
     */
    public OperationNotSupportedException(String message) {
        super(message);
    }
}
