/*
 * Template for report generation. generate runs createInputDocument and evalParams, opens a
 * connection for m_Prefix, then runs extractQuery, generateQueryXml and transform, returning
 * transform's string. The connection is closed in finally whether or not those later steps throw.
 * The first two steps run before m_Conn is opened.
 */
package com.selteria.etl.util;

import java.sql.Connection;
import java.util.ArrayList;

public abstract class GxAbstractSqlReporter {
	protected String m_FileName;
	protected String m_Prefix;
	protected Connection m_Conn;
	protected int[] m_ParamDirs;
	protected int[] m_ParamTypes;
	protected Object[] m_ParamValues;
	protected String m_Query;
	protected boolean m_Calc;
    
	protected ArrayList m_OutputList = new ArrayList();
	
	protected GxAbstractSqlReporter (String fileName, String prefix) {
		m_FileName = fileName;
		m_Prefix = prefix;
	}

	protected String generate() throws Throwable {
        createInputDocument();
        evalParams();
        m_Conn = GxDb.openConnection (m_Prefix);
        try {
            extractQuery();
            generateQueryXml();
            return transform();
        } finally {
            m_Conn.close();
        }
    }
    
	protected abstract void createInputDocument() throws Throwable;
	
	protected abstract void generateQueryXml() throws Throwable;
    
    protected abstract String transform() throws Throwable;
    
    protected abstract void evalParams() throws Throwable;

    protected abstract void extractQuery() throws Throwable;
}
