package com.selteria.etl.util;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.GxScheduler;
import com.selteria.etl.action.GxEtlUnavailableException;
import com.selteria.etl.action.GxRunnableFailureException;
import com.selteria.etl.action.GxRunnableMutex;
import com.selteria.etl.action.IxAction;
import com.selteria.etl.action.IxActionStep;
import com.selteria.etl.action.IxEtl;
import com.selteria.etl.action.IxRunnable;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.sched.GxSchedulerTask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Logger which stores messages in a DB.
 *
 * Uses these tables in db queries:
 *  - RTA_ETL_LOG
 *  - RTA_ACTION_LOG
 *  - RTA_STEP_LOG
 *  - RTA_TASK_LOG
 *  - RTA_ROW_COUNT
 *  - RTA_TASK
 */

public class GxDbLogger extends GxAbstractLogger {

    /**
     * These are suffixes of configuration keys, which are read as the logger prefix, a dot, then
     * the suffix.
     */
    public final static String TABLE_PREFIX  = "table_prefix"  ;
    public final static String LOCK_CLAUSE = "lock_clause";
    public final static String TABLE_LOCK_CLAUSE = "table_lock_clause";

    /** how long the text is stored to ..._log tables */
    public final static String DESC_LEN = "desc_length";

    /** how long the text is stored to ..._log tables */
    protected static final int DEF_DESC_LEN = 1000;

    /**
     * List of repository tables. Used for existence verification.
     */
    final protected static String [] REPOSITORY_TABLES = {
        "rta_task", "rta_task_log", "rta_task_schedule", "rta_task_schedule_def",
        "rta_etl_log", "rta_action_log", "rta_step_log", "rta_row_count", "rta_sequence" } ;

    /** DB connection parameters */
    protected IxConfig     m_Config ;
    protected String       m_Prefix ;

    protected Connection   m_Connection ;
    protected boolean      m_KeepConnection ;
    protected String       m_LockClause ;
    protected String       m_TableLockClause ;

    /**
     * Stack of the connection states. Each entry holds the connection
     * object as it was on entering, or null if no connection was open.
     */
    protected ArrayList    m_ConnectionStates = new ArrayList() ;

    /** how much symbols from the text message is stored to DBMS */
    protected int          m_DescLen = DEF_DESC_LEN ;

    /** prefix to database object names */
    protected String       m_TablePrefix = "" ;

    /** We use this variable to perform lazy initialization of the reading the query text */
    protected static String m_SelectTasksQuery = "" ;

    /** We use this variable to perform lazy initialization of the reading the query text */
    protected static String m_SelectTaskSchedulesQuery = "" ;




    public GxDbLogger() throws Throwable {
        super() ;
    }

    /**
     * Loads the parameters for DB connection
     */
    public void initialize(IxConfig config, String prefix, ArrayList notifiers) throws Throwable {

        super.initialize(config, prefix, notifiers) ;
        m_Config     = config ;
        m_Prefix     = prefix ;
        // Only the exact value "1" keeps the connection open between calls. "1" is also the
        // default.
        m_KeepConnection = "1".equals(m_Config.get(prefix + ".keep_connection", "1")) ;
        m_LockClause = m_Config.get(prefix + "." + LOCK_CLAUSE) ;
        m_TableLockClause = m_Config.get(prefix + "." + TABLE_LOCK_CLAUSE) ;
        // An unparsable length falls back to 1000.
        m_DescLen    = GxUtils.parseInt(m_Config.get(prefix + "." + DESC_LEN, String.valueOf(DEF_DESC_LEN)),
                                        DEF_DESC_LEN) ;
        // The prefix is joined directly to each table name, so it must include any separator it
        // needs.
        m_TablePrefix = m_Config.get(prefix + "." + TABLE_PREFIX, m_TablePrefix) ;

    }

    /**
     * Inserts an ETL start record to RTA_ETL_LOG.
     */
    public void startEtl(IxEtl etl) throws Throwable {

        synchronized (m_SyncRoot) {

            // The availability check runs before a connection is entered, so it opens and leaves
            // its own. super.startEtl is still called when that check throws.
            try {

                // Check if another instance of this ETL is running.
                checkEtlAvailability(etl) ;

                enterConnection() ;
                // Auto-commit has to be off so the table locks taken in checkForMutexes survive
                // until the commit below. Auto-commit is restored after that commit.
                GxDb.setAutoCommit(m_Connection, false);

                try {
                    // Wait for mutexes; the log tables stay locked until the commit below
                    checkForMutexes(etl) ;

                    String sql  = "insert into " + m_TablePrefix + "rta_etl_log" +
                                  "            (etl_id, etl_name, time_start, task_log_id)" +
                                  "     values (?, ?, ?, ?)" ;

                    GxDb.execute(m_Connection, sql, new Object[] {
                        new Integer(etl.getId()), GxUtils.left(etl.getName(), 100).toUpperCase(), etl.getStartTime(), etl.getTaskLogId() } ) ;
                }
                finally {
                    // The commit runs even when the mutex wait or the insert throws. This is the
                    // point where the table locks are released.
                    GxDb.commit  (m_Connection);
                    GxDb.setAutoCommit(m_Connection);
                    leaveConnection() ;
                }

            }
            finally {
                super.startEtl(etl) ;
            }
        }

    }

