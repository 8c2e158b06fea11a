/*
 * Declares a binary codec for terminal values: for most supported types it offers a write to an
 * OutputStream, a read from a ByteBuffer at a given int position, and often a skip and a sizeOf as
 * well. Writes are the only methods declared to throw IOException, while reads and skips work on
 * an in-memory buffer. The covered types run from primitives, boxed unsigned numbers, BigInteger
 * and BigDecimal through java.util.Date with date and time flags, the ISO8601 value classes, and
 * the java.sql Date, Time, Timestamp and Blob types. A separate group builds and queries bitmasks,
 * either in a byte array or directly in the buffer.
 */
package biz.c24.io.api.data;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * This interface describes the methods required to read/write terminal datatypes using binary representations.
 */
public interface SdoTypeHandler
{
	/**
	 * Returns the number of bytes required to write the required length value to the stream to guard against 
	 * unexpected buffer size problems.
	 */
	int sizeOf(int length);

	/**
	 * This writes the length to the stream.
	 */
	int write(OutputStream os, int length) throws IOException;

	/**
	 * Read the length of a variable sized field.
	 */
	int readInt(ByteBuffer bb, int startPos);
	
	/**
	 * Skip the length of a variable sized field.
	 */
	int skipInt(ByteBuffer bb, int startPos);
	
	
	/**
	 * Stores the size of data to be written to the stream.
	 */
	int write(OutputStream os, long size) throws IOException;
	
	long readLong(ByteBuffer bb, int startPos);
	
	int skipLong(ByteBuffer bb, int startPos);
	
	
	/**
	 * Many overloads share the name write, so the static type of the second argument picks the
	 * encoding: write(os, 5) resolves to the int length overload and write(os, 5L) to the long
	 * size one, and only an explicit byte, short or char reaches those overloads.
	 */
	int write(OutputStream os, byte[] bytes, int offset, int length) throws IOException;

	int write(OutputStream os, byte[] bytes, int length) throws IOException;

	/**
	 * Writes a byte[] prefixed by the length of the array.
	 */
	int write(OutputStream os, byte[] bytes) throws IOException;

	/**
	 * The readBytes overloads differ only in the extra end and bitmapOffset arguments;
	 * readBytesWithBitmapDefined has the same argument list as the four-argument readBytes, so the
	 * method name alone selects between them.
	 */
	byte[] readBytes(ByteBuffer bb, int startPos, int end);
	
	byte[] readBytes(ByteBuffer bb, int startPos, int end, int bitmapOffset);

	byte[] readBytesWithBitmapDefined(ByteBuffer bb, int startPos, int end, int bitmapOffset);
	
	/**
	 * Reads a byte[] starting at startPos.
	 */
	byte[] readBytes(ByteBuffer bb, int startPos);
	
	int skipBytes(ByteBuffer bb, int startPos);
	
	/**
	 * Returns the number of bytes required to write the given byte[] to the stream to guard against unexpected
	 * buffer size problems.  This includes bytes required to specify the length of the array in addition to the
	 * size of the elements themselves.
	 */
	int sizeOf(byte[] bytes);

	/**
	 * Writes a single byte with no prefix
	 */
	int write(OutputStream os, byte b) throws IOException;

	byte readByte(ByteBuffer bb, int startPos);

	/**
	 * The signed word methods match Java's primitive widths in both directions: 2-byte words use
	 * short, 4-byte words int and 8-byte words long.
	 */
	int writeSigned2ByteWord(OutputStream os, short s) throws IOException;

	short readSigned2ByteWord(ByteBuffer bb, int startPos);

	int writeSigned4ByteWord(OutputStream os, int i) throws IOException;

	int readSigned4ByteWord(ByteBuffer bb, int startPos);

	int writeSigned8ByteWord(OutputStream os, long l) throws IOException;

	long readSigned8ByteWord(ByteBuffer bb, int startPos);

