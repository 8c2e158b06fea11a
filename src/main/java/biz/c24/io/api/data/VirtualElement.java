package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

/**
 * VirtualElement is extended from Element so that it can be treated as an Element.
 * But the difference from Element is VirtualElement cannot be used for parsing or
 * formatting.
 *
 */
public class VirtualElement extends Element {


    /**
     * Default constructor.
     *
     */
    public VirtualElement(){
        super();
    }

    /**
     * Constructor with an element type.
     *
     * @param name
     *                element name
     * @param minCardinality
     *                minimum cardinality
     * @param maxCardinality
     *                maximum cardinality
     * @param type
     *                element type
     * @param model
     *                data model
     */
    public VirtualElement(final String name, final int minCardinality, final int maxCardinality,
                   final DataType type, final DataModel model) {
        super(name,minCardinality,maxCardinality,type,model);
    }

    /**
     * Constructor with an element type class.
     *
     * @param name
     *                element name
     * @param minCardinality
     *                minimum cardinality
     * @param maxCardinality
     *                maximum cardinality
     * @param typeClass
     *                element type
     * @param model
     *                data model
     */
    public VirtualElement(final String name, final int minCardinality, final int maxCardinality,
                   final Class typeClass, final DataModel model) {
        super(name,minCardinality,maxCardinality,typeClass,model);
    }

    /**
     * Constructor with a referenced element.
     *
     * @param name
     *                element name
     * @param minCardinality
     *                minimum cardinality
     * @param maxCardinality
     *                maximum cardinality
     * @param ref
     *                referenced element
     * @param model
     *                data model
     */
    public VirtualElement(final String name, final int minCardinality, final int maxCardinality,
                   final Element ref, final DataModel model) {
        super(name,minCardinality,maxCardinality,ref,model);
    }

    /**
     * Copy constructor.
     *
     * @param clone
     *                the original object
     */
    VirtualElement(final VirtualElement clone) {
        super(clone);
    }

    /**
     * This method will throw RuntimeException for VirtualElement Object.
     *
     * @param obj
     *          The object which would not be converted.
     * @return Should have not returned
     * @throws RuntimeException always
     */
    @Override
    public String formatObject(Object obj) {
        // Virtual elements exist only for validation; any attempt to write one out fails at
        // runtime.
        throw new RuntimeException("Virtual Elements are not allowed to be written out");
    }


    /**
     * This method will throw RuntimeException for VirtualElement Object.
     *
     * @param text
     *             The specified input string which would not be parsed.
     * @return Should have not returned.
     * @throws RuntimeException always
     */
    @Override
    public Object parseObject(String text) throws ParserException {
        // Parsing is rejected the same way, so virtual elements must never reach a parser.
        throw new RuntimeException("Virtual Elements are not allowed to be used for parsing");
    }
}