    /**
     * Updates ETL properties (success, end time etc.)
     */
    public void closeEtl (IxEtl etl) throws Throwable {

        synchronized (m_SyncRoot) {

            try {

                enterConnection() ;

                try {
                    String sql =  "update " + m_TablePrefix + "rta_etl_log"  +
                                  "   set time_end = ?,"           +
                                  "       success_flg = ?,"        +
                                  "       error_desc = ?,"         +
                                  "       warning = ?,"            +
                                  "       unexpected_end_flg = ?," +
                                  "       prevent_run_flg = ?"     +
                                  " where etl_id = ?" ;

                    GxDb.execute(m_Connection, sql, new Object[] {
                                 etl.getEndTime(), (etl.isSuccess() ? "Y" : "N"),
                                 GxUtils.left(etl.getError  (), m_DescLen),
                                 GxUtils.left(etl.getWarning(), m_DescLen),
                                 (etl.isTerminatedUnexpectedly() ? "Y" : null),
                                 (etl.isPreventedFromRun() ? "Y" : null),
                                 new Integer(etl.getId()) }) ;
                }
                finally {
                    leaveConnection() ;
                }

            }
            finally {
                super.closeEtl(etl) ;
            }
        }

    }

    /**
     * Finds the id of the ETL with the same name, which is already running.
     * @return the id of max ETL that was initialized but still wasn't finished.
     */
    public int getLastOpenEtlId(IxEtl etl) throws Throwable {

        String etlName = etl.getName().toUpperCase() ;
        return getLastOpenEtlId(etlName) ;

    }

    /**
     * Inserts an action start record to RTA_ACTION_LOG
     */
    public void startAction(IxAction action) throws Throwable {

        synchronized (m_SyncRoot) {

            try {
                enterConnection() ;
                GxDb.setAutoCommit(m_Connection, false);

                try {
                    // Wait for mutexes; the log tables stay locked until the commit below
                    checkForMutexes(action) ;

                    String sql  = "insert into " + m_TablePrefix + "rta_action_log" +
                                  "            (action_id, etl_id, action_name, action_desc, " +
                                  "             action_type, time_start)" +
                                  "     values (?, ?, ?, ?, ?, ?)" ;
                    GxDb.execute(m_Connection, sql, new Object[] {
                                 new Integer(action.getId()),
                                 new Integer(GxEtlRunner.getEtl().getId()),
                                 GxUtils.left(action.getName(), 100).toUpperCase(),
                                 GxUtils.left(action.getName(), m_DescLen),
                                 GxUtils.left(action.getActionType(), 30),
                                 action.getStartTime()} );
                }
                finally {
                    GxDb.commit(m_Connection);
                    GxDb.setAutoCommit(m_Connection);
                    leaveConnection() ;
                }

            }
            finally {
                super.startAction(action) ;
            }
        }

    }

    /**
     * Updates action properties (success, end time etc.)
     */
    public void closeAction (IxAction action) throws Throwable {

        synchronized (m_SyncRoot) {

            try {
                enterConnection() ;

                try {
                    String sql =  "update " + m_TablePrefix + "rta_action_log"   +
                                  "   set oem_cd = ?,"     +
                                  "       time_end = ?,"   +
                                  "       success_flg = ?,"+
                                  "       error_desc = ?," +
                                  "       warning = ?"     +
                                  " where action_id = ?" ;

                    GxDb.execute(m_Connection, sql, new Object[] {
                        action.getOemCd(), action.getEndTime(), (action.isSuccess() ? "Y" : "N"),
                        GxUtils.left(action.getError(), m_DescLen),
                        GxUtils.left(action.getWarning(), m_DescLen),
                        new Integer(action.getId()) }) ;

                }
                finally {
                    leaveConnection() ;
                }

            }
            finally {
                super.closeAction(action) ;
            }

        }

    }

    /**
     * Inserts a step start record to RTA_STEP_LOG
     */
    public void startActionStep (IxActionStep step) throws Throwable {

        synchronized (m_SyncRoot) {

            // An id of 0 means the step has not been assigned one yet.
            if (step.getId() == 0) {
                step.setId(nextval()) ;
            }

            enterConnection() ;
            try {
                String sql  = "insert into " + m_TablePrefix + "rta_step_log" +
                              "            (step_id, action_id, step_name, object_name, " +
                              "             time_start, time_last_update)" +
                              "     values (?, ?, ?, ?, ?, ?)" ;

                GxDb.execute(m_Connection, sql, new Object[] {
                                 new Integer(step.getId()),
                                 new Integer(step.getAction().getId()),
                                 GxUtils.left(step.getName(), 200).toUpperCase(),
                                 GxUtils.left(step.getObjectName(), 200).toUpperCase(),
                                 step.getStartTime(), GxUtils.now()});

                // The superclass is notified only after the insert succeeded.
                super.startActionStep(step) ;
            }
            finally {
                leaveConnection() ;
            }

        }

    }

