package biz.c24.io.api.presentation;

import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Element;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * As there mappings between XML nil and the Java concept nil we isolate this in its own loader
 * that sits in the chain of loader for the presentationloader.
 * It receives all messages intended for the building of the tree and determines if the node
 * should be marked as nil, and no further processing takes place.
 * If its either not nil, or the nil wanst the value <code>true</code> then we pass the information along the chain.
 */
class XsiNilLoader extends ChainedLoader {

  private static final String XSI_NILL = "nil";

  /**
   * {@inheritDoc}
   *
   */
  public void onStartElement(TagName name) throws SAXException {
    Attributes att = name.getAttributes();
    int xsiIndex;
    String nillable;
    // Only an xsi:nil in the XML Schema instance namespace counts; "true" (in any case) and "1"
    // are xs:boolean true, so "false", "0" or other values fall through to normal processing.
    if (null != att &&
        0 <= (xsiIndex = att.getIndex("http://www.w3.org/2001/XMLSchema-instance",XSI_NILL))) {
      nillable = att.getValue(xsiIndex);
      if (Boolean.parseBoolean(nillable) || "1".equals(nillable)) {
        // Making this loader current means the element's content is delivered to receive here
        // instead of going down the chain.
        DefaultContext.getContext().setLoader(this);
        return;
      }
    }
    super.onStartElement(name);
  }

  /**
   * {@inheritDoc}
   *
   */
  public void receive(TagName name, Object raw) throws SAXException {
    // a nil element must not carry content
    DefaultContext context = DefaultContext.getContext();
    Element type = context.getExpectedType();
    // Whitespace-only content is not empty text here and is reported as an error.
    if (null != raw && !"".equals(raw.toString())) {
      onError("Content is not allowed on " + context.getName()
              + " due it specified as 'xsi:nil'");
    } else {
      // AnyElement is exempt from the nillable check because its concrete type is not fixed by the
      // schema.
      if (!type.isNillable() && !(type instanceof AnyElement)) {
        onError("Element " + context.getName() + " specified as 'xsi:nil' but is not defined as 'nillable'");
      }
    }
    // A nil target is set even after an error, so the tree always gets a null-valued node for this
    // element.
    context.setTarget(new SimpleDataObject(type, null));
  }

}
