package biz.c24.io.api.data;

/**
 * BuiltInAttribute is a class representing the attributes that are built into the
 * XML rather than declared within the schema. The XML_MODEL is a contrived
 * model whose only purpose is to place these attributes in the XML namespace.
 */
public class BuiltInAttribute extends Attribute
{

    private static final DataModel XML_MODEL = new DataModel();

    private BuiltInAttribute(String name, SimpleDataType type)
    {
        super(name, 1, 1, type, XML_MODEL);
    }

    public static final BuiltInAttribute XML_LANG = new BuiltInAttribute("lang", (SimpleDataType) LanguageDataType.getInstance());

    public static final BuiltInAttribute XML_SPACE = new BuiltInAttribute("space", (SimpleDataType) NCNameDataType.getInstance());

    public static final BuiltInAttribute XML_BASE = new BuiltInAttribute("base", (SimpleDataType) AnyURIDataType.getInstance());

    public static final BuiltInAttribute XML_ID = new BuiltInAttribute("id", (SimpleDataType) IDDataType.getInstance());

    /**
     * This block runs after the four constants are constructed. They hold the same model
     * reference, so they see the name and namespace once class initialisation ends.
     */
    static
    {
        XML_MODEL.setName("xml");
        XML_MODEL.setTargetNamespace("http://www.w3.org/XML/1998/namespace");
    }

}
