/*
 * Static JDBC helpers that open tracked connections from prefixed configuration keys, run SQL
 * through callable statements, and read back single rows, single values or out parameters. Every
 * query and update goes through prepareCall. Per-parameter direction and type arrays then drive
 * registerParameters, setInputParameters and setOutputParameters by index. Connections opened here
 * are kept in a shared list so closeConnections can close whatever is still open. Failures during
 * preparation or execution are rethrown as GxSqlException carrying the SQL text, or as
 * GxEncapsulatedException for any other throwable.
 */
package com.selteria.etl.util;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.action.GxAbstractSqlAction;
import com.selteria.etl.config.IxConfig;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Collection of static methods for accessing a database.
 */
public class GxDb
{
    /**
     * Direction codes stored per slot in the paramDirs arrays. OUT and IN_OUT slots are registered
     * before execution and read back into paramValues afterwards.
     */
    public static final int IN_PARAM = 0;
    public static final int OUT_PARAM = 1;
    public static final int IN_OUT_PARAM = 2;
    /**
     * Passed as keepStatement to executeInternal. CLOSE closes the statement after each run and
     * returns null. KEEP hands the still-open statement back to the caller, who then owns closing
     * it.
     */
    public static final int JDBC_CLOSE_STATEMENT = 0;
    public static final int JDBC_KEEP_STATEMENT = 1;

    /**
     * Applied by setAutoCommit(Connection) to every connection openConnection makes, so each
     * statement commits on its own unless a caller turns this off.
     */
    protected static final boolean DEFAULT_AUTOCOMMIT = true;


    /**
     * Key suffixes, appended after the prefix and a dot.
     */
    public static final String JDBC_USER_NAME = "jdbc_user_name";
    public static final String JDBC_PASSWORD = "jdbc_password";
    public static final String JDBC_DRIVER = "jdbc_driver";
    public static final String JDBC_URL = "jdbc_connect_string";
    public static final String PRE_SQL = "pre_sql";

    /**
     * Every connection openConnection returns is added here. closeConnection removes its own
     * entry, and closeConnections closes those still open.
     */
    protected static ArrayList m_Connections = new ArrayList();

    /**
     * Closes each tracked connection that is still open, ignoring any error so one failing
     * connection does not stop the rest. Unlike closeConnection, no rollback is issued first.
     */
    public static void closeConnections()
    {
        Iterator iter = m_Connections.iterator();

        while (iter.hasNext())
        {
            Connection conn = (Connection)iter.next();

            try
            {
                if (!conn.isClosed())
                {
                    conn.close();
                }
            }
            catch (Throwable t)
            {
                ;
            }
        }
    }

    /**
     * Reads keys of the form "<prefix>.<name>", e.g. prefix "SRC" reads "SRC.jdbc_connect_string".
     * User and password default to null. A non-blank pre_sql is registered once with
     * GxAbstractSqlAction under the prefix before the connection is made.
     */
    public static Connection openConnection(IxConfig config, String prefix) throws Throwable
    {
        String driverName = config.get(prefix + "." + JDBC_DRIVER);
        String connectString = config.get(prefix + "." + JDBC_URL);
        // Missing user name and password fall back to null. A missing pre_sql falls back to an
        // empty string, which the check below treats as nothing to register.
        String userName = config.get(prefix + "." + JDBC_USER_NAME, null);
        String password = config.get(prefix + "." + JDBC_PASSWORD, null);
        String preSql = config.get(prefix + "." + PRE_SQL, "");

        // checked and added under the pre-scripts' lock, so parallel actions register it once
        synchronized (GxAbstractSqlAction.class)
        {
            if (GxUtils.notEmpty(GxUtils.trimSpace(preSql))
                && !GxAbstractSqlAction.getPreActionScripts(prefix).contains(preSql))
            {
                GxAbstractSqlAction.addPreActionScript(preSql, prefix);
            }
        }

        try
        {
            // Loads the driver class by name so DriverManager can find it. A missing class becomes
            // a GxException whose message names the prefix when the driver name is empty, and the
            // driver otherwise.
            Class.forName(driverName);
        }
        catch (ClassNotFoundException e)
        {
            String s = GxUtils.isEmpty(driverName) ?
                "JDBC driver name for <" + prefix + "> is empty."
                : "JDBC driver <" + driverName + "> could not be found.";

            throw new GxException(s);
        }

        // With no user name, the single-argument getConnection is used, so the URL alone must
        // carry what the driver needs. Otherwise the password is passed even when it is null.
        Connection conn = GxUtils.isEmpty(userName) ?
            DriverManager.getConnection(connectString) :
            DriverManager.getConnection(connectString, userName, password);
        // Autocommit is set before the connection is tracked or returned. A driver that refuses
        // the change is ignored by setAutoCommit.
        setAutoCommit(conn);

        m_Connections.add(conn);

        return conn;
    }

