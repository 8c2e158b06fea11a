package biz.c24.io.api.presentation;

import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Loader responsible for handling groups and choices. Structure and type of data
 * is determined by the underlying schema.
 * Error recovery may be applied using {@code skipWrongData} flag responsible for
 * skipping subtree of incorrect element.
 *
 */
class ExpectedTypeLoader extends RemoteComponentLoader {

    private boolean strictNamespaces;
    // TODO use DefaultLoader instead of this flag
    private boolean skipWrongData;
    // TODO move it to context if we have complicated scenario
    private TagName skippedName;
    // start tags opened inside the skipped element and not yet closed
    private int skippedDepth;
    private ChainedLoader groupLoader;

    public ExpectedTypeLoader(boolean strictNamespaces,
                              boolean unknownComponentsAllowed,
                              boolean elementOrderValidationEnabled,
                              boolean skipWrongData)
    {
        super(unknownComponentsAllowed, elementOrderValidationEnabled);
        this.strictNamespaces = strictNamespaces;
        this.skipWrongData = skipWrongData;
        // TODO use DefaultLoader instead of this group loader
        this.groupLoader = new GroupLoader(elementOrderValidationEnabled, strictNamespaces);

    }


    @Override
    public void setListener(ParseListener listener) {
        super.setListener(listener);
        groupLoader.setListener(listener);
    }

    @Override
    public void onStartElement(TagName name) throws SAXException {
        // Starts as null so the loop below runs at least once; it stays null only if no parent,
        // group or any element accepts this tag.
        Element type = null;
        // While a subtree is being skipped, every nested start tag is ignored until the end tag
        // equal to skippedName clears the flag.
        if (null!= skippedName) {
            // just skip until lose-content
            skippedDepth++;
            return;
        }
        DefaultContext context = DefaultContext.getContext();
        // this loop is needed if we determine there is no appropriate child in parent object
        // but still it is possible that current object is group.
        // If it doesn't have appopriate child, but at the same time it is not group,
        // we have take the unrecognized data.
        while (null == type) {
            // The group loader may push or pop contexts during one pass, so the context seen at
            // the start of the pass is kept to detect whether anything changed.
            DefaultContext oldContext = context;
            ComplexDataObject parentObject = oldContext.getTarget();
            Element expectedType = oldContext.getExpectedType();
            if ( null == parentObject) {
                if (null != expectedType){
                    // we are just on the root element and knowns what element should be there
                    type = expectedType;
                    // The root tag must match the expected root by local name only, and a mismatch
                    // stops the whole parse instead of falling back to an any element.
                    if(!type.getOriginalName().equals(name.getName())) {
                        throw new SAXException("Parsing stopped since expected root: '" + type.getOriginalName() +
                            "' is not equal to actual: '" + name + '\'');
                    }
                } else {
                    // we're on a root element without <xs:element> appinfo information,
                    // we don't known any structure that is expected here
                    type = LoaderUtils.createAnyElement(name);
                }
            } else {
                // we have parent object and looking for a child (group is also a child of the object)
                if (LoaderUtils.isComplexObject(expectedType)) {

                    // this loop is needed if we failed to find any type inside parent object.
                    // Possibly this parent object is a group, so we have to close it and try
                    // to insert this situation to real parent (and so on).

                    // if we have expectedType it means that we are parsing group.
                    // Or it was first <sequence>, in this case we need to determine if it is always true.
                    type = findIn(parentObject, name, strictNamespaces);
                    // The name was found, but element order validation in the parent rejects it
                    // here, so the current group is closed and the search goes on in the enclosing
                    // context.
                    if (null != type && !isAllowedElement(parentObject, name.getName())) {
                        type =null;
                        // close incorrect group
                        groupLoader.onEndElement(oldContext.getName());
                    }
                    if (null == type) {
                        // An <any> slot is tried only after a lookup by name has failed or been
                        // rejected.
                        type = findAsAnyIn(parentObject, name);
                    }
                    if (null == type) {
                        // if at last attempt we fail, try to look to group.
                        groupLoader.onStartElement(name);
                    }
                } else if (LoaderUtils.isAnyObject(expectedType)) {
                    // This is just top-level element. We can determine correct type by the content,
                    // we know nothing about its structure. Create AnyElement with this.
                    type = LoaderUtils.createAnyElement(name);
                }
            }

            // check if we do nothing on current <context>, received new
            // if we have to go deeper.
            context = DefaultContext.getContext();
            // An unchanged context means neither a group was opened nor one closed, so another
            // pass would find the same result.
            if (oldContext == context) {
                break;
            }
        }

        // just parse deeper :). Any structure is ok, since it just unknown data.
        // At this point we didn't find any data, so apply recovery policy.
        if (null == type) {
            // apply error recovery
            if (skipWrongData) {
                // we need to skip current element with lose content, so mark
                // this element as skipped and just ignore all data of it.
                onError("Unexpected element '" + name
                    + "' on '" + context.getName()
                    + "'. Skipped all nested content due client demand.");
                // Nothing is pushed for a skipped element, so onEndElement must return before the
                // pop; otherwise it would pop the parent's context.
                skippedName = name;
                // TODO here we could push target/expected type here <any>.
                // onEndElement will pop this pushed element
                // but currently we don't need it
                return;
            }

            // just parse deeper, it will pass as <any> element,
            // since it literally disagrees with any known structure.
            type = LoaderUtils.createAnyElement(name);
            onError("Unexpected element '" + name + "' on '" + context.getName() + "'");
        }
        // The name is stored on the pushed context so onEndElement can tell whether the closing
        // tag belongs to this element or to an enclosing group.
        context = context.push();
        context.setExpectedType(type);
        context.setName(name);
        if (context.getLog().isEnabledFor(Level.DEBUG)) {
            debug(name + ": Suggested type '{" + type.getModel().getTargetNamespace() + "}" + type + "'");
        }
        // The superclass sees the context just pushed, with its expected type already set.
        super.onStartElement(name);
    }

