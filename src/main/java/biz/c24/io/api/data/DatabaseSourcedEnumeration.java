package biz.c24.io.api.data;

import biz.c24.io.api.EnumerationUtils;
import biz.c24.io.api.Factory;
import biz.c24.io.api.FactoryException;
import biz.c24.io.api.Utils;

import java.util.Iterator;
import java.util.List;

import org.hibernate.cfg.Configuration;

/** A SourcedEnumeration instance that loads an enumeration directly from an RDBM table using Hibernate.
  * 
  */
public class DatabaseSourcedEnumeration extends SourcedEnumeration
    {
    // Initialised in constructor and never changed
    private Configuration configuration;
    private String primaryKey;
    private String sqlQuery;
    private String hqlQuery;
    private String hibernateDialect;

    /** Default constructor
      * <p>
      * At least one of primaryKey, sqlQuery or hqlQuery must be set to a non-empty value.
      *
      * @param rootClassName The root node class name of the
      *          document from which to source the enumeration.
      * @param configuration The Hibernate Configuration object identifying the RDBMS; may not be <code>null</code>
      * @param xpath identifying the Node within the document from which the
      *            enumeration should be sourced. For example, "A/B/C".
      * @param trim Specify whether whitespace should be trimmed from the content of each enumeration item
      * @param classLoader The class loader to use to load the complex data type from
      *                    which the Enumeration should be sourced
      * @param primaryKey identifies a single database column within the table specified by xpath and forms the name of each
      *                   enumeration entry.  Can be <code>null</code> if either a SQL query or HQL query is declared instead.
      * @param sqlQuery identifies a single column SQL query, in the format suitable for Hibernate, that returns the value
      *                 of each enumeration entry.  Can be <code>null</code> if either a primary key or HQL query is declared.
      * @param hqlQuery identifies a single column HQL query, in the format suitable for Hibernate, that returns the value
      *                 of each enumeration entry. Can be <code>null</code> if either a primary key or SQL query is declared.
      */
    public DatabaseSourcedEnumeration( String rootClassName, Configuration configuration, XPathStatement xpath, boolean trim, ClassLoader classLoader, String primaryKey, String sqlQuery, String hqlQuery)
        {
        // Passing a null dialect leaves the dialect choice to Factory.loadFromDatabase.
        this( rootClassName, configuration, xpath, trim, classLoader, primaryKey, sqlQuery, hqlQuery, null );
        }

    /** Constructor
      * <p>
      * At least one of primaryKey, sqlQuery or hqlQuery must be set to a non-empty value.
      *
      * @param rootClassName The root node class name of the
      *          document from which to source the enumeration.
      * @param configuration The Hibernate Configuration object identifying the RDBMS; may not be <code>null</code>
      * @param xpath identifying the Node within the document from which the
      *            enumeration should be sourced. For example, "A/B/C".
      * @param trim Specify whether whitespace should be trimmed from the content of each enumeration item
      * @param classLoader The class loader to use to load the complex data type from
      *                    which the Enumeration should be sourced
      * @param primaryKey identifies a single database column within the table specified by xpath and forms the name of each
      *                   enumeration entry.  Can be <code>null</code> if either a SQL query or HQL query is declared instead.
      * @param sqlQuery identifies a single column SQL query, in the format suitable for Hibernate, that returns the value
      *                 of each enumeration entry.  Can be <code>null</code> if either a primary key or HQL query is declared.
      * @param hqlQuery identifies a single column HQL query, in the format suitable for Hibernate, that returns the value
      *                 of each enumeration entry. Can be <code>null</code> if either a primary key or SQL query is declared.
      * @param hibernateDialect the Hibernate dialect specified to use against the RDBMS; may be <code>null</code>
      */
    public DatabaseSourcedEnumeration( String rootClassName, Configuration configuration, XPathStatement xpath, boolean trim, ClassLoader classLoader, String primaryKey, String sqlQuery, String hqlQuery, String hibernateDialect)
        {
        // Java runs the superclass constructor first, so these checks come after it. A null
        // configuration is still rejected before any field is set.
        super( rootClassName, null, xpath, trim, classLoader );
        if ( configuration == null) throw new NullPointerException( "Hibernate configuration is null");
        // Utils.empty decides emptiness. All three values are stored and handed to
        // Factory.loadFromDatabase, even when more than one is set.
        if ( Utils.empty( primaryKey ) && Utils.empty( sqlQuery ) && Utils.empty( hqlQuery )) throw new IllegalArgumentException( "Either a primary key, SQL query or HQL query must be specified");

        this.configuration = configuration;
        this.primaryKey = primaryKey;
        this.sqlQuery = sqlQuery;
        this.hqlQuery = hqlQuery;
        this.hibernateDialect = hibernateDialect;
        }

    /**
     * Turns the database result into an Enumeration. A List result is first wrapped in a synthetic
     * "Row" object with one repeating "ColumnN" element per column. Any other result must already
     * be a ComplexDataObject, or the cast below throws ClassCastException.
     */
    @Override
    Enumeration createEnumeration() throws FactoryException
        {
        // A List result holds either single values or Object[] rows of (one or more) columns
        Object obj = Factory.loadFromDatabase( Utils.deriveElement( getRootClassName(), getClassLoader()), configuration, primaryKey, sqlQuery, hqlQuery, hibernateDialect, getClassLoader() );
        if ( obj instanceof List)
            {
            // Leave if no data retrieved
            List retrievedObjects = (List) obj;
            // An empty result gives null rather than an empty enumeration, so callers must handle
            // null.
            if (retrievedObjects.isEmpty()) return null;

            int noOfColumns = 1;
            // Only the first row is checked. A list of plain values counts as one column.
            if (retrievedObjects.get( 0) instanceof Object[])
                {
               // We take the number of columns from the first row, assuming one or more rows and the same for every one
               noOfColumns = ((Object[]) retrievedObjects.get( 0)).length;
               }
            // And now build a context C24 object
            ComplexDataType type = new ComplexDataType();
            DataModel model = new DataModel();
            Element dummyElement = new Element( "Row", 1, 1, type, model );
            ComplexDataObject dummyObject = (ComplexDataObject) dummyElement.createObject();

            // One element for each column in the row
            for ( int i= 0; i<noOfColumns; i++)
                {
                // Element names are zero-based. For 3 columns and 4 rows this gives Column0,
                // Column1 and Column2, each holding 4 values in row order.
                String objectName = "Column"+ i;
                // Every element potentially contains multiple values, one for each retrieved row
                dummyObject.addElementDecl( new Element( objectName, 0, -1, GenericStringDataType.getInstance(), model ));
                // Each column makes its own full pass over the rows, so the work is columns times
                // rows.
                Iterator it = retrievedObjects.iterator();
                while ( it.hasNext())
                    {
                    // The first row decides how every row is read. All rows must be the same kind:
                    // either all Object[] or all single values.
                    Object value = retrievedObjects.get( 0) instanceof Object[] ? ((Object[]) it.next())[i] : it.next();
                    // A database NULL is no value, so it adds no entry.
                    if ( value != null)
                        dummyObject.addElement( objectName, value.toString());
                    }
                }
            // Replacing obj lets list results and object results share the enumeration step below.
            obj = dummyObject;
            }
        try
            {
            // Now build the enumeration from the complex data object
            return EnumerationUtils.createEnumeration( (ComplexDataObject) obj, getXPath(), null, null, isTrim() );
            }
        catch( IOXPathException ioe)
            {
            // Path errors are wrapped so callers only have to handle FactoryException.
            throw new FactoryException( "Error loading enumeration from database", ioe);
            }
        }

    /** Retrieves the Hibernate Configuration that identifies the local RDBMS
      * @return a Hibernate Configuration
      */
    public Configuration getConfiguration()
        {
        return configuration;
        }

    /** Retrieves the primary key used as the basis for the enumeration
      * @return primary key or <code>null</code> if undefined
      */
    public String getPrimaryKey()
        {
        return primaryKey;
        }

    /** Retrieves the SQL query used as the basis for the enumeration
      * @return SQL query or <code>null</code> if undefined
      */
    public String getSQLQuery()
        {
        return sqlQuery;
        }

    /** Retrieves the HQL query used as the basis for the enumeration
      * @return HQL query or <code>null</code> if undefined
      */
    public String getHQLQuery()
        {
        return hqlQuery;
        }

    /**
     * {@inheritDoc}
     */
    public String getErrorCode()
        {  
        // Database enumerations have no error code
        return null;
        }   
	}
