package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class JsonSinkTest {

    /**
     * This is the exact expected output. The root name is the single top-level key, and the
     * attribute id comes first as an ordinary member. Repeating elements become arrays, and the
     * int qty is written as a JSON string.
     */
    private static final String ORDER_JSON =
            "{\"Order\":{\"id\":\"A1\",\"note\":[\"a\",\"b\"],\"customer\":{\"name\":\"Bob\"},"
            + "\"line\":[{\"qty\":\"2\"},{\"qty\":\"5\"}]}}";

    private DataModel m;
    private Element order;
    private Element line;
    private ComplexDataObject obj;

    /**
     * Order (attribute id) holds note 0..n (string), customer 1..1 {name} and line 0..n {qty: int}.
     * The line element is a subclass of Element so that a batch iterator can be registered for it.
     */
    @Before
    public void setUp() {
        m = new DataModel();
        ComplexDataType customerType = type("Customer");
        customerType.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
        ComplexDataType lineType = type("Line");
        lineType.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), m));
        ComplexDataType orderType = type("OrderType");
        orderType.addAttrDecl(new Attribute("id", 0, 1, GenericStringDataType.getInstance(), m));
        orderType.addElementDecl(new Element("note", 0, DataComponent.CARDINALITY_UNBOUNDED, GenericStringDataType.getInstance(), m));
        orderType.addElementDecl(new Element("customer", 1, 1, customerType, m));
        // The trailing {} makes an anonymous class, so line.getClass() names this one declaration
        // and no other Element.
        line = new Element("line", 0, DataComponent.CARDINALITY_UNBOUNDED, lineType, m) {};
        orderType.addElementDecl(line);
        order = new Element("Order", 1, 1, orderType, m);

        // The object is built in code rather than parsed. The customer is created from its own
        // declaration so that it carries the Customer type.
        obj = (ComplexDataObject) order.createObject();
        obj.setAttr("id", "A1");
        obj.addElement("note", "a");
        obj.addElement("note", "b");
        ComplexDataObject customer = (ComplexDataObject) obj.getElementDecl("customer").createObject();
        customer.addElement("name", "Bob");
        obj.addElement("customer", customer);
        obj.addElement("line", line(2));
        obj.addElement("line", line(5));
    }

    private ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    private ComplexDataObject line(int qty) {
        ComplexDataObject l = (ComplexDataObject) line.createObject();
        l.addElement("qty", Integer.valueOf(qty));
        return l;
    }

    private static String write(Sink sink, ComplexDataObject o) throws Exception {
        StringWriter w = new StringWriter();
        sink.setWriter(w);
        sink.writeObject(o);
        return w.toString();
    }

    @Test
    public void writesTheShapeJsonSourceReadsBackIntoAnEqualObject() throws Exception {
        String json = write(new JsonSink(), obj);
        assertEquals(ORDER_JSON, json);

        ComplexDataObject back = new JsonSource(new StringReader(json)).readObject(order);
        // The qty values were written as strings, yet they come back as Integer. The source
        // therefore converts values by the model's int type, not by the JSON token.
        assertTrue(back.equalContents(obj, true, true, true, true));
        assertEquals(Integer.valueOf(5), ((ComplexDataObject) back.getElement("line", 1)).getElement("qty"));
    }

    @Test
    public void c24WriteAsJsonFlushesAndLeavesTheStreamOpen() throws Exception {
        // A one-slot array is used because an anonymous class can only capture final locals, and
        // this still lets close() record that it was called.
        final boolean[] closed = new boolean[1];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
            public void close() {
                closed[0] = true;
            }
        };
        // The BufferedOutputStream holds bytes until it is flushed, so the equality below shows a
        // flush happened. Closing it would have closed the inner stream and set the flag.
        C24.write(obj).as(C24.Format.JSON).to(new BufferedOutputStream(bytes));
        assertEquals(ORDER_JSON, bytes.toString("UTF-8"));
        assertFalse(closed[0]);
    }

    @Test
    public void unwrapsDocumentRootsAndAppendsBatchedItems() throws Exception {
        ComplexDataType docType = type("Doc");
        docType.addElementDecl(order);
        // Only the order sits inside the document root. The output equals ORDER_JSON, so the doc
        // wrapper adds no key of its own.
        DocumentRoot doc = new DocumentRoot(new Element("doc", 1, 1, docType, m));
        doc.addElement("Order", obj);
        assertEquals(ORDER_JSON, write(new JsonSink(), doc));

        // The registered iterator's items follow the stored occurrences in the same array.
        JsonSink sink = new JsonSink();
        // The iterator supplies one more line with qty 7. It is registered under the anonymous
        // class of the line declaration.
        sink.registerBatchIterator(line.getClass(), Arrays.asList(line(7)).iterator());
        assertTrue(write(sink, obj).endsWith("\"line\":[{\"qty\":\"2\"},{\"qty\":\"5\"},{\"qty\":\"7\"}]}}"));
    }

    /**
     * No writer or stream has been set on the sink.
     */
    @Test(expected = IllegalArgumentException.class)
    public void refusesToWriteWithoutATarget() throws Exception {
        new JsonSink().writeObject(obj);
    }
}
