package biz.c24.io.api.data;

/**
 * This class represents the XML Schema xsd:IDREFS built-in data type.
 * This is implemented as a list of IDREF values.
 *
 */
public class IDRefsDataType extends ListDataType {
    
    /**
     * One shared zero-length array serves as both the default value and the class token for
     * String[].
     */
    private static final String[] EMPTY_ARRAY = new String[0];
    
    private static IDRefsDataType instance;
    
    public IDRefsDataType() {
        this(false);
    }
    
    IDRefsDataType(boolean singleton) {
        super(singleton);
        // Every IDREFS list uses the shared IDREF type as its member type.
        memberType = (IDRefDataType)IDRefDataType.getInstance();
    }
    
    public static DataType getInstance() {
        if (instance == null) {
            instance = new IDRefsDataType(true);
        }
        return instance;
    }
    
    /**
     * All new values share the same empty array, so it must never be written to.
     */
    Object createObject(DataComponent definingDataComponentDecl) {
        return EMPTY_ARRAY;
    }
    
    /**
     * Valid values are String arrays, matching the type of the default value.
     */
    public Class getValidObjectClass() {
        return EMPTY_ARRAY.getClass();
    }
}
