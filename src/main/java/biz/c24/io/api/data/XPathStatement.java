package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * An XPath expression with the settings it is to be evaluated with: whether the document node
 * is skipped (so that a path starts at the root element's object), whether names are matched
 * with their namespaces, and the namespace prefixes the expression uses.
 * <p>
 * Statements are equal when their expression, settings and namespace mappings are equal, so
 * compiled expressions can be cached under them.
 * </p>
 */
public class XPathStatement implements Serializable
{
    private static final NamespaceMapping[] NO_NAMESPACES = new NamespaceMapping[0];

    private final String xpath;
    private final boolean ignoreDocumentNode;
    private final boolean namespaceAware;
    private final NamespaceMapping[] namespaces;

    /**
     * Creates a statement with no namespace mappings.
     *
     * @param xpath the XPath expression
     * @param ignoreDocumentNode true if the document node is skipped
     * @param namespaceAware true if names are matched with their namespaces
     */
    public XPathStatement(String xpath, boolean ignoreDocumentNode, boolean namespaceAware)
    {
        this(xpath, ignoreDocumentNode, namespaceAware, null);
    }

    /**
     * Creates a statement.
     *
     * @param xpath the XPath expression
     * @param ignoreDocumentNode true if the document node is skipped
     * @param namespaceAware true if names are matched with their namespaces
     * @param namespaces the prefixes the expression uses, or null for none
     */
    public XPathStatement(String xpath, boolean ignoreDocumentNode, boolean namespaceAware, NamespaceMapping[] namespaces)
    {
        // Rejected here because equals and hashCode call methods on xpath.
        if (xpath == null)
            throw new NullPointerException("An XPath expression must be supplied");
        this.xpath = xpath;
        this.ignoreDocumentNode = ignoreDocumentNode;
        this.namespaceAware = namespaceAware;
        // Cloned so a caller changing its array later cannot alter the equality or hash of a
        // statement already used as a cache key. Null becomes an empty array, so no later code
        // checks for null.
        this.namespaces = namespaces == null ? NO_NAMESPACES : namespaces.clone();
    }

    /**
     * @return the XPath expression
     */
    public String getXPath()
    {
        return xpath;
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
        // The index must be 0 to getNamespaceCount() - 1. Otherwise an
        // ArrayIndexOutOfBoundsException is thrown.
        return namespaces[index];
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Comparing classes rather than using instanceof keeps equals symmetric: a subclass
        // instance never equals a base instance.
        if (o == null || o.getClass() != getClass())
            return false;
        XPathStatement other = (XPathStatement) o;
        // The mappings are compared in order, so the same prefixes listed in a different order
        // make a different statement.
        return ignoreDocumentNode == other.ignoreDocumentNode
            && namespaceAware == other.namespaceAware
            && xpath.equals(other.xpath)
            && sameNamespaces(namespaces, other.namespaces);
    }

    public int hashCode()
    {
        // Uses the same fields as equals, and hashes mappings by URI and prefix as sameNamespaces
        // compares them, so equal statements hash equal.
        int hash = xpath.hashCode();
        hash = 31 * hash + (ignoreDocumentNode ? 1 : 0);
        hash = 31 * hash + (namespaceAware ? 1 : 0);
        for (int i = 0; i < namespaces.length; i++)
            hash = 31 * hash + namespaceHash(namespaces[i]);
        return hash;
    }

    /**
     * @return the XPath expression
     */
    public String toString()
    {
        return xpath;
    }

    /**
     * Compares two lists of mappings by their prefixes and URIs, in order.
     */
    static boolean sameNamespaces(NamespaceMapping[] a, NamespaceMapping[] b)
    {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++) {
            // The same reference, including two nulls, counts as a match.
            if (a[i] == b[i])
                continue;
            if (a[i] == null || b[i] == null
                || !equal(a[i].getUri(), b[i].getUri()) || !equal(a[i].getPrefix(), b[i].getPrefix()))
                return false;
        }
        return true;
    }

    static int namespaceHash(NamespaceMapping nm)
    {
        if (nm == null)
            return 0;
        // With URI hash u and prefix hash p the result is 31 * u + p. A null part counts as 0,
        // matching how equal treats nulls.
        return 31 * (nm.getUri() == null ? 0 : nm.getUri().hashCode()) + (nm.getPrefix() == null ? 0 : nm.getPrefix().hashCode());
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
