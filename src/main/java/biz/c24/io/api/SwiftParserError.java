package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.EventMessage;

/**
 * The class for an error that occurs when parsing a SWIFT message.
 */
public class SwiftParserError extends ParserError{

    /** field to hold the data parsed. */
	private String parsed;
	
	/** field to hold the data expected. */
	private String expected;
	
	/** field to hold the rule code associated with a validation error */
	private String tRuleCode;
	
    /** Constructor.
    @param result the result code, see ValidationResultEnum
    @param context the context in which the error occurred, e.g. the complex node currently being processed
    @param component the component where the error occurred
    @param message the error message
    @param fieldName the element name (or XPath)
    @param offset the byte offset within the input document, or -1 if unknown
    @param lineNumber the text line number within the input document, or -1 if unknown
    @param columnNumber the text column number within the input document, or -1 if unknown
    */
    public SwiftParserError(ValidationResultEnum result, ComplexDataObject context,  DataComponent component,
    String message, String fieldName, int offset, int lineNumber, int columnNumber) {
		// This constructor leaves parsed, expected and tRuleCode null.
		super(result,context,component,message,fieldName,offset,lineNumber,columnNumber);
	}
	
	
	/** Constructor.
	@param result the result code, see ValidationResultEnum
	@param context the context in which the error occurred, e.g. the complex node currently being processed
	@param component the component where the error occurred
	@param eventMessage the error message as an event message
	@param fieldNameBuffer the element name (or XPath) as a StringBuffer
	@param offset the byte offset within the input document, or -1 if unknown
	@param lineNumber the text line number within the input document, or -1 if unknown
	@param columnNumber the text column number within the input document, or -1 if unknown
	@param parsed - the data parsed
	*/
    public SwiftParserError(ValidationResultEnum result, ComplexDataObject context, DataComponent component,
    EventMessage eventMessage, StringBuffer fieldNameBuffer, int offset, int lineNumber, int columnNumber, String parsed) {
        super(result, context, component, eventMessage, fieldNameBuffer, offset, lineNumber, columnNumber);
        this.parsed = parsed;
    }
    
    /** Constructor.
	@param result the result code, see ValidationResultEnum
	@param context the context in which the error occurred, e.g. the complex node currently being processed
	@param component the component where the error occurred
	@param eventMessage the error message as an event message
	@param fieldNameBuffer the element name (or XPath) as a StringBuffer
	@param offset the byte offset within the input document, or -1 if unknown
	@param lineNumber the text line number within the input document, or -1 if unknown
	@param columnNumber the text column number within the input document, or -1 if unknown
	@param parsed - the data parsed
	@param expected - the data expected
	*/
    public SwiftParserError(ValidationResultEnum result, ComplexDataObject context, DataComponent component,
    EventMessage eventMessage, StringBuffer fieldNameBuffer, int offset, int lineNumber, int columnNumber, String parsed, String expected) {
        // The call chains through the constructor that takes parsed, so only expected is set here.
        this(result, context, component, eventMessage, fieldNameBuffer, offset, lineNumber, columnNumber, parsed);
        this.expected = expected;
    }

	/** Constructor.
	@param result the result code, see ValidationResultEnum
	@param context the context in which the error occurred, e.g. the complex node currently being processed
	@param component the component where the error occurred
    @param exception the error exception, from which the error message is extracted
    @param fieldNameBuffer the element name (or XPath) as a StringBuffer
	@param offset the byte offset within the input document, or -1 if unknown
	@param lineNumber the text line number within the input document, or -1 if unknown
	@param columnNumber the text column number within the input document, or -1 if unknown
	*/
    public SwiftParserError(ValidationResultEnum result, ComplexDataObject context, DataComponent component,
    Exception exception, StringBuffer fieldNameBuffer, int offset, int lineNumber, int columnNumber) {
        super(result,context,component,exception,fieldNameBuffer,offset,lineNumber,columnNumber);
    }
    
    
    /** @return the tagged rule code in which the error occurred */
	public String getTRuleCode() {
		return tRuleCode;
	}

	/** Sets the T Rule code for this error
	 * @param rule - Tagged validation rule
	 */
	public void setTRuleCode(String rule){
		tRuleCode = rule;
	}
	
	/** Get a string representation.
	@return a string representation
	*/
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The rule code prefix appears only when Utils.isEmpty reports it as non-empty.
		if(!Utils.isEmpty(tRuleCode)){
			sb.append(tRuleCode).append(": ");
		}
		sb.append(result.toString())
		.append(". "); 
		
		String msg = getMessage();

		sb.append(getResult().toString())
		.append(" while parsing ")
		.append(getFieldName().toString())
		.append(" ");

		// Unlike the parent class, line, column and offset are always printed, including -1
		// values.
		sb.append("at line ")
		.append(lineNumber)
		.append(" column ")
		.append(getColumnNumber())
		.append(" (offset ")
		.append(getOffset())
		.append(" from the start of the message)")
		.append(". ");
		sb.append("While parsing ");
		// Without parsed data, the text falls back to context.toString(). That throws when context
		// is null as well. Parsed data is wrapped in single quotes.
		String parsingData = parsed == null ? context.toString() : "'"+parsed+"'"; 
		
		int index;
		// Only the text before the first break character is kept, and a closing quote is appended.
		// For "'AB\nCD'" the output is "While parsing 'AB'. ".
		if ((index = getNewLine(parsingData)) != -1) {		
            sb.append(parsingData.substring(0, index)).append("'. ");
        } else {
        	sb.append(parsingData).append(" ");
        }
		
		// An expected value replaces the error message in the output rather than adding to it.
		if(expected!=null){
			sb.append("and expecting ").append(expected);
		}
		else{
			sb.append(msg);
		}
		
		return sb.toString();
	}

    
    /**
     * This returns the index of the first backslash. Failing that, it returns the first carriage
     * return, then the first line feed, or -1. The backslash is searched first even if a line
     * break appears earlier.
     */
    public int getNewLine(String data) {
        int index = 0;

        // "\\" is a single backslash character, not an escaped newline sequence.
        if ((index = data.indexOf("\\")) == -1) {
            if ((index = data.indexOf("\r")) == -1) {
                index = data.indexOf("\n");
            }
        }

        return index;
    }
}
