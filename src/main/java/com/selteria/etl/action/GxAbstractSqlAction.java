/*
 * Runs one SQL text, given inline or read from a script file, as an action. The connection is
 * either opened from a configuration prefix and closed in cleanUp, or supplied by the caller and
 * left open. Before the main SQL, every pre-action script registered for the same prefix runs on
 * that connection in list order. The static start methods only call run; exec also calls waitFor
 * before returning.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxDb;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

public class GxAbstractSqlAction extends GxAbstractAction {
	protected String m_Sql;
	protected String m_Prefix;
	protected File m_ScriptFile;
	protected Connection m_Connection;
	/**
	 * True for the prefix constructors, whose perform opens the connection and whose cleanUp
	 * closes it; false when the caller supplies a connection.
	 */
	protected boolean m_OwnsConnection = true;
	protected Object[] m_Parameters = new Object[0];
	protected boolean m_FirstTime = true;
	/**
	 * Shared by every SQL action and keyed by connection prefix, so a registered script runs
	 * before every later action on that prefix. Used under the class lock, as actions run in
	 * parallel threads.
	 */
	protected static HashMap m_PreScriptMap = new HashMap();
	
	public GxAbstractSqlAction(String sql, String prefix) throws Throwable {
		m_Sql = sql;
		m_Prefix = prefix;
		m_Name = m_Sql;
	}

	public GxAbstractSqlAction(File scriptFile, String prefix) throws Throwable {
		this("", prefix);
		m_ScriptFile = scriptFile;
		m_Name = scriptFile.getName();
	}

	public GxAbstractSqlAction(String sql, Connection connection) throws Throwable {
		this(sql, "");
		m_Connection = connection;
		m_OwnsConnection = false;
	}

	public GxAbstractSqlAction(File scriptFile, Connection connection) throws Throwable {
		this("", connection);
		m_ScriptFile = scriptFile;
		m_Name = scriptFile.getName();
	}

	public GxAbstractSqlAction(Element parent) throws Throwable {
		super(parent);
		String script = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Script"));
		// Script equal to TRUE in any case means the SQL is inline in the Sql element; any other
		// value makes the action read the file named by FileName.
		if( script.equalsIgnoreCase("TRUE") ) {
			m_Sql = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Sql"));
		}
		else {
			String fileName = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "FileName")); 
			m_ScriptFile = new File(fileName);
		}
		m_Prefix = "connection." + GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Connection"));
	}
	
	public static IxAction start(String sql, String prefix) throws Throwable {
		IxAction action = new GxAbstractSqlAction(sql, prefix);
		action.run();
		return action;
	}
	
	public static IxAction start(File scriptFile, String prefix) throws Throwable {
		IxAction action = new GxAbstractSqlAction(scriptFile, prefix);
		action.run();
		return action;
	}
	
	public static IxAction start(String sql, Connection connection) throws Throwable {
		IxAction action = new GxAbstractSqlAction(sql, connection);
		action.run();
		return action;
	}
	
	public static IxAction start(File scriptFile, Connection connection) throws Throwable {
		IxAction action = new GxAbstractSqlAction(scriptFile, connection);
		action.run();
		return action;
	}
	
	public static IxAction exec(String sql, String prefix) throws Throwable {
		IxAction action = start(sql, prefix);
		action.waitFor();
		return action;
	}
	
	public static IxAction exec(File scriptFile, String prefix) throws Throwable {
		IxAction action = start(scriptFile, prefix);
		action.waitFor();
		return action;
	}
	
	public static IxAction exec(String sql, Connection connection) throws Throwable {
		IxAction action = start(sql, connection);
		action.waitFor();
		return action;
	}
	
	public static IxAction exec(File scriptFile, Connection connection) throws Throwable {
		IxAction action = start(scriptFile, connection);
		action.waitFor();
		return action;
	}
	
	protected void perform() throws Throwable {
		// The script file is read here at run time, not in the constructor. An owned connection
		// must be open before the pre-scripts, and they run ahead of the main SQL on that same
		// connection.
		if( m_ScriptFile != null ) m_Sql = GxUtils.getFileAsString( m_ScriptFile.getCanonicalPath() );
		
		if( m_OwnsConnection ) m_Connection = GxDb.openConnection(m_Prefix);
		
		executePreScripts(m_Prefix);

		setConnectionInfo();
		
		executeSQL();
		
		super.perform();
	}

	protected void executeSQL() throws Throwable {
		GxDb.execute(m_Connection, m_Sql, m_Parameters);
	}

	protected void setConnectionInfo() throws Throwable {
		// Called after the pre-scripts and before executeSQL; here it only clears m_FirstTime.
		m_FirstTime = false;
	}
	
	public String getActionType() {
		return "SQL";
	}
	
	public void cleanUp() {
		if( m_OwnsConnection ) GxDb.closeConnection(m_Connection);
		super.cleanUp();
	}

	public void setParameters(Object[] parameters) {
		m_Parameters = parameters;
	}

	public static synchronized void addPreActionScript(String sql, String prefix)
	{
		ArrayList list = getPreActionScripts(prefix);
		list.add(sql);
	}

	public static synchronized void insertPreActionScript(String sql, String prefix)
	{
		ArrayList list = getPreActionScripts(prefix);
		// Placed at the front, so it runs before every script already registered for that prefix.
		list.add(0, sql);
	}

	public static synchronized ArrayList getPreActionScripts(String prefix)
	{
		// The first request for a prefix stores an empty list, so the result is never null and
		// additions land directly in the shared map.
		ArrayList list = (ArrayList) m_PreScriptMap.get(prefix);
		if (list == null)
		{
			list = new ArrayList();
			m_PreScriptMap.put(prefix, list);
		}
		return list;
	}

	protected void executePreScripts(String prefix) throws Throwable
	{
		ArrayList list;
		// A copy, so a script registered meanwhile by another action's thread does not break the loop.
		synchronized (GxAbstractSqlAction.class) { list = new ArrayList(getPreActionScripts(prefix)); }
		
		for( Iterator it=list.iterator(); it.hasNext(); )
		{
			String sql = (String) it.next();
			GxDb.execute(m_Connection, sql);
		}
	}
}
