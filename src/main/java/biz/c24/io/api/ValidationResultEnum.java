package biz.c24.io.api;

import java.io.Serializable;

/** Represents an enumeration of possible validation failure modes.
 * <p>Validation failure conditions are commonly encountered within converters, parsers
 * and writers and so all these transforms can use members of this class to signal
 * exactly what problem has arisen. Certain failure modes may also be reached during 
 * validation. 
 */

public class ValidationResultEnum implements Serializable
{
    /** The specified node in the System matches the specified element or is well formed data for the node */
    public static final ValidationResultEnum VALID =                     //Code = 0;
    new ValidationResultEnum("Valid", 0);
    
    /** Used for streams that have multiple document and the pull mode parser may
    * have valid results for some documents and invalid for others. */
    public static final ValidationResultEnum WELL_FORMED =               //Code = 0;
    new ValidationResultEnum("Well Formed", 0);
    
    /** An unspecified failure occurred */
    public static final ValidationResultEnum FAILED =                    //Code = 2;
    new ValidationResultEnum("Failed", 2);
    
    /** The matching start sequence was not detected in the given node */
    public static final ValidationResultEnum FAILED_INITIATOR_NOT_FOUND =  //Code = 3;
    new ValidationResultEnum("Initiator(s) not found", 3);
    
    /** The matching terminator sequence was not detected in the given node */
    public static final ValidationResultEnum FAILED_TERMINATOR_NOT_FOUND = //Code = 4;
    new ValidationResultEnum("Terminator(s) not found", 4);
    
    /** The matching delimiter sequence was not detected in the given node */
    public static final ValidationResultEnum FAILED_DELIMITER_NOT_FOUND = //Code = 5;
    new ValidationResultEnum("Delimiter(s) not found", 5);
    
    /** The given node did not contain the minimum required number of instances of the specified syntax objects*/
    public static final ValidationResultEnum FAILED_CARDINALITY_TEST =    //Code = 6;
    new ValidationResultEnum("Minimum required instances of object not found", 6);
   
    /** No choice element was found for a choice node */
    public static final ValidationResultEnum FAILED_CHOICE_ELEMENT_NOT_FOUND = //Code = 7;
    new ValidationResultEnum("Choice element not found", 7);
    
    /** The data found in the input source did not match any available enumeration aliases */
    public static final ValidationResultEnum FAILED_ENUMERATION_MISMATCH =      //Code = 8;
    new ValidationResultEnum("Enumeration not matched",8);
    
    /** No element matching the node's start sequence could be found */
    public static final ValidationResultEnum FAILED_SYNTAX_NOT_FOUND =          //Code = 9;
    new ValidationResultEnum("Syntax object not found", 9);
    
    /** There was not enough data in the input source for the specified node */
    public static final ValidationResultEnum FAILED_NOT_ENOUGH_DATA =           //Code = 10
    new ValidationResultEnum("Not enough data", 10);
    
    /** There was a format error of some sort (e.g. An element was found which did not
     * specify whether it should be mapped into the document object model. This usually
     * indicates an error in the grammar.) */
    public static final ValidationResultEnum FAILED_FORMAT_ERROR =              //Code = 11;
    new ValidationResultEnum("Format error", 11);
    
    /** An unexpected runtime exception occurred */
    public static final ValidationResultEnum FAILED_RUNTIME_EXCEPTION =         //Code = 12;
    new ValidationResultEnum("Runtime exception thrown", 12);
    
    /** The source input stream still contains data after a node has finished parsing without error */
    public static final ValidationResultEnum FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT = //Code=13;
    new ValidationResultEnum("Found unexpected input data after fully parsed component", 13);

    /** A set node is missing one or more mandatory elements */
    public static final ValidationResultEnum FAILED_SET_MISSING_MANDATORY_ELEMENTS = //Code=14;
    new ValidationResultEnum("Set node found to be missing one or more mandatory elements", 14);
    
    /** Failure occurred whilst executing a user defined validation rule */
    public static final ValidationResultEnum FAILED_RULE_ERROR = //Code=15;
    new ValidationResultEnum("User defined validation rule error", 15);
    
    /** Element value did not match the user defined validation pattern */
    public static final ValidationResultEnum FAILED_PATTERN_MISMATCH = //Code=16;
    new ValidationResultEnum("Pattern Mismatch Error", 16);
    
    /** Element value is not the required length */
    public static final ValidationResultEnum FAILED_INVALID_LENGTH = //Code=17;
    new ValidationResultEnum("Value is longer or shorter than required", 17);
    
    /**
     * The label is what toString returns and what ParserError prints.
     */
    public static final ValidationResultEnum FAILED_CHOICE_SUBFIELD_COUNT = //Code=18;
    new ValidationResultEnum("Branch of a choice node was not found", 18);
    
    /** XPath expression was not valid */
    public static final ValidationResultEnum FAILED_INVALID_XPATH = //Code=19;
    new ValidationResultEnum("Invalid xpath", 19);
    
    /** The range specified by two XPath expressions were invalid */
    public static final ValidationResultEnum FAILED_INVALID_RANGE = //Code=20;
    new ValidationResultEnum("Invalid range specified", 20);
    
    /**
     * Namespaces map was invalid, ensure that your map is of the form URI=prefix or URI=
     */
    public static final ValidationResultEnum FAILED_INVALID_NAMESPACES = //Code=21;
    new ValidationResultEnum("Invalid namespaces", 21);
    
    /** Failed to match the value for an element and a fixed value defined on its component */
    public static final ValidationResultEnum FAILED_FIXED_VALUE_MISMATCH = //Code=22;
    new ValidationResultEnum("Fixed value not matched", 22);
    
