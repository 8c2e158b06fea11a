/*
 * Serialises scalar, text, numeric, date and time, ISO8601, SQL and bitmask values to an
 * OutputStream and reads them back from a ByteBuffer at absolute indexes. Most types come as a
 * family: write returns the bytes emitted, read decodes at an index, skip returns the encoded size
 * without building the value, and sizeOf predicts that size before writing. Callers walk a record
 * by adding skip or sizeOf results to an index, so all four members of a family must agree on the
 * layout. Integers and length prefixes use the base-128 varint, while shorts, chars, floats,
 * doubles and other fixed words are big endian. Date and time fields are taken from and rebuilt
 * into default-zone Calendar instances, so writer and reader need the same default time zone to
 * see the same instant.
 */
package biz.c24.io.api.data;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;

/**
 * This is a concrete implementation of the SdoTypeHandler interface.
 *
 * All integers (and lengths) are stored using base-128 little endian variable length integer encoding.
 *
 */
public class SdoTypeHandlerV1 implements SdoTypeHandler
{
    /**
     * Counts the varint bytes write(OutputStream, int) will emit for the value. The do-while makes
     * zero cost one byte, and the unsigned shift makes every negative int cost five. For example,
     * 300 needs 2 bytes and 127 needs 1.
     */
    public int sizeOf(int value) {
        int length = 0;
        do {
            // Count 7 bits at a time, low order bits first
            length++;
            value = value >>> 7;
        } while (value != 0);
        return length;
    }

    /**
     * Emits 7 bits per byte, low group first, setting the high bit on every byte except the last.
     * For 300 the first byte is 44 | 0x80 = 0xAC and the second is 300 >>> 7 = 2, giving AC 02 and
     * a return of 2.
     */
    public int write(OutputStream outputStream, int val) throws IOException {
        int numBytes = 0;
        do {
            numBytes++;
            byte curr = (byte)(val & 0x7F); // Get low 7 bits
            // Clearing the low group before the test means the continuation bit is set only when
            // higher bits remain. The unsigned shift below lets negative values end after five
            // bytes instead of looping.
            val = val & ~0x7F;

            // If all high bits are unset then this is the last byte
            if(val != 0) {
                curr |= 0x80; // If more then set high bit
            }
            outputStream.write(curr);
            val = val >>> 7;  // Remove low 7 bits and shift down
        } while(val != 0);
        return numBytes;
    }

    /**
     * Reassembles 7-bit groups, low first, until it meets a byte with the high bit clear. Reading
     * AC 02 gives 44 | (2 << 7) = 300. The buffer position is not moved, so callers advance with
     * sizeOf(result) or skipInt, which agree because the writer always uses the shortest encoding.
     */
    public int readInt(ByteBuffer data, int index) {
        int result = 0, bytesRead = 0, shiftLength = 0;
        byte curr;
        do {
            curr = data.get(index++);
            int adjusted = (curr & 0x7F) << shiftLength;
            result = result | adjusted;
            bytesRead++;
            shiftLength += 7;
        } while((curr & 0x80) != 0); // is last byte
        return result;
    }

    /**
     * Returns the varint width only: the count of bytes up to and including the first byte whose
     * high bit is clear.
     */
    public int skipInt(ByteBuffer data, int index) {
        int bytesRead = 0;
        byte curr;
        do {
            curr = data.get(index++);
            bytesRead++;
        } while((curr & 0x80) !=0); // is last byte
        return bytesRead;
    }

    /**
     * Returns the decoded value plus the width of its own encoding, which is the full size of a
     * length-prefixed block. A prefix of 300 (two bytes) followed by 300 data bytes yields 302.
     */
    private int readAndSkipInt(ByteBuffer data, int index) {
        int result = 0, bytesRead = 0, shiftLength = 0;
        byte curr;
        do {
            curr = data.get(index++);
            int adjusted = (curr & 0x7F) << shiftLength;
            result = result | adjusted;
            bytesRead++;
            shiftLength += 7;
        } while((curr & 0x80) != 0); // is last byte
        return result + bytesRead;
    }

    /**
     * Same scheme as the int writer. Here ~0x7F widens to a long with all high bits set, and a
     * negative long takes ten bytes.
     */
    public int write(OutputStream outputStream, long val) throws IOException {
        int numBytes = 0;
        do {
            numBytes++;
            byte curr = (byte)(val & 0x7F);
            val = val & ~0x7F;

            if(val != 0) {
                curr |= 0x80;
            }
            outputStream.write(curr);
            val = val >>> 7;
        } while(val != 0);
        return numBytes;
    }

    public long readLong(ByteBuffer data, int index) {
        long result = 0L;
        int bytesRead = 0, shiftLength = 0;
        byte curr;
        do {
            curr = data.get(index++);
            // The 0x7FL mask makes the shift a long shift, so groups at shifts of 32 up to 63 land
            // in the right place.
            long adjusted = (curr & 0x7FL) << shiftLength;
            result = result | adjusted;
            bytesRead++;
            shiftLength += 7;
        } while((curr & 0x80) != 0); // is last byte
        return result;
    }

    public int skipLong(ByteBuffer data, int index) {
        int bytesRead = 0;
        byte curr;
        do {
            curr = data.get(index++);
            bytesRead++;
        } while((curr & 0x80) !=0); // is last byte
        return bytesRead;
    }

