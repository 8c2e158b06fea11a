package biz.c24.io.api;

import org.hibernate.cfg.DefaultNamingStrategy;

/**
 * Naming strategy that quotes table and column names with backticks, unless it is used for SQL queries.
 */
public class C24NamingStrategy extends DefaultNamingStrategy {
  private boolean isSQLQuery;

  public C24NamingStrategy(boolean isSQLQuery) {
    this.isSQLQuery = isSQLQuery;
  }

  @Override
  public String tableName(String tableName) {
    return addBackTicks(tableName);
  }

  @Override
  public String columnName(String columnName) {
    return addBackTicks(columnName);
  }

  /**
   * For SQL queries names stay bare. Otherwise backticks are added, so orders becomes `orders`.
   */
  private String addBackTicks(String name) {
    if (isSQLQuery) {
      return name;
    }
    else {
      return "`" + name + "`";
    }
  }
}
