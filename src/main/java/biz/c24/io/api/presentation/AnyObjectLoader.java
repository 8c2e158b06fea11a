package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Specialised complex object loader for dealing with <code>any</code> complex types, which
 * do not have an element declaration defining them.
 */
class AnyObjectLoader extends AbstractComplexObjectLoader {

   private AttributeLoader attributeLoader;

   /**
    * Normal constructor.
    * @param elementOrderValidationEnabled Enable strict order validation
    * @param unknownComponentsAllowed Allow the creation of dummy model components
    */
   public AnyObjectLoader(boolean elementOrderValidationEnabled, boolean unknownComponentsAllowed) {
      super(elementOrderValidationEnabled);
      // Attributes found on an any element are never filled from defaults or fixed values, since
      // both populate flags are passed as false.
      this.attributeLoader = new AttributeLoader(unknownComponentsAllowed, elementOrderValidationEnabled, false, false);
   }

   @Override
   public void onStartElement(TagName name)
   throws SAXException {
      DefaultContext context = DefaultContext.getContext();
      Element element = context.getExpectedType();
      if (LoaderUtils.isAnyObject(element)) {
         if (context.getLog().isEnabledFor(Level.DEBUG))
            debug("Found any object '" + name + "'");
         // The fake element takes the context name rather than the tag name, so one declaration is
         // shared by all instances under that name; it inherits only the max cardinality of the
         // any declaration.
         Element realElement = LoaderUtils.createFakeElement(context.getName());
         realElement.setMaxCardinality(element.getMaxCardinality());
         ComplexDataObject parent = context.getParentTarget();
         // The declaration is added to the parent only once, so repeated occurrences of the same
         // any element do not duplicate it. It takes the any declaration's position, so the
         // content is written back where it was read.
         if (null != parent && !parent.containsElementDecl(realElement.getOriginalName())) {
            int pos = parent.getElementDeclIndex(element);
            if (0 <= pos) {
               parent.addElementDecl(realElement, pos);
            } else {
               parent.addElementDecl(realElement);
            }
         }
         ComplexDataObject object;
         // When the tag differs from the context name, the object is created with the tag's own
         // name and namespace.
         if (name.equals(context.getName())) {
           object = (ComplexDataObject) realElement.createObject();
         } else {
           object = (ComplexDataObject) realElement.createObject(name.getName(), name.getUri());
         }
         context.setTarget(object);
         context.setLoader(this);
         // The target and loader must be set first, because the attribute loader reads the target
         // from the context.
         attributeLoader.receive(null, null);
      } else {
         super.onStartElement(name);
      }
   }

   @Override
   public void receive(TagName name, Object data)
   throws SAXException {
      ComplexDataObject object = DefaultContext.getContext().getTarget();
      // If null then data is text node
      if (null != name) {
         Element element = null;
         // Declarations of children are added to this object on first sight, so later lookups by
         // name find them before the data is passed up.
         if (data instanceof ComplexDataObject) {
           element = ((ComplexDataObject) data).getDefiningElementDecl();
         } else if (data instanceof SimpleDataObject) {
           element = ((SimpleDataObject) data).getElement();
         }
         if (null != element && !object.containsElementDecl(element.getOriginalName())) {
            object.addElementDecl(element);
         }
         super.receive(name, data);
      } else {
         // Whitespace-only text is dropped; text is ignored when the type is neither mixed nor
         // allows content.
         if (data instanceof String && Utils.isNotEmptyContent((String) data)) {
            if (object.getType().isMixed()) {
               // Mixed text is placed after the children added so far, which keeps text and
               // elements in document order.
               int idx = object.getTotalElementCount();
               object.setMixedContent((String) data, idx);
            } else if (object.isContentAllowed()) {
               object.setContent(data);
            }
         }
      }
   }

   @Override
   public void onEndElement(TagName name)
   throws SAXException {
     DefaultContext context = DefaultContext.getContext();
      // Any objects skip the superclass end handling; the target set in onStartElement is not
      // otherwise closed here.
      if (LoaderUtils.isAnyObject(context.getExpectedType())) {
         if (context.getLog().isEnabledFor(Level.DEBUG)) {
            debug("Closed any object '" + name + "'");
         }
      } else {
         super.onEndElement(name);
      }
   }

}
