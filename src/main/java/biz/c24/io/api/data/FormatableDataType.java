/*
 * Supplies the slot count and each slot's new Format for FormatPool.
 */
package biz.c24.io.api.data;

import java.text.Format;

public interface FormatableDataType {

     public int getFormatsCount();
     public Format createFormat( int idx );

}
