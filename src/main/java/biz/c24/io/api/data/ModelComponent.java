package biz.c24.io.api.data;

import java.io.Serializable;

/** 
    DataDictionary
    <BR>
    <BR>The ModelComponent interface provides a base level abstraction for 
    a schema/dictionary/message model item. All model artifacts
    must implement this interface.
   
*/

public interface ModelComponent extends Serializable
{
	/** getName
	  * @return the name of this schema/dictionary/message artifact
	 */
	
	public String getName();
	
}
