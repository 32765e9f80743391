/*
 * Adds optional table monitoring around a SQL action. The XML constructor enables it only when the
 * Monitoring child is "true" in any case, and takes table names from the Tables child.
 * setConnectionInfo starts monitoring before the base class runs, and finish stops it before the
 * base finish. Failures in either phase become warnings instead of exceptions. A static flag
 * shared by all instances can switch monitoring off everywhere.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxException;
import com.selteria.etl.util.GxSqlException;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.w3c.dom.Element;

public abstract class GxMonitoredSqlAction extends GxAbstractSqlAction {

	protected ArrayList m_TablesToMonitor = new ArrayList();

	/**
	 * Static, so enable/disable affects every instance of this class and its subclasses at once.
	 */
	protected static boolean m_TableMonitoringStatus = true;

	public GxMonitoredSqlAction(String sql, String prefix) throws Throwable {
		super(sql, prefix);
	}

	public GxMonitoredSqlAction(File scriptFile, String prefix)
			throws Throwable {
		super(scriptFile, prefix);
	}

	public GxMonitoredSqlAction(String sql, Connection connection)
			throws Throwable {
		super(sql, connection);
	}

	public GxMonitoredSqlAction(File scriptFile, Connection connection)
			throws Throwable {
		super(scriptFile, connection);
	}

	public GxMonitoredSqlAction(Element el) throws Throwable {
		super(el);

		String monitoringFlag = GxUtils.nvl(GxXmlUtils.getChildNodeValue(el,
				"Monitoring"));

		if ("true".equalsIgnoreCase(monitoringFlag)) {
			String tableNames = GxUtils.nvl(GxXmlUtils.getChildNodeValue(el,
					"Tables"));

			String tables[] = GxUtils.parseCSV(tableNames);
			m_TablesToMonitor.addAll(GxUtils.arrayToList(tables));
		}
	}

	/**
	 * Stopping comes before the base finish; stopTableMonitoring skips all work when m_Connection
	 * is null.
	 */
	protected void finish() {
		stopTableMonitoring();
		super.finish();
	}

	public static boolean isTableMonitoringEnabled() {
		return (m_TableMonitoringStatus);
	}

	public static void enableTableMonitoring() {
		m_TableMonitoringStatus = true;
	}

	public static void disableTableMonitoring() {
		m_TableMonitoringStatus = false;
	}

	/**
	 * Returns list of tables monitored within action.
	 */
	public ArrayList getTablesToMonitor() {
		return (m_TablesToMonitor);
	}

	/**
	 * Does nothing when the global flag is off or no tables are listed; any error is recorded as a
	 * warning, with GxSqlException also adding its SQL text.
	 */
	public void startTableMonitoring() {
		try {
			if (isTableMonitoringEnabled()
					&& getTablesToMonitor().size() > 0) {
				prepareForTableMonitoring();
			}
		} catch (GxSqlException e) {
			addWarning("Starting table monitoring: " + e.getMessage() + "\r\n"
					+ e.getSql());
		} catch (Throwable t) {
			addWarning("Starting table monitoring: "
					+ GxUtils.getExceptionStackTrace(t));
		}
	}

	public void stopTableMonitoring() {
		try {
			if (m_Connection != null) {
				if (isTableMonitoringEnabled() && getTablesToMonitor().size() > 0) {
					// Results are extracted before monitoring is terminated.
					extractTableMonitoringResults();
					terminateTableMonitoring();
				}
			}
		} catch (SQLException e) {
			addWarning("Stopping table monitoring: " + e.getMessage());
		} catch (Throwable t) {
			addWarning("Stopping table monitoring: "
					+ GxUtils.getExceptionStackTrace(t));
		}
	}

	/**
	 * These default hooks throw, so a subclass that lists tables without overriding them only
	 * produces a "not supported" warning.
	 */
	protected void prepareForTableMonitoring() throws Throwable {
		throw new GxException("Table monitoring is not supported in "
				+ this.getClass().getName());
	}

	protected void terminateTableMonitoring() throws Throwable {
		throw new GxException("Table monitoring is not supported in "
				+ this.getClass().getName());
	}

	protected void extractTableMonitoringResults() throws Throwable {
		throw new GxException("Table monitoring is not supported in "
				+ this.getClass().getName());
	}

	protected void setConnectionInfo() throws Throwable {
		// Monitoring starts before the base class sets connection info.
		startTableMonitoring();

		super.setConnectionInfo();
	}

}
