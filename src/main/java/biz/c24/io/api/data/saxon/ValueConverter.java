/*
 * Converts the content of C24 data objects into Saxon atomic values and matching Saxon schema
 * types, so the content can take part in XPath and XQuery evaluation. convertToValue and
 * getSchemaType both branch first on the Java class of the content and then on the C24 data type,
 * which picks a more specific built-in subtype, such as unsignedInt for a Long. Their branches
 * largely mirror each other, so the type annotation agrees with the value, and a change to one
 * usually needs the same change in the other. The only shared state is a static ConversionRules,
 * set up once at class load and used to build the derived string types.
 */
package biz.c24.io.api.data.saxon;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyURIDataType;
import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.EntitiesDataType;
import biz.c24.io.api.data.EntityDataType;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.HexBinaryDataType;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IDRefDataType;
import biz.c24.io.api.data.IDRefsDataType;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateDataType;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601DateTimeDataType;
import biz.c24.io.api.data.ISO8601Duration;
import biz.c24.io.api.data.ISO8601GDay;
import biz.c24.io.api.data.ISO8601GMonth;
import biz.c24.io.api.data.ISO8601GMonthDay;
import biz.c24.io.api.data.ISO8601GYear;
import biz.c24.io.api.data.ISO8601GYearMonth;
import biz.c24.io.api.data.ISO8601Time;
import biz.c24.io.api.data.ISO8601TimeDataType;
import biz.c24.io.api.data.LanguageDataType;
import biz.c24.io.api.data.NCNameDataType;
import biz.c24.io.api.data.NMTokenDataType;
import biz.c24.io.api.data.NMTokensDataType;
import biz.c24.io.api.data.NameDataType;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.NegativeIntegerDataType;
import biz.c24.io.api.data.NonNegativeIntegerDataType;
import biz.c24.io.api.data.NonPositiveIntegerDataType;
import biz.c24.io.api.data.NormalizedStringDataType;
import biz.c24.io.api.data.NotationDataType;
import biz.c24.io.api.data.PositiveIntegerDataType;
import biz.c24.io.api.data.QNameDataType;
import biz.c24.io.api.data.TokenDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedLongDataType;
import biz.c24.io.api.data.UnsignedShortDataType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.DurationValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.GDayValue;
import net.sf.saxon.value.GMonthDayValue;
import net.sf.saxon.value.GMonthValue;
import net.sf.saxon.value.GYearMonthValue;
import net.sf.saxon.value.GYearValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.YearMonthDurationValue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ValueConverter is a collection of static methods for converting C24
 * data objects into their Saxon equivalents.
 */
final class ValueConverter {
	/**
	 * Used only to warn about content classes that no branch recognises, before those values fall
	 * back to their toString() form.
	 */
	private static final Logger LOG = Utils.DEFAULT_LOG;
	/**
	 * Shared by every call through convertToStringValue; the static block below finishes
	 * configuring it before any conversion can run.
	 */
	private static ConversionRules conversionRules = new ConversionRules();

	static {
		// Runs once at class load, so names converted as NCName, Name, ID, IDREF, ENTITY or
		// NMTOKEN are checked against XML 1.0 name rules.
		conversionRules.setNameChecker(Name10Checker.getInstance());
	}

	/**
	 * Never instantiated; every member is static.
	 */
	private ValueConverter() {
	}

	/**
	 * Looks up Saxon's string converter for the target built-in type and applies it to the text,
	 * e.g. "en" with LANGUAGE gives a value labelled xs:language rather than plain xs:string.
	 */
	private static StringValue convertToStringValue(String data, AtomicType type) {
		return (StringValue) conversionRules.getStringConverter(type).convertString(data);
	}
	
