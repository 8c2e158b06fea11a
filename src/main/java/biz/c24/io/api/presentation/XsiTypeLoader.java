package biz.c24.io.api.presentation;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * As there are mappings between XML extended type system and the Java concept of a type we isolate this in its own loader
 * that sits in the chain of loader for the presentationloader.
 * It receives all messages intended for the building of the tree and determines if the node
 * should substitute the expected type.
 * If there is no xsi:type attribute the information is passed along the chain unchanged.
 */
class XsiTypeLoader extends ChainedLoader {

  /**
   * {@inheritDoc}
   *
   */
  public void onStartElement(TagName name) throws SAXException {
    Attributes att = name.getAttributes();
    int xsiIndex;
    String typeName;
    if (null != att &&
        0 <= (xsiIndex = att.getIndex("http://www.w3.org/2001/XMLSchema-instance","type"))) {
      typeName = att.getValue(xsiIndex);
      if (null != typeName) {
        // The original tag name is recorded before substitution so the context keeps the element's
        // name while the chain sees the xsi:type name.
        DefaultContext.getContext().setName(name);
        // Loaders further down receive the substituted name and resolve the declared type from it
        // instead of the expected one.
        super.onStartElement(name.substitute(typeName));
        return;
      }
    }
    super.onStartElement(name);
  }

}
