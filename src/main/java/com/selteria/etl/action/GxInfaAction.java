/*
 * Runs an Informatica session through an external command and reads its outcome from the
 * Informatica log through GxInfaLog. Command, user, password, server and session log directory
 * come from the ETL configuration under a prefix, and from them a start command and a stop command
 * are built, with the start command becoming the line the process runs. Before the process starts,
 * runAction stores the highest session run id in the log, and the finished check and the session
 * lookup both receive that id. After the session, performPostSessionActions turns the last error
 * into an error or a warning and adds one step for each target row. Abort runs the stop command to
 * completion before destroying the process.
 */
package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.GxDb;
import com.selteria.etl.util.GxPostActionValidator;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.sql.ResultSet;
import java.util.HashMap;

import org.w3c.dom.Element;

public class GxInfaAction extends GxExeAction
	implements IxPostValidatorAction
{
	/**
	 * Key suffixes appended to the prefix, for example prefix "connection.DW" reads
	 * "connection.DW.command".
	 */
	public static final String COMMAND = "command";
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";
	public static final String SERVER = "server";
	public static final String SESSION_LOG_DIR = "session_log_dir";

	protected static final String DEFAULT_PREFIX = "Informatica";
	/**
	 * A session log file name starting with this token has it replaced by the configured log
	 * directory.
	 */
	protected static final String LOG_DIR = "$PMSessionLogDir";
	// Informatica error codes that are reported as warnings instead of errors
	protected static final int WARNING_CODES[] =
		{
			1079,
			1103,
			1127,
			3015,
			3033,
			3034,
			2137,
			2143,
			2234,
			2236,
			2248,
			2251,
			2253,
			12954,
			12955,
			32020,
			32097,
			32098,
			32103,
			32121,
			4032,
			6073,
			6109,
			6110,
			6111,
			6112,
			6167,
			8184,
		};

	protected String m_SessionName;
	protected String m_StartCmd;
	protected String m_StopCmd;
	protected String m_Command;
	protected String m_UserName;
	protected String m_Password;
	protected String m_Server;
	protected String m_LogDir;
	/**
	 * Highest session run id present in the log before this run starts.
	 */
	protected int m_MaxSessionId;
	/**
	 * Stays 0 until performPostSessionActions reads the session record.
	 */
	protected int m_SessionId;
	protected HashMap m_SessionMap;
	protected String m_Prefix;

	protected GxInfaLog m_InfaLog;

// Constructors
	public GxInfaAction(String sessionName) throws Throwable
	{
		initialize(sessionName, DEFAULT_PREFIX);
	}

	public GxInfaAction(String sessionName, String prefix) throws Throwable
	{
		initialize(sessionName, prefix);
	}

	public GxInfaAction(Element parent)
		throws Throwable
	{
		// The dummy constructor leaves exit codes at the default, where only 0 is valid.
		super(parent, null);
		String sessionName = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "SessionName"));
		String prefix = "connection." + GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Connection"));
		initialize(sessionName, prefix);
	}

