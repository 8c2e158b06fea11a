package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.lang.reflect.Array;
import java.util.StringTokenizer;

/**
 * The C24 ListDataType
 * <P>
 * A list is a type that accepts a list of values where each
 * of those values adheres to the rules imposed by the member type.
 * 
 * <P>
 *   <code>
 *      List_datatype :
 *      representation = "list"
 *      id = ID
 *      {any attributes with non-schema namespace . . .}>
 *      Content : (annotation?, simpleType?)
 *    </code>
 * 
 */

public class ListDataType extends SimpleDataType
{
	/** The member type for this list */
	SimpleDataType memberType;

  /**
   * Passes false and leaves memberType null until setMemberType is called. createArray,
   * getValidObjectClass and getMinSize all need it set first.
   */
  public ListDataType()
  {
  	this(false);
  }
  
  ListDataType(boolean singleton)
  {
  	super(singleton);
  }

  /**
     * Get the member type for this list.
     * @return the memberType
     */
    public SimpleDataType getMemberType() 
    {
      return memberType;
    }

    /**
     * Set the member type for this list. The member type parameter must be a
     * Simple DataType that is not itself a list type - a union type whose
     * member types are not all list types would be valid.
     * @param memberType the memberType to set
     */
    public void setMemberType(SimpleDataType memberType) 
    {
      // This runs before the assignment, so if it throws the member type is left unchanged.
      checkSingleton();
      
      this.memberType = memberType;
    }
    
	Object createObject(DataComponent definingDataComponentDecl)
	{
		// The default value is an empty array whose component class follows the member type.
		return createArray(0);
	}

	Object createArray(int length)
	{
		// The class for the members of this list
		Class c = memberType.getValidObjectClass();
		
		// Transform primitive wrapper classes into primitive classes
		// c is changed as necessary. Others need not be transformed
		// and are left as references

		if (c == Boolean.class)
		{
			c = boolean.class;
		}
		else if (c == Byte.class)
		{
			c = byte.class;
		}
		else if (c == Character.class)
		{
			c = char.class;
		}
		else if (c == Short.class)
		{
			c = short.class;
		}
		else if (c == Integer.class)
		{
			c = int.class;
		}
		else if (c == Long.class)
		{
			c = long.class;
		}
		else if (c == Double.class)
		{
			c = double.class;
		}

		// Because of the mapping above, Integer members give an int[] of zeros and Boolean members
		// a boolean[] of false. Any other class, such as BigInteger, gives an array of nulls.
		return Array.newInstance(c, length);
	}
    
    /**
     * As the size is determined by the underlying types member type, the size of
     * this list is based on that, but no size constraint is defined within the
     * definition of this list itself.
     */
    public int getMinSize()
    {
    	// The minimum size comes from the member type, while the maximum is unbounded.
    	return memberType.getMinSize();
    }
    
    /**
     * As the size is determined by the underlying types member type, the size of
     * this list is based on that, but no size constraint is defined within the
     * definition of this list itself.
     */
    public int getMaxSize()
    {
    	return Integer.MAX_VALUE;
    }
    
    /**
     * The class of the member objects is used to construct in array of an appropriate
	 * class, and as the contained objects may well be primitives, the Class of the Array
	 * is returned and the Array can be created using that Class.  This will be true
	 * for all primitive Java types, Byte -> byte, Boolean -> boolean etc.
     */
    public Class getValidObjectClass()
    {
      // Return the class of the members wrapped in an array
	  return createArray(0).getClass();
    }
    
    /**
   	  * Parse the whitespace separated String into an array of member values.
   	  * @param value  The String to be parsed
   	  * @param external If true then an external format is tried first
   	  * @return the parsed array
   	  */
    public Object parseObject(String value, boolean external) throws ParserException
    {
      // A null from the external parser falls back to space-separated parsing.
      if(external)
      {
        Object result = parseObjectExternal(value, null);
        if(result != null)
          return result;
      }
      //Uh oh - the default ListDataType c24 implementation.
      StringTokenizer st = new StringTokenizer(value, " \t\n\r");
      
      
      // StringTokenizer splits on any XML whitespace and skips empty tokens. So "1  2\n 3" gives
      // three items, and "" gives an empty array.
      Object result = createArray(st.countTokens());
      // The count is captured before the loop because countTokens reports only the tokens not yet
      // taken.
      int count = st.countTokens();
      // For primitive arrays Array.set unwraps the value. Each member parse must therefore return
      // the matching wrapper, or Array.set throws IllegalArgumentException.
      for(int i = 0; i < count; i++)
        Array.set(result, i, getMemberType().parseObject(st.nextToken()));
        
      return result;
    }
    
    /**
     * Return the object as formatted String.
     * @param object  The object to be formatted
     * @param external    If true then an external format is tried first
	 * @return the formatted, space separated String representation of the array.
     */
    public String formatObject(Object object, boolean external)
    {
     if(external)
     {
       String result = formatObjectExternal(object); 
       if(result != null)
        return result;
     }
     
     // buf stays null until the first element, so an empty array formats as "". Spaces go only
     // between items: [1, 2, 3] gives "1 2 3".
     StringBuffer buf = null;
     for(int i = 0, count = Array.getLength(object); i < count; i++)
     {
       if(buf == null)
        buf = new StringBuffer();
       else
        buf.append(" ");
        
       buf.append(getMemberType().formatObject(Array.get(object, i)));
     }
     
     if(buf == null)
      return "";
     else
      return buf.toString();
    }
}
