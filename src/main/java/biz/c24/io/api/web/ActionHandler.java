/*
 * Turns an HTML form post into a ComplexDataObject tree and applies the add or remove button the
 * user pressed. processSubmit looks for an image-button coordinate name ending in ".x". An add or
 * remove button leads to addField or removeField, and anything else leads to submitForm alone.
 * Both field operations first rebuild the whole tree through submitForm, then resolve a parent by
 * xpath and add or remove one child. submitForm records parse failures as client properties that
 * ErrorsTag reads. Every input this class reads must start with the configured name prefix.
 */
package biz.c24.io.api.web;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.transform.Transform;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ActionHandler {
	
	/**
	 * Client-property key on the root object whose value records which operation produced it.
	 */
	public static final String KEY_CLIENT_OPERATION = ActionHandler.class.getName() + "#Operation";
	/**
	 * Completed with " - " and a field name, this keys the Set of ParserFailure entries that a
	 * parent object holds for that field; ErrorsTag builds the same key.
	 */
	public static final String KEY_PARSER_ERRORS = ActionHandler.class.getName() + "#ParserErrors";
	
	/**
	 * Also the digit after the prefix and "|" in an add button's name, as in "p|1|/Order|Item.x";
	 * REMOVE_INDICATOR marks remove buttons the same way.
	 */
	public static final String ADD_INDICATOR = "1";
	public static final String REMOVE_INDICATOR = "0";
	
	public static final String SUBMIT_INDICATOR = "2";
	
    // Orders strings by length, then alphabetically
    private static final Comparator STRING_LENGTH_COMPARATOR= new Comparator(){
         // Putting shorter keys first sets a parent's input before its children's, since a child
         // path extends its parent's. It also puts "Item[9]" before "Item[10]", because length is
         // compared before alphabetical order.
         public int compare(final Object o1, final Object o2){
           final String s1=(String)o1;
           final String s2=(String)o2;

           if (s1.length() == s2.length()){
             return s1.compareTo(s2);
           }
           return s1.length() - s2.length();
         }
       };
	
	private String inputNamePrefix;
	
	
    public ActionHandler() {
        this(null);
    }
    
	public ActionHandler(String inputNamePrefix) {
		// A null prefix becomes "", so the startsWith and length calls below still work and every
		// name matches.
		if( inputNamePrefix == null ){
			inputNamePrefix = "";
		}
		this.inputNamePrefix = inputNamePrefix;
	}
	
	
	/**
	 * Each scan consumes its Enumeration, so getParameterNames is fetched twice. An add button
	 * wins over a remove button. With neither, the form is only rebuilt, and null comes back if
	 * that fails.
	 */
	public ComplexDataObject processSubmit(HttpServletRequest request) {
		String addParametersString = getAddParameters(request.getParameterNames());
		String removeParametersString = getRemoveParameters(request.getParameterNames());
		ComplexDataObject rootObj = null;
		if( addParametersString != null ){
			String[] addParameters = getParameters(addParametersString);
			rootObj = addField(request, addParameters);
		} else if( removeParametersString != null ){
			String[] removeParameters = getParameters(removeParametersString);
			rootObj = removeField(request, removeParameters);
		} else {
			rootObj = submitForm(request);
		}
		return rootObj;
	}
	
	/**
	 * parameters holds the parent xpath ("/" for the root) and the child name ("@"-prefixed for an
	 * attribute). The xpath may yield the object itself or an IOContext, in which case the
	 * context's complex instance or else its parent is used. A new element is filled to its
	 * minimum cardinality. An xpath failure is printed and the rebuilt tree is returned without
	 * the new child.
	 */
	private ComplexDataObject addField(HttpServletRequest request, String[] parameters){
		ComplexDataObject rootObj = submitForm(request);
		
		rootObj.putClientProperty(KEY_CLIENT_OPERATION, ADD_INDICATOR);
		
		String parentXPath = parameters[0];
		String childName   = parameters[1];
		
		try {
			Object obj = IOXPathFactory.getInstance(parentXPath).getObject(rootObj);
			ComplexDataObject parent = null;
			if( obj instanceof ComplexDataObject ){
				parent = (ComplexDataObject)obj;
			} else {
				IOContext ioc = (IOContext) obj;
				if(ioc.getInstance() instanceof ComplexDataObject ) {
					parent = (ComplexDataObject) ioc.getInstance();
				} else {
					parent = ioc.getParent();
				}
			}
			
			if( childName.startsWith("@") ){
				parent.setAttr( childName.substring(1), parent.getAttrDecl(childName.substring(1)).createObject());
				return rootObj;
			}
			Object newObj = parent.getElementDecl(childName).createObject();
			if( newObj instanceof ComplexDataObject ){
				((ComplexDataObject)newObj).initToMinCardinality();
			}
			
			parent.addElement( childName, newObj);
			
		} catch (IOXPathException e) {
			e.printStackTrace();
		}
		
		return rootObj;
	}
		
	/**
	 * An optional third parameter is the 0-based position of the element to remove and defaults to
	 * "0"; attributes ignore it.
	 */
	private ComplexDataObject removeField(HttpServletRequest request, String[] parameters) {
		ComplexDataObject rootObj = submitForm(request);
		
		rootObj.putClientProperty(KEY_CLIENT_OPERATION, REMOVE_INDICATOR);
		
		String parentXPath = parameters[0];
		String childName   = parameters[1];
		String index       = parameters.length > 2 ? parameters[2] : "0";
		
		try {
			Object obj = IOXPathFactory.getInstance(parentXPath).getObject(rootObj);
			ComplexDataObject parent = null;
			if( obj instanceof ComplexDataObject ){
				parent = (ComplexDataObject)obj;
			} else {
				IOContext ioc = (IOContext) obj;
				if(ioc.getInstance() instanceof ComplexDataObject ) {
					parent = (ComplexDataObject) ioc.getInstance();
				} else {
					parent = ioc.getParent();
				}
			}
			
			if( childName.startsWith("@") ){
				parent.removeAttr(childName.substring(1));
			} else {
				parent.removeElement(childName, Integer.parseInt(index));
			}
			
		} catch (IOXPathException e) {
			e.printStackTrace();
		}
		
		return rootObj;
	}
	
    /**
     * Runs inside an anonymous Transform so that its inherited helpers resolve, resolveElement,
     * initElement and initAttribute can fill the tree; the transform's input is ignored.
     * Reflection failures are wrapped in UncheckedException to pass transform's signature, then
     * printed below, and the result is null.
     */
    private ComplexDataObject submitForm(final HttpServletRequest request){
        // This is used to create the object so that errors in the
        // submission data can be recorded in the object.
        final Transform t = new Transform(new DataType[] {},new DataType[] {}){
            public Object[][] transform(final Object[][] objects){
                try{
                    // Loaded through ActionHandler's class loader without static initialization. A
                    // class that is not a ComplexDataObject is reported like a missing one, and
                    // the class needs an accessible no-argument constructor.
                    final Class rootClass = Class.forName(request.getParameter(getInputNamePrefix() + "RootElementClassName"), false, ActionHandler.class.getClassLoader());
                    if (!ComplexDataObject.class.isAssignableFrom(rootClass)) {
                        throw new ClassNotFoundException(rootClass.getName());
                    }
                    final ComplexDataObject obj = (ComplexDataObject)rootClass.newInstance();
                    obj.putClientProperty( KEY_CLIENT_OPERATION, SUBMIT_INDICATOR );
                    
                    final List keys = Collections.list(request.getParameterNames());

                    for (Iterator i = keys.iterator(); i.hasNext();) {
                      final String keyObject = (String)i.next();
                      if (!keyObject.startsWith(getInputNamePrefix())) {
                        i.remove();
                      }
                    }

                    //sort the parameter keys in shortest to longest order
                    Collections.sort(keys,STRING_LENGTH_COMPARATOR);

                    for(int i = 0, size= keys.size(); i < size; i++){
                      Object o = keys.get(i);

                      if (o instanceof String) {
                        // The root class name and the button names carry no field value.
                        if (!o.equals(getInputNamePrefix() + "RootElementClassName")){
                          if (!(((String)o).startsWith(getInputNamePrefix() + "|" + ActionHandler.ADD_INDICATOR) || ((String)o).startsWith(getInputNamePrefix() + "|" + ActionHandler.REMOVE_INDICATOR))){
                            String key = (String) o;
                            String value = request.getParameter(key);
                            key=key.substring(getInputNamePrefix().length(),key.length());

                            // Worked split: key "Order/Item[2]/@id" gives childName "@id[0]",
                            // trimmed below to "id" as an attribute, and parentName
                            // "Order[0]/Item[1]". A key without '/' has a null parent, meaning the
                            // root.
                            String childName = xpathToIOPath(key.indexOf('/') == -1 ? key : key.substring(key.lastIndexOf( '/' ) + 1, key.length()));
                            String parentName  = xpathToIOPath(key.indexOf( '/' ) == -1 ? null : key.substring(0, key.lastIndexOf( '/' )));
                            
                            // Strip off any index information
                              if (childName.indexOf( '[' ) != -1 && childName.indexOf( ']' ) != -1) {
                                childName = childName.substring( 0, childName.indexOf( '[' ) );
                              }
                              // An attribute's input is named "@" and its name; it is set as an attribute
                              final boolean attribute = childName.startsWith("@");
                              if (attribute) {
                                childName = childName.substring(1);
                              }

                              final Element parentElement = parentName == null ? obj.getDefiningElementDecl() : resolveElement(obj.getDefiningElementDecl(), parentName);
                              ComplexDataType parentType = (ComplexDataType) parentElement.getType();
                              final Element childElement = attribute ? null : parentType.getElementDecl(childName);
                              try {
                                  // Attributes and simple elements get the text parsed by their
                                  // declaration. A complex element gets null and is only created;
                                  // its content comes from its own longer keys, which the sort
                                  // places later.
                                  if (attribute) {
                                    initAttribute(new Object[] { resolve(obj, parentName, false) }, null, childName, parentType.getAttrDecl(childName).parseObject((String) value), true);
                                  } else if (childElement.getType() instanceof ComplexDataType) {
                                    initElement(new Object[] { resolve(obj, parentName, false) }, null, childName, null, true);
                                  } else {
                                    initElement(new Object[] { resolve(obj, parentName, false) }, null, childName, childElement.parseObject((String) value), true);
                                  }
                                
                                } catch (ParserException e) {
                                  // A failed parse leaves the field unset and adds the exception
                                  // and raw text to the parent's Set for this field, creating the
                                  // Set on the field's first failure.
                                  final ComplexDataObject parent = (ComplexDataObject) resolve(obj,parentName, false);
                                  Set parseErrors=(Set)parent.getClientProperty(KEY_PARSER_ERRORS + " - " + childName);
                                  if(parseErrors==null){
                                    parent.putClientProperty(KEY_PARSER_ERRORS + " - " + childName, parseErrors=new HashSet());
                                  }
                                  parseErrors.add(new ParserFailure(e, value));
                                }
                          }
                        }
                      }
                    }
                    return new ComplexDataObject[][]{new ComplexDataObject[]{obj}};
                }catch(final ClassNotFoundException e){
                    throw new UncheckedException(e);
                }catch(final IllegalAccessException e){
                    throw new UncheckedException(e);
                }catch(final InstantiationException e){
                    throw new UncheckedException(e);
                }
            }
        };

        try{
            return t.transform((ComplexDataObject[][])null)[0][0];
        }catch(final ValidationException ve){
            ve.printStackTrace();
        }catch(final UncheckedException ue){
            ue.printStackTrace();
            ue.getCauseException().printStackTrace();
        }
        // Reached only after a failure; the wrapped exception is printed separately because it is
        // not the standard cause.
        return null;
    } 

    /**
     * Only the first prefixed name ending in ".x", an image button's coordinate, is examined; if
     * it is not a remove button, the result is null. Skipping prefix length + 1 also drops the "|"
     * after the prefix. With prefix "p", "p|0|/Order|Item|2.x" becomes "0|/Order|Item|2.x", then
     * "|/Order|Item|2" once the text before the first '|' and the trailing ".x" are cut.
     */
    private String getRemoveParameters(final Enumeration parameterNames) {
        while(parameterNames.hasMoreElements()){
            String parameterName = (String)parameterNames.nextElement();
            if( parameterName.startsWith(getInputNamePrefix()) && parameterName.endsWith(".x") ){
                parameterName = parameterName.substring(getInputNamePrefix().length() + 1, parameterName.length());
                if( parameterName.startsWith("0")){
                    parameterName = parameterName.substring(parameterName.indexOf('|'), parameterName.length());
                    return parameterName.substring(0, parameterName.length() - 2 );
                } else {
                    return null;
                }
                
            }
        }
        return null;
    }
    
    /**
     * Same as getRemoveParameters but for ADD_INDICATOR; "p|1||Item.x" yields "||Item", whose
     * empty parent xpath getParameters turns into "/".
     */
    private String getAddParameters(final Enumeration parameterNames) {
        while(parameterNames.hasMoreElements()){
            String parameterName = (String)parameterNames.nextElement();
            if( parameterName.startsWith(getInputNamePrefix()) && parameterName.endsWith(".x") ){
                parameterName = parameterName.substring(getInputNamePrefix().length() + 1, parameterName.length());
                if( parameterName.startsWith("1")){
                    parameterName = parameterName.substring(parameterName.indexOf('|'), parameterName.length());
                    return parameterName.substring(0, parameterName.length() - 2 );
                } else {
                    return null;
                }
                
            }
        }
        return null;
    }
    
    private String[] getParameters( final String parameters ){
        // "|<parent xpath>|<field>[|<index>]": the root object's xpath is empty and stands for "/"
        final String[] parametersArray = parameters.substring(1).split("\\|", -1);
        if (parametersArray[0].length() == 0) {
            parametersArray[0] = "/";
        }
        return parametersArray;
    }
    
	private String xpathToIOPath(final String xpath) {
		if (xpath == null) {
			return null;
		}
		final StringBuffer sb = new StringBuffer(xpath.length());
		final char[] arr = xpath.toCharArray();

		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == '[' && i < (arr.length - 1)) {
				sb.append(arr[i++]);
				int startIndex = i;
				int count = 0;
				while (startIndex + count < arr.length
						&& Character.isDigit(arr[startIndex + count])) {
					count++;
					i++;
				}
				if (arr[i] == ']') {
					sb.append(Integer.parseInt(new String(arr, startIndex,
							count)) - 1);
					sb.append(arr[i]);
				} else {
					// rewind: we found non-numeric inside the []
					i = startIndex - 1;
				}
			} else {

				if (arr[i] == '/' && i > 0 && arr[i - 1] != ']') {
					sb.append("[0]").append(arr[i]);
				} else {
					sb.append(arr[i]);
				}
			}
		}
		if (arr[arr.length - 1] != ']') {
			sb.append("[0]");
		}
		return sb.toString();
	}


	public String getInputNamePrefix() {
		return inputNamePrefix;
	}
	
    private Object readResolve(){
        return this;
    }	
	
    /**
     * Holds a checked reflection exception in its own field rather than as the standard cause, so
     * getCause() returns null and callers read getCauseException instead.
     */
    private class UncheckedException extends RuntimeException{
        private Exception cause;
        
        public UncheckedException(final Exception cause){
            this.cause=cause;
        }
        
        public Exception getCauseException(){
            return cause;
        }
    }	
    
	
}
