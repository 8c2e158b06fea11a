/*
 * Computes and caches facts that sources use while parsing a parent object: its non-virtual child
 * declarations, a child's maximum cardinality, its minimum and fixed sizes, and the initiator
 * strings that may open the next child. Cardinality and length constraints are XPath expressions
 * evaluated against the parent through the ValidationManager's cached XPath, with the declared
 * values as fallback. Both caches are HashMaps owned by the instance and keyed by CacheKey, which
 * compares its two declarations by reference.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Accelerator {

    /**
     * Keyed by the parent's defining declaration in both key slots; holds that declaration's
     * filtered child list.
     */
    private Map elementCache;
    /**
     * Keyed by parent declaration and child declaration; holds initiator arrays, or null where
     * none was found.
     */
    private Map nextInitiatorCache;

    public Accelerator () {
        elementCache = new HashMap(100);
        nextInitiatorCache = new HashMap(100);
    }

    public List getList (ComplexDataObject parent) {
        // Parents sharing one defining declaration share one cached list, and the same List
        // instance is returned on every later call, so callers must not change it.
        final CacheKey key = CacheKey.getInstance(parent.getDefiningElementDecl(), parent.getDefiningElementDecl());
        List l = (List)elementCache.get(key);
        if (l == null) {
            final List elements = new ArrayList();
            final int elementDeclCount = parent.getElementDeclCount();
            for (int i = 0; i < elementDeclCount; i++) {
                final Element element = parent.getElementDecl(i);
                if (!(element instanceof VirtualElement)) {
                    elements.add(element);
                }
            }
            elementCache.put(key, elements);
            l = elements;
        }
        return l;
    }

    public int computeMaxCardinality (ComplexDataObject parent, Element element, Source src, Element directParent, ComplexDataObject cdo, ValidationManager manager) throws IOException {
        // A constraint that evaluates to a Number against the parent overrides the declared
        // maximum; any other result falls back to it, and an XPath failure becomes an IOException
        // with the same message.
        if (null != element.getCardinalityConstraint()) {
            try {
                final Object obj = manager.getCachedXPath(element.getCardinalityConstraint()).getNumber(parent);
                // Logging happens only for a TextualSource with DEBUG enabled for cdo;
                // findNextInitiator passes null here and so never logs.
                if (src != null && src instanceof TextualSource && ((TextualSource)src).isEnabledLogFor(cdo,org.apache.log4j.Level.DEBUG))
                    ((TextualSource)src).debug(directParent, cdo, "Maximum cardinality of '"+element.getOriginalName()+"' constrainted to "+obj+"' by cardinality constraint: '"+Utils.escape(element.getCardinalityConstraint().toString())+"'");
                if (obj instanceof Number) {
                    return ((Number)obj).intValue();
                }
            } catch (IOXPathException ioe) {
                throw new IOException(ioe.getMessage());
            }
        }
        return element.getMaxCardinality();
    }

    public int computeMinSize (ComplexDataObject parent, Element element, Source src, Element directParent, ComplexDataObject cdo, ValidationManager manager) throws IOException {
        // Works like computeMaxCardinality, but the fallback is the minimum size of the element's
        // type, so that type must be a SimpleDataType.
        if (null != element.getLengthConstraint()) {
            try {
                final Object obj = manager.getCachedXPath(element.getLengthConstraint()).getNumber(parent);
                if (src != null && src instanceof TextualSource && ((TextualSource)src).isEnabledLogFor(cdo,org.apache.log4j.Level.DEBUG))
                    ((TextualSource)src).debug(directParent, cdo, "Minimum length of '"+element.getOriginalName()+"' constrainted to "+obj+"' by length constraint: '"+Utils.escape(element.getLengthConstraint().toString())+"'");
                if (obj instanceof Number) {
                    return ((Number)obj).intValue();
                }
            } catch (IOXPathException ioe) {
                throw new IOException(ioe.getMessage());
            }
        }
        return ((SimpleDataType)element.getType()).getMinSize();
    }

    public int computeFixedSize (ComplexDataObject parent, Element element, Source src, Element directParent, ComplexDataObject cdo, ValidationManager manager) throws IOException {
        // A return of -1 means the size is not fixed; a fixed size is the value computeMinSize
        // gives, constraint included.
        if (!((SimpleDataType)element.getType()).isSizeFixed())
            return -1;
        return computeMinSize(parent, element, src, directParent, cdo, manager);
    }

    public String[] findNextInitiator (ComplexDataObject parent, Element element, ValidationManager manager) throws IOException {
        // Null is returned for the parent's own declaration and for any parent whose type is a
        // choice.
        if (parent.getDefiningElementDecl().equals(element))
            return null;
        final ComplexDataType parentType = parent.getType();
        if (parentType.getContentModel() == ContentModelEnum.CHOICE) {
            return null;
        }
        final CacheKey key = CacheKey.getInstance(parent.getDefiningElementDecl(), element);
        // last is true when this occurrence fills the maximum: with 2 already present and a
        // maximum of 3, 2 + 1 == 3. A non-empty result then depends on the count, so it is neither
        // read from nor written to the cache.
        final boolean last = parent.getElementCount(element.getOriginalName()) + 1 ==
                computeMaxCardinality(parent, element, null, null, null, manager);
        String[] arr = last ? null : (String [])nextInitiatorCache.get(key);
        if (arr == null) {
            final Set list = new HashSet();
            int i = parent.getElementDeclIndex(element);
            // When the element cannot repeat, the search starts at the following declaration;
            // otherwise the element's own initiators are included, since another occurrence may
            // come next.
            if (last)
                i++;
            for (int elementDeclCount = parent.getElementDeclCount(); i < elementDeclCount; i++) {
                final Element elementDecl = parent.getElementDecl(i);
                list.addAll(findComplexInitiator(elementDecl));
                // In a sequence the search stops at the first mandatory declaration after the one
                // being read, because no later declaration can come first.
                if (!elementDecl.isOptional() && elementDecl != element && ContentModelEnum.SEQUENCE == parentType.getContentModel())
                    break;
            }
            if (0 < list.size()) {
                arr = (String [])list.toArray(new String[list.size()]);
                if (!last)
                    nextInitiatorCache.put(key, arr);
                return arr;
            }
            nextInitiatorCache.put(key, null);
            return arr;
        }
        return arr;
    }

    /**
     * A declared initiator on the type ends the search for that branch; otherwise a complex type
     * contributes its children's initiators up to and including the first mandatory one in a
     * sequence, and a simple type with no initiator contributes nothing.
     */
    private Set findComplexInitiator (Element element) {
        final Set result = new HashSet();
        final DataType elementType = element.getType();
        if (null != elementType.getInitiator()) {
            result.addAll(Arrays.asList(elementType.getInitiator()));
        } else if (elementType instanceof ComplexDataType) {
            final ComplexDataType type = (ComplexDataType)elementType;
            for (int i = 0, elementDeclCount = type.getElementDeclCount(); i < elementDeclCount; i++) {
                final Element elementDecl = type.getElementDecl(i);
                result.addAll(findComplexInitiator(elementDecl));
                if (!elementDecl.isOptional() && ContentModelEnum.SEQUENCE == type.getContentModel())
                    return result;
            }
        }
        return result;
    }

    static class CacheKey {

        private Element parent;
        private Element child;

        public static CacheKey getInstance (Element parent, Element child) {
            return new CacheKey(parent, child);
        }

        /**
         * Keys match only when both declarations are the same objects, so equal but distinct
         * Element instances give different keys.
         */
        public boolean equals (Object obj) {
            if (obj instanceof CacheKey) {
                final CacheKey other = (CacheKey)obj;
                return other.parent == parent && other.child == child;
            }
            return false;
        }

        public int hashCode () {
            // Uses identity hashes, consistent with the reference equality in equals; the
            // multiplication may overflow and wrap, which only changes the hash value.
            return System.identityHashCode(parent) * 10000 + System.identityHashCode(child);
        }

        public String toString () {
            return parent.toString() + ":" + child.toString();
        }

        private CacheKey (Element parent, Element child) {
            this.parent = parent;
            this.child  = child;
        }

    }//Accelerator.CacheKey

}//Accelerator