	/**
	 * Convert a data object and data type to the equivalent Saxon value.
	 * 
	 * @param content
	 *            the content of the data object
	 * @param type
	 *            the data type
	 * @param container
	 *            the object used to resolve namespace prefixes
	 * @return the equivalent Saxon value object
	 */
	static AtomicSequence convertToValue(Object content, DataType type,
			ComplexDataObject container) throws IllegalArgumentException {
		// Null content gives a zero-length string rather than an empty sequence, so a missing
		// field reads as "" in an expression.
		if (content == null) {
			return StringValue.EMPTY_STRING;
		}
		
		// For a complex type with simple content, the simple content type is what the subtype
		// tests below need to see.
		if (type instanceof ComplexDataType) {
			type = ((ComplexDataType) type).getContentType();
		}
		
		// The content may be a plain Date rather than something more specific
		// like ISO8601Date, so pick the specific type from the data type.
		if (type instanceof GenericDateDataType && content instanceof Date) {
			GenericDateDataType dtType = (GenericDateDataType) type;
			// Both flags give dateTime, date alone gives date, and time alone gives time, each in
			// the type's own time zone. With neither flag the Date is left as is. No later branch
			// handles Date, so it ends up in its toString() form.
			if (dtType.isDate() && dtType.isTime()) {
				// getTime() gives milliseconds since the epoch. Because content is reassigned
				// here, before the instanceof chain, the new ISO8601 object is then picked up by
				// its own branch further down.
				content = ((ISO8601DateTimeDataType) (ISO8601DateTimeDataType
						.getInstance())).createObject(((Date) content).getTime(), dtType.getTimeZone());
			} else if (dtType.isDate()) {
				content = ((ISO8601DateDataType) (ISO8601DateDataType
						.getInstance())).createObject(((Date) content).getTime(), dtType.getTimeZone());
			} else if (dtType.isTime()) {
				content = ((ISO8601TimeDataType) (ISO8601TimeDataType
						.getInstance())).createObject(((Date) content).getTime(), dtType.getTimeZone());
			}
		}

		// The tests run in order and the first match wins, so a type that passes more than one
		// test is converted as the earliest one listed.
		if (content instanceof String) {
			if (type instanceof AnyURIDataType) {
				// Built directly, without going through conversionRules.
				return new AnyURIValue((String) content);
			} else if (type instanceof LanguageDataType) {
				return convertToStringValue((String) content,
						BuiltInAtomicType.LANGUAGE);
			} else if (type instanceof NMTokenDataType) {
				return convertToStringValue((String) content,
						BuiltInAtomicType.NMTOKEN);
			} else if (type instanceof IDDataType) {
				return convertToStringValue((String) content,
						BuiltInAtomicType.ID);
			} else if (type instanceof IDRefDataType) {
				return convertToStringValue((String) content,
						BuiltInAtomicType.IDREF);
			} else if (type instanceof EntityDataType) {
				return convertToStringValue((String) content,
						BuiltInAtomicType.ENTITY);
			} else if (type instanceof NCNameDataType) {
				return convertToStringValue((String) content,
						BuiltInAtomicType.NCNAME);
			} else if (type instanceof NameDataType) {
				return convertToStringValue((String) content,
						BuiltInAtomicType.NAME);
			} else if (type instanceof TokenDataType) {
				return convertToStringValue((String) content,
						BuiltInAtomicType.TOKEN);
			} else if (type instanceof NormalizedStringDataType) {
				return convertToStringValue((String) content,
						BuiltInAtomicType.NORMALIZED_STRING);

			} else if (type instanceof QNameDataType
					|| type instanceof NotationDataType) {

				// Splits at the first colon, e.g. "xs:date" gives prefix "xs" and local "date",
				// and "date" gives an empty prefix. The prefix is then resolved to a URI through
				// the container. This branch is the only place container is used, so it must be
				// non-null only for QName and NOTATION content.
				String lexicalQName = (String) content;
				int colon = lexicalQName.indexOf(':');
				String prefix, local;
				if (colon < 0) {
					prefix = "";
					local = lexicalQName;
				} else {
					prefix = lexicalQName.substring(0, colon);
					local = lexicalQName.substring(colon + 1);
				}
				NamespaceMapping mapping = container
						.getNamespaceMappingForPrefix(prefix, true);
				String uri = mapping.getUri();
				if (type instanceof QNameDataType) {
					// QName and NOTATION are built from the same prefix, URI and local name; only
					// the value class differs.
					return new QNameValue(prefix, uri, local, null);
				} else {
					return new NotationValue(prefix, uri, local, (AtomicType) null);
				}

			} else {
				// Any other string type, plain string included, becomes xs:string with no lexical
				// check.
				return new StringValue((String) content);
			}

		} else if (content instanceof Double) {
			// Double, Float and BigDecimal map one to one onto xs:double, xs:float and xs:decimal,
			// whatever the data type says.
			return new DoubleValue(((Double) content).doubleValue());

		} else if (content instanceof Float) {
			return new FloatValue(((Float) content).floatValue());

		} else if (content instanceof BigDecimal) {
			return new DecimalValue((BigDecimal) content);

		} else if (content instanceof BigInteger) {
			// The data type picks the integer subtype. Passing false to convertToSubType tells
			// Saxon the caller vouches for the range, so the value is only relabelled and not
			// checked; the returned result is not used.
			if (type instanceof NegativeIntegerDataType) {
				BigIntegerValue b = new BigIntegerValue((BigInteger) content);
				b.convertToSubType(BuiltInAtomicType.NEGATIVE_INTEGER, false);
				return b;
			} else if (type instanceof NonPositiveIntegerDataType) {
				BigIntegerValue b = new BigIntegerValue((BigInteger) content);
				b.convertToSubType(BuiltInAtomicType.NON_POSITIVE_INTEGER,
						false);
				return b;
			} else if (type instanceof PositiveIntegerDataType) {
				BigIntegerValue b = new BigIntegerValue((BigInteger) content);
				b.convertToSubType(BuiltInAtomicType.POSITIVE_INTEGER, false);
				return b;
			} else if (type instanceof NonNegativeIntegerDataType) {
				BigIntegerValue b = new BigIntegerValue((BigInteger) content);
				b.convertToSubType(BuiltInAtomicType.NON_NEGATIVE_INTEGER,
						false);
				return b;
			} else if (type instanceof UnsignedLongDataType) {
				BigIntegerValue b = new BigIntegerValue((BigInteger) content);
				b.convertToSubType(BuiltInAtomicType.UNSIGNED_LONG, false);
				return b;
			} else {
				// A BigInteger with any other type becomes plain xs:integer.
				return new BigIntegerValue((BigInteger) content);
			}

		} else if (content instanceof Long) {
			// A Long can carry an unsignedInt, whose top value 4294967295 is beyond the range of
			// int; otherwise it is labelled xs:long.
			if (type instanceof UnsignedIntDataType) {
				Int64Value i64 = new Int64Value(((Long) content).longValue());
				i64.convertToSubType(BuiltInAtomicType.UNSIGNED_INT, false);
				return i64;
			} else {
				Int64Value i64 = new Int64Value(((Long) content).longValue());
				i64.convertToSubType(BuiltInAtomicType.LONG, false);
				return i64;
			}
		} else if (content instanceof Integer) {
			// An Integer can carry an unsignedShort, whose top value 65535 is beyond the range of
			// short, which tops out at 32767.
			if (type instanceof UnsignedShortDataType) {
				Int64Value i64 = new Int64Value(((Integer) content).intValue());
				i64.convertToSubType(BuiltInAtomicType.UNSIGNED_SHORT, false);
				return i64;
			} else {
				Int64Value i64 = new Int64Value(((Integer) content).intValue());
				i64.convertToSubType(BuiltInAtomicType.INT, false);
				return i64;
			}

		} else if (content instanceof Short) {
			// A Short can carry an unsignedByte, whose top value 255 is beyond the range of byte,
			// which tops out at 127.
			if (type instanceof UnsignedByteDataType) {
				Int64Value i64 = new Int64Value(((Short) content).intValue());
				i64.convertToSubType(BuiltInAtomicType.UNSIGNED_BYTE, false);
				return i64;
			} else {
				Int64Value i64 = new Int64Value(((Short) content).intValue());
				i64.convertToSubType(BuiltInAtomicType.SHORT, false);
				return i64;
			}

		} else if (content instanceof Byte) {
			// A Byte is always labelled xs:byte, with no unsigned case.
			Int64Value i64 = new Int64Value(((Byte) content).intValue());
			i64.convertToSubType(BuiltInAtomicType.BYTE, false);
			return i64;
		} else if (content instanceof Character) {
			// A Character becomes a one-character xs:string.
			return convertToStringValue(((Character) content).charValue() + "",
					BuiltInAtomicType.STRING);
		} else if (content instanceof Boolean) {
			return BooleanValue.get(((Boolean) content).booleanValue());

		} else if (content instanceof byte[]) {
			// Only base64Binary and hexBinary types are handled. Any other type leaves the branch
			// without returning and reaches the toString() fallback at the end.
			if (type instanceof Base64BinaryDataType) {
				return new Base64BinaryValue((byte[]) content);
			} else if (type instanceof HexBinaryDataType) {
				return new HexBinaryValue((byte[]) content);
			}

		} else {
			// Picks the narrowest duration type. With no years or months the result is
			// dayTimeDuration; this includes an all-zero duration, which passes the first test.
			// With only years and months it is yearMonthDuration, and a mix gives a general
			// duration. Milliseconds are multiplied by 1000 because Saxon takes microseconds.
			if (content instanceof ISO8601Duration) {
				ISO8601Duration duration = (ISO8601Duration) content;

				if (duration.getYear() == 0 && duration.getMonth() == 0) {
					return new DayTimeDurationValue(duration.isNegative() ? -1
							: +1, duration.getDay(), duration.getHour(),
							duration.getMinute(), duration.getSecond(),
							duration.getMilliSecond() * 1000);
				} else if (duration.getDay() == 0 && duration.getHour() == 0
						&& duration.getMinute() == 0
						&& duration.getSecond() == 0
						&& duration.getMilliSecond() == 0) {
					// Years fold into months with the sign applied, e.g. a negative duration of 1
					// year 2 months gives -(12*1+2) = -14 months.
					return YearMonthDurationValue
							.fromMonths((duration.isNegative() ? -1 : +1)
									* (12 * duration.getYear() + duration
											.getMonth()));
				} else {
					// DurationValue takes a positive flag instead of a sign, hence the negation of
					// isNegative().
					return new DurationValue(!duration.isNegative(), duration
							.getYear(), duration.getMonth(),
							duration.getDay(), duration.getHour(), duration
									.getMinute(), duration.getSecond(),
							duration.getMilliSecond() * 1000);
				}

			} else if (content instanceof ISO8601Date) {
				ISO8601Date date = (ISO8601Date) content;
				// The offset is held in minutes, e.g. zone hour 5 and minute 30 with
				// isZoneNegative() give -330. The full year is century*100+year, e.g. century 12
				// and year 7 give 1207.
				int tz = date.getZoneHour() * 60 + date.getZoneMinute();
				if (date.isZoneNegative()) {
					tz = -tz;
				}
				// An offset of zero without isUTC() builds a date with no timezone, as for dateTime
				// below.
				if (!date.isUTC() && tz == 0) {
					return new DateValue(date.getCentury() * 100
							+ date.getYear(), (byte) date.getMonth(),
							(byte) date.getDay());
				} else {
					return new DateValue(date.getCentury() * 100
							+ date.getYear(), (byte) date.getMonth(),
							(byte) date.getDay(), tz, true);
				}

			} else if (content instanceof ISO8601DateTime) {
				ISO8601DateTime dt = (ISO8601DateTime) content;
				int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
				if (dt.isZoneNegative()) {
					tz = -tz;
				}
				if (!dt.isUTC() && tz == 0) {
					// DateTime doesn't record the difference between not being
					// given a timezone and being given +00:00
					tz = Integer.MIN_VALUE;
				}
				// As for durations, milliseconds times 1000 give the microseconds Saxon expects;
				// month, day, hour, minute and second fit in bytes.
				return new DateTimeValue(dt.getCentury() * 100 + dt.getYear(),
						(byte) dt.getMonth(), (byte) dt.getDay(),
						(byte) dt.getHour(), (byte) dt.getMinute(),
						(byte) dt.getSecond(), dt.getMilliSecond() * 1000, tz,
						true);

			} else if (content instanceof ISO8601Time) {
				ISO8601Time dt = (ISO8601Time) content;
				int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
				if (dt.isZoneNegative()) {
					tz = -tz;
				}
				// As for dateTime, only isUTC() marks a zone; without it there is none.
				return new TimeValue((byte) dt.getHour(),
						(byte) dt.getMinute(), (byte) dt.getSecond(), dt
								.getMilliSecond() * 1000, dt.isUTC() ? tz : Integer.MIN_VALUE);

			} else if (content instanceof ISO8601GYear) {
				// For this and the other g-types below, the offset is computed as for dates but
				// kept only when isUTC() is true. Otherwise Integer.MIN_VALUE is passed, which
				// Saxon treats as no timezone.
				ISO8601GYear dt = (ISO8601GYear) content;
				int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
				if (dt.isZoneNegative()) {
					tz = -tz;
				}
				return new GYearValue(dt.getCentury() * 100 + dt.getYear(),
						dt.isUTC() ? tz : Integer.MIN_VALUE, true);

			} else if (content instanceof ISO8601GYearMonth) {
				ISO8601GYearMonth dt = (ISO8601GYearMonth) content;
				int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
				if (dt.isZoneNegative()) {
					tz = -tz;
				}
				return new GYearMonthValue(
						dt.getCentury() * 100 + dt.getYear(),
						(byte) dt.getMonth(), dt.isUTC() ? tz : Integer.MIN_VALUE, true);

			} else if (content instanceof ISO8601GMonth) {
				ISO8601GMonth dt = (ISO8601GMonth) content;
				int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
				if (dt.isZoneNegative()) {
					tz = -tz;
				}
				return new GMonthValue((byte) dt.getMonth(), dt.isUTC() ? tz : Integer.MIN_VALUE);

			} else if (content instanceof ISO8601GMonthDay) {
				ISO8601GMonthDay dt = (ISO8601GMonthDay) content;
				int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
				if (dt.isZoneNegative()) {
					tz = -tz;
				}
				return new GMonthDayValue((byte) dt.getMonth(),
						(byte) dt.getDay(), dt.isUTC() ? tz : Integer.MIN_VALUE);

			} else if (content instanceof ISO8601GDay) {
				ISO8601GDay dt = (ISO8601GDay) content;
				int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
				if (dt.isZoneNegative()) {
					tz = -tz;
				}
				return new GDayValue((byte) dt.getDay(), dt.isUTC() ? tz : Integer.MIN_VALUE);

			} else if (content instanceof String[]) {
				// For NMTOKENS, ENTITIES and IDREFS, each item is converted on its own to the item
				// type and the items are returned as a sequence. Any other String[] is joined with
				// single spaces into one untypedAtomic value, e.g. {"a","b","c"} gives "a b c",
				// and an empty array gives "".
				String[] list = (String[]) content;

				BuiltInAtomicType bat = null;
				if (type instanceof NMTokensDataType) {
					bat = BuiltInAtomicType.NMTOKEN;
				} else if (type instanceof EntitiesDataType) {
					bat = BuiltInAtomicType.ENTITY;
				} else if (type instanceof IDRefsDataType) {
					bat = BuiltInAtomicType.IDREF;
				}

				if (bat != null) {
					StringValue values[] = new StringValue[list.length];
					for (int i = 0; i < list.length; i++) {
						values[i] = convertToStringValue(list[i],
								bat);
					}
					return new AtomicArray((AtomicValue[]) values);
				} else {
					// The buffer starts with room for 100 characters and grows as needed;
					// condense() trims it to the final length before it is wrapped.
					FastStringBuffer sb = new FastStringBuffer(100);
					for (int i = 0; i < list.length; i++) {
						if (i != 0) {
							sb.append(' ');
						}
						sb.append(list[i]);
					}
					return new UntypedAtomicValue(sb.condense());
				}

			} else if (LOG.isEnabledFor(Level.WARN)) {
				LOG.warn("Warning: ValueConverter: unknown type: "
						+ type.getClass().getName() +
						" - " + type.getName());
			}
		}
		// Reached by unrecognised content, by a Date whose type has neither date nor time set, and
		// by byte[] whose type is neither binary type. getSchemaType returns xs:string for these
		// same cases.
		return new StringValue(content.toString());
	}

