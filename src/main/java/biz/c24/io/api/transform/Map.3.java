package biz.c24.io.api.transform;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DateDataType;
import biz.c24.io.api.data.IOXPath;
import java.util.Date;

/**
 * Each public final field is a Function whose calc casts its arguments and delegates to the
 * matching functionX method. A wrong runtime type fails with ClassCastException before that method
 * runs. The fields are instances of inner classes, so every Map instance holds its own set.
 */
public abstract class Map {


	/**
	 * Function that resolves every argument through value() before passing it to calc.
	 */
	public abstract class CollectionArgFunction extends Function {
		/**
		 * This constructor is package-private, so only subclasses in this package can extend it.
		 * As an inner class, each instance is bound to the enclosing Map whose field creates it.
		 */
		CollectionArgFunction( String name ) {
			super(name);
		}
		/**
		 * Each argument is resolved through value() in left-to-right order before calc sees any of
		 * them. calc therefore never receives an unresolved argument in any of the four arities.
		 */
		@Override
		public Object f( Object arg1 ) {
			return calc(value(arg1));
		}
		@Override
		public Object f( Object arg1, Object arg2 ) {
			return calc(value(arg1), value(arg2));
		}
		@Override
		public Object f( Object arg1, Object arg2, Object arg3 ) {
			return calc(value(arg1), value(arg2), value(arg3));
		}
		@Override
		public Object f( Object arg1, Object arg2, Object arg3, Object arg4 ) {
			return calc(value(arg1), value(arg2), value(arg3), value(arg4));
		}

	}

