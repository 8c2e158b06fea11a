/*
 * Turns text into Byte values for an 8-bit signed integer type that reports a bit length of 8 and
 * defaults to Byte zero; getInstance shares one lazily built singleton. It follows the same
 * two-stage parse as its 16-bit parent, with Byte.valueOf as the fast path and pooled
 * NumberFormats as the fallback, and keeps a result only if it is a whole number within -128..127.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class Signed1ByteWordDataType extends Signed2ByteWordDataType {

    private static Signed1ByteWordDataType instance = null;

    public Signed1ByteWordDataType(){
    	this(false);
    }

    Signed1ByteWordDataType(boolean singleton){
    	super(singleton);
    }


    public static DataType getInstance() {
        if (instance == null) {
            instance = new Signed1ByteWordDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl){
       // The default value is a Byte, the class getValidObjectClass reports.
       return new java.lang.Byte((byte)0);
    }

    /**
     * Get the Class of the objects represented by this DataType.<br>
     *
     * @return The Class of the object.
     */
   public Class getValidObjectClass() {
       return Byte.class;
   }

   public int getBitLength() {
       return 8;
   }

   Object parseObjectOverride(String string, ParsePosition pp) {

       int count;
       NumberFormat numberFormat;
       Number number = null;

       if (!isFormatUsed()) {
           try {
               // Byte.valueOf rejects anything outside -128..127, so "200" leaves number null and
               // control passes to the formats, or to a null result if there are none.
               number = Byte.valueOf(string);
               pp.setIndex(string.length());
           } catch (NumberFormatException nfe) {}
       }

       if (number == null) {
           count = getFormatsCount();

           for (int i = 0; (i < count) && (number == null); i++) {
               numberFormat = (NumberFormat)formatPool.takeFormat(i);
               number = numberFormat.parse(string, pp);
               formatPool.giveFormat(i, numberFormat);
           }
       }

       // values parsed into wider types must be checked manually for overflow
       if (number != null) {
           // A Long 200 fails the first test because its byte value is -56; a Double 1.5 passes
           // the first, since both long and byte values are 1, but fails the second because 1.5
           // differs from 1, so both give null.
           if (number instanceof Byte) {
               return (Object)number;
           } else if (number.longValue() == number.byteValue() && number.doubleValue() == number.longValue()) {
               return new java.lang.Byte(number.byteValue());
           }
       }

       return null;
   }

}
