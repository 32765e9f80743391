/*
 * Launches one of three external build commands (databuild, dimbuild or rundsjob) as an executable
 * action, then judges the run from the tool's audit log. initialize builds the whole command line
 * from the object type, the file or catalog mode, and connection settings read from the ETL
 * configuration under the prefix. runAction notes the highest audit id before launching.
 * performPostSessionActions then reads this run's record through GxDecisionStreamLog to set
 * errors, warnings, success and per-target steps.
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

public class GxDecisionStreamAction extends GxExeAction implements IxPostValidatorAction {
	public static final String DATA_BUILD   = "B";
	public static final String DIM_BUILD    = "S";
	public static final String JOB_STREAM   = "J";
	
	public final static int RUN_FROM_FILE    = 0;
	public final static int RUN_FROM_CATALOG = 1;
	
	public static final String CONNECTION_STRING = "ConnectionString";
	public static final String CATALOG_TYPE = "CatalogType";
	public static final String BIN_DIRECTORY = "BinDirectory";
	
	protected String m_Type = DATA_BUILD;
	protected int m_Place = RUN_FROM_FILE;
	protected String m_Prefix = "";
	protected String m_ObjectName = "";
	protected String m_RefFileName = "";
	protected String m_ConnectionString = "";
	protected String m_CatalogType = "";
	protected String m_Options = "";
	protected String m_LogFileName = "";
	protected String m_BinDirectory = "";
	protected int    m_MaxAuditId;
	protected int    m_AuditId = 0;
	
	protected GxDecisionStreamLog  m_DecisionStreamLog = null;
	
	public GxDecisionStreamAction(String type,
							String buildFileName,
							String refFileName,
							String prefix,
							String options) throws Throwable { 
		initialize(type, RUN_FROM_FILE, buildFileName, refFileName, prefix, options);
	}

	public GxDecisionStreamAction(String type,
									String objectName,
									String prefix,
									String options) throws Throwable { 
		initialize(type, RUN_FROM_CATALOG, objectName, "", prefix, options);
	}
	
	public GxDecisionStreamAction(Element parent) throws Throwable {
		super(parent, null);
		String type = GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "ObjectType") );
		// FromCatalog decides which element names the object: ObjectName in catalog mode,
		// BuildFileName otherwise. RefFileName is read only in file mode.
		int place = ("true".equalsIgnoreCase(GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "FromCatalog"))) ? RUN_FROM_CATALOG : RUN_FROM_FILE);
		String objectName = (place == RUN_FROM_CATALOG ? GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "ObjectName"))
										: GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "BuildFileName")));
		String refFileName = (place == RUN_FROM_FILE ? GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "RefFileName"))
										 : "");
		String prefix = "connection." + GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "Connection") );
		String options = GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "Options") );
		
		initialize(type, place, objectName, refFileName, prefix, options);
	}
	
	protected void initialize(String type,
			   int place,
			   String objectName,
			   String refFileName,
			   String prefix,
			   String options) throws Throwable {
		
		// Put at the front of the validator list, ahead of validators added earlier such as the
		// default one.
		insertValidator(new GxPostActionValidator());

		m_Prefix = prefix;
		m_Type = type;
		m_Place = place;
		m_ObjectName = objectName;
		m_RefFileName = refFileName;
		m_Options = options;
		
		if (GxUtils.isEmpty(m_Name)) m_Name = m_ObjectName;
			
		IxConfig config = GxEtlRunner.getEtlConfig();
		m_ConnectionString = config.get(m_Prefix + "." + CONNECTION_STRING, "");
		m_CatalogType 		= config.get(m_Prefix + "." + CATALOG_TYPE, "");
		m_BinDirectory  	= config.get(m_Prefix + "." + BIN_DIRECTORY, "");

		// The log name drops the object's extension, adds the ETL name in front and replaces
		// spaces: ETL name Nightly with object Sales Load.bld gives Nightly__Sales_Load.log.
		int i = m_ObjectName.lastIndexOf('.');
		String name = (i == -1 ? m_ObjectName : m_ObjectName.substring(0, i));
		name = (GxEtlRunner.getEtlName() + "__" + name).replace(' ','_');
		m_LogFileName = name + ".log"; 
		addLogFileName(m_LogFileName);
		
		// Type B maps to databuild and S to dimbuild; any other value, not only J, maps to
		// rundsjob.
		String command = (DATA_BUILD.equals(m_Type)	? "databuild" :
								(DIM_BUILD.equals(m_Type)		? "dimbuild" 	  : "rundsjob"));

		// A file separator is added only when a non-empty directory lacks one, so an empty setting
		// leaves the bare command name.
		m_BinDirectory = m_BinDirectory + (GxUtils.notEmpty(m_BinDirectory) && !m_BinDirectory.endsWith(GxUtils.FS) ? GxUtils.FS : "");
		
		m_CmdLine = GxUtils.getQuotedFile(m_BinDirectory + command) + " ";
		
		m_Options += " -L" + m_LogFileName + "";  
		// File mode passes the build file, reference file and options. Catalog mode passes catalog
		// type, connection string and object name, with -c before them for every type but J. Both
		// end the options with -L and the log name registered above.
		if( m_Place == RUN_FROM_FILE )
		{
			m_CmdLine += GxUtils.getQuotedFile(m_ObjectName) + " " + GxUtils.getQuotedFile(m_RefFileName) + " " + m_Options;
		}
		else
		{
			m_CmdLine += (JOB_STREAM.equals(m_Type) ? "" : "-c ") +
						  GxUtils.getQuotedFile(m_CatalogType)   + " " +
						  GxUtils.getQuotedFile(m_ConnectionString) + " " +
						  GxUtils.getQuotedFile(m_ObjectName) + " " +
						  m_Options;
		}
	}
	
	public static IxAction start( String type,
				 	  			  String buildFileName,
				 	  			  String refFileName,
				 	  			  String prefix,
				 	  			  String options) throws Throwable {
		IxAction action = new GxDecisionStreamAction(type, buildFileName, refFileName, prefix, options);
		action.run();
		return action;
	}
	
	public static IxAction start( String type,
				 	  			  String objectName,
				 	  			  String prefix,
				 	  			  String options) throws Throwable {
		IxAction action = new GxDecisionStreamAction(type, objectName, prefix, options);
		action.run();
		return action;
	}
	
	public static IxAction exec( String type,
				 	  			String buildFileName,
				 	  			String refFileName,
				 	  			String prefix,
				 	  			String options) throws Throwable {
		IxAction action = start(type, buildFileName, refFileName, prefix, options);
		action.waitFor();
		return action;
	}
	
	public static IxAction exec( String type,
				 	  			String objectName,
				 	  			String prefix,
				 	  			String options) throws Throwable {
		IxAction action = start(type, objectName, prefix, options);
		action.waitFor();
		return action;
	}
	
	public String getActionType() {
		return "DEC_STREAM_" + 
			   (DATA_BUILD.equalsIgnoreCase(m_Type) ? "DATA_BUILD" : 
			   (DIM_BUILD.equalsIgnoreCase(m_Type) ? "DIM_BUILD"  :
			   								   "JOB_STREAM"));
	}
	
	public String getOemCd() throws Throwable {
		// Once the run's audit id is known it replaces the code from the parent class.
		return (m_AuditId == 0 ? super.getOemCd() : m_AuditId + "");
	}

	protected void runAction() throws Throwable {
		// Old logs are deleted first so the registered name does not show a previous run's output.
		// The highest audit id is taken before launching and passed to getRunInfo later to find
		// this run's record.
		deleteLogFiles();
		m_DecisionStreamLog = new GxDecisionStreamLog(m_Prefix);
		m_MaxAuditId = m_DecisionStreamLog.getMaxAuditId();
		super.runAction();
	}

	public void performPostSessionActions() throws Throwable
	{
		ResultSet targetRS = null;
		try
		{
			HashMap buildMap = m_DecisionStreamLog.getRunInfo(m_Type, m_ObjectName, m_MaxAuditId);
			if(buildMap == null)
			{
				// With no record the error is both recorded and thrown, so checkRowCount is
				// skipped.
				addError("There are no record for run in Decision stream log");
				throw new GxRunnableFailureException(this, getError());
			}
			m_AuditId = ((Number)buildMap.get("AUDIT_ID")).intValue();
			String []messages = m_DecisionStreamLog.getRunMessages(m_AuditId);
		
			if (GxUtils.notEmpty(messages[0])) addError(messages[0]);
			if (GxUtils.notEmpty(messages[1])) addWarning(messages[1]);

			String status = GxUtils.nvl((String)buildMap.get("STATUS")).trim();
			// Status S sets success even if an error message was added just above. F and R add an
			// explanatory error, and any other status leaves the outcome as the messages set it.
			if("S".equals(status))
				m_Success = true;
			else if("F".equals(status))
				addError("Run completed with failure.");
			else if("R".equals(status))
				addError("Run was not closed in the log.");
			
			targetRS = m_DecisionStreamLog.getRunTargets(m_AuditId);
			while(targetRS.next())
			{
				HashMap columnMap = GxDb.rowToMap(targetRS);
				String []stepNames = new String[] { "INSERT" , "UPDATE" };
				// Each target row yields an INSERT and an UPDATE step built from the same columns;
				// a step with zero succeeded rows is dropped.
				for(int i=0;i< stepNames.length;i++)
				{
					IxActionStep step = new GxDecisionStreamActionStep(this, stepNames[i], columnMap);
					if(step.getSucceedRows() != 0)
						m_Steps.add(step);
				}
			}
		}
		finally
		{
			GxDb.closeRS( targetRS );
		}
		checkRowCount();
	}

	public void cleanUp() {
		// The log exists only if runAction got as far as opening it, hence the null check after
		// the parent's cleanup.
		super.cleanUp();
		if (m_DecisionStreamLog != null) m_DecisionStreamLog.close();
	}
}
