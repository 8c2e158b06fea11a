package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The DataType for representing C24 primitive xs:unsignedShort
 *
 */
public class UnsignedShortDataType extends UnsignedIntDataType {
    /**
     * Created on the first getInstance() call and returned by every later call.
     */
    private static UnsignedShortDataType instance;

    /**
     * Default constructor
     */
    public UnsignedShortDataType() {
        this(false);
    }

    /**
     * Internal constructor to handle singleton instances
     */
    UnsignedShortDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Get an instance of UnsignedShortDataType
     *
     */
    public static DataType getInstance() {
        if(instance == null) {
            instance = new UnsignedShortDataType(true);
        }
        return instance;
    }

    /**
     * Returns an Object of the appropriate type for the DataType
     *
     */
    Object createObject(DataComponent definingDataComponentDecl) {
        // Zero is the default value, and it lies within the unsigned short range of 0 to 65535.
        return new Integer(0);
    }

    /**
     * Returns the class of object that can be passed into setObject()
     *
     */
    public Class getValidObjectClass() {
        return Integer.class;
    }

    /**
     * Checks that the string has the contents of an unsigned short unless instructed by
     * the Reader to treat it otherwise
     *
     * @param s the string to parse
     * @param pp the position in the string to start parsing
     */
    Object parseObjectOverride(String s, ParsePosition pp) {
        Number val = null;
        // If Integer.decode also fails, its NumberFormatException is thrown from here. This branch
        // therefore never leaves val null.
        if(!isFormatUsed()) {
            //No formatting - message is parsed in the default way
            try {
                //Parse as a decimal integer; any extra characters cause an exception
                val = Integer.valueOf(s);
                //If we haven't had an exception set the position in the string to the end of the string
                pp.setIndex(s.length());
            } catch(NumberFormatException nfe) {
                //Try using decode - this allows us to deal with octal and hex notations
                val = Integer.decode(s);
                //If we haven't had an exception set the position in the string to the end of the string
                pp.setIndex(s.length());
            }
        }

        // Only reached with val null when formats are in use. Each format is tried in turn, and
        // the loop stops at the first one that parses.
        if(val == null) {
            int count = getFormatsCount();
            for(int i = 0; i < count && val == null; i++) {
                // Each format is borrowed from the pool and handed back after use. All attempts
                // share pp; a failed parse leaves its index unchanged.
                final NumberFormat nf = (NumberFormat) formatPool.takeFormat(i);
                val = nf.parse(s, pp);
                formatPool.giveFormat(i, nf);
            }
        }

        if(val == null) {
            return null;
        }

        //Check that it is within valid unsigned range
        if(0 > val.intValue() || val.intValue() >= 65536) {
            return null;
        }

        // Non-Integer results are accepted only if they fit in an int. A Long of 4294967296 has
        // intValue 0 and passes the range test, but its longValue differs, so null is returned.
        if(val instanceof Integer) {
            return val;
        } else if(val.longValue() == val.intValue()) {
            return new Integer(val.intValue());
        } else {
            return null;
        }
    }
}
