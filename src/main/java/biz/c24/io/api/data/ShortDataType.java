/*
 * Turns text into Short values for a 16-bit integer type, with a lazily built singleton from
 * getInstance and Short zero as the default object. Parsing tries plain Short.valueOf when no
 * format is in use, then each pooled NumberFormat, and narrows the result to a Short only if it
 * fits.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class ShortDataType extends IntDataType {

    private static ShortDataType instance = null;

    public ShortDataType(){
    	this(false);
    }

    ShortDataType(boolean singleton){
    	super(singleton);
    }

    public static DataType getInstance() {
        if (instance == null) {
            instance = new ShortDataType(true);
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

   Object parseObjectOverride(String string, ParsePosition pp) {

       int count;
       NumberFormat numberFormat;
       Number number = null;

       if (!isFormatUsed()) {
           try {
               number = Short.valueOf(string);
               // Marks the whole string as consumed in the parse position.
               pp.setIndex(string.length());
           } catch (NumberFormatException nfe) {}
       }

       if (number == null) {
           count = getFormatsCount();

           for (int i = 0; (i < count) && (number == null); i++) {
               // Each format is borrowed from the pool and handed back at the same index right
               // after use; the loop stops at the first format that yields a number.
               numberFormat = (NumberFormat)formatPool.takeFormat(i);
               number = numberFormat.parse(string, pp);
               formatPool.giveFormat(i, numberFormat);
           }
       }

       // values parsed into wider types must be checked manually for overflow
       if (number != null) {
           // NumberFormat.parse yields a Long or Double, so 40000 reaches the range check, where
           // its long value 40000 differs from its short value -25536, and null is returned.
           if (number instanceof Short) {
               return (Object)number;
           } else if (number.longValue() == number.shortValue()) {
               return new java.lang.Short(number.shortValue());
           }
       }

       return null;
   }

}
