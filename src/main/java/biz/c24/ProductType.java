package biz.c24;

import java.util.HashMap;
import java.util.Map;

/**A type-safe enumeration of various products offered by C24
 *
 */
public class ProductType {
	
	private static final Map INSTANCES = new HashMap();

	private String key;
	
	private ProductType(String key) {
		this.key = key;
	}

	/**Get hold of the ProductType registered for a key, creating it if necessary
	 * 
	 *
	 * @param key The product key
	 * 
	 * @return The enum the key corresponds to
	 */
	public static ProductType getInstance(String key) {
		// The first use of any key creates and registers a new type. Later calls with the same key
		// return that same instance.
		ProductType pt = (ProductType)INSTANCES.get(key);
		if (pt == null)
			INSTANCES.put(key, pt = new ProductType(key));
		return pt;
	}

	public String getKey() {
		return key;
	}

	public String toString() {
		return key;
	}
}
