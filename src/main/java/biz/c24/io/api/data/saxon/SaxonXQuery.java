package biz.c24.io.api.data.saxon;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPath;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.XQueryStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

/**
 * Saxon XQuery execution wrapper.
 */
public class SaxonXQuery implements IOXPath {
    private Configuration config;
    private String query;
    private XQueryStatement xqs;
    private boolean ignoreDocumentNode;
    private boolean namespaceAware;
    private DynamicQueryContext dynCtx;
    private XQueryExpression xqe;

    /**
     * Create a new XQuery wrapper.
     *
     * @param query the query string
     */
    public SaxonXQuery(String query) {
        // Only one of query and xqs is ever set by a constructor; init() picks whichever is
        // non-null, compiles it once, then clears both.
        this.query = query;
        ignoreDocumentNode = true;
        namespaceAware = false;
    }

    /**
     * Create a new XQuery wrapper.
     *
     * @param statement the query description
     */
    public SaxonXQuery(XQueryStatement statement) {
        this.xqs = statement;
        ignoreDocumentNode = statement.isIgnoreDocumentNode();
        namespaceAware = statement.isNamespaceAware();
    }

    /**
     * Custom configuration.
     *
     * @param config configuration, or <code>null</code>
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Initialisation.
     *
     * @throws IOXPathException compilation failure
     */
    private void init() throws IOXPathException {
        try {
            // Compilation is lazy and happens on the first evaluation. Later calls find both
            // sources null and skip straight to reusing xqe and dynCtx.
            if (query != null) {
                StaticQueryContext sqCtx = initStaticContext();
                // set the query
                xqe = sqCtx.compileQuery(query);
                // set dynamic context
                dynCtx = new DynamicQueryContext(config);
            } else if (xqs != null) {
                StaticQueryContext sqCtx = initStaticContext();
                // set the query
                if (xqs.getXQuery() != null) {
                    xqe = sqCtx.compileQuery(xqs.getXQuery());
                } else if (xqs.getXQStream() != null) {
                    // A statement given as a stream is compiled only when no query string is
                    // present, so the string form takes precedence.
                    xqe = sqCtx.compileQuery(xqs.getXQStream(), null);
                }
                // set dynamic context
                dynCtx = new DynamicQueryContext(config);
            }
            // set fields to null so we don't reinit next time
            query = null;
            // If the statement has neither a query string nor a stream, xqe stays null and the
            // first evaluation fails with a NullPointerException instead of an IOXPathException.
            xqs = null;
        } catch (XPathException e) {
            throw new IOXPathException(e.getMessage(), e);
        } catch (IOException ioe) {
            throw new IOXPathException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Initialise the static context of the query.
     *
     * @return query context
     * @throws XPathException initialisation failure
     */
    private StaticQueryContext initStaticContext() throws XPathException {
        // set configuration
        if (config == null) {
            // A configuration set after the first evaluation has no effect, because init() does
            // not run again. Any later DocumentNode is built with the configuration captured here.
            config = new Configuration();
        }
        // init static context
        StaticQueryContext sqCtx = new StaticQueryContext(config);
        // add namespace mappings
        if (xqs != null) {
            int namespaceCount = xqs.getNamespaceCount();
            for (int i = 0; i < namespaceCount; i++) {
                NamespaceMapping nm = xqs.getNamespace(i);
                // A mapping with an empty prefix becomes the default element namespace, so
                // unprefixed names in the query resolve to that URI.
                if (Utils.empty(nm.getPrefix())) {
                    sqCtx.setDefaultElementNamespace(nm.getUri());
                } else {
                    sqCtx.declareNamespace(nm.getPrefix(), nm.getUri());
                }
            }
            if (xqs.getModuleResolver() != null) {
                // A base URI is only set when a module resolver is present, so that relative
                // module locations have something to resolve against.
                sqCtx.setBaseURI(".");
                sqCtx.setModuleURIResolver(xqs.getModuleResolver());
            }
        }
        return sqCtx;
    }

    /**
     * Get the result of the XQuery.
     *
     * @param o DataObject to evaluate against
     * @return XQuery result (single value)
     * @throws IOXPathException result retrieval failure
     */
    public Object getObject(ComplexDataObject o) throws IOXPathException {
        init(); // init if necessary
        Object obj = null;
        try {
            // A fresh document wrapper is made for every call, so each evaluation gets its own
            // document number and does not share node identity with earlier results.
            DocumentNode document = new DocumentNode(this.config, o, ignoreDocumentNode, namespaceAware);
            dynCtx.setContextItem(document);
            obj = xqe.evaluateSingle(dynCtx);
            // Nodes from this wrapper tree give back the business object they wrap. Any other
            // node, such as one built by the query, gives its string value.
            if (obj instanceof NodeInfo) {
                if (obj instanceof DataNode) {
                    // this is a node from our implementation of Saxon
                    obj = ((DataNode)obj).getUnderlyingObject();
                } else {
                    // this is some other Saxon node type
                    obj = ((NodeInfo)obj).getStringValue();
                }
            }
            return obj;
        } catch (XPathException e) {
            throw new IOXPathException(e.getMessage(), e);
        }
    }

    /**
     * Get the result of the XQuery.
     *
     * @param o DataObject to evaluate against
     * @return XQuery result (list)
     * @throws IOXPathException result retrieval failure
     */
    public List getList(ComplexDataObject o) throws IOXPathException {
        init(); // init if necessary
        return getList(new DocumentNode(this.config, o, ignoreDocumentNode, namespaceAware));
    }

    /* IOXPath interface */
    public List getList(Object o, DataComponent dc) throws IOXPathException {
        init(); // init if necessary
        // Wraps a single value and its component as the document, as SaxonXPath does.
        return getList(new SimpleDocumentNode(this.config, o, dc, null, null, 0));
    }

    private List getList(DocumentInfo document) throws IOXPathException {
        List list = null;
        try {
            dynCtx.setContextItem(document);
            List tempList = xqe.evaluate(dynCtx);
            list = new ArrayList(tempList.size());
            for (int i = 0; i < tempList.size(); i++) {
                Object obj = tempList.get(i);
                // For each matched field, the enclosing complex object is passed as context when
                // the parent wraps one, otherwise null. Other results carry no object or
                // component, and other nodes are unwrapped as getObject does.
                if (obj instanceof ComponentNode) {
                    ComponentNode vc = (ComponentNode)obj;
                    list.add(new IOContext(
                        vc.getParent() instanceof DataNode && ((DataNode)vc.getParent()).getUnderlyingObject() instanceof ComplexDataObject
                        ? (ComplexDataObject)((DataNode)vc.getParent()).getUnderlyingObject() : null,
                        vc.getUnderlyingObject(), vc.getUnderlyingComponent()));
                } else {
                    list.add(new IOContext(null, obj instanceof DataNode ? ((DataNode)obj).getUnderlyingObject()
                        : obj instanceof NodeInfo ? ((NodeInfo)obj).getStringValue() : obj, null));
                }
            }
            return list;
        } catch (XPathException e) {
            throw new IOXPathException(e.getMessage(), e);
        }
    }

    /**
     * Get the result of the XQuery as a boolean.
     *
     * @param o DataObject to evaluate against
     * @return XQuery result as boolean
     * @throws IOXPathException result retrieval failure
     */
    public boolean getBoolean(ComplexDataObject o) throws IOXPathException {
        boolean bool = false;
        Object obj = getObject(o);
        if (obj instanceof Boolean) {
            bool = ((Boolean)obj).booleanValue();
        } else {
            // A non-boolean result is true whenever the query returned anything at all. For
            // example, an empty string result still counts as true.
            bool = (obj != null);
        }
        return bool;
    }

    /**
     * Get the result of the XQuery as a number.
     *
     * @param o DataObject to evaluate against
     * @return XQuery result as number
     * @throws IOXPathException result retrieval failure
     */
    public Number getNumber(ComplexDataObject o) throws IOXPathException {
        Number num = null;
        Object obj = getObject(o);
        if (obj instanceof Number) {
            num = (Number)obj;
        } else if (obj != null) {
            // A non-numeric result maps to 1 and an absent result maps to 0, matching the boolean
            // rule above.
            num = new Integer(1);
        } else {
            num = new Integer(0);
        }
        return num;
    }

    /**
     * Get the result of the XQuery as a string.
     *
     * @param o DataObject to evaluate against
     * @return XQuery result as string
     * @throws IOXPathException result retrieval failure
     */
    public String getString(ComplexDataObject o) throws IOXPathException {
        // An empty result is returned as "" and never as null.
        String str = "";
        Object obj = getObject(o);
        if (obj != null) {
            str = obj.toString();
        }
        return str;
    }
}
