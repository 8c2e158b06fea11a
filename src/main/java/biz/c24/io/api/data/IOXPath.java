package biz.c24.io.api.data;

import java.util.List;

/**
 * Defines the methods that XPath implementations in the IO API need to implement
 */
public interface IOXPath {

    /**
     * Evaluate the context of this XPath against the given ComplexDataObject
     */
    public Object getObject(ComplexDataObject obj) throws IOXPathException;

    /**
     * Evaluate the context of this XPath against the given ComplexDataObject. Used only in the case where the xpath is select all for a child
     */
    public List getList(ComplexDataObject obj) throws IOXPathException;

    /**
     * Selects a list from an arbitrary source object, with parentDoc as the component describing
     * that source.
     */
    public List getList(Object source, DataComponent parentDoc) throws IOXPathException;

    public boolean getBoolean(ComplexDataObject obj) throws IOXPathException;

    public Number getNumber(ComplexDataObject obj) throws IOXPathException;

    public String getString(ComplexDataObject obj) throws IOXPathException;

}