    /**
     * Updates a step properties
     */
    public void updateActionStep(IxActionStep step) throws Throwable {

        synchronized (m_SyncRoot) {

            // A step that was never started gets an id and its log row first. Otherwise the update
            // below would match no row.
            if (step.getId() == 0) {
                step.setId(nextval()) ;
                startActionStep(step) ;
            }

            enterConnection() ;

            try {
                String sql =  "update " + m_TablePrefix + "rta_step_log" +
                              "   set rows_succeed = ?," +
                              "       rows_failed = ?,"  +
                              "       error_desc = ?,"   +
                              "       warning = ?,"      +
                              "       time_last_update = ?" +
                              " where step_id = ?" ;

                GxDb.execute(m_Connection, sql, new Object[] {
                             new Integer(step.getSucceedRows()),
                             new Integer(step.getFailedRows() ),
                             GxUtils.left(step.getError(), m_DescLen),
                             GxUtils.left(step.getWarning(), m_DescLen),
                             GxUtils.now(),
                             new Integer(step.getId()) }  ) ;

            }
            finally {
                leaveConnection() ;
            }

        }

    }

    /**
     * Updates a step properties and close the step
     */
    public void closeActionStep(IxActionStep step) throws Throwable {

        synchronized (m_SyncRoot) {

            if (step.getId() == 0) {
                step.setId(nextval()) ;
                startActionStep(step) ;
            }

            enterConnection() ;

            try {
                String sql =  "update " + m_TablePrefix + "rta_step_log" +
                              "   set rows_succeed = ?," +
                              "       rows_failed = ?,"  +
                              "       success_flg = ?,"  +
                              "       error_desc = ?,"   +
                              "       warning = ?,"      +
                              "       time_end = ?,"     +
                              "       time_last_update = ?" +
                              " where step_id = ?" ;

                GxDb.execute(m_Connection, sql, new Object[] {
                             new Integer(step.getSucceedRows()),
                             new Integer(step.getFailedRows() ),
                             (step.isSuccess() ? "Y" : "N"),
                             GxUtils.left(step.getError(), m_DescLen),
                             GxUtils.left(step.getWarning(), m_DescLen),
                             step.getEndTime(), GxUtils.now(),
                             new Integer(step.getId()) }  ) ;

                super.closeActionStep(step) ;

            }
            finally {
                leaveConnection() ;
            }

        }

    }

    /**
     * Retrieves unique sequential number (id) for rows in the RTA_*_LOG tables.
     */
    public int nextval() throws Throwable {

        synchronized (m_SyncRoot) {
            enterConnection() ;
            try {
                int[] ids = nextvals(m_Connection, m_TablePrefix, m_LockClause, 1) ;
                return ids[0] ;
            }
            finally {
                leaveConnection() ;
            }
        }

    }


    /* -----------------------------------------------------------
     *
     *   Connection handling methods
     *
     * --------------------------------------------------------- */

    /**
     * Opens connection to the database, if it is required.
     * Push the current state of the connection object (open/closed) to the stack
     */
    protected void enterConnection() throws Throwable {

        // Every call must be paired with leaveConnection in a finally block. An unpaired call
        // leaves the stack misaligned, and a later leave would then close the wrong level or keep
        // a connection open.
        m_ConnectionStates.add(m_Connection) ;
        openConnection() ;

    }


    /**
     * Conditional opening of the connection.
     *
     * Opens the connection if it was closed at all or
     * it was closed by any other thread at the very moment
     * before.
     */
    public void openConnection() throws Throwable {

        // A connection closed elsewhere, for example by release, is reopened here rather than used
        // while closed.
        if ((m_Connection == null) || m_Connection.isClosed()) {
            m_Connection = GxDb.openConnection(m_Config, m_Prefix) ;
        }

    }

    /**
     * Closes connection to the database, if it is opened
     * by the previous call of open connection() and the
     * property is set.
     */
    protected void leaveConnection() throws Throwable {

        // The top of the stack is the connection as it was before the matching enterConnection.
        // Only the outermost level, which found no connection, may close it, and then only when
        // keep_connection is off. Nested calls therefore share one connection.
        Object obj = m_ConnectionStates.get(m_ConnectionStates.size()-1) ;

        if (!m_KeepConnection && (obj == null)) {
            GxDb.closeConnection(m_Connection) ;
            m_Connection = null ;
        }

        m_ConnectionStates.remove(m_ConnectionStates.size()-1) ;

    }





