package biz.c24.io.api;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.XPathStatement;

import org.junit.Test;

public class UtilsCreateEnumerationTest {

    @Test
    public void enumerationIsBuiltFromXPathsWithTrimming() throws Exception {
        DataModel m = new DataModel();
        ComplexDataType t = new ComplexDataType();
        t.setName("T");
        t.setModel(m);
        t.addElementDecl(new Element("code", 0, -1, GenericStringDataType.getInstance(), m));
        t.addElementDecl(new Element("label", 0, -1, GenericStringDataType.getInstance(), m));
        // The root element takes min and max cardinality 1, and createObject gives an empty object
        // of type T.
        ComplexDataObject o = (ComplexDataObject) new Element("root", 1, 1, t, m).createObject();
        o.addElement("code", " A ");
        o.addElement("code", "B");
        o.addElement("label", "Alpha");
        o.addElement("label", "Beta");

        // The first XPath gives the values, trimmed so " A " reads back as "A"; the second gives
        // the names, so name 1 is "Beta".
        Enumeration e = Utils.createEnumeration(o, new XPathStatement("code", true, false),
                new XPathStatement("label", true, false), null, true);
        assertEquals(2, e.getCount());
        assertEquals("A", e.getValue(0));
        assertEquals("Beta", e.getName(1));
    }
}
