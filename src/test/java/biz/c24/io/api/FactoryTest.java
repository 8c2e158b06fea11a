package biz.c24.io.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DatabaseSourcedEnumeration;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.URISourcedEnumeration;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.presentation.XMLSource;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.junit.Test;

/**
 * Loads enumerations from a file URI and from an in-memory H2 database, and checks how failed
 * loads are reported.
 */
public class FactoryTest {

    /** The root element of the enumeration document, found by class name as generated models are. */
    public static class Codes extends Element {
        public Codes() {
            super("codes", 1, 1, type(), new DataModel());
        }

        private static ComplexDataType type() {
            DataModel m = new DataModel();
            ComplexDataType t = new ComplexDataType();
            t.setName("Codes");
            t.setModel(m);
            // A maximum of -1 lets the root hold any number of code elements.
            t.addElementDecl(new Element("code", 0, -1, GenericStringDataType.getInstance(), m));
            return t;
        }
    }

    @Test
    public void enumerationIsLoadedFromSource() throws Exception {
        File file = File.createTempFile("codes", ".xml");
        // The file is removed when the JVM exits, so repeated runs leave no files behind.
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("<codes><code>EUR</code><code>GBP</code></codes>".getBytes("UTF-8"));
        out.close();
        // The root element is named by class, and the XPath "code" selects each code element as an
        // enumeration value.
        URISourcedEnumeration e = new URISourcedEnumeration(Codes.class.getName(), new XMLSource(),
                new XPathStatement("code", true, false), true, getClass().getClassLoader(), file.toURI());
        e.init();
        assertEquals(2, e.getCount());
        // Values keep document order, so index 1 is the second code element.
        assertEquals("GBP", e.getValue(1));
        // a URI that cannot be read fails the load, which is not tried again
        URISourcedEnumeration missing = new URISourcedEnumeration(Codes.class.getName(), new XMLSource(),
                new XPathStatement("code", true, false), true, getClass().getClassLoader(), new File(file.getPath() + ".gone").toURI());
        try {
            missing.init();
            fail();
        } catch (FactoryException expected) {
            assertTrue(missing.isErrored());
        }
        try {
            // A null source location is refused with a FactoryException.
            Factory.loadFromSource(null, new XMLSource());
            fail();
        } catch (FactoryException expected) {
        }
    }

    @Test
    public void enumerationIsLoadedFromDatabase() throws Exception {
        // Each test uses its own database name, because the in-memory database outlives its
        // connections and a second "create table" under the same name would fail.
        Configuration cfg = h2("factory1");
        // "Column1" selects the second column of each row, so the value for GBP, second when
        // ordered by code, is its name "Pound".
        DatabaseSourcedEnumeration e = new DatabaseSourcedEnumeration(null, cfg, new XPathStatement("Column1", true, false),
                true, getClass().getClassLoader(), null, "select code, name from currency order by code", null,
                "org.hibernate.dialect.H2Dialect");
        e.init();
        assertEquals(2, e.getCount());
        assertEquals("Pound", e.getValue(1));
        // the dialect given for the load is not left on the caller's configuration
        assertEquals(null, cfg.getProperty(Environment.DIALECT));
    }

    @Test
    public void databaseRowsAndErrors() throws Exception {
        Configuration cfg = h2("factory2");
        // No dialect is passed to loadFromDatabase below, so the configuration must carry it.
        cfg.setProperty(Environment.DIALECT, "org.hibernate.dialect.H2Dialect");
        // A query with one column gives a list of plain values, not of rows.
        List single = (List) Factory.loadFromDatabase(null, cfg, null, "select code from currency order by code", null, null, null);
        assertEquals(2, single.size());
        assertEquals("EUR", single.get(0));
        try {
            // SQL errors are wrapped in a FactoryException whose message starts with "Error
            // loading from database".
            Factory.loadFromDatabase(null, cfg, null, "select nothing from nowhere", null, null, null);
            fail();
        } catch (FactoryException expected) {
            assertTrue(expected.getMessage().startsWith("Error loading from database"));
        }
        try {
            Factory.loadFromDatabase(null, cfg, "code", null, null, null, null);
            fail("a primary key needs the root element's mapped class");
        } catch (FactoryException expected) {
        }
    }

    private static Configuration h2(String name) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after the connection is closed below;
        // without it the table would be gone before Hibernate connects.
        String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        Connection con = DriverManager.getConnection(url, "sa", "");
        Statement st = con.createStatement();
        st.execute("create table currency (code varchar(3), name varchar(20))");
        st.execute("insert into currency values ('GBP', 'Pound'), ('EUR', 'Euro')");
        con.close();
        Configuration cfg = new Configuration();
        cfg.setProperty(Environment.DRIVER, "org.h2.Driver");
        cfg.setProperty(Environment.URL, url);
        cfg.setProperty(Environment.USER, "sa");
        cfg.setProperty(Environment.PASS, "");
        return cfg;
    }
}
