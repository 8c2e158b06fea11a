package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Loader to extrapolate from some element to parent or nephews group
 * where we will try to find appropriate item.
 */
class GroupLoader extends AbstractComplexObjectLoader {

    private boolean strictNamespaces;


    public GroupLoader(boolean elementOrderValidationEnabled, boolean strictNamespaces) {
        super(elementOrderValidationEnabled);
        this.strictNamespaces = strictNamespaces;
    }

    @Override
    public void onStartElement(TagName name) throws SAXException {

        // The context here is the one ExpectedTypeLoader found no direct child in.
        DefaultContext context = DefaultContext.getContext();
        ComplexDataObject parentObject = context.getTarget();
        // should be <any>, <complex> or maybe text/blob TODO consider <simple>
        if (LoaderUtils.isComplexObject(context.getExpectedType())) {

            // try to find reasonable data type for name
            // in existing type "ancestor"
            ComplexDataType ancestor = parentObject.getType();
            // this function is intentionally used before 'isAllowedElement'
            // called in the next block
            // we want to look up inside parent and children groups for appropriate
            Element result = extrapolate(ancestor, name, false);
            // if we found element, check it is allowed, if it is not allowed
            // set result to null and just close this group
            if (null != result && !isAllowedElement(parentObject, result.getOriginalName())) {
                result =null;
            }

            if (null != result) {
                context = context.push();
                // The pushed context gets the group's own name, not the tag's, so closing by group
                // name and the name comparison in ExpectedTypeLoader.onEndElement work on it.
                TagName groupName = name.clone(result.getOriginalName());
                if (context.getLog().isEnabledFor(Level.DEBUG)) {
                    debug("Found group '" + groupName  + "'");
                }
                context.setExpectedType(result);
                context.setName(groupName);
                context.setTarget((ComplexDataObject)result.createObject());
                // This loader owns the group context, so tags inside the group are routed back
                // through it.
                context.setLoader(this);
            } else {
                // close this group since it doesn't have appropriate element
                onEndElement(context.getName());
            }
        }
    }

    @Override
    public void receive(TagName name, Object data) throws SAXException {
        // Whitespace-only text between the children of a group carries no data and is dropped.
        if ( data instanceof String && !Utils.isNotEmptyContent((String)data)) {
            return;
        }
        super.receive(name, data);
    }

    /**
     * Examines list of nested groups.
     * Closes them until the one that matches 'name'
     * parameter.
     */
    @Override
    public void onEndElement(TagName name) throws SAXException {
        if (null == name) {
            return;
        }
        DefaultContext context = DefaultContext.getContext();

        // Groups are popped from the innermost outward. The loop stops at the first context that
        // is not a group, even if the name was never matched.
        while (isGroup(context.getExpectedType())) {
            TagName currentName = context.getName();
            context = context.pop();
            if (context.getLog().isEnabledFor(Level.DEBUG)) {
                debug("Closed group '" + currentName + "'");
            }
            // Stopping at the matching name leaves any outer groups open for siblings that come
            // later.
            if (currentName.equals(name)) {
                // we parsing fully correct xml, so the only one element
                // should be closed. If we want to close group by non-end tag
                // it should be specifically handled elsewhere
                break;
            }
        }
    }

    /**
     * Going recursively down through nested groups.
     *
     * @param checkOrder true if scriptlet is xs:sequence and element order
     * must be validated
     *
     * @return the group element of this type structure that can contain the name 'name'
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    private Element extrapolate(ComplexDataType ancestor,  TagName name, boolean checkOrder) {

        for (int i = 0, count = ancestor.getElementDeclCount(); i < count; i++) {
            Element element = ancestor.getElementDecl(i);
            DataType type = element.getType();
            // check if this element is group. If so, find appropriate element inside,
            // otherwise go to the next one instead of going deeper
            if (type instanceof ComplexDataType) {
                ComplexDataType complexDataType = (ComplexDataType)type;
                if (complexDataType.isElementGroup()) {

                    // look up with order check (only if group is xs:sequence)
                    if (null != findIn(complexDataType, name, strictNamespaces,
                        ContentModelEnum.SEQUENCE == complexDataType.getContentModel()) ||
                        // recursively try to check this nested group
                        null != extrapolate(complexDataType, name,
                            // check order only if validation is enabled and it is sequence
                            elementOrderValidationEnabled &&
                            ContentModelEnum.SEQUENCE == complexDataType.getContentModel()) ||
                        // also consider <any>
                        isThereAny(complexDataType))
                    {
                        // The group declaration is returned rather than the matching child, so the
                        // caller pushes the group and then resolves the child inside it.
                        return element;
                    }
                }
            }

            // if we on the path of xs:sequence, check that there is no required element.
            // It if is, it will be parsed from parent element,
            // no need to try going deeper across the others group
            // (since we know they won't provide anything).
            if (checkOrder && LoaderUtils.isElementRequired(element)) {
                // A required element earlier in a sequence must come before any later group, so
                // groups after it cannot match yet.
                break;
            }
        }
        return null;
    }

    /**
     * checks is there any AnyElement inside parent.
     *
     * @param type parent
     *             
     * @return true if there is any element
     */
    private static boolean isThereAny(ComplexDataType type) {
        for (int i = 0, n = type.getElementDeclCount() ; i < n ; i++) {
            Element currentElement = type.getElementDecl(i);
            if (currentElement instanceof AnyElement) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if specified element is an element group.
     *
     * @param element element to check
     *
     * @return true if group, otherwise false.
     */
    private static boolean isGroup(Element element) {
        if (null != element) {
            DataType type = element.getType();
            return type instanceof ComplexDataType &&  ((ComplexDataType)type).isElementGroup();
        }
        return false;
    }


    protected static Element findIn(ComplexDataType type,  TagName name, boolean namespaceAware, boolean checkOrder) {
        String localName = name.getName();
        String uri = namespaceAware ? name.getUri() : null;
        // With order checking on, the shortcut by name is skipped, because it could match an
        // element placed after a required one.
        if (!checkOrder && type.containsElementDecl(localName)) {
            Element element = type.getElementDecl(localName);
            if (LoaderUtils.isInstanceOf(element, localName, uri)) {
                return element;
            }
        }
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

            // In a sequence, the scan cannot pass a required element that has not matched, so
            // later declarations are not tried.
            if (checkOrder && LoaderUtils.isElementRequired(element)) {
                break;
            }
        }
        return null;
    }

}
