package biz.c24;

/**A type-safe enumeration of various EULA's
 *
 */
public class EulaType {

	public static final EulaType GENERIC = new EulaType("C24 iO Generic 4.x.x", "/com/iona/artix/ds/eula/C24-IO-4.x.x.htm");
		
	private String key;
	private String resource;
	
	private EulaType(String key, String resource) {
		this.key = key;
		this.resource = resource;
	}

	/**Get hold of one of the predefined EulaType enums
	 * 
	 *
	 * @param key The EULA key (ignored)
	 *
	 * @return Always GENERIC.
	 */
	public static EulaType getInstance(String key) {
		// The key is never consulted; every lookup yields the single GENERIC instance.
		return GENERIC;
	}

	public String getContent() {
		// Always throws, so the EULA can only be reached through the path from getResource.
		throw new RuntimeException("EulaType has been deprecated");
	}

	public String getKey() {
		return key;
	}
	/**Returns the classpath resource path for the EULA
	 */
	public String getResource() {
		return resource;
	}

	public String toString() {
		return key;
	}
}