    /* -----------------------------------------------------------
     *
     *   Some checkings
     *
     * --------------------------------------------------------- */

    /**
     * Check if an ETL of the given name was started already by another instance of the same utility.
     * Throws GxEtlUnavailableException if so
     */
    protected void checkEtlAvailability(IxEtl etl) throws Throwable {

        synchronized (m_SyncRoot) {

            // A result above 0 means an earlier run of the same upper-case name has no end time.
            // This is reported with code 2, while a prevent-run flag is reported with code 3.
            if (getLastOpenEtlId(etl) > 0) {
                throw new GxEtlUnavailableException(GxUtils.format("There are open instance(s) of %s ETL",
                                                                    etl.getName().toUpperCase()),
                                                    2);
            }

            if (!etl.isSkipPreventFromRun()) {
                checkForEtlPreventedFromRun(etl) ;
            }

        }

    }

    /**
     * Gets the id of the last instance of ETL with the given name
     */
    protected int getLastOpenEtlId(String etlName) throws Throwable {

        synchronized (m_SyncRoot) {

            enterConnection() ;

            try {

                // Names are stored in upper case, so callers must pass the upper-cased name.
                // Single quotes are doubled to fit the SQL literal.
                String sql = "select max(etl_id) " +
                             " from " + m_TablePrefix + "rta_etl_log" +
                             " where etl_name = '" + etlName.replace("'", "''") + "'" +
                             "   and time_end is null" ;

                return GxDb.getInt(m_Connection, sql) ;
            }
            finally {
                leaveConnection() ;
            }

        }

    }

   /**
    * Checks prevent_run_flg of the last instance of ETL with the given name.
    * Throws GxEtlUnavailableException if the flag is set.
    */
    protected void checkForEtlPreventedFromRun(IxEtl etl) throws Throwable {

        synchronized (m_SyncRoot) {
            enterConnection() ;

            try {

                String etlName = etl.getName().toUpperCase() ;

                // Only the newest row for the name is examined, whether that run has finished or
                // not. Clearing the flag on that row, or any later run of the name, lets the ETL
                // start again.
                String sql =  "select count(*) " +
                              " from " + m_TablePrefix + "rta_etl_log t1" +
                              " where t1.prevent_run_flg = 'Y'" +
                              "   and t1.etl_id = (select max(etl_id)" +
                              "                      from " + m_TablePrefix + "rta_etl_log t2" +
                              "                     where t2.etl_name = '" + etlName.replace("'", "''") + "')" ;

                int count = GxDb.getInt(m_Connection, sql) ;

                if (count > 0) {
                  throw new GxEtlUnavailableException(
                    GxUtils.format("%s ETL is marked to \"not run\". Clear PREVENT_RUN_FLG and try again.",
                                    etlName), 3) ;
                }

            }
            finally {
                leaveConnection() ;
            }

        }

    }




    /* -----------------------------------------------------------
     *
     *   Checking of the row count change
     *
     * --------------------------------------------------------- */

    /**
     * Reads records from the RTA_ROW_COUNT table for the given action
     * about previous executions.
     */
    public ArrayList getRowCountConstraints(String actionName) throws Throwable {

        synchronized (m_SyncRoot) {
            // Rows from the table are appended after whatever the superclass returned.
            ArrayList constraints = super.getRowCountConstraints(actionName) ;

            enterConnection() ;

            try {

                String sql = "select * " +
                             " from " + m_TablePrefix + "rta_row_count" +
                             " where action_name = '" + actionName.toUpperCase().replace("'", "''") + "'" ;

                ResultSet rs = GxDb.openRS(m_Connection, sql) ;

                try {

                    while (rs.next()) {
                        HashMap   map = GxDb.rowToMap(rs) ;
                        GxRowCountConstraint constraint = new GxRowCountConstraint(map) ;

                        constraints.add(constraint) ;
                    }

                }
                finally {
                    GxDb.closeRS(rs) ;
                }

            }
            finally {
                leaveConnection() ;
            }

            return constraints ;
        }

    }

    /**
     * Updates an item of information about the step row count.
     */
    public void updateRowCountConstraint(GxRowCountConstraint constraint) throws Throwable {

        synchronized (m_SyncRoot) {
            super.updateRowCountConstraint(constraint) ;

            enterConnection() ;

            try {

                // Rows are matched on the upper-cased action, object and step names. When no row
                // matches, nothing is written.
                String sql =  GxUtils.format(
                                  "update " + m_TablePrefix + "rta_row_count" +
                                  "   set avg_row_count = %s," +
                                  "       run_count     = %s" +
                                  " where action_name = '%s'" +
                                  "   and object_name = '%s'" +
                                  "   and step_name   = '%s'",
                                  GxUtils.getDbNumber(constraint.getAvgRowCount()),
                                  constraint.getRunCount() + "",
                                  constraint.getActionName().toUpperCase().replace("'", "''"),
                                  constraint.getObjectName().toUpperCase().replace("'", "''"),
                                  constraint.getStepName().toUpperCase().replace("'", "''") ) ;

                GxDb.execute(m_Connection, sql) ;

            }
            finally {
                leaveConnection() ;
            }

        }

    }
   /* -----------------------------------------------------------
    *
    *   Runnable mutex checkers
    *
    * --------------------------------------------------------- */

