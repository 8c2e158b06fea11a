package biz.c24;

import java.util.HashMap;
import java.util.Map;

/**A type-safe enumeration for specifiying individual componets that make up the iO product
 *
 * <p>Note - this is not C24 specific - just used at the C24 for defining product attributes.
 *
 */
public class ComponentType {
	
	/**
	 * Every ComponentType created so far, keyed by its key, so each key maps to one shared
	 * instance.
	 */
	private static final Map INSTANCES = new HashMap();

	private String key;
	private EditionType edition;
	
	private ComponentType(String key, EditionType edition) {
		if (key == null || edition == null)
			throw new NullPointerException();
		
		this.key = key;
		this.edition = edition;
	}

	/**Get hold of the ComponentType registered for a key, creating it if necessary
	 * 
	 *
	 * @param key The component key
	 * @param edition The edition the component first appears in (used only when creating)
	 *
	 * @return The enum the key corresponds to
	 */
	public static ComponentType createInstance(String key, EditionType edition) {
		// If the key is already registered, the edition argument is ignored and the first caller's
		// edition stays. A null key reaches the constructor and throws NullPointerException.
		ComponentType cp = (ComponentType)INSTANCES.get(key);
		if (cp == null)
			INSTANCES.put(key, cp = new ComponentType(key, edition));
		return cp;
	}

	public static ComponentType getInstance(String key) {
		return (ComponentType)INSTANCES.get(key);
	}

	public String getKey() {
		return key;
	}

	public String toString() {
		return key;
	}
	
	/**Check if this component is included in a given edition
	 * 
	 *
	 * @param et The EditionType
	 *
	 * @return True if the component is included
	 */
	public boolean isIncludedInEdition(EditionType et) {
		// Included when the given edition ranks at or above the component's own edition. For
		// example, a PROFESSIONAL component is in ENTERPRISE but not in OPEN.
		return et.compareTo(edition) >= 0;
	}
}
