package biz.c24.io.api.data.saxon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.XQueryStatement;

import java.util.List;

import org.junit.Test;

public class SaxonXQueryTest {

    @Test
    public void xqueryOverModelObject() throws Exception {
        DataModel m = new DataModel();
        ComplexDataType t = new ComplexDataType();
        t.setName("Names");
        t.setModel(m);
        t.addElementDecl(new Element("name", 0, -1, GenericStringDataType.getInstance(), m));
        ComplexDataObject names = (ComplexDataObject) new Element("names", 1, 1, t, m).createObject();
        names.addElement("name", "carol");
        names.addElement("name", "alice");
        names.addElement("name", "bob");

        // The names are added unsorted, so the result shows that "order by" sorted them.
        SaxonXQuery query = new SaxonXQuery("string-join(for $n in name order by $n return upper-case($n), ',')");
        assertEquals("ALICE,BOB,CAROL", query.getString(names));

        // The path starts at /names, so the object acts as the document's root element.
        query = new SaxonXQuery(new XQueryStatement("/names/name[starts-with(., 'b')]", false, false, null, null));
        List hits = query.getList(names);
        assertEquals(1, hits.size());
        // Each hit is an IOContext that ties the matched value to its parent object and its
        // element declaration.
        IOContext hit = (IOContext) hits.get(0);
        assertEquals("bob", hit.getInstance());
        assertSame(names, hit.getParent());
        assertSame(t.getElementDecl("name"), hit.getComponent());
    }

}
