package biz.c24.io.api.data;

/**
 * This class represents the XML Schema xsd:IDREF built-in data type.
 * This is an extension of XML Schema NCName.
 *
 */
public class IDRefDataType extends NCNameDataType {
    
    private static IDRefDataType instance;
    
    /**
     * The public constructor builds a non-singleton instance; only getInstance creates the shared
     * one.
     */
    public IDRefDataType() {
        this(false);
    }
    
    IDRefDataType(boolean singleton) {
        super(singleton);
    }
    
    /**
     * Lazily creates the shared instance without synchronization, so concurrent first calls may
     * each build one.
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new IDRefDataType(true);
        }
        return instance;
    }

}
