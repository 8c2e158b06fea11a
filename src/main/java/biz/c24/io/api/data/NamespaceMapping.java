package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Binds a namespace prefix to a namespace URI. The prefix "" stands for the default namespace.
 * <p>
 * Mappings are compared by identity: a ComplexDataObject finds and removes the very mapping it
 * was given.
 * </p>
 */
public class NamespaceMapping implements Serializable
{
    private final String uri;
    private final String prefix;

    /**
     * @param uri the namespace URI
     * @param prefix the prefix bound to it, "" for the default namespace
     */
    public NamespaceMapping(String uri, String prefix)
    {
        this.uri = uri;
        this.prefix = prefix;
    }

    /**
     * @return the namespace URI
     */
    public String getUri()
    {
        return uri;
    }

    /**
     * @return the prefix, "" for the default namespace
     */
    public String getPrefix()
    {
        return prefix;
    }

    public String toString()
    {
        // A null or empty prefix gives the default declaration: URI u gives xmlns="u", and prefix
        // "p" gives xmlns:p="u".
        return (prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix) + "=\"" + uri + "\"";
    }
}
