package biz.c24;

/**This interface represents information about a specific iO product
 *
 */
public interface ProductInfo {

	/**
	 * Implementations describe one product: its type, version, editions, components and permission
	 * flags.
	 */
	public ProductType getProductType();
	
	public EditionType[] getEditionTypes();
	
	public ComponentType[] getComponentTypes();
	
	public String getVersion();
	
	public boolean isFreeTextAllowed();
	
	public boolean isEditionAllowed();

	public boolean isOEMAllowed();
}