    /**
     * Same as the two-argument form, reading keys from the runner's ETL configuration.
     */
    public static Connection openConnection(String prefix) throws Throwable
    {
        IxConfig config = GxEtlRunner.getEtlConfig();

        return openConnection(config, prefix);
    }

    /**
     * Untracks the connection, then rolls back before closing, so uncommitted work on a connection
     * with autocommit off is discarded; commit first to keep it. A null connection is ignored, and
     * every error is swallowed, including a rollback failing under autocommit.
     */
    public static void closeConnection(Connection conn)
    {
        if (conn != null)
        {
            m_Connections.remove(conn);

            try
            {
                if (!conn.isClosed())
                {
                    try
                    {
                        rollback(conn);
                    }
                    catch (Throwable t)
                    {
                        ;
                    }
                    conn.close();
                }
            }
            catch (Throwable t)
            {
                ;
            }
        }
    }

    public static void setAutoCommit(Connection conn) throws Throwable
    {
        setAutoCommit(conn, DEFAULT_AUTOCOMMIT);
    }

    /**
     * Exceptions from the driver are swallowed, so the connection keeps its previous mode if the
     * change fails.
     */
    public static void setAutoCommit(Connection conn, boolean autoCommit) throws Throwable
    {
        try
        {
            conn.setAutoCommit(autoCommit);
        }
        catch (Exception e)
        {
            ;
        }
    }

    /**
     * No wrapping here: an SQLException from commit or rollback reaches the caller unchanged.
     */
    public static void commit(Connection conn)  throws Throwable
    {
        conn.commit();
    }

    public static void rollback(Connection conn) throws Throwable
    {
        conn.rollback();
    }

    /**
     * Closes the result set's statement first, then the result set, which releases the
     * CallableStatement that openRS left open. Any Exception is ignored, and a null result set
     * does nothing.
     */
    public static void closeRS(ResultSet rs) throws Throwable
    {
        if (rs != null)
        {
            try
            {
                rs.getStatement().close();
                rs.close();
            }
            catch (Exception e)
            {
                ; // ignore
            }
        }
    }

    /**
     * Marks every slot IN_PARAM and picks a type from each value's class: Integer maps to INTEGER,
     * any other Number to NUMERIC, Timestamp to TIMESTAMP, and anything else, null included, to
     * VARCHAR. For example, {5, 2.5, "x"} gives INTEGER, NUMERIC, VARCHAR. The loop runs over
     * paramTypes, so all three arrays must be the same length.
     */
    public static void setParamAttrs(Object[] paramValues, int[] paramDirs, int[] paramTypes)
    {
        for (int i = 0; i < paramTypes.length; i++)
        {
            paramDirs[i] = IN_PARAM;

            if (paramValues[i] instanceof Integer)
            {
                paramTypes[i] = Types.INTEGER; // 4
            }
            else if (paramValues[i] instanceof Number)
            {
                paramTypes[i] = Types.NUMERIC; // 2
            }
            else if (paramValues[i] instanceof Timestamp)
            {
                paramTypes[i] = Types.TIMESTAMP; // 93
            }
            else
            {
                paramTypes[i] = Types.VARCHAR; // 12
            }
        }
    }

    public static ResultSet openRS(Connection conn, String sql) throws Throwable
    {
        return openRS(conn, sql, null);
    }

    /**
     * A null paramValues means no parameters. On success the statement stays open behind the
     * result set and must be released with closeRS. On any failure it is closed here before the
     * exception is wrapped.
     */
    public static ResultSet openRS(Connection conn, String sql, Object[] paramValues) throws Throwable
    {
        int count = paramValues == null ? 0 : paramValues.length;

        int[] paramDirs = new int[count];
        int[] paramTypes = new int[count];

        setParamAttrs(paramValues, paramDirs, paramTypes);

        CallableStatement st = null;

        try
        {
            st = prepareCall(conn, sql);

            setInputParameters(st, paramDirs, paramTypes, paramValues);

            return st.executeQuery();
        }
        catch (Throwable e)
        {
            if (st != null)
            {
                st.close();
            }

            if (e instanceof SQLException)
            {
                throw new GxSqlException((SQLException)e, sql);
            }
            else
            {
                throw new GxEncapsulatedException(e);
            }
        }
    }

