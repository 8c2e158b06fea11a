package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.AtomicDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EntitiesDataType;
import biz.c24.io.api.data.EntityDataType;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IDRefDataType;
import biz.c24.io.api.data.IDRefsDataType;
import biz.c24.io.api.data.NMTokenDataType;
import biz.c24.io.api.data.NMTokensDataType;
import biz.c24.io.api.data.NotationDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;

/**
 * Model helpers shared by the SAX loaders and the XML writers: classification of the expected
 * element, stand-in declarations for data the model does not describe, and conversion of simple
 * values to and from their XML text.
 */
final class LoaderUtils {

    /** Name of the declaration that defines a document root created here. */
    private static final String DOCUMENT_ROOT_NAME = "DocumentRoot";

    private LoaderUtils() {
    }

    /**
     * Returns true for an element whose type is complex, element groups included. Wildcards are
     * not complex objects: their type is a plain DataType.
     */
    static boolean isComplexObject(Element element) {
        // A null element is not complex, so callers need no separate null check.
        return null != element && !(element instanceof AnyElement)
            && element.getType() instanceof ComplexDataType;
    }

    /**
     * Returns true for a wildcard (<code>xs:any</code>) element.
     */
    static boolean isAnyObject(Element element) {
        return element instanceof AnyElement;
    }

    /**
     * Returns true for an element whose type is simple, so that its value is parsed from text.
     */
    static boolean isSimpleObject(Element element) {
        return null != element && !(element instanceof AnyElement)
            && element.getType() instanceof SimpleDataType;
    }

    /**
     * Returns true if the element declares the tag with the given local name. With a null uri
     * namespaces are ignored. Otherwise the uri must be the model's target namespace, or empty for
     * an unqualified local element, as SAXSink writes it. Wildcards and element groups never match
     * a tag, since neither has a tag of its own.
     */
    static boolean isInstanceOf(Element element, String localName, String uri) {
        if (null == element || null == localName || element instanceof AnyElement) return false;
        if (!localName.equals(element.getOriginalName())) return false;
        DataType type = element.getType();
        if (type instanceof ComplexDataType && ((ComplexDataType)type).isElementGroup()) return false;
        if (null == uri) return true;
        DataModel model = element.getModel();
        String tns = null != model ? model.getTargetNamespace() : null;
        // A model without a target namespace counts as the empty namespace, so it matches uri "".
        if (Utils.equals(null != tns ? tns : "", uri)) return true;
        // A local element that is not qualified carries no namespace in the document.
        return 0 == uri.length() && FormEnum.QUALIFIED != element.getForm(true) && null == element.getRef();
    }

    /**
     * Returns true if the element must occur at least once.
     */
    static boolean isElementRequired(Element element) {
        return null != element && !element.isOptional();
    }

    /**
     * Creates a wildcard declaration standing for a tag the model does not know. Its model carries
     * the tag's namespace.
     */
    static Element createAnyElement(TagName name) {
        return new AnyElement(0, DataComponent.CARDINALITY_UNBOUNDED, createAnyModel(name.getUri()));
    }

    /**
     * Creates an open complex declaration named after the tag. Its type is a mixed ur-type with
     * wildcard elements and attributes, so the objects it creates accept any children, attributes
     * and text.
     */
    static Element createFakeElement(TagName name) {
        DataModel model = createAnyModel(name.getUri());
        return new Element(name.getName(), 0, DataComponent.CARDINALITY_UNBOUNDED, Utils.createURType(name.getName(), model), model);
    }

    /**
     * Creates a repeating declaration named after the tag whose values are plain strings.
     */
    static Element createFakeSimpleElement(TagName name) {
        return new Element(name.getName(), 0, DataComponent.CARDINALITY_UNBOUNDED, GenericStringDataType.getInstance(),
            createAnyModel(name.getUri()));
    }

