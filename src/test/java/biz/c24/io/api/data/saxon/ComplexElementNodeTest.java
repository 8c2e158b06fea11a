package biz.c24.io.api.data.saxon;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;

import org.junit.Test;

/**
 * The children of a complex object in document order: processing instructions, then elements with the mixed
 * content written before them, as an XML sink writes them.
 */
public class ComplexElementNodeTest {

    @Test
    public void childrenInDocumentOrder() throws Exception {
        DataModel m = new DataModel();
        ComplexDataType t = new ComplexDataType();
        t.setName("Para");
        t.setModel(m);
        t.setMixed(true);
        t.addElementDecl(new Element("b", 0, -1, GenericStringDataType.getInstance(), m));
        ComplexDataObject para = (ComplexDataObject) new Element("para", 1, 1, t, m).createObject();
        para.addElement("b", "bold");
        para.addElement("b", "strong");
        // Mixed-content index i is the text before the i-th "b". Index 2, one past the last "b",
        // is the text after it.
        para.setMixedContent("Some ", 0);
        para.setMixedContent(" and ", 1);
        para.setMixedContent(" text.", 2);
        // The processing instruction comes first among the children even though it is added last.
        para.putProcessingInstruction("fmt", "x=1");

        // string() joins the text and the "b" values in document order.
        assertEquals("Some bold and strong text.", new SaxonXPath("string(.)").getString(para));
        assertEquals("pi,text,b,text,b,text", new SaxonXPath("string-join(node()/(if (self::*) then name() "
                        + "else if (self::text()) then 'text' else 'pi'), ',')").getString(para));
        assertEquals("x=1", new SaxonXPath("processing-instruction('fmt')").getString(para));
        assertEquals(" and ", new SaxonXPath("b[2]/preceding-sibling::text()[1]").getString(para));
        assertEquals("strong", new SaxonXPath("text()[2]/following-sibling::b[1]").getString(para));
        // The nodes after b[1] are " and ", b[2], its text "strong", and " text.", which makes 4.
        assertEquals(4, new SaxonXPath("count(b[1]/following::node())").getNumber(para).intValue());
    }

}