    /** The XQuery origin or destination was invalid */
    public static final ValidationResultEnum FAILED_INVALID_XQUERY = //Code=23;
    new ValidationResultEnum("Invalid xquery", 23);

    /** 
     *  The required SWIFT block staring with {1: or {2: was not 
     *   found. This is required as the initial block identifiers are 
     *   used to initiate the parsing process. 
     */ 
    public static final ValidationResultEnum SWIFT_BLOCK_NOT_FOUND =       //Code = 24; 
    new ValidationResultEnum("SWIFT message block not found", 24); 

    /** 
     *  A tag that is not defined in the grammar was found in the   
     * message. 
     */ 
    public static final ValidationResultEnum SWIFT_INVALID_TAG_FOUND =     //Code = 25; 
    new ValidationResultEnum("Invalid SWIFT field Tag found", 25); 

    /** 
     *  When parsing a string representation of a SWIFT element, the  
     * error was found in the format of the string. For example the 
     * value for the suffix or the character encoding. 
     */ 
    public static final ValidationResultEnum SWIFT_FIELD_FORMAT_ERROR =    //Code = 26; 
    new ValidationResultEnum("Invalid SWIFT field found", 26); 

    /** The source input stream still contains data after a node has finished parsing without error */
    public static final ValidationResultEnum SWIFT_UNRECOGNISED_DATA_AT_END_OF_INPUT = //Code = 27;
    new ValidationResultEnum("Found unexpected input data after fully parsed message", 27);
    
    /** The message is missing one or more mandatory fields */
    public static final ValidationResultEnum SWIFT_MISSING_MANDATORY_ELEMENTS = //Code = 28;
    new ValidationResultEnum("Missing one or more mandatory fields", 28);
    
    /**
     * No transformation was found for a validation rule.
     */
    public static final ValidationResultEnum FAILED_MISSING_TRANSFORM = //Code=29;
    new ValidationResultEnum("No transformation as validation rule found.", 29);
    
    /**
     * Failure resulting from an invalid target being defined - invalid XPath, XQuery syntax, or other.
     */
    public static final ValidationResultEnum FAILED_INVALID_TRANSFORM = //Code=29;
    new ValidationResultEnum("An invalid transformation was defined.", 29);
    
     /** The cardinality is greater than the maximum allowed */
    public static final ValidationResultEnum FAILED_CARDINALITY_EXCEEDED = //Code=25;
        new ValidationResultEnum("T13 - This field tag is not expected at this location.", 25);
        
    //Internal description for result
    private final String name;
    
    //Standard result code
    private final int code;

    /** Constructs as Enumeration with the supplied name and code */
    private ValidationResultEnum(String name, int code)
    {
        // The constructor is private, so the constants below are the only instances. Identity
        // comparison is valid within one class loader.
        this.name = name;
        this.code = code;
    }
    
    /** Get the label */
    public String toString()
    {
        return name;
    }
    
    /** Get the code */
    public int getCode()
    {
        return code;
    }
	//Emulate a structure similar to Java1.5 enums
    private static int nextOrdinal = 0;
    /**
     * Each constant takes its ordinal from its declaration position, 0 to 31, because static
     * fields initialise in textual order. The counter line above runs only after all constants
     * exist.
     */
    private final int ordinal = nextOrdinal++;
    /**
     * This array must list the constants in exactly their declaration order. readResolve indexes
     * it by ordinal, and any mismatch would resolve a deserialised value to the wrong constant.
     */
    private static final ValidationResultEnum[] INSTANCES = {
        VALID, WELL_FORMED, FAILED, FAILED_INITIATOR_NOT_FOUND,
        FAILED_TERMINATOR_NOT_FOUND, FAILED_DELIMITER_NOT_FOUND,
        FAILED_CARDINALITY_TEST, FAILED_CHOICE_ELEMENT_NOT_FOUND,
        FAILED_ENUMERATION_MISMATCH, FAILED_SYNTAX_NOT_FOUND,
        FAILED_NOT_ENOUGH_DATA, FAILED_FORMAT_ERROR,
        FAILED_RUNTIME_EXCEPTION, FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT,
        FAILED_SET_MISSING_MANDATORY_ELEMENTS, FAILED_RULE_ERROR,
        FAILED_PATTERN_MISMATCH, FAILED_INVALID_LENGTH,
        FAILED_CHOICE_SUBFIELD_COUNT, FAILED_INVALID_XPATH, 
        FAILED_INVALID_RANGE, FAILED_INVALID_NAMESPACES,
        FAILED_FIXED_VALUE_MISMATCH, FAILED_INVALID_XQUERY,
        SWIFT_BLOCK_NOT_FOUND, SWIFT_INVALID_TAG_FOUND,
        SWIFT_FIELD_FORMAT_ERROR, SWIFT_UNRECOGNISED_DATA_AT_END_OF_INPUT,
        SWIFT_MISSING_MANDATORY_ELEMENTS, FAILED_MISSING_TRANSFORM,
        FAILED_INVALID_TRANSFORM, FAILED_CARDINALITY_EXCEEDED
    };
    
    /**
     * Deserialisation would otherwise create a new object. Mapping it back to the canonical
     * constant keeps == comparisons working across serialisation.
     */
    private Object readResolve()
    {
        // An ordinal outside the array throws ArrayIndexOutOfBoundsException. Adding a constant
        // therefore requires appending it to INSTANCES in the same position.
        return INSTANCES[ordinal];
    }

}
