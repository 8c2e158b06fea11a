package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.EventMessage;

import java.io.Serializable;

/**
 *  The class for an error that occurs when parsing a non-SWIFT message.
 *  <p>A ParserError may be generated during validation of a message, or as a
 *  result of a failure during a parse execution.
 *  <p>A ParserError may hold details of a scheme-specific error that occurred whilst
 *  executing with that scheme.
 */
public class ParserError implements Serializable {
	/** The validation result that the error represents, e.g. ValidationResultEnum.FAILED_NOT_ENOUGH_DATA */
    protected final ValidationResultEnum result;

    /** The complex element being processed, e.g. the root element when you're parsing a file
    to generate a SynME object. */
    protected final ComplexDataObject context;

    /** The component where the error occurred. */
    protected final DataComponent component;

    /** The error message, null if eventMessage is specified */
    protected String message;
    
    /** The error event message, null if message is specified */
    protected final EventMessage eventMessage;

    /** The error exception, null if message or eventMessage specified */
    protected final Exception exception;

    /** The name of the field that was being processed, e.g. "message". */
    protected String fieldName;

    /** Hold the field name as a StringBuffer for speed */
    protected final StringBuffer fieldNameBuffer;

    /** If the failing component has a cardinality greater than 1,
    the index of the failing element, first = 0, -1 = not relevant. */
    protected final int componentIndex;

    /** The approximate offset into the input where the failure occurred.
    May be -1 if this information is not known. */
    protected final int offset;

    /** The approximate line number into the input where the failure occurred.
    May be -1 if this information is not known. */
    protected final int lineNumber;

    /** The approximate column number into the input where the failure occurred.
    May be -1 if this information is not known. */
    protected final int columnNumber;

