/*
 * Turns text into Integer values for a 32-bit signed integer type that reports a bit length of 32
 * and defaults to Integer zero; getInstance shares one lazily built singleton. Parsing tries
 * Integer.valueOf when no format is in use, then each pooled NumberFormat until one yields a
 * number. A result of another type is kept only if it is a whole number within the int range, and
 * the 16-bit type extends this class.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class Signed4ByteWordDataType extends Signed8ByteWordDataType {

        private static Signed4ByteWordDataType instance = null;

        public Signed4ByteWordDataType(){
            this(false);
        }

        Signed4ByteWordDataType(boolean singleton){
            super(singleton);
        }


    public static DataType getInstance() {
        if (instance == null) {
            instance = new Signed4ByteWordDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl){
       return new java.lang.Integer(0);
    }

    /**
     * Get the Class of the objects represented by this DataType.<br>
     *
     * @return The Class of the object.
     */
    public Class getValidObjectClass() {
          return Integer.class;
    }

    public int getBitLength() {
        return 32;
    }

    Object parseObjectOverride(String string, ParsePosition pp) {

        int count;
        NumberFormat numberFormat;
        Number number = null;

        if (!isFormatUsed()) {
            try {
                // Integer.valueOf throws for text outside -2147483648..2147483647 or with grouping
                // characters, leaving number null.
                number = Integer.valueOf(string);
                pp.setIndex(string.length());
            } catch (NumberFormatException nfe) {}
        }

        if (number == null) {
            count = getFormatsCount();

            for (int i = 0; (i < count) && (number == null); i++) {
                numberFormat = (NumberFormat)formatPool.takeFormat(i);
                // The borrowed format goes back to the same pool index before the next attempt,
                // whether or not it parsed anything.
                number = numberFormat.parse(string, pp);
                formatPool.giveFormat(i, numberFormat);
            }
        }

        // values parsed into wider types must be checked manually for overflow
        if (number != null) {
            // A Long 3000000000 fails the first test below because its int value is -1294967296; a
            // Double 2.0E9 passes both and becomes Integer 2000000000.
            if (number instanceof Integer) {
                return (Object)number;
            } else if (number.longValue() == number.intValue()
                    && number.doubleValue() == number.intValue()) {
                return new java.lang.Integer(number.intValue());
            }
        }

        return null;
    }

}