	/**
	 * Write String to OutputStream
	 */
	int write(OutputStream os, String string) throws IOException;

	String readString(ByteBuffer bb, int startPos);
	
	String readString(ByteBuffer bb, int startPos, int end);

	int skipString(ByteBuffer bb, int offset);
	
	int sizeOf(String string);

	/**
	 * The table overloads take a String[] alongside the string, and write, readString, skipString
	 * and sizeOf each accept it.
	 */
	int write(OutputStream os, String string, String[] table) throws IOException;

	String readString(ByteBuffer bb, int startPos, String[] table);
	
	int skipString(ByteBuffer bb, int startPos, String[] table);
	
	int sizeOf(String string, String[] table);

	int writeUnsigned(OutputStream os, Short integer) throws IOException;

	int writeUnsigned(OutputStream os, Integer integer) throws IOException;

	/**
	 * Each unsigned read returns the next wider type so the full unsigned range fits: a 1-byte
	 * word up to 255 needs a short, a 2-byte word up to 65535 an int, a 4-byte word up to
	 * 4294967295 a long, and an 8-byte word up to 2^64-1 a BigInteger, since that exceeds
	 * Long.MAX_VALUE.
	 */
	short readUnsigned1ByteWord(ByteBuffer bb, int startPos);
	
	int readUnsigned2ByteWord(ByteBuffer bb, int startPos);

	long readUnsigned4ByteWord(ByteBuffer bb, int startPos);

	BigInteger readUnsigned8ByteWord(ByteBuffer bb, int startPos);

	int writeUnsigned(OutputStream os, Long aLong) throws IOException;

	int writeUnsigned(OutputStream os, BigInteger bigInteger) throws IOException;

	int write(OutputStream os, BigInteger bigInteger) throws IOException;

	BigInteger readBigInteger(ByteBuffer bb, int offset);

	int skipBigInteger(ByteBuffer bb, int offset);

	int sizeOf(BigInteger bigInteger);

	int write(OutputStream os, BigDecimal value) throws IOException;

	BigDecimal readBigDecimal(ByteBuffer bb, int offset);

	int skipBigDecimal(ByteBuffer bb, int offset);

	int sizeOf(BigDecimal decimal);

	/**
	 * The same hasDate and hasTime flags are taken by write, readDateTime, skipDateTime and sizeOf
	 * for a java.util.Date, and reading gives back a Calendar rather than a Date.
	 */
	int write(OutputStream os, Date date, boolean hasDate, boolean hasTime) throws IOException;

	Calendar readDateTime(ByteBuffer bb, int offset, boolean hasDate, boolean hasTime);
	
	int skipDateTime(ByteBuffer bb, int offset, boolean hasDate, boolean hasTime);

	int sizeOf(Date date, boolean hasDate, boolean hasTime);

	int write(OutputStream os, ISO8601Date iSO8601Date) throws IOException;

	ISO8601Date readISO8601Date(ByteBuffer bb, int offset);
	
	int skipISO8601Date(ByteBuffer bb, int offset);

	int sizeOf(ISO8601Date iSO8601Date);

	int write(OutputStream os, ISO8601DateTime iSO8601DateTime) throws IOException;

	ISO8601DateTime readISO8601DateTime(ByteBuffer bb, int offset);
	
	int skipISO8601DateTime(ByteBuffer bb, int offset);

	int sizeOf(ISO8601DateTime iSO8601DateTime);

	int write(OutputStream os, ISO8601Duration iSO8601Duration) throws IOException;

	ISO8601Duration readISO8601Duration(ByteBuffer bb, int offset);
	
	int skipISO8601Duration(ByteBuffer bb, int offset);

	int write(OutputStream os, ISO8601GDay iSO8601GDay) throws IOException;

	ISO8601GDay readISO8601GDay(ByteBuffer bb, int offset);
	
	int skipISO8601GDay(ByteBuffer bb, int offset);

