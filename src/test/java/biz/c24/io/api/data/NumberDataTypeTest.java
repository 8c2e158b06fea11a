package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.util.Locale;

import org.junit.Test;

/**
 * BigDecimal results compare scale as well as value, so the expected numbers below are written
 * with the exact digits the text carries.
 */
public class NumberDataTypeTest {

    @Test
    public void decimalAndIntegerRoundTripWithPattern() throws Exception {
        DecimalDataType decimal = new DecimalDataType();
        // The UK locale fixes ',' as grouping and '.' as decimal separator, so the pattern reads
        // the same text on any machine.
        decimal.setLocale(Locale.UK);
        decimal.setFormatPattern("#,##0.00");
        Object d = decimal.parseObject("1,234.50");
        // BigDecimal equality includes scale, so this checks that the trailing zero survives;
        // 1234.5 would not be equal.
        assertEquals(new BigDecimal("1234.50"), d);
        assertEquals("1,234.50", decimal.formatObject(d));

        IntegerDataType integer = new IntegerDataType();
        integer.setLocale(Locale.UK);
        integer.setFormatPattern("#,##0");
        Object i = integer.parseObject("1,234,567");
        assertEquals(BigInteger.valueOf(1234567), i);
        assertEquals("1,234,567", integer.formatObject(i));
    }

    @Test
    public void decimalSeparatorNeverShownInLocaleWithDotGrouping() throws Exception {
        // In German the '.' groups and the ',' separates the fraction: only the ',' goes.
        NumberDataType number = new NumberDataType();
        // In German, 1234.50 formats as "1.234,50". Dropping only the decimal separator leaves
        // "1.23450".
        number.setLocale(Locale.GERMANY);
        number.setFormatPattern("#,##0.00");
        number.setDecimalSeparatorNeverShown(true);
        assertEquals("1.23450", number.formatObject(new BigDecimal("1234.50")));

        DecimalDataType decimal = new DecimalDataType();
        decimal.setLocale(Locale.GERMANY);
        decimal.setFormatPattern("#,##0.00");
        decimal.setDecimalSeparatorNeverShown(true);
        assertEquals("1.23450", decimal.formatObject(new BigDecimal("1234.50")));
    }

    @Test
    public void decimalAndIntegerRoundTripWithoutPattern() throws Exception {
        DecimalDataType decimal = new DecimalDataType();
        Object d = decimal.parseObject("-12345678901234567890.123456789");
        assertEquals(new BigDecimal("-12345678901234567890.123456789"), d);
        // Plain digits: no grouping, full precision, '.' whatever the default locale.
        assertEquals("-12345678901234567890.123456789", decimal.formatObject(d));
        // Exponent form is accepted and written back in plain digits: 1.5E3 is 1500.
        assertEquals("1500", decimal.formatObject(decimal.parseObject("1.5E3")));

        IntegerDataType integer = new IntegerDataType();
        Object i = integer.parseObject("-42");
        assertEquals(BigInteger.valueOf(-42), i);
        assertEquals("-42", integer.formatObject(i));
    }

    @Test
    public void parseReadsNumberAtFrontOfText() {
        DecimalDataType decimal = new DecimalDataType();
        ParsePosition pp = new ParsePosition(0);
        // Reading from the front stops at the first character that is not part of a number. The
        // index moves past "12.5", to 4.
        assertEquals(new BigDecimal("12.5"), decimal.parseObject("12.5abc", true, pp));
        assertEquals(4, pp.getIndex());

        pp = new ParsePosition(0);
        // With no number at the front, the result is null and the position stays at 0.
        assertNull(decimal.parseObject("abc", true, pp));
        assertEquals(0, pp.getIndex());
    }

    @Test
    public void wholeTextMustBeANumber() {
        try {
            // Without a position the whole text must be a number, so trailing text fails as a
            // format error.
            new DecimalDataType().parseObject("12.5abc");
            fail("trailing text accepted");
        } catch (ParserException e) {
            assertSame(ValidationResultEnum.FAILED_FORMAT_ERROR, e.getResult());
        }
    }

    @Test
    public void digitLimitsFailValidation() throws Exception {
        DecimalDataType decimal = new DecimalDataType();
        // 123.40 has five digits in all and two after the point, right at both limits. 1234.56 has
        // six digits, and 1.234 has three fraction digits.
        decimal.setMaxTotalDigits(5);
        decimal.setMaxFractionDigits(2);
        Element e = new Element("amount", 1, 1, decimal, new DataModel());

        assertTrue(decimal.validateProperties(new BigDecimal("123.40"), e, null, new ValidationManager()));
        assertInvalid(decimal, e, new BigDecimal("1234.56"));
        assertInvalid(decimal, e, new BigDecimal("1.234"));
    }

    @Test
    public void rangeFacetsFailValidation() throws Exception {
        IntegerDataType integer = new IntegerDataType();
        // The range is 1 inclusive to 10 exclusive: 9 is in, 0 is below it, and 10 is excluded.
        integer.setMinInclusive(integer.parseObject("1"));
        integer.setMaxExclusive(integer.parseObject("10"));
        Element e = new Element("count", 1, 1, integer, new DataModel());

        assertTrue(integer.validateProperties(BigInteger.valueOf(9), e, null, new ValidationManager()));
        assertInvalid(integer, e, BigInteger.ZERO);
        assertInvalid(integer, e, BigInteger.TEN);
    }

    /**
     * A failed facet throws rather than returning false. Range failures report
     * FAILED_INVALID_LENGTH, as digit failures do.
     */
    private static void assertInvalid(NumberDataType type, Element e, Object value) {
        try {
            type.validateProperties(value, e, null, new ValidationManager());
            fail(value + " passed validation");
        } catch (ValidationException ve) {
            assertSame(ValidationResultEnum.FAILED_INVALID_LENGTH, ve.getValidationResult());
        }
    }
}
