/*
 * Adds each child the parser delivers to the target object held by the current DefaultContext,
 * after optionally checking that the child arrives in the order its parent's type declares.
 * receive reduces the child to a name, a declaration and a value, calls verifyElementOrder with a
 * fresh missing list, then calls addElement. Order problems and add failures go to onError and the
 * addWrong methods instead of being thrown. verifyElementOrder searches an extension's base types
 * first, and isValidAbsentGroup decides when an absent mandatory group is not reported as missing.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.VirtualElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

class AbstractComplexObjectLoader extends ChainedLoader {

    /**
     * Set once by the constructor; when false, receive skips verifyElementOrder entirely.
     */
    protected boolean elementOrderValidationEnabled;

    public AbstractComplexObjectLoader (boolean elementOrderValidationEnabled) {
        this.elementOrderValidationEnabled = elementOrderValidationEnabled;
    }

    public void receive (TagName name, Object data) throws SAXException {
        final DefaultContext context = DefaultContext.getContext();
        final ComplexDataObject object = context.getTarget();
        // With no target in the context, the data is dropped without any error.
        if (null == object) return;
        String n;
        Element e;
        Object d;
        if (data instanceof SimpleDataObject) {
            final SimpleDataObject wrapper = (SimpleDataObject)data;
            if (context.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) {
                debug("Adding simple object '"+name+"' to '"+context.getName()+"'");
            }
            final Map namespaceMappings = context.namespaceMappings;
            // Every namespace mapping held by the context is copied onto the target before a
            // simple child is added; a null map adds none.
            if (null != namespaceMappings) {
                final Iterator it = namespaceMappings.values().iterator();
                while (it.hasNext()) {
                    final NamespaceMapping ns = (NamespaceMapping)it.next();
                    object.addNamespaceMapping(ns);
                }
            }
            n = wrapper.getElement().getName();
            e = wrapper.getElement();
            d = wrapper.getData();
            // A null value marks the declaration as nil in the context, and verifyElementOrder
            // then does not report that declaration as missing.
            if (null == d) context.addNilOf(e);
        } else if (data instanceof ComplexDataObject) {
            final ComplexDataObject cdo = (ComplexDataObject)data;
            if (context.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) {
                debug("Adding complex object '"+name+"' to '"+context.getName()+"'");
            }
            n = cdo.getName();
            e = cdo.getDefiningElementDecl();
            d = cdo;
        } else {
            // Data that is neither a wrapper nor a complex object is reported and recorded as
            // wrong, and nothing is added to the target.
            onError("Unexpected data '"+Utils.escape(String.valueOf(data))+"' found on '"+context.getName()+"'");
            addWrongElement(context.getName(),null,data);
            return;
        }
        // Checking starts at the target's own type with an empty missing list, so missing
        // declarations from an earlier child never carry over.
        if (elementOrderValidationEnabled) verifyElementOrder(object, object.getType(), e, new ArrayList());
        try {
            object.addElement(n, d);
        } catch (Exception e1) {
            if (data instanceof SimpleDataObject) {
                onError(e1.getMessage()+": unexpected data '"+Utils.escape(String.valueOf(d))+"' found on '"+e.getOriginalName()+"'");
                addWrongSimpleElement(name,e,d);
            } else {
                onError(e1.getMessage()+": unexpected '"+n+"' found on '"+object.getName()+"'");
                addWrongElement(name,e,d);
            }
        }
    }

    /**
     * Returns true once the position of element has been found, in this type or in its base type.
     * For an extension, the base type's declarations are checked first, and then i starts after
     * them; the required declarations missing there stay in the missing list.
     */
    private boolean verifyElementOrder (ComplexDataObject object, ComplexDataType type, Element element, List missing) {
        int i = 0;
        if (type.isExtension()) {
            // The base type is searched first; if the element's position is found there, this
            // type's own declarations are not looked at.
            if (verifyElementOrder(object, type.getBaseType(), element, missing)) return true;
            // Otherwise the loop starts at the base type's declaration count, so it covers only
            // declarations from that index up to this type's count.
            i = type.getBaseType().getElementDeclCount();
        }
        final int elementDeclCount = type.getElementDeclCount();
        if (type.getContentModel() == ContentModelEnum.SEQUENCE) {
            for (; i < elementDeclCount; i++) {
                Element e = type.getElementDecl(i);
                if (!e.equals(element)
                        && null == e.getSubstitution(element.getOriginalName())
                        && !(e instanceof AnyElement)) {
                    // A present declaration clears missing, so only mandatory declarations after
                    // the last present one are reported. Example: for the sequence A, B, C with A
                    // and B required, receiving C when A is present and B is absent leaves missing
                    // holding B, and the match on C reports Expected 'B' before 'C'.
                    final int count = object.getElementCount(e.getName());
                    if (count > 0) missing.clear();
                    if (!e.isOptional() && count < e.getMinCardinality()
                            && !isValidAbsentGroup(e)
                            && !DefaultContext.getContext().hasNilOf(e)) missing.add(e);
                } else {
                    // Starting after the matched declaration, the following elements must not
                    // already be present; if one is, element arrived too late.
                    i++;
                    // Virtual declarations are skipped here, so only real elements already present
                    // after the match count as out of order.
                    for (; i < elementDeclCount; i++) {
                        e = type.getElementDecl(i);
                        if (!(e instanceof VirtualElement)
                                && 0 < object.getElementCount(e.getName())) {
                            onError("The '"+e.getOriginalName()+"' expected after '"+element.getOriginalName()+"', but found before");
                            return false;
                        }
                    }
                    for (Iterator it = missing.iterator(); it.hasNext(); ) {
                        onError("Expected '" + ((Element) it.next()).getOriginalName() + "' before '" + element.getOriginalName() + "'");
                    }
                    return true;
                }
            }
        } else if (type.getContentModel() == ContentModelEnum.CHOICE) {
            // A choice is checked only as a base type reached through recursion; for the target's
            // own type it falls through to false.
            if (object.getType() != type) {
                for (; i < elementDeclCount; i++) {
                    Element e = type.getElementDecl(i);
                    if (e.equals(element)
                            || null != e.getSubstitution(element.getOriginalName())
                            || e instanceof AnyElement
                            || 0 < object.getElementCount(e.getName())) return true;
                }
                // After the loop i equals the declaration count, so a non-empty choice base with
                // no match and no present element is reported, and true stops further checking.
                if (0 < i) {
                    onError("Unexpected '"+element.getOriginalName()+"' occured before elements defined in '"+type.getOriginalName()+"' base type");
                    return true;
                }
            }
        }
        // False tells an extending caller to go on with its own declarations.
        return false;
    }

    /**
     * A group of choice content is excused when one of its alternatives is optional or is itself
     * such a group, checked recursively; any other declaration is not excused.
     */
    private boolean isValidAbsentGroup (Element e) {
        if (! e.isGroup()) return false;
        final ComplexDataType t = (ComplexDataType)e.getType();
        if (t.getContentModel() != ContentModelEnum.CHOICE) return false;
        final int eCount = t.getElementDeclCount();
        for (int i = 0; i < eCount; i++) {
            final Element e2 = t.getElementDecl(i);
            if (e2.isOptional() || isValidAbsentGroup(e2)) return true;
        }
        return false;
    }

}//AbstractComplexObjectLoader
