package biz.c24.io.api.transform;

import biz.c24.io.api.data.ComplexDataObject;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Collection;
import java.util.Iterator;

/**
 * Holds the built-in transform functions as named Function instances. Each one converts its
 * evaluated arguments with a cast or listValue and delegates to the matching functionXxx method.
 * They are instance fields, so each Map instance has its own set of Function objects.
 */
public abstract class Map
{
    /**
     * Passes every argument to calc after value(), without expanding collections. A collection
     * argument therefore reaches calc as one whole value, which suits the functions that operate
     * on the list itself.
     */
    public abstract class CollectionArgFunction extends Function
    {
        CollectionArgFunction(String name)
        {
            super(name);
        }
        
        @Override
        public Object f(Object arg1)
        {
            return calc(value(arg1));
        }

        @Override
        public Object f(Object arg1, Object arg2)
        {
            return calc(value(arg1),value(arg2));
        }
        
        @Override
        public Object f(Object arg1, Object arg2, Object arg3)
        {
            return calc(value(arg1),value(arg2),value(arg3));
        }
        
        @Override
        public Object f(Object arg1, Object arg2, Object arg3, Object arg4)
        {
            return calc(value(arg1),value(arg2),value(arg3),value(arg4));
        }
    }
    

    
    /**
     * Extends java.util.Iterator to allow the underlying iterator to be reset back to the start of any collection(s)
     */
    private
    interface ResettableIterator extends Iterator
    {
        /**
         * Must return the iterator to the first element so that the next hasNext/next calls repeat
         * the same sequence. The nested loops in FirstCollectionArgFunction depend on this to pair
         * each outer element with every inner element.
         */
        void reset();
    }

    /**
     * Treats arg1 as the list and calls calc on it once. Each later argument that is a Collection
     * or Object[] is expanded element by element, and calc runs for every combination. The
     * per-call results are folded into one value with result(), starting from null. If any
     * expanded argument yields no elements, calc is never called and null is returned.
     */
    public abstract class FirstCollectionArgFunction extends Function
    {
        FirstCollectionArgFunction(String name)
        {
            super(name);
        }
        
        @Override
        public Object f(Object arg1)
        {
            return calc(value(arg1));
        }

        @Override
        public Object f(Object arg1, Object arg2)
        {
        	// Only a Collection or Object[] is expanded. A primitive array such as byte[] is not
        	// an Object[], and a null argument fails instanceof, so both take the quick path and
        	// reach calc whole.
        	if (!(arg2 instanceof Collection || arg2 instanceof Object[])) {
        		// Quick calculation
        		return calc(value(arg1),value(arg2));
        	}

        	// The first call to result() always receives null as the accumulated value.
        	Object ret = null;
            
            // arg1 is evaluated once, outside the loop, and the same value is passed to every calc
            // call.
            Object arg1Value  = value(arg1);
            Iterator it2 = iterator(arg2);
            while (it2.hasNext()) {
                Object arg2Value = value(it2.next());
                ret               = result(ret, calc(arg1Value,arg2Value));
            }

            return ret;
        }
        
        @Override
        public Object f(Object arg1, Object arg2, Object arg3)
        {
        	// The loop path is taken when either arg2 or arg3 is a Collection or Object[]. In that
        	// case the other one is also passed through iterator/resettableIterator, even if it is
        	// a single value.
        	if (!(arg2 instanceof Collection || arg2 instanceof Object[]) && !(arg3 instanceof Collection || arg3 instanceof Object[])) {
        		// Quick calculation
        		return calc(value(arg1),value(arg2),value(arg3));
        	}
        	
            Object ret = null;
            
            Object arg1Value  = value(arg1);
            Iterator it2 = iterator(arg2);
            ResettableIterator it3 = resettableIterator(arg3);
            while (it2.hasNext()) {
                Object arg2Value = value(it2.next());
                while (it3.hasNext()) {
                    // value() is applied again to each arg3 element on every pass over arg2, so it
                    // runs once per combination rather than once per element.
                    Object arg3Value = value(it3.next());
                    ret = result(ret, calc(arg1Value,arg2Value,arg3Value));
                }
                // rewind it3
                it3.reset();
            }

            return ret;
        }

