/*
 * Keeps a per-thread stack of parse contexts, one for each open element, linked through parent,
 * with the current one held in a ThreadLocal. push flushes any buffered text to the current
 * loader, then creates a child and makes it current. pop flushes text, restores the parent, merges
 * failures upward and hands the built target to the parent's loader. Namespace lookups and the
 * path walk the parent chain. The first context on each thread is a DocumentContext, which does
 * not take doctype, processing instructions or namespaces.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.NamespaceMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Per thread context with additional <code>SAX</code> parser specific content.
 */
public class DefaultContext
{
    private String doctypeName;
    private String doctypePublicId;
    private String doctypeSystemId;
    /**
     * Keyed by processing-instruction target, so a later instruction with the same target replaces
     * the earlier one.
     */
    private Map processingInstructions;
    
    /**
     * Maps a prefix to its NamespaceMapping for this level only; ancestors hold their own.
     */
    Map namespaceMappings;
    /**
     * Buffers character data between SAX events until push or pop flushes it.
     */
    private StringBuffer characters;
    private Locator locator;
    /**
     * This and the line number are a snapshot taken in append and push, and they are stamped into
     * each failure.
     */
    private int lineNumber;
    private int columnNumber;
    private TagName name;
    private Element expectedType;
    private Object target;
    /**
     * Counts wildcard elements found so far, compared against the maximum cardinality in
     * isAllowedAny.
     */
    private int anyCounter;
    private List nillables;
    private ArrayList failure;
    private ChainedLoader loader;
    private DefaultContext parent;
    /**
     * Because the initial value is a DocumentContext, the first getContext on a thread returns a
     * root context with no parent.
     */
    private static final ThreadLocal current = new ThreadLocal()
    {
        public Object initialValue()
        {
            return new DocumentContext();
        }
    };

    /**
     * Filled lazily by getCurrentPath and cleared only by reset.
     */
    private String currentPath;
    private Logger logger;

    /* --------------------- static members --------------------- */

    public static DefaultContext getContext()
    {
        return (DefaultContext) current.get();
    }

    public static void setContext(DefaultContext ctx)
    {
        current.set(ctx);
    }

    /* -------------------------- API --------------------------- */
    public QName getElementName()
    {
        if(null != name)
            return new QName(name.getUri(),name.getName());
        return null;
    }

    /**
     * The nearest declaration wins: if prefix "a" is bound in both the root and a child, the
     * child's URI is returned.
     */
    public String resolveUriBy(String prefix)
    {
        if(null != namespaceMappings)
        {
            NamespaceMapping nm = (NamespaceMapping) namespaceMappings.get(prefix);
            if(null != nm)
                return nm.getUri();
        }
        if(null != parent)
            return parent.resolveUriBy(prefix);
        return null;
    }

    /**
     * This is a linear scan of the values. If one context binds several prefixes to the same URI,
     * the prefix returned depends on HashMap iteration order.
     */
    public String resolvePrefixBy(String uri)
    {
        if(null != namespaceMappings)
        {
            Iterator nss = namespaceMappings.values().iterator();
            while(nss.hasNext())
            {
                NamespaceMapping ns = (NamespaceMapping) nss.next();
                if(ns.getUri().equals(uri))
                    return ns.getPrefix();
            }
        }
        if(null != parent)
            return parent.resolvePrefixBy(uri);
        return null;
    }

    public Locator getLocator()
    {
        return locator;
    }

    public boolean isFailed()
    {
        return failure!= null && failure.size()>0;
    }

    public ParserException getFailure()
    {
        // Each call builds a new exception that wraps every error collected so far.
        if (this.isFailed())
        {
            return new ParserException(ValidationResultEnum.FAILED,
                    (ParserError[]) failure.toArray(new ParserError[failure.size()]));
        }
        else
        {
            return null;
        }
    }

    public void addFailure(String reason)
    {
        if(failure == null)
            this.failure = new ArrayList();
        
        // The path is computed fresh here rather than taken from the cache. Line and column come
        // from the last updateLocation.
        ParserError err = new ParserError(ValidationResultEnum.FAILED,getParentTarget(),
                this.expectedType,reason, computeCurrentPath(), -1,
                            this.lineNumber, this.columnNumber);
        this.failure.add(err);
    }
    
    public Logger getLog()
    {
        return logger;
    }
    
    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    public String getCurrentPath()
    {
        // The path is fixed at the first call, so later changes to the expected type are not
        // reflected until reset.
        if(null == currentPath)
            currentPath = computeCurrentPath();
        return currentPath;
    }