    /**
     * Checks if ETL or action may be run now by checking the list of
     * runnable mutexes which is provided by the param
     *
     * If the action may not run it throws GxRunnableFailureException.
     * If the action may not run now, it waits until it can
     *
     */
    public void checkForMutexes(IxRunnable runnable) throws Throwable {

        synchronized (m_SyncRoot) {

            ArrayList list = runnable.getMutexList() ;
            // With no mutexes nothing is locked, and the caller's commit only commits its own
            // insert.
            if (list.size() == 0) {
                return;
            }
            boolean freeLocks = false ;
            ArrayList etlMutexes    = new ArrayList() ;
            ArrayList actionMutexes = new ArrayList() ;

            Iterator i = list.iterator() ;
            while (i.hasNext()) {
                GxRunnableMutex mutex = (GxRunnableMutex) i.next() ;

                mutex.setTimeSpent(1);

                // Every mutex starts at 1 rather than 0, so a timeout of 1 is already reached on
                // the first check. That makes 1 mean "abort at once if the other one is running"
                // rather than "wait 1".
                if ("ETL".equalsIgnoreCase(mutex.getType())) {
                    // Mutexes whose type is neither ETL nor ACTION are dropped here and never
                    // checked.
                    etlMutexes.add(mutex);
                }
                else if ("ACTION".equalsIgnoreCase(mutex.getType())) {
                    actionMutexes.add(mutex);
                }
            }

            while (true) {

                // This defaults to true so that any exception from the checks below still reaches
                // the commit in the finally block. That commit releases the table locks before the
                // exception leaves this method.
                freeLocks = true ;

                // Lock the table to prevent start of a new instance of the same
                // ETL simultaneously.
                if (etlMutexes.size() > 0) {
                    lockTable("rta_etl_log");
                }

                if (actionMutexes.size() > 0) {
                    // Lock the table to prevent start of a new instance of the same
                    // action simultaneously.
                    lockTable("rta_action_log");
                }

                try {

                    // check whether the concurrent ETL is running
                    boolean runsConcurrentEtl    = checkMutexList(runnable, etlMutexes, "ETL") ;
                    boolean runsConcurrentAction = checkMutexList(runnable, actionMutexes, "action") ;

                    // When nothing conflicts, the method returns with the table locks still held.
                    // The caller inserts its own log row and then commits, so no other instance
                    // can see "no open row" between this check and that insert.
                    if (!runsConcurrentEtl && !runsConcurrentAction) {
                        // keep the locks; the caller commits them
                        freeLocks = false ;
                        return ;
                    }
                }
                finally {
                    // When a conflicting instance is still open, the locks are released before
                    // sleeping. Otherwise the running instance could not write its end time, and
                    // this loop would never see it finish.
                    if (freeLocks) {
                        GxDb.commit(m_Connection);
                    }
                }

                // sleep and then check again
                GxUtils.sleep(1000);
            }

        }

    }

    /**
     * Checks against the list of mutexes of the given type. If some of them is running,
     * returns true. The caller must sleep and check if for mutexes again.
     *
     * if the timeout is in effect, this procedure throws a GxRunnableFailureException
     * if the total waiting time excesses timeout. If timeout is 1 then there would
     * be no waiting at all
     *
     */
    protected boolean checkMutexList(IxRunnable runnable, ArrayList mutexList, String type) throws Throwable {

        int cnt = 0 ;
        Iterator i = mutexList.iterator();

        while (i.hasNext()) {
            GxRunnableMutex mutex = (GxRunnableMutex) i.next();
            String name = mutex.getName().toUpperCase();

            // The type string becomes part of both the table name and the column name. Only types
            // that have an rta_<type>_log table with a <type>_name and a time_end column can be
            // checked. Single quotes in the name are doubled to fit the SQL literal.
            String sql = GxUtils.format("select count(1) " +
                                        " from " + m_TablePrefix + "rta_%s_log" +
                                        " where %s_name = '%s'" +
                                        "   and time_end is null",
                                        type, type, name.replace("'", "''"));

            int flag = GxDb.getInt(m_Connection, sql);

            if (flag != 0) {
               cnt++;

               // A timeout of 0 or below never throws, so the wait is unbounded. The time spent
               // grows by 1000 per pass. With a timeout of 2500 the checks see 1, 1001, 2001 and
               // pass, then throw at 3001, so there are three sleeps before the failure.
               if ((mutex.getTimeout() <= mutex.getTimeSpent()) && (mutex.getTimeout() > 0)) {
                   // A timeout of 1 aborts with code 0 and the "is running" message. Any other
                   // expired timeout uses code 1 and the "Timeout expired" message.
                   throw new GxRunnableFailureException(runnable,
                           ((mutex.getTimeout() == 1) ?
                           GxUtils.format("Execution aborted because of %s %s is running.", name, type) :
                           GxUtils.format("Waiting for %s %s failed. Timeout expired.", name, type)),
                           (mutex.getTimeout() == 1) ? 0 : 1);
               }
            }

            // This advances even when the mutex is not running, so every mutex in the list ages by
            // the same 1000 per pass. That matches the 1000 passed to the sleep between passes.
            mutex.setTimeSpent(mutex.getTimeSpent() + 1000);
        }

        return cnt>0 ;
    }

