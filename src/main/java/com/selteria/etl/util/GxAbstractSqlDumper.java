/*
 * Streams a query result to a file, leaving the text layout to subclasses. openRS must run before
 * write, and cleanUp closes the result set and the writer. write prints what the header hook, each
 * row hook and the footer hook leave in m_SB. The hooks here only clear m_SB, so overrides should
 * call super or clear it before appending.
 */
package com.selteria.etl.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class GxAbstractSqlDumper {
	private static final int BUF_SIZE = 512 * 1024;
	private static final int FETCH_SIZE = 1024;
	
	protected Connection m_Connection;
	protected String m_Sql;
	protected Object[] m_ParamValues;
	protected String m_FileName;
	protected IxProgressNotifier m_ProgressNotifier;
	
	protected ResultSet m_RS;
	protected PrintWriter m_PW;
	protected int m_ColumnCount;
	protected StringBuffer m_SB;

	protected GxAbstractSqlDumper (String sql, Object[] paramValues, Connection connection, String fileName, IxProgressNotifier progressNotifier) throws Throwable {
        m_Sql = sql;
        m_ParamValues = paramValues;
        m_Connection = connection;
        m_FileName = fileName;
    	m_ProgressNotifier = progressNotifier;
	}

	protected void openRS () throws Throwable {
        if (m_ProgressNotifier != null) m_ProgressNotifier.start();
        m_RS = GxDb.openRS (m_Connection, m_Sql, m_ParamValues);
	}

	/**
	 * The null checks let cleanUp run even if openRS or write failed partway.
	 */
	protected void cleanUp () throws Throwable {
		if (m_RS != null) m_RS.close();
		if (m_PW != null) m_PW.close();
	}
	
	protected void write () throws Throwable {
        m_PW = new PrintWriter (new BufferedOutputStream (new FileOutputStream (m_FileName), BUF_SIZE));
        try {
        	// The fetch size is only a hint; a driver that rejects it is ignored.
        	m_RS.setFetchSize (FETCH_SIZE);
        } catch (SQLException ignore) {
        }
        m_ColumnCount = m_RS.getMetaData().getColumnCount();
        int rowCount = 0;
		// With no notifier the step is just a placeholder, since the check below tests for null
		// first.
		int progressStep = m_ProgressNotifier == null?
            Integer.MAX_VALUE: m_ProgressNotifier.getProgressStep();
		// The initial capacity assumes about 32 characters per column.
		m_SB = new StringBuffer (m_ColumnCount * 32);
		formatHeader();
		m_PW.print (m_SB.toString());
		while (m_RS.next()) {
            // With step 1000, updates report 0, 1000, 2000… before those rows are formatted. A
            // step of 0 would throw ArithmeticException.
            if (m_ProgressNotifier != null && rowCount % progressStep == 0)
                m_ProgressNotifier.update (rowCount);
            formatRow();
            m_PW.print (m_SB.toString());
            rowCount++;
		}
		formatFooter();
		m_PW.print (m_SB.toString());
        if (m_ProgressNotifier != null) m_ProgressNotifier.complete (rowCount);
	}
	
	protected void formatHeader() throws Throwable {
		m_SB.delete (0, m_SB.length());
	}

	protected void formatRow() throws Throwable {
		m_SB.delete (0, m_SB.length());
	}

	protected void formatFooter() throws Throwable {
		m_SB.delete (0, m_SB.length());
	}
}