        @Override
        public
        Object f(Object arg1, Object arg2, Object arg3, Object arg4)
        {
        	// The quick path needs all three trailing arguments to be non-collections; a single
        	// collection among them sends every argument through the nested loops.
        	if (!(arg2 instanceof Collection || arg2 instanceof Object[]) &&
        		!(arg3 instanceof Collection || arg3 instanceof Object[]) &&
        		!(arg4 instanceof Collection || arg4 instanceof Object[])) {
        		// Quick calculation
        		return calc(value(arg1),value(arg2),value(arg3),value(arg4));
        	}
            Object ret = null;

            Object      arg1Value = value(arg1);
            Iterator    it2       = iterator(arg2);
            ResettableIterator it3       = resettableIterator(arg3);
            // Only the inner iterators need to be resettable; it2 is walked once and never
            // rewound.
            ResettableIterator it4       = resettableIterator(arg4);

            while (it2.hasNext()) {
                Object arg2Value = value(it2.next());
                while (it3.hasNext()) {
                	Object arg3Value = value(it3.next());
                	while (it4.hasNext()) {
                		Object arg4Value = value(it4.next());
                    	ret = result(ret, calc(arg1Value,arg2Value,arg3Value,arg4Value));                		
                	}
                	// rewind it4
                	it4.reset();
                }
                // rewind it3
                it3.reset();
            }

            return ret;
        }
    }

    /**
     * These take no arguments and override the zero-argument calc.
     */
    public final Function NOW = new Function("NOW") {
        @Override
        Object calc()
        {
            return functionNow();
        }
    };
    public final Function E   = new Function("E") {
        @Override
        Object calc()
        {
            return functionE();
        }
    };
    public final Function PI  = new Function("PI") {
        @Override
        Object calc()
        {
            return functionPi();
        }
    };
    public final Function RANDOM = new Function("RANDOM") {
        @Override
        Object calc()
        {
            return functionRandom();
        }
    };

