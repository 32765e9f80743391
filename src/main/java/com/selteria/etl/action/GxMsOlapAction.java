package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.util.GxPostActionValidator;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The <code>GxMsOlapAction</code> class processes an OLAP database through
 * the process cubes script (self-validating).
 * 
 */
public class GxMsOlapAction extends GxExeAction implements IxPostValidatorAction {

	/**
	 * The process cubes script name.
	 */
	protected static final String COMMAND = "PROCESS_CUBES.WSF";
	/**
	 * The server name.
	 */
	protected String m_ServerName = "";
	/**
	 * The database name.
	 */
	protected String m_DatabaseName = "";
	/**
	 * The log file name.
	 */
	protected String m_LogFileName;
	/**
	 * The name of a result file with results of execution.
	 */
	protected String m_ResultFileName;

	/**
	 * Constructs the action.
	 * 
	 * @param serverName
	 *            The server name.
	 * @param databaseName
	 *            The database name.
	 */
	public GxMsOlapAction(String serverName, String databaseName) throws Throwable {
		super();
		initialize(serverName, databaseName);
	}

	/**
	 * Constructs the action.
	 * 
	 * @param configPrefix
	 *            The etl.xml config name prefix.
	 */
	public GxMsOlapAction(String configPrefix) throws Throwable {
		super();
		// Reads the settings "<prefix>.server" and "<prefix>.database" from etl.xml.
		initialize(GxEtlRunner.getEtlConfig().get(new StringBuffer(1024).append(configPrefix).append(".server")
				.toString()), GxEtlRunner.getEtlConfig().get(
				new StringBuffer(1024).append(configPrefix).append(".database").toString()));
	}

	/**
	 * Constructs the action from a flow: its Connection names the MsOlapConnection, whose server
	 * and database are read as "connection.<Connection>.server" and ".database".
	 */
	public GxMsOlapAction(Element parent) throws Throwable {
		super(parent, null);
		String prefix = "connection." + GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Connection"));
		initialize(GxEtlRunner.getEtlConfig().get(prefix + ".server"), GxEtlRunner.getEtlConfig().get(prefix + ".database"));
	}

	/**
	 * Unlike GxMsOlap2Action there is no "validation" fallback, so any exception from getEtlName
	 * propagates out of the constructor.
	 */
	protected void initialize(String serverName, String databaseName) throws Throwable {
		insertValidator(new GxPostActionValidator());
		m_ServerName = serverName;
		m_DatabaseName = databaseName;
		String name = new StringBuffer(1024).append(GxEtlRunner.getEtlName()).append("__").append(m_ServerName).append(
				"__").append(m_DatabaseName).toString().replace(' ', '_');
		m_LogFileName = new StringBuffer(1024).append(name).append(".log").toString();
		addLogFileName(m_LogFileName);
		// The result file shares the log's base name with ".xml", for example
		// "nightly_load__OLAP1__Sales.xml".
		m_ResultFileName = new StringBuffer(1024).append(name).append(".xml").toString();
		// Each argument is wrapped in double quotes so names containing spaces reach the script as
		// single arguments.
		m_CmdLine = GxUtils.format("cscript //nologo \"%s\" \"%s\" \"%s\" \"%s\" \"%s\"", COMMAND, m_ServerName,
				m_DatabaseName, m_LogFileName, m_ResultFileName);
		if (GxUtils.isEmpty(m_Name)) m_Name = new StringBuffer(1024).append(m_DatabaseName).append('@').append(m_ServerName).toString();
	}

	protected void runAction() throws Throwable {
		deleteLogFiles();
		// delete the result file if it exists
		new File(m_ResultFileName).delete();
		super.runAction();
	}

	/**
	 * Starts the action.
	 * 
	 * @param configPrefix
	 *            The etl.xml config name prefix.
	 * @return The actionn that has been started.
	 */
	public static IxAction start(String configPrefix) throws Throwable {
		IxAction action = new GxMsOlapAction(configPrefix);
		action.run();
		return action;
	}

	/**
	 * Starts the action.
	 * 
	 * @param serverName
	 *            The server name.
	 * @param databaseName
	 *            The database name.
	 * @return The action that has been started.
	 */
	public static IxAction start(String serverName, String databaseName) throws Throwable {
		IxAction action = new GxMsOlapAction(serverName, databaseName);
		action.run();
		return action;
	}

	/**
	 * Creates the runs the process cubes action.
	 * 
	 * @param configPrefix
	 *            The etl.xml config name prefix.
	 * @return The action that has been executed.
	 */
	public static IxAction exec(String configPrefix) throws Throwable {
		IxAction action = start(configPrefix);
		action.waitFor();
		return action;
	}

	/**
	 * Creates the runs the process cubes action.
	 * 
	 * @param serverName
	 *            The server name.
	 * @param databaseName
	 *            The database name.
	 * @return The action that has been executed.
	 */
	public static IxAction exec(String serverName, String databaseName) throws Throwable {
		IxAction action = start(serverName, databaseName);
		action.waitFor();
		return action;
	}

	/**
	 * Exit code 0 returns "" without recording an error. Codes 1 to 5 get a specific message, and
	 * any other code gets only the server, database and command-line details.
	 */
	public String getExitCodeMessage() throws Throwable {
		String message = "";
		if (m_ExitCode == 0)
			return message;
		switch (m_ExitCode) {
		case 1:
			message = "CSCRIPT can't run " + COMMAND;
			break;
		case 2:
			message = COMMAND + " reported invalid number of parameters.";
			break;
		case 3:
			message = "Connect to server was unsuccessful.";
			break;
		case 4:
			message = "Database was not found on the server.";
			break;
		case 5:
			message = "Database processing failed.";
			break;
		default:
			break;
		}
		message = new StringBuffer(1024).append(message).append(
				GxUtils.format("\nServer: <%s>\nDatabase: <%s>\n\nCommand line: <%s>", m_ServerName, m_DatabaseName,
						m_CmdLine)).toString();
		// Records text such as "Database processing failed.\nServer: <OLAP1>…(Exit code=5)" and
		// returns the action's accumulated error.
		addError(GxUtils.format("%s (Exit code=%s)", message, new StringBuffer(100).append("").append(m_ExitCode)
				.toString()));
		return getError();
	}

	public String getActionType() {
		return "MSOLAP";
	}

	/**
	 * A missing result file adds no error. If an error node is present, its message attribute is
	 * used, or its description when the message is empty.
	 */
	public void performPostSessionActions() throws Throwable {
		// check for file exists (proceed if not)
		if (!new File(m_ResultFileName).exists())
			return;
		// load the result file
		Document doc = GxXmlUtils.createDocument(m_ResultFileName);
		Element rootNode = doc.getDocumentElement();
		// check for optional error node
		Element errorNode = GxXmlUtils.getFirstNamedChild(rootNode, "error");
		if (errorNode != null) {
			String message = GxXmlUtils.getAttributeValue(errorNode, "message");
			String description = GxXmlUtils.getAttributeValue(errorNode, "description");
			String error = GxUtils.notEmpty(message) ? message : description;
			addError(error);
		}
	}

}
