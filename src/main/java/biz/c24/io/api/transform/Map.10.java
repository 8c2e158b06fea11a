package biz.c24.io.api.transform;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SQLBlob;
import biz.c24.io.api.data.SQLClob;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;

/**
 * The Map base class provides a set of static and instance methods
 * which are used by the generated map classes.
 */
public abstract class Map {

  // used as special null value for display in logentries
  // as for list processing null object values actually are used
  static final Object NULL_OBJECT = new Object();
  /**
   * Converts hexadecimal representation in a String to a byte array.
   * E.g. abc123 -> 171 193 35 (which is 10101011 11000001 00100011)
   *      415a4d -> 65 90 77 ("AZM")
   *
   * @param str
   *            the String to operate on
   * @return converted bytes
   */
  public byte[] functionFromHex(String str)
  {
    byte[] ret = null;
    if (str != null)
    {
      char[] charArr = str.toCharArray();

      if((charArr.length%2) != 0 && getLog().isEnabledFor(Level.WARN)) {
        getLog().warn(new LogEntry("FROMHEX - exception: invalid hex string (odd number of characters) "
                        +"'" + str + "'"));
      }

      // Odd input is only warned about. The length rounds down, so "abc" gives a 1-byte array and
      // the trailing 'c' is dropped.
      ret = new byte[charArr.length/2];

      // a trailing odd character is ignored
      for(int i = 0; i + 1 < charArr.length; i += 2) { //cookie-cutter every two chars as a new string
        byte b = 0;

        try {
          // Each pair is parsed as a value from 0 to 255 and narrowed to a signed byte, so "ab"
          // gives 171, stored as -85. A pair that is not valid hex is logged and leaves 0 in its
          // slot, so the output length never changes.
          b = (byte)Short.parseShort(new String(charArr, i, 2), 16);
        }
        catch (Exception x) {
          if(getLog().isEnabledFor(Level.WARN)) {
            getLog().warn(new LogEntry("FROMHEX - exception: "+x.getMessage()));
          }
        }

        ret[i/2] = b;
      }
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("FROMHEX", ret, str));
    }
    return ret;
  }

  /**
   * Converts a String to a Clob.
   *
   * @param str
   *            the String to use
   * @return resulting Clob
   */
  public Clob functionToClob(String str)
  {
    Clob ret = null;

    if(str != null) {
      ret = new SQLClob(str);
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("TOCLOB", ret, str));
    }

    return ret;
  }

