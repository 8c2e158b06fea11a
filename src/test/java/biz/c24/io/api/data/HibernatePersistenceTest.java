package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.C24NamingStrategy;
import biz.c24.io.api.FactoryException;
import biz.c24.io.api.ValidationResultEnum;

import java.sql.ResultSet;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.junit.Test;

public class HibernatePersistenceTest {

    private static final DataModel MODEL = new DataModel();
    /**
     * The type names CurrencyRow as its object class, so ROW.createObject() returns a CurrencyRow,
     * which the casts in the tests rely on.
     */
    private static final Element ROW = new Element("currency", 1, 1, type("Currency", CurrencyRow.class, "code", "name"), MODEL);
    private static final Element DOC = new Element("doc", 1, 1, type("Doc", Doc.class, "title"), MODEL);

    /** A generated-style data object whose element values are mapped to columns through its accessors. */
    @Entity
    @Table(name = "currency")
    public static class CurrencyRow extends HibernateComplexDataObject {
        /**
         * Hibernate builds entities through the no-argument constructor when it reads rows, so
         * this constructor has to bind the object to ROW and its type itself.
         */
        public CurrencyRow() {
            super(ROW, (ComplexDataType) ROW.getType());
        }

        public CurrencyRow(Element decl, ComplexDataType type) {
            super(decl, type);
        }

        /**
         * Property access makes Hibernate read and write the column through this getter and
         * setter, and they keep the value as the "code" element.
         */
        @Access(AccessType.PROPERTY)
        @Column(name = "code")
        public String getCode() {
            return (String) getElement("code");
        }

        public void setCode(String code) {
            set(this, "code", code);
        }

        /**
         * The property is currencyName but the element and the column are "name". HQL must say
         * c.currencyName, and raw SQL must say "name".
         */
        @Access(AccessType.PROPERTY)
        @Column(name = "name")
        public String getCurrencyName() {
            return (String) getElement("name");
        }

        public void setCurrencyName(String name) {
            set(this, "name", name);
        }
    }

    @Entity
    public static class Doc extends HibernateDocumentRoot {
        public Doc() {
            super(DOC);
        }

        public Doc(Element decl) {
            super(decl);
        }

        @Access(AccessType.PROPERTY)
        @Column(name = "title")
        public String getTitle() {
            return (String) getElement("title");
        }

        public void setTitle(String title) {
            set(this, "title", title);
        }
    }

    @Test
    public void objectsArePersistedAndReadBack() throws Exception {
        // Each test uses its own in-memory database name, so rows saved by one test are never seen
        // by another.
        SessionFactory sf = sessionFactory("persist1");
        Session s = sf.openSession();
        s.beginTransaction();
        CurrencyRow gbp = (CurrencyRow) ROW.createObject();
        gbp.setCode("GBP");
        gbp.setCurrencyName("Pound");
        Doc doc = (Doc) DOC.createObject();
        doc.setTitle("Rates");
        s.save(gbp);
        s.save(doc);
        s.getTransaction().commit();
        s.close();

        s = sf.openSession();
        List<?> rows = s.createQuery("from " + CurrencyRow.class.getName()).list();
        assertEquals(1, rows.size());
        CurrencyRow read = (CurrencyRow) rows.get(0);
        // The second session loads a new instance from the row rather than returning the object
        // that was saved.
        assertNotSame(gbp, read);
        assertEquals("Pound", read.getElement("name"));
        assertEquals("Rates", ((Doc) s.createQuery("from " + Doc.class.getName()).uniqueResult()).getElement("title"));
        // the naming strategy quoted the names, so they keep their case
        ResultSet rs = s.connection().createStatement().executeQuery("select \"code\" from \"currency\"");
        assertTrue(rs.next());
        assertEquals("GBP", rs.getString(1));
        s.close();
        sf.close();
    }

    @Test
    public void enumerationIsLoadedFromMappedClassByKeyAndHql() throws Exception {
        // save() creates the schema and fills it. configuration() sets no schema creation, so the
        // enumerations below read the rows left in the kept database.
        save("persist2", "GBP", "Pound", "EUR", "Euro");
        Configuration cfg = configuration("persist2");
        ClassLoader loader = getClass().getClassLoader();
        // The values are looked up by the "code" property of the mapped class. Two rows give a
        // count of 2, and USD, which has no row, is a mismatch.
        DatabaseSourcedEnumeration byKey = new DatabaseSourcedEnumeration(CurrencyRow.class.getName(), cfg,
                new XPathStatement("Column0", true, false), true, loader, "code", null, null);
        assertNull(DatabaseLookupValidationRuleTest.validate(DatabaseLookupValidationRuleTest.holder(byKey, "EUR")));
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH,
                DatabaseLookupValidationRuleTest.validate(DatabaseLookupValidationRuleTest.holder(byKey, "USD")));
        assertEquals(2, byKey.getCount());