    /* ------------ package methods for the loader ---------------*/
    DefaultContext push() throws SAXException
    {
        int len;
        // Text seen before a child element is flushed first, so mixed content reaches the loader
        // before the child's object is added.
        if (this.characters != null && (len = this.characters.length()) > 0) {
            receive(null, characters.toString());
            this.characters.delete(0, len);
        }
        // Relies on a locator having been set.
        updateLocation();
        // The child shares the locator and logger; every other field starts empty.
        DefaultContext ctx = new DefaultContext();
        ctx.locator = this.locator;
        ctx.parent = this;
        ctx.logger = this.logger;
        current.set(ctx);
        return ctx;
    }

    DefaultContext pop() throws SAXException
    {
        int len;
        // Exactly one text call is made per element, with an empty string when there is no text,
        // so loaders can apply default values to empty elements.
        if(this.characters != null && (len = characters.length()) > 0)
        {
            receive(null, characters.toString());
            this.characters.delete(0, len);
        }
        else
        {
            receive(null, "");
        }

        DefaultContext parent = this.parent;
        // The parent is made current before its loader receives the target, because loaders look
        // up DefaultContext.getContext().
        current.set(parent);
        if(isFailed())
            if(parent.failure == null)
                parent.failure = this.failure;
            else
                parent.failure.addAll(this.failure);
        // A null target, such as one left by an element that is not complex, sends nothing upward.
        if(null != this.target)
            parent.receive(this.name, this.target);
        return parent;
    }

    void reset()
    {
        // Recurses to the root, which becomes current, and then each level clears its own fields.
        // The characters, locator, loader, nillables and anyCounter fields are not cleared.
        if(null != parent)
            parent.reset();
        else
            current.set(this);
        this.parent = null;
        this.doctypeName = null;
        this.doctypePublicId = null;
        this.doctypeSystemId = null;
        this.processingInstructions = null;
        this.namespaceMappings = null;
        this.name = null;
        this.expectedType = null;
        this.target = null;
        this.logger = null;
        this.currentPath = null;
        resetFailure();
    }
    
    void setDoctype(String name, String publidId, String systemId)
    {
        this.doctypeName = name;
        this.doctypePublicId = publidId;
        this.doctypeSystemId = systemId;
    }

    void addNamespace(String prefix, String uri)
    {
        if(null == namespaceMappings)
            this.namespaceMappings = new HashMap();
        this.namespaceMappings.put(prefix, new NamespaceMapping(uri, prefix));
    }

    void removeNamespace(String prefix)
    {
        if(null != namespaceMappings)
            this.namespaceMappings.remove(prefix);
    }
    
    void addProcessingInstruction(String target, String data)
    {
        if(null == this.processingInstructions)
            this.processingInstructions = new HashMap();
        this.processingInstructions.put(target, data);
    }

    void addComment(String text)
    {
        // Comments are kept only when the target is complex; otherwise they are dropped.
        ComplexDataObject cdo = getTarget();
        if(null != cdo)
            cdo.addComment(text);
    }

    void setLocator(Locator locator)
    {
        this.locator = locator;
    }

    TagName getName()
    {
        return name;
    }

    void setName(TagName name)
    {
        this.name = name;
    }

    Element getExpectedType()
    {
        return this.expectedType;
    }

    void setExpectedType(Element type)
    {
        this.expectedType = type;
    }

    ComplexDataObject getTarget()
    {
        // A target that is not complex yields null here, though getRawTarget still returns it.
        if(this.target instanceof ComplexDataObject)
            return (ComplexDataObject) getRawTarget();
        return null;
    }

    Object getRawTarget()
    {
        return this.target;
    }

    void setTarget(ComplexDataObject object)
    {
        // updateTarget runs before the object is stored. The base version reads parent, so it
        // needs a non-null parent; DocumentContext overrides it.
        updateTarget(object);
        setTarget((Object)object);
    }

    void setTarget(Object object)
    {
        this.target = object;
    }

    ComplexDataObject getParentTarget()
    {
        if(null != parent)
            return parent.getTarget();
        return null;
    }

    List getFailures(){
        return this.failure;
    }
    
    void addFailure(ParserError[] failure){
        List parserErrorList = Arrays.asList(failure);
        if (this.failure == null) {
            this.failure = new ArrayList(failure.length);
        }
        this.failure.addAll(parserErrorList);
    }
    
    public void resetFailure(){
        this.failure = null;
    }
    
    ChainedLoader getLoader()
    {
        return this.loader;
    }

