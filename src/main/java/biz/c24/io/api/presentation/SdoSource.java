/*
 * Builds a ComplexDataObject from a generated SimpleDataObject by reflection rather than by
 * parsing a stream. readFromSdo creates the CDO class named by the SDO, then processComplex walks
 * the CDO type's attribute declarations, element declarations, simple content and mixed content in
 * that order. For each one it calls the SDO getter named "get" plus javaName of the original name.
 * Complex children are turned into new CDOs that are attached first and then filled recursively.
 * Simple values go through convertSimple, and elements also pass the bitmap check, before being
 * set on the parent.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.BinaryContentModelDataType;
import biz.c24.io.api.data.BinaryMask;
import biz.c24.io.api.data.BitMap;
import biz.c24.io.api.data.BitMapIndex;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.NormalizedStringDataType;
import biz.c24.io.api.data.SimpleDataObject;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;

import java.io.IOException;
import java.io.InvalidClassException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SdoSource extends Source {

	private static final String GET = "get";
	
	/**
	 * Passed to getMethod so that only the public no-argument getter matches.
	 */
	private static final Class[] NO_PARAMS = new Class[0];

	/**
	 * @see biz.c24.io.api.presentation.Source#readObject(biz.c24.io.api.data.ComplexDataObject)
	 */
	public void readObject(ComplexDataObject object) throws IOException {
		// Both stream-style reads are rejected; callers must go through readFromSdo.
		throw new UnsupportedOperationException("unsupported method, use readFromSdo(SimpleDataObject) instead");
	}

	/**
	 * @see biz.c24.io.api.presentation.Source#readObject(biz.c24.io.api.data.Element)
	 */
	public ComplexDataObject readObject(Element element) throws IOException {
		throw new UnsupportedOperationException("unsupported method, use readFromSdo(SimpleDataObject) instead");
	}
	

	/**
	 * @see biz.c24.io.api.presentation.Source#clone()
	 */
	public Object clone() {
		// The class keeps no instance state, so a fresh instance is a full copy.
		return new SdoSource();
	}


	/**
	 * Create the CDO from a {@link SimpleDataObject}
	 * @param sdo Contains the name of the CDO.
	 */
	private static ComplexDataObject createCdo(SimpleDataObject sdo) throws InvalidClassException {
		try {
			// Needs an accessible no-argument constructor on the named class; reflection failures
			// are rethrown with the original cause attached.
			return (ComplexDataObject)Class.forName( sdo.getComplexDataObjectName() ).newInstance();
		} catch ( InstantiationException e ) {
			throw (InvalidClassException) new InvalidClassException("Unable to instanatiate CDO "+sdo.getComplexDataObjectName() ).initCause(e);
		} catch( IllegalAccessException e ) {
			throw new SecurityException("Unable to instantiate CDO "+sdo.getComplexDataObjectName(), e );
		} catch (ClassNotFoundException e) {
			throw (InvalidClassException) new InvalidClassException("Class definition for "+sdo.getComplexDataObjectName()+" not found in" +
					" current classpath."+" You may need to include additional C24 iO generated classes/jars with your application.").initCause(e);
		}
	}
	
	/**
	 * Read in the data from a {@link SimpleDataObject}
	 * @param sdo contains data
	 * @return a CDO containing data
	 * @throws IOException if the data cannot be read from the SDO
	 */
	public ComplexDataObject readFromSdo( SimpleDataObject sdo ) throws IOException {
		ComplexDataObject cdo = createCdo(sdo); 
		// The CDO is filled in place, so the returned object is the one just created.
		processComplex(cdo.getType(),cdo,sdo);
		return cdo;
	}

	private ComplexDataObject processComplex( DataType dt, ComplexDataObject parent, SimpleDataObject sdo) throws IOException {
		if( dt instanceof ComplexDataType ) {
			ComplexDataType cdt = (ComplexDataType)dt;
			
			// Process attributes
			for( int i=0; i<cdt.getAttrDeclCount(); i++) {
				Attribute child = cdt.getAttrDecl(i);
				Object sdoElement = getDataFromSdo( child, sdo );
				if( sdoElement!=null ) processSimple( child, parent, sdoElement );	
			}
			
			// Process children
			for( int i=0; i<cdt.getElementDeclCount(); i++ ) {
				Element child = cdt.getElementDecl(i);
				if( child.getType() instanceof ComplexDataType ) {
					// Complex element
					Object sdoElement = getDataFromSdo(child, sdo);
					if(sdoElement!=null)
					{				
						// A repeating complex child comes back as an array; this cast requires its
						// runtime component type to be SimpleDataObject.
						if(sdoElement.getClass().isArray())
						{
							SimpleDataObject[] array = (SimpleDataObject[]) sdoElement;
							
							for(SimpleDataObject simple : array)
							{
								ComplexDataObject cdo = createCdo(simple);
                                                                //Check to see if it's substitutable
                                                                Element sub = child.getSubstitution(cdo.getDefiningElementDecl().getName());
                                                                if(sub != null){
                                                                    //need to create the substitution object rather than the CDO
                                                                    cdo = (ComplexDataObject)sub.createObject();
                                                                }
								// Added to the parent before recursing, so the child is already
								// attached when its own children are filled.
								parent.addElement( child.getName(),  cdo );
								processComplex( cdo.getType(), cdo, simple );
							}
						}
						else
						{		
							ComplexDataObject cdo = createCdo((SimpleDataObject) sdoElement);
                                                        //Check to see if it's substitutable
                                                        Element sub = child.getSubstitution(cdo.getDefiningElementDecl().getName());
                                                        if(sub != null){
                                                            //need to create the substitution object rather than the CDO
                                                            cdo = (ComplexDataObject)sub.createObject();
                                                        }
							parent.addElement( child.getName(), cdo );
							processComplex( cdo.getType(), cdo, (SimpleDataObject)sdoElement );
						}
					}
				} else {
					// Simple element
					Object sdoElement = getDataFromSdo(child, sdo);
					// A repeating simple element arrives as an array, one occurrence per item.
					if( sdoElement!=null && child.isRepeating() && sdoElement.getClass().isArray() ) {
						for( int j=0; j<Array.getLength(sdoElement); j++ )
							processSimple(child, parent, Array.get(sdoElement, j));
					} else if( sdoElement!=null )
						processSimple(child, parent, sdoElement);
				}
			}

			// Obtain simple content
			if( parent.isContentAllowed() ) {
				// A synthetic element named "value" makes the getter getValue; its
				// normalized-string type keeps the lookup on the public getMethod path.
				Element element = new Element( "value", 1, 1, new NormalizedStringDataType(), null );
				Object sdoElement = getDataFromSdo( element, sdo );
				if( sdoElement!=null ) 
					parent.setContent( sdoElement );
			}
			
			// Obtain mixed content
			if( parent.isMixedContentAllowed() ) {
				// The getter getMixedContent must return String[]; an empty string becomes null at
				// the same index, so positions are kept.
				Element element = new Element( "mixedContent", 0, parent.getElementDeclCount()+1, new NormalizedStringDataType(), null );
				String[] sdoElement = (String[])getDataFromSdo( element, sdo );
				if( sdoElement!=null ) {
					for( int i=0; i<sdoElement.length; i++ ) {
						String value = sdoElement[i];
						if( value.equals("") ) {
							value = null;
						}
						parent.setMixedContent( value, i );
					}
				}
			}
			
			return parent;
		} else {
			throw new IOException( "Data type not recognised: '"+dt.getName()+"'." );
		}
	}
	
	private Object convertSimple( DataComponent dataComponent, Object sdo) {
			
		// Narrowing to byte applies unless the value is already a byte[], and only when the value
		// class is not valid for the type or the type is Unsigned1ByteWordDataType.
		boolean convertToByte = !sdo.getClass().isAssignableFrom(byte[].class) && (!dataComponent.getType().isValidObjectClass( sdo.getClass()) || isBinary(dataComponent.getType())) ;
		// This cast assumes every attribute or simple element handled here has a simple type.
		BinaryMask binaryMask = ((SimpleDataType)dataComponent.getType()).getBinaryMask();
		

		if( !sdo.getClass().isArray() ) {							
			// Narrowing keeps the low 8 bits; for example, Integer 300 becomes byte 44.
			if(convertToByte) sdo = ((Number)sdo).byteValue();
			if(binaryMask!=null) sdo = processBinaryMask(binaryMask, sdo);						
		} else if ((Number.class.isAssignableFrom(sdo.getClass().getComponentType()) || sdo.getClass().getComponentType().isPrimitive() && sdo.getClass().getComponentType() != boolean.class && sdo.getClass().getComponentType() != char.class) && convertToByte || binaryMask!=null) {

			int length = Array.getLength(sdo);

			byte[] objs = new byte[length];
			

			for(int i = 0; i < length; i++)
			{
				Object curr = Array.get(sdo, i);
				
				if(convertToByte) curr = ((Number)curr).byteValue();
				if(binaryMask!=null) curr = processBinaryMask(binaryMask, curr);
				objs[i] = (Byte) curr;
			}
			
			sdo = objs;
		}
		return sdo;
	}
	

	private void processSimple( DataComponent dataComponent, ComplexDataObject parent, Object sdo ) {
		sdo = convertSimple( dataComponent, sdo);
		// The name used to store the value is getName, while the getter was found through
		// getOriginalName.
		String elementName = dataComponent.getName();
		if( dataComponent instanceof Element ) {
			// Elements are added only when the bitmap marks them present; attributes are always
			// set.
			if( dataComponent instanceof Element && presentInBitmap((Element)dataComponent, parent) ) {
				// Each call appends one more occurrence.
				parent.addElement( elementName, sdo );
			}
		} else {
			parent.setAttr( elementName, sdo );
		}
	}

	
	/**
	 * Converts an XML name into the Java name used for getter naming
	 * @param original 
	 * @return java-safe name
	 */
	public static String javaName(String original)
	{
		// Spaces are removed, the first character is upper-cased, and characters that are not
		// valid in identifiers are dropped; for example, "my name-x" becomes "Mynamex".
		if(original.length() == 0)
		{
			throw new IllegalArgumentException("The empty string is not a valid identifier");
		}
		
				
		char[] charArr = original.replaceAll(" ", "").toCharArray();
	
		
		if(Character.isJavaIdentifierStart(charArr[0]))
		{
			charArr[0] = Character.toUpperCase(charArr[0]);
			
			for(int i = 1; i < charArr.length; i++)
			{
				if(!Character.isJavaIdentifierPart(charArr[i]))
				{
					charArr[i] = '-';

				}
			}
			
			String newName = new String(charArr);
			return newName.replaceAll("-", "");
		}
		else
		{
			// A leading character that cannot start an identifier gets an underscore in front, so
			// "1abc" becomes "_1abc".
			return javaName("_" + original);
		}
		
	}
	
	/**
	 * Returns the Data from the sdo for a given element.
	 * @param element the element to search for
	 * @param sdo the {@link SimpleDataObject} to get the Data from
	 * @return an {@code Object} containing the data
	 */
	private Object getDataFromSdo(DataComponent element, SimpleDataObject sdo) throws IOException {
		Method method = null;
		try{
			String methodName = GET + javaName(element.getOriginalName());

			// When a binary content type has a bitmap, the getter lives on a delegate field named
			// after the type: type "Header" gives field "headerDelegate". That field's value
			// becomes the invocation target.
			if(	element.getType() instanceof BinaryContentModelDataType) 
			{
				if(((BinaryContentModelDataType)element.getType()).getBitMap()!=null) 
				{
					String elementTypeName = element.getType().getName();
					String delegateFieldName = elementTypeName.substring(0,1).toLowerCase()+elementTypeName.substring(1)+"Delegate";
					Field declaredField = sdo.getClass().getDeclaredField(delegateFieldName);
					declaredField.setAccessible(true);
					Class delegateClass = declaredField.getType();
					sdo = (SimpleDataObject) declaredField.get(sdo);
					method = delegateClass.getDeclaredMethod(methodName);
				}
				else method = sdo.getClass().getDeclaredMethod(methodName);
				
				// Declared methods may be non-public, so access is forced before invoke.
				method.setAccessible(true);
			}
			else
			{
				method = sdo.getClass().getMethod(methodName, NO_PARAMS);
			}
			// A null argument array invokes the getter with no arguments.
			Object result = method.invoke( sdo, null );
			
			return result;
		} catch ( InvocationTargetException e) {		
			// Every reflection failure reaches the caller as an IOException with its cause
			// attached.
			throw new IOException("An error occurred while invoking the method '" + method.getName() +"'", e);
		} catch (NoSuchMethodException e) {
			throw new IOException("An error occurred while locating a method.\n'"+e.getMessage()+"'", e);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage(),e);
		} catch (NoSuchFieldException e) {
			throw new IOException("An error occurred while locating a method.\n'"+e.getMessage()+"'", e);
		}		
	}
	
	/**
	 * Processes Bitmaps and checks an element is present or not.
	 */
	private boolean presentInBitmap(Element element, ComplexDataObject parent){
		BitMapIndex bitMapIndex;
		// An element without a BitMapIndex is always treated as present.
		if( (bitMapIndex = element.getBitMapIndex())==null ) {
			// Not counted in elements bitmap
			return true;
		} else {
			// Counted in the elements bitmap
			for( int i=parent.getElementDeclIndex(element)-1; i>=0; i-- ) {
				// Searches backwards for the nearest earlier sibling whose type is a binary
				// content model. That sibling must already be stored as an Integer, which
				// declaration-order processing provides. If there is no such sibling, the element
				// counts as absent.
				if( parent.getElementDecl(i).getType() instanceof BinaryContentModelDataType ) {
					BitMap bitMap = ((BinaryContentModelDataType)parent.getElementDecl(i).getType()).getBitMap();
					Integer value = (Integer)parent.getElement( parent.getElementDecl(i).getName() );
					// Bits are numbered from left to right so calculation is changed accordingly
					int offset = (bitMap.getParts().size()-element.getBitMapIndex().getPartNo())*8+element.getBitMapIndex().getIndex();
					
					return isBitSet(value, offset);
				}
			}
			return false;
		}
			
	}
	
	
	/**
	 * Checks whether the bit at the given offset is set in the value.
	 */
	protected boolean isBitSet(int value, int bitOffset){
		
		// The long shift avoids the wrap-around of int shifts for offsets 32 to 63; for example,
		// value 0x800 at offset 11 is set.
		return (value & (1L << bitOffset)) != 0;
	}
	
	private byte processBinaryMask(BinaryMask mask, Object sdo){

		Byte result = (Byte)sdo;
		int number;
		
		// When isShiftLeft is true the byte is shifted right by the count, otherwise left, and
		// only the low 8 bits are kept; for example, 64 shifted left by 2 gives 256, which becomes
		// 0.
		if(mask.isShiftLeft()) number = ((Byte)sdo>>mask.getNumberOfShifts());
		else number = ((Byte)sdo<<mask.getNumberOfShifts());
		
		return Integer.valueOf(number).byteValue();

	}
	
	private boolean isBinary(DataType type){
		// Only this one-byte unsigned type forces byte narrowing in convertSimple.
		return type instanceof Unsigned1ByteWordDataType;
	}

	/**
	 * @see biz.c24.io.api.presentation.Source#ready()
	 */
	public boolean ready() {
		// All data is already held in memory in the SDO, so the source is always ready.
		return true;
	}
	


}