        // Column1 selects the second item of each HQL row, the name. Ordering by code puts Euro
        // before Pound.
        DatabaseSourcedEnumeration byHql = new DatabaseSourcedEnumeration(null, cfg, new XPathStatement("Column1", true, false),
                true, loader, null, null, "select c.code, c.currencyName from " + CurrencyRow.class.getName() + " c order by c.code");
        byHql.init();
        assertEquals("Euro, Pound", byHql.toString());
        // a single data object is the context of the XPath itself
        DatabaseSourcedEnumeration oneObject = new DatabaseSourcedEnumeration(null, cfg, new XPathStatement("name", true, false),
                true, loader, null, null, "from " + CurrencyRow.class.getName() + " c where c.code = 'GBP'");
        oneObject.init();
        assertEquals("Pound", oneObject.getValue(0));
    }

    @Test
    public void enumerationSkipsNullColumnValues() throws Exception {
        // The EUR row has no name, so only the GBP name reaches the enumeration.
        save("persist4", "GBP", "Pound", "EUR", null);
        DatabaseSourcedEnumeration byHql = new DatabaseSourcedEnumeration(null, configuration("persist4"), new XPathStatement("Column1", true, false),
                true, getClass().getClassLoader(), null, null, "select c.code, c.currencyName from " + CurrencyRow.class.getName() + " c order by c.code");
        byHql.init();
        assertEquals("Pound", byHql.toString());
    }

    @Test
    public void sourcedEnumerationErrorsFailValidation() throws Exception {
        save("persist3", "GBP", "Pound");
        Configuration cfg = configuration("persist3");
        ClassLoader loader = getClass().getClassLoader();
        // no row
        DatabaseSourcedEnumeration none = new DatabaseSourcedEnumeration(null, cfg, new XPathStatement("Column0", true, false),
                true, loader, null, null, "select c.code from " + CurrencyRow.class.getName() + " c where c.code = 'USD'");
        assertEquals(ValidationResultEnum.FAILED, DatabaseLookupValidationRuleTest.validate(DatabaseLookupValidationRuleTest.holder(none, "USD")));
        assertFalse(none.isErrored());
        // a bad query fails once and is not tried again
        DatabaseSourcedEnumeration bad = new DatabaseSourcedEnumeration(null, cfg, new XPathStatement("Column0", true, false),
                true, loader, null, "select code from nowhere", null);
        assertEquals(ValidationResultEnum.FAILED, DatabaseLookupValidationRuleTest.validate(DatabaseLookupValidationRuleTest.holder(bad, "GBP")));
        assertTrue(bad.isErrored());
        // a key that the mapped class does not have
        DatabaseSourcedEnumeration badKey = new DatabaseSourcedEnumeration(CurrencyRow.class.getName(), cfg,
                new XPathStatement("Column0", true, false), true, loader, "isoCode", null, null);
        try {
            badKey.init();
            fail("an unknown key was selected");
        } catch (FactoryException expected) {
        }
    }

    /**
     * The arguments come in code-and-name pairs. An odd count makes the last codesAndNames[i + 1]
     * throw ArrayIndexOutOfBoundsException. Each call recreates the schema, which discards rows
     * from an earlier call on the same database.
     */
    private static void save(String db, String... codesAndNames) {
        SessionFactory sf = sessionFactory(db);
        Session s = sf.openSession();
        s.beginTransaction();
        for (int i = 0; i < codesAndNames.length; i += 2) {
            CurrencyRow row = (CurrencyRow) ROW.createObject();
            row.setCode(codesAndNames[i]);
            row.setCurrencyName(codesAndNames[i + 1]);
            s.save(row);
        }
        s.getTransaction().commit();
        s.close();
        sf.close();
    }

    /** Sets the single value of an element, as a generated setter does; null leaves it unset. */
    private static void set(ComplexDataObject o, String name, Object value) {
        o.setElements(name, value == null ? null : new Object[] {value});
    }

    /**
     * Every element is an optional single string. The valid object class decides which class
     * createObject instantiates.
     */
    private static ComplexDataType type(String name, Class<?> objectClass, String... elements) {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(MODEL);
        for (String e : elements) {
            t.addElementDecl(new Element(e, 0, 1, GenericStringDataType.getInstance(), MODEL));
        }
        t.setValidObjectClass(objectClass);
        return t;
    }

    static Configuration configuration(String db) {
        Configuration cfg = new Configuration();
        // The naming strategy quotes table and column names. H2 upper-cases unquoted identifiers,
        // so without the quotes the lower-case raw SQL query would not find the table.
        cfg.setNamingStrategy(new C24NamingStrategy(false));
        cfg.addAnnotatedClass(HibernateComplexDataObject.class).addAnnotatedClass(CurrencyRow.class)
                .addAnnotatedClass(HibernateDocumentRoot.class).addAnnotatedClass(Doc.class);
        cfg.setProperty(Environment.DRIVER, "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database after its last connection closes.
        // Rows saved through one session factory are then still there for a later factory on the
        // same name.
        cfg.setProperty(Environment.URL, "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        cfg.setProperty(Environment.USER, "sa");
        cfg.setProperty(Environment.PASS, "");
        cfg.setProperty(Environment.DIALECT, "org.hibernate.dialect.H2Dialect");
        return cfg;
    }

    private static SessionFactory sessionFactory(String db) {
        Configuration cfg = configuration(db);
        // "create" drops and rebuilds the schema whenever the factory is built. Only code that
        // writes rows first should use this method.
        cfg.setProperty(Environment.HBM2DDL_AUTO, "create");
        return cfg.buildSessionFactory();
    }
}
