/*
 * Maps a database product name to a JDBC driver class name and to a query that checks whether a
 * connection is alive. Built-in tables serve until configure runs. configure then reads the
 * JDBCDriver children of the given entity into fresh tables and publishes itself as the static
 * instance. From then on, the two static getters return the configured tables instead of the
 * defaults.
 */
package com.fenlefen.store.system;

import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.Properties;

public class JDBCDrivers implements LoadableModule
  {

  /**
   * Fallback tables keyed by the same lower-case product names. The static block fills both with
   * the same four keys, so any lookup that finds a default driver also finds its validation query.
   */
  static Properties defaultDrivers = new Properties();
  static Properties defaultConnValidationQueries = new Properties();
  static
    {
    defaultDrivers.put("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
    defaultConnValidationQueries.put("sqlserver", "SELECT 1");
    defaultDrivers.put("oracle", "oracle.jdbc.driver.OracleDriver");
    defaultConnValidationQueries.put("oracle", "SELECT 1 FROM DUAL");
    defaultDrivers.put("mysql", "org.gjt.mm.mysql.Driver");
    defaultConnValidationQueries.put("mysql", "SELECT 1");
    defaultDrivers.put("db2", "com.ibm.db2.jcc.DB2Driver");
    defaultConnValidationQueries.put("db2", "SELECT 1 FROM sysibm.sysdummy1");
    }

  private Properties jdbcDrivers;
  private Properties connValidationQueries;

  private static JDBCDrivers instance;

  

  /**
   * Builds both tables in full before assigning the fields and the instance, so half-filled tables
   * are never swapped in. A product name that appears in two children keeps the values of the
   * later one in iteration order.
   */
  public void configure(SolutionPack pack, Entity e) throws EntityStoreException
    {
    EntityStore es = pack.getStore();
    Collection<ESPK> childPks = es.listChildren(e.getPK(), es.getTypeForName("JDBCDriver"));
    
    Properties newDrivers = new Properties();
    Properties newQueries = new Properties();

    for (ESPK pk : childPks)
      {
      Entity dbDriverEntity = es.getEntity(pk);
      String productName = dbDriverEntity.getStringValue("productName");
      String jdbcDriver = dbDriverEntity.getStringValue("driverClass");
      newDrivers.setProperty(productName,jdbcDriver);
      String connValidationQuery = dbDriverEntity.getStringValue("connValidationQuery");
      newQueries.setProperty(productName,connValidationQuery);
      }

    jdbcDrivers = newDrivers;
    connValidationQueries = newQueries;
    instance = this;
    }

  public void load(LoadableModule parent, String type)
    {
    }

  public void unload()
    {
    Trace.debug("unloading JDBC drivers");
    }

  /**
   * Once any instance has been configured, the defaults are no longer consulted, even for product
   * names that the configured tables lack.
   */
  public static Properties getJdbcDrivers()
    {
    if (instance != null)
      {
      return instance.jdbcDrivers;
      }
    else
      {
      return defaultDrivers;
      }
    }

  public static Properties getConnValidationQueries()
    {
    if (instance != null)
      {
      return instance.connValidationQueries;
      }
    else
      {
      return defaultConnValidationQueries;
      }
    }
  }