    /**
     * Copies the current row into a map keyed by upper-cased column name. If two columns share a
     * name, such as ID selected from two tables, the later column's value replaces the earlier
     * one.
     */
    public static HashMap rowToMap(ResultSet rs) throws Throwable
    {
        HashMap map = new HashMap();

        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        {
            map.put(rs.getMetaData().getColumnName(i).toUpperCase(), rs.getObject(i));
        }


        return map;
    }

    public static HashMap getRow(Connection conn, String sql) throws Throwable
    {
        return getRow(conn, sql, new Object[0]);
    }

    /**
     * Reads only the first row and returns null when the query yields none. The result set and
     * statement are closed even if reading throws.
     */
    public static HashMap getRow(Connection conn, String sql, Object[] paramValues) throws Throwable
    {
        ResultSet rs = openRS(conn, sql, paramValues);

        try
        {
            return rs.next() ? rowToMap(rs) : null;
        }
        finally
        {
            closeRS(rs);
        }
    }

    public static Object getFirstColumn(Connection conn, String sql) throws Throwable
    {
        return getFirstColumn(conn, sql, new Object[0]);
    }

    /**
     * Returns the first row's column 1, or null both when there is no row and when that value is
     * SQL NULL.
     */
    public static Object getFirstColumn(Connection conn, String sql, Object[] paramValues) throws Throwable
    {
        ResultSet rs = openRS(conn, sql, paramValues);

        Object obj = null;

        try
        {
            obj = rs.next() ? rs.getObject(1) : null;
        }
        finally
        {
            closeRS(rs);
        }

        return obj;
    }

    public static int getInt(Connection conn, String sql) throws Throwable
    {
        Object obj = getFirstColumn(conn, sql);

        // No row or a NULL value gives 0. A non-Number value throws ClassCastException. intValue
        // truncates, so a BigDecimal 2.9 becomes 2.
        return obj == null ? 0 : ((Number)obj).intValue();
    }

    public static String getString(Connection conn, String sql) throws Throwable
    {
        Object obj = getFirstColumn(conn, sql);

        // Both "no row" and SQL NULL reach nvl as null. A column value that is not a String throws
        // ClassCastException.
        return GxUtils.nvl((String)obj);
    }

    public static Timestamp getTimestamp(Connection conn, String sql) throws Throwable
    {
        Object obj = getFirstColumn(conn, sql);

        // Returns null when there is no row or the value is NULL.
        return (Timestamp)obj;
    }

    public static void execute(Connection conn, String sql) throws Throwable
    {
        // Empty arrays run the SQL without parameters.
        execute(conn, sql, new int[0], new int[0], new Object[0]);
    }

    /**
     * Every value becomes an IN parameter typed by setParamAttrs, the same as in openRS. A null
     * array runs with no parameters.
     */
    public static void execute(Connection conn, String sql, Object[] paramValues) throws Throwable
    {
        int count = paramValues == null ? 0 : paramValues.length;
        int[] paramDirs = new int[count];
        int[] paramTypes = new int[count];

        setParamAttrs(paramValues, paramDirs, paramTypes);
        execute(conn, sql, paramDirs, paramTypes, paramValues);
    }

    public static void execute(Connection conn, String sql, int[] paramDirs, int[] paramTypes, Object[] paramValues) throws Throwable
    {
        executeInternal(conn, sql, paramDirs, paramTypes, paramValues, null, JDBC_CLOSE_STATEMENT);
    }

    /**
     * Reusable-statement form: pass null the first time to prepare and register a new statement,
     * then pass the returned one back for later runs with new values. The caller must close it,
     * including after a failure.
     */
    public static CallableStatement execute(Connection conn, String sql, int[] paramDirs, int[] paramTypes, Object[] paramValues, CallableStatement statement) throws Throwable
    {
        return executeInternal(conn, sql, paramDirs, paramTypes, paramValues, statement, JDBC_KEEP_STATEMENT);
    }

    /**
     * Runs the steps in this order: prepare, register outs, bind inputs, execute, read outs.
     * Registration happens only on a freshly prepared statement, so a statement passed in must
     * already have its out parameters registered. Returns null when the statement was closed here.
     */
    protected static CallableStatement executeInternal(Connection conn, String sql, int[] paramDirs, int[] paramTypes, Object[] paramValues, CallableStatement statement, int keepStatement) throws Throwable
    {
        CallableStatement st = null;

        try
        {
            if (statement == null)
            {
                st = prepareCall(conn,  sql);
                registerParameters(st, paramDirs, paramTypes);
            }
            else
            {
                st = statement;
            }

            setInputParameters(st, paramDirs, paramTypes, paramValues);

            st.execute();

            setOutputParameters(st, paramDirs, paramValues);

            if (keepStatement == JDBC_CLOSE_STATEMENT)
            {
                st.close();
                st = null;
            }
        }
        catch (Throwable e)
        {
            // Under KEEP the statement is left open on failure, since the caller still holds it.
            if (keepStatement == JDBC_CLOSE_STATEMENT && st != null)
            {
                st.close();
            }

            if (e instanceof SQLException)
            {
                throw new GxSqlException((SQLException)e, sql);
            }
            else
            {
                throw new GxEncapsulatedException(e);
            }
        }

        return st;
    }