/**
   * Converts a Clob to a String.
   *
   * @param clob
   *            the Clob to use
   * @return resulting String
   */
  public String functionFromClob(Clob clob)
  {
    String ret = null;

    if (clob != null)
    {
      try {
        // Clob positions start at 1, not 0. The length is narrowed to int, so this assumes content
        // under 2^31 characters.
        ret = clob.getSubString(1, (int)clob.length());
      }
      catch (SQLException x) {
        if(getLog().isEnabledFor(Level.WARN)) {
          getLog().warn(new LogEntry("FROMCLOB - exception: "+x.getMessage()));
        }
      }
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("FROMCLOB", ret, clob));
    }

    return ret;
  }

  /**
   * Converts a byte[] to a Blob.
   *
   * @param bytes
   *            the byte[] to use
   * @return resulting Blob
   */
  public Blob functionToBlob(byte[] bytes)
  {
    Blob ret = null;

    // An empty array gives null, not an empty Blob. functionToClob, by contrast, wraps an empty
    // String.
    if (bytes != null && bytes.length>0)
    {
      ret = new SQLBlob(bytes);
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("TOBLOB", ret, bytes));
    }
    return ret;
  }

 /**
   * Converts a Blob to a byte[].
   *
   * @param blob
   *            the Blob to use
   * @return resulting byte[]
   */
  public byte[] functionFromBlob(Blob blob)
  {
    byte[] ret = null;

    if (blob != null)
    {
      try
      {
        // Blob positions start at 1. The length is narrowed to int in the same way as in
        // functionFromClob.
        ret = blob.getBytes(1, (int)blob.length());
      }
      catch (SQLException x) {
        if(getLog().isEnabledFor(Level.WARN)) {
          getLog().warn(new LogEntry("FROMBLOB - exception: "+x.getMessage()));
        }
      }
    }

    if(getLog().isEnabledFor(Level.DEBUG)) {
      getLog().debug(createLogEntry("FROMBLOB", ret, blob));
    }
    return ret;
  }

  /**
   * Return a new instance of the numerical object with the larger precision, with the specified value.
   */
  protected Number newNumber(Class class1, Class class2, double value)
  {
    Number ret = null;

    // we need to determine what result is from the inputs
    if (class1==BigDecimal.class || class2==BigDecimal.class)
    {
      // Going through the decimal string keeps 0.1 as 0.1 rather than the exact binary expansion
      // of the double.
      ret = new BigDecimal(String.valueOf(value));
    }
    else if (class1==Double.class || class2==Double.class)
    {
      ret = new Double(value);
    }
    else if (class1==Float.class || class2==Float.class)
    {
      ret = new Float(value);
    }
    else if (class1==BigInteger.class || class2==BigInteger.class)
    {
      ret = BigInteger.valueOf((long)value);
    }
    else if (class1==Long.class || class2==Long.class)
    {
      ret = new Long((long)value);
    }
    else if (class1==Integer.class || class2==Integer.class)
    {
      ret = new Integer((int)value);
    }
    else if (class1==Short.class || class2==Short.class)
    {
      ret = new Short((short)value);
    }
    else if (class1==Byte.class || class2==Byte.class)
    {
      ret = new Byte((byte)value);
    }
    // Integral targets truncate, so 2.7 with Integer gives 2 and a warning. A Float can also warn:
    // 0.1 read back as a double is 0.10000000149011612.
    if (ret!=null && ret.doubleValue()!=value && getLog().isEnabledFor(Level.WARN)) {
      getLog().warn(new LogEntry("MATH FUNCTION: Precision Loss. Output value should be "+
            this.notNullStringValue(String.valueOf(value))+" instead of " +
            this.notNullStringValue(String.valueOf(ret.doubleValue()))+
            ". Possible solution: use CAST function on the inputs."));
    }
    return ret;
  }

  /**
   * Returns the value as an instance of exactly the given typeClass, or null if typeClass
   * is not a supported numeric type.
   */
  protected Number newNumber(Class typeClass, Number value) {
    // value is dereferenced for every supported typeClass, so it must not be null. An unsupported
    // typeClass returns null without touching value.
    Number ret = null;

    if (typeClass == BigDecimal.class) {
      if (value instanceof BigDecimal) {
        ret = value;
      } else if (value instanceof BigInteger) {
        ret = new BigDecimal((BigInteger) value);
      } else if (value instanceof Long || value instanceof Integer || value instanceof Short
          || value instanceof Byte) {
        ret = BigDecimal.valueOf(value.longValue());
      } else {
        // Float and Double reach here and are converted via toString, so 0.1f becomes exactly 0.1.
        ret = new BigDecimal(value.toString());
      }
    } else if (typeClass == BigInteger.class) {
      if (value instanceof BigDecimal) {
        // Any fractional part is dropped, so 2.9 becomes 2.
        ret = ( (BigDecimal) value).toBigInteger();
      } else if (value instanceof BigInteger) {
        ret = value;
      } else {
        ret = BigInteger.valueOf(value.longValue());
      }
    } else if (typeClass == Double.class){
      if (value instanceof Float) {
        // Going through toString keeps 0.1f as 0.1 instead of widening it to 0.10000000149011612.
        // notNullDoubleValue does the same.
        ret = new Double(value.toString());
      }else {
        ret = new Double(value.doubleValue());
      } 
    } else if (typeClass== Float.class) {
      ret = new Float(value.floatValue());
    }else if (typeClass == Long.class) {
      ret = new Long(value.longValue());
    } else if (typeClass==Integer.class) {
      ret = new Integer(value.intValue());
    } else if (typeClass==Short.class) {
      ret = new Short(value.shortValue());
    } else if (typeClass==Byte.class) {
      ret = new Byte(value.byteValue());
    }

    return ret;
  }

  private List listValue(Object o) {
    List ret = null;

    if (o instanceof List) {
      ret = (List) o;
    }
    else if (o instanceof Object[]) {
      // The array is wrapped, not copied. Null gives an empty list, and any other single object
      // gives a one-element list.
      ret = Arrays.asList( (Object[]) o);
    }
    else if (o != null) {
      ret = Collections.singletonList(o);
    }
    else {
      ret = Collections.EMPTY_LIST;
    }
    return ret;
  }

  private String notNullStringValue(String str)
  {
    return str==null ? "" : str;
  }

  private String nullStringValue(String str)
  {
    return (str==null || str.length()==0) ? null : str;
  }

  private boolean notNullBooleanValue(Boolean b)
  {
    return (b==null) ? false : b.booleanValue();
  }

  private int notNullIntValue(Number num)
  {
    return num==null ? 0 : num.intValue();
  }

  private long notNullLongValue(Number num)
  {
    return num==null ? 0 : num.longValue();
  }

  private double notNullDoubleValue(Number num)
  {
    double doubleNum = 0;
    
    if(null == num){
      doubleNum = 0;
    }else if (num instanceof Float) {
      doubleNum = Double.parseDouble(num.toString());
    }else {
      doubleNum = num.doubleValue();
    }
    return doubleNum;

  }

  private List notNullList(List list)
  {
    return list==null ? Collections.EMPTY_LIST : list;
  }

  protected List nullList(List list)
  {
    return (list==null || list.size()==0) ? null : list;
  }

  private Class notNullClass(Object data)
  {
    return data==null ? null : data.getClass();
  }

  protected boolean booleanOrValue(Object obj)
  {
    // cater for legacy arrays
    if (obj instanceof Object[])
    {
      // Arrays are viewed as Lists first so they take the List branch below. Each List element
      // must be a Boolean or null, or the cast fails. Null elements count as false.
      obj = Arrays.asList((Object[])obj);
    }
    if (obj==null)
    {
      return false;
    }
    else if (obj instanceof Boolean)
    {
      return ((Boolean)obj).booleanValue();
    }
    else if (obj instanceof boolean[])
    {
      boolean[] arr = (boolean[])obj;
      for(int i=0;i < arr.length;i++)
      {
        if (arr[i]) return true;
      }
      return false;
    }
    else if (obj instanceof List)
    {
      List list = (List)obj;
      for(int i=0, size=list.size();i < size;i++)
      {
        if (list.get(i)!=null && ((Boolean)list.get(i)).booleanValue()) return true;
      }
      return false;
    }
    else
    {
      return false;
    }
  }

  protected LogEntry createLogEntry(String function, Object returnValue)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("()");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected LogEntry createLogEntry(String function, Object returnValue, Object param1)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("(");
    appendObject(message, param1);
    message.append(")");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected LogEntry createLogEntry(String function, Object returnValue, Object param1, Object param2)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("(");
    appendObject(message, param1);
    message.append(", ");
    appendObject(message, param2);
    message.append(")");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected LogEntry createLogEntry(String function, Object returnValue, Object param1, Object param2, Object param3)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("(");
    appendObject(message, param1);
    message.append(", ");
    appendObject(message, param2);
    message.append(", ");
    appendObject(message, param3);
    message.append(")");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected LogEntry createLogEntry(String function, Object returnValue, Object param1, Object param2, Object param3, Object param4)
  {
    StringBuffer message = new StringBuffer(function);
    message.append("(");
    appendObject(message, param1);
    message.append(", ");
    appendObject(message, param2);
    message.append(", ");
    appendObject(message, param3);
    message.append(", ");
    appendObject(message, param4);
    message.append(")");
    appendReturnObject(message, returnValue);
    return new LogEntry(message.toString());
  }

  protected void appendReturnObject(StringBuffer sb, Object obj)
  {
    // Passing NULL_OBJECT as the return value leaves out the " : value" suffix. This is for
    // functions whose result should not be shown.
    if (obj!=NULL_OBJECT)
    {
      sb.append(" : ");
      appendObject(sb, obj);
    }
  }

  protected void appendObject(StringBuffer sb,  Object obj)
  {
    // null prints as "null" while NULL_OBJECT prints nothing. Strings are quoted so an empty
    // String still shows as "".
    if (obj==null) sb.append("null");
    else if (obj==NULL_OBJECT) sb.append("");
    else if (obj instanceof List || obj instanceof Object[])
    {
      // Nested lists and arrays recurse, so {a, {b, c}} keeps its nesting. A byte[] shows only its
      // length.
      List list = (obj instanceof List) ? (List) obj : Arrays.asList((Object[]) obj);
      sb.append("{");
      boolean notFirst=false;
      for(Iterator i=list.iterator();i.hasNext();)
      {
        if (notFirst) sb.append(", ");
        appendObject(sb, i.next());
        notFirst=true;
      }
      sb.append("}");
    }
    else if (obj instanceof ComplexDataObject)
    {
      sb.append(((ComplexDataObject)obj).getQualifiedName());
    }
    else if (obj instanceof java.util.Date)
    {
      // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The time
      // zone is not printed.
      sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)obj));
    }
    else if (obj instanceof String)
    {
      sb.append("\"").append(obj.toString()).append("\"");
    }
    else if (obj instanceof byte[])
    {
      sb.append("[").append(((byte[])obj).length).append(" bytes]");
    }
    else
    {
      sb.append(obj.toString());
    }
  }

    private static boolean hasNotNull(Object[] data) {
	boolean notNullFound = false;
	// The loop stops at the first non-null element. An empty array gives false.
	for(int i = 0 ; i < data.length && !notNullFound; i ++ ){
	    if ( data[i] != null ){ 
		notNullFound = true;
	    }
	}
	return notNullFound;
    }

    private static interface ResettableIterator extends Iterator {
        
        public void reset();
    }

    /**
     * Yields its one object exactly once, even when the object is null. reset() allows another
     * pass.
     */
    private static class ObjectResettableIterator implements ResettableIterator {

        private Object obj;
        private boolean hasNext;

        ObjectResettableIterator (Object obj) {
            this.obj = obj;
            hasNext = true;
        }

        public  boolean hasNext() {
            return hasNext;
        }

        public Object next() {
            hasNext = false;
            return obj;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void reset() {
            hasNext = true;
        }
    }

    private static class ObjectArrayResettableIterator implements ResettableIterator {

        private Object[] objArr;
        private int index;

        ObjectArrayResettableIterator (Object[] objArr) {
            this.objArr = objArr;
        }

        public  boolean hasNext() {
            return index < objArr.length;
        }

        public Object next() {
            return objArr[index++];
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void reset() {
            index = 0;
        }
    }

    private static class CollectionResettableIterator implements ResettableIterator {

        private Collection collection;
        private Iterator iterator;

        CollectionResettableIterator(Collection collection) {
            this.collection = collection;
            iterator = collection.iterator();
        }

        public  boolean hasNext() {
            return iterator.hasNext();
        }

        public Object next() {
            return iterator.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void reset() {
            // A fresh iterator is taken, so the next pass sees the collection's current contents.
            iterator = collection.iterator();
        }
    }

    // helper class to parse/decompose paths of the form "elem1/elem2[2]/@attr3"
    static class PathParser {

        static final int ELEMENT = 0;
        static final int ATTRIBUTE = 1;
        static final int MIXED_CONTENT = 2;

        private static final int NAME = 0;
        private static final int INDEX = 1;
        private static final int MIXED_INDEX = 2;
        private static final int ID_REF_NAME = 3;
        private static final int SUBSTITUTION = 4;
        private static final int DERIVATION = 5;

        private String path;

        private int pos;

        private int mixedIndexBegin;
        private int mixedIndexEnd;

        private int nameBegin;
        private int nameEnd;

        private int indexBegin;
        private int indexEnd;

        private int idRefNameBegin;
        private int idRefNameEnd;

        private int derivationNameBegin;
        private int derivationNameEnd;
        private int derivationUriBegin;
        private int derivationUriEnd;

        private int substitutionNameBegin;
        private int substitutionNameEnd;
        private int substitutionUriBegin;
        private int substitutionUriEnd;

        PathParser(String path) {
            this.path = path;
        }

        boolean hasMoreNodes() {
            return pos < path.length();
        }

        int nextNodeTypeFast() {
            int state = NAME;
            int nodeType = ELEMENT;

            mixedIndexBegin = -1;
            indexBegin = -1;

            substitutionUriBegin = -1;
            substitutionNameBegin = -1;

            derivationUriBegin = -1;
            derivationNameBegin = -1;

            idRefNameBegin = -1;

            final int len = path.length();
            // Nothing is scanned here. The whole path becomes one element name, and pos jumps to
            // the end, so hasMoreNodes() is false afterwards. This is only correct for a path with
            // no '/', '[', '@' or other markers.
            int pos = len;

            nameBegin = 0;

            switch (state) {
                case NAME:
                nameEnd = pos;
                break;
                case INDEX:
                indexEnd = pos;
                break;
                case MIXED_INDEX:
                mixedIndexEnd = pos;
                break;
                case ID_REF_NAME:
                idRefNameEnd = pos;
                break;
                case SUBSTITUTION:
                substitutionNameEnd = pos;
                break;
                case DERIVATION:
                derivationNameEnd = pos;
                break;
            }

            this.pos = len;
            return nodeType;
        }

        int nextNodeType() {
            int state = NAME;
            int nodeType = ELEMENT;

            mixedIndexBegin = -1;
            indexBegin = -1;

            substitutionUriBegin = -1;
            substitutionNameBegin = -1;

            derivationUriBegin = -1;
            derivationNameBegin = -1;

            idRefNameBegin = -1;

            final int len = path.length();
            int pos = this.pos;
            nameEnd = pos;

            nameBegin = pos;

            lo:
            while (pos < len) {
                // pos is incremented before the marker is handled. A part's begin therefore points
                // just past its marker, and '/' is consumed, so the next call starts on the next
                // node.
                switch (path.charAt(pos++)) {
                    case '/':
                    break lo;

                    case '[':
                    state = INDEX;
                    indexEnd = pos;
                    indexBegin = pos;
                    break;

                    case '#':
                    nodeType = MIXED_CONTENT;
                    state = MIXED_INDEX;
                    mixedIndexEnd = pos;
                    mixedIndexBegin = pos;
                    break;

                    case '^':
                    state = ID_REF_NAME;
                    idRefNameEnd = pos;
                    idRefNameBegin = pos;
                    break;

                    case '!':
                    state = SUBSTITUTION;
                    substitutionNameEnd = pos;
                    substitutionNameBegin = pos;
                    break;

                    // '|' splits a "uri|name" pair. The text seen so far becomes the URI and the
                    // name restarts after the '|'. The state is left unchanged, so the characters
                    // after it extend the name. A '|' outside a substitution always goes to the
                    // derivation fields.
                    case '|':
                    if (state == SUBSTITUTION) {
                        substitutionUriBegin = substitutionNameBegin;
                        substitutionUriEnd = substitutionNameEnd;
                        substitutionNameEnd = pos;
                        substitutionNameBegin = pos;
                        break;
                    } else {
                        derivationUriBegin = derivationNameBegin;
                        derivationUriEnd = derivationNameEnd;
                        derivationNameEnd = pos;
                        derivationNameBegin = pos;
                        break;
                    }

                    case '~':
                    state = DERIVATION;
                    derivationNameEnd = pos;
                    derivationNameBegin = pos;
                    break;

                    // The name restarts after '@', so in "@attr3" the name is "attr3" and anything
                    // before the '@' is discarded.
                    case '@':
                    nodeType = ATTRIBUTE;

                    nameEnd = pos;
                    nameBegin = pos;
                    break;

                    case ']':
                    break;

                    // Any unmarked character extends the end of whichever part the last marker
                    // opened. ']' is skipped, so "elem2[2]" yields index text "2".
                    default:
                    switch (state) {
                        case NAME:
                        nameEnd = pos;
                        break;
                        case INDEX:
                        indexEnd = pos;
                        break;
                        case MIXED_INDEX:
                        mixedIndexEnd = pos;
                        break;
                        case ID_REF_NAME:
                        idRefNameEnd = pos;
                        break;
                        case SUBSTITUTION:
                        substitutionNameEnd = pos;
                        break;
                        case DERIVATION:
                        derivationNameEnd = pos;
                        break;
                    }
                }
            }

            this.pos = pos;
            return nodeType;
        }

        String getName() {
            return nameBegin != -1 ? path.substring(nameBegin, nameEnd) : null;
        }

        String getIdRefName() {
            return idRefNameBegin != -1 ? path.substring(idRefNameBegin, idRefNameEnd) : null;
        }

        String getDerivationName() {
            return derivationNameBegin != -1 ? path.substring(derivationNameBegin, derivationNameEnd) : null;
        }

        String getDerivationUri() {
            return derivationUriBegin != -1 ? path.substring(derivationUriBegin, derivationUriEnd)
                .replaceAll("\\\\\\\\", "/") : null;
        }

        String getSubstitutionName() {
            return substitutionNameBegin != -1 ? path.substring(substitutionNameBegin, substitutionNameEnd) : null;
        }

        String getSubstitutionUri() {
            return substitutionUriBegin != -1 ? path.substring(substitutionUriBegin, substitutionUriEnd)
                .replaceAll("\\\\\\\\", "/") : null;
        }

        int getIndex() {
            // A begin of -1 means no "[...]" was seen, and -1 is returned. An empty or non-numeric
            // index such as "[]" throws NumberFormatException.
            return indexBegin != -1 ? Integer.parseInt(path.substring(indexBegin, indexEnd)) : -1;
        }

        int getMixedIndex() {
            return mixedIndexBegin != -1 ? Integer.parseInt(path.substring(mixedIndexBegin, mixedIndexEnd)) : -1;
        }
    }

    protected Object resolveElement(Object obj, String name, boolean init) {
        // An empty name returns the input unchanged. Elements of arrays and Collections must be
        // ComplexDataObjects, or the cast fails. Any other input gives an empty node list.
        if (name.length() == 0)
            return obj;
        LinkedList nodes = new LinkedList();
        if (obj instanceof ComplexDataObject) {
            ComplexDataObject cdo = (ComplexDataObject)obj;
            resolveElementImpl(cdo, name, init, nodes);
        } else if (obj instanceof Object[]) {
            Object[] objArr = (Object[])obj;
            for (int i = 0, n = objArr.length; i < n; ++i) {
                ComplexDataObject cdo = (ComplexDataObject)objArr[i];
                resolveElementImpl(cdo, name, init, nodes);
            }
        } else if (obj instanceof Collection) {
            Iterator iter = ((Collection)obj).iterator();
            while (iter.hasNext()) {
                ComplexDataObject cdo = (ComplexDataObject)iter.next();
                resolveElementImpl(cdo, name, init, nodes);
            }
        }
        return resolveResult(nodes);
    }

    // handle code of element access by name string (e.g. "elem[1]")
    private void resolveElementImpl(ComplexDataObject cdo, String name, boolean init, LinkedList nodes) {
        int i = cdo.getElementCount(name);
        // With init, a new element is always created and appended rather than an existing one
        // reused. The element must be declared for the name.
        if (init) {
            Element element = cdo.getElementDecl(name);
            Object object = element.createObject();
            cdo.addElement(name, object);
            ++i;
            nodes.add(object);
        } else {
            // Without init, every non-null occurrence is collected in index order.
            for (int j = 0; j < i; ++j) {
                Object o = cdo.getElement(name, j);
                if (o != null) {
                    nodes.add(o);
                }
            }
        }
    }

    protected Object resolveAttribute(Object obj, String name, boolean init) {
        if (name.length() == 0)
            return obj;
        LinkedList nodes = new LinkedList();
        if (obj instanceof ComplexDataObject) {
            ComplexDataObject cdo = (ComplexDataObject)obj;
            resolveAttributeImpl(cdo, name, init, nodes);
        } else if (obj instanceof Object[]) {
            Object[] objArr = (Object[])obj;
            for (int i = 0, n = objArr.length; i < n; ++i) {
                ComplexDataObject cdo = (ComplexDataObject)objArr[i];
                resolveAttributeImpl(cdo, name, init, nodes);
            }
        } else if (obj instanceof Collection) {
            Iterator iter = ((Collection)obj).iterator();
            while (iter.hasNext()) {
                ComplexDataObject cdo = (ComplexDataObject)iter.next();
                resolveAttributeImpl(cdo, name, init, nodes);
            }
        }
        return resolveResult(nodes);
    }

    // handle code of attribute access by name string (e.g. "@attr")
    private void resolveAttributeImpl(ComplexDataObject cdo, String name, boolean init, LinkedList nodes) {
        // The name arrives with its '@', as PathParser gives it before the name restarts.
        name = name.substring(1); // skip '@'
        // With init, any existing value is replaced by a freshly created one, which is then read
        // back below.
        if (init) {
            Attribute attribute = cdo.getAttrDecl(name);
            Object obj = attribute.createObject();
            cdo.setAttr(name, obj);
        }
        if (cdo.isAttrPresent(name)) {
            Object o = cdo.getAttr(name);
            if (o != null) {
                nodes.add(o);
            }
        }
    }
}