    /**
     * Locks the table against another transaction by executing lock table statement.
     * Use this method to pessimistically lock the table when preventing the collision
     * of two instances of the same object (ETL, action etc.).
     */
    protected void lockTable(String tableName) throws Throwable {

        // The table lock clause is a format string whose single placeholder receives the prefixed
        // table name.
        String sql = GxUtils.format(m_TableLockClause, m_TablePrefix + tableName);
        GxDb.execute(m_Connection, sql);

    }

    /* -----------------------------------------------------------
    *
    *   Log browsing
    *
    * --------------------------------------------------------- */

    /**
     * Opens the result set to the given query.
     * Handles the connection
     * @return opened result set which should be closed by the caller.
     */
    protected ResultSet openRS(String sql) throws Throwable {

        synchronized (m_SyncRoot) {

            enterConnection() ;
            try {
                // The result set is returned open, and the caller must close it.
                ResultSet rs = GxDb.openRS(m_Connection, sql);
                if (m_KeepConnection) return rs;
                // keep_connection off: leaveConnection closes the connection, so the rows go out in a copy
                CachedRowSet copy = RowSetProvider.newFactory().createCachedRowSet();
                copy.populate(rs);
                GxDb.closeRS(rs);
                return copy;
            }
            finally {
              leaveConnection();
            }

        }

    }

    /**
     * Opens a result set and returns it
     */
    public ResultSet getEtlLog() throws Throwable {

        String sql = "select *" +
                     " from " + m_TablePrefix + "rta_etl_log" +
                     " order by etl_id desc";

        return openRS(sql) ;

    }

    /**
     * Opens a result set and returns it
     */
    public ResultSet getActionLog(int etlIdToReport) throws Throwable {

        String sql  = "select * " +
                     " from " + m_TablePrefix + "rta_action_log a" +
                     " where a.etl_id = " ;

        // -1 selects the ETL with the highest id instead of a given one.
        if (etlIdToReport == -1) {
            sql += "(select max(e.etl_id) " +
                     " from " + m_TablePrefix + "rta_etl_log e" +
                     ")" ;
        }
        else sql += etlIdToReport ;

        sql += " order by action_id desc" ;

        return openRS(sql) ;

    }

    /**
     * Opens a result set and returns it
     */
    public ResultSet getActionStepLog(int etlIdToReport) throws Throwable {

        String sql  = "select * " +
                      " from " + m_TablePrefix + "rta_step_log s" +
                      " where exists" +
                      "       (select 1" +
                      "          from " + m_TablePrefix + "rta_action_log a" +
                      "         where s.action_id = a.action_id" +
                      "           and a.etl_id = " ;

        // -1 selects the steps of the ETL with the highest id.
        if (etlIdToReport == -1) {
            sql +=  "(select max(e.etl_id) " +
                      " from " + m_TablePrefix + "rta_etl_log e" +
                      ")" ;
        }
        else sql += etlIdToReport ;

        sql += ") order by step_id desc" ;

        return openRS(sql) ;

    }



   /* -----------------------------------------------------------
    *
    *   Installation
    *
    * --------------------------------------------------------- */

   /**
    * Opens connections to the system tables and tries to read from them.
    */
   public static void validateTablePresence(Connection connection, String tablePrefix) throws Throwable {

       for (int i = 0; i < REPOSITORY_TABLES.length; i++) {
           checkTable(REPOSITORY_TABLES[i], connection, tablePrefix) ;
       }

   }

   /**
    * Tries to read from the given table. Throws GxException if it fails.
    */
   public static void checkTable(String tableName, Connection connection, String tablePrefix) throws Throwable {

       String name = tablePrefix + tableName ;
       
       try {
           String sql  = "select * from " + name ;
           ResultSet rs = GxDb.openRS(connection, sql) ;
           GxDb.closeRS(rs) ;
       }

       catch (SQLException e) {
           // Only SQL errors are wrapped with the table name. Other failures propagate unchanged.
           throw new GxException(
                     GxUtils.format("Error reading from %s table:\n%s", name, e.getMessage())) ;
       }

   }

