package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.config.GxPropertyNotFoundException;
import com.selteria.etl.util.GxException;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The <code>GxMsOlap2Action</code> class is similar to the
 * <code>GxMsOlapAction</code> except that it uses the DSO library directly
 * rather than through wsh script.
 */
public class GxMsOlap2Action extends GxAbstractActiveXAction {

	/**
	 * The server name.
	 */
	public static final String SERVER = "server";
	/**
	 * The database name.
	 */
	public static final String DATABASE = "database";
	/**
	 * The CSV of cubes with optional process type.
	 */
	public static final String CUBES = "Cubes";
	/**
	 * The CSV of dimensions with optional process type.
	 */
	public static final String DIMENSIONS = "Dimensions";
	/**
	 * The CSV of mining models with optional process type.
	 */
	public static final String MINING_MODELS = "MiningModels";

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
	 * The list of dimensions.
	 */
	protected String[] m_Dimensions;
	/**
	 * The list of cubes.
	 */
	protected String[] m_Cubes;
	/**
	 * The list of mining models.
	 */
	protected String[] m_MiningModels;

	/**
	 * Constructs the action.
	 * 
	 * @param serverName
	 *            The server name.
	 * @param databaseName
	 *            The database name.
	 */
	public GxMsOlap2Action(String serverName, String databaseName) throws Throwable {
		// Supplies no cube, dimension or mining model lists, so findOrProcess processes the whole
		// database.
		super();
		initialize(serverName, databaseName, null, null, null);
	}

	/**
	 * Constructs the action.
	 * 
	 * @param serverName
	 *            The server name.
	 * @param databaseName
	 *            The database name.
	 * @param cubes
	 *            The CSV of cubes with optional process type.
	 * @param dimensions
	 *            The CSV of dimensions with optional process type.
	 * @param miningModels
	 *            The CSV of mining models with optional process type.
	 */
	public GxMsOlap2Action(String serverName, String databaseName, String cubes, String dimensions,
			String miningModels) throws Throwable {
		super();
		initialize(serverName, databaseName, cubes, dimensions, miningModels);
	}

	/**
	 * Constructs the action.
	 * 
	 * @param configPrefix
	 *            The etl.xml config name prefix.
	 */
	public GxMsOlap2Action(String configPrefix) throws Throwable {
		super();
		initialize(configPrefix);
	}

	/**
	 * Constructs the action.
	 * 
	 * @param configPrefix
	 *            The etl.xml config name prefix.
	 * @param cubes
	 *            The CSV of cubes with optional process type.
	 * @param dimensions
	 *            The CSV of dimensions with optional process type.
	 * @param miningModels
	 *            The CSV of mining models with optional process type.
	 */
	public GxMsOlap2Action(String configPrefix, String cubes, String dimensions, String miningModels)
			throws Throwable {
		super();
		initialize(configPrefix, cubes, dimensions, miningModels);
	}

