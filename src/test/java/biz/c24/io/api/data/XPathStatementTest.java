package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class XPathStatementTest {

    @Test
    public void equalStatementsShareOneCachedXPath() throws Exception {
        ValidationManager manager = new ValidationManager();
        // The cache is keyed by statement equality, not identity, so a new but equal statement
        // returns the same compiled XPath.
        IOXPath first = manager.getCachedXPath(new XPathStatement("a/b", true, false));
        assertSame(first, manager.getCachedXPath(new XPathStatement("a/b", true, false)));
        // A different flag makes a different key and so a separate compiled XPath.
        assertNotSame(first, manager.getCachedXPath(new XPathStatement("a/b", false, false)));
    }

    @Test
    public void equalityCoversTextFlagsAndNamespaces() throws Exception {
        NamespaceMapping[] ns = {new NamespaceMapping("urn:x", "x")};
        XPathStatement s = new XPathStatement("x:a", true, true, ns);
        // Namespace mappings are compared by content, so separate but equal arrays make equal
        // statements.
        XPathStatement same = new XPathStatement("x:a", true, true, new NamespaceMapping[] {new NamespaceMapping("urn:x", "x")});
        assertEquals(s, same);
        assertEquals(s.hashCode(), same.hashCode());
        assertEquals("x:a", s.toString());
        assertFalse(s.equals(new XPathStatement("x:a", true, true, new NamespaceMapping[] {new NamespaceMapping("urn:y", "x")})));
        assertFalse(s.equals(new XPathStatement("x:a", true, false, ns)));
        assertFalse(s.equals(new XPathStatement("x:b", true, true, ns)));
        // No mappings is not equal to one mapping.
        assertFalse(s.equals(new XPathStatement("x:a", true, true)));

        // a statement read back from a serialized model is still the same cache key
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(s);
        out.close();
        // The deserialized copy must be equal and hash the same, or it would miss the cache.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(s, copy);
        assertEquals(s.hashCode(), copy.hashCode());
    }
}
