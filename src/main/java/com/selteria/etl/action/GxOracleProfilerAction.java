/*
 * Runs Oracle SQL like GxOracleAction but wraps it in a dbms_profiler session. After the base
 * connection setup, setConnectionInfo starts the profiler with a run label of the current time and
 * the action name. cleanUp stops the profiler before the base cleanup. The profiler is on unless
 * the XML step sets IsProfilerActive to false. Errors from starting or stopping it become warnings
 * through executeSql instead of failing the action.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxDb;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class GxOracleProfilerAction
  extends GxOracleAction
{
  /**
   * Starts true; only the XML constructor can turn it off.
   */
  protected boolean m_IsProfilerActive = true;

  public GxOracleProfilerAction(String sqlText, String connectionKey)
    throws Throwable
  {
    super(sqlText, connectionKey);
  }

  
  public GxOracleProfilerAction(File sqlFile, String connectionKey)
    throws Throwable
  {
    super(sqlFile, connectionKey);
  }

  
  public GxOracleProfilerAction(String a_SqlText, Connection a_Connection)
    throws Throwable
  {
    super(a_SqlText, a_Connection);
  }

  public GxOracleProfilerAction(File sqlFile, Connection connection)
    throws Throwable
  {
    super(sqlFile, connection);
  }

  public GxOracleProfilerAction(Element xmlStep)
    throws Throwable
  {
    super(xmlStep);
    // Only "false", in any letter case, disables profiling; any other value keeps it on.
    m_IsProfilerActive = !"false".equalsIgnoreCase(
                        GxUtils.nvl(
                          GxXmlUtils.getChildNodeValue(
                            xmlStep, "IsProfilerActive")));
  }


  public static IxAction start(String sqlText, String connectionKey)
    throws Throwable
  {
    GxOracleProfilerAction action = new GxOracleProfilerAction(sqlText, connectionKey);
    action.run();
    return action;
  }


  public static IxAction start(File sqlFile, String connectionKey)
    throws Throwable
  {
    IxAction action = new GxOracleProfilerAction(sqlFile, connectionKey);
    action.run();
    return action;
  }


  public static IxAction start(String a_SqlText, Connection a_Connection)
    throws Throwable
  {
    IxAction action = new GxOracleProfilerAction(a_SqlText, a_Connection);
    action.run();
    return action;
  }


  public static IxAction start(File sqlFile, Connection connection)
    throws Throwable
  {
    IxAction action = new GxOracleProfilerAction(sqlFile, connection);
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
    // The base setup runs first, so the action id is passed to the database before profiling
    // starts.
    super.setConnectionInfo();

    if (m_IsProfilerActive) {
      String sql = "declare"
              + "  lnDummy binary_integer;"
              + "begin"
              + "  dbms_profiler.start_profiler(?);"
              + "end;";

      // The single bind value is the run label, for example "<now> myAction"; "Start" makes any
      // warning read "Start profiler: ...".
      executeSql(sql,
                 new String[] {GxUtils.nowAsString() + " " + getName()},
                 "Start");
    }
  }

  
  public void cleanUp()
  {
    if (m_IsProfilerActive) {
      String sql = "declare"
              + "  lnDummy binary_integer;"
              + "begin"
              + "  dbms_profiler.stop_profiler;"
              + "end;";
      // stop_profiler takes no bind values, so the parameter array is empty.
      executeSql(sql, new Object[] {}, "Stop");
    }
    // Reached even when stopping fails, because executeSql never throws.
    super.cleanUp();
  }


  /**
   * Never throws. SQL errors add only their message; anything else adds the full stack trace,
   * prefixed with operation, e.g. "Stop profiler: ...".
   */
  protected void executeSql(String sql, Object[] params,
                            String operation)
  {
    try {
      GxDb.execute(m_Connection, sql, params);
    }
    catch (SQLException sqlEx) {
      addWarning(operation + " profiler: " + sqlEx.getMessage());
    }
    catch (Throwable e) {
      addWarning(operation + " profiler: " + GxUtils.getExceptionStackTrace(e));
    }
  }


  public String getActionType()
  {
    // Reports the plain Oracle type when profiling is off.
    return m_IsProfilerActive? "SQL_ORACLE_PROF"
                                             : super.getActionType();
  }
}
