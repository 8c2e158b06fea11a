package biz.c24.io.api.data;

/**
 * Class used to hold a reference to and from table and key names.
 */
public class DatabaseKeyRef {
	private String childKeyName ;
	private String parentKeyName ;

	public DatabaseKeyRef(String parentKey, String childKey) {
		parentKeyName = parentKey ;
		childKeyName = childKey ;
	}
	
 	public String getChildKeyName(){
		return childKeyName ;
	}
	
	public String getParentKeyName(){
		return parentKeyName ;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Same object instance, then we are equal
		if(obj == this){
            return true;
        }
		// If we're comparing against null or an object which is not of our type, then return false
		if(obj == null || !(obj instanceof DatabaseKeyRef)){
            return false;
        }
		DatabaseKeyRef temp = (DatabaseKeyRef)obj;
		// Both names must match. A null key name on the compared object throws here.
		return temp.getChildKeyName().equals(childKeyName)
				&& temp.getParentKeyName().equals(parentKeyName);
	}
}