	int write(OutputStream os, ISO8601GMonth iSO8601GMonth) throws IOException;

	ISO8601GMonth readISO8601GMonth(ByteBuffer bb, int offset);
	
	int skipISO8601GMonth(ByteBuffer bb, int offset);

	int write(OutputStream os, ISO8601GMonthDay iSO8601GMonthDay) throws IOException;

	ISO8601GMonthDay readISO8601GMonthDay(ByteBuffer bb, int offset);
	
	int skipISO8601GMonthDay(ByteBuffer bb, int offset);

	int write(OutputStream os, ISO8601GYear iSO8601GYear) throws IOException;

	ISO8601GYear readISO8601GYear(ByteBuffer bb, int offset);
	
	int skipISO8601GYear(ByteBuffer bb, int offset);

	int write(OutputStream os, ISO8601GYearMonth iSO8601GYearMonth) throws IOException;

	ISO8601GYearMonth readISO8601GYearMonth(ByteBuffer bb, int offset);
	
	int skipISO8601GYearMonth(ByteBuffer bb, int offset);

	int write(OutputStream os, ISO8601Time iSO8601Time) throws IOException;

	ISO8601Time readISO8601Time(ByteBuffer bb, int offset);
	
	int skipISO8601Time(ByteBuffer bb, int offset);

	int write(OutputStream os, Blob blob) throws IOException;

	Blob readBlob(ByteBuffer bb, int offset);
	
	int skipBlob(ByteBuffer bb, int offset);

	/**
	 * java.sql.Date, Time and Timestamp all extend java.util.Date, yet each has its own
	 * two-argument overload, while a value typed as a plain Date has to go through the
	 * four-argument form with date and time flags.
	 */
	int write(OutputStream os, java.sql.Date date) throws IOException;

	java.sql.Date readSqlDate(ByteBuffer bb, int offset);
	
	int skipSqlDate(ByteBuffer bb, int offset);
	
	int write(OutputStream os, Time time) throws IOException;

	Time readSqlTime(ByteBuffer bb, int offset);
	
	int skipSqlTime(ByteBuffer bb, int offset);
	
	int write(OutputStream os, Timestamp timestamp) throws IOException;

	Timestamp readSqlTimestamp(ByteBuffer bb, int offset);
	
	int skipSqlTimestamp(ByteBuffer bb, int offset);
	
	int write(OutputStream os, boolean b) throws IOException;

	boolean readBoolean(ByteBuffer bb, int offset);
	
	int write(OutputStream os, short s) throws IOException;
	
	short readShort(ByteBuffer bb, int offset);
	
	int skipShort(ByteBuffer bb, int offset);

	int write(OutputStream os, char c) throws IOException;
	
	char readCharacter(ByteBuffer bb, int offset);

	int write(OutputStream os, double d) throws IOException;
	
	double readDouble(ByteBuffer bb, int offset);
	
	int skipDouble(ByteBuffer bb, int offset);

	int write(OutputStream os, float f) throws IOException;
	
	float readFloat(ByteBuffer bb, int offset);
	
	int skipFloat(ByteBuffer bb, int offset);

	/* Bitmask functions */
	byte[] createBitmask(int length);
	
	/**
	 * setBit and isBitSet work on a byte array from createBitmask; the ByteBuffer forms of
	 * isBitSet and skipBitmask instead take a mask position inside the buffer.
	 */
	void setBit(byte[] bitMask, int position);
	
	boolean isBitSet(byte[] bitMask, int position);
	
	int skipBitmask(ByteBuffer bb, int offset);
	
	int skipBitmask(ByteBuffer bb, int offset, int count, int bitMaskOffset);
	
	boolean isBitSet(ByteBuffer bb, int bitMaskOffset, int bitNumber);
	
	boolean isBitSet(ByteBuffer bb, int offset, int count, int bitMaskOffset, int bitNumber);
	
}
