package biz.c24.io.api.transform;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.PadJustificationEnum;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Map class which contains map logic and built in functions
 */
public abstract class Map
{
	public Boolean functionGreaterThanOrEqual(Number arg1, Number arg2)
	{
		Boolean res;
		// BigDecimal compareTo ignores scale, so 2.0 and 2.00 count as equal. On the double path a
		// NaN operand makes every ordering test false.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.valueOf(Utils.bigDecimalValueWrapper(arg1).compareTo(Utils.bigDecimalValueWrapper(arg2)) >= 0);
		else
			res = Utils.valueOf(notNullDoubleValue(arg1) >= notNullDoubleValue(arg2));
		// The guard avoids building a LogEntry when DEBUG is off. The same pattern recurs in every
		// function below.
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("GREATERTHANOREQUAL", res, arg1, arg2));
		return res;
	}

	public Boolean functionLessThan(Number arg1, Number arg2)
	{
		Boolean res;
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.valueOf(Utils.bigDecimalValueWrapper(arg1).compareTo(Utils.bigDecimalValueWrapper(arg2)) < 0);
		else
			res = Utils.valueOf(notNullDoubleValue(arg1) < notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LESSTHAN", res, arg1, arg2));
		return res;
	}

	public Boolean functionLessThanOrEqual(Number arg1, Number arg2)
	{
		Boolean res;
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.valueOf(Utils.bigDecimalValueWrapper(arg1).compareTo(Utils.bigDecimalValueWrapper(arg2)) <= 0);
		else
			res = Utils.valueOf(notNullDoubleValue(arg1) <= notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LESSTHANOREQUAL", res, arg1, arg2));
		return res;
	}

	/**
	 * An empty or null list yields Integer 0. A single element is returned as is, with no
	 * conversion. Longer lists are totalled in a double, so BigDecimal elements lose precision,
	 * and the result takes the class of the first element. For example, Integers [1, 2, 3] give v
	 * = 6.0, which goes to newNumber(Integer.class, null, 6.0).
	 */
	public Number functionSum(List l)
	{
		Number ret;
		if (l == null || l.size() == 0)
			ret = new Integer(0);
		else if (l.size() == 1)
			ret = (Number) l.get(0);
		else
		{
			double v = (double) 0;
			Iterator it = l.iterator();
			while (it.hasNext())
			{
				v += notNullDoubleValue((Number) it.next());
			}
			ret = newNumber(l.get(0).getClass(), null, v);
		}
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SUM", ret, l));
		return ret;
	}
	
	/**
	 * An empty or null list yields Integer 0 and a single element is returned unchanged. Otherwise
	 * the product is built in a double that starts at 1 and takes the class of the first element.
	 */
	public Number functionProduct(List l)
	{
		Number ret;
		if (l == null || l.size() == 0)
			ret = new Integer(0);
		else if (l.size() == 1)
			ret = (Number) l.get(0);
		else
		{
			double v = (double) 1;
			Iterator it = l.iterator();
			while (it.hasNext())
			{
				v *= notNullDoubleValue((Number) it.next());
			}
			ret = newNumber(l.get(0).getClass(), null, v);
		}
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("PRODUCT", ret, l));
		return ret;
	}

	public Number functionAdd(Number arg1, Number arg2)
	{
		Number res;
		// The exact path yields a BigDecimal even when both inputs are BigInteger.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).add(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg1), notNullDoubleValue(arg1) + notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ADD", res, arg1, arg2));
		return res;
	}

	public Number functionSubtract(Number arg1, Number arg2)
	{
		Number res;
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).subtract(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullDoubleValue(arg1) - notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SUBTRACT", res, arg1, arg2));
		return res;
	}

	public Number functionMultiply(Number arg1, Number arg2)
	{
		Number res;
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).multiply(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullDoubleValue(arg1) * notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MULTIPLY", res, arg1, arg2));
		return res;
	}

	public Number functionDivide(Number arg1, Number arg2)
	{
		Number res;
		// The exact path needs both the big-number check and Utils.IS_JAVA_1_5. If either fails,
		// even BigDecimal arguments are divided as doubles, where a zero divisor gives Infinity or
		// NaN instead of an exception.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2) && Utils.IS_JAVA_1_5)
		{
			BigDecimal bigDecimal1 = Utils.bigDecimalValueWrapper(arg1);
			BigDecimal bigDecimal2 = Utils.bigDecimalValueWrapper(arg2);
			res = Utils.divide(bigDecimal1, bigDecimal2);
		}
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullDoubleValue(arg1) / notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("DIVIDE", res, arg1, arg2));
		return res;
	}

	public Number functionMod(Number arg1, Number arg2)
	{
		Number res;
		// Element [1] of the divide-and-remainder pair is the remainder. In the double branch the
		// sign follows the dividend, so -7 % 3 gives -1.0.
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2) && Utils.IS_JAVA_1_5)
		{
			BigDecimal bigDecimal1 = Utils.bigDecimalValueWrapper(arg1);
			BigDecimal bigDecimal2 = Utils.bigDecimalValueWrapper(arg2);
			res = Utils.divideAndRemainder(bigDecimal1, bigDecimal2)[1];
		}
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), notNullDoubleValue(arg1) % notNullDoubleValue(arg2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MOD", res, arg1, arg2));
		return res;
	}

	public Number functionAbs(Number arg)
	{
		Number res;
		// BigDecimal and BigInteger keep their own type. Every other Number is rebuilt from a
		// double.
		if (arg instanceof BigDecimal)
		{
			res = ((BigDecimal) arg).abs();
		}
		else if (arg instanceof BigInteger)
		{
			res = ((BigInteger) arg).abs();
		}
		else
		{
			res = newNumber(notNullClass(arg), null, Math.abs(notNullDoubleValue(arg)));
		}
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ABS", res, arg));
		return res;
	}

	public Number functionPow(Number arg1, Number arg2)
	{
		Number res;
		// Only arg1's type chooses the exact path, and there the exponent goes through
		// notNullIntValue. The double branch keeps fractional exponents, so 4 to the power 0.5
		// gives 2.0.
		if (arg1 instanceof BigDecimal && Utils.IS_JAVA_1_5)
		{
			BigDecimal bigDecimal = Utils.bigDecimalValueWrapper(arg1);
			int exponent = notNullIntValue(arg2);
			res = Utils.pow(bigDecimal, exponent);
		}
		else if (arg1 instanceof BigInteger && Utils.IS_JAVA_1_5)
		{
			BigInteger bigInteger = Utils.bigIntegerValueWrapper(arg1);
			int exponent = notNullIntValue(arg2);
			res = Utils.pow(bigInteger, exponent);
		}
		else
		{
			res = newNumber(notNullClass(arg1), notNullClass(arg2), Math.pow(notNullDoubleValue(arg1), notNullDoubleValue(arg2)));
		}
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("POW", res, arg1, arg2));
		return res;
	}

	public Number functionSqrt(Number arg)
	{
		// Every input goes through a double, BigDecimal included, and a negative value gives NaN.
		Number ret = newNumber(notNullClass(arg), null, Math.sqrt(notNullDoubleValue(arg)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SQRT", ret, arg));
		return ret;
	}

	public Number functionMin(Number arg1, Number arg2)
	{
		Number res;
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).min(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), Math.min(notNullDoubleValue(arg1), notNullDoubleValue(arg2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MIN", res, arg1, arg2));
		return res;
	}

	public Number functionMax(Number arg1, Number arg2)
	{
		Number res;
		if (Utils.isBigDecimalOrBigInteger(arg1, arg2))
			res = Utils.bigDecimalValueWrapper(arg1).max(Utils.bigDecimalValueWrapper(arg2));
		else
			res = newNumber(notNullClass(arg1), notNullClass(arg2), Math.max(notNullDoubleValue(arg1), notNullDoubleValue(arg2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MAX", res, arg1, arg2));
		return res;
	}

	public Double functionExp(Double obj1)
	{
		Double ret = new Double(Math.exp(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("EXP", ret, obj1));
		return ret;
	}

	public Long functionCeil(Double obj1)
	{
		// Casting to long maps NaN to 0 and clamps values beyond the long range to Long.MIN_VALUE
		// or Long.MAX_VALUE.
		Long ret = new Long((long) Math.ceil(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("CEIL", ret, obj1));
		return ret;
	}

	public Long functionFloor(Double obj1)
	{
		Long ret = new Long((long) Math.floor(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("FLOOR", ret, obj1));
		return ret;
	}

	public Double functionLog(Double obj1)
	{
		// Math.log gives -Infinity for 0 and NaN for negative input.
		Double ret = new Double(Math.log(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LOG", ret, obj1));
		return ret;
	}

	public Long functionRound(Double obj1)
	{
		// Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
		Long ret = new Long(Math.round(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ROUND", ret, obj1));
		return ret;
	}

	public Double functionSin(Double obj1)
	{
		Double ret = new Double(Math.sin(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("SIN", ret, obj1));
		return ret;
	}

	public Double functionCos(Double obj1)
	{
		Double ret = new Double(Math.cos(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("COS", ret, obj1));
		return ret;
	}

	public Double functionTan(Double obj1)
	{
		Double ret = new Double(Math.tan(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("TAN", ret, obj1));
		return ret;
	}

	public Double functionArcSin(Double obj1)
	{
		// Input outside [-1, 1] yields NaN. The same holds for functionArcCos.
		Double ret = new Double(Math.asin(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ARCSIN", ret, obj1));
		return ret;
	}

	public Double functionArcCos(Double obj1)
	{
		Double ret = new Double(Math.acos(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ARCCOS", ret, obj1));
		return ret;
	}

	public Double functionArcTan(Double obj1)
	{
		Double ret = new Double(Math.atan(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ARCTAN", ret, obj1));
		return ret;
	}

	public Double functionArcTan2(Double obj1, Double obj2)
	{
		// The first argument is the y coordinate and the second is x.
		Double ret = new Double(Math.atan2(notNullDoubleValue(obj1), notNullDoubleValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ARCTAN2", ret, obj1, obj2));
		return ret;
	}

	public Double functionToDegrees(Double obj1)
	{
		Double ret = new Double(Math.toDegrees(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("TODEGREES", ret, obj1));
		return ret;
	}

	public Double functionToRadians(Double obj1)
	{
		Double ret = new Double(Math.toRadians(notNullDoubleValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("TORADIANS", ret, obj1));
		return ret;
	}

	public Double functionE()
	{
		Double ret = new Double(Math.E);
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("E", ret));
		return ret;
	}

	public Double functionPi()
	{
		Double ret = new Double(Math.PI);
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("PI", ret));
		return ret;
	}

	public Double functionRandom()
	{
		// The value lies in [0, 1) and differs on every call.
		Double ret = new Double(Math.random());
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("RANDOM", ret));
		return ret;
	}

	/**
	 * The names are positional and must stay in the same order as the parameters of functionPad.
	 * The same applies to each parameters method and its function.
	 */
	public static String[] parametersPad()
	{
		return new String[]
		{ "Original", "Pad", "Size", "Left" };
	}

	/**
	 * A true left flag selects LEFT justification. False or null-mapped values select RIGHT.
	 */
	public String functionPad(String original, String pad, Integer size, Boolean left)
	{
		String ret = nullStringValue(Utils.pad(notNullStringValue(original), notNullStringValue(pad), notNullBooleanValue(left) ? PadJustificationEnum.LEFT : PadJustificationEnum.RIGHT, -1, notNullIntValue(size)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("PAD", ret, original, pad, size, left));
		return ret;
	}

	public static String[] parametersUnpad()
	{
		return new String[]
		{ "Original", "Pad", "Size", "Left" };
	}

	public String functionUnpad(String original, String pad, Integer size, Boolean left)
	{
		String ret = nullStringValue(Utils.unpad(notNullStringValue(original), notNullStringValue(pad), notNullBooleanValue(left) ? PadJustificationEnum.LEFT : PadJustificationEnum.RIGHT, -1, notNullIntValue(size)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("UNPAD", ret, original, pad, size, left));
		return ret;
	}

	public static String[] parametersLogEvent()
	{
		return new String[]
		{ "Object", "Message", "LoggerName", "LevelName" };
	}

	public ComplexDataObject functionLogEvent(ComplexDataObject obj, String msg, String loggerName, String levelName)
	{
		LogEntry logEntry = new LogEntry(msg, obj);
		Logger logger;
		// With no logger name the object's own logger is used, so obj must not be null in that
		// case.
		if (loggerName == null)
			logger = obj.getLog();
		else
			logger = Logger.getLogger(loggerName);
		// log4j's Level.toLevel returns DEBUG for a null or unrecognised name.
		Level level = Level.toLevel(levelName);
		if (logger.isEnabledFor(level))
			logger.log(level, logEntry);
		// The object is returned unchanged so the call can sit inside a mapping expression. This
		// function writes no DEBUG entry of its own.
		return obj;
	}

	public String functionConcat(String obj1, String obj2)
	{
		String ret = nullStringValue(notNullStringValue(obj1) + notNullStringValue(obj2));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("CONCAT", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersStartsWith()
	{
		return new String[]
		{ "String", "Prefix" };
	}

	public Boolean functionStartsWith(String obj1, String obj2)
	{
		Boolean ret = Utils.valueOf(notNullStringValue(obj1).startsWith(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("STARTSWITH", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersEndsWith()
	{
		return new String[]
		{ "String", "Suffix" };
	}

	public Boolean functionEndsWith(String obj1, String obj2)
	{
		Boolean ret = Utils.valueOf(notNullStringValue(obj1).endsWith(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("ENDSWITH", ret, obj1, obj2));
		return ret;
	}

	public Boolean functionEqualsIgnoreCase(String obj1, String obj2)
	{
		Boolean ret = Utils.valueOf(notNullStringValue(obj1).equalsIgnoreCase(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("EQUALSIGNORECASE", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersMatches()
	{
		return new String[]
		{ "String", "Regex" };
	}

	public Boolean functionMatches(String obj1, String obj2)
	{
		Boolean ret = Utils.valueOf(Utils.matches(notNullStringValue(obj1), notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("MATCHES", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersIndexOf()
	{
		return new String[]
		{ "String", "Substring" };
	}

	public Integer functionIndexOf(String obj1, String obj2)
	{
		// The result is -1 when the substring is absent, and 0 for an empty substring.
		Integer ret = new Integer(notNullStringValue(obj1).indexOf(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("INDEXOF", ret, obj1, obj2));
		return ret;
	}

	public static String[] parametersLastIndexOf()
	{
		return new String[]
		{ "String", "Substring" };
	}

	public Integer functionLastIndexOf(String obj1, String obj2)
	{
		Integer ret = new Integer(notNullStringValue(obj1).lastIndexOf(notNullStringValue(obj2)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LASTINDEXOF", ret, obj1, obj2));
		return ret;
	}

	public Integer functionLength(String text)
	{
		Integer ret = new Integer(notNullStringValue(text).length());
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("LENGTH", ret, text));
		return ret;
	}

	public Character functionCharFor(Integer obj1)
	{
		// The cast keeps only the low 16 bits, so 65601 gives 'A' (65601 - 65536 = 65).
		Character ret = new Character((char) notNullIntValue(obj1));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("CHARFOR", ret, obj1));
		return ret;
	}

	public static String[] parametersCharAt()
	{
		return new String[]
		{ "String", "Position" };
	}

	public Character functionCharAt(String text, Integer obj1)
	{
		// An index at or past the end returns null before logging, so no DEBUG entry is written
		// for it.
		if (notNullStringValue(text).length() <= notNullIntValue(obj1))
			return null;
		Character ret = new Character(notNullStringValue(text).charAt(notNullIntValue(obj1)));
		if (getLog().isEnabledFor(Level.DEBUG))
			getLog().debug(createLogEntry("CHARAT", ret, text, obj1));
		return ret;
	}
}