    /**
     * Unequal bounds mean a variable-length field: a varint length precedes the bytes. Equal
     * bounds mean a fixed field: exactly maxLength bytes go out with no prefix. The array must
     * then hold at least maxLength bytes, and any bytes beyond that are not written.
     */
    public int write(OutputStream outputStream, byte[] bytes, int minLength, int maxLength) throws IOException {
        int length = 0;
        if (minLength != maxLength) {
            length += write(outputStream, bytes.length);
            outputStream.write(bytes);
            length += bytes.length;
        } else {
            outputStream.write(bytes, 0, maxLength);
            length += maxLength;
        }
        return length;
    }

    public int write(OutputStream outputStream, byte[] bytes, int fixedLength) throws IOException {
        return write(outputStream, bytes, fixedLength, fixedLength);
    }

    /**
     * Always length-prefixed, which is the layout readBytes(ByteBuffer, int), skipBytes and
     * sizeOf(byte[]) expect.
     */
    public int write(OutputStream outputStream, byte[] bytes) throws IOException {
        int length = write(outputStream, bytes.length);
        outputStream.write(bytes);
        length += bytes.length;
        return length;
    }

    /**
     * Reads a fixed block holding bitSize bits and zeroes the unused high bits of the one partial
     * byte in the returned copy. With length 2 and bitSize 10, byteIndex is 2 - 1 - 1 = 0 and the
     * mask is (1 << 2) - 1 = 3, so byte 0 keeps only its low two bits. The buffer itself is not
     * changed.
     */
    public byte[] readBytesWithBitmapDefined(ByteBuffer data, int startIndex, int length, int bitSize) {
        byte[] bytes = readBytes(data, startIndex, length);

        int byteIndex = length - 1 - (bitSize / 8);

        // bitMaskForFirstByte is used to set unused bits in the first byte to 0; a whole number
        // of bytes has none
        int bitMaskForFirstByte = (1 << (bitSize % 8)) - 1;
        if (bitSize % 8 != 0)
            bytes[byteIndex]= (byte) (bytes[byteIndex] &= bitMaskForFirstByte);

        return bytes;
    }

    /**
     * Returns a new array holding length bytes starting at the absolute startIndex.
     */
    public byte[] readBytes(ByteBuffer data, int startIndex, int length){
        byte[] bytes = null;

        if(data.hasArray()) {
            // If the bytebuffer is backed by an array we can
            // profit from the faster arraycopy method.
            int from = data.arrayOffset() + startIndex;
            int to = from + length;
            bytes = Arrays.copyOfRange(data.array(), from, to);
        } else {
            // This path uses relative reads, so it moves the position and leaves it at startIndex
            // + length. The lock only keeps out other code that also synchronises on the same
            // buffer.
            synchronized (data) {
                bytes = new byte[length];
                data.position(startIndex);
                data.get(bytes);
            }
        }

        return bytes;
    }

    public byte[] readBytes(ByteBuffer data, int startIndex, int minLength, int maxLength) {
        // Equal bounds read a raw fixed block, and unequal bounds read a length-prefixed one,
        // mirroring write(OutputStream, byte[], int, int).
        if(minLength == maxLength){
            return readBytes(data, startIndex, minLength);
        } else {
            return readBytes(data, startIndex);
        }
    }

    public byte[] readBytes(ByteBuffer buffer, int index) {
        int length = readInt(buffer, index);
        // sizeOf(length) re-derives how many bytes the prefix took, so the data starts right after
        // it.
        index += sizeOf(length);
        return readBytes(buffer, index, length);
    }

    public int skipBytes(ByteBuffer buffer, int index) {
        return readAndSkipInt(buffer, index);
    }

    /**
     * Prefix width plus payload. A 300-byte array costs 2 + 300 = 302.
     */
    public int sizeOf(byte[] bytes) {
        return sizeOf(bytes.length) + bytes.length;
    }

    public int write(OutputStream stream, byte val) throws IOException {
        stream.write(val);
        return 1;
    }

    public byte readByte(ByteBuffer buffer, int index) {
        // Absolute get, so the buffer position is unchanged. The same holds for every other
        // fixed-width reader here.
        return buffer.get(index);
    }

    public int writeSigned2ByteWord(OutputStream stream, short val) throws IOException {
        // ByteBuffer.allocate defaults to big endian. The matching reader uses the read buffer's
        // own order, so that buffer must be big endian as well.
        stream.write(ByteBuffer.allocate(2).putShort(val).array());
        return 2;
    }

    public short readSigned2ByteWord(ByteBuffer buffer, int index) {
        return readShort(buffer, index);
    }

    public int writeSigned4ByteWord(OutputStream stream, int val) throws IOException {
        stream.write(ByteBuffer.allocate(4).putInt(val).array());
        return 4;
    }

    public int readSigned4ByteWord(ByteBuffer buffer, int index) {
        return buffer.getInt(index);
    }

    public int writeSigned8ByteWord(OutputStream stream, long val) throws IOException {
        stream.write(ByteBuffer.allocate(8).putLong(val).array());
        return 8;
    }

    public long readSigned8ByteWord(ByteBuffer buffer, int index) {
        return buffer.getLong(index);
    }

    public int write(OutputStream stream, String val) throws IOException {
        // getBytes uses the platform default charset, and readString decodes with it too. The
        // layout is a varint byte count and then the raw bytes, the same layout as
        // write(OutputStream, byte[]).
        byte[] bytes = val.getBytes();
        int length = write(stream, bytes.length);
        length += write(stream, bytes, bytes.length, bytes.length);
        return length;
    }

