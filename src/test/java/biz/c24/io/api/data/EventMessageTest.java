package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Each part added with `with` is rendered through its string form and joined in order onto the
 * opening text.
 */
public class EventMessageTest {

    @Test
    public void partsAreJoinedIntoTheText() {
        // The parts are an int, a long, an enum constant, an XPath statement and a StringBuffer,
        // so every kind of part is joined the same way.
        EventMessage m = new EventMessage("found ").with(3).with(" instances, expected ").with(5L)
                .with(", pattern ").with(PatternTypeEnum.SCHEMA).with(" at ")
                .with(new XPathStatement("a/b", true, false)).with(new StringBuffer(" ['x']"));
        assertEquals("found 3 instances, expected 5, pattern " + PatternTypeEnum.SCHEMA + " at a/b ['x']", m.toString());
        assertEquals(m.toString(), m.getMessage());
        // parts added after the text was first rendered are appended to it
        assertEquals("found 3 instances, expected 5, pattern " + PatternTypeEnum.SCHEMA + " at a/b ['x'] more",
                m.with(" more").toString());
        // A message with no opening text and no parts renders as the empty string.
        assertEquals("", new EventMessage().toString());
        // A null part renders as the word "null".
        assertEquals("value null", new EventMessage("value ").with(null).toString());
    }

    @Test
    public void serializesItsTextEvenWithUnserializableParts() throws Exception {
        // The anonymous object is not Serializable, so the copy can only hold the text it rendered
        // to, "object X".
        EventMessage m = new EventMessage("object ").with(new Object() {
            public String toString() {
                return "X";
            }
        });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(m);
        out.close();
        EventMessage copy = (EventMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("object X", copy.toString());
        // Parts added to the deserialized copy are still appended after the restored text.
        assertEquals("object X!", copy.with("!").getMessage());
    }
}
