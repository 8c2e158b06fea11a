/*
 * Builds complex data objects while a SAX parse runs, using the per-thread DefaultContext as
 * shared state. When an element starts and the context's expected type is complex, it creates the
 * object, makes it the context's target, and installs itself as the context's loader. Text for
 * that element then arrives through receive, where it becomes mixed content or simple content, or
 * passes to the superclass. A default or fixed value replaces empty text when the constructor
 * flags allow it. The same flags and the listener are also handed to an AttributeLoader.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

class ComplexObjectLoader extends AbstractComplexObjectLoader
{
    private AttributeLoader attributeLoader;
    private boolean populateOptionalDefaultValues;
    private boolean populateOptionalFixedValues;

    public ComplexObjectLoader(boolean elementOrderValidationEnabled, boolean unknownComponentsAllowed,boolean populateOptionalDefaultValues,boolean populateOptionalFixedValues)
    {
        super(elementOrderValidationEnabled);
        this.attributeLoader = new AttributeLoader(unknownComponentsAllowed, elementOrderValidationEnabled, populateOptionalDefaultValues, populateOptionalFixedValues);
        this.populateOptionalDefaultValues = populateOptionalDefaultValues;
        this.populateOptionalFixedValues = populateOptionalFixedValues;
    }

    public void onStartElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        Element element = context.getExpectedType();
        if(LoaderUtils.isComplexObject(element))
        {
            if(context.getLog().isEnabledFor(Level.DEBUG))
                debug("Found complex object '"+name+"'");
            ComplexDataObject object;
            // When the tag matches the name already in the context, the element's own name is
            // used; otherwise the object is created under the actual tag's local name and
            // namespace URI.
            if(name.equals(context.getName()))
                object = (ComplexDataObject) element.createObject();
            else
                object = (ComplexDataObject) element.createObject(name.getName(),name.getUri());
            // For a non-document context this also copies the parent's pending doctype, processing
            // instructions and namespace mappings onto the new object (see
            // DefaultContext.updateTarget).
            context.setTarget(object);
            this.attributeLoader.receive(null, null);
            // Once this is installed, text that DefaultContext flushes in push and pop is routed
            // to receive below.
            context.setLoader(this);
        }
        super.onStartElement(name);
    }

    public void setListener(ParseListener listener)
    {
        super.setListener(listener);
        attributeLoader.setListener(listener);
    }

    public void receive(TagName name, Object data) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        TagName currentName = context.getName();
        ComplexDataObject object = context.getTarget();
        Element element = context.getExpectedType();
        // The result may be null; the substitutions below check for that, but a null data value
        // simply stays null and goes to the superclass.
        String defaultValue = resolveDefault(element, populateOptionalDefaultValues, populateOptionalFixedValues);
        if(null == data)
        {
            if(context.getLog().isEnabledFor(Level.DEBUG))
                debug(currentName+": Using default value since '"+name+"' was empty");
            data = defaultValue;
        }

        // Only String data with a complex target is handled here. Child objects, which pop
        // delivers as non-String data, and calls with no target go to the superclass. If the type
        // is neither mixed nor allows content, only non-empty text is forwarded, so the empty
        // string that pop sends for an empty element is dropped.
        if(null != object && data instanceof String)
        {
            String content = (String) data;
            if(object.getType().isMixed())
            {
                // The slot is the number of child elements read so far: text before any child goes
                // to slot 0, and text after two children goes to slot 2.
                int idx = object.getTotalElementCount();
                // The default is used only for slot 0, so empty text between or after children is
                // never replaced.
                if(null != defaultValue && 0 == idx && !Utils.isNotEmptyContent(content))
                {
                    if(context.getLog().isEnabledFor(Level.DEBUG))
                        debug(currentName+": Using default value since '"+name+"' was empty");
                    content = defaultValue;
                }
                object.setMixedContent(content, idx);
                if(context.getLog().isEnabledFor(Level.DEBUG))
                    debug(currentName+": Setting mixed content at index "+idx+" to '"+Utils.escape(content)+"'");
            } else if(object.isContentAllowed())
            {
                try
                {
                    if(null != defaultValue && !Utils.isNotEmptyContent(content))
                    {
                        if(context.getLog().isEnabledFor(Level.DEBUG))
                            debug(currentName+": Using default value since '"+name+"' was empty");
                        content = defaultValue;
                    }
                    // The text is converted with the content type. Any Throwable is reported
                    // through onError as a ParserException, and the raw text is kept with
                    // addWrongContent instead of being thrown from here.
                    Object value = LoaderUtils.parseObjectAsXML(object.getType().getContentType(), content);
                    object.setContent(value);
                    if(context.getLog().isEnabledFor(Level.DEBUG))
                        debug(currentName+": Setting content to '"+Utils.escape(content)+"'");
                } catch (Throwable e)
                {
                    onError(new ParserException(e, currentName.getName()));
                    addWrongContent(currentName, content);
                }
            } else if(Utils.isNotEmptyContent(content))
                super.receive(name, content);
        } else
            super.receive(name, data);
    }

    /**
     * Only logs, and only when the expected type is complex; all state changes are left to the
     * superclass.
     */
    public void onEndElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        if(context.getLog().isEnabledFor(Level.DEBUG))
        {
            Element element = context.getExpectedType();
            if(LoaderUtils.isComplexObject(element))
                debug("Closed complex object '"+name+"'");
        }
        super.onEndElement(name);
    }
}
