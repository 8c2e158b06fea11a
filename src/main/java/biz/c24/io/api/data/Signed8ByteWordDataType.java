/*
 * Turns text into Long values for a 64-bit signed integer type that reports a bit length of 64 and
 * defaults to Long zero; getInstance shares one lazily built singleton. Parsing tries Long.valueOf
 * when no format is in use, then each pooled NumberFormat in turn. A non-Long result is converted
 * through its string form, so only text that reads as a plain long survives, and the 32-bit type
 * extends this class.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class Signed8ByteWordDataType extends IntegerDataType {

        private static Signed8ByteWordDataType instance = null;

        public Signed8ByteWordDataType(){
            this(false);
        }

        Signed8ByteWordDataType(boolean singleton){
            super(singleton);
        }

    
    public static DataType getInstance() {
        if (instance == null) {
            instance = new Signed8ByteWordDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl){
       return new java.lang.Long(0);
    }

        
    /**
     * Get the Class of the objects represented by this DataType.<br>
     *
     * @return The Class of the object.
     */
    public Class getValidObjectClass() {
         return Long.class;
    }

    public int getBitLength() {
        return 64;
    }
    
    Object parseObjectOverride(String string, ParsePosition pp) {

        int count;
        NumberFormat numberFormat;
        Number number = null;
        
        if (!isFormatUsed()) {
            try {
                // Long.valueOf throws for text beyond the long range or with grouping characters,
                // leaving number null.
                number = Long.valueOf(string);
                pp.setIndex(string.length());
            } catch (NumberFormatException nfe) {}

        }
        
        if (number == null) {
            count = getFormatsCount();
            
            for (int i = 0; (i < count) && (number == null); i++) {
                // Each format is taken from the pool and returned right after its parse attempt;
                // the loop ends at the first non-null number.
                numberFormat = (NumberFormat)formatPool.takeFormat(i);
                number = numberFormat.parse(string, pp);
                formatPool.giveFormat(i, numberFormat);
            }
        }
        
        // values parsed into other types must be checked manually for overflow
        if (number != null) {
            if (number instanceof Long) {
                return (Object)number;
            }
            try {
                // A Double such as 2.5 or 1.0E20 prints with a decimal point or exponent, which
                // the Long String constructor rejects, so the catch below returns null.
                return new java.lang.Long(number.toString());
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        
        return null;
    }
}
