/*
 * Runs Oracle's sqlldr as an external bulk-load command and turns its log into per-table row
 * counts. Credentials come either as arguments or from configuration keys of the form
 * prefix.user_name, prefix.password and prefix.tns_alias. Every constructor ends in the
 * six-argument initialize, which accepts exit codes 0 and 2, adds a post-action validator and
 * builds m_CmdLine. perform deletes files before the base class runs the command.
 * performPostSessionActions reads the first log file, adds a LOAD step per table it recognises,
 * then calls checkRowCount.
 */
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

public class GxOracleLoaderAction
  extends GxAbstractBulkLoadAction
  implements IxPostValidatorAction
{
  /**
   * Prefix for the configuration key SQL_LOADER.SQL_LOADER_NAME, which can replace the executable
   * name.
   */
  public static final String SQL_LOADER_PREFIX = "SQL_LOADER";

  /**
   * Suffixes appended to a connection prefix to look up the credentials.
   */
  public static final String USER_NAME = "user_name";
  public static final String PASSWORD  = "password";
  public static final String TNS_ALIAS = "tns_alias";

  /**
   * Built as user/password@alias, for example u/p@db.
   */
  protected String m_UserId;
  protected String m_ControlFile;
  protected String m_Options;
  /**
   * Passed as the default to the configuration lookup in initialize.
   */
  protected String m_ExeName = "sqlldr";

  /**
   * Class constructor.
   */
  public GxOracleLoaderAction(String user,
                              String password,
                              String tnsAlias,
                              String controlFileName,
                              String dataFileName,
                              String options)
    throws Throwable
  {
    // The data file goes to the base class first; the command line's data= part is read from
    // m_DataFile, not from the dataFileName passed to initialize.
    super(dataFileName);
    initialize(user, password, tnsAlias, controlFileName, dataFileName, options);
  }

  /**
   * Class constructor.
   */
  public GxOracleLoaderAction(String user,
                              String password,
                              String tnsAlias,
                              String controlFileName,
                              String dataFileName)
    throws Throwable
  {
    this(user, password, tnsAlias, controlFileName, dataFileName, "");
  }

  /**
   * Class constructor.
   */
  public GxOracleLoaderAction(String connectionKey,
                              String a_ControlFileName,
                              String dataFileName,
                              String options)
    throws Throwable
  {
    super(dataFileName);
    // The key is used as the configuration prefix exactly as given, so "connection.dw" reads
    // connection.dw.user_name; only the XML constructor adds "connection." itself.
    initialize(connectionKey, a_ControlFileName, dataFileName, options);
  }


  /**
   * Class constructor.
   */
  public GxOracleLoaderAction(String connectionKey,
                              String a_ControlFileName,
                              String dataFileName)
    throws Throwable
  {
    this(connectionKey, a_ControlFileName, dataFileName, "");
  }


  /**
   * Class constructor.
   */
  public GxOracleLoaderAction(Element xmlStep)
    throws Throwable
  {
    super(xmlStep);
    // m_DataFile is set here because initialize formats the command line from this field.
    m_DataFile = GxUtils.nvl(
                    GxXmlUtils.getChildNodeValue(xmlStep, "DataFile"));
    String connectionKey
                  = GxUtils.nvl(
                      GxXmlUtils.getChildNodeValue(xmlStep, "Connection"));
    String controlFileName
                  = GxUtils.nvl(
                      GxXmlUtils.getChildNodeValue(xmlStep, "ControlFile"));
    String options= GxUtils.nvl(
                      GxXmlUtils.getChildNodeValue(xmlStep, "Options"));

    // A Connection element of dw gives the prefix connection.dw, so the keys read are
    // connection.dw.user_name, connection.dw.password and connection.dw.tns_alias.
    String connectionPrefix = "connection" + "."
                       + connectionKey;
    initialize(connectionPrefix,
               controlFileName,
               m_DataFile,
               options);
  }

  protected void initialize(String connectionPrefix,
                            String a_ControlFileName,
                            String dataFileName,
                            String options)
    throws Throwable
  {
    IxConfig config = GxEtlRunner.getEtlConfig();
    String user      = config.get(connectionPrefix + "." + USER_NAME);
    String password  = config.get(connectionPrefix + "." + PASSWORD);
    String tnsAlias  = config.get(connectionPrefix + "." + TNS_ALIAS);
    initialize(user,
               password,
               tnsAlias,
               a_ControlFileName,
               dataFileName,
               options);
  }

  protected void initialize(String user,
                            String password,
                            String tnsAlias,
                            String controlFileName,
                            String dataFileName,
                            String options)
    throws Throwable
  {
    // Exit codes 0 and 2 from the loader both count as valid.
    setValidExitCodes(new int[] {0, 2});

    insertValidator(new GxPostActionValidator());

    m_UserId = user + "/" + password + "@" + tnsAlias;
    m_ControlFile = controlFileName;
    // setFileNames runs before the command line is formatted, and the command line reads the first
    // entry of m_LogFileNames and m_BadFileName.
    setFileNames(m_ControlFile);
    m_Options = options;

    IxConfig config = GxEtlRunner.getEtlConfig();
    m_ExeName = config.get(SQL_LOADER_PREFIX
                           + '.'
                           + "SQL_LOADER_NAME",
                           m_ExeName);

    // With no configured name, the action is named after its files, for example load.ctl/data.csv.
    if (GxUtils.isEmpty(m_Name)) {
      m_Name = m_ControlFile + "/" + m_DataFile;
    }
    // For example: sqlldr userid=u/p@db control=load.ctl log=L bad=B data=data.csv followed by the
    // options; empty options leave a trailing space.
    m_CmdLine = GxUtils.format("%s userid=%s control=%s log=%s bad=%s data=%s %s",
                               m_ExeName,
                               m_UserId,
                               m_ControlFile,
                               (String)m_LogFileNames.get(0),
                               m_BadFileName,
                               m_DataFile,
                               m_Options);
  }


  public static IxAction start(String user,
                               String password,
                               String tnsAlias,
                               String controlFileName,
                               String dataFileName,
                               String commandLineOptions)
    throws Throwable
  {
    IxAction action = new GxOracleLoaderAction(user,
                                               password,
                                               tnsAlias,
                                               controlFileName,
                                               dataFileName,
                                               commandLineOptions);
    action.run();
    return action;
  }


  /**
   * Same as the full overload with an empty options string.
   */
  public static IxAction start(String user,
                               String password,
                               String tnsAlias,
                               String controlFileName,
                               String dataFileName)
    throws Throwable
  {
    return start(user,
                 password,
                 tnsAlias,
                 controlFileName,
                 dataFileName,
                 "");
  }


  public static IxAction start(String connectionKey,
                               String controlFileName,
                               String dataFileName,
                               String commandLineOptions)
    throws Throwable
  {
    IxAction action = new GxOracleLoaderAction(connectionKey,
                                               controlFileName,
                                               dataFileName,
                                               commandLineOptions);
    action.run();
    return action;
  }


  public static IxAction exec(String user,
                              String password,
                              String tnsAlias,
                              String controlFileName,
                              String dataFileName,
                              String commandLineOptions)
    throws Throwable
  {
    IxAction action = start(user,
                            password,
                            tnsAlias,
                            controlFileName,
                            dataFileName,
                            commandLineOptions);
    action.waitFor();
    return action;
  }


  public static IxAction exec(String user,
                              String password,
                              String tnsAlias,
                              String controlFileName,
                              String dataFileName)
    throws Throwable
  {
    return exec(user,
                password,
                tnsAlias,
                controlFileName,
                dataFileName,
                "");
  }


  public static IxAction exec(String connectionKey,
                              String controlFileName,
                              String dataFileName,
                              String commandLineOptions)
    throws Throwable
  {
    IxAction action = start(connectionKey,
                            controlFileName,
                            dataFileName,
                            commandLineOptions);
    action.waitFor();
    return action;
  }


  public static IxAction exec(String connectionKey,
                              String controlFileName,
                              String dataFileName)
    throws Throwable
  {
    // Passes an empty options string to the four-argument exec.
    return exec(connectionKey,
                controlFileName,
                dataFileName,
                "");
  }


  protected void perform()
    throws Throwable
  {
    deleteFiles();
    super.perform();
  }

  
  public String getActionType()
  {
    return "ORACLE_LOADER";
  }


  public void performPostSessionActions()
    throws Throwable
  {
    //parse log file
    //load rows succeed amount and rejected amount if exists
    if (!(new File((String)m_LogFileNames.get(0))).exists()) {
      return;
    }

    ArrayList logFileStrings = GxUtils.getFileAsStringList((String)m_LogFileNames.get(0));
    Iterator itLog = logFileStrings.iterator();
    while (itLog.hasNext()) {
      String s = ((String)itLog.next()).trim();
      // Looks for a header like "Table ORDERS:", which gives the table ORDERS, and reads the two
      // lines after it. For example, "120 Rows successfully loaded." and "3 Rows not loaded due to
      // data errors." give a LOAD step with 120 succeeded and 3 failed.
      if (s.startsWith("Table ") && s.endsWith(":")) {
        String tableName = s.substring("Table ".length(), s.length() - 1);
        // Both following lines are consumed even when they don't match, so a header sitting in
        // either of them is skipped. At the end of the file a missing line becomes "".
        String succeed = itLog.hasNext()? ((String)itLog.next()).trim() : "";
        String errors  = itLog.hasNext()? ((String)itLog.next()).trim() : "";
        if ((succeed.endsWith(" Rows successfully loaded.")
                     || succeed.endsWith(" Row successfully loaded."))
            && (errors.endsWith(" Rows not loaded due to data errors.")
                     || errors.endsWith(" Row not loaded due to data errors."))) {
          // The count is the text before the first space, and parseInt falls back to 0 if it is
          // not a number.
          int succeedRows = GxUtils.parseInt(
                              succeed.substring(0, succeed.indexOf(' ')), 0);
          int failedRows  = GxUtils.parseInt(
                              errors.substring(0, errors.indexOf(' ')), 0);
          IxActionStep as = new GxCommonActionStep(this,
                                "LOAD",
                                tableName,
                                succeedRows,
                                failedRows);
          m_Steps.add(as);
        }
      }
    }
    // Runs only after every table's step has been added.
    checkRowCount();
  }
}
