package biz.c24.io.api.presentation;

import javax.xml.stream.Location;

/**
 * Location reported by a stream reader over data that has no source text, such as an object
 * already in memory. Every position is unknown (-1) and both identifiers are null.
 */
class NullLocation implements Location {

    /**
     * -1 is the value javax.xml.stream.Location uses when no position is known.
     */
    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    public int getCharacterOffset() {
        return -1;
    }

    public String getPublicId() {
        return null;
    }

    public String getSystemId() {
        return null;
    }

}
