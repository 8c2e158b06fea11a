package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.presentation.Source;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.metadata.ClassMetadata;

/**
 * Static methods that load data objects from a {@link Source} or from a database through Hibernate.
 */
public class Factory {

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private Factory() {
  }

  /**
   * Reads an object of the given root element from a source whose input has already been set.
   *
   * @param root the element describing the object to read
   * @param source the source to read from
   * @return the object read
   * @throws IOException if the source cannot read the object
   * @throws FactoryException if there is no root element
   */
  public static ComplexDataObject loadFromSource(Element root, Source source) throws IOException, FactoryException {
    if (root == null) {
      throw new FactoryException("No root element to load from the source");
    }
    if (source == null) {
      // A missing source is a caller error, not a load failure, so it is unchecked rather than a
      // FactoryException.
      throw new NullPointerException("A source must be supplied");
    }
    return source.readObject(root);
  }

  /**
   * Loads data from the database that a Hibernate configuration describes. The first of these that
   * is given is used:
   * <ul>
   * <li>sqlQuery, run as native SQL;</li>
   * <li>hqlQuery, run as HQL;</li>
   * <li>primaryKey, the name of a mapped property (column) of the root element's class, whose
   * value is selected from every row of its table.</li>
   * </ul>
   * A query that gives just one row holding a data object gives that object. Any other result is
   * given as a list of rows: single values for one column, <code>Object[]</code> for more.
   *
   * @param root the root element, whose class is mapped; only needed for primaryKey
   * @param configuration the Hibernate configuration naming the database
   * @param primaryKey the property to select, or null
   * @param sqlQuery the SQL query, or null
   * @param hqlQuery the HQL query, or null
   * @param hibernateDialect the dialect to use, or null to let Hibernate choose it from the database
   * @param loader the class loader of the mapped classes, or null for the current one
   * @return a List of rows, or a ComplexDataObject
   * @throws FactoryException if the query cannot be run
   */
  public static Object loadFromDatabase(Element root, Configuration configuration, String primaryKey, String sqlQuery,
      String hqlQuery, String hibernateDialect, ClassLoader loader) throws FactoryException {
    Thread thread = Thread.currentThread();
    // Saved before any change, so the finally block restores it whether or not a loader was given.
    ClassLoader previousLoader = thread.getContextClassLoader();
    // Hibernate loads mapped classes through the context class loader
    if (loader != null) {
      thread.setContextClassLoader(loader);
    }
    Session session = null;
    try {
      // Each call builds its own session factory and closes it again below, so every load pays the
      // full Hibernate build.
      session = openSession(configuration, hibernateDialect);
      List rows;
      // SQL wins over HQL, and HQL over the primary key; later arguments are ignored once an
      // earlier one is non-empty.
      if (!Utils.empty(sqlQuery)) {
        rows = session.createSQLQuery(sqlQuery).list();
      }
      else if (!Utils.empty(hqlQuery)) {
        rows = session.createQuery(hqlQuery).list();
      }
      else if (!Utils.empty(primaryKey)) {
        rows = session.createQuery(primaryKeyQuery(root, primaryKey, session.getSessionFactory())).list();
      }
      else {
        // Not a HibernateException, so it leaves unwrapped; the finally block still runs.
        throw new FactoryException("Either a primary key, SQL query or HQL query must be specified");
      }
      // Only a single row holding a data object is unwrapped; zero rows give an empty list, never
      // null.
      if (rows.size() == 1 && rows.get(0) instanceof ComplexDataObject) {
        return rows.get(0);
      }
      return rows;
    }
    catch (HibernateException e) {
      throw new FactoryException("Error loading from database", e);
    }
    finally {
      // Nested so that the class loader is restored even when closing the session throws.
      try {
        closeSession(session);
      }
      finally {
        thread.setContextClassLoader(previousLoader);
      }
    }
  }

  /**
   * Opens a session on a new session factory built from the configuration. Close it with
   * {@link #closeSession(Session)}, which closes the factory too.
   *
   * @param configuration the Hibernate configuration
   * @param hibernateDialect the dialect to build with, or null for the configuration's own; the
   *        configuration is left as it was
   * @return the open session
   */
  public static Session openSession(Configuration configuration, String hibernateDialect) {
    if (configuration == null) {
      throw new NullPointerException("Hibernate configuration is null");
    }
    if (Utils.empty(hibernateDialect)) {
      return configuration.buildSessionFactory().openSession();
    }
    // Kept so the caller's configuration is restored after the build, whether or not the build
    // succeeds.
    String previous = configuration.getProperty(Environment.DIALECT);
    configuration.setProperty(Environment.DIALECT, hibernateDialect);
    try {
      return configuration.buildSessionFactory().openSession();
    }
    finally {
      if (previous == null) {
        // A Properties object cannot hold a null value, so an absent dialect is removed rather
        // than set back.
        configuration.getProperties().remove(Environment.DIALECT);
      }
      else {
        configuration.setProperty(Environment.DIALECT, previous);
      }
    }
  }

  /**
   * Closes a session opened by {@link #openSession(Configuration, String)} and its session factory.
   *
   * @param session the session, or null
   */
  public static void closeSession(Session session) {
    if (session == null) {
      return;
    }
    // Taken before close, so the factory can still be reached afterwards.
    SessionFactory sessionFactory = session.getSessionFactory();
    try {
      session.close();
    }
    finally {
      // Runs even when closing the session throws, so the factory is never left open.
      if (sessionFactory != null) {
        sessionFactory.close();
      }
    }
  }

  /**
   * Builds the HQL selecting one property of the root element's mapped class. The names are taken
   * from the mapping, never from the caller's text alone, so the query cannot be altered.
   */
  private static String primaryKeyQuery(Element root, String primaryKey, SessionFactory sessionFactory) throws FactoryException {
    if (root == null) {
      throw new FactoryException("A root element is needed to select the primary key '" + primaryKey + "'");
    }
    // The root's valid object class must itself be the mapped entity class.
    Class clazz = root.getType().getValidObjectClass();
    ClassMetadata metadata = sessionFactory.getClassMetadata(clazz);
    if (metadata == null) {
      throw new FactoryException("Class " + clazz.getName() + " is not mapped by the Hibernate configuration");
    }
    // Only the identifier or a mapped property name passes, so caller text reaches the HQL only
    // after this check.
    if (!primaryKey.equals(metadata.getIdentifierPropertyName())
        && !Arrays.asList(metadata.getPropertyNames()).contains(primaryKey)) {
      throw new FactoryException("Entity " + metadata.getEntityName() + " has no property '" + primaryKey + "'");
    }
    // E.g. property "id" of entity Order gives "select e.id from Order e".
    return "select e." + primaryKey + " from " + metadata.getEntityName() + " e";
  }
}