	/**
	 * DIFFERENCE and INTERSECTION extend CollectionArgFunction, so both arguments pass through
	 * value() and then listValue(). Both operands are treated as lists.
	 */
	public final Function DIFFERENCE = new CollectionArgFunction("DIFFERENCE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionDifference(listValue(arg1Value), listValue(arg2Value));
		}};

	public final Function INTERSECTION = new CollectionArgFunction("INTERSECTION") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionIntersection(listValue(arg1Value), listValue(arg2Value));
		}};

	/**
	 * BINARYSEARCH, ROTATE, SUBLIST and INSERTINDEX apply listValue() to the first argument only.
	 * The remaining arguments reach their functionX method as calc received them.
	 */
	public final Function BINARYSEARCH = new FirstCollectionArgFunction("BINARYSEARCH") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBinarySearch(listValue(arg1Value), arg2Value);
		}};

	public final Function ROTATE = new FirstCollectionArgFunction("ROTATE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRotate(listValue(arg1Value), (Integer)arg2Value);
		}};

	public final Function FROMSTRING = new Function("FROMSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionFromString((String) arg1Value, (DataType) arg2Value);
		}};

	public final Function DATEFROMSTRING = new Function("DATEFROMSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionDateFromString((String) arg1Value, (String) arg2Value);
		}};

	public final Function DATETOSTRING = new Function("DATETOSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionDateToString((Date) arg1Value, (String) arg2Value);
		}};

	/**
	 * EQUALS, NOTEQUALS and COMPARE cast nothing, so operands of any type, including null, reach
	 * the functionX method unchanged.
	 */
	public final Function EQUALS = new Function("EQUALS") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionEquals(arg1Value, arg2Value);
		}};

	public final Function NOTEQUALS = new Function("NOTEQUALS") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionNotEquals(arg1Value, arg2Value);
		}};

	public final Function COMPARE = new Function("COMPARE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionCompare(arg1Value, arg2Value);
		}};

	/**
	 * BITWISEAND, BITWISEOR, BITWISEXOR and the comparison and arithmetic functions below cast to
	 * Number. Any boxed numeric type passes the cast, and mixing types, as in Integer 3 with
	 * Double 2.5, is left to the functionX method.
	 */
	public final Function BITWISEAND = new Function("BITWISEAND") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBitwiseAnd((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function BITWISEOR = new Function("BITWISEOR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBitwiseOr((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function BITWISEXOR = new Function("BITWISEXOR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBitwiseXor((Number) arg1Value, (Number) arg2Value);
		}};

	/**
	 * The Boolean casts in AND, OR, XOR and their three- and four-argument forms fail on a String
	 * such as "true". Each form overrides the calc of its own arity.
	 */
	public final Function AND = new Function("AND") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAnd((Boolean) arg1Value, (Boolean) arg2Value);
		}};

	public final Function AND3 = new Function("AND3") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionAnd3((Boolean) arg1Value, (Boolean) arg2Value, (Boolean) arg3Value);
		}};

	public final Function AND4 = new Function("AND4") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value ) {
			return functionAnd4((Boolean) arg1Value, (Boolean) arg2Value, (Boolean) arg3Value, (Boolean) arg4Value);
		}};

	public final Function OR = new Function("OR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionOr((Boolean) arg1Value, (Boolean) arg2Value);
		}};

	public final Function OR3 = new Function("OR3") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionOr3((Boolean) arg1Value, (Boolean) arg2Value, (Boolean) arg3Value);
		}};

	public final Function OR4 = new Function("OR4") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value ) {
			return functionOr4((Boolean) arg1Value, (Boolean) arg2Value, (Boolean) arg3Value, (Boolean) arg4Value);
		}};

	public final Function XOR = new Function("XOR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionXor((Boolean) arg1Value, (Boolean) arg2Value);
		}};

	public final Function BEFORE = new Function("BEFORE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionBefore((Date) arg1Value, (Date) arg2Value);
		}};

	public final Function AFTER = new Function("AFTER") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAfter((Date) arg1Value, (Date) arg2Value);
		}};

	/**
	 * The target must be a DateDataType. A DataType that is not a DateDataType throws
	 * ClassCastException here, although CAST and FROMSTRING accept it.
	 */
	public final Function CONVERTDATE = new Function("CONVERTDATE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionConvertDate(arg1Value, (DateDataType) arg2Value);
		}};

	public final Function CAST = new Function("CAST") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionCast(arg1Value, (DataType) arg2Value);
		}};

	public final Function GREATERTHAN = new Function("GREATERTHAN") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGreaterThan((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function GREATERTHANOREQUAL = new Function("GREATERTHANOREQUAL") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGreaterThanOrEqual((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function LESSTHAN = new Function("LESSTHAN") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionLessThan((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function LESSTHANOREQUAL = new Function("LESSTHANOREQUAL") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionLessThanOrEqual((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function ADD = new Function("ADD") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAdd((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function SUBTRACT = new Function("SUBTRACT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSubtract((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function MULTIPLY = new Function("MULTIPLY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMultiply((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function DIVIDE = new Function("DIVIDE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionDivide((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function MOD = new Function("MOD") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMod((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function POW = new Function("POW") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionPow((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function MIN = new Function("MIN") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMin((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function MAX = new Function("MAX") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMax((Number) arg1Value, (Number) arg2Value);
		}};

	public final Function ARCTAN2 = new Function("ARCTAN2") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			// Both casts require exactly Double. An Integer or Float argument throws
			// ClassCastException, although the neighbouring numeric functions accept any Number.
			return functionArcTan2((Double) arg1Value, (Double) arg2Value);
		}};

	public final Function CONCAT = new Function("CONCAT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionConcat((String) arg1Value, (String) arg2Value);
		}};

	public final Function STARTSWITH = new Function("STARTSWITH") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionStartsWith((String) arg1Value, (String) arg2Value);
		}};

	public final Function ENDSWITH = new Function("ENDSWITH") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionEndsWith((String) arg1Value, (String) arg2Value);
		}};

	public final Function EQUALSIGNORECASE = new Function("EQUALSIGNORECASE") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionEqualsIgnoreCase((String) arg1Value, (String) arg2Value);
		}};

	public final Function MATCHES = new Function("MATCHES") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionMatches((String) arg1Value, (String) arg2Value);
		}};

	public final Function INDEXOF = new Function("INDEXOF") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionIndexOf((String) arg1Value, (String) arg2Value);
		}};

	public final Function LASTINDEXOF = new Function("LASTINDEXOF") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionLastIndexOf((String) arg1Value, (String) arg2Value);
		}};

	public final Function CHARAT = new Function("CHARAT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			// The index must be a boxed Integer. A Long index such as 2L throws ClassCastException
			// before functionCharAt runs. The same holds for the Integer casts in ROTATE, ZIP,
			// ANCESTOR, SUBLIST, INSERTINDEX, DELSUBSTRING and SUBSTRING.
			return functionCharAt((String) arg1Value, (Integer) arg2Value);
		}};

	public final Function SPLIT = new Function("SPLIT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSplit((String) arg1Value, (String) arg2Value);
		}};

	public final Function GETBYTES = new Function("GETBYTES") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetBytes((String) arg1Value, (String) arg2Value);
		}};

	public final Function TOBYTES = new Function("TOBYTES") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionToBytes((String) arg1Value, (String) arg2Value);
		}};

	public final Function FROMBYTES = new Function("FROMBYTES") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			// The array must be a byte[]. A Byte[] or a String throws ClassCastException, and the
			// same applies to ZIP.
			return functionFromBytes((byte[])(byte[]) arg1Value, (String) arg2Value);
		}};

	public final Function ZIP = new Function("ZIP") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionZip((byte[])(byte[]) arg1Value, (Integer) arg2Value);
		}};

	public final Function ANCESTOR = new Function("ANCESTOR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAncestor((ComplexDataObject) arg1Value, (Integer) arg2Value);
		}};

	public final Function SETSCHEMALOCATION = new Function("SETSCHEMALOCATION") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetSchemaLocation((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function SETNONAMESPACESCHEMALOCATION = new Function("SETNONAMESPACESCHEMALOCATION") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetNoNamespaceSchemaLocation((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function SETDOCTYPENAME = new Function("SETDOCTYPENAME") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetDocTypeName((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function SETDOCTYPEPUBLICID = new Function("SETDOCTYPEPUBLICID") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetDocTypePublicId((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function SETDOCTYPESYSTEMID = new Function("SETDOCTYPESYSTEMID") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionSetDocTypeSystemId((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function GETCLIENTPROPERTY = new Function("GETCLIENTPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			// The property key is passed uncast, so any object can serve as a key.
			// REMOVECLIENTPROPERTY and PUTCLIENTPROPERTY do the same with their key, and
			// PUTCLIENTPROPERTY also passes its value uncast.
			return functionGetClientProperty((ComplexDataObject) arg1Value, arg2Value);
		}};

	public final Function GETJVMPROPERTY = new Function("GETJVMPROPERTY") {
		// GETJVMPROPERTY is the only function here that overrides the one-argument calc.
		@Override
		Object calc( Object arg1Value ) {
			return functionGetJvmProperty((String) arg1Value);
		}};

	public final Function GETTRANSFORMPROPERTY = new Function("GETTRANSFORMPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			// Only the second argument is cast. The first reaches functionGetTransformProperty as
			// calc received it.
			return functionGetTransformProperty(arg1Value, (DataType) arg2Value);
		}};

	public final Function REMOVECLIENTPROPERTY = new Function("REMOVECLIENTPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemoveClientProperty((ComplexDataObject) arg1Value, arg2Value);
		}};

	public final Function GETPI = new Function("GETPI") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetPi((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function REMOVEPI = new Function("REMOVEPI") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemovePi((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function REMOVENSPREFIX = new Function("REMOVENSPREFIX") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemoveNsPrefix((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function REMOVENSURI = new Function("REMOVENSURI") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemoveNsUri((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function GETNSPREFIX = new Function("GETNSPREFIX") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetNsPrefix((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function GETNSURI = new Function("GETNSURI") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionGetNsUri((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function ADDCOMMENT = new Function("ADDCOMMENT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionAddComment((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function REMOVECOMMENT = new Function("REMOVECOMMENT") {
		@Override
		Object calc( Object arg1Value, Object arg2Value ) {
			return functionRemoveComment((ComplexDataObject) arg1Value, (String) arg2Value);
		}};

	public final Function SUBLIST = new FirstCollectionArgFunction("SUBLIST") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionSubList(listValue(arg1Value), (Integer) arg2Value, (Integer) arg3Value);
		}};

	public final Function INSERTINDEX = new FirstCollectionArgFunction("INSERTINDEX") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			// The element to insert is passed uncast, so any type reaches functionInsertIndex.
			// Only the position must be an Integer.
			return functionInsertIndex(listValue(arg1Value), arg2Value, (Integer) arg3Value);
		}};

	public final Function XPATH = new Function("XPATH") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			// Dispatch is by runtime type. A null first argument fails the instanceof test, so it
			// reaches the String branch, where casting null succeeds and functionOldXPath receives
			// null. Any other type, such as a Number, throws ClassCastException here.
			if( arg1Value instanceof IOXPath ) {
				return functionXPath( (IOXPath)arg1Value, arg2Value, (DataType) arg3Value);			
			}
			else {
				return functionOldXPath( (String)arg1Value, arg2Value, (DataType) arg3Value);
			}
		}};

	public final Function DELSUBSTRING = new Function("DELSUBSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionDelSubstring((String) arg1Value, (Integer) arg2Value, (Integer) arg3Value);
		}};

	public final Function REPLACECHAR = new Function("REPLACECHAR") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			// Both replacement arguments must be Character values. A one-character String such as
			// "a" does not pass the cast.
			return functionReplaceChar((String) arg1Value, (Character) arg2Value, (Character) arg3Value);
		}};

	public final Function REPLACEALL = new Function("REPLACEALL") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionReplaceAll((String) arg1Value, (String) arg2Value, (String) arg3Value);
		}};

	public final Function SUBSTRING = new Function("SUBSTRING") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionSubstring((String) arg1Value, (Integer) arg2Value, (Integer) arg3Value);
		}};

	public final Function REPLACEFIRST = new Function("REPLACEFIRST") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionReplaceFirst((String) arg1Value, (String) arg2Value, (String) arg3Value);
		}};

	public final Function PUTCLIENTPROPERTY = new Function("PUTCLIENTPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			return functionPutClientProperty((ComplexDataObject) arg1Value, arg2Value, arg3Value);
		}};

	public final Function PUTJVMPROPERTY = new Function("PUTJVMPROPERTY") {
		@Override
		Object calc( Object arg1Value, Object arg2Value, Object arg3Value ) {
			// The first argument must be a ComplexDataObject even though the property name and
			// value are Strings.
			return functionPutJvmProperty((ComplexDataObject) arg1Value, (String) arg2Value, (String) arg3Value);
		}};
}
