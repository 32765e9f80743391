/*
 * Runs a DTS package out of process by launching cscript on RUN_DTS.WSF, passing the package, log
 * file, result file and properties file as arguments. perform deletes the old log and result files
 * before the parent class runs the command line. Afterwards, getExitCodeMessage turns the script's
 * exit code into an error text. performPostSessionActions reads the XML result file into an error
 * and a list of GxDtsActionStep entries.
 */
package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.util.GxPostActionValidator;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.File;
import java.sql.Timestamp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GxDtsAction extends GxExeAction implements IxPostValidatorAction {
  protected static final String COMMAND = "RUN_DTS.WSF";
  
  protected String m_PackageFileName;
  protected String m_PropsFileName;
  protected String m_ResultFileName;
 
  public GxDtsAction(String packageFileName, String propsFileName) throws Throwable {
    initialize(packageFileName, propsFileName);
  }

  public GxDtsAction(Element parent) throws Throwable {
    super(parent, null);
    initialize(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "PackageFileName")),
               GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "PropsFileName")));
  }

  protected void initialize(String packageFileName, String propsFileName) throws Throwable {
    // Registers a post-action validator for this action.
    insertValidator(new GxPostActionValidator());
    
    m_PackageFileName = packageFileName;
    m_PropsFileName = propsFileName;
    if (GxUtils.isEmpty(m_Name)) m_Name = m_PackageFileName;
    
    // Log and result names share one base: the extension is dropped, the ETL name and two
    // underscores are prepended, and spaces become underscores. For example, Daily with Load
    // Sales.dts gives Daily__Load_Sales.log and Daily__Load_Sales.xml.
    int i = m_PackageFileName.lastIndexOf('.');
    String name = (i == -1) ? m_PackageFileName : m_PackageFileName.substring(0, i);
    name = GxEtlRunner.getEtlName() + "__" + name;
    name = name.replace(' ', '_');    

    String logFileName = name + ".log";
    addLogFileName(logFileName);

    m_ResultFileName = name + ".xml";

    m_CmdLine = GxUtils.format("cscript //nologo \"%s\" \"%s\" \"%s\" \"%s\" \"%s\"",
                  COMMAND,
                  m_PackageFileName,
                  logFileName,
                  m_ResultFileName,
                  m_PropsFileName);
  }
  
  public GxDtsAction(String packageFileName) throws Throwable {
    this(packageFileName, "");
  }

  public void perform() throws Throwable {
    deleteLogFiles();
    
    // Removing the old result file keeps performPostSessionActions from reading a previous run's
    // XML when this run writes none.
    new File(m_ResultFileName).delete();
    
    super.perform();   
  }

  public static IxAction start(String packageFileName, String propsFileName) throws Throwable {
    IxAction action = new GxDtsAction(packageFileName, propsFileName);
    action.run();

    return action;
  }
  
  public static IxAction start(String packageFileName) throws Throwable {
    IxAction action = new GxDtsAction(packageFileName);
    action.run();

    return action;
  }

  public static IxAction exec(String packageFileName, String propsFileName) throws Throwable {
    IxAction action = start(packageFileName, propsFileName);
    action.waitFor();
    
    return action;
  }

  public static IxAction exec(String packageFileName) throws Throwable {
    IxAction action = start(packageFileName);
    action.waitFor();
    
    return action;
  }
  
  /**
   * Exit code 0 gives an empty string. Codes 1 to 5 get fixed texts, and any other code gets an
   * empty text; the command line and code are appended in every case. For example, code 5 yields
   * Execution of <pkg> failed. followed by a blank line, then Command line: <...> (Exit code=5).
   * The message is added to the errors, and the accumulated error text is returned.
   */
  public String getExitCodeMessage() throws Throwable {
    if (m_ExitCode == 0) {
      return "";
    }
    
    String message = "";
    
    switch (m_ExitCode) {
      case 1:
        message = "CSCRIPT can't run " + COMMAND;
        break;
      case 2:
        message = COMMAND + " reported invalid number of parameters";
        break;
      case 3:
        message = "<" + m_PackageFileName + "> is absent or invalid DTS package COM file";
        break;
      case 4:
        message = "Setting properties from <" + m_PropsFileName + "> file failed";
        break;
      case 5:
        message = "Execution of <" + m_PackageFileName + "> failed.";
        break;
    }

    message = message + 
              GxUtils.format("\n\nCommand line: <%s> (Exit code=%s)", m_CmdLine, m_ExitCode + "");

    addError(message);
    
    return getError();
  }

  public String getActionType() {
    return "DTS";
  }

  public void performPostSessionActions() throws Throwable {
    // With no result file there is nothing to record.
    if (!new File(m_ResultFileName).exists()) {
      return;
    }

    Document doc = GxXmlUtils.createDocument(m_ResultFileName);
    Element rootNode = doc.getDocumentElement();
    Element errorNode = GxXmlUtils.getFirstNamedChild(rootNode, "error");
    
    // An error element adds its message attribute to the action's errors, but its steps are still
    // read.
    if (errorNode != null) {
      String error = GxXmlUtils.getAttributeValue(errorNode, "message");
      addError(error);
    }
    
    Element stepsElement = GxXmlUtils.getFirstNamedChild(rootNode, "steps"); 
    NodeList eventList = GxXmlUtils.getChildNodesByTagName(stepsElement, "step");
    
    for (int i = 0; i < eventList.getLength(); i++) {
        Node stepNode = eventList.item(i);
        String name = GxXmlUtils.getAttributeValue(stepNode, "name");
        String description = GxXmlUtils.getAttributeValue(stepNode, "description");
        String result = GxXmlUtils.getAttributeValue(stepNode, "executionResult");
        // Moments are epoch milliseconds; a non-numeric value throws NumberFormatException.
        long startMoment = new Long(GxXmlUtils.getAttributeValue(stepNode, "startMoment")).longValue();
        long endMoment = new Long(GxXmlUtils.getAttributeValue(stepNode, "finishMoment")).longValue();
        String stepName = GxUtils.notEmpty(description) ? description : name;
        // Only the result SUCCESS, in any case, counts as success.
        boolean success = "SUCCESS".equalsIgnoreCase(result);
        Timestamp startDate = new Timestamp(startMoment);
        Timestamp endDate = new Timestamp(endMoment);
        GxDtsActionStep step = new GxDtsActionStep(this, stepName, success, startDate, endDate);
        getSteps().add(step);
    }
  }
}
