/*
 * Runs SQL Server statements as a monitored SQL action and counts the rows that triggers see on
 * chosen tables. The static start overloads build an action and call run(), and the exec overloads
 * also call waitFor() before returning. setConnectionInfo stores the action id in the session temp
 * table #rta_current_action and then defers to the base class. For monitoring,
 * prepareForTableMonitoring creates or empties #row_count_stats and installs insert, update and
 * delete triggers on each table. extractTableMonitoringResults turns the stats rows into steps,
 * and terminateTableMonitoring drops the triggers again, so all three must work on the same
 * m_Connection session.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxDb;
import com.selteria.etl.util.GxUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;

import org.w3c.dom.Element;

public class GxMsSqlAction
  extends GxMonitoredSqlAction
{

  /**
   * Class constructor.
   */
  public GxMsSqlAction(String sqlText, String connectionKey)
    throws Throwable
  {
    super(sqlText, connectionKey);
  }

  /**
   * Class constructor.
   */
  public GxMsSqlAction(File sqlFile, String connectionKey)
    throws Throwable
  {
    super(sqlFile, connectionKey);
  }

  /**
   * Class constructor.
   */
  public GxMsSqlAction(String a_SqlText, Connection a_Connection)
    throws Throwable
  {
    super(a_SqlText, a_Connection);
  }

  /**
   * Class constructor.
   */
  public GxMsSqlAction(File sqlFile, Connection connection)
    throws Throwable
  {
    super(sqlFile, connection);
  }

  /**
   * Class constructor.
   */
  public GxMsSqlAction(Element xmlStep)
    throws Throwable
  {
    super(xmlStep);
  }


  /**
   * Returns right after run(); waiting for completion is left to the caller or to the matching
   * exec overload.
   */
  public static IxAction start(String sqlText, String connectionKey)
    throws Throwable
  {
    IxAction action = new GxMsSqlAction(sqlText, connectionKey);
    action.run();
    return action;
  }


  public static IxAction start(File sqlFile, String connectionKey)
    throws Throwable
  {
    IxAction action = new GxMsSqlAction(sqlFile, connectionKey);
    action.run();
    return action;
  }


  public static IxAction start(String a_SqlText, Connection a_Connection)
    throws Throwable
  {
    IxAction action = new GxMsSqlAction(a_SqlText, a_Connection);
    action.run();
    return action;
  }


  public static IxAction start(File sqlFile, Connection connection)
    throws Throwable
  {
    IxAction action = new GxMsSqlAction(sqlFile, connection);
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
    String sql;

    // A # table lives for the connection's session, so it is created only on the first call;
    // creating it again on the same session would fail.
    if (m_FirstTime) {
      sql = "create table #rta_current_action (action_id numeric)";
      GxDb.execute(m_Connection, sql);
    }

    // The update-then-insert keeps a single row holding the current id. For example, on the first
    // call with id 42 the update touches no row, so @@rowcount is 0 and 42 is inserted; a later
    // call with id 43 updates that row to 43.
    sql = GxUtils.format("update #rta_current_action set action_id = %s\n"
                        +"if @@rowcount = 0\n"
                        +"  insert into #rta_current_action (action_id) values (%s)",
                         getId() + "",
                         getId() + "");
    GxDb.execute(m_Connection, sql);

    // The base class runs only after the id row is stored.
    super.setConnectionInfo();
  }

  
  public String getActionType()
  {
    return "SQL_MS";
  }

  protected void prepareForTableMonitoring()
    throws Throwable
  {
    String sql;
    // If the create fails, for example because an earlier run on this session already made the
    // table, its rows are deleted instead, so counts start empty. If the delete also fails, that
    // exception propagates.
    try {
      sql = "create table #row_count_stats ("
            + "table_name varchar(256), "
            + " operation  varchar(20), "
            + " row_count  int)";
      GxDb.execute(m_Connection, sql);
    }
    catch (Throwable e) {
      sql = "delete from #row_count_stats";
      GxDb.execute(m_Connection, sql);
    }
    Iterator it = getTablesToMonitor().iterator();
    while (it.hasNext()) {
      String tableName = (String)it.next();
      // Insert and update triggers both read the "inserted" pseudo-table, because SQL Server puts
      // updated rows' new values there; delete triggers read "deleted".
      prepareTableForMonitor(tableName, "insert", "inserted");
      prepareTableForMonitor(tableName, "update", "inserted");
      prepareTableForMonitor(tableName, "delete", "deleted");
    }
  }


  protected void prepareTableForMonitor(String a_TableName,
                                     String a_Operation,
                                     String a_TrgTableName)
    throws Throwable
  {
    // Any leftover trigger with the same name is dropped first, and a failure (such as no trigger
    // existing) is ignored so the install can go ahead.
    try {
      terminateTableMonitoring(a_TableName,
                               a_Operation);
    }
    catch (Throwable e) {
    }
    String s = GxUtils.getInputStreamAsString(
                 GxUtils.getFileOrResource("mssql_rowcount_trigger.sql"));
    // For table orders and operation "update", the name is orders_tgrc_u. This must match the name
    // that terminateTableMonitoring builds from the first letter of the operation.
    String triggerName =  a_TableName + "_tgrc_" +
                         a_Operation.substring(0, 1);
    // The six arguments fill the template's placeholders in this order: trigger name, table,
    // operation, pseudo-table, table, operation.
    String sql = GxUtils.format(s,
                                triggerName,
                                a_TableName, 
                                a_Operation, 
                                a_TrgTableName, 
                                a_TableName, 
                                a_Operation);
    GxDb.execute(m_Connection, sql);
    // Seeding a zero row means a table and operation whose trigger never fires still yields a step
    // with 0 rows.
    sql = GxUtils.format("insert into #row_count_stats "+
                         "            (table_name, operation, row_count) "+
                         "    values ('%s', '%s', 0)",
                         a_TableName,
                         a_Operation);
    GxDb.execute(m_Connection, sql);
  }
  
  
  /**
   * Drops three triggers per table. The first failed drop propagates and leaves the remaining
   * triggers in place.
   */
  protected void terminateTableMonitoring()
    throws Throwable
  {
    Iterator it = getTablesToMonitor().iterator();
    while (it.hasNext()) {
      String tableName = (String)it.next();
      terminateTableMonitoring(tableName, "insert");
      terminateTableMonitoring(tableName, "update");
      terminateTableMonitoring(tableName, "delete");
    }
  }


  protected void terminateTableMonitoring(String a_TableName,
                                     String a_Operation)
    throws Throwable
  {
    //!!!hardcoded
    String sql = GxUtils.format("drop trigger %s_tgrc_%s", a_TableName, a_Operation.substring(0, 1));
    GxDb.execute(m_Connection, sql);
  }


  protected void extractTableMonitoringResults()
    throws Throwable
  {
    // Each stats row becomes one step named by its operation, with the counted rows as succeeded
    // and 0 failed.
    ResultSet rsStats = GxDb.openRS(m_Connection,
                                         "select * "
                                         +"from #row_count_stats");
    try {
      while (rsStats.next()) {
        String tableName = GxUtils.nvl(rsStats.getString("table_name"));
        String operation = GxUtils.nvl(rsStats.getString("operation"));
        int rowCount = rsStats.getInt("row_count");
        GxCommonActionStep step = new GxCommonActionStep(this, operation, tableName, rowCount, 0);
        m_Steps.add(step);
      }
    }
    finally {
      // Closing in finally releases the result set even if building a step throws.
      GxDb.closeRS(rsStats);
    }
  }
}