    public String readString(ByteBuffer buffer, int index) {
        // The length is a byte count, not a character count. The text starts right after the
        // prefix.
        int length = readInt(buffer, index);
        index += sizeOf(length);
        return readString(buffer, index, length);
    }

    public String readString(ByteBuffer buffer, int index, int length) {
        if(buffer.hasArray()) {
            // A backed buffer is decoded straight from its array with no intermediate copy.
            // Otherwise the bytes are first copied out through readBytes.
            return new String(buffer.array(), buffer.arrayOffset() + index, length);
        } else {
            return new String(readBytes(buffer, index, length));
        }
    }

    public int skipString(ByteBuffer buffer, int index) {
        // Returns the prefix width plus the payload bytes, which is the number of bytes the caller
        // must advance.
        int length = readInt(buffer, index);
        return length + sizeOf(length);
    }

    /**
     * A null value is counted as the one-byte encoding of a zero length.
     */
    public int sizeOf(String val) {
        if (val != null) {
            byte[] bytes = val.getBytes();
            return sizeOf(bytes.length) + bytes.length;
        }
        else {
            //if there is no data we print 0, as a length
            return sizeOf(0);
        }
    }

    /**
     * Compresses values found in a shared table. A match is written as just its table index as a
     * varint. Anything else gets a prefix of byte count plus table size, followed by the bytes.
     * Writer and reader must use the same table in the same order, and a null table behaves like
     * an empty one.
     */
    public int write(OutputStream stream, String val, String[] commonValues) throws IOException {
        int valuesLength = commonValues == null ? 0 : commonValues.length;
        for (int i=0; i<valuesLength; i++) {
            if (commonValues[i].equals(val)) {
                return write(stream, i);
            }
        }
        //could not find, so write as normal
        byte[] bytes = val.getBytes();
        // Adding the table size keeps prefixes 0 to size-1 free for indexes. With 3 table entries,
        // an unmatched "abc" is written with prefix 3 + 3 = 6 and then its 3 bytes.
        int length = write(stream, bytes.length + valuesLength);
        length += write(stream, bytes, bytes.length, bytes.length);
        return length;
    }

    /**
     * Prefixes below the table size are indexes, and larger ones carry byte count plus table size.
     * With 3 entries, a prefix of 1 returns commonValues[1], while a prefix of 6 reads 6 - 3 = 3
     * bytes of text.
     */
    public String readString(ByteBuffer buffer, int index, String[] commonValues) {
        int length = readInt(buffer, index);
        int valuesLength = commonValues == null ? 0 : commonValues.length;
        if(length < valuesLength) {
            return commonValues[length];
        } else {
            index += sizeOf(length);
            return readString(buffer, index, length - valuesLength);
        }
    }

    public int skipString(ByteBuffer buffer, int index, String[] commonValues) {
        int length = readInt(buffer, index);
        int valuesLength = commonValues == null ? 0 : commonValues.length;
        if(length < valuesLength) {
            // A table hit is just the prefix varint, with no payload after it.
            return sizeOf(length);
        } else {
            return (length - valuesLength) + sizeOf(length);
        }
    }

    /**
     * Mirrors write(OutputStream, String, String[]): the fallback prefix holds bytes.length plus
     * the table size.
     */
    public int sizeOf(String val, String[] commonValues) {
        if (val != null) {
            byte[] bytes = val.getBytes();
            int valuesLength = commonValues == null ? 0 : commonValues.length;
            for (int i=0; i<valuesLength; i++) {
                if (commonValues[i].equals(val)) {
                    return sizeOf(i);
                }
            }
            //not found, so store as normal
            return sizeOf(bytes.length + valuesLength) + bytes.length;
        }
        else {
            //if there is no data we print 0, as a length
            return sizeOf(0);
        }
    }

    public int writeUnsigned(OutputStream stream, Short unsignedByte) throws IOException {
        // The value goes into a 2-byte big-endian short and only its low byte is written, so only
        // 0 to 255 round-trip.
        stream.write(ByteBuffer.allocate(2).putShort(unsignedByte).array()[1]);
        return 1;
    }