    void setLoader(ChainedLoader loader)
    {
        this.loader = loader;
    }

    void append(char[] buffer, int offset, int length)
    {
        updateLocation();
        if (this.characters == null)
        {
            this.characters = new StringBuffer();
        }
        this.characters.append(buffer, offset, length);
    }

    void append(String data)
    {
        updateLocation();
        if (this.characters == null)
        {
            this.characters = new StringBuffer();
        }
        this.characters.append(data);
    }

    void receive(TagName name, Object data) throws SAXException
    {
        // Data is dropped when no loader is installed.
        if(null != loader)
            loader.receive(name, data);
    }
    
    boolean hasNilOf(Element element)
    {
        // A non-nillable element always gives false, even if it was added.
        return element.isNillable() && null != nillables && nillables.contains(element);
    }
    
    int getNilCount()
    {
        return null != nillables ? nillables.size() : 0;
    }
    
    void addNilOf(Element element)
    {
        if(null == nillables)
            nillables = new ArrayList();
        this.nillables.add(element);
    }
    
    DocumentRoot getDocumentRoot()
    {
        ComplexDataObject cdo = getTarget();
        if(cdo instanceof DocumentRoot)
            return (DocumentRoot) cdo;
        if(null != parent)
            return parent.getDocumentRoot();
        return null;
    }

    protected void updateTarget(ComplexDataObject object)
    {
        // Doctype values and processing instructions move to the first complex object created
        // under this parent and are then cleared. Namespace mappings are copied but kept, so each
        // such object gets them.
        if(null != parent.doctypeName)
        {
            object.putClientProperty("DOCTYPE.name", this.parent.doctypeName);
            this.parent.doctypeName = null;
        }
        if(null != parent.doctypePublicId)
        {
            object.putClientProperty("DOCTYPE.publicId", this.parent.doctypePublicId);
            this.parent.doctypePublicId = null;
        }
        if(null != parent.doctypeSystemId)
        {
            object.putClientProperty("DOCTYPE.systemId", this.parent.doctypeSystemId);
            this.parent.doctypeSystemId = null;
        }
        if(null != parent.processingInstructions)
        {
            Iterator insts = this.parent.processingInstructions.entrySet().iterator();
            while(insts.hasNext())
            {
                Map.Entry inst = (Map.Entry) insts.next();
                object.putProcessingInstruction((String)inst.getKey(), (String)inst.getValue());
            }
            this.parent.processingInstructions = null;
        }
        if(null != parent.namespaceMappings)
        {
            Iterator nss = this.parent.namespaceMappings.values().iterator();
            while(nss.hasNext())
            {
                NamespaceMapping ns = (NamespaceMapping) nss.next();
                object.addNamespaceMapping(ns);
            }
        }
    }
    

    /* ------------------- internal methods --------------------- */

    protected String computeCurrentPath()
    {
        StringBuffer result = new StringBuffer();
        // Joins the parent's path and this element's original name with a backslash, so parent
        // path "A" and name "B" give "A\B". An empty parent path still gets the separator, giving
        // "\B".
        if(null != parent && null != parent.getCurrentPath())
        {
            result.append(parent.getCurrentPath());
            if(null != getExpectedType()) result.append('\\');
        }
        if(null != getExpectedType())
            result.append(getExpectedType().getOriginalName());
        return result.toString();
    }

    protected void foundAny()
    {
        this.anyCounter++;
    }
    
    protected boolean isAllowedAny(AnyElement element)
    {
        int upper = element.getMaxCardinality();
        // -1 means unbounded. With a maximum of 2, the wildcard is allowed while the counter is 0
        // or 1.
        return -1 == upper || upper > anyCounter;
    }

    private void updateLocation()
    {
        this.lineNumber = this.locator.getLineNumber();
        this.columnNumber = this.locator.getColumnNumber();
    }

    /**
     * Instances come only from the ThreadLocal initial value and from push.
     */
    private DefaultContext(){}

    /* --------------------- inner classes ---------------------- */

    static class DocumentContext extends DefaultContext
    {
        DocumentContext()
        {
            super();
        }
        
        public void setTarget(ComplexDataObject obj)
        {
            super.setTarget(obj);
            // The root's expected type comes from the object's defining element declaration.
            setExpectedType(obj.getDefiningElementDecl());
        }
        
        protected void updateTarget(ComplexDataObject object)
        {
            // empty method - DocumentRoot does not need to reference 
            // doctype declaration, pi or namespaces
        }
    }
}
