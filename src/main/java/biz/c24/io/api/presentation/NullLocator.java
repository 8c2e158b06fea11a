package biz.c24.io.api.presentation;

import org.xml.sax.Locator;

/**
 * Locator used until the parser supplies its own through setDocumentLocator. The position is
 * unknown: both identifiers are null, and line and column are -1, as ParserError documents for an
 * unknown location.
 */
class NullLocator implements Locator {

    public String getPublicId() {
        return null;
    }

    public String getSystemId() {
        return null;
    }

    /**
     * -1 is the value org.xml.sax.Locator uses when no line or column is known.
     */
    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

}