    public int writeUnsigned(OutputStream stream, Integer unsigned2Byte) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4).putInt(unsigned2Byte);
        // Only the low two bytes of the big-endian int are written, so only 0 to 65535 round-trip.
        stream.write(Arrays.copyOfRange(buffer.array(), 2,4));
        return 2;
    }

    public short readUnsigned1ByteWord(ByteBuffer data, int startIndex) {
        // The result is widened to short so values 128 to 255 stay positive.
        return (short) readUnsignedBytes(data, startIndex, 1);
    }

    public int readUnsigned2ByteWord(ByteBuffer data, int startIndex) {
        return (int) readUnsignedBytes(data, startIndex, 2);
    }

    public long readUnsigned4ByteWord(ByteBuffer data, int startIndex) {
        return readUnsignedBytes(data, startIndex, 4);
    }

    /**
     * A BigInteger is used because eight unsigned bytes can exceed Long.MAX_VALUE. The bytes are
     * folded in big-endian order, each masked with 0xFF so it is not sign-extended.
     */
    public BigInteger readUnsigned8ByteWord(ByteBuffer data, int startIndex) {
        byte[] theNumber = new byte[8];
        int index = 0;
        BigInteger theInteger = new BigInteger("0");

        for (int i = startIndex; i < startIndex + 8; i++) {
            theInteger = theInteger.shiftLeft(8);
            theInteger = theInteger.or(BigInteger.valueOf((data.get(i) & 0xFF)));
        }
        return theInteger;
    }

    /**
     * Big-endian fold of byteSize bytes at absolute indexes. Bytes FF 01 give (255 << 8) | 1 =
     * 65281, and the 0xFF mask is what stops the first byte from reading as -1.
     */
    private long readUnsignedBytes(ByteBuffer data, int startIndex, int byteSize){
        long val = 0L;

        for (int i=startIndex; i<startIndex+byteSize; i++) {
            val <<= 8;
            val |= (data.get(i) & 0xFF);
        }

        return val;
    }

    public int writeUnsigned(OutputStream stream, Long unsigned4Byte) throws IOException {
        // Only the low four bytes of the big-endian long are written, so only 0 to 2^32 - 1
        // round-trip.
        ByteBuffer buffer = ByteBuffer.allocate(8).putLong(unsigned4Byte);
        stream.write(Arrays.copyOfRange(buffer.array(), 4,8));
        return 4;
    }

    /**
     * Writes the low 8 bytes of the value, in big endian order, so values up to 2^64 - 1 fit.
     */
    public int writeUnsigned(OutputStream stream, BigInteger unsigned8Byte) throws IOException {
        stream.write(ByteBuffer.allocate(8).putLong(unsigned8Byte.longValue()).array());
        return 8;
    }

    public int write(OutputStream stream, BigInteger val) throws IOException {
        // toByteArray gives the minimal two's-complement big-endian form, so the sign survives. It
        // is stored with a length prefix.
        byte[] bytes = val.toByteArray();
        return write(stream, bytes);
    }

    public BigInteger readBigInteger(ByteBuffer buffer, int index) {
        return new BigInteger(readBytes(buffer, index));
    }

    public int skipBigInteger(ByteBuffer buffer, int index) {
        return skipBytes(buffer, index);
    }

    public int sizeOf(BigInteger val) {
        return sizeOf(val.toByteArray());
    }

    public int write(OutputStream stream, BigDecimal val) throws IOException {
        // The unscaled value is stored as length-prefixed bytes, followed by the scale as a
        // varint. For example, 12.34 has unscaled 1234 = bytes 04 D2 and scale 2, encoded as 02 04
        // D2 02 (4 bytes). A negative scale takes five varint bytes and still reads back exactly.
        byte[] intPart = val.unscaledValue().toByteArray();
        int scale = val.scale();

        int length = write(stream, intPart);
        length += write(stream, scale);

        return length;
    }

    public BigDecimal readBigDecimal(ByteBuffer buffer, int index) {
        byte[] intPart = readBytes(buffer, index);
        // The scale starts right after the prefix and the unscaled bytes, which sizeOf(byte[])
        // measures.
        index += sizeOf(intPart);
        int scale = readInt(buffer, index);

        return new BigDecimal(new BigInteger(intPart), scale);
    }

    public int skipBigDecimal(ByteBuffer buffer, int index) {
        // skipBytes already covers the prefix and the unscaled bytes. skipInt then adds the width
        // of the scale varint.
        int length = skipBytes(buffer, index);
        index += length;
        length += skipInt(buffer, index);
        return length;
    }

    public int sizeOf(BigDecimal val) {
        int length = sizeOf(val.unscaledValue().toByteArray());
        length += sizeOf(val.scale());
        return length;
    }

    /**
     * The byte is sign-extended to int before masking, so the mask must cover only the bits
     * wanted. A negative shift moves bits left into their place in the rebuilt field, and a
     * positive shift moves them right.
     */
    private int getBits(byte val, int mask, int shift) {
        int result = val & mask; // Mask out unwanted bits
        if(shift < 0) {
            result <<= -shift;
        } else if(shift > 0){
            result >>>= shift; // Always shift right as we want zero to be padded in
        }
        return result;
    }

    private byte getBits(int val, int mask, int shift) {
        val = val & mask; // Mask out unwanted bits
        if(shift < 0) {
            val <<= -shift;
        } else if(shift > 0){
            val >>>= shift; // Always shift right as we want zero to be padded in
        }
        return (byte)val;
    }

    private int writeDate(OutputStream stream, Date val) throws IOException {
        // The fields come from the default-zone calendar, and the month is the Calendar value that
        // counts from 0.
        Calendar cal = Calendar.getInstance();
        cal.setTime(val);
        return writeDate(stream, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Packs the date into 24 bits: a 14-bit year, then a 4-bit month, one unused bit, and a 5-bit
     * day. Out-of-range fields throw IllegalArgumentException before anything is written.
     */
    private int writeDate(OutputStream stream, int year, int month, int day) throws IOException {
        byte[] bytes = new byte[3];
        if (year < 0 || year >= (1 << 14)) {
            throw new IllegalArgumentException("Unsupported date - we require 0 <= year < 16384: " + year);
        }

        // The first byte holds the top 8 bits of the year, and the second byte's top 6 bits hold
        // the rest. A year of 1000 gives 1000 >>> 6 = 15 and (1000 & 63) << 2 = 160.
        bytes[0] = (byte) ((year >>> 6) & 0xFF);
        bytes[1] = (byte) ((year << 2) & 0xFC);

        if (month < 0 || month >= (1 << 4)) {
            throw new IllegalArgumentException("Unsupported date - we require 0 <= month < 16: " + month);
        }

        // The month straddles two bytes: its top two bits fill the low two bits of byte 1, and its
        // low two bits go to the top of byte 2.
        bytes[1] |= (byte) ((month >>> 2) & 0x03);
        bytes[2] = (byte) ((month << 6) & 0xFF);

        if (day < 0 || day >= (1 << 5)) {
            throw new IllegalArgumentException("Unsupported date - we require 0 <= dayOfMonth < 32: " + day);
        }

        bytes[2] |= (byte) (day & 0x1F);
        int length = write(stream, bytes, 3, 3);
        return length;
    }

    private void readDate(ByteBuffer buffer, int index, Calendar cal) {
        byte[] bytes = readBytes(buffer, index, 3);
        // Reverses writeDate's packing, then sets year, month and day on the given calendar.
        // Fields such as the time of day are left as the calendar holds them.
        int year = getBits(bytes[0], 0xFF, -6) | getBits(bytes[1], 0xFC, 2);
        int month = getBits(bytes[1], 0x03, -2) | getBits(bytes[2], 0xC0, 6);
        int day = getBits(bytes[2], 0x1F, 0);
        cal.set(year, month, day);
    }

    private int skipDate(ByteBuffer buffer, int index) {
        return 3; //length currently fixed to 3 bytes for a date
    }

    private int sizeOfDate(Date date) {
        return 3; //length currently fixed to 3 bytes for a date
    }

    private final int ZONE_OFFSET_FACTOR = 1800000; //30 minutes factor used to convert zone offset into 'factor of 30 minutes'

    private int writeTime(OutputStream stream, Date val) throws IOException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(val);
        return writeTime(stream, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }

    /**
     * Layout: hour (5 bits), minute (6 bits), second (6 bits), a milliseconds flag bit, then an
     * optional 10-bit milliseconds value. This comes to 3 bytes without milliseconds and 4 bytes
     * with them. Out-of-range fields throw before anything is written.
     */
    private int writeTime(OutputStream stream, int hour, int minute, int second, int ms) throws IOException {
        byte[] bytes = new byte[4];
        if (hour < 0 || hour >= (1 << 5)) {
            throw new IllegalArgumentException("Unsupported time - we require 0 <= hour < 32: " + hour);
        }
        bytes[0] = (byte)((hour << 3) & 0xFF);

        if (minute < 0 || minute >= (1 << 6)) {
            throw new IllegalArgumentException("Unsupported time - we require 0 <= minute < 64: " + minute);
        }
        bytes[0] |= (byte)((minute >>> 3) & 0x07);
        bytes[1] = (byte)((minute << 5) & 0xFF);

        if (second < 0 || second >= (1 << 6)) {
            throw new IllegalArgumentException("Unsupported time - we require 0 <= second < 64: " + second);
        }
        // The high five bits of the second finish byte 1, and its lowest bit becomes bit 7 of byte
        // 2.
        bytes[1] |= (byte)((second >>> 1) & 0xFF);
        bytes[2] = (byte)((second << 7) & 0xFF);

        if (ms < 0 || ms >= 1000) {
            throw new IllegalArgumentException("Unsupported time - we require 0 <= ms < 1000: " + ms);
        }

        // The fourth byte is written only when milliseconds are non-zero. The 0x40 flag tells
        // readers and skipTime which length was used.
        if (ms != 0) {
            bytes[2] |= 0x40; //flag for milliseconds
            // The top six bits of ms sit under the flag and the low four fill the high nibble of
            // byte 3. For 999, byte 2 gets 999 >>> 4 = 62 and byte 3 gets (999 & 15) << 4 = 0x70.
            bytes[2] |= (byte)((ms >>> 4) & 0xFF);
            bytes[3] |= (byte)((ms << 4) & 0xFF);
            return write(stream, bytes, 4, 4);
        }
        else {
            return write(stream, bytes, 3, 3);
        }
    }

    private void readTime(ByteBuffer buffer, int index, Calendar cal) {
        // Three bytes are always read, and the fourth only when the flag in byte 2 is set.
        byte[] bytes = readBytes(buffer, index, 3);

        int hour    = getBits(bytes[0], 0xFF, 3);
        int minute  = getBits(bytes[0], 0x07, -3) | getBits(bytes[1], 0xE0, 5);
        int second  = getBits(bytes[1], 0x1F, -1) | getBits(bytes[2], 0x80, 7);
        int ms = 0;

        boolean hasMilliseconds = (bytes[2] & 0x40) != 0;
        if (hasMilliseconds) {
            byte extraByte = buffer.get(index + 3);
            ms = getBits(bytes[2], 0x3F, -4) | getBits(extraByte, 0xF0, 4);
        }
        cal.set(Calendar.HOUR_OF_DAY,hour);
        cal.set(Calendar.MINUTE,minute);
        cal.set(Calendar.SECOND,second);
        cal.set(Calendar.MILLISECOND,ms);
    }

    private int skipTime(ByteBuffer buffer, int index) {
        // The length is decided only by the milliseconds flag in the third byte.
        byte third = buffer.get(index+2);
        boolean hasMilliseconds = (third & 0x40) != 0;
        return hasMilliseconds ? 4 : 3;
    }

    private int sizeOfTime(Date val) {
        // A Date has non-zero milliseconds exactly when its epoch millis are not a multiple of
        // 1000, which matches the MILLISECOND test in writeTime.
        boolean hasMilliseconds = (val.getTime() % 1000) != 0;
        return hasMilliseconds ? 4 : 3;
    }

    public int write(OutputStream stream, Date date, boolean isDate, boolean isTime) throws IOException {
        int length = 0;
        // Time is written before date. readDateTime and skipDateTime rely on this order.
        if(isTime){
            length += writeTime(stream, date);
        }
        if(isDate){
            length += writeDate(stream, date);
        }

        return length;
    }

    public Calendar readDateTime(ByteBuffer buffer, int index, boolean isDate, boolean isTime) {
        Calendar cal = Calendar.getInstance(); // gets a calendar using the default time zone and locale.
        // clear zeroes every field, so any part not read back stays at the calendar's cleared
        // values.
        cal.clear();

        if(isTime){
            readTime(buffer, index, cal);
            // The time width is re-derived from the rebuilt calendar. It is 4 exactly when the
            // milliseconds read back are non-zero.
            index += sizeOfTime(cal.getTime());
        }
        if(isDate){
            readDate(buffer, index, cal);
        }
        return cal;
    }

    public int skipDateTime(ByteBuffer buffer, int index, boolean isDate, boolean isTime) {
        int length = 0;
        if(isTime){
            length += skipTime(buffer, index + length);
        }
        if(isDate){
            // skipDate ignores its index and always returns 3, so only the accumulated length
            // matters here.
            length += skipDate(buffer, index);
        }
        return length;
    }

    public int sizeOf(Date val, boolean isDate, boolean isTime) {
        int length = 0;

        if(isTime){
            length += sizeOfTime(val);
        }
        if(isDate){
            length += sizeOfDate(val);
        }

        return length;
    }

    public int write(OutputStream stream, ISO8601Date val) throws IOException {
        // The century and year are combined into one 14-bit year. One is subtracted from the month
        // because readDate hands the stored month to Calendar.set, which counts months from 0.
        return writeDate(stream, val.getCentury() * 100 + val.getYear(), val.getMonth() -1, val.getDay());
    }

    public ISO8601Date readISO8601Date(ByteBuffer buffer, int index) {
        // The instant comes from the default-zone calendar holding the stored year, month and day,
        // with the time fields cleared.
        Calendar cal = readDateTime(buffer, index, true, false);
        return new ISO8601Date(cal.getTimeInMillis());
    }

    public int skipISO8601Date(ByteBuffer buffer, int index) {
        return skipDateTime(buffer, index, true, false);
    }

    public int sizeOf(ISO8601Date val) {
        return sizeOf(val.toDate(), true, false);
    }

    public int write(OutputStream stream, ISO8601DateTime val) throws IOException {
        return write(stream, val, false);
    }

    /**
     * Layout: time, then date unless timeOnly, then one offset byte. Only ISO8601DateTime and
     * ISO8601Time are accepted. The zone offset is negated before encoding, and offsets that are
     * not whole half-hours throw.
     */
    private int write(OutputStream stream, ISO8601Value val, boolean timeOnly) throws IOException {
        // Read zone offset
        long gmtOffsetMs = 0L;
        if(val instanceof ISO8601DateTime) {
            gmtOffsetMs = -((ISO8601DateTime)val).getZoneOffset();
        } else if(val instanceof ISO8601Time) {
            gmtOffsetMs = -((ISO8601Time)val).getZoneOffset();
        } else {
            throw new IllegalArgumentException("Unsupported ISO8601 Value instance '" + val.getClass().getName() + "'");
        }
        if((gmtOffsetMs % ZONE_OFFSET_FACTOR) != 0) {
            throw new IllegalArgumentException("Unsupported timezone - we only support timezones whose GMT offset is a multiple of 30 minutes: " + gmtOffsetMs);
        }
        gmtOffsetMs = gmtOffsetMs / ZONE_OFFSET_FACTOR; // Get zone as factor of ZONE_OFFSET_FACTOR
        // Example: a gmtOffsetMs of 3,600,000 becomes factor 2, which is stored as 26.
        gmtOffsetMs += 24;                    // Adjust up to avoid negatives
        // Six bits hold 0 to 63, so factors from -24 to 39 round-trip. Values outside that range
        // wrap under the mask.
        byte offset = (byte)(gmtOffsetMs & 0x3F); // Write 6 bits to byte

        // Write data
        Date date = val.toDate();
        int length = writeTime(stream, date);
        if(!timeOnly) {
            length += writeDate(stream, date);
        }
        stream.write(offset);
        length += 1;

        return length;
    }

    public ISO8601DateTime readISO8601DateTime(ByteBuffer buffer, int index) {
        return (ISO8601DateTime) readISO8601Value(buffer, index, true);
    }

    private ISO8601Value readISO8601Value(ByteBuffer buffer, int index, boolean dateAndTime) {
        Calendar cal = readDateTime(buffer, index, dateAndTime, true);
        // Moves past the time and optional date so the index lands on the offset byte.
        index += skipDateTime(buffer, index, dateAndTime, true);

        // Read and build offset
        int offset = getBits(buffer.get(index), 0x3F, 0); //6 bits
        // Undoes the +24 bias and converts back to milliseconds. A stored 26 becomes 2 * 1,800,000
        // = 3,600,000.
        offset = (offset - 24) * ZONE_OFFSET_FACTOR;

        // Create timezone time
        TimeZone zone = null;
        if(offset == 0) {
            zone = TimeZone.getTimeZone("GMT");
        } else {
            // Converts to minutes and builds a custom GMT zone id. With -90 minutes, % and / give
            // -30 and -1, and the absolute values produce "GMT-01:30". The zone is attached to the
            // result, while the instant itself still comes from the default-zone calendar.
            offset /= (1000 * 60);

            int minutes = (offset % 60);
            int hours = (offset / 60);
            String zoneName = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(hours), Math.abs(minutes));
            zone = TimeZone.getTimeZone(zoneName);
        }

        return dateAndTime ? new ISO8601DateTime(cal.getTimeInMillis(), zone) : new ISO8601Time(cal.getTimeInMillis(), zone);
    }

    public int skipISO8601DateTime(ByteBuffer buffer, int index) {
        // The date, time and offset layout is the one written by write(OutputStream, ISO8601Value,
        // boolean).
        return skipDateTime(buffer, index, true, true) + 1; // + 1 for the offset byte
    }

    public int sizeOf(ISO8601DateTime val) {
        return sizeOf(val.toDate(), true, true) + 1; // + 1 for the offset byte
    }

    public int write(OutputStream stream, ISO8601Time val) throws IOException {
        return write(stream, val, true);
    }

    public ISO8601Time readISO8601Time(ByteBuffer buffer, int index) {
        return (ISO8601Time) readISO8601Value(buffer, index, false);
    }

    public int skipISO8601Time(ByteBuffer buffer, int index) {
        return skipDateTime(buffer, index, false, true) + 1; // + 1 for the offset byte
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] createBitmask(int numBits) {
        // Rounds up to whole bytes: 10 bits need 2 bytes, 16 bits need 2, and 0 bits give an empty
        // array.
        int numBytes = numBits / 8;
        if (numBits % 8 != 0) {
            numBytes++;
        }
        return new byte[numBytes];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBit(byte[] bitmask, int bitNum) {
        // Bit 0 is the lowest bit of byte 0. Bit 9 lands in byte 1 under mask 0x02.
        int byteNum = bitNum / 8;
        int bit = bitNum % 8;
        bitmask[byteNum] |= (1 << bit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBitSet(byte[] bitmask, int bitNum) {
        return (bitmask[bitNum / 8] & (1 << (bitNum % 8))) != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int skipBitmask(ByteBuffer buffer, int index) {
        // The bounds 0 and -1 differ, which selects the length-prefixed form.
        return skipBitmask(buffer, index, 0, -1);
    }

    public int skipBitmask(ByteBuffer buffer, int index, int minLength, int maxLength)
    {
        // A fixed-size bitmask has no prefix, so its size is the bit count rounded up to bytes.
        // Otherwise readAndSkipInt adds the prefix width to the byte count it holds.
        if(minLength == maxLength){
            int length = minLength / 8;
            if(minLength % 8 != 0){
                length++;
            }
            return length;
        } else {
            return readAndSkipInt(buffer, index); //skip the length int at index position.
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBitSet(ByteBuffer buffer, int index, int bitNumber) {
        return isBitSet(buffer, index, bitNumber, 0, -1);
    }

    public boolean isBitSet(ByteBuffer buffer, int index, int bitNumber, int minLength, int maxLength) {
        if(minLength != maxLength){
            // In the variable form the bits start after the length prefix, so it is skipped first.
            index += skipInt(buffer, index);
        }

        // We need to find the correct byte, then read the correct bit for that byte..
        int byteNum = (bitNumber >>> 3); // Unsigned shift (bitNumber/8)
        int bitIndex = bitNumber & 7; // Low 3 bits (bitNumber % 8)

        return (buffer.get(index+byteNum) & (1 << bitIndex)) != 0;
    }

    public int write(OutputStream stream, ISO8601Duration val) throws IOException {
        // The value's long form is stored as 8 big-endian bytes. The same scheme is used for the
        // Gregorian types below.
        stream.write(ByteBuffer.allocate(8).putLong(val.toLong()).array());
        return 8;
    }

    public ISO8601Duration readISO8601Duration(ByteBuffer buffer, int index) {
        return new ISO8601Duration(buffer.getLong(index));
    }

    public int skipISO8601Duration(ByteBuffer buffer, int index) {
        return 8;
    }

    public int write(OutputStream stream, ISO8601GDay val) throws IOException {
        stream.write(ByteBuffer.allocate(8).putLong(val.toLong()).array());
        return 8;
    }

    public ISO8601GDay readISO8601GDay(ByteBuffer buffer, int index) {
        // The second constructor argument is always null on this read path.
        return new ISO8601GDay(buffer.getLong(index), null);
    }

    public int skipISO8601GDay(ByteBuffer buffer, int index) {
        return 8;
    }

    public int write(OutputStream stream, ISO8601GMonth val) throws IOException {
        stream.write(ByteBuffer.allocate(8).putLong(val.toLong()).array());
        return 8;
    }

    public ISO8601GMonth readISO8601GMonth(ByteBuffer buffer, int index) {
        return new ISO8601GMonth(buffer.getLong(index), null);
    }

    public int skipISO8601GMonth(ByteBuffer buffer, int index) {
        return 8;
    }

    public int write(OutputStream stream, ISO8601GMonthDay val) throws IOException {
        stream.write(ByteBuffer.allocate(8).putLong(val.toLong()).array());
        return 8;
    }

    public ISO8601GMonthDay readISO8601GMonthDay(ByteBuffer buffer, int index) {
        return new ISO8601GMonthDay(buffer.getLong(index), null);
    }

    public int skipISO8601GMonthDay(ByteBuffer buffer, int index) {
        return 8;
    }

    public int write(OutputStream stream, ISO8601GYear val) throws IOException {
        stream.write(ByteBuffer.allocate(8).putLong(val.toLong()).array());
        return 8;
    }

    public ISO8601GYear readISO8601GYear(ByteBuffer buffer, int index) {
        return new ISO8601GYear(buffer.getLong(index), null);
    }

    public int skipISO8601GYear(ByteBuffer buffer, int index) {
        return 8;
    }

    public int write(OutputStream stream, ISO8601GYearMonth val) throws IOException {
        stream.write(ByteBuffer.allocate(8).putLong(val.toLong()).array());
        return 8;
    }

    public ISO8601GYearMonth readISO8601GYearMonth(ByteBuffer buffer, int index) {
        return new ISO8601GYearMonth(buffer.getLong(index), null);
    }

    public int skipISO8601GYearMonth(ByteBuffer buffer, int index) {
        return 8;
    }

    /**
     * Blob.length is cast to int, so the whole blob must fit in one array. The bytes are then
     * length-prefixed like any byte array.
     */
    public int write(OutputStream stream, Blob val) throws IOException {
        try {
            // Blob positions start at 1
            return write(stream, val.getBytes(1, (int)val.length()));
        } catch (SQLException e) {
            // Only the SQLException message is carried into the IOException.
            throw new IOException(e.getMessage());
        }
    }

    public Blob readBlob(ByteBuffer buffer, int index) {
        try {
            // Reads a length-prefixed block and wraps it. A SQLException from the constructor
            // surfaces as an unchecked RuntimeException.
            return new SerialBlob(readBytes(buffer, index));
        } catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }
    }

    public int skipBlob(ByteBuffer buffer, int index) {
        return skipBytes(buffer, index);
    }

    public int write(OutputStream stream, java.sql.Date val) throws IOException {
        // A java.sql.Date is stored with both its time and date parts, taking 6 or 7 bytes.
        return write(stream, val, true, true);
    }

    public java.sql.Date readSqlDate(ByteBuffer buffer, int index) {
        return new java.sql.Date(readDateTime(buffer, index, true, true).getTimeInMillis());
    }

    public int skipSqlDate(ByteBuffer buffer, int index) {
        return skipDateTime(buffer, index, true, true);
    }

    public int write(OutputStream stream, Time val) throws IOException {
        // Only the time fields are stored, so on reading the date comes from the cleared calendar.
        return write(stream, val, false, true);
    }

    public Time readSqlTime(ByteBuffer buffer, int index) {
        return new Time(readDateTime(buffer, index, false, true).getTimeInMillis());
    }

    public int skipSqlTime(ByteBuffer buffer, int index) {
        return skipDateTime(buffer, index, false, true);
    }

    public int write(OutputStream stream, Timestamp val) throws IOException {
        // Calendar carries only milliseconds, so any finer Timestamp nanoseconds are not stored.
        return write(stream, val, true, true);
    }

    public Timestamp readSqlTimestamp(ByteBuffer buffer, int index) {
        return new Timestamp(readDateTime(buffer, index, true, true).getTimeInMillis());
    }

    public int skipSqlTimestamp(ByteBuffer buffer, int index) {
        return skipDateTime(buffer, index, true, true);
    }

    public int write(OutputStream stream, boolean val) throws IOException {
        // Writes one byte: 1 for true, 0 for false.
        if(val){
            stream.write(1);
        } else {
            stream.write(0);
        }
        return 1;
    }

    public boolean readBoolean(ByteBuffer buffer, int index) {
        // Only a byte equal to 1 reads as true. Any other value, including other non-zero bytes,
        // reads as false.
        return buffer.get(index) == 1;
    }

    public int write(OutputStream stream, short val) throws IOException {
        stream.write(ByteBuffer.allocate(2).putShort(val).array());
        return 2;
    }

    public short readShort(ByteBuffer buffer, int index) {
        return buffer.getShort(index);
    }

    public int skipShort(ByteBuffer buffer, int index) {
        return 2;
    }

    public int write(OutputStream stream, char val) throws IOException {
        // A char is one UTF-16 unit, written as 2 big-endian bytes.
        stream.write(ByteBuffer.allocate(2).putChar(val).array());
        return 2;
    }

    public char readCharacter(ByteBuffer buffer, int index) {
        return buffer.getChar(index);
    }

    public int write(OutputStream stream, double val) throws IOException {
        // The IEEE 754 bit pattern is written big endian, 8 bytes for a double. The float writer
        // below uses 4 bytes.
        stream.write(ByteBuffer.allocate(8).putDouble(val).array());
        return 8;
    }

    public double readDouble(ByteBuffer buffer, int index) {
        return buffer.getDouble(index);
    }

    public int skipDouble(ByteBuffer buffer, int index) {
        return 8;
    }

    public int write(OutputStream stream, float val) throws IOException {
        stream.write(ByteBuffer.allocate(4).putFloat(val).array());
        return 4;
    }

    public float readFloat(ByteBuffer buffer, int index) {
        return buffer.getFloat(index);
    }

    public int skipFloat(ByteBuffer buffer, int index) {
        return 4;
    }
}