   public String getTablePrefix() {
	   return m_TablePrefix;
   }


   /* -----------------------------------------------------------
    *
    *   ETL stop method
    *
    * --------------------------------------------------------- */

   /**
    * This method is used to check if the ETL with the given id was
    * signalled to stop.
    *
    * Checks if RTA_ETL_LOG.STOP_FLG is set for the given ETL-ID
    */
   public boolean isEtlStopSignalled(IxEtl etl) throws Throwable {

       synchronized (m_SyncRoot) {

           enterConnection() ;
           try {

               String sql = "select t.stop_flg" +
                            " from " + m_TablePrefix + "rta_etl_log t" +
                            " where  t.etl_id = " + etl.getId() ;

               String stopFlag = GxDb.getString(m_Connection, sql) ;
               // Any non-empty flag value counts as a stop signal, not only "Y".
               return GxUtils.notEmpty(stopFlag) ;

           }
           finally {
               leaveConnection() ;
           }

        }

   }

   




   /************************************************************************************
    *
    *    Schedule model
    *
    ************************************************************************************/


   /**
    * Retrieves ids for the given number of log records. Tries
    * to lock the table for the time while the max RTA_LOG id
    * is retrieved and updated in RTA_SEQUENCE table.
    *
    * Use this method if there are several instances of the utility
    * running against the same database.
    *
    * @param connection is an opened db connection
    * @param tablePrefix is the prefix for table names in the db (use "" if none)
    * @param lockClause the clause appended to the select of the sequence row
    *        to lock it
    * @param count number of ids to return
    * @return next sequential numbers
    */
   public static int[] nextvals(Connection connection,
               String tablePrefix, String lockClause, int count) throws Throwable {

       ResultSet rs = null ;

       try {
           GxDb.setAutoCommit(connection, false);
           boolean insert = true ;
           // When the sequence table has no row, a row is inserted, and the first id returned is 1.
           int maxId = count ;

           String sql = "select next_id" +
                        " from " + tablePrefix + "rta_sequence " +
                        lockClause ;

           rs = GxDb.openRS(connection, sql) ;

           try {
               if (rs.next()) {
                   // The row holds the last id already handed out. With next_id 10 and count 3,
                   // maxId is 13, 13 is stored, and the ids returned are 11, 12 and 13.
                   maxId = rs.getInt(1) + count ;
                   insert = false ;
               }
           }
           finally {
               GxDb.closeRS(rs) ;
           }

           sql = insert ?
               "insert into " + tablePrefix + "rta_sequence (next_id) values (?)" :

               "update " + tablePrefix + "rta_sequence" +
               " set next_id = ?" ;

           GxDb.execute(connection, sql, new Object[] { new Integer(maxId) }) ;
           // This commit also commits anything else pending on the connection. The ids are only
           // computed after the new value is stored.
           GxDb.commit(connection) ;

           int[] ids = new int[count] ;

           for (int i = 0; i < count; i++) {
               ids[i] = maxId - count + i + 1 ;
           }

           return ids ;

       }
       finally {

           // Auto-commit is restored even when the select or the write fails.
           GxDb.setAutoCommit(connection);

       }

   }




   
   /* -----------------------------------------------------------
    *
    *   Scheduler-related methods
    *
    * --------------------------------------------------------- */

   /**
    * Retrieves the list of tasks that may be scheduled in the given scheduler.
    *
    * This method makes 2 queries:
    *    - get the task definitions themselves
    *    - get the task run schedules
    *
    */
   public ArrayList getCandidateTaskList(GxScheduler scheduler) throws Throwable {

       // The query text is loaded once and shared by all instances, since these fields are static.
       if (GxUtils.isEmpty(m_SelectTasksQuery)) {
           m_SelectTasksQuery = GxUtils.getFileOrResourceAsString("resource/select_tasks.sql") ;
       }
       if (GxUtils.isEmpty(m_SelectTaskSchedulesQuery)) {
           m_SelectTaskSchedulesQuery = GxUtils.getFileOrResourceAsString("resource/select_task_schedules.sql") ;
       }

       synchronized (m_SyncRoot) {

           enterConnection() ;

           try {
               HashMap  taskMap = new HashMap() ;

               // get the task definitions themselves and the task log data
               ResultSet taskRS = GxDb.openRS(m_Connection, m_SelectTasksQuery) ;

               try {
                   while (taskRS.next()) {

                       String    xml = GxUtils.nvl(taskRS.getString("sched_def_text")) ;
                       Timestamp lastStartTime = taskRS.getTimestamp("last_time_start") ;
                       Timestamp lastEndTime   = taskRS.getTimestamp("last_time_end") ;

                       GxSchedulerTask task = new GxSchedulerTask(scheduler, xml, lastStartTime, lastEndTime) ;
                       String taskName = task.getTaskName() ;

                       // Tasks are keyed by name, so for a duplicate name the last row wins.
                       taskMap.put(taskName, task) ;
                   }
               }
               finally {
                   GxDb.closeRS(taskRS) ;
               }


               // get the task run schedules
               ResultSet scheduleRS = GxDb.openRS(m_Connection, m_SelectTaskSchedulesQuery) ;

               try {
                   while (scheduleRS.next()) {

                       String taskName = GxUtils.nvl(scheduleRS.getString("task_name")) ;
                       GxSchedulerTask task = (GxSchedulerTask) taskMap.get(taskName) ;

                       // Schedule rows for task names that were not loaded above are ignored.
                       if (task != null) {
                           String xml = GxUtils.nvl(scheduleRS.getString("definition_text")) ;

                           task.appendLaunchMomentDefinition(xml);
                       }
                   }

               }
               finally {
                   GxDb.closeRS(scheduleRS) ;
               }

               ArrayList taskList = new ArrayList() ;
               Iterator i = taskMap.keySet().iterator() ;

               while (i.hasNext()) {
                   String taskName = (String) i.next() ;
                   GxSchedulerTask task = (GxSchedulerTask) taskMap.get(taskName) ;

                   // Launch moments are parsed only after all schedule rows have been appended.
                   // The list follows HashMap order, which is unspecified.
                   task.parseLaunchMoments();
                   taskList.add(task) ;
               }

               return taskList ;

           }
           finally {
               leaveConnection() ;
           }
       }

   }

