package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Sink for JSON data, written with the Jackson streaming generator in the shape that
 * {@link JsonSource} reads back. <p>
 *
 * The object is written as a top-level object holding one field named after the root element:
 * <pre>
 *	{ "&lt;root&gt;" : { "&lt;attribute&gt;" : "value", "&lt;element&gt;" : "value", "&lt;repeating&gt;" : [ ... ], ... } }
 * </pre>
 * Keys are the model names of the attributes and elements; attributes sit in the same object as the
 * child elements. Simple values are written as the text their type formats them to, so that the
 * types parse them back unchanged. Content of complex objects has no JSON form and is not written.
 */
public class JsonSink extends Sink {

    /**
     * Initialise logger.
     */
    private final static Logger LOG = Utils.DEFAULT_LOG;

    private static final long serialVersionUID = -2407713345466211390L;

    /**
     * Factories are thread-safe and hold no state of a write, so one is shared by all sinks.
     */
    private static final JsonFactory FACTORY = new JsonFactory();

    public JsonSink() {
    }

    /**
     * Copy constructor
     *
     * @param clone underlying object to copy
     */
    public JsonSink(JsonSink clone) {
        // This sink has no settings of its own; as with the sibling sinks, the writer, stream and
        // batch iterators are not copied.
    }

    public JsonSink(OutputStream stream) {
        super(stream);
    }

    public JsonSink(Writer writer) {
        super(writer);
    }

    /**
     * Writes the object as one JSON object, then flushes. The caller's writer or stream is left open.
     * A null object writes nothing.
     */
    public void writeObject(ComplexDataObject obj) throws IOException {
        // Runs before the null test, so whatever checkInit enforces applies to a null object too.
        checkInit();
        if (obj == null) {
            return;
        }
        // Each call gets its own generator, since generators hold the state of one write while the
        // factory is shared.
        JsonGenerator gen = FACTORY.createJsonGenerator(writer());
        // The stream belongs to the caller, who may write more to it or close it.
        gen.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        try {
            gen.writeStartObject();
            if (obj instanceof DocumentRoot) {
                // A document root is written as its root element under that element's name.
                Element decl = ((DocumentRoot)obj).getRootElementDecl();
                // A document root without a root element declaration is written as an empty
                // object, {}.
                if (decl != null) {
                    Object root = ((DocumentRoot)obj).getRootElement();
                    // A complex root is keyed by its own name rather than the declaration's name.
                    gen.writeFieldName(root instanceof ComplexDataObject ? ((ComplexDataObject)root).getName() : decl.getName());
                    writeValue(gen, root, decl);
                }
            } else {
                // JsonSource skips this wrapper because its key is the root object's name.
                gen.writeFieldName(obj.getName());
                writeValue(gen, obj, obj.getDefiningElementDecl());
            }
            gen.writeEndObject();
        } finally {
            // Flushes even when writing failed; the generator passes the flush on to the writer.
            gen.flush();
        }
    }

    /**
     * Writes one value: an object for a complex object, null, or the formatted text of a simple value.
     */
    private void writeValue(JsonGenerator gen, Object object, DataComponent comp) throws IOException {
        if (object == null) {
            gen.writeNull();
        } else if (object instanceof ComplexDataObject) {
            writeFields(gen, (ComplexDataObject)object);
        } else {
            // The component formats the value, so a non-null simple value needs a non-null
            // component here.
            gen.writeString(comp.formatObject(object));
        }
    }

    /**
     * Writes the attributes, then the elements in declaration order, of a complex object as the
     * fields of one JSON object.
     */
    private void writeFields(JsonGenerator gen, ComplexDataObject object) throws IOException {
        gen.writeStartObject();
        int count = object.getAttrDeclCount();
        for (int i=0; i<count; i++) {
            Attribute attribute = object.getAttrDecl(i);
            String name = attribute.getName();
            // Absent attributes are left out entirely rather than written as null.
            if (object.isAttrPresent(name)) {
                if (object.containsElementDecl(name)) {
                    // JsonSource places a value under a shared name as the element, so the
                    // attribute cannot be written without corrupting the element.
                    LOG.warn("Attribute \"" + name + "\" of " + object.getName() + " is not written: an element has the same name.");
                } else {
                    gen.writeFieldName(name);
                    writeValue(gen, object.getAttr(name), attribute);
                }
            }
        }

        if (object.isContentAllowed() && object.getContent() != null) {
            // JsonSource has no key for content, so nothing written here could be read back.
            LOG.warn("Content of " + object.getName() + " is not written: JSON has no form for it.");
        }

        count = object.getElementDeclCount();
        for (int i=0; i<count; i++) {
            Element e = object.getElementDecl(i);
            // Virtual elements are skipped and write nothing.
            if (!(e instanceof VirtualElement)) {
                String name = e.getName();
                int eCount = object.getElementCount(name);
                Iterator i2 = locateIterator(e);
                // Repeating elements, and any that hold more than one value, go in an array; a
                // single value of a non-repeating element goes bare.
                boolean asArray = e.isRepeating() || eCount > 1 || i2.hasNext();
                // The key of the array being written, or null when none is open.
                String open = null;
                // Stored occurrences are written first, then whatever the registered batch
                // iterator for this element still yields.
                for (int j=0; j<eCount || i2.hasNext(); j++) {
                    // Index j first walks the stored occurrences and then moves on to the batch
                    // iterator.
                    Object element = j<eCount ? object.getElement(name,j) : i2.next();
                    // A substituted complex child is written under its own name, which JsonSource
                    // resolves through the substitution. Such a child cannot go in the array,
                    // which JsonSource reads only under the declared name.
                    String key = element instanceof ComplexDataObject ? ((ComplexDataObject)element).getName() : name;
                    // A change of key closes the open array. With declared name "trade", values a
                    // and a followed by a substituted child named "swap" give "trade":[a,a],
                    // "swap":{...}.
                    if (open != null && !open.equals(key)) {
                        gen.writeEndArray();
                        open = null;
                    }
                    if (open == null) {
                        gen.writeFieldName(key);
                        // A substituted key never opens an array, so each such child is written
                        // bare and open stays null.
                        if (asArray && key.equals(name)) {
                            gen.writeStartArray();
                            open = key;
                        }
                    }
                    // The element declaration formats simple values whichever key they are written
                    // under.
                    writeValue(gen, element, e);
                }
                if (open != null) {
                    gen.writeEndArray();
                }
            }
        }
        gen.writeEndObject();
    }

    public Object clone() {
        return new JsonSink(this);
    }
}
