package biz.c24.io.api;

import java.io.IOException;

/**
 *  The class for an exception thrown when parsing a non-SWIFT message.
 *  <p>The exception will normally contain a set of ParserError objects
 *  reflecting each error that occurred whilst processing the message.
 */
public class ParserException extends IOException
{
    private ValidationResultEnum     result;
    private String            node;
    private ParserError       errors[];
    /**
     * This class keeps its own cause field. Only the Throwable constructor sets it, so getCause
     * returns null for every other constructor.
     */
    private Throwable cause;

    /**
     * Construct a ParserException with the given detail message
     * and the given location specified.
     * @param str detail message for this exception
     * @param node The location as a string
     */
    public ParserException(String str, String node)
    {
        super(str);
        this.node = node;
        // Constructors that take no result code default to the generic FAILED result.
        result = ValidationResultEnum.FAILED;
    }

    /**
     * Construct a ParserException that represents the given Throwable
     * with the given location specified.
     * @param cause The underlying Throwable representing this ParserException
     * @param node The location as a string
     */
    public ParserException(Throwable cause, String node)
    {
        // cause is dereferenced here, so it must not be null.
        super(cause.getMessage());
        this.cause = cause;
        this.node = node;
        result = ValidationResultEnum.FAILED;
    }

    /**
     * Construct a ParserException with given result code and detail string
     * @param result ValidationResultEnum value for this exception
     * @param node inidcates location in file being parsed where exception occurred
     * @param str detail message for this exception
     */
    public ParserException(ValidationResultEnum result, String node, String str)
    {
        super(str);
        this.node = node;
        this.result = result;
    }
    /**
     * Construct a ParserException with given result code and errors
     * @param result ValidationResultEnum value for this exception
     * @param node inidcates location in file being parsed where exception occurred
     * @param errors the errors that caused this exception
     */
    public ParserException(ValidationResultEnum result, String node, ParserError[] errors)
    {
        // The base message combines the result label and the node. getMessage only falls back to
        // it when the errors array is null or empty.
        super(result.toString() + ": " + node);
        this.node   = node;
        this.result = result;
        this.errors = errors;
    }
    /**
     * Construct a ParserException with given result code and errors
     * @param result ValidationResultEnum value for this exception
     * @param errors the errors that caused this exception
     */
    public ParserException(ValidationResultEnum result, ParserError[] errors)
    {
        // Without a node, the base message ends in ": ".
        super(result.toString() + ": ");
        this.result = result;
        this.errors = errors;
    }
    /**
     * Retrieve this exception's result.  This value comes from the ValidationResultEnum passed to this
     * exception's constructor
     * @return a ValidationResultEnum value.
     */
    public ValidationResultEnum getResult()
    {
        return result;
    }

    /**
     * Retrieve the cause that was passed in to the constructor
     * @return an exception describing the cause of this exeception
     */
    public Throwable getCause()
    {
        // This overrides Throwable.getCause and returns only the field set by the Throwable
        // constructor.
        return cause;
    }
    /**
     * Retrieve the location supplied in the constructor
     * @return an string describing where the exception occurred in the file.
     */
    public String getNode()
    {
        return node;
    }

    /**
     * Get the set of errors generated during validation of the input stream
     * @return ParserError[] containing all errors, or null if this exception has been constructed with some other means.
     */
    public ParserError[] getErrors()
    {
        return errors;
    }

    /**
     * Supply the message for this exception
     * @return a string  describing the exception
     */
    public String getMessage()
    {
        // Null or empty errors fall back to the message given at construction.
        if (errors==null) return super.getMessage();

        int errorsLength = errors.length;

        if (errorsLength == 0) return super.getMessage();

        StringBuffer sb = new StringBuffer();
        // The heading is singular for one error and plural otherwise, for example "Probable
        // Causes:" for three errors.
        sb.append("Probable Cause")
            .append(errorsLength == 1 ? "" : "s")
            .append(":");
        for (int i=0;i<errorsLength;i++)
            sb.append("\n   ").append(errors[i].toString());

        return sb.toString();
    }
}