   /**
    * Closes the connection to DB.
    */
   public void release() {
       // The field keeps the closed connection. openConnection reopens it on the next use because
       // it checks isClosed. Scheduler tasks share one logger, so this waits for a call in progress.
       synchronized (m_SyncRoot) {
           GxDb.closeConnection(m_Connection);
       }
   }

   /**
    * Inserts a task launch start to RTA_TASK_LOG. Resets START_NOW flag
    */
   public void startTask(GxSchedulerTask task) throws Throwable {

       synchronized (m_SyncRoot) {
           enterConnection() ;
           GxDb.setAutoCommit(m_Connection, false);

           try {

               String sql  = "insert into " + m_TablePrefix + "rta_task_log" +
                             "            (task_log_id, task_name, time_start)" +
                             "     values (?, ?, ?)" ;

               GxDb.execute(m_Connection, sql, new Object[] {
                            new Integer(task.getId()), task.getTaskName(), task.getStartTime() } ) ;

               // Reset START_NOW flg
               sql  = "update " + m_TablePrefix + "rta_task" +
                      "   set start_now_flg = null" +
                      " where task_name = ?" ;

               GxDb.execute(m_Connection, sql, new Object[] {
                            task.getTaskName() } ) ;

           }
           finally {
               // Whatever statements ran are committed even if the second one failed.
               GxDb.commit  (m_Connection);
               GxDb.setAutoCommit(m_Connection);
               leaveConnection() ;
           }

       }

   }

   /**
    * Updates RTA_TASK_LOG with the task result
    */
   public void closeTask(GxSchedulerTask task) throws Throwable {

       synchronized (m_SyncRoot) {

           enterConnection() ;
           try {

               String sql = "update " + m_TablePrefix + "rta_task_log" +
                            "   set time_end = ?," +
                            "       exit_code = ?," +
                            "       error_message = ?" +
                            " where task_log_id = ?" ;

               GxDb.execute(m_Connection, sql, new Object[] {
                            task.getEndTime(), (task.getExitCode() != -1) ? new Integer(task.getExitCode()) : null,
                            GxUtils.left(task.getErrorMessage(), 2000), new Integer(task.getId()) }) ;

           }
           finally {
               leaveConnection() ;
           }

       }

   }

   /**
    * Loads the selected task definition XML
    */
   public String getTaskXml(String taskName) throws Throwable {

       synchronized (m_SyncRoot) {

           enterConnection() ;
           try {

               String sql  = "select sched_def_text " +
                             " from " + m_TablePrefix + "rta_task" +
                             " where task_name = ?" ;

               return (String) GxDb.getFirstColumn(m_Connection, sql, new Object[] { taskName } ) ;

           }
           finally {
               leaveConnection() ;
           }

       }

   }

   /**
    * Signals the ETL of the given task run to stop by setting STOP_FLG.
    */
   public void stopEtlTask(int taskLogId) throws Throwable {

       synchronized (m_SyncRoot) {
           enterConnection() ;

           try {

               // Every ETL row started by that task run gets the flag.
               String sql  = "update " + m_TablePrefix + "rta_etl_log" +
                             "   set stop_flg = 'Y'" +
                             " where task_log_id = ?" ;

               GxDb.execute(m_Connection, sql, new Object[] {
                            new Integer(taskLogId) } ) ;

           }
           finally {
               leaveConnection() ;
           }

       }

   }

}
