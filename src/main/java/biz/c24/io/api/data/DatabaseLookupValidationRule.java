package biz.c24.io.api.data;

import biz.c24.io.api.Factory;
import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.util.Properties;

import org.apache.log4j.Level;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

/**
 * Validates a value by running an SQL query against the database; the value is valid
 * if the query returns a result.
 */
public class DatabaseLookupValidationRule extends DefaultValidationRule {

    private Properties properties;
    private String sqlQuery;
    private Session externalSession;

	/**
	 * Constructs a validator which checks values against the database
	 * using the given query, in which '%' stands for the value.
	 */
	public DatabaseLookupValidationRule(String sqlSelectQuery, Properties props) {

	    // At least one '%' is required. Each '%' becomes a bound parameter. Null properties become
	    // empty ones so Configuration always receives an object.
	    if (Utils.empty(sqlSelectQuery) || sqlSelectQuery.indexOf('%')==-1) {
	        throw new IllegalArgumentException("SQL Query must contain a '%' symbol as a placeholder for the value to be validated");
	    }
	    if (props==null) {
	        props = new Properties();
	    }
	    this.sqlQuery = sqlSelectQuery;
	    this.properties = props;
	}

	/**
	 * Instruct the DatabaseLookupValidationRule to use an existing Hibernate Session
	 * rather than a new one created from the Properties object provided on construction.
	 */
	public void useSession(Session s) {
	    this.externalSession=s; 
	}
	
	/**
     * Validator function invoked by the parser/generator after a field
     * has been processed.
     */
    @Override
    public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager) throws ValidationException {
        if (manager.getLog().isEnabledFor(Level.DEBUG)) manager.getLog().debug(getName() + ": Evaluating database lookup");

        // if the predicate code is not null then it is necessary to check whether this type should be enforced or not
        if (!manager.checkPredicates(this, getContextForPredicateChecking(object, context))) return true;

        Session temporarySession = null;
        Query query = null;
        
        // Obtain the data object hosting the field
        ComplexDataObject cdo = (object instanceof ComplexDataObject) ? (ComplexDataObject) object : context;
        if (cdo==null) {
            if (manager.getLog().isEnabledFor(Level.WARN)) manager.getLog().warn(new LogEntry(getName()+": No context found - deferring validation to biz.c24.io.api.data.SimpleValidator", context));
            return SimpleValidator.getInstance().validate(object, component, context, manager);
        }
        
        try {

            // turn each % in the sql query into a parameter bound to the value
            String formattedValue = Utils.formatObjectContent(component, object);
            String sqlQueryTemp = toParameterisedQuery(sqlQuery);
            
            // locate an externally-managed Hibernate Session
            if (properties!=null && properties.getProperty("hibernate.connection.datasource")!=null) {
                // Use the client property storing a DatabaseSession (wrapper for a Hibernate Session) if available
                String key = "biz.c24.io.api.data.DatabaseSession->"+properties.getProperty("hibernate.connection.datasource");
                Object o = cdo.getRoot().getClientProperty(key);
                if (o==null) {
                    if (manager.getLog().isEnabledFor(Level.WARN)) manager.getLog().warn(new LogEntry(getName()+": Client property '"+key+"' not found - deferring validation to biz.c24.io.api.data.SimpleValidator", context));
                    return SimpleValidator.getInstance().validate(object, component, context, manager);
                }
                if (!(o instanceof DatabaseSession)) {
                    if (manager.getLog().isEnabledFor(Level.WARN)) manager.getLog().warn(new LogEntry(getName()+": Client property '"+key+"' found on root, but value is not a biz.c24.io.api.data.DatabaseSession - deferring validation to biz.c24.io.api.data.SimpleValidator", context));
                    return SimpleValidator.getInstance().validate(object, component, context, manager);
                }
                if (manager.getLog().isEnabledFor(Level.DEBUG)) manager.getLog().debug(new LogEntry(getName()+": Client property '"+key+"' found on root, using DatabaseSession", context));
                query = ((DatabaseSession)o).getSession().createSQLQuery(sqlQueryTemp);
            } else if (externalSession==null) {
                // Create a new temporary Hibernate Session to do a one-off check
                if (manager.getLog().isEnabledFor(Level.DEBUG)) manager.getLog().debug(new LogEntry(getName()+": No external session specified, creating new session", context));
                // A new SessionFactory is built on every call in this branch. Both it and the
                // session are closed in finally.
                temporarySession = Factory.openSession(new Configuration().setProperties(properties), null);
                query = temporarySession.createSQLQuery(sqlQueryTemp);
            } else {
                // Use an external Hibernate Session provided for the purpose
                if (manager.getLog().isEnabledFor(Level.DEBUG)) manager.getLog().debug(new LogEntry(getName()+": Using external session", context));
                query = externalSession.createSQLQuery(sqlQueryTemp);
            }

            // Binds the same value once per '%' in the original query, at 0-based positions. For
            // "select 1 from t where a='%' or b=%", the rewritten query is "... a=? or b=?" with
            // two bindings.
            int parameterCount = 0;
            for (int i = 0; i < sqlQuery.length(); i++) {
                if (sqlQuery.charAt(i) == '%') {
                    query.setString(parameterCount++, formattedValue);
                }
            }

            // No row means a mismatch. One or more rows mean the value is valid; only the first
            // row is fetched.
            if(query.setMaxResults(1).list().isEmpty()) {
                manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, new EventMessage().with(getName()).with(": The data '").with(Utils.escape(formattedValue)).with("' does not match the enumeration")));
                return false;
            } else {
                return true;
            }
            
        } catch (ValidationException e) {
            // The rule's own mismatch, thrown when validating by exception, keeps its result.
            throw e;
        } catch (Exception e) {
            // Any failure, including connection or SQL errors, is reported as a FAILED event and
            // counts as invalid.
            manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED, e));
            return false;
        } finally {
            // Only the temporary session and factory are closed. External and DatabaseSession
            // sessions stay with their owner.
            Factory.closeSession(temporarySession);
        }

    }
	
	/**
	 * Converts each '%' (quoted or not) in the query into a '?' positional parameter.
	 */
	private static String toParameterisedQuery(String sql) {
	    // A quoted '%' is replaced along with its quotes, so the bound value is not placed inside
	    // a string literal. The i + 2 check keeps the look-ahead in range.
	    StringBuilder sb = new StringBuilder(sql.length());
	    for (int i = 0; i < sql.length(); i++) {
	        char c = sql.charAt(i);
	        if (c == '\'' && i + 2 < sql.length() && sql.charAt(i + 1) == '%' && sql.charAt(i + 2) == '\'') {
	            sb.append('?');
	            i += 2;
	        } else if (c == '%') {
	            sb.append('?');
	        } else {
	            sb.append(c);
	        }
	    }
	    return sb.toString();
	}

	/**
	 * Retrieve the SQL Query that is tested against the value
	 */
	public String getSqlQuery() {
		return sqlQuery;
	}
	/**
	 * Set the SQL Query to be used for lookup - this is the string value that will be tested against the data
	 */
	public void setSqlQuery(String theQuery) {
		this.sqlQuery = theQuery;
	}
	
    /**
     * Retrieve the Hibernate Properties used to connect to the database
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Set the Hibernate Properties used to connect to the database
     */
    public void setProperties(Properties props) {
        if (props==null) props = new Properties();
        this.properties = props;
    }

	/**
	 * Provides a representation of this component in a human readable form.
	 */
	@Override
	public String toString() {
		return sqlQuery;
	}

}