    /** Constructor.
    @param result the result code, see ValidationResultEnum
    @param context the context in which the error occurred, e.g. the complex node currently being processed
    @param component the context in which the error occurred, e.g. the element currently being processed
    @param message the error message
    @param fieldName the element name (or XPath)
    @param offset the byte offset within the input document, or -1 if unknown
    @param lineNumber the text line number within the input document, or -1 if unknown
    @param columnNumber the text column number within the input document, or -1 if unknown
    */
    public ParserError(ValidationResultEnum result, ComplexDataObject context, DataComponent component,
    String message, String fieldName, int offset, int lineNumber, int columnNumber) {
        // Each constructor fills exactly one message source (message, eventMessage or exception)
        // and leaves the other two null. getMessage relies on that to pick which one to render.
        this.result = result;
        this.context = context;
        this.component = component;
        this.message = message;
        this.eventMessage = null;
        this.exception = null;
        this.fieldName = fieldName;
        // The field name is kept as a String here, so getFieldName never needs to read a buffer
        // for errors built this way.
        this.fieldNameBuffer = null;

        // Any component with a cardinality greater than 1 can have multiple instances
        // in the incoming stream. Therefore if a component fails for any reason,
        // record the index (count) of the failing element.
        if (null == context || null == component || 1 == component.getMaxCardinality()) {
            this.componentIndex = -1;
        } else {
            // This is read once, at construction. Elements added to the context afterwards do not
            // change the recorded index.
            this.componentIndex = context.getElementCount(component.getName());
        }

        this.offset = offset;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

	/** Constructor.
	@param result the result code, see ValidationResultEnum
	@param context the context in which the error occurred, e.g. the complex node currently being processed
	@param component the context in which the error occurred, e.g. the element currently being processed
	@param eventMessage the error message as an event message
	@param fieldNameBuffer the element name (or XPath) as a StringBuffer
	@param offset the byte offset within the input document, or -1 if unknown
	@param lineNumber the text line number within the input document, or -1 if unknown
	@param columnNumber the text column number within the input document, or -1 if unknown
	*/
    public ParserError(ValidationResultEnum result, ComplexDataObject context, DataComponent component,
    EventMessage eventMessage, StringBuffer fieldNameBuffer, int offset, int lineNumber, int columnNumber) {
        this.result = result;
        this.context = context;
        this.component = component;
        this.message = null;
        // Keeping the EventMessage unrendered defers its toString until getMessage is first
        // called.
        this.eventMessage = eventMessage;
        this.exception = null;
        this.fieldName = null;
        // Only a reference to the buffer is stored. getFieldName renders it on first use, so
        // changes made to the buffer before that call show up in the name.
        this.fieldNameBuffer = fieldNameBuffer;

        // Any component with a cardinality greater than 1 can have multiple instances
        // in the incoming stream. Therefore if a component fails for any reason,
        // record the index (count) of the failing element.
        if (null == context || null == component || 1 == component.getMaxCardinality()) {
            this.componentIndex = -1;
        } else {
            this.componentIndex = context.getElementCount(component.getName());
        }

        this.offset = offset;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

	/** Constructor.
	@param result the result code, see ValidationResultEnum
	@param context the context in which the error occurred, e.g. the complex node currently being processed
	@param component the context in which the error occurred, e.g. the element currently being processed
    @param exception the error exception, from which the error message is extracted
    @param fieldNameBuffer the element name (or XPath) as a StringBuffer
	@param offset the byte offset within the input document, or -1 if unknown
	@param lineNumber the text line number within the input document, or -1 if unknown
	@param columnNumber the text column number within the input document, or -1 if unknown
	*/
    public ParserError(ValidationResultEnum result, ComplexDataObject context, DataComponent component,
    Exception exception, StringBuffer fieldNameBuffer, int offset, int lineNumber, int columnNumber) {
        this.result = result;
        this.context = context;
        this.component = component;
        this.message = null;
        this.eventMessage = null;
        // The exception's text is not read here. getMessage reads it later, and the result may be
        // null if the exception has no message.
        this.exception = exception;
        this.fieldName = null;
        this.fieldNameBuffer = fieldNameBuffer;

        // Any component with a cardinality greater than 1 can have multiple instances
        // in the incoming stream. Therefore if a component fails for any reason,
        // record the index (count) of the failing element.
        if (null == context || null == component || 1 == component.getMaxCardinality()) {
            this.componentIndex = -1;
        } else {
            this.componentIndex = context.getElementCount(component.getName());
        }

        this.offset = offset;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

	/** Get the result code.
	@return the result code, see ValidationResultEnum
	*/
	public ValidationResultEnum getResult() {
		return result;
	}

	/** Get the context in which the error occurred.
	For, example, the complex node currently being processed.
	@return context the context in which the error occurred
	*/
	public ComplexDataObject getContext() {
		return context;
	}

	/** Get the component where the error occurred.
	@return the component where the error occurred
	*/
    public DataComponent getComponent() {
        return component;
    }

	/** Get the error message.
	@return the error message
	*/
	public String getMessage() {
		// The rendered text is cached in message, which is why that field is not final. Priority
		// is eventMessage, then exception, then an empty string. The result can still be null when
		// the exception carries no message.
		if (message == null) {
			if (eventMessage != null) {
				message = eventMessage.toString();
			}
			else if (exception != null) {
				message = exception.getMessage();
			}
			else {
				// An empty string, rather than null, marks that no message source was given.
				// toString treats an empty message the same as null.
				message = "";
			}
		}
		return message;
	}

	/** Get the name of the field that was being processed, e.g. "/NODE/ELEMENT".
	@return the field name or XPath
	*/
	public String getFieldName() {
		// The buffer is rendered once and cached. The result stays null only when neither a name
		// nor a buffer was supplied.
		if (fieldName == null && fieldNameBuffer != null) {
			fieldName = fieldNameBuffer.toString();
		}
		return fieldName;
	}

	/** Get the approximate offset into the input where the failure occurred,
	May be -1 if this information is not known.
	@return the approximate offset into the input where the failure occurred
	or -1 if not known
	*/
	public int getOffset() {
		return offset;
	}

	/** Get the approximate line number into the input where the failure occurred.
	If applicable, this is the XML line number.
	May be -1 if this information is not known.
	@return the approximate line number into the input where the failure occurred
	or -1 if not known
	*/
	public int getLineNumber() {
		return lineNumber;
	}

	/** Get the approximate column number into the input where the failure occurred.
	If applicable, this is the XML column number.
	May be -1 if this information is not known.
	@return the approximate column number into the input where the failure occurred
	or -1 if not known
	*/
	public int getColumnNumber() {
		return columnNumber;
	}

	/** Get a string representation.
	@return a string representation
	*/
    public String toString() {
		StringBuffer sb = new StringBuffer();

        // result is dereferenced without a check, so a null result makes toString throw.
        sb.append(result.toString());

        String msg = getMessage();
    	// The first character is lowercased to fit the message into the sentence, so "Bad value"
    	// becomes " (bad value)".
    	if (msg != null && !msg.equals("")) {
    		sb.append(" (")
    		.append(Character.toLowerCase(msg.charAt(0)))
    		.append(msg.substring(1))
    		.append(')');
    	}

        sb.append(" at");

        // An offset of 0 is printed, since only negative values mean unknown.
        if (0 <= offset) {
        	sb.append(" offset ")
        	.append(offset);
		}

		// Line numbers start at 1, so 0 or -1 suppress the line part. The column is printed with
		// the line even when the column is -1.
		if (0 < lineNumber) {
			sb.append(", line ")
			.append(lineNumber)
			.append(", column ")
			.append(columnNumber);
		}

        // A null field name prints as "null".
        String fieldname = getFieldName();

        sb.append(" whilst attempting to parse ")
        .append(fieldname);

        // A non-negative index is appended as an array-style suffix, for example "message[2]".
        if (0 <= componentIndex) {
            sb.append('[')
            .append(componentIndex)
            .append(']');
        }

        return sb.toString();
    }
}
