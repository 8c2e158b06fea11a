package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Element;

/**
 * Used as a Context target when the expected object is a simple object.
 */
class SimpleDataObject
{
    /**
     * Both values are stored as given, with no null check. The data is the parsed instance, or the
     * raw string or other value when parsing failed or the data was not a string.
     */
    private Element element;
    private Object data;

    /**
     * Create a SimpleDataObject from the element and
     * its data
     * 
     * @param element
     * @param data
     */
    public SimpleDataObject(Element element, Object data)
    {
        // Keep the element and data as variables
        this.element = element;
        this.data = data;
    }

    /**
     * Returns the current simple element
     * 
     * @return The current simple element
     */
    public Element getElement()
    {
        return element;
    }

    /**
     * Returns the data of this element
     * 
     * @return The data of this element
     */
    public Object getData()
    {
        return data;
    }
}
