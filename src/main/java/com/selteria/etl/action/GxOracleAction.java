/*
 * Runs Oracle SQL as a monitored action and counts trigger-seen rows through a database package
 * named pg_rta. Every package call is prefixed with getLogPrefix(), which is the database logger's
 * table prefix or an empty string. setConnectionInfo passes the action id to the package.
 * Monitoring clears the package's counters, installs one trigger per table from
 * oracle_rowcount_trigger.sql, and drops each trigger. It also asks f_get_rowcount for the insert,
 * update and delete counts of each table and adds each result as a step. The start and exec
 * overloads follow the same run and waitFor pattern as the other actions.
 */
package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.util.GxDb;
import com.selteria.etl.util.GxDbLogger;
import com.selteria.etl.util.GxEncapsulatedException;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.IxLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import org.w3c.dom.Element;

public class GxOracleAction
  extends GxMonitoredSqlAction
{

  public GxOracleAction(String sqlText, String connectionKey)
    throws Throwable
  {
    super(sqlText, connectionKey);
  }

  
  public GxOracleAction(File sqlFile, String connectionKey)
    throws Throwable
  {
    super(sqlFile, connectionKey);
  }

  
  public GxOracleAction(String a_SqlText, Connection a_Connection)
    throws Throwable
  {
    super(a_SqlText, a_Connection);
  }

  public GxOracleAction(File sqlFile, Connection connection)
    throws Throwable
  {
    super(sqlFile, connection);
  }

  public GxOracleAction(Element xmlStep)
    throws Throwable
  {
    super(xmlStep);
  }


  public static IxAction start(String sqlText, String connectionKey)
    throws Throwable
  {
    IxAction action = new GxOracleAction(sqlText, connectionKey);
    action.run();
    return action;
  }


  public static IxAction start(File sqlFile, String connectionKey)
    throws Throwable
  {
    IxAction action = new GxOracleAction(sqlFile, connectionKey);
    action.run();
    return action;
  }


  public static IxAction start(String a_SqlText, Connection a_Connection)
    throws Throwable
  {
    IxAction action = new GxOracleAction(a_SqlText, a_Connection);
    action.run();
    return action;
  }


  public static IxAction start(File sqlFile, Connection connection)
    throws Throwable
  {
    IxAction action = new GxOracleAction(sqlFile, connection);
    action.run();
    return action;
  }


  public static IxAction exec(String sqlText, String connectionKey)
    throws Throwable
  {
    IxAction action = start(sqlText, connectionKey);
    action.waitFor();
    return action;
  }


  public static IxAction exec(File sqlFile, String connectionKey)
    throws Throwable
  {
    IxAction action = start(sqlFile, connectionKey);
    action.waitFor();
    return action;
  }

  public static IxAction exec(String a_SqlText, Connection a_Connection)
    throws Throwable
  {
    IxAction action = start(a_SqlText, a_Connection);
    action.waitFor();
    return action;
  }


  public static IxAction exec(File sqlFile, Connection connection)
    throws Throwable
  {
    IxAction action = start(sqlFile, connection);
    action.waitFor();
    return action;
  }


  protected void setConnectionInfo()
    throws Throwable
  {
    // SQL errors whose root code is 6576 or 6550 are swallowed so the action keeps going. Any
    // other SQL error is rethrown wrapped in GxEncapsulatedException, and then the base class is
    // never reached.
    try {
      //Tell backend procedures action ID.
      String sql = GxUtils.format("begin %spg_rta.p_set_current_action_id(%s); end;",
                                         getLogPrefix(), getId() + "");
      GxDb.execute(m_Connection, sql);
    }
    catch (Throwable e) {
      Throwable rootException = GxUtils.getRootException(e);
      if (rootException instanceof SQLException) {
        int errorCode = ((SQLException)rootException).getErrorCode();
        //6576 and 6550 are tolerated, any other SQL error is rethrown
        if (errorCode != 6576 && errorCode != 6550) {
          throw new GxEncapsulatedException(rootException);
        }
      }
    }
    // Reached after a successful call or a tolerated error.
    super.setConnectionInfo();
  }

  public String getActionType()
  {
    return "SQL_ORACLE";
  }

  /**
   * If the logger is a GxDbLogger with table prefix X, calls go to Xpg_rta; with any other logger
   * they go to plain pg_rta.
   */
  protected static String getLogPrefix()
  {
    IxLogger logger = GxEtlRunner.getEtl().getLogger();
    return (logger instanceof GxDbLogger)
                    ? ((GxDbLogger)logger).getTablePrefix()
                    : "";
  }
  

  protected void prepareForTableMonitoring()
    throws Throwable
  {
    // The counters are cleared before any trigger is installed, so counts reflect only this
    // action.
    String sql = GxUtils.format("begin %spg_rta.p_clear_rowcount; end;", getLogPrefix());
    GxDb.execute(m_Connection, sql);
    Iterator it = getTablesToMonitor().iterator();
    while (it.hasNext()) {
      String tableName = (String)it.next();
      prepareTableForMonitor(tableName);
    }
  }


  /**
   * Installs a single trigger per table covering all operations, named like orders_tgrc for table
   * orders. The template gets the trigger name, table, log prefix and table in that order.
   */
  protected void prepareTableForMonitor(String a_TableName)
    throws Throwable
  {
    //!!!hardcoded
    String s = GxUtils.getInputStreamAsString(
                 GxUtils.getFileOrResource("oracle_rowcount_trigger.sql"));
    String triggerName =  a_TableName + "_tgrc";
    String sql = GxUtils.format(s,
                                        triggerName,
                                        a_TableName,
                                        getLogPrefix(),
                                        a_TableName);
    GxDb.execute(m_Connection, sql);
  }


  protected void terminateTableMonitoring()
    throws Throwable
  {
    Iterator it = getTablesToMonitor().iterator();
    while (it.hasNext()) {
      String tableName = (String)it.next();
      terminateTableMonitoring(tableName);
    }
  }


  /**
   * Drops the trigger by the same name that prepareTableForMonitor built; a failure propagates.
   */
  protected void terminateTableMonitoring(String a_TableName)
    throws Throwable
  {
    //!!!hardcoded
    String sql = GxUtils.format("drop trigger %s_tgrc", a_TableName);
    GxDb.execute(m_Connection, sql);
  }


  protected void extractTableMonitoringResults()
    throws Throwable
  {
    Iterator it = getTablesToMonitor().iterator();
    while (it.hasNext()) {
      String tableName = (String)it.next();
      // Makes three queries per table. The uppercase operation string is both the key passed to
      // f_get_rowcount and the step's name.
      extractTableMonitoringResults(tableName, "INSERT");
      extractTableMonitoringResults(tableName, "UPDATE");
      extractTableMonitoringResults(tableName, "DELETE");
    }
  }


  protected void extractTableMonitoringResults(String a_TableName,
                                               String a_Operation)
    throws Throwable
  {
    //!!!hardcoded
    String sql = GxUtils.format("select %spg_rta.f_get_rowcount('%s', '%s') from dual",
                                getLogPrefix(),
                                a_TableName,
                                a_Operation);
    // The count becomes a step with 0 failed rows.
    int rowCount = GxDb.getInt(m_Connection, sql);
    GxCommonActionStep step = new GxCommonActionStep(this,
                                                     a_Operation,
                                                     a_TableName,
                                                     rowCount,
                                                     0);
    m_Steps.add(step);
  }
}
