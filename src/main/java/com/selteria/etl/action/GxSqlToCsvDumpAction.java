/*
 * Action that runs one SQL query, given as text or as a script file, and writes the result rows to
 * a CSV file through GxSqlToCsvDumper. The base class supplies the connection, parameters and SQL.
 * This class deletes the old output file in perform, then registers a progress step in executeSQL
 * and hands it to the dumper. The static start helpers build and run an action without waiting,
 * and the exec helpers call start and then waitFor. Separators come from static defaults copied in
 * when the instance is created, or from setSeparators.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxSqlToCsvDumper;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.File;

import org.w3c.dom.Element;

public class GxSqlToCsvDumpAction extends GxAbstractSqlAction
{
	protected static final int STEP_COUNT = 1000;
	
	protected String m_FileName;
	/**
	 * The static defaults are read only when an instance field is initialised, so
	 * setDefaultSeparators affects actions created after the call, not existing ones.
	 */
	protected static String m_DefColumnSep = ",";
	protected static String m_DefRowSep = "\n";
	protected String m_ColumnSep = m_DefColumnSep;
	protected String m_RowSep = m_DefRowSep;
	
	
	//--- Construction
	public GxSqlToCsvDumpAction(String sql, Object[] param_values, String connection_name, String file_name) throws Throwable
	{
		super(sql, connection_name);
		setParameters(param_values);
		m_FileName = file_name;
	}
	
	public GxSqlToCsvDumpAction(String sql, String connection_name, String file_name) throws Throwable
	{
		this(sql, null, connection_name, file_name);
	}

	public GxSqlToCsvDumpAction(File sql_file, Object[] param_values, String connection_name, String file_name) throws Throwable
	{
		// Passes an empty SQL string to the main constructor, then records the script file in the
		// inherited m_ScriptFile.
		this("", param_values, connection_name, file_name);
		m_ScriptFile = sql_file;
	}
	
	public GxSqlToCsvDumpAction(File sql_file, String connection_name, String file_name) throws Throwable
	{
		this("", null, connection_name, file_name);
		m_ScriptFile = sql_file;
	}

	public GxSqlToCsvDumpAction(Element parent) throws Throwable
	{
		super(parent);
		// Output file name comes from the OutputFileName child element, passed through
		// GxUtils.nvl.
		m_FileName = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "OutputFileName"));
	}
	

	//--- Static helpers
	public static IxAction start(String sql, Object[] param_values, String connection_name, String file_name) throws Throwable
	{
		IxAction a = new GxSqlToCsvDumpAction(sql, param_values, connection_name, file_name);
		a.run();
		return a;
	}

	public static IxAction start(String sql, String connection_name, String file_name) throws Throwable
	{
		return start(sql, null, connection_name, file_name);
	}

	public static IxAction start(File sql_file, Object[] param_values, String connection_name, String file_name) throws Throwable
	{
		IxAction a = new GxSqlToCsvDumpAction(sql_file, param_values, connection_name, file_name);
		a.run();
		return a;
	}

	public static IxAction start(File sql_file, String connection_name, String file_name) throws Throwable
	{
		return start(sql_file, null, connection_name, file_name);
	}
	
	public static IxAction exec(String sql, Object[] param_values, String connection_name, String file_name) throws Throwable
	{
		IxAction a = start(sql, param_values, connection_name, file_name);
		a.waitFor();
		return a;
	}

	public static IxAction exec(String sql, String connection_name, String file_name) throws Throwable
	{
		return exec(sql, null, connection_name, file_name);
	}

	public static IxAction exec(File sql_file, Object[] param_values, String connection_name, String file_name) throws Throwable
	{
		IxAction a = start(sql_file, param_values, connection_name, file_name);
		a.waitFor();
		return a;
	}

	public static IxAction exec(File sql_file, String connection_name, String file_name) throws Throwable
	{
		return exec(sql_file, null, connection_name, file_name);
	}

	
	//--- Action lifecycle hooks
	@Override
	protected void perform() throws Throwable
	{
		// Removes any output from an earlier run before the query executes; the boolean result of
		// delete is ignored, so a missing file is not an error.
		new File(m_FileName).delete();
		super.perform();
	}
	
	@Override
	protected void executeSQL() throws Throwable
	{
		// The step is added to m_Steps before the dump starts, so it is listed even if the dump
		// throws; STEP_COUNT is passed as its count argument.
		GxProgressActionStep step = new GxProgressActionStep(this, "DUMP", m_Sql, STEP_COUNT);
		m_Steps.add(step);
		GxSqlToCsvDumper.dump(m_Sql, m_Parameters, m_Connection, m_FileName, m_ColumnSep, m_RowSep, step);
	}

	
	//--- Implemented contract
	@Override
	public String getActionType()
	{
		return "SQL_TO_CSV";
	}

	
	//--- Public interface
	public static void setDefaultSeparators(String col_sep, String row_sep)
	{
		m_DefColumnSep = col_sep;
		m_DefRowSep = row_sep;
	}
	
	/**
	 * Overrides the separators for this instance only; it must be called before the action runs to
	 * affect the dump.
	 */
	public void setSeparators(String col_sep, String row_sep)
	{
		m_ColumnSep = col_sep;
		m_RowSep = row_sep;
	}
}
