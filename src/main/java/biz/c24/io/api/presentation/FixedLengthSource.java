package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Source implementation for fixed length source files.
 *
 */
public class FixedLengthSource extends Source {

    private byte[] source;

    /**
     * Set the source to parse
     * @param source a byte array containing a fixed length record.
     */
    public void setSource(byte[] source){
        this.source = source;
    }

    /**
     * Method readObject.
     * @param object The ComplexDataObject to read in to
     */
    @Override
    public void readObject(ComplexDataObject object) throws IOException
    {
        throw new IOException("Not implemented yet");
    }

    /**
     * Method readObject.
     * @param element the element to read an object of
     * @return The newly read ComplexDataObject
     * @throws ParserException if a date field can't be parsed with its format pattern
     */
    @Override
    public ComplexDataObject readObject(Element element) throws IOException {
        // The declarations are read in order, and each field takes a fixed number of bytes from
        // index. A short source array makes the copy throw ArrayIndexOutOfBoundsException.
        ComplexDataObject transaction = (ComplexDataObject)element.createObject();
        int index = 0;

        ComplexDataType type = transaction.getType();
        int count = type.getElementDeclCount();
        for (int field = 0; field < count; field++){
            Element elementDecl = type.getElementDecl(field);

            // Virtual elements take up no bytes, so index is not advanced for them.
            if(elementDecl instanceof VirtualElement)
                continue;// Ignore virtual element

            DataType dataType = elementDecl.getType();
            String fieldName = elementDecl.getName();

            if(dataType instanceof GenericDateDataType){
                GenericDateDataType date = (GenericDateDataType) dataType;
                int size = date.getMaxSize();
                byte[] value = new byte[size];
                for(int i = 0; i < size; i++){
                    value[i] = source[index + i];
                }
                index += size;
                Date parsedDate = null;
                if(date.getFormatPattern() != null){
                    SimpleDateFormat format = new SimpleDateFormat(date.getFormatPattern());
                    if(date.getTimeZone() != null)
                        format.setTimeZone(date.getTimeZone());
                    try {
                        parsedDate = format.parse(new String(value));
                    } catch (ParseException e) {
                        throw new ParserException("Unable to parse date with pattern '" + date.getFormatPattern() +
                            "' from data '" + new String(value) + "'", element.getName());
                    }
                }else{
                    parsedDate = (Date) date.parseObject(new String(value), false); // try to parse it
                }
                transaction.addElement(fieldName, parsedDate);
            }else if(dataType instanceof DoubleDataType){
                DoubleDataType theDouble = (DoubleDataType) dataType;
                // A pad amount of -1 means none is set, so the width falls back to the maximum
                // total digits. For example, 7 total digits with no pad gives a 7-byte field.
                int size = theDouble.getPadAmount() == -1 ? theDouble.getMaxTotalDigits() : theDouble.getPadAmount();
                byte[] value = new byte[size];
                for(int i = 0; i < size; i++){
                    value[i] = source[index + i];
                }
                index += size;
                // The bytes are not trimmed here, unlike the integer case, so padding other than
                // what Double.parseDouble accepts makes it throw NumberFormatException.
                double parsedDouble = Double.parseDouble(new String(value));
                transaction.addElement(fieldName, parsedDouble);
            }else if(dataType instanceof IntegerDataType){
                IntegerDataType theInt = (IntegerDataType) dataType;
                int size = theInt.getPadAmount() == -1 ? theInt.getMaxTotalDigits() : theInt.getPadAmount();
                byte[] value = new byte[size];
                for(int i = 0; i < size; i++){
                    value[i] = source[index + i];
                }
                index += size;
                // Surrounding spaces are trimmed before the field's own type parses the text, so a
                // space-padded field such as " 42" parses as 42.
                Object parsedInt = theInt.parseObject(new String(value).trim());
                transaction.addElement(fieldName, parsedInt);
            }else if(dataType instanceof StringDataType){
                StringDataType string = (StringDataType) dataType;
                int size = string.getMaxLength();
                byte[] value = new byte[size];
                for(int i = 0; i < size; i++){
                    value[i] = source[index + i];
                }
                index += size;
                // TODO check format pattern
                String parsedString = new String(value);
                transaction.addElement(fieldName, parsedString);
            }else{
                // Unknown types do not advance index, so every later field is read from the wrong
                // offset.
                Logger log = transaction.getLog();
                if (log.isEnabledFor(Level.ERROR)){
                    log.error("Unknown field: " + fieldName + (dataType != null ? " of type " + dataType.getName() : "") +
                        " on ComplexDataObject " + transaction.getName());
                }
            }            
        }

        return transaction;
    }

    /**
     * No clones supported
     *
     * @return null
     */
    @Override
    public Object clone(){
      return null;
    }

    /**
     * Return true to indicate that the source can read new records
     */
    @Override
    public boolean ready(){
        return true;
    }    
}
