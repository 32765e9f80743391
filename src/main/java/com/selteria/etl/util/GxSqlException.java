/*
 * Wraps a SQLException together with the SQL text that caused it, copying the message, SQL state
 * and vendor code and keeping the original for getRootException.
 */
package com.selteria.etl.util;

import java.sql.SQLException;

public class GxSqlException extends SQLException
	{
	protected SQLException m_RootException = null;
	protected String m_Sql = null;

	public GxSqlException(SQLException e, String sql)
		{
		super(e.getMessage(), e.getSQLState(), e.getErrorCode());
		m_RootException = e;
		m_Sql = sql;
		}

	public SQLException getRootException()
		{
		return m_RootException;
		}

	public String getSql()
		{
		return m_Sql;
		}
	}
