package biz.c24.io.api.data.fpml;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.saxon.SaxonXPath;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class FpMLValidator
{
    public static boolean isParametric(ComplexDataObject message)
    {
        try
        {
            // The message counts as parametric when it has no cashflows element, or when any
            // cashflowsMatchParameters is 'true'; its string value is compared, since a boolean
            // element's typed value cannot be compared with a string. An XPath failure is read as
            // not parametric.
            return new SaxonXPath("count(//cashflows) = 0 or //cashflows/cashflowsMatchParameters/string() = 'true'").getBoolean(message);
        }
        catch(IOXPathException e)
        {
            return false;
        }
    }

    public static boolean isFrequencyEquivalent(final String firstPeriod, final int firstMultiplier, final String secondPeriod, final int secondMultiplier)
    {
        // The same period code needs exactly the same multiplier. The conversions below take the
        // smaller unit first, so a pair given the other way round is swapped, and 12M and 1Y match
        // in either order.
        if (firstPeriod.equals(secondPeriod))
        {
            if (secondMultiplier == firstMultiplier)
                return true;
            else
                return false;
        }
        if ((firstPeriod.equals("Y") && secondPeriod.equals("M")) || (firstPeriod.equals("M") && secondPeriod.equals("W"))
                || (firstPeriod.equals("W") && secondPeriod.equals("D")))
            return isFrequencyEquivalent(secondPeriod, secondMultiplier, firstPeriod, firstMultiplier);
        // Y = 12M
        if (firstPeriod.equals("M") && secondPeriod.equals("Y"))
        {
            if (secondMultiplier * 12 == firstMultiplier)
                return true;
            else
                return false;
        }

        // M = 4W
        if (firstPeriod.equals("W") && secondPeriod.equals("M"))
        {
            if (secondMultiplier * 4 == firstMultiplier)
                return true;
            else
                return false;
        }

        // Week= 7Day
        if (firstPeriod.equals("D") && secondPeriod.equals("W"))
        {
            if (secondMultiplier * 7 == firstMultiplier)
                return true;
            else
                return false;
        }

        // 1Day = Daily
        if (firstPeriod.equals("D") && firstMultiplier == 1)
            return true;
        if (secondPeriod.equals("D") && secondMultiplier == 1)
            return true;

        // 1Term = Term
        if (firstPeriod.equals("T") && firstMultiplier == 1)
            return true;
        if (secondPeriod.equals("T") && secondMultiplier == 1)
            return true;

        return false;
    }

    /**
     * Tests whether set of period date increments represented by the second period is an integer multiple of the first period.
     * (e.g. Period 1 (M 1) and Period 2 (Y 1) would match).
     * @param firstPeriod The first period probable factor
     * @param firstMultiplier the first period multiplier
     * @param secondPeriod The second period probable multiple
     * @param secondMultiplier the second period multiplier
     * @return true if the second period date set is an integer multiple of the first periods
     */
    public static boolean isIntegerMultiple(final String firstPeriod, final int firstMultiplier, final String secondPeriod, final int secondMultiplier)
    {
        if (firstPeriod.equals(secondPeriod))
        {
            // The second multiplier must be a whole multiple of the first. A first multiplier of 0
            // throws ArithmeticException here and in the other modulo tests below.
            if (secondMultiplier%firstMultiplier == 0)
                return true;
            else
                return false;
        }
        // A first period in the larger unit is counted in the second's unit: 1Y as 12M, 1M as 4W
        // and 1W as 7D, so 12M is a multiple of 1Y as 1Y is of 12M.
        if (firstPeriod.equals("Y") && secondPeriod.equals("M"))
            return isIntegerMultiple(secondPeriod, firstMultiplier * 12, secondPeriod, secondMultiplier);
        if (firstPeriod.equals("M") && secondPeriod.equals("W"))
            return isIntegerMultiple(secondPeriod, firstMultiplier * 4, secondPeriod, secondMultiplier);
        if (firstPeriod.equals("W") && secondPeriod.equals("D"))
            return isIntegerMultiple(secondPeriod, firstMultiplier * 7, secondPeriod, secondMultiplier);
        // Y = n*12M
        if (firstPeriod.equals("M") && secondPeriod.equals("Y"))
        {
            // One year counts as 12 months. For example, 1Y is a multiple of 3M because 12 % 3 ==
            // 0.
            if ((secondMultiplier * 12)%firstMultiplier == 0)
                return true;
            else
                return false;
        }

        // M = n*4W
        if (firstPeriod.equals("W") && secondPeriod.equals("M"))
        {
            // A month counts as exactly 4 weeks, so 1M is a multiple of 2W.
            if ((secondMultiplier * 4)%firstMultiplier == 0)
                return true;
            else
                return false;
        }

        // W = n*7D
        if (firstPeriod.equals("D") && secondPeriod.equals("W"))
        {
            if ((secondMultiplier * 7)%firstMultiplier == 0)
                return true;
            else
                return false;
        }

        // 1Day = Daily
        if (firstPeriod.equals("D") && firstMultiplier == 1)
            return true;

        // 1Term = Term
        if (secondPeriod.equals("T") && secondMultiplier == 1)
            return true;

        return false;
    }

    public static boolean isPeriodMultiple(ISO8601Date firstDate, ISO8601Date secondDate, String period, int multiplier)
    {
        // Both calendars use the default time zone and locale. Period codes other than D, W, M and
        // Y are not checked and give true.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(firstDate.toDate());
        c2.setTime(secondDate.toDate());
        if (period.equals("D"))
        {
            // difference in days must be a whole number of the given days
            if (Math.round((c2.getTime().getTime() - c1.getTime().getTime())/(1000.0*60*60*24)) % multiplier != 0 )
                return false;
        }
        if (period.equals("W"))
        {
            // difference in days must be a whole number of the given weeks; the days are rounded,
            // as a daylight saving change makes one of them an hour shorter or longer
            if (Math.round((c2.getTime().getTime() - c1.getTime().getTime())/(1000.0*60*60*24)) % (7*multiplier) != 0 )
                return false;
        }
        if (period.equals("M"))
        {
            // A monthly multiple needs the same day of the month and a month count divisible by
            // the multiplier. For example, 15 January and 15 July with multiplier 3 give 6 months,
            // which passes.
            if (c2.get(Calendar.DAY_OF_MONTH) != c1.get(Calendar.DAY_OF_MONTH) ||
                 ( (c2.get(Calendar.YEAR)-c1.get(Calendar.YEAR))*12+c2.get(Calendar.MONTH)-c1.get(Calendar.MONTH))%multiplier != 0)
                return false;
        }
        if (period.equals("Y"))
        {
            // A yearly multiple needs the same day of the month and a month gap divisible by 12
            // times the multiplier, which puts both dates in the same month.
            if (c2.get(Calendar.DAY_OF_MONTH) != c1.get(Calendar.DAY_OF_MONTH) ||
                    ((c2.get(Calendar.YEAR)-c1.get(Calendar.YEAR))*12+c2.get(Calendar.MONTH)-c1.get(Calendar.MONTH))%(multiplier*12) != 0)
                return false;
        }
        return true;
    }

    public static RegularPeriod calculateRegularPeriod(ComplexDataObject calculationPeriodDates) throws FpMLValidationException
    {
        ISO8601Date effectiveDate = null;
        ISO8601Date terminationDate = null;

        /*
         * First we determine the start and end of the CalculationPeriodDates
         * these can be any of the following combinations
         * 
         *  Effective/Termination
         *  Effective/RelativeTermination
         *  Relative/Termination
         *  Relative/RelativeTermination
         */

        if( calculationPeriodDates.containsElementDecl("effectiveDate")) {
            effectiveDate = (ISO8601Date)((ComplexDataObject)((ComplexDataObject)calculationPeriodDates.getElement("effectiveDate")).getElement("unadjustedDate")).getContent();
        }
        else if( calculationPeriodDates.containsElementDecl(calculationPeriodDates.getElementDecl(0).getName())) {
            String firstSubGroup = calculationPeriodDates.getElementDecl(0).getName();
            ComplexDataObject effectiveDateOrRelativeEffectiveDateGroup = (ComplexDataObject)calculationPeriodDates.getElement(firstSubGroup);
            if( effectiveDateOrRelativeEffectiveDateGroup.containsElementDecl("effectiveDate") &&
                    ((ComplexDataObject)effectiveDateOrRelativeEffectiveDateGroup.getElement("effectiveDate")).containsElementDecl("unadjustedDate")) {
                effectiveDate = (ISO8601Date)((ComplexDataObject)((ComplexDataObject)effectiveDateOrRelativeEffectiveDateGroup.getElement("effectiveDate")).getElement("unadjustedDate")).getContent();
            }
            else {
                // This fallback reads the unadjusted date through AdjustableDate.model. If
                // effectiveDate is absent from the group, this line fails with a null dereference
                // instead of leaving the date null.
                ComplexDataObject effective = ((ComplexDataObject)effectiveDateOrRelativeEffectiveDateGroup.getElement("effectiveDate"));
                ComplexDataObject adjustableDateModel = (ComplexDataObject)effective.getElement("AdjustableDate.model");
                effectiveDate = (ISO8601Date)((ComplexDataObject)adjustableDateModel.getElement("unadjustedDate")).getContent();
            }
        }

        if( calculationPeriodDates.containsElementDecl("terminationDate")) {
            terminationDate = (ISO8601Date)((ComplexDataObject)((ComplexDataObject)calculationPeriodDates.getElement("terminationDate")).getElement("unadjustedDate")).getContent();
        }
        else if( calculationPeriodDates.containsElementDecl(calculationPeriodDates.getElementDecl(1).getName())) {
            String secondSubGroup = calculationPeriodDates.getElementDecl(1).getName();
            ComplexDataObject terminationDateOrRelativeTerminationDateGroup = (ComplexDataObject)calculationPeriodDates.getElement(secondSubGroup);
            if( terminationDateOrRelativeTerminationDateGroup.containsElementDecl("terminationDate") &&
                    ((ComplexDataObject)terminationDateOrRelativeTerminationDateGroup.getElement("terminationDate")).containsElementDecl("unadjustedDate")) {
                terminationDate = (ISO8601Date)( (ComplexDataObject)((ComplexDataObject)terminationDateOrRelativeTerminationDateGroup.getElement("terminationDate")).getElement("unadjustedDate")).getContent();
            }
            else {
                ComplexDataObject termination = ((ComplexDataObject)terminationDateOrRelativeTerminationDateGroup.getElement("terminationDate"));
                ComplexDataObject adjustableDateModel = (ComplexDataObject)termination.getElement("AdjustableDate.model");
                terminationDate = (ISO8601Date)((ComplexDataObject)adjustableDateModel.getElement("unadjustedDate")).getContent();
            }
        }

        ISO8601Date firstRegularPeriodStartDate = (ISO8601Date)calculationPeriodDates.getElement("firstRegularPeriodStartDate");
        ISO8601Date lastRegularPeriodEndDate = (ISO8601Date)calculationPeriodDates.getElement("lastRegularPeriodEndDate");

        ISO8601Date startDate = null;
        ISO8601Date endDate = null;

        // An explicit first regular period start date overrides the effective date, so any initial
        // stub is left out of the regular period.
        if( firstRegularPeriodStartDate != null) {
            startDate = firstRegularPeriodStartDate;
        }
        else {
            startDate = effectiveDate;
        }

        // An explicit last regular period end date overrides the termination date, so any final
        // stub is left out.
        if( lastRegularPeriodEndDate != null ) {
            endDate = lastRegularPeriodEndDate;
        }
        else {
            endDate = terminationDate;
        }

        // This never returns null; if either date is missing it throws. Callers' null checks on
        // the result therefore never take their true branch.
        if( startDate == null || endDate == null )
            throw new FpMLValidationException("FpMLValidator: Could not calculate regular period because start or end date not found");

        return new RegularPeriod(startDate,endDate);
    }

    /**
     * Tests whether the given date matches an unadjusted calculation period date for an InterestRateStream.
     * An FpMLValidationException is thrown if the provided interestRateStream cannot be tested.
     * @param interestRateStream The interest rate stream structure to test against
     * @param testDate the date to test
     * @return true if the testDate is an iteration of an unadjusted calculation period date
     */
    public static boolean matchesUnadjustedCalcPeriodDates(ComplexDataObject interestRateStream, ISO8601Date testDate)
            throws FpMLValidationException
    {
        try
        {
            if (interestRateStream.getElementCount("calculationPeriodDates") == 0)
                throw new FpMLValidationException("FpMLValidator: calculationPeriodDates element missing from InterestRateStream");

            ComplexDataObject calculationPeriodDates = (ComplexDataObject) interestRateStream.getElement("calculationPeriodDates");

            if (calculationPeriodDates.getElementCount("calculationPeriodFrequency") == 0)
                throw new FpMLValidationException("FpMLValidator: calculationPeriodDates/calculationPeriodFrequency element missing from InterestRateStream");

            ComplexDataObject calculationPeriodFrequency = (ComplexDataObject)calculationPeriodDates.getElement("calculationPeriodFrequency");

            // All three children must be present before they are read below; otherwise the later
            // lookups would fail or produce nulls.
            if (!IOXPathFactory.getInstance("count(periodMultiplier) > 0 and count(period) > 0 and count(rollConvention) > 0").getBoolean(calculationPeriodFrequency))
                throw new FpMLValidationException("FpMLValidator: calculationPeriodDates/calculationPeriodFrequency is missing mandatory child elements");

            int periodMultiplier = IOXPathFactory.getInstance("periodMultiplier").getNumber(calculationPeriodFrequency).intValue();
            String period = IOXPathFactory.getInstance("period").getObject(calculationPeriodFrequency).toString();
            String rollConvention = calculationPeriodFrequency.getElement("rollConvention").toString();

            RegularPeriod rp = calculateRegularPeriod(calculationPeriodDates);
            if( rp == null ) {
                return true;
            }
            else {
                // The test is reference identity against Boolean.TRUE, so only that exact object
                // counts as parametric; when cashflows are present with any other value, every
                // date is accepted.
                if (interestRateStream.getElementCount("cashflows") != 0 && ((ComplexDataObject)interestRateStream.getElement("cashflows")).getElement("cashflowsMatchParameters") != Boolean.TRUE) {
                    // Parametric == false, therefore we do not need to do subsequent tests on calc period dates.
                    return true;
                }
                else {
                    ISO8601Date nextCalcPeriodDate = rp.getStartDate();
                    // compareTo is compared with -1, not tested for being negative, so the loop
                    // runs only while the date compares strictly below the end and stops on equal
                    // or later.
                    while (nextCalcPeriodDate.compareTo(rp.getEndDate()) == -1) // next < end
                    {
                        if (testDate.compareTo(nextCalcPeriodDate) == 0) {
                            return true;
                        }
                        else {
                            // A term period has a single calculation period, so the walk jumps
                            // straight from the start to the end of the regular period.
                            if (period.equals("T")) {
                                nextCalcPeriodDate = rp.getEndDate();
                            }
                            else {
                                nextCalcPeriodDate = incrementDate(nextCalcPeriodDate, periodMultiplier, period, rollConvention, rp);
                            }
                        }
                    }
                    // last check case rp.getEndDate()
                    if (testDate.compareTo(nextCalcPeriodDate) == 0) {
                        return true;
                    }
                    return false;
                }
            }
        }
        catch( IOXPathException e )
        {
            throw new FpMLValidationException(e);
        }
    }

    /**
     * Tests whether the periodMultiplier and period in the interestRateStream calculationPeriodDates fits exactly within
     * the regular period.
     * @param calculationPeriodDates The Calculation Period Dates data object
     * @return True if the calculation period iterates exactly to the end of the regular period, false otherwise
     * @throws FpMLValidationException Raised when the calculation date fails to be tested
     */
    public static boolean dividesRegularPeriod(ComplexDataObject calculationPeriodDates)
            throws FpMLValidationException
    {
        try
        {
            if (calculationPeriodDates.getElementCount("calculationPeriodFrequency") == 0)
                throw new FpMLValidationException("FpMLValidator: calculationPeriodFrequency element missing from calculationPeriodDates");

            ComplexDataObject calculationPeriodFrequency = (ComplexDataObject)calculationPeriodDates.getElement("calculationPeriodFrequency");

            if (!IOXPathFactory.getInstance("count(periodMultiplier) > 0 and count(period) > 0 and count(rollConvention) > 0").getBoolean(calculationPeriodFrequency))
                throw new FpMLValidationException("FpMLValidator: calculationPeriodDates/calculationPeriodFrequency is missing mandatory child elements");

            int periodMultiplier = IOXPathFactory.getInstance("periodMultiplier").getNumber(calculationPeriodFrequency).intValue();
            String period = IOXPathFactory.getInstance("period").getObject(calculationPeriodFrequency).toString();
            String rollConvention = calculationPeriodFrequency.getElement("rollConvention").toString();

            // a term period always spans the whole regular period
            if( period.equals("T")) {
                return true;
            }
            else {
                RegularPeriod rp = calculateRegularPeriod(calculationPeriodDates);
                if( rp == null ) {
                    return true;
                }
                else {
                    ISO8601Date nextCalcPeriodDate = rp.getStartDate();
                    // The walk stops on the first date at or past the end; the period divides the
                    // regular period only if that date lands exactly on the end. A multiplier of 0
                    // or less makes incrementDate return the end date at once, so it always
                    // reports true.
                    while( nextCalcPeriodDate.compareTo(rp.getEndDate()) == -1 )
                    {
                        nextCalcPeriodDate = incrementDate(nextCalcPeriodDate,periodMultiplier,period, rollConvention,rp);
                    }
                    if( nextCalcPeriodDate.compareTo(rp.getEndDate()) == 0 )
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
        }
        catch(IOXPathException e)
        {
            throw new FpMLValidationException(e);
        }
    }

    /**
     * Increments an ISO8601Date by the given periodMultiplier and period, using the given roll convention.
     * If the period multiplier is not positive, the end date of the regular period is returned.
     * @param base The base date to increment
     * @param periodMultiplier The period multiple (>0)
     * @param period The type of period (e.g. M == month)
     * @param rollConvention The rule for calculating roll dates
     * @param rp The regular period whose end date defines the end point.
     * @return The incremented base date
     */
    private static ISO8601Date incrementDate(ISO8601Date base, int periodMultiplier, String period, String rollConvention, RegularPeriod rp)
    {
        StringBuffer year = new StringBuffer();
        year.append(base.getCentury());
        // Builds a four-digit year from the century and a two-digit year, so century 20 and year 5
        // give "2005". Without the padding the result would read "205".
        year.append(base.getYear()<10 ? "0"+base.getYear() : Short.toString(base.getYear()) );

        // GregorianCalendar months start at 0, so one is subtracted from the ISO month.
        GregorianCalendar baseGC = new GregorianCalendar(Integer.parseInt(year.toString()),base.getMonth()-1,base.getDay());
        // The calendar works in the base date's zone, in which the result is returned.
        if (base.getTimeZone() != null)
            baseGC.setTimeZone(base.getTimeZone());
        // A multiplier of 0 or less returns the end date, which keeps the callers' loops from
        // spinning on a date that never moves.
        if(periodMultiplier > 0 )
        {
            if(period.equals("D"))
                baseGC.add(Calendar.DAY_OF_MONTH,periodMultiplier);
            else if(period.equals("W"))
                baseGC.add(Calendar.WEEK_OF_YEAR,periodMultiplier);
            else if(period.equals("M"))
            {
                // Calendar.add already caps the day at the target month's last day, so 31 January
                // plus 1 month gives 28 or 29 February before the roll convention is applied.
                baseGC.add(Calendar.MONTH,periodMultiplier);
                if(rollConvention.equals("EOM"))
                    baseGC.set(Calendar.DAY_OF_MONTH,baseGC.getActualMaximum(Calendar.DAY_OF_MONTH));
                else
                {
                    try
                    {
                        int day = Integer.parseInt(rollConvention);
                        // Clamps the roll day to the month's length, so a roll day of 31 in a
                        // 30-day month gives the 30th. A roll convention that is not a number and
                        // not EOM leaves the day as Calendar.add left it.
                        baseGC.set(Calendar.DAY_OF_MONTH,day <= baseGC.getActualMaximum(Calendar.DAY_OF_MONTH) ? day : baseGC.getActualMaximum(Calendar.DAY_OF_MONTH));
                    }
                    catch(NumberFormatException nfe){}
                }
            }
            else if(period.equals("Y"))
            {
                baseGC.add(Calendar.YEAR,periodMultiplier);
                if(rollConvention.equals("EOM"))
                    baseGC.set(Calendar.DAY_OF_MONTH,baseGC.getActualMaximum(Calendar.DAY_OF_MONTH));
                else
                {
                    try
                    {
                        int day = Integer.parseInt(rollConvention);
                        baseGC.set(Calendar.DAY_OF_MONTH,day <= baseGC.getActualMaximum(Calendar.DAY_OF_MONTH) ? day : baseGC.getActualMaximum(Calendar.DAY_OF_MONTH));
                    }
                    catch(NumberFormatException nfe){}
                }
            }
            // The result is built from the calendar's millis in the base date's zone, which is
            // copied to it.
            return new ISO8601Date(baseGC.getTimeInMillis(),base.getTimeZone());
        }
        else {
            return rp.getEndDate();
        }
    }

    /**
     * Only this class can create the exception; callers receive it when structure is missing or an
     * XPath fails.
     */
    public static class FpMLValidationException extends Exception
    {
        FpMLValidationException(String msg)
        {
            super(msg);
        }
        FpMLValidationException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Holds the regular span, from the first regular start date (or effective date) to the last
     * regular end date (or termination date). The dates are stored as given.
     */
    public static class RegularPeriod
    {
        ISO8601Date startDate;
        ISO8601Date endDate;

        public RegularPeriod(ISO8601Date startDate, ISO8601Date endDate)
        {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public ISO8601Date getStartDate()
        {
            return startDate;
        }

        public ISO8601Date getEndDate()
        {
            return endDate;
        }
    }
}
