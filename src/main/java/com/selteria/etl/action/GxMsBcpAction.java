package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.GxPostActionValidator;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Action for bulk exporting/importing data to/from Microsoft SQL Server tables
 * using command line utility <b>BCP</b> from Microsoft SQL Server installation.
 */
public class GxMsBcpAction extends GxAbstractBulkLoadAction implements
    IxPostValidatorAction {

  /**
   * Constant for importing data into a table ("in").
   */
  public static final int BCP_IN = 0;

  /**
   * Constant for exporting data from a query ("queryout").
   */
  public static final int BCP_OUT = 1;

  /**
   * Prefix of the configuration parameters of BCP actions.
   */
  protected static final String BCP_PREFIX = "BCP";

  /**
   * Parameter name for database user name.
   */
  public static final String USER_NAME = "user_name";

  /**
   * Parameter name for database password.
   */
  public static final String PASSWORD = "password";

  /**
   * Parameter name for database server name.
   */
  public static final String SERVER = "server_name";

  /**
   * Data transfer direction: IN or OUT.
   */
  protected int m_Direction;

  /**
   * Database user name.
   */
  protected String m_UserName;

  /**
   * Database password.
   */
  protected String m_Password;

  /**
   * Database server name.
   */
  protected String m_ServerName;

  /**
   * Name of the table or SQL query string.
   */
  protected String m_QueryTable;

  protected String m_FormatFile;

  protected String m_Options;

  protected String m_ExeName = "bcp";

  /**
   * Constructor.
   * 
   * @param direction
   *          Data transfer direction ({@link #BCP_IN} or {@link #BCP_OUT}).
   * @param userName
   *          Database user name.
   * @param password
   *          Database password.
   * @param serverName
   *          Database server name.
   * @param query
   *          Name of the table for exporting/importing data or SQL query string
   *          for exporting data.
   * @param options
   *          Space separated list of BCP command options.
   * @throws Throwable
   */
  public GxMsBcpAction(int direction, String userName, String password,
      String serverName, String query, String formatFile,
      String dataFile, String options) throws Throwable {
    super(dataFile);
    initialize(direction, userName, password, serverName, query, formatFile,
        dataFile, options);
  }

  /**
   * Alternative constructor with empty options list.
   * 
   * @param direction
   *          Data transfer direction ({@link #BCP_IN} or {@link #BCP_OUT}).
   * @param userName
   *          Database user name.
   * @param password
   *          Database password.
   * @param serverName
   *          Database server name.
   * @param query
   *          Name of the table for exporting/importing data or SQL query string
   *          for exporting data.
   * @throws Throwable
   */
  public GxMsBcpAction(int direction, String userName, String password,
      String serverName, String query, String formatFile, String dataFile)
      throws Throwable {
    this(direction, userName, password, serverName, query, formatFile, dataFile,
        "");
  }

  /**
   * Constructor with connection prefix as a parameter.
   * 
   * @param direction
   *          Data transfer direction ({@link #BCP_IN} or {@link #BCP_OUT}).
   * @param connectionPrefix
   *          Prefix of section of configuration containing database connection
   *          parameters.
   * @param query
   *          Name of the table for exporting/importing data or SQL query string
   *          for exporting data.
   * @param options
   *          Space separated list of BCP command options.
   * @throws Throwable
   */
  public GxMsBcpAction(int direction, String connectionPrefix, String query,
      String formatFile, String dataFile, String options) throws Throwable {
    super(dataFile);
    initialize(direction, connectionPrefix, query, formatFile, dataFile,
        options);
  }

  /**
   * Constructor with connection prefix as a parameter and empty options list.
   * 
   * @param direction
   *          Data transfer direction ({@link #BCP_IN} or {@link #BCP_OUT}).
   * @param connectionPrefix
   *          Prefix of section of configuration containing database connection
   *          parameters.
   * @param query
   *          Name of the table for exporting/importing data or SQL query string
   *          for exporting data.
   * @throws Throwable
   */
  public GxMsBcpAction(int direction, String connectionPrefix, String query,
      String formatFile, String dataFile) throws Throwable {
    this(direction, connectionPrefix, query, formatFile, dataFile, "");
  }

  /**
   * XML document constructor.
   * 
   * @param element
   *          Action configuration XML element.
   * @throws Throwable
   */
  public GxMsBcpAction(Element element) throws Throwable {
    super(element);
    String export = GxUtils.nvl(GxXmlUtils.getChildNodeValue(element, "Export"));
    // Only "TRUE", ignoring case, means export. A missing or other value means import.
    int direction = export.equalsIgnoreCase("TRUE") ? BCP_OUT : BCP_IN;

    m_DataFile = GxUtils.nvl(GxXmlUtils.getChildNodeValue(element, "File"));
    String connectionPrefix = GxUtils.nvl(GxXmlUtils.getChildNodeValue(element,
        "Connection"));
    String query = GxUtils.nvl(GxXmlUtils.getChildNodeValue(element, "Query"));
    String formatFile = GxUtils.nvl(GxXmlUtils.getChildNodeValue(element, "FormatFile"));
    String options = GxUtils.nvl(GxXmlUtils.getChildNodeValue(element, "Options"));
    // "connection." is prefixed to the configured name, so Connection "dw" reads keys like
    // "connection.dw.user_name".
    initialize(direction, "connection." + connectionPrefix, query, formatFile,
        m_DataFile, options);
  }

  /**
   * Initialize action parameters.
   * 
   * @param direction
   *          Data transfer direction ({@link #BCP_IN} or {@link #BCP_OUT}).
   * @param connectionPrefix
   *          Prefix of section of configuration containing database connection
   *          parameters.
   * @param query
   *          Name of the table for exporting/importing data or SQL query string
   *          for exporting data.
   * @param options
   *          Space separated list of BCP command options.
   * @throws Throwable
   */
  protected void initialize(int direction, String connectionPrefix,
      String query, String formatFile, String dataFile, String options)
      throws Throwable {
    IxConfig config = GxEtlRunner.getEtlConfig();
    // The user, password and server come from the keys <prefix>.user_name, <prefix>.password and
    // <prefix>.server_name.
    initialize(direction, config.get(connectionPrefix + "." + USER_NAME),
        config.get(connectionPrefix + "." + PASSWORD),
        config.get(connectionPrefix + "." + SERVER), query, formatFile,
        dataFile, options);
  }

  /**
   * Initialize action properties.
   * 
   * @param direction
   *          Data transfer direction ({@link #BCP_IN} or {@link #BCP_OUT}).
   * @param userName
   *          Database user name.
   * @param password
   *          Database password.
   * @param serverName
   *          Database server name.
   * @param query
   *          Name of the table for exporting/importing data or SQL query string
   *          for exporting data.
   * @param options
   *          Space separated list of BCP command options.
   * @throws Throwable
   */
  protected void initialize(int direction, String userName, String password,
      String serverName, String query, String formatFile, String dataFile,
      String options) throws Throwable {
    insertValidator(new GxPostActionValidator());
    m_Direction = direction;
    m_UserName = userName;
    m_Password = password;
    m_ServerName = serverName;
    m_QueryTable = query;
    m_FormatFile = formatFile;
    // This must run before m_CmdLine is built, because the command line reads m_BadFileName and
    // the first entry of m_LogFileNames.
    setFileNames(m_FormatFile);
    m_Options = options;
    IxConfig config = GxEtlRunner.getEtlConfig();
    // The "BCP.BCP_NAME" setting overrides the executable name, which defaults to "bcp".
    m_ExeName = config.get(BCP_PREFIX + "." + "BCP_NAME", m_ExeName);

    if (GxUtils.isEmpty(m_Name)) {
      // With no name set, format "t.fmt" and data "t.dat" give the name "t.fmt/t.dat".
      m_Name = m_FormatFile + "/" + m_DataFile;
    }
    // Example for BCP_IN: bcp "dbo.T" in t.dat -S <server> -U <user> -P <password> -f t.fmt -e
    // <bad file> -o <log file> -m 1 <options>. Only the query or table is quoted, so it may
    // contain spaces and other values may not. Any direction other than BCP_IN produces
    // "queryout". "-m 1" sets bcp's maximum error count to 1.
    m_CmdLine = GxUtils.format("%s \"%s\" %s %s -S %s -U %s -P %s -f %s -e %s -o %s -m 1 %s",
        m_ExeName, m_QueryTable, (m_Direction == BCP_IN ? "in"
            : "queryout"), m_DataFile, m_ServerName, m_UserName,
        m_Password, m_FormatFile, m_BadFileName, (String) m_LogFileNames.get(0),
        m_Options);
  }

  /**
   * Start bulk load action with given parameters (as in constructors).
   */
  public static IxAction start(int direction, String connectionUserName,
      String connectionPassword, String connectionServerName,
      String query, String formatFile, String dataFile, String options)
      throws Throwable {
    IxAction action = new GxMsBcpAction(direction, connectionUserName,
        connectionPassword, connectionServerName, query, formatFile,
        dataFile, options);
    // The action is started without waiting for it. The exec variants also call waitFor.
    action.run();
    return action;
  }

  /**
   * Start bulk load action with given parameters (as in constructors).
   */
  public static IxAction start(int direction, String connectionUserName,
      String connectionPassword, String connectionServerName,
      String query, String formatFile, String dataFile) throws Throwable {
    return (start(direction, connectionUserName, connectionPassword,
        connectionServerName, query, formatFile, dataFile, ""));
  }

  /**
   * Start bulk load action with given parameters (as in constructors).
   */
  public static IxAction start(int direction, String connectionPrefix,
      String query, String formatFile, String dataFile, String options)
      throws Throwable {
    IxAction action = new GxMsBcpAction(direction, connectionPrefix, query,
        formatFile, dataFile, options);
    action.run();
    return action;
  }

  /**
   * Start bulk load action with given parameters (as in constructors).
   */
  public static IxAction start(int direction, String connectionPrefix,
      String query, String formatFile, String dataFile) throws Throwable {
    return start(direction, connectionPrefix, query, formatFile, dataFile,
        "");
  }

  /**
   * Start bulk load action with given parameters (as in constructors) and wait
   * for it to finish.
   */
  public static IxAction exec(int direction, String connectionUserName,
      String connectionPassword, String connectionServerName,
      String query, String formatFile, String dataFile, String options)
      throws Throwable {
    IxAction action = start(direction, connectionUserName, connectionPassword,
        connectionServerName, query, formatFile, dataFile, options);
    action.waitFor();
    return action;
  }

  /**
   * Start bulk load action with given parameters (as in constructors) and wait
   * for it to finish.
   */
  public static IxAction exec(int direction, String connectionUserName,
      String connectionPassword, String connectionServerName,
      String query, String formatFile, String dataFile) throws Throwable {
    return exec(direction, connectionUserName, connectionPassword,
        connectionServerName, query, formatFile, dataFile, "");
  }

  /**
   * Start bulk load action with given parameters (as in constructors) and wait
   * for it to finish.
   */
  public static IxAction exec(int direction, String connectionPrefix,
      String query, String formatFile, String dataFile, String options)
      throws Throwable {
    IxAction action = start(direction, connectionPrefix, query, formatFile,
        dataFile, options);
    action.waitFor();
    return action;
  }

  /**
   * Start bulk load action with given parameters (as in constructors) and wait
   * for it to finish.
   */
  public static IxAction exec(int direction, String connectionPrefix,
      String query, String formatFile, String dataFile) throws Throwable {
    return exec(direction, connectionPrefix, query, formatFile, dataFile,
        "");
  }

  /**
   * Executes action.
   * 
   * @throws Throwable
   */
  protected void perform() throws Throwable {
    // deleteFiles runs before the bulk command starts.
    deleteFiles();
    super.perform();
  }

  /**
   * Returns action type for logging.
   */
  public String getActionType() {
    return "MSSQL_BCP_"
        + (m_Direction == BCP_IN ? "IN"
            : "OUT");
  }

  public void performPostSessionActions() throws Throwable {

    final String logFileName = (String) m_LogFileNames.get(0);

    // Without a log file, no step is recorded and checkRowCount is skipped.
    if (!new File(logFileName).exists()) {
      return;
    }

    boolean found = false;
    int succeedRows = 0;
    int failedRows = 0;

    String stepName = (m_Direction == BCP_IN ? "LOAD" : "EXTRACT");
    // The format file name loses its last extension and is upper-cased, so "orders.fmt" becomes
    // "ORDERS". A directory part is kept, so "dir/orders.fmt" becomes "DIR/ORDERS".
    String tableName = (m_FormatFile.lastIndexOf('.') == -1
        ? m_FormatFile
        : m_FormatFile.substring(0, m_FormatFile.lastIndexOf('.')))
        .toUpperCase();

    ArrayList list = GxUtils.getFileAsStringList(logFileName);
    for (Iterator it = list.iterator(); it.hasNext();) {
      String s = ((String) it.next()).trim();

      // Scanning stops at the first count line. For "1500 rows copied.", the first token gives
      // 1500, and a token that can't be parsed gives 0. A "BCP copy ... failed" line throws only
      // if it appears before the count line.
      if (s.endsWith(" rows copied.")) {
        found = true;
        succeedRows = GxUtils.parseInt(s.substring(0, s.indexOf(' ')), 0);
        break;
      } else if (s.startsWith("BCP copy ") && s.endsWith(" failed")) {
        throw new GxRunnableFailureException(this, s);
      }
    }

    // each rejected row takes two lines in the error file
    if (m_Direction == BCP_IN && new File(m_BadFileName).exists()) {
      // For example, 6 lines give 3 rejected rows, and an odd line count rounds down. Rejected
      // rows are counted only for imports.
      failedRows = GxUtils.getFileRowCount(m_BadFileName) / 2;
    }

    // A step is recorded only when a count line was found, but checkRowCount runs in either case.
    if (found) {
      IxActionStep step = new GxCommonActionStep(this, stepName, tableName,
          succeedRows, failedRows);
      m_Steps.add(step);
    }

    checkRowCount();
  }

}
