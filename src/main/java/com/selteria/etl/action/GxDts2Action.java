/*
 * Runs a DTS package in-process through the DTS.Package2 COM object via JACOB. perform deletes old
 * logs, loads the package file and points its log at a name derived per ETL. When a prefix is set,
 * it overrides connection and global-variable properties from the ETL configuration. It then
 * executes the package, records each completed package step as a GxDtsActionStep, and finally
 * calls the parent perform. start builds and runs an action and returns it; exec also waits for it
 * to finish.
 */
package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import java.sql.Timestamp;

import org.w3c.dom.Element;

public class GxDts2Action extends GxAbstractActiveXAction {
  protected String m_PackageFileName;
  protected String m_PropsPrefix;
  protected String m_LogFileName;
  
  public GxDts2Action(String packageFileName, String propsPrefix) throws Throwable{
    initialize(packageFileName, propsPrefix);
  }

  public GxDts2Action(String packageFileName) throws Throwable {
    this(packageFileName, "");
  }
  
  public GxDts2Action(Element parent) throws Throwable {
    super(parent);
    
    initialize(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "PackageFileName")),
               GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Prefix")));
  }
  
  /**
   * The action name defaults to the package file name when it is still empty.
   */
  protected void initialize(String packageFileName, String propsPrefix) throws Throwable {
    m_PackageFileName = packageFileName;
    m_PropsPrefix = propsPrefix;
    
    if (GxUtils.isEmpty(m_Name)) {
      m_Name = m_PackageFileName;
    }
    
    // The log name drops the extension, prepends the ETL name and two underscores, and replaces
    // spaces. For example, ETL Daily with Load Sales.dts gives Daily__Load_Sales.log.
    int i = m_PackageFileName.lastIndexOf('.');
    String name = (i == -1) ? m_PackageFileName : m_PackageFileName.substring(0, i);
    name = GxEtlRunner.getEtlName() + "__" + name;
    name = name.replace(' ', '_');    
    
    m_LogFileName = name + ".log";

    addLogFileName(m_LogFileName);
  }

  public void perform() throws Throwable {
    deleteLogFiles();

    ActiveXComponent dts = new ActiveXComponent("DTS.Package2");
    Dispatch dtso = dts.getObject();
    Dispatch.call(dtso, "LoadFromStorageFile", m_PackageFileName, "");
    Dispatch.put(dtso, "LogFileName", m_LogFileName);

    alterProperties(dtso);
    
    try {
      // checkResults runs in finally, so steps that completed are recorded even when Execute
      // throws.
      Dispatch.call(dtso, "Execute");
    } finally {
      checkResults(dtso);
    }

    // Runs only when Execute returns normally.
    super.perform();   
  }

  protected void alterProperties(Dispatch dtso) throws Throwable {
    // With no prefix, no properties are changed.
    if (GxUtils.notEmpty(m_PropsPrefix)) {
      alterProperties(dtso, "Connections", "connection");
      alterProperties(dtso, "GlobalVariables", "globalvar");
    }
  }

  /**
   * Keys follow a numbered pattern. With prefix P and kind connection they are P.connection_count,
   * then P.connection_1_name, P.connection_1_prop_count, P.connection_1_prop_1_name and
   * P.connection_1_prop_1_value. Unparsable counts fall back to 0. Entries with no name or no
   * properties are skipped, objects the package lacks are ignored, and properties with an empty
   * name are not set.
   */
  protected void alterProperties(Dispatch dtso, String collectionName, String prefix) throws Throwable {
    IxConfig config = GxEtlRunner.getEtlConfig();
    String commonPrefix = m_PropsPrefix + "." + prefix + "_";
    int objectCount = GxUtils.parseInt(config.get(commonPrefix + "count", "0"), 0);

    for (int i = 1; i <= objectCount; i++) {
      String objectPrefix = commonPrefix + i + "_";
      String objectName = config.get(objectPrefix + "name", "");
      int propCount = GxUtils.parseInt(config.get(objectPrefix + "prop_count", "0"), 0);
      
      if (!GxUtils.isEmpty(objectName) && (propCount > 0)) {
        Dispatch object = findObject(dtso, collectionName, objectName);
        
        if (object != null) {
          for (int j = 1; j <= propCount; j++) {
            String propPrefix = objectPrefix + "prop_" + j + "_";
            String propName = config.get(propPrefix + "name", "");
            String propValue = config.get(propPrefix + "value", "");
            
            if (GxUtils.notEmpty(propName)) {
              Dispatch.put(object, propName, propValue);
            }
          }
        }  
      }
    }
  }

  /**
   * Walks the 1-based COM collection and returns the first object whose Name matches
   * case-insensitively, or null when none does.
   */
  protected Dispatch findObject(Dispatch dtso, String collectionName, String objectName) throws Throwable {
    Dispatch objects = Dispatch.get(dtso, collectionName).toDispatch();
    int count = Dispatch.get(objects, "Count").toInt();

    for (int i = 1; i <= count; i++) {
      Dispatch object = Dispatch.call(objects, "Item", new Integer(i)).toDispatch();
      String name = Dispatch.get(object, "Name").toString();
      
      if (objectName.equalsIgnoreCase(name)) {
        return object;
      }      
    }
    
    return null;
  }

  protected void checkResults(Dispatch dtso) throws Throwable {
    Dispatch steps = Dispatch.get(dtso, "Steps").toDispatch();
    int stepsCount = Dispatch.get(steps, "Count").toInt();

    for (int i = 1; i <= stepsCount; i++) {
      Dispatch step = Dispatch.call(steps, "Item", new Integer(i)).toDispatch();
      int executionStatus = Dispatch.get(step, "ExecutionStatus").toInt();
      
      if (executionStatus == 4) { // 4 = COMPLETE STATE.....
        String name = Dispatch.get(step, "Name").toString();
        String description = Dispatch.get(step, "Description").toString();
        // ExecutionResult 0 means success; any other value is a failure.
        boolean success = (Dispatch.get(step, "ExecutionResult").toInt() == 0);
        double startTime = Dispatch.get(step, "StartTime").toDate();
        double finishTime = Dispatch.get(step, "FinishTime").toDate();
        
        // The description falls back to the step name when it is empty. It becomes the step's
        // name, while the raw name becomes its object name.
        description = GxUtils.notEmpty(description) ? description : name;
        // COM dates arrive as doubles and are converted to Timestamps.
        Timestamp startDate = GxUtils.convertComDate(startTime);
        Timestamp endDate = GxUtils.convertComDate(finishTime);
        
        GxDtsActionStep dtsStep = new GxDtsActionStep(this, name, description, success, startDate, endDate);
        getSteps().add(dtsStep);
      }
    }
  }

  public static IxAction start(String packageFileName, String propsPrefix) throws Throwable {
    IxAction action = new GxDts2Action(packageFileName, propsPrefix);
    action.run();

    return action;
  }
  
  public static IxAction start(String packageFileName) throws Throwable {
    IxAction action = new GxDts2Action(packageFileName);
    action.run();

    return action;
  }

  public static IxAction exec(String packageFileName, String propsPrefix) throws Throwable {
    IxAction action = start(packageFileName, propsPrefix);
    action.waitFor();
    
    return action;
  }

  public static IxAction exec(String packageFileName) throws Throwable {
    IxAction action = start(packageFileName);
    action.waitFor();
    
    return action;
  }

  public String getActionType() {
    return "DTS2";
  }
}
