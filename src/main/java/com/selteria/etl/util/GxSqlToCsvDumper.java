/*
 * Writes the rows of a SQL query to a delimited text file through the inherited dumper. dump opens
 * the result set, writes it, and calls cleanUp in a finally block, so cleanup runs even when the
 * query or writing fails.
 */
package com.selteria.etl.util;

import java.sql.Connection;

public class GxSqlToCsvDumper extends GxAbstractSqlDumper
	{
	protected String m_ColumnSep;
	protected String m_RowSep;

	public static void dump(String sql, Object[] paramValues, Connection conn, String fileName, String columnSep, String rowSep, IxProgressNotifier progressNotifier) throws Throwable
		{
		GxAbstractSqlDumper dumper = new GxSqlToCsvDumper(sql, paramValues, conn, fileName, columnSep, rowSep, progressNotifier);
		try
			{
			dumper.openRS();
			dumper.write();
			}
		finally
			{
			dumper.cleanUp();
			}
		}

	public static void dump(String sql, Object[] paramValues, Connection conn, String fileName, String columnSep, String rowSep) throws Throwable
		{
		// The same dump, with no progress notifier.
		dump(sql, paramValues, conn, fileName, columnSep, rowSep, null);
		}

	protected GxSqlToCsvDumper(String sql, Object[] paramValues, Connection conn, String fileName, String columnSep, String rowSep, IxProgressNotifier progressNotifier)
			throws Throwable
		{
		super(sql, paramValues, conn, fileName, progressNotifier);
		m_ColumnSep = columnSep;
		m_RowSep = rowSep;
		}

	protected void formatRow() throws Throwable
		{
		// The base formatRow runs first. Each column value is then appended, followed by the
		// column separator, which is also passed to getDbColumnValue. Every row therefore ends
		// with a trailing separator before the row separator; for example, values a and b with ";"
		// and "\n" give "a;b;\n".
		super.formatRow();
		for (int i = 1; i <= m_ColumnCount; ++i)
			{
			m_SB.append(GxUtils.getDbColumnValue(m_RS.getObject(i), m_ColumnSep));
			m_SB.append(m_ColumnSep);
			}
		m_SB.append(m_RowSep);
		}
	}