// Methods
	protected void initialize(String sessionName, String prefix)
		throws Throwable
	{
		addValidator(new GxPostActionValidator());

		m_SessionName = sessionName;
		m_Prefix = prefix;

		// The session name serves as the action name only when no name is set yet.
		if (GxUtils.isEmpty(m_Name)) m_Name = m_SessionName;

		IxConfig config = GxEtlRunner.getEtlConfig();

		m_Command = config.get(m_Prefix + "." + COMMAND);
		m_UserName = config.get(m_Prefix + "." + USER_NAME);
		m_Password = config.get(m_Prefix + "." + PASSWORD);
		m_Server = config.get(m_Prefix + "." + SERVER);
		// The log directory is optional; when it is empty, getLogFileNames adds no session log.
		m_LogDir = config.get(m_Prefix + "." + SESSION_LOG_DIR,"");

		// For example command "cmd", user "u", password "p", server "s" and session "X" give cmd
		// start u p s "X" 1 1; the stop command has one trailing 1 fewer.
		m_StartCmd = GxUtils.format
			(
				"%s start %s %s %s \"%s\" 1 1",
				m_Command, m_UserName, m_Password, m_Server, m_SessionName
			);

		m_StopCmd = GxUtils.format
			(
				"%s stop %s %s %s \"%s\" 1",
				m_Command, m_UserName, m_Password, m_Server, m_SessionName
			);

		m_CmdLine = m_StartCmd;
	}

	protected void runAction()
		throws Throwable
	{
		// The log is opened and the highest run id read before super.runAction starts the process,
		// so the id excludes this run.
		m_InfaLog = new GxInfaLog(m_Prefix);
		m_MaxSessionId = m_InfaLog.getMaxSessionRunId();
		super.runAction();
	}

	public void abort()
		throws Throwable
	{
		try
		{
			// The stop command runs as its own GxExeAction and is waited on before the start
			// process is destroyed.
			GxExeAction.exec(m_StopCmd); // synchronously
		}
		catch (Throwable e)
		{
			// ignore errors here - the process could have already finished
		}
		super.abort();
	}

	public static IxAction start(String sessionName)
		throws Throwable
	{
		IxAction action = new GxInfaAction(sessionName);
		action.run();
        return action;
	}

	public static IxAction exec(String sessionName)
		throws Throwable
	{
		IxAction action = start(sessionName);
		action.waitFor();
        return action;
	}

	protected boolean isFinished()
		throws Throwable
	{
        // A return of -1 means no matching session run is found yet, so polling continues.
        return m_InfaLog.getSessionId(m_SessionName, m_MaxSessionId) != -1;
	}

	public String getExitCodeMessage()
		throws Throwable
	{
		// Exit code 0 adds no error and returns an empty message.
		if (m_ExitCode == 0) return "";

		String msg;
		switch (m_ExitCode)
		{
        case 1:
            msg = GxUtils.format("Can't connect to Informatica server <%s>.", m_Server);
            break;
        case 2:
            msg = GxUtils.format("Session <%s> doesn't exist.", m_SessionName);
            break;
        case 3:
            msg = "Server doesn't acknowledged request or another error. See server log for details.";
            break;
        case 4:
            // the password is masked in the reported command line
            msg = GxUtils.format("Wrong parameters <%s> were passed.",
                GxUtils.format("%s start %s %s %s \"%s\" 1 1", m_Command, m_UserName, "********", m_Server, m_SessionName));
            break;
        case 5:
            msg = "Internal Informatica error occurred. Contact Informatica techical support.";
            break;
        case 7:
			msg = GxUtils.format("Invalid user name <%s> or password <%s> used.", m_UserName, "********");
			break;
        case 8:
            msg = GxUtils.format("User <%s> doesn't have appropriate permission to start session <%s>.", m_UserName, m_SessionName);
            break;
        case 9:
            msg = "Informatica Server timed out while waiting for the request.";
            break;
        case 10:
            msg = "Connection with Informatica Server wal lost during waiting for session end.";
            break;
        case 13:
            msg = "Environment variable for user name is not defined.";
            break;
        case 14:
            msg = "Environment variable for password is not defined.";
            break;
        case 15:
            msg = "Environment variable for user name is missing.";
            break;
        case 16:
            msg = "Environment variable for password is missing.";
            break;
        case 17:
            msg = "Parameter file doesn't exist.";
            break;
        case 18:
            msg = "Parameter file is incorrect.";
            break;
        default:
            msg = "Unknown exit code.";
		}
		// The message is recorded as an error with the code appended, and the action's error text
		// is returned.
		addError(GxUtils.format("%s (Exit code=%s)", msg, "" + m_ExitCode));
		return getError();
	}

	public void performPostSessionActions()
		throws Throwable
	{
		ResultSet targetRS = null;
		try
		{
			// When the log has no record for the session, an error is added and the failure
			// exception ends post actions at once, so no steps are added and the row count is not
			// checked.
			m_SessionMap = m_InfaLog.getSessionInfo(m_SessionName, m_MaxSessionId);
			if (m_SessionMap == null)
			{
				addError("There are no record for session in Informatica session log");
				throw new GxRunnableFailureException(this, getError()); // immediately terminate
			}

			// The session id is later used by getOemCd and to fetch the session targets.
			m_SessionId = ((Number)m_SessionMap.get("SESSION_SEQ_ID")).intValue();

			// Last error - if present - is added as an error or a warning
			String msg = GxUtils.nvl((String)m_SessionMap.get("LAST_ERROR")).trim();

			int errorCode = ((Number)m_SessionMap.get("LAST_ERRCODE")).intValue();

			// error codes listed in WARNING_CODES are reported as warnings
			if (errorCode != 0 && GxUtils.indexOf(WARNING_CODES, errorCode) == -1)
			{
				addError(msg);
			}
			else
			{
				if (!"No errors encountered.".equalsIgnoreCase(msg))
				{
					addWarning(msg); // if there are warnings
				}
			}

			targetRS = m_InfaLog.getSessionTargets(m_SessionId);
			while (targetRS.next())
			{
				HashMap columnMap = GxDb.rowToMap(targetRS);
				// success/failed rows below
				IxActionStep step = new GxInfaActionStep(this, columnMap);
				m_Steps.add(step);
			}
		}
		finally
		{
			// The target result set is closed even if building a step fails.
			if (targetRS != null) targetRS.close();
		}

		checkRowCount();
	}

	public String getOemCd()
		throws Throwable
	{
		// Before the session record is read the id is 0 and the superclass value is used.
		return m_SessionId == 0 ? super.getOemCd() : "" + m_SessionId;
	}

	public String getActionType()
	{
		return "INFA_SESSION";
	}

	// include session log
	public String[] getLogFileNames()
		throws Throwable
	{
		if (m_SessionMap != null && GxUtils.notEmpty(m_LogDir))
		{
			String logFileName = (String)m_SessionMap.get("LOG_FNAME");
			if (logFileName.startsWith(LOG_DIR))
			{
				// For example "$PMSessionLogDir/s.log" with log directory "/logs" becomes
				// "/logs/s.log".
				logFileName = m_LogDir + logFileName.substring(LOG_DIR.length());
			}

			// The check keeps repeated calls from adding the same session log twice.
			if (!m_LogFileNames.contains(logFileName))
			{
				addLogFileName(logFileName);
			}
		}
		return super.getLogFileNames();

	}

	public void cleanUp()
	{
		super.cleanUp();
		// The log is null when runAction never ran.
		if (m_InfaLog != null) m_InfaLog.close();
	}

}
