package biz.c24.io.api.data.exolab.castor.types;

class CastorException
        extends java.lang.Exception
{


    /**
     * The code stays -1 whenever a constructor is not given one.
     */
    private int _errorCode = -1;

    /**
     * The exception message
     */
    private String _message  = null;


    /**
     * Construct a new Exception, using -1 as the default exception code
     */
    public CastorException() {

        super();

    }

    /**
     * Construct a new Exception, using -1 as the default exception code, and
     * storing the message given
     *
     * @param message  The message to be used.
     */
    public CastorException(String message) {

        super(message);

        // The message is kept in its own field so that setMessage can change what getMessage
        // returns. The copy held by the superclass is never updated.
        _message = message;
    }

    /**
     * Construct a new Exception, specifying an explicit exception code
     *
     * @param errorCode  The error code to be used.
     */
    public CastorException(int errorCode) {

        // This leaves _message null, so getMessage returns an empty string rather than null.
        super();

        this._errorCode = errorCode;

    }

    /**
     * Construct a new Exception, specifying both a message and an
     * explicit exception code
     *
     * @param message    The message to be used.
     * @param errorCode  The error code to be used.
     */
    public CastorException(String message, int errorCode) {

        super(message);

        _message    = message;
        _errorCode  = errorCode;

    }


    /**
     * Get the exception code
     * @return the error code associated with this exception
     */
    public int getErrorCode() {

        return _errorCode;

    }


    /**
     * Get the exception message
     *
     * @return the message, or an empty string if none was set
     */
    @Override
    public String getMessage() {

        return (_message == null ? "" : _message );

    }

    /**
     * Set the exception code
     *
     * @param errorCode The new error code for this exception
     */
    public void setErrorCode( int errorCode ) {

        _errorCode = errorCode;

    }

    /**
     * Set the exception message
     *
     * @param message  The new exception message
     */
    public void setMessage(String message) {

        // Passing null here makes getMessage return an empty string again.
        _message = message;

    }

}
