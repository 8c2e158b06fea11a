/*
 * Turns text into Short values for a 16-bit signed integer type that reports a bit length of 16
 * and defaults to Short zero, sharing one lazily built singleton through getInstance. Parsing
 * tries Short.valueOf first when no format is in use, then the pooled NumberFormats, and accepts a
 * wider result only when it is whole and inside the short range. The 8-bit type extends it and
 * overrides these methods.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class Signed2ByteWordDataType extends Signed4ByteWordDataType {

    private static Signed2ByteWordDataType instance = null;

    public Signed2ByteWordDataType(){
    	this(false);
    }

    Signed2ByteWordDataType(boolean singleton){
    	super(singleton);
    }


    public static DataType getInstance() {
        if (instance == null) {
            instance = new Signed2ByteWordDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl){
       return new java.lang.Short((short)0);
    }

    /**
     * Get the Class of the objects represented by this DataType.<br>
     *
     * @return The Class of the object.
     */
    public Class getValidObjectClass() {
       return Short.class;
    }

    public int getBitLength() {
        return 16;
    }

    Object parseObjectOverride(String string, ParsePosition pp) {

        int count;
        NumberFormat numberFormat;
        Number number = null;

        if (!isFormatUsed()) {
            try {
                // Short.valueOf accepts only plain decimal text in -32768..32767; anything else,
                // such as "1,000", leaves number null for the formats to try.
                number = Short.valueOf(string);
                pp.setIndex(string.length());
            } catch (NumberFormatException nfe) {}
        }

        if (number == null) {
            count = getFormatsCount();

            for (int i = 0; (i < count) && (number == null); i++) {
                numberFormat = (NumberFormat)formatPool.takeFormat(i);
                // On failure NumberFormat.parse returns null and leaves the index of pp unchanged,
                // so the next format starts at the same position; on success the index moves past
                // the parsed text.
                number = numberFormat.parse(string, pp);
                formatPool.giveFormat(i, numberFormat);
            }
        }

        // values parsed into wider types must be checked manually for overflow
        if (number != null) {
            // A Double 100.0 passes both tests below and becomes Short 100, while a Long 70000
            // fails the first because its short value is 4464.
            if (number instanceof Short) {
                return (Object)number;
            } else if (number.longValue() == number.shortValue() && number.doubleValue() == number.longValue()) {
                return new java.lang.Short(number.shortValue());
            }
        }

        return null;
    }
}