    /**
     * JDBC parameter indexes start at 1, so array slot i is bound at i + 1.
     */
    protected static void registerParameters(CallableStatement st, int[] paramDirs, int[] paramTypes) throws Throwable
    {
        for (int i = 0; i < paramDirs.length; i++)
        {
            if (paramDirs[i] == OUT_PARAM || paramDirs[i] == IN_OUT_PARAM)
            {
                st.registerOutParameter(i + 1, paramTypes[i]);
            }
        }
    }

    /**
     * Binds IN and IN_OUT slots by their declared type. TIMESTAMP accepts any java.util.Date and
     * copies its millisecond time into a new Timestamp, and NUMERIC goes through a double. A null
     * value in an INTEGER or NUMERIC slot throws NullPointerException, while VARCHAR and TIMESTAMP
     * pass null through.
     */
    protected static void setInputParameters(CallableStatement st, int[] paramDirs, int[] paramTypes, Object[] paramValues) throws Throwable
    {
        for (int i = 0; i < paramDirs.length; i++)
        {
            if (paramDirs[i] == IN_PARAM || paramDirs[i] == IN_OUT_PARAM)
            {
                int type = paramTypes[i];
                Object value = paramValues[i];

                if (type == Types.TIMESTAMP) // 93
                {
                    Timestamp timestamp = value == null ? null :
                        new Timestamp(((Date)value).getTime());

                    st.setTimestamp(i + 1, timestamp);
                }
                else
                {
                    if (type == Types.VARCHAR) // 12
                    {
                        st.setString(i + 1, (String)value);
                    }
                    else if (type == Types.INTEGER) // 4
                    {
                        st.setInt(i + 1, ((Number)value).intValue());
                    }
                    else if (type == Types.NUMERIC) // 2
                    {
                        st.setDouble(i + 1, ((Number)value).doubleValue());
                    }
                    else
                    {
                        // Other JDBC types go to setObject with a scale of 0.
                        st.setObject(i + 1, value, type, 0);
                    }
                }
            }
        }
    }

    /**
     * Out values are written into the caller's paramValues array in place; that array is how they
     * reach the caller.
     */
    protected static void setOutputParameters(CallableStatement st, int[] paramDirs, Object[] paramValues) throws Throwable
    {
        for (int i = 0; i < paramDirs.length; i++)
        {
            if (paramDirs[i] == OUT_PARAM || paramDirs[i] == IN_OUT_PARAM)
            {
                paramValues[i] = st.getObject(i + 1);
            }
        }
    }

    /**
     * Registers index 1 as a NUMERIC out parameter with no inputs, so the script's single
     * parameter marker receives the value returned as result[0].
     */
    public static Object calcOutParam(Connection connection, String script) throws Throwable
    {
        Object[] result = new Object[] { null };

        execute(
            connection,
            script,
            new int[] { OUT_PARAM },
            new int[] { Types.NUMERIC },
            result);

        return result[0];
    }

    /**
     * Chooses query or call by the upper-cased prefix. For example, "select x from t" starts with
     * "SELECT ", runs through getInt, and is true only when that returns 1. Any other text,
     * including text starting with a blank, runs through calcOutParam, and the resulting number is
     * converted to a boolean.
     */
    public static boolean calcBinary(Connection connection, String script) throws Throwable
    {
        // check if the script is a query
        String scriptUp = script.toUpperCase();

        if (scriptUp.startsWith("SELECT ") || scriptUp.startsWith("SELECT\n"))
        {
            // it's a query, execute it and return the integer result as boolean
            int result = getInt(connection, script);

            return (result == 1);
        }

        // assuming it's a function call, get the return value

        Object result = calcOutParam(connection, script);

        return GxUtils.convertNumberToBoolean(result, "Function returns");
    }

    /**
     * Every statement, queries included, is prepared as a CallableStatement. On connections whose
     * class name starts with com.ibm.db2, carriage returns and line feeds become spaces first.
     */
    protected static CallableStatement prepareCall(Connection connection, String sql) throws Throwable
    {
        String s = sql;

        // readjust the sql statement for DB2 drivers
        if (connection.getClass().getName().startsWith("com.ibm.db2"))
        {
            s = s.replace('\n', ' ').replace('\r', ' ');
        }

        return connection.prepareCall(s);
    }
}
