package biz.c24.io.swift2010;

import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.presentation.SwiftSourceTest;

/**
 * The element of an input MT101 as a generated SWIFT 2010 message library names it, which
 * SwiftPreParser finds by name; its type is the small test message of SwiftSourceTest.
 */
public class MT101oElement extends Element {

    private static final MT101oElement INSTANCE = new MT101oElement(SwiftSourceTest.messageType("MT101o"));

    private MT101oElement(ComplexDataType type) {
        super("MT101o", 1, 1, type, type.getModel());
    }

    public static Element getInstance() {
        return INSTANCE;
    }
}
