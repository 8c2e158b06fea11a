package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import biz.c24.io.api.ValidationResultEnum;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.junit.Test;

public class DatabaseLookupValidationRuleTest {

    private static final String DIALECT = "org.hibernate.dialect.H2Dialect";

    @Test
    public void valuesAreLookedUpThroughEachKindOfSession() throws Exception {
        Properties props = h2("lookup1");
        // This connection stays open for the whole test and backs the DatabaseSession below.
        Connection con = DriverManager.getConnection(props.getProperty(Environment.URL), "sa", "");

        // a DatabaseSession placed on the root object under the data source's name
        Properties byDataSource = new Properties();
        byDataSource.setProperty("hibernate.connection.datasource", "codes");
        DatabaseSession dbs = DatabaseSession.create(con, DIALECT);
        // The value replaces the % in the query, here inside quotes.
        DatabaseLookupValidationRule rule = new DatabaseLookupValidationRule("select code from currency where code = '%'", byDataSource);
        ComplexDataObject ok = holder(rule, "GBP");
        // The key is the DatabaseSession class name, "->", and the data source name given in the
        // properties.
        ok.putClientProperty("biz.c24.io.api.data.DatabaseSession->codes", dbs);
        assertNull(validate(ok));
        ComplexDataObject missing = holder(rule, "XYZ");
        missing.putClientProperty("biz.c24.io.api.data.DatabaseSession->codes", dbs);
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, validate(missing));
        dbs.close();

        // a session given to the rule
        SessionFactory sf = new Configuration().setProperties(props).buildSessionFactory();
        Session session = sf.openSession();
        // Both % take the value, so "Euro" matches through the name column.
        rule = new DatabaseLookupValidationRule("select code from currency where code = % or name = %", null);
        rule.useSession(session);
        assertNull(validate(holder(rule, "Euro")));
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, validate(holder(rule, "Yen")));
        session.close();
        sf.close();

        // a session opened for each lookup from the connection properties
        rule = new DatabaseLookupValidationRule("select code from currency where code = '%'", props);
        assertNull(validate(holder(rule, "EUR")));
        // The comparison is case-sensitive, so "eur" finds no row.
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, validate(holder(rule, "eur")));
        con.close();
    }

    @Test
    public void lookupErrorsFailValidation() throws Exception {
        Properties props = h2("lookup2");
        // more than one row is a match, not an error
        DatabaseLookupValidationRule rule = new DatabaseLookupValidationRule("select code from currency where code <> %", props);
        assertNull(validate(holder(rule, "GBP")));
        // a bad query
        rule = new DatabaseLookupValidationRule("select code from nowhere where code = %", props);
        // A query that cannot run gives FAILED, not an enumeration mismatch.
        assertEquals(ValidationResultEnum.FAILED, validate(holder(rule, "GBP")));
        // no session on the root object for the named data source: left to SimpleValidator, which passes
        Properties byDataSource = new Properties();
        byDataSource.setProperty("hibernate.connection.datasource", "codes");
        assertNull(validate(holder(new DatabaseLookupValidationRule("select code from currency where code = %", byDataSource), "XYZ")));
        try {
            // A query must contain at least one %, or the constructor throws.
            new DatabaseLookupValidationRule("select code from currency where code = 'GBP'", props);
            fail("a query without '%' was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Creates a root object with one string element "value", whose type holds the validator. */
    static ComplexDataObject holder(Validator validator, String value) {
        DataModel m = new DataModel();
        GenericStringDataType s = new GenericStringDataType();
        s.addValidator(validator);
        ComplexDataType t = new ComplexDataType();
        t.setName("Holder");
        t.setModel(m);
        t.addElementDecl(new Element("value", 1, 1, s, m));
        ComplexDataObject o = (ComplexDataObject) new Element("holder", 1, 1, t, m).createObject();
        o.addElement("value", value);
        return o;
    }

    /** @return null if the object is valid, else the result of the first failure */
    static ValidationResultEnum validate(ComplexDataObject o) {
        try {
            new ValidationManager().validateByException(o);
            return null;
        } catch (ValidationException e) {
            return e.getValidationResult();
        }
    }

    /** Creates an in-memory database with a currency table, and the Hibernate properties to reach it. */
    static Properties h2(String name) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after the setup connection closes, so
        // sessions opened later still find the table.
        String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        Connection con = DriverManager.getConnection(url, "sa", "");
        Statement st = con.createStatement();
        st.execute("create table currency (code varchar(3), name varchar(20))");
        st.execute("insert into currency values ('GBP', 'Pound'), ('EUR', 'Euro'), ('USD', 'Dollar')");
        con.close();
        Properties props = new Properties();
        props.setProperty(Environment.DRIVER, "org.h2.Driver");
        props.setProperty(Environment.URL, url);
        props.setProperty(Environment.USER, "sa");
        props.setProperty(Environment.PASS, "");
        // The dialect is included so the properties alone are enough to build a session factory.
        props.setProperty(Environment.DIALECT, DIALECT);
        return props;
    }
}