	/**
	 * Convert a data object and data type to the fingerprint of the
	 * equivalent Saxon SchemaType object.
	 * 
	 * @param content the content of the data object
	 * @param type the data type
	 * @return the fingerprint of the equivalent Saxon SchemaType object
	 */
	static int getTypeAnnotation(Object content, DataType type) {
		// The fingerprint is the integer Saxon uses to identify the schema type's name, taken from
		// the type getSchemaType chooses.
		return getSchemaType(content, type).getFingerprint();
	}
	
	/**
	 * Keep these branches in step with convertToValue, or values will carry the wrong annotation.
	 * Unlike convertToValue, a Date is classified here directly, because nothing rewrites the
	 * content first. Null content matches no branch, so after the warning, when logging allows it,
	 * it gets xs:string, matching the zero-length string convertToValue returns.
	 */
	static SchemaType getSchemaType(Object content, DataType type) {
		if (type instanceof ComplexDataType) {
			type = ((ComplexDataType) type).getContentType();
		}
		// Same order as convertToValue's string branch, with QName and NOTATION split into
		// separate results.
		if (content instanceof String) {
			if (type instanceof AnyURIDataType) {
				return BuiltInAtomicType.ANY_URI;
			} else if (type instanceof LanguageDataType) {
				return BuiltInAtomicType.LANGUAGE;
			} else if (type instanceof NMTokenDataType) {
				return BuiltInAtomicType.NMTOKEN;
			} else if (type instanceof IDDataType) {
				return BuiltInAtomicType.ID;
			} else if (type instanceof IDRefDataType) {
				return BuiltInAtomicType.IDREF;
			} else if (type instanceof EntityDataType) {
				return BuiltInAtomicType.ENTITY;
			} else if (type instanceof NCNameDataType) {
				return BuiltInAtomicType.NCNAME;
			} else if (type instanceof NameDataType) {
				return BuiltInAtomicType.NAME;
			} else if (type instanceof TokenDataType) {
				return BuiltInAtomicType.TOKEN;
			} else if (type instanceof NormalizedStringDataType) {
				return BuiltInAtomicType.NORMALIZED_STRING;
			} else if (type instanceof QNameDataType) {
				return BuiltInAtomicType.QNAME;
			} else if (type instanceof NotationDataType) {
				return BuiltInAtomicType.NOTATION;
			} else {
				return BuiltInAtomicType.STRING;
			}

		} else if (content instanceof Double) {
			return BuiltInAtomicType.DOUBLE;

		} else if (content instanceof Float) {
			return BuiltInAtomicType.FLOAT;

		} else if (content instanceof BigDecimal) {
			return BuiltInAtomicType.DECIMAL;

		} else if (content instanceof BigInteger) {
			if (type instanceof NegativeIntegerDataType) {
				return BuiltInAtomicType.NEGATIVE_INTEGER;
			} else if (type instanceof NonPositiveIntegerDataType) {
				return BuiltInAtomicType.NON_POSITIVE_INTEGER;
			} else if (type instanceof PositiveIntegerDataType) {
				return BuiltInAtomicType.POSITIVE_INTEGER;
			} else if (type instanceof NonNegativeIntegerDataType) {
				return BuiltInAtomicType.NON_NEGATIVE_INTEGER;
			} else if (type instanceof UnsignedLongDataType) {
				return BuiltInAtomicType.UNSIGNED_LONG;
			} else {
				return BuiltInAtomicType.INTEGER;
			}

		} else if (content instanceof Long) {
			if (type instanceof UnsignedIntDataType) {
				return BuiltInAtomicType.UNSIGNED_INT;
			} else {
				return BuiltInAtomicType.LONG;
			}
		} else if (content instanceof Integer) {
			if (type instanceof UnsignedShortDataType) {
				return BuiltInAtomicType.UNSIGNED_SHORT;
			} else {
				return BuiltInAtomicType.INT;
			}

		} else if (content instanceof Short) {
			if (type instanceof UnsignedByteDataType) {
				return BuiltInAtomicType.UNSIGNED_BYTE;
			} else {
				return BuiltInAtomicType.SHORT;
			}

		} else if (content instanceof Byte) {
			return BuiltInAtomicType.BYTE;
		} else if (content instanceof Character) {
			return BuiltInAtomicType.STRING;
		} else if (content instanceof Boolean) {
			return BuiltInAtomicType.BOOLEAN;

		} else if (content instanceof byte[]) {
			// Any other byte[] type drops through to the xs:string default, matching the
			// toString() fallback in convertToValue.
			if (type instanceof Base64BinaryDataType) {
				return BuiltInAtomicType.BASE64_BINARY;
			} else if (type instanceof HexBinaryDataType) {
				return BuiltInAtomicType.HEX_BINARY;
			}

		} else {
			// Mirrors the Date rewrite in convertToValue: both flags give dateTime, date alone
			// gives date, and time alone gives time.
			if (content instanceof Date) {
				if (type instanceof GenericDateDataType) {
					GenericDateDataType dtType = (GenericDateDataType) type;
					if (dtType.isDate() && dtType.isTime()) {
						return BuiltInAtomicType.DATE_TIME;
					} else if (dtType.isDate()) {
						return BuiltInAtomicType.DATE;
					} else if (dtType.isTime()) {
						return BuiltInAtomicType.TIME;
					}
				}
				// Any other Date is left as is by convertToValue and becomes its toString() form.
				return BuiltInAtomicType.STRING;
			} else if (content instanceof ISO8601Duration) {
				ISO8601Duration duration = (ISO8601Duration) content;
				// Must use the same tests as the duration branch of convertToValue, e.g. 1 year 1
				// day is a general duration in both.
				if (duration.getYear() == 0 && duration.getMonth() == 0) {
					return BuiltInAtomicType.DAY_TIME_DURATION;
				} else if (duration.getDay() == 0 && duration.getHour() == 0
						&& duration.getMinute() == 0
						&& duration.getSecond() == 0
						&& duration.getMilliSecond() == 0) {
					return BuiltInAtomicType.YEAR_MONTH_DURATION;
				} else {
					return BuiltInAtomicType.DURATION;
				}

			} else if (content instanceof ISO8601Date) {
				return BuiltInAtomicType.DATE;

			} else if (content instanceof ISO8601DateTime) {
				return BuiltInAtomicType.DATE_TIME;

			} else if (content instanceof ISO8601Time) {
				return BuiltInAtomicType.TIME;

			} else if (content instanceof ISO8601GYear) {
				return BuiltInAtomicType.G_YEAR;

			} else if (content instanceof ISO8601GYearMonth) {
				return BuiltInAtomicType.G_YEAR_MONTH;

			} else if (content instanceof ISO8601GMonth) {
				return BuiltInAtomicType.G_MONTH;

			} else if (content instanceof ISO8601GMonthDay) {
				return BuiltInAtomicType.G_MONTH_DAY;

			} else if (content instanceof ISO8601GDay) {
				return BuiltInAtomicType.G_DAY;

			} else if (content instanceof String[]) {
				// These three are list types, not atomic ones, which is why the method returns
				// SchemaType. Other string arrays match the joined untypedAtomic value.
				if (type instanceof NMTokensDataType) {
					return BuiltInListType.NMTOKENS;
				} else if (type instanceof EntitiesDataType) {
					return BuiltInListType.ENTITIES;
				} else if (type instanceof IDRefsDataType) {
					return BuiltInListType.IDREFS;
				} else {
					return BuiltInAtomicType.UNTYPED_ATOMIC;
				}

			} else if (LOG.isEnabledFor(Level.WARN)) {
				LOG.warn("Warning: ValueConverter: unknown type: "
						+ type.getClass().getName() +
						" - " + type.getName());
			}
		}

		// Default for every case not returned above, including Character.
		return BuiltInAtomicType.STRING;
	}

	/**
	 * A String is returned unchanged, with no QName resolution and no subtype check. Any other
	 * value, null included, goes through convertToValue and takes that value's string form, e.g.
	 * Integer 42 gives "42", Boolean true gives "true", and null gives "".
	 */
	static String convertToString(Object value, DataType dt, ComplexDataObject container) throws XPathException {
		if (value instanceof String) {
			return (String) value;
		} else {
			return convertToValue(value, dt, container).getStringValue();
		}
	}
}