    /**
     * The argument is converted with listValue and handed to the function whole; a collection is
     * not split into separate calls.
     */
    public final Function EVEN               = new CollectionArgFunction("EVEN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionEven(listValue(arg1Value));
        }
    };
    public final Function ODD                = new CollectionArgFunction("ODD") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionOdd(listValue(arg1Value));
        }
    };
    public final Function FIRST              = new CollectionArgFunction("FIRST") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFirst(listValue(arg1Value));
        }
    };
    public final Function LAST               = new CollectionArgFunction("LAST") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionLast(listValue(arg1Value));
        }
    };

    public final Function SIZE    = new CollectionArgFunction("SIZE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSize(listValue(arg1Value));
        }
    };
    public final Function MINLIST = new CollectionArgFunction("MINLIST") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionMinList(listValue(arg1Value));
        }
    };
    public final Function MAXLIST = new CollectionArgFunction("MAXLIST") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionMaxList(listValue(arg1Value));
        }
    };
    
    public final Function SHUFFLE    = new CollectionArgFunction("SHUFFLE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionShuffle(listValue(arg1Value));
        }
    };
    public final Function SORT       = new CollectionArgFunction("SORT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSort(listValue(arg1Value));
        }
    };
    public final Function REVERSE    = new CollectionArgFunction("REVERSE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionReverse(listValue(arg1Value));
        }
    };
    public final Function SUM        = new CollectionArgFunction("SUM") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSum(listValue(arg1Value));
        }
    };
    public final Function PRODUCT    = new CollectionArgFunction("PRODUCT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionProduct(listValue(arg1Value));
        }
    };

    /**
     * No cast is applied, so a value of any type, including null, reaches the function.
     */
    public final Function TOSTRING   = new Function("TOSTRING") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToString(arg1Value);
        }
    };

    public final Function EXISTS     = new Function("EXISTS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionExists(arg1Value);
        }
    };
    public final Function NOTEXISTS  = new Function("NOTEXISTS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionNotExists(arg1Value);
        }
    };
    public final Function NOT        = new Function("NOT") {
        @Override
        Object calc(Object arg1Value)
        {
            // The cast is checked before functionNot runs: a non-Boolean value throws
            // ClassCastException, while null passes the cast unchanged.
            return functionNot((Boolean) arg1Value);
        }
    };

    /**
     * Any Number subclass is accepted here, so Integer, Long and Double values all pass the cast.
     */
    public final Function BITWISECOMPLEMENT = new Function("BITWISECOMPLEMENT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionBitwiseComplement((Number) arg1Value);
        }
    };

    public final Function ABS        = new Function("ABS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionAbs((Number) arg1Value);
        }
    };
    public final Function SQRT       = new Function("SQRT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSqrt((Number) arg1Value);
        }
    };
    /**
     * The cast requires a Double. An Integer, Long or Float value throws ClassCastException even
     * though it is numeric, unlike ABS and SQRT, which accept any Number.
     */
    public final Function EXP        = new Function("EXP") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionExp((Double) arg1Value);
        }
    };
    public final Function CEIL       = new Function("CEIL") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCeil((Double) arg1Value);
        }
    };
    public final Function FLOOR      = new Function("FLOOR") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFloor((Double) arg1Value);
        }
    };
    public final Function LOG        = new Function("LOG") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionLog((Double) arg1Value);
        }
    };
    public final Function ROUND      = new Function("ROUND") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionRound((Double) arg1Value);
        }
    };
    public final Function SIN        = new Function("SIN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSin((Double) arg1Value);
        }
    };
    public final Function COS        = new Function("COS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCos((Double) arg1Value);
        }
    };
    public final Function TAN        = new Function("TAN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionTan((Double) arg1Value);
        }
    };
    public final Function ARCSIN     = new Function("ARCSIN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionArcSin((Double) arg1Value);
        }
    };
    public final Function ARCCOS     = new Function("ARCCOS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionArcCos((Double) arg1Value);
        }
    };
    public final Function ARCTAN     = new Function("ARCTAN") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionArcTan((Double) arg1Value);
        }
    };
    public final Function TODEGREES  = new Function("TODEGREES") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToDegrees((Double) arg1Value);
        }
    };
    public final Function TORADIANS  = new Function("TORADIANS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToRadians((Double) arg1Value);
        }
    };

    /**
     * The argument must be a String (or null); any other type throws ClassCastException at the
     * cast.
     */
    public final Function LENGTH                = new Function("LENGTH") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionLength((String) arg1Value);
        }
    };
    /**
     * The argument must be an Integer; a Long or Short throws ClassCastException.
     */
    public final Function CHARFOR              = new Function("CHARFOR") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCharFor((Integer) arg1Value);
        }
    };
    public final Function CHARLIST              = new Function("CHARLIST") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToCharList((String) arg1Value);
        }
    };

    public final Function KEEPALPHA             = new Function("KEEPALPHA") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionKeepAlpha((String) arg1Value);
        }
    };
    public final Function KEEPALPHANUMERIC      = new Function("KEEPALPHANUMERIC") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionKeepAlphaNumeric((String) arg1Value);
        }
    };
    public final Function KEEPNUMERIC           = new Function("KEEPNUMERIC") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionKeepNumeric((String) arg1Value);
        }
    };

    public final Function TRIM                  = new Function("TRIM") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionTrim((String) arg1Value);
        }
    };
    public final Function REPLACEWHITESPACE     = new Function("REPLACEWHITESPACE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionReplaceWhitespace((String) arg1Value);
        }
    };
    public final Function COLLAPSEWHITESPACE    = new Function("COLLAPSEWHITESPACE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCollapseWhitespace((String) arg1Value);
        }
    };

    public final Function TOLOWERCASE           = new Function("TOLOWERCASE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToLowerCase((String) arg1Value);
        }
    };
    public final Function TOUPPERCASE           = new Function("TOUPPERCASE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToUpperCase((String) arg1Value);
        }
    };

    public final Function SERIALIZE             = new Function("SERIALIZE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionSerialize(arg1Value);
        }
    };
    /**
     * The argument must already be a byte[]. Because byte[] is not an Object[], it is never
     * expanded by FirstCollectionArgFunction.
     */
    public final Function DESERIALIZE           = new Function("DESERIALIZE") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionDeserialize((byte[]) arg1Value);
        }
    };
    public final Function CRC32                 = new Function("CRC32") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionCRC32((byte[]) arg1Value);
        }
    };
    public final Function ADLER32               = new Function("ADLER32") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionAdler32((byte[]) arg1Value);
        }
    };
    public final Function UNZIP                 = new Function("UNZIP") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionUnzip((byte[]) arg1Value);
        }
    };
    public final Function GZIP                  = new Function("GZIP") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGzip((byte[]) arg1Value);
        }
    };
    public final Function UNGZIP                 = new Function("UNGZIP") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionUngzip((byte[]) arg1Value);
        }
    };

    public final Function TOCLOB                = new Function("TOCLOB") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToClob((String) arg1Value);
        }
    };
    /**
     * The argument must be a java.sql.Clob instance; a String throws ClassCastException here.
     */
    public final Function FROMCLOB              = new Function("FROMCLOB") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFromClob((Clob) arg1Value);
        }
    };

    public final Function TOBLOB                = new Function("TOBLOB") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToBlob((byte[]) arg1Value);
        }
    };
    public final Function FROMBLOB              = new Function("FROMBLOB") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFromBlob((Blob) arg1Value);
        }
    };

    public final Function TOBASE64              = new Function("TOBASE64") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToBase64((byte[]) arg1Value);
        }
    };
    public final Function FROMBASE64            = new Function("FROMBASE64") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFromBase64((String) arg1Value);
        }
    };

    public final Function TOHEX                 = new Function("TOHEX") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionToHex((byte[]) arg1Value);
        }
    };
    public final Function FROMHEX               = new Function("FROMHEX") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionFromHex((String) arg1Value);
        }
    };
    /**
     * The argument must be a ComplexDataObject; any other type fails at the cast.
     */
    public final Function PARENT                = new Function("PARENT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionParent((ComplexDataObject) arg1Value);
        }
    };
    public final Function ROOT                  = new Function("ROOT") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionRoot((ComplexDataObject) arg1Value);
        }
    };
    public final Function GETCLIENTPROPERTYKEYS = new Function("GETCLIENTPROPERTYKEYS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetClientPropertyKeys((ComplexDataObject) arg1Value);
        }
    };
    
    public final Function GETPIKEYS = new Function("GETPIKEYS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetPiKeys((ComplexDataObject) arg1Value);
        }
    };
    public final Function GETNSPREFIXES = new Function("GETNSPREFIXES") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetNsPrefixes((ComplexDataObject) arg1Value);
        }
    };
    public final Function GETNSURIS = new Function("GETNSURIS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetNsUris((ComplexDataObject) arg1Value);
        }
    };
    public final Function GETCOMMENTS = new Function("GETCOMMENTS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetComments((ComplexDataObject) arg1Value);
        }
    };
    
    
    
    /**
     * The argument is passed uncast, so any type checking is left to the delegated method.
     */
    public final Function DATE2MSECS = new Function("DATE2MSECS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionDate2Msecs(arg1Value);
        }
        
    };

    public final Function GETMSECS = new Function("GETMSECS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetMsecs(arg1Value);
        }
        
    };

    public final Function GETSECS = new Function("GETSECS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetSecs(arg1Value);
        }
        
    };

    public final Function GETMINS = new Function("GETMINS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetMins(arg1Value);
        }
        
    };

    public final Function GETHOURS = new Function("GETHOURS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetHours(arg1Value);
        }
        
    };

    public final Function GETDAYS = new Function("GETDAYS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetDays(arg1Value);
        }
        
    };

    public final Function GETMONTHS = new Function("GETMONTHS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetMonths(arg1Value);
        }
        
    };

    public final Function GETYEARS = new Function("GETYEARS") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetYears(arg1Value);
        }
        
    };
    public final Function GETTIMEZONEID = new Function("GETTIMEZONEID") {
        @Override
        Object calc(Object arg1Value)
        {
            return functionGetTimeZoneId(arg1Value);
        }
        
    };
    
    
    /**
     * If the second argument is a Collection or Object[], calc runs once per element and the
     * results are combined with result(). The element, not the collection, is then cast to
     * Integer.
     */
    public final Function INSTANCE          = new FirstCollectionArgFunction("INSTANCE") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionInstance(listValue(arg1Value), (Integer) arg2Value);
        }
    };

    /**
     * A collection as the second argument is tested element by element, with one calc per element;
     * the calls are combined through result() rather than the collection being treated as a single
     * value.
     */
    public final Function CONTAINS          = new FirstCollectionArgFunction("CONTAINS") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionContains(listValue(arg1Value), arg2Value);
        }
    };
    
    public final Function POSITIONOF          = new FirstCollectionArgFunction("POSITIONOF") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionPositionOf(listValue(arg1Value), arg2Value);
        }
    };

    public final Function LASTPOSITIONOF          = new FirstCollectionArgFunction("LASTPOSITIONOF") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionLastPositionOf(listValue(arg1Value), arg2Value);
        }
    };

    public final Function INSERT          = new FirstCollectionArgFunction("INSERT") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionInsert(listValue(arg1Value), arg2Value);
        }
    };

    public final Function REMOVE          = new FirstCollectionArgFunction("REMOVE") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionRemove(listValue(arg1Value), arg2Value);
        }
    };
    
    /**
     * The index must be an Integer; each element of a collection second argument is cast
     * separately.
     */
    public final Function REMOVEINDEX          = new FirstCollectionArgFunction("REMOVEINDEX") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionRemoveIndex(listValue(arg1Value), (Integer)arg2Value);
        }
    };

    /**
     * This is a CollectionArgFunction, so both arguments reach calc whole and are converted with
     * listValue. A collection second argument is not expanded element by element as it is in
     * INSERT or CONTAINS.
     */
    public final Function UNION = new CollectionArgFunction("UNION") {
        @Override
        Object calc(Object arg1Value, Object arg2Value)
        {
            return functionUnion(listValue(arg1Value),listValue(arg2Value));
        }
    };
}
