package biz.c24.io.api.data;

import java.io.InputStream;

import net.sf.saxon.lib.ModuleURIResolver;

/**
 * An XQuery with the settings it is to be evaluated with. The query is given either as text or
 * as a stream; when both are present the text wins. A module resolver, if given, resolves the
 * modules the query imports.
 * <p>
 * Statements are equal when their query text, settings and namespace mappings are equal and they
 * share the same stream and module resolver, so compiled queries can be cached under them.
 * </p>
 */
public class XQueryStatement
{
    private static final NamespaceMapping[] NO_NAMESPACES = new NamespaceMapping[0];

    private final String xquery;
    private final InputStream xqStream;
    private final boolean ignoreDocumentNode;
    private final boolean namespaceAware;
    private final NamespaceMapping[] namespaces;
    private final ModuleURIResolver moduleResolver;

    /**
     * Creates a statement from the text of a query.
     *
     * @param xquery the query
     * @param ignoreDocumentNode true if the document node is skipped
     * @param namespaceAware true if names are matched with their namespaces
     * @param namespaces the prefixes the query uses, or null for none
     * @param moduleResolver resolves imported modules, or null
     */
    public XQueryStatement(String xquery, boolean ignoreDocumentNode, boolean namespaceAware,
                           NamespaceMapping[] namespaces, ModuleURIResolver moduleResolver)
    {
        this(xquery, null, ignoreDocumentNode, namespaceAware, namespaces, moduleResolver);
    }

    /**
     * Creates a statement from a stream holding the query. The stream is read when the query is
     * first compiled.
     *
     * @param xqStream the query
     * @param ignoreDocumentNode true if the document node is skipped
     * @param namespaceAware true if names are matched with their namespaces
     * @param namespaces the prefixes the query uses, or null for none
     * @param moduleResolver resolves imported modules, or null
     */
    public XQueryStatement(InputStream xqStream, boolean ignoreDocumentNode, boolean namespaceAware,
                           NamespaceMapping[] namespaces, ModuleURIResolver moduleResolver)
    {
        this(null, xqStream, ignoreDocumentNode, namespaceAware, namespaces, moduleResolver);
    }

    /**
     * Each public constructor passes only one of text or stream, the other as null.
     */
    private XQueryStatement(String xquery, InputStream xqStream, boolean ignoreDocumentNode, boolean namespaceAware,
                            NamespaceMapping[] namespaces, ModuleURIResolver moduleResolver)
    {
        this.xquery = xquery;
        this.xqStream = xqStream;
        this.ignoreDocumentNode = ignoreDocumentNode;
        this.namespaceAware = namespaceAware;
        // Cloned so later changes to the caller's array cannot alter the equality or hash of a
        // cached statement. Null becomes an empty array.
        this.namespaces = namespaces == null ? NO_NAMESPACES : namespaces.clone();
        this.moduleResolver = moduleResolver;
    }

    /**
     * @return the text of the query, or null if it is given as a stream
     */
    public String getXQuery()
    {
        return xquery;
    }

    /**
     * @return the stream holding the query, or null if it is given as text
     */
    public InputStream getXQStream()
    {
        return xqStream;
    }

    public boolean isIgnoreDocumentNode()
    {
        return ignoreDocumentNode;
    }

    public boolean isNamespaceAware()
    {
        return namespaceAware;
    }

    public int getNamespaceCount()
    {
        return namespaces.length;
    }

    public NamespaceMapping getNamespace(int index)
    {
        // The index must be 0 to getNamespaceCount() - 1.
        return namespaces[index];
    }

    /**
     * @return the resolver of imported modules, or null
     */
    public ModuleURIResolver getModuleResolver()
    {
        return moduleResolver;
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        XQueryStatement other = (XQueryStatement) o;
        // The stream and module resolver are compared by identity. Two statements reading the same
        // query from different streams, or using different resolver instances, are different keys.
        return ignoreDocumentNode == other.ignoreDocumentNode
            && namespaceAware == other.namespaceAware
            && (xquery == null ? other.xquery == null : xquery.equals(other.xquery))
            && xqStream == other.xqStream
            && moduleResolver == other.moduleResolver
            && XPathStatement.sameNamespaces(namespaces, other.namespaces);
    }

    public int hashCode()
    {
        // With no text, the stream's identity hash matches the identity comparison in equals. The
        // resolver is left out of the hash. Equal statements still hash equal; they merely collide
        // more often.
        int hash = xquery != null ? xquery.hashCode() : System.identityHashCode(xqStream);
        hash = 31 * hash + (ignoreDocumentNode ? 1 : 0);
        hash = 31 * hash + (namespaceAware ? 1 : 0);
        for (int i = 0; i < namespaces.length; i++)
            hash = 31 * hash + XPathStatement.namespaceHash(namespaces[i]);
        return hash;
    }

    /**
     * @return the text of the query, or a note that it is read from a stream
     */
    public String toString()
    {
        // Uses the stream's own toString, since its content is not read here.
        return xquery != null ? xquery : "XQuery from " + xqStream;
    }
}
