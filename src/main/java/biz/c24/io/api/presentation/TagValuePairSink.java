/*
 * Writes a data object tree as "name: value" entries. The public writeObject unwraps a
 * DocumentRoot to its root element and hands it to the recursive private writeObject at level 0.
 * Each node writes its content, then its present attributes prefixed with "@", then every element
 * occurrence, each one level deeper. Line breaks and tab indents between nodes come only while
 * indenting is on. A successful call ends with a newline, and the writer is flushed whether or not
 * writing fails.
 */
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

/**
 * Sink for tag value pairs.
 */

public class TagValuePairSink extends Sink {

    /**
     * Controls both the tab indent and the newline before each nested node; with it off, the whole
     * tree runs together on one line.
     */
    private boolean indenting = true;

    public TagValuePairSink() {
    }

    /**
     * Copy constructor
     * 
     * @param clone underlying object to copy
     */
    public TagValuePairSink(TagValuePairSink clone) {
        this.indenting = clone.indenting;
    }

    public TagValuePairSink(OutputStream stream) {
        super(stream);
    }

    public TagValuePairSink(Writer writer) {
        super(writer);
    }

    public boolean isIndenting() {
        return indenting;
    }

    public void setIndenting(boolean indenting) {
        this.indenting = indenting;
    }
    
    /**
     * getter (mapped to indenting)
     * @return indenting
     */
    public boolean isHumanReadable() {
        return isIndenting();
    }
    /**
     * setter (mapped to indenting)
     * @param humanReadable
     */
    public void setHumanReadable(boolean humanReadable) {
        setIndenting(humanReadable);
    }

    public void writeObject(ComplexDataObject obj) throws IOException {
        // A null object writes nothing, not even the trailing newline.
        if (obj == null) {
            return;
        }
        try {
            if (obj instanceof DocumentRoot) {
                writeObject(((DocumentRoot)obj).getRootElement(), ((DocumentRoot)obj).getRootElementDecl(), 0);
            } else {
                writeObject(obj,obj.getDefiningElementDecl(),0);
            }
            writer().write("\n");
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (writer() != null) {
                writer().flush();
            }
        }
    }

    private void writeObject(Object object, DataComponent comp, int level) throws IOException {
        if (object == null) {
            return;
        } else {
            // The level 0 node starts at the current position; every deeper node starts on a new
            // line, indented by the tab string for its level.
            if (isIndenting()) {
                if (level>0) {
                    writer().write("\n");
                }
                writer().write(Utils.getTab(level));

            }
            if (comp instanceof Attribute) {
                writer().write("@");
            }
            writer().write(comp.getName());
            writer().write(": ");
            if (object instanceof ComplexDataObject) {
                ComplexDataObject localObject = (ComplexDataObject)object;
                // Content stays on the node's own line right after "name: ", so a node with
                // content reads e.g. "amount: 12" and its children follow below it.
                if (localObject.isContentAllowed() && localObject.getContent() != null) {
                    writer().write(localObject.getContent().toString());
                }

                int count = localObject.getAttrDeclCount();
                for (int i=0; i<count; i++) {
                    Attribute attribute = localObject.getAttrDecl(i);
                    // Attributes are written after the content and before child elements.
                    if (localObject.isAttrPresent(attribute.getName())) {
                        writeObject(localObject.getAttr(attribute.getName()),attribute,level+1);
                    }
                }

                count = localObject.getElementDeclCount();
                for (int i=0; i<count; i++) {
                    Element e = localObject.getElementDecl(i);
                    // Virtual element declarations are skipped and write nothing.
                    if (!(e instanceof VirtualElement)) {
                        String name = e.getName();
                        int eCount = localObject.getElementCount(name);
                        // Stored occurrences are written first; once j reaches eCount the loop
                        // keeps drawing from the iterator located for this element until it runs
                        // dry, e.g. 2 stored values and an iterator yielding 3 write 5 nodes.
                        Iterator i2 = locateIterator(e);
                        for (int j=0; j<eCount || i2.hasNext(); j++) {
                            Object element = j<eCount ? localObject.getElement(name,j) : i2.next();
                            writeObject(element,e,level+1);
                        }
                    }
                }                
            } else {
                // A simple value is written as text formatted by the attribute or element that
                // declares it.
                writer().write(comp.formatObject(object));
            }
        }
    }

    public Object clone() {
		return new TagValuePairSink(this);
    }
}
