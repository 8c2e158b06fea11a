package biz.c24.io.api.data;

import java.sql.Connection;

import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cfg.Configuration;

/** Container for a Hibernate Session, to be provided as a client property in the root ComplexDataObject in order to allow lookups against the database */
@SuppressWarnings("deprecation")
public class DatabaseSession {

    private StatelessSession hibernateSession;

    /**
     * Each instance builds its own SessionFactory with only the dialect set. The stateless session
     * runs on the caller's connection.
     */
    private DatabaseSession(Connection con,String hibernateDialect) {
        Configuration config = new Configuration();
        config.setProperty(org.hibernate.cfg.Environment.DIALECT, hibernateDialect);
        SessionFactory sf = config.buildSessionFactory();
        this.hibernateSession = sf.openStatelessSession(con);
    }

    StatelessSession getSession() {
        return hibernateSession;
    }

    /** Closes the Hibernate Session */
    public void close() {
        // Closes only the session. The JDBC connection stays open for the caller to close.
        hibernateSession.close();
    }
    
    /**
     * Create a DatabaseSession to wrap an open JDBC Connection.
     * This can be used as a client property for the root object in a parse, providing a 
     * Hibernate Session for use with DatabaseLookupValidationRules.
     * 
     * It is up to the user to close the connections when finished, including the DatabaseSession.
     * 
     * @param con the JDBC Connection
     * @param hibernateDialect a String describing the Dialect to use, such as "org.hibernate.dialect.OracleDialect" 
     * @return a new DatabaseSession
     */
    public static DatabaseSession create(Connection con,String hibernateDialect) {
        return new DatabaseSession(con,hibernateDialect);
    }
}
