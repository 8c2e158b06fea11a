/*
 * Simple type describing a binary content model through a bit map, a ComplexBinaryFieldInfo and a
 * byte alignment. setInfo builds a fresh info object, discarding masks added earlier, so setInfo
 * must come before addMask. formatObject combines an array of byte arrays into one number and
 * formats it through Utils.toHex.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.binary.ComplexBinaryFieldInfo;

import java.math.BigInteger;

/**
 * Binary content model data type.
 *
 */
public class BinaryContentModelDataType extends SimpleDataType
{
  private BitMap bitMap;
  private ComplexBinaryFieldInfo info;
  private ByteAlignmentEnum byteAlignmentEnum;

  public BinaryContentModelDataType()
  {
    this( false );
  }

  BinaryContentModelDataType( boolean singleton)
  {
    super( singleton );
  }

  public BitMap getBitMap()
  {
    return bitMap;
  }

  public void setBitMap( BitMap bitMap )
  {
    this.bitMap = bitMap;
  }

  public ComplexBinaryFieldInfo getInfo()
  {
    return info;
  }

  public void setInfo( int bit_size, boolean isBigEndian, boolean indexFromZero, boolean lengthInclusive, int lengthUnit )
  {
    info = new ComplexBinaryFieldInfo();
    info.setBit_size( bit_size );
    info.setBigEndian( isBigEndian );
    info.setIndexFromZero( indexFromZero );
    info.setLengthInclusive( lengthInclusive );
    info.setLengthUnit( lengthUnit );
  }

  public void addMask( String name, int startIndex, int length, boolean isLength )
  {
    // Without info, the mask is silently dropped.
    if (info == null)
      return;
    info.addMask( name, startIndex, length, isLength );
  }

  public ByteAlignmentEnum getByteAlignment()
  {
    return byteAlignmentEnum;
  }

  public void setByteAlignment( ByteAlignmentEnum byteAlignmentEnum )
  {
    this.byteAlignmentEnum = byteAlignmentEnum;
  }
  
  public String formatObject(Object obj)
  {
    // Takes the first byte of each element, leaving 0 for elements that are not byte arrays, reads
    // the bytes as a signed big-endian number and passes its low 64 bits to Utils.toHex with the
    // byte count; for {0x01} and {0x02} the value is 258 with length 2.
    if (obj instanceof Object[])
    {
      Object[] array = (Object[])obj;
      byte[] byteArray = new byte[array.length];
      long finalValue = 0;
      for (int i=0; i < array.length; i++)
      {
        if (array[i] instanceof byte[])
        {
          byteArray[i] = ((byte[])array[i])[0];
        }
      }
      BigInteger n = new BigInteger(byteArray);
      return super.formatObject(Utils.toHex(n.longValue(), byteArray.length));
    }
    else
    {
      // Any other value goes to the inherited formatter unchanged.
      return super.formatObject(obj);
    }
  }
}
