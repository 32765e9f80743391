package com.selteria.etl.action;

import com.selteria.etl.util.GxDb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

public class GxInfaLog {

	/**
	 * Database connection.
	 */
	protected Connection m_Connection;

	/**
	 * Constructor.
	 * <p>
	 * Opens connection using parameters with given prefix.
	 */
	public GxInfaLog(String connectionPrefix) throws Throwable {
		m_Connection = GxDb.openConnection(connectionPrefix);
	}

	/**
	 * Returns max value of session run ID.
	 */
	public int getMaxSessionRunId() throws Throwable {
		String sql = "select max(sl.session_seq_id) from opb_session_log sl";
		return GxDb.getInt(m_Connection, sql);
	}

	/**
	 * Returns ID of the session run.
	 * 
	 * @param sessionName
	 *            Name of the session in form "FOLDER_NAME:SESSION_NAME".
	 * @param startFromId
	 *            Session run IDs greater than this one are checked.
	 * @return ID of the session or -1 if such session was not found.
	 * @throws Throwable
	 */
	public int getSessionId(String sessionName, int startFromId)
			throws Throwable {
		HashMap info = getSessionInfo(sessionName, startFromId);
		// A null map means no run newer than startFromId was found. The column value is read as a
		// Number so that any numeric type the driver returns can be converted.
		return info != null ? ((Number) info.get("SESSION_SEQ_ID")).intValue()
				: -1;
	}

	/**
	 * Returns information about session run.
	 * 
	 * @param sessionName
	 *            Name of the session in form "FOLDER_NAME:SESSION_NAME".
	 * @param startFromId
	 *            Session run IDs greater than this one are checked.
	 * @return Map with the session log columns of the session run, including
	 *         SESSION_SEQ_ID and LOG_FNAME.
	 */
	public HashMap getSessionInfo(String sessionName, int startFromId)
			throws Throwable {
		// sessionName must contain ':'; without one, indexOf returns -1 and substring(0, -1)
		// throws. Only the first ':' splits, so "F:S:X" gives folder "F" and session "S:X".
		int i = sessionName.indexOf(':');
		String folderName = sessionName.substring(0, i);
		String name = sessionName.substring(i + 1);

		// quotes are doubled so the names stay inside the SQL literals
		StringBuffer sql = new StringBuffer()
				.append("select sl.*, ls.log_fname  ")
				.append("from opb_session_log  sl,      ")
				.append(" opb_load_session ls,      ")
				.append(" opb_subject      s")
				.append(" where sl.session_id = ls.session_id   ")
				.append("and s.subj_id = ls.subj_id   ")
				.append("and s.subj_name = '").append(folderName.replace("'", "''")).append("'")
				.append("   and ls.sessname = '").append(name.replace("'", "''")).append("'")
				.append("   and sl.session_seq_id > ").append(startFromId)
				.append(" order by sl.session_seq_id");

		return GxDb.getRow(m_Connection, sql.toString());
	}

	/**
	 * Returns session's log information about targets.
	 * 
	 * @param sessionId
	 *            ID of the session run.
	 * @return Result set with the target log rows of the session run.
	 */
	public ResultSet getSessionTargets(int sessionId) throws Throwable {
		StringBuffer sql = new StringBuffer()
				.append("select t.*  ")
				.append("from opb_sess_targ_log t ")
				.append("where t.session_seq_id = ").append(sessionId);

		// The caller receives an open ResultSet and is responsible for closing it.
		return GxDb.openRS(m_Connection, sql.toString());
	}

	/**
	 * Closes connection opened in c'tor.
	 */
	public void close() {
		GxDb.closeConnection(m_Connection);
	}

}