    /**
     * Keeps a rejected value on the context under a stand-in declaration of the given name, placed
     * where the rejected element is declared, or last when it is not declared there.
     * @param simple true for a string stand-in, false for an open complex one
     */
    static void addFakeElement(ComplexDataObject context, Element element, TagName name, Object value, boolean simple) {
        // The declaration is added only for the first value under this name; later values reuse
        // it.
        if (!context.containsElementDecl(name.getName())) {
            Element decl = simple ? createFakeSimpleElement(name) : createFakeElement(name);
            int pos = null != element && context.containsElementDecl(element.getName())
                ? context.getElementDeclIndex(element) : -1;
            if (0 <= pos) {
                context.addElementDecl(decl, pos);
            } else {
                context.addElementDecl(decl);
            }
        }
        // The value is added whether the declaration was just created or already existed.
        context.addElement(name.getName(), value);
    }

    /**
     * Creates an empty model for components found in the given namespace; an empty uri means no
     * namespace.
     */
    static DataModel createAnyModel(String uri) {
        DataModel model = new DataModel();
        model.setTargetNamespace(uri);
        return model;
    }

    /**
     * Creates an empty document root. Its type is its own, so declarations added to it (expected
     * root elements, remote components) affect no other root. The type holds one unbounded
     * wildcard, so that a document whose root the caller did not name can still be read when
     * unknown components are allowed.
     */
    static ComplexDataObject createDocumentRoot() {
        DataModel model = new DataModel();
        ComplexDataType type = new ComplexDataType();
        type.setName(DOCUMENT_ROOT_NAME);
        type.setModel(model);
        // A choice holding one unbounded wildcard lets any number of top-level components of any
        // name be added.
        type.setContentModel(ContentModelEnum.CHOICE);
        type.setValidObjectClass(DocumentRoot.class);
        type.addElementDecl(new AnyElement(0, DataComponent.CARDINALITY_UNBOUNDED, model));
        // Cardinality 1..1: a document root stands for exactly one document.
        return new DocumentRoot(new Element(DOCUMENT_ROOT_NAME, 1, 1, type, model));
    }

    /**
     * Parses the XML text of a simple value. Without a type the text is the value. As in XML
     * Schema, whitespace around the value of an atomic type that is not a string type is
     * insignificant (its whiteSpace facet is fixed to collapse), so it is dropped. Any failure of
     * the type's parser is reported as a ParserException naming the type.
     */
    static Object parseObjectAsXML(SimpleDataType type, String value) throws ParserException {
        if (null == type) return value;
        // A null value reaches the type's parser unchanged. For an int type " 12 " parses as "12",
        // while a string type keeps " 12 ".
        if (null != value && type instanceof AtomicDataType && !(type instanceof StringDataType)) {
            value = value.trim();
        }
        try {
            return type.parseObject(value);
        } catch (ParserException e) {
            // Rethrown as is, so a parser's own ParserException is not wrapped a second time.
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure, a NumberFormatException say, becomes a ParserException
            // carrying the type's name.
            throw new ParserException(e, type.getName());
        }
    }

    /**
     * Formats a value as XML text. A null value gives null, so that no text is written for it; a
     * type that is not simple writes the value's string form.
     */
    static String formatObjectAsXML(DataType type, Object value) {
        if (null == value) return null;
        // A null type takes the string-form branch too.
        if (type instanceof SimpleDataType) return ((SimpleDataType)type).formatObject(value);
        return value.toString();
    }

    /**
     * Returns the SAX attribute type (as in a DTD) of a data type; any type without a DTD
     * counterpart is CDATA.
     */
    static String toXMLAttributeType(DataType type) {
        // The first matching test wins, so a type that extends another of these classes gets the
        // earlier name.
        if (type instanceof IDDataType) return "ID";
        if (type instanceof IDRefDataType) return "IDREF";
        if (type instanceof IDRefsDataType) return "IDREFS";
        if (type instanceof NMTokenDataType) return "NMTOKEN";
        if (type instanceof NMTokensDataType) return "NMTOKENS";
        if (type instanceof EntityDataType) return "ENTITY";
        if (type instanceof EntitiesDataType) return "ENTITIES";
        if (type instanceof NotationDataType) return "NOTATION";
        return "CDATA";
    }

}
