package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Before;
import org.junit.Test;

/**
 * A Java object graph mapped to a ComplexDataObject by JavaClassSource and back by JavaClassSink,
 * through public accessors, private accessors and bare fields.
 */
public class JavaClassSourceSinkTest {

    /**
     * Address has no accessors at all, so the mapping has to reach city through the bare private
     * field. Both classes are Serializable because the source and the sink both work on Java
     * serialization bytes.
     */
    public static class Address implements Serializable {
        private String city;
    }

    public static class Person implements Serializable {
        private String name;
        private String[] tags;
        private Address address;

        /**
         * The only constructor is private, so nothing outside this class can call a public one to
         * build a Person.
         */
        private Person() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * The tags accessors are private while the name accessors are public, so one object covers
         * both the private-accessor and the public-accessor paths.
         */
        private String[] getTags() {
            return tags;
        }

        private void setTags(String[] tags) {
            this.tags = tags;
        }
    }

    private DataModel m;
    private Element person;

    /** person {name, tags 0..n, address {city}}, all strings. */
    @Before
    public void setUp() {
        m = new DataModel();
        ComplexDataType addressType = type("Address");
        addressType.addElementDecl(string("city", 1));
        ComplexDataType personType = type("Person");
        personType.addElementDecl(string("name", 1));
        personType.addElementDecl(string("tags", DataComponent.CARDINALITY_UNBOUNDED));
        personType.addElementDecl(new Element("address", 0, 1, addressType, m));
        person = new Element("person", 1, 1, personType, m);
    }

    private ComplexDataType type(String name) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    private Element string(String name, int max) {
        return new Element(name, 0, max, GenericStringDataType.getInstance(), m);
    }

    /**
     * Closing flushes the block data that ObjectOutputStream buffers internally. If toByteArray
     * ran before the close, the object bytes could be cut short.
     */
    private static byte[] serialise(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void javaObjectMapsToComplexDataObjectAndBack() throws Exception {
        Person p = new Person();
        p.name = "Ann";
        p.tags = new String[] {"x", "y"};
        p.address = new Address();
        p.address.city = "Oslo";

        // The serialised Person is read back as a Java object and mapped onto the person element
        // declared in setUp.
        ComplexDataObject cdo = new JavaClassSource(new ByteArrayInputStream(serialise(p))).readObject(person);
        assertEquals("Ann", cdo.getElement("name"));
        assertEquals(2, cdo.getElementCount("tags"));
        // Index 1 is the second array slot, so this also checks that array order is kept.
        assertEquals("y", cdo.getElement("tags", 1));
        assertEquals("Oslo", ((ComplexDataObject) cdo.getElement("address")).getElement("city"));

        JavaClassSink sink = new JavaClassSink();
        // The sink is told which class to build, and its output is Java serialization bytes, as
        // the ObjectInputStream read below relies on.
        sink.setRootClass(Person.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sink.setOutputStream(bytes);
        sink.writeObject(cdo);
        Person back = (Person) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Ann", back.name);
        assertArrayEquals(p.tags, back.tags);
        assertEquals("Oslo", back.address.city);
    }

    @Test
    public void modelNameWithoutMemberIsRefused() throws Exception {
        ((ComplexDataType) person.getType()).addElementDecl(string("age", 1));
        try {
            new JavaClassSource().convertObject(person, new Person());
            fail("missing member accepted");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'age'"));
        }
    }
}
