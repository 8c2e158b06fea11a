package biz.c24;

/**A type-safe enumeration of various product editions, for which C24 offers many of the 
 * same products.
 *
 */
public class EditionType implements Comparable {

	/**
	 * Ranking comes from the order numbers, not from declaration position: OPEN < PROFESSIONAL <
	 * ENTERPRISE.
	 */
	public static final EditionType OPEN = new EditionType("Open Edition", 0);
	public static final EditionType PROFESSIONAL = new EditionType("Professional Edition", 1);
	public static final EditionType ENTERPRISE = new EditionType("Enterprise Edition", 2);
		
	private String key;
	private int order;
	
	private EditionType(String key, int order) {
		this.key = key;
		this.order = order;
	}

	/**Get hold of one of the predefined EditionType enums
	 * 
	 *
	 * @param key A valid key - one of: "Enterprise Edition", or "Professional Edition"
	 *
	 * @return The enum the key corresponds to, if any - otherwise returns Open edition
	 */
	public static EditionType getInstance(String key) {
		// Any key that is not recognised falls back to OPEN. A null key throws
		// NullPointerException.
		if (key.equals(PROFESSIONAL.getKey()))
			return PROFESSIONAL;
		else if (key.equals(ENTERPRISE.getKey()))
			return ENTERPRISE;
		else
			return OPEN;
	}

	public String getKey() {
		return key;
	}

	public String toString() {
		return key;
	}
	
	public int compareTo(Object o) {
		// Throws ClassCastException if given anything but an EditionType.
		EditionType e = (EditionType)o;
		if (this.order < e.order) return -1;
		else if (this.order > e.order) return 1;
		return 0;
	}
}