    @Override
    public void receive(char[] ch, int start,int length){
        // Text inside a skipped subtree is dropped.
        if (null!= skippedName) {
            // just skip until lose-content
            return;
        }
        super.receive(ch, start, length); 
    }

    @Override
    public void onEndElement(TagName name) throws SAXException {
        if (null!= skippedName) {
            // Only the skipped element's own end tag resumes normal parsing; nested end tags,
            // whatever their name, close the start tags counted while skipping.
            if (0 == skippedDepth) {
                skippedName = null;
            } else {
                skippedDepth--;
            }
            return;
        }
        // TODO handle here realInsideAny case
        // in souce currently we put one single element into <any> and forget about any item.
        // It is possible that better place for this flag is DefaultContext.
        // and scriptlet have to use it

        // some loaders may modify current context so we have to obtain it.
        TagName currentName = DefaultContext.getContext().getName();
        // A name that differs from the current context name means groups were pushed above the
        // element, and they must be closed before it is popped.
        if (!name.equals(currentName)) {
            // close group
            groupLoader.onEndElement(name);
        }
        super.onEndElement(name);
        // The context is read again after the superclass call, because the loaders may have
        // replaced it.
        DefaultContext.getContext().pop();

    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    private Element findAsAnyIn(ComplexDataObject parent, TagName name) {
        // common structure for <any> but we have to do several steps.
        for (int i = 0, n = parent.getElementDeclCount() ; i < n ; i++) {
            Element currentElement = parent.getElementDecl(i);
            if (currentElement instanceof AnyElement) {
                if (DefaultContext.getContext().isAllowedAny((AnyElement)currentElement)) {
                    // A remote component may resolve a concrete element for the tag. That element
                    // is preferred over the plain any element so that later writers get a real
                    // expected type.
                    if (hasRemoteComponent()) {
                        // if we have remote component, first we will try to deduce
                        // the data type by by name, applying usual algorithm.
                        // this is important for wsdl case, where we parse soap body
                        // with exposedBody=false and is has no <any> containing
                        // real content -> so try to fetch it by name.
                        Element remoteElement =
                            getRemoteElement(name.getUri(), name.getName(), strictNamespaces);
                        // The remote element is added only if the parent does not already declare
                        // that name, so repeated tags do not add duplicate declarations.
                        if ( null != remoteElement &&
                            !parent.containsElementDecl(remoteElement.getOriginalName())) {
                            // adjust maxCardinality
                            remoteElement.setMaxCardinality(currentElement.getMaxCardinality());
                            // adjust mincardinality
                            remoteElement.setMinCardinality(currentElement.getMinCardinality());
                            // we could pass it as any as well, but there are downstreams
                            // like bindy and reverse bindy which call writers with 'expectedType'
                            // field built from this element.
                            // In this case if expected type is XXXAnyElement,
                            // we are unable to find proper writer.
                            // add element for future use
                            parent.addElementDecl(remoteElement);
                            DefaultContext.getContext().foundAny();
                            return remoteElement;
                        }
                    }
                    // If no remote element fits, the any declaration itself becomes the type, but
                    // only when any content is allowed.
                    if (allowedAny()) {
                        DefaultContext.getContext().foundAny();
                        return currentElement;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Util method for searching element with given name inside given scriptlet.
     *
     * @param type             scriptlet where we're looking for element
     * @param name             element name
     * @param namespaceAware   enable/disable namespace awareness
     * @return an element
     */
    protected static Element findIn(ComplexDataObject type, TagName name, boolean namespaceAware) {
        String localName = name.getName();
        // A null uri makes the instance check ignore namespaces.
        String uri = namespaceAware? name.getUri() : null;
        // firstly try to fetch element from the scriptlet by name
        if (type.containsElementDecl(localName)) {
            // Looking up by name first is a shortcut. If the declared element is not an instance
            // of the tag, the full scan below still runs.
            Element element = type.getElementDecl(localName);
            if (LoaderUtils.isInstanceOf(element, localName, uri)) {
                return element;
            }
        }
        // look up in each element in the scriptlet and return the first one which
        // is instance of the given name
        for (int i = 0, count = type.getElementDeclCount(); i < count; i++) {
            Element element = type.getElementDecl(i);
            
            // if we fount %ref -> see if we have substitutions
            if (null != element.getRef()) {
                // replace it by referenced element
                Element newElement = element.getSubstitution(localName,
                    namespaceAware && uri.length()!= 0 ? uri : null);
                if (null != newElement) {
                    element = newElement;
                }
            }
            
            if (LoaderUtils.isInstanceOf(element, localName, uri)) {
                return element;
            }
        }
        // we haven't found required element
        return null;
    }
}