	/**
	 * Constructs the action.
	 * 
	 * @param parent
	 *            The action element.
	 */
	public GxMsOlap2Action(Element parent) throws Throwable {
		// Cubes, Dimensions and MiningModels are read from child elements of the action element.
		// The config prefix is built from the Connection child, so "Sales" gives
		// "connection.Sales", and the server is then read from "connection.Sales.server".
		super(parent);
		String cubes = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, CUBES));
		String dimensions = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, DIMENSIONS));
		String miningModels = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, MINING_MODELS));
		initialize(new StringBuffer(1024).append("connection").append('.').append(
				GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Connection"))).toString(), cubes, dimensions,
				miningModels);
	}

	/**
	 * Reads every setting from etl.xml under the prefix: "<prefix>.server", "<prefix>.database",
	 * "<prefix>.Cubes", "<prefix>.Dimensions" and "<prefix>.MiningModels". The three lists default
	 * to null, which means the whole database is processed.
	 */
	protected void initialize(String configPrefix) throws Throwable {
		initialize(GxEtlRunner.getEtlConfig().get(new StringBuffer(1024).append(configPrefix).append('.').append(SERVER)
				.toString()), GxEtlRunner.getEtlConfig().get(
				new StringBuffer(1024).append(configPrefix).append('.').append(DATABASE).toString()),
				GxEtlRunner.getEtlConfig().get(
						new StringBuffer(1024).append(configPrefix).append('.').append(CUBES).toString(), null),
				GxEtlRunner.getEtlConfig().get(
						new StringBuffer(1024).append(configPrefix).append('.').append(DIMENSIONS).toString(), null),
				GxEtlRunner.getEtlConfig().get(
						new StringBuffer(1024).append(configPrefix).append('.').append(MINING_MODELS).toString(), null));
	}

	/**
	 * Only the server and database names come from etl.xml. The lists are taken as given.
	 */
	protected void initialize(String configPrefix, String cubes, String dimensions, String miningModels)
			throws Throwable {
		initialize(GxEtlRunner.getEtlConfig().get(
				new StringBuffer(1024).append(configPrefix).append('.').append(SERVER).toString()), GxEtlRunner
				.getEtlConfig().get(
						new StringBuffer(1024).append(configPrefix).append('.').append(DATABASE).toString()), cubes,
				dimensions, miningModels);
	}

	/**
	 * Sets the connection, log file name, display name and the optional object lists. An empty or
	 * null list leaves its field null, and findOrProcess treats null the same as zero length.
	 */
	protected void initialize(String serverName, String databaseName, String cubes, String dimensions,
			String miningModels) throws Throwable {
		m_ServerName = serverName;
		m_DatabaseName = databaseName;
		// assume validation action (if fails)
		String etlName = "";
		try {
			etlName = GxEtlRunner.getEtlName();
		} catch (GxPropertyNotFoundException e) {
			etlName = "validation";
		}
		// Every space in the combined name becomes '_'. For example, ETL "nightly load", server
		// "OLAP1" and database "Sales DB" give "nightly_load__OLAP1__Sales_DB.log".
		String name = new StringBuffer(1024).append(etlName).append("__").append(m_ServerName).append("__").append(
				m_DatabaseName).toString().replace(' ', '_');
		m_LogFileName = new StringBuffer(1024).append(name).append(".log").toString();
		addLogFileName(m_LogFileName);
		// Keeps a name already set by the superclass, for example from the action element.
		// Otherwise it uses "database@server".
		if (GxUtils.isEmpty(m_Name))
			m_Name = new StringBuffer(1024).append(m_DatabaseName).append('@').append(m_ServerName).toString();
		// now parse optional cubes/mining models/dimensions
		if (GxUtils.notEmpty(dimensions))
			m_Dimensions = GxUtils.parseCSV(dimensions);
		if (GxUtils.notEmpty(cubes))
			m_Cubes = GxUtils.parseCSV(cubes);
		if (GxUtils.notEmpty(miningModels))
			m_MiningModels = GxUtils.parseCSV(miningModels);
	}

	public void perform() throws Throwable {
		// Old log files are deleted first so the processing log holds only this run.
		deleteLogFiles();
		findOrProcess(true);
		super.perform();
	}

	/**
	 * Connects to the server through DSO and looks up every configured object, throwing if any is
	 * missing. Only when process is true is each object also processed, so false performs a
	 * lookup-only check. The connection is closed on every path once Connect succeeds.
	 */
	public void findOrProcess(boolean process) throws Throwable {
		ActiveXComponent ds = new ActiveXComponent("DSO.Server");
		Dispatch dso = ds.getObject();
		Dispatch.call(dso, "Connect", m_ServerName);
		try {
			Dispatch mdstores = Dispatch.get(dso, "MDStores").toDispatch();
			Dispatch database = find(mdstores, m_DatabaseName, GxUtils.format(
					"<%s> database not found on the <%s> server", m_DatabaseName, m_ServerName), this);
			// The processing log is assigned only after the database has been found.
			Dispatch.put(dso, "ProcessingLogFileName", m_LogFileName);
			// With no lists given, the whole database is processed in one call, outside any
			// transaction.
			if (((m_Dimensions == null) || (m_Dimensions.length == 0))
					&& ((m_Cubes == null) || (m_Cubes.length == 0))
					&& ((m_MiningModels == null) || (m_MiningModels.length == 0))) {
				if (process)
					Dispatch.call(database, "Process");
			} else {
				// Dimensions, cubes and mining models are processed in one transaction. Any
				// failure triggers a Rollback.
				Dispatch.call(database, "BeginTrans");
				try {
					if ((m_Dimensions != null) && (m_Dimensions.length > 0)) {
						Dispatch dimensions = Dispatch.get(database, "Dimensions").toDispatch();
						String name = extractObjectName(m_Dimensions[0]);
						Integer processType = extractProcessType(m_Dimensions[0]);
						// process all dimensions before any cubes
						if ("ALL".equalsIgnoreCase(name)) {
							int count = Dispatch.get(dimensions, "Count").toInt();
							// The DSO collection indexes are 1-based, from 1 to Count.
							for (int i = 1; i <= count; i++) {
								Dispatch dimension = Dispatch.call(dimensions, "Item", new Integer(i)).toDispatch();
								if (process)
									Dispatch.call(dimension, "Process", processType);
							}
						} else {
							for (int i = 0; i < m_Dimensions.length; i++) {
								name = extractObjectName(m_Dimensions[i]);
								processType = extractProcessType(m_Dimensions[i]);
								Dispatch dimension = find(dimensions, name, GxUtils.format(
										"<%s> dimension not found in the <%s> database on the <%s> server", name,
										m_DatabaseName, m_ServerName), this);
								if (process)
									Dispatch.call(dimension, "Process", processType);
							}
						}
					}
					if ((m_Cubes != null) && (m_Cubes.length > 0)) {
						Dispatch dbMDStores = Dispatch.get(database, "MDStores").toDispatch();
						for (int i = 0; i < m_Cubes.length; i++) {
							// A cube entry has the form "Cube.Partition:Type", with the partition
							// and type optional. For example, "Sales.Sales2020 : Refresh Data"
							// gives cube "Sales", partition "Sales2020" and type 2.
							String cubeName = extractCubeName(m_Cubes[i]);
							String partitionName = extractPartitionName(m_Cubes[i]);
							Integer processType = extractProcessType(m_Cubes[i]);
							Dispatch obj = find(dbMDStores, cubeName, GxUtils.format(
									"<%s> cube not found in the <%s> database on the <%s> server", cubeName,
									m_DatabaseName, m_ServerName), this);
							// A partition is looked up in the cube's own MDStores, and then the
							// partition alone is processed rather than the whole cube.
							if (GxUtils.notEmpty(partitionName)) {
								Dispatch cubeMDStores = Dispatch.get(obj, "MDStores").toDispatch();
								obj = find(cubeMDStores, partitionName, GxUtils.format("<%s> partition of <%s> "
										+ "cube not found in the <%s> database on the <%s> server", partitionName,
										cubeName, m_DatabaseName, m_ServerName), this);
							}
							if (process)
								Dispatch.call(obj, "Process", processType);
						}
					}
					if ((m_MiningModels != null) && (m_MiningModels.length > 0)) {
						Dispatch miningModels = Dispatch.get(database, "MiningModels").toDispatch();
						for (int i = 0; i < m_MiningModels.length; i++) {
							String name = extractObjectName(m_MiningModels[i]);
							Integer processType = extractProcessType(m_MiningModels[i]);
							Dispatch miningModel = find(miningModels, name, GxUtils.format("<%s> mining "
									+ "model not found in the <%s> database on the <%s> server", name, m_DatabaseName,
									m_ServerName), this);
							if (process)
								Dispatch.call(miningModel, "Process", processType);
						}
					}
					Dispatch.call(database, "CommitTrans");
				} catch (Throwable e) {
					// A failure in Rollback is swallowed so the original exception is the one
					// rethrown.
					try {
						Dispatch.call(database, "Rollback");
					} catch (Throwable ignore) {
					}
					throw e;
				}
			}
		} finally {
			try {
				// A failure to close is only printed, so it never replaces an exception already
				// thrown.
				Dispatch.call(dso, "CloseServer");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the named item of a DSO collection. A missing item raises GxRunnableFailureException
	 * tied to the invoker, or GxException when the invoker is null.
	 */
	protected static Dispatch find(Dispatch collection, String name, String errorMessage, IxRunnable invoker)
			throws Throwable {
		boolean exists = Dispatch.call(collection, "Find", name).toBoolean();
		// if found, return it
		if (exists)
			return Dispatch.call(collection, "Item", name).toDispatch();
		// else throw an exception
		throw (invoker != null) ? new GxRunnableFailureException(invoker, errorMessage) : new GxException(errorMessage);
	}

	/**
	 * Returns the text before the first ':', trimmed. Without a ':' the whole entry is used.
	 */
	protected String extractObjectName(String s) {
		// strip the process type if present
		int pos = s.indexOf(':');
		// strip the surrounding spaces (delimiters added for readability)
		return ((pos == -1) ? s : s.substring(0, pos)).trim();
	}

	/**
	 * Splits at the first '.', so the cube name cannot contain a dot, but the partition name may.
	 */
	protected String extractCubeName(String s) {
		String objectName = extractObjectName(s);
		int pos = objectName.indexOf('.');
		// strip the surrounding spaces (delimiters added for readability)
		return ((pos == -1) ? objectName : objectName.substring(0, pos)).trim();
	}

	/**
	 * Returns an empty string when the entry has no '.', which means the whole cube is processed.
	 */
	protected String extractPartitionName(String s) {
		String objectName = extractObjectName(s);
		int pos = objectName.indexOf('.');
		// strip the surrounding spaces (delimiters added for readability)
		return ((pos == -1) ? "" : objectName.substring(pos + 1)).trim();
	}

	/**
	 * Matching is case-insensitive. "Default" maps to 0, "Full Process" and "Rebuild Structure"
	 * map to 1, and "Refresh Data" and "Incremental Update" map to 2. Any other text maps to 1,
	 * including the "Full" used when no ':' is present.
	 */
	protected Integer extractProcessType(String s) {
		int pos = s.indexOf(':');
		String processType = ((pos == -1) ? "Full" : s.substring(pos + 1)).trim();
		return new Integer("Default".equalsIgnoreCase(processType) ? 0
				: "Full Process".equalsIgnoreCase(processType) ? 1 : "Rebuild Structure".equalsIgnoreCase(processType) ? 1
						: "Refresh Data".equalsIgnoreCase(processType) ? 2
								: "Incremental Update".equalsIgnoreCase(processType) ? 2 : 1);
	}

	/**
	 * Starts the action.
	 * 
	 * @param configPrefix
	 *            The etl.xml config name prefix.
	 * @return The actionn that has been started.
	 */
	public static IxAction start(String configPrefix) throws Throwable {
		// Calls run on the new action and returns it. The exec variants additionally wait for it
		// to finish.
		IxAction action = new GxMsOlap2Action(configPrefix);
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
		IxAction action = new GxMsOlap2Action(serverName, databaseName);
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
	 * @param cubes
	 *            The CSV of cubes with optional process type.
	 * @param dimensions
	 *            The CSV of dimensions with optional process type.
	 * @param miningModels
	 *            The CSV of mining models with optional process type.
	 * @return The action that has been started.
	 */
	public static IxAction start(String serverName, String databaseName, String cubes, String dimensions,
			String miningModels) throws Throwable {
		IxAction action = new GxMsOlap2Action(serverName, databaseName, cubes, dimensions, miningModels);
		action.run();
		return action;
	}

	/**
	 * Starts the action.
	 * 
	 * @param configPrefix
	 *            The etl.xml config name prefix.
	 * @param cubes
	 *            The CSV of cubes with optional process type.
	 * @param dimensions
	 *            The CSV of dimensions with optional process type.
	 * @param miningModels
	 *            The CSV of mining models with optional process type.
	 * @return The actionn that has been started.
	 */
	public static IxAction start(String configPrefix, String cubes, String dimensions, String miningModels)
			throws Throwable {
		IxAction action = new GxMsOlap2Action(configPrefix, cubes, dimensions, miningModels);
		action.run();
		return action;
	}

	/**
	 * Creates the runs the process action.
	 * 
	 * @param configPrefix
	 *            The etl.xml config name prefix.
	 * @return The action that has been executed.
	 */
	public static IxAction exec(String configPrefix) throws Throwable {
		// Same as start, followed by waitFor before returning.
		IxAction action = start(configPrefix);
		action.waitFor();
		return action;
	}

	/**
	 * Creates the runs the process action.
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
	 * Creates the runs the process action.
	 * 
	 * @param serverName
	 *            The server name.
	 * @param databaseName
	 *            The database name.
	 * @param cubes
	 *            The CSV of cubes with optional process type.
	 * @param dimensions
	 *            The CSV of dimensions with optional process type.
	 * @param miningModels
	 *            The CSV of mining models with optional process type.
	 * @return The action that has been executed.
	 */
	public static IxAction exec(String serverName, String databaseName, String cubes, String dimensions,
			String miningModels) throws Throwable {
		IxAction action = start(serverName, databaseName, cubes, dimensions, miningModels);
		action.waitFor();
		return action;
	}

	/**
	 * Creates the runs the process action.
	 * 
	 * @param configPrefix
	 *            The etl.xml config name prefix.
	 * @param cubes
	 *            The CSV of cubes with optional process type.
	 * @param dimensions
	 *            The CSV of dimensions with optional process type.
	 * @param miningModels
	 *            The CSV of mining models with optional process type.
	 * @return The action that has been executed.
	 */
	public static IxAction exec(String configPrefix, String cubes, String dimensions, String miningModels)
			throws Throwable {
		IxAction action = start(configPrefix, cubes, dimensions, miningModels);
		action.waitFor();
		return action;
	}

	/**
	 * Identifies this action type as "MSOLAP2".
	 */
	public String getActionType() {
		return "MSOLAP2";
	}

    // ******************************************************************
	// static methods 
	// ******************************************************************

	/**
	 * Gets the list of SSAS database names on an SSAS server.
	 * 
	 * @param serverName
	 *            The server name.
	 * @return The <code>ArrayList</code> of database names.
	 */
	public static ArrayList getMsOlapDatabaseList(String serverName) throws Throwable {
		// Lists the names of all databases on the server, in DSO collection order.
		// ComThread.Release runs even when the connection or enumeration fails, and a connected
		// server is closed even when the enumeration fails.
		try {
			ArrayList list = new ArrayList();
			ActiveXComponent ds = new ActiveXComponent("DSO.Server");
			Dispatch dso = ds.getObject();
			Dispatch.call(dso, "Connect", serverName);
			try {
				Dispatch mdstores = Dispatch.get(dso, "MDStores").toDispatch();
				int count = Dispatch.get(mdstores, "Count").toInt();
				for (int i = 1; i <= count; i++) {
					Dispatch database = Dispatch.call(mdstores, "Item", new Integer(i)).toDispatch();
					String name = Dispatch.get(database, "Name").toString();
					list.add(name);
				}
			} finally {
				try {
					Dispatch.call(dso, "CloseServer");
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return list;
		} finally {
			ComThread.Release();
		}
	}

	/**
	 * Gets the XML document describing the SSAS database structure
	 * 
	 * @param serverName
	 *            The server name.
	 * @param databaseName
	 *            The database name.
	 * @param objectType
	 *            The object type. One of <b>"Cube"</b>, <b>"Dimension"</b>,
	 *            <b>"MiningModel"</b> or <b>"ALL"</b> for all object types.
	 * @return The <code>Document</code> OLAP database content.
	 */
	public static Document describeMsOlapDatabase(String serverName, String databaseName, String objectType)
			throws Throwable {
		// The Cubes, Dimensions and MiningModels containers are always created, so the document
		// has all three even when objectType selects one. An unrecognised objectType yields three
		// empty containers.
		try {
			Document doc = GxXmlUtils.createDocument();
			Element rootElement = doc.createElement("xml");
			doc.appendChild(rootElement);
			// Cubes and partitions
			Element cubesElement = doc.createElement("Cubes");
			rootElement.appendChild(cubesElement);
			// Dimensions
			Element dimensionsElement = doc.createElement("Dimensions");
			rootElement.appendChild(dimensionsElement);
			// Mining Models
			Element miningModelsElement = doc.createElement("MiningModels");
			rootElement.appendChild(miningModelsElement);
			// describe the database
			ActiveXComponent ds = new ActiveXComponent("DSO.Server");
			Dispatch dso = ds.getObject();
			Dispatch.call(dso, "Connect", serverName);
			try {
				Dispatch mdstores = Dispatch.get(dso, "MDStores").toDispatch();
				// The null invoker makes a missing database raise a plain GxException.
				Dispatch database = find(mdstores, databaseName, GxUtils.format(
						"<%s> database not found on the <%s> server", databaseName, serverName), null);
				// cubes and partitions
				if ("Cube".equalsIgnoreCase(objectType) || "ALL".equalsIgnoreCase(objectType)) {
					Dispatch dbMdstores = Dispatch.get(database, "MDStores").toDispatch();
					int cubeCount = Dispatch.get(dbMdstores, "Count").toInt();
					for (int i = 1; i <= cubeCount; i++) {
						Dispatch cube = Dispatch.call(dbMdstores, "Item", new Integer(i)).toDispatch();
						String name = Dispatch.get(cube, "Name").toString();
						int subClassTypeEn = Dispatch.get(cube, "SubClassType").toInt();
						String subClassType = decodeSubClassType(subClassTypeEn);
						Element cubeElement = doc.createElement("Cube");
						cubeElement.setAttribute("name", name);
						cubeElement.setAttribute("subClassType", subClassType);
						cubesElement.appendChild(cubeElement);
						// partitions
						Element partitionsElement = doc.createElement("Partitions");
						cubeElement.appendChild(partitionsElement);
						Dispatch partitions = Dispatch.get(cube, "MDStores").toDispatch();
						int partitionsCount = Dispatch.get(partitions, "Count").toInt();
						for (int j = 1; j <= partitionsCount; j++) {
							Dispatch partition = Dispatch.call(partitions, "Item", new Integer(j)).toDispatch();
							String partitionName = Dispatch.get(partition, "Name").toString();
							Element partitionElement = doc.createElement("Partition");
							partitionElement.setAttribute("name", partitionName);
							partitionsElement.appendChild(partitionElement);
						}
					}
				}
				// dimensions
				if ("Dimension".equalsIgnoreCase(objectType) || "ALL".equalsIgnoreCase(objectType)) {
					Dispatch dimensions = Dispatch.get(database, "Dimensions").toDispatch();
					int dimensionCount = Dispatch.get(dimensions, "Count").toInt();
					for (int i = 1; i <= dimensionCount; i++) {
						Dispatch dimension = Dispatch.call(dimensions, "Item", new Integer(i)).toDispatch();
						boolean isShared = Dispatch.get(dimension, "IsShared").toBoolean();
						// Only shared dimensions are listed.
						if (isShared) {
							String name = Dispatch.get(dimension, "Name").toString();
							int subClassTypeEn = Dispatch.get(dimension, "SubClassType").toInt();
							String subClassType = decodeSubClassType(subClassTypeEn);
							Element dimensionElement = doc.createElement("Dimension");
							dimensionElement.setAttribute("name", name);
							dimensionElement.setAttribute("subClassType", subClassType);
							dimensionsElement.appendChild(dimensionElement);
						}
					}
				}
				// mining models
				if ("MiningModel".equalsIgnoreCase(objectType) || "ALL".equalsIgnoreCase(objectType)) {
					Dispatch miningModels = Dispatch.get(database, "MiningModels").toDispatch();
					int miningModelCount = Dispatch.get(miningModels, "Count").toInt();
					for (int i = 1; i <= miningModelCount; i++) {
						Dispatch miningModel = Dispatch.call(miningModels, "Item", new Integer(i)).toDispatch();
						String name = Dispatch.get(miningModel, "Name").toString();
						int subClassTypeEn = Dispatch.get(miningModel, "SubClassType").toInt();
						String subClassType = decodeSubClassType(subClassTypeEn);
						Element miningModelElement = doc.createElement("MiningModel");
						miningModelElement.setAttribute("name", name);
						miningModelElement.setAttribute("subClassType", subClassType);
						miningModelsElement.appendChild(miningModelElement);
					}
				}
			} finally {
				try {
					Dispatch.call(dso, "CloseServer");
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return doc;
		} finally {
			// Runs after the CloseServer attempt and on every exit path, including an exception
			// before the connection was made.
			ComThread.Release();
		}
	}

	/**
	 * Maps values 0 to 7 to names. Any other value gives "Undefined".
	 */
	protected static String decodeSubClassType(int subClassType) {
		return (subClassType == 0) ? "Regular" : (subClassType == 1) ? "Virtual" : (subClassType == 2) ? "ParentChild"
				: (subClassType == 3) ? "Linked" : (subClassType == 4) ? "Remote" : (subClassType == 5) ? "Olap"
						: (subClassType == 6) ? "Nested" : (subClassType == 7) ? "Mining" : "Undefined";
	}

}
