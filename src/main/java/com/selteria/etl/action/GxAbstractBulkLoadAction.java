/*
 * External-program load action holding a data file plus a bad-rows file and a log file derived
 * from a given file name; deleteFiles removes the log files and the bad file.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxUtils;

import java.io.File;

import org.w3c.dom.Element;

public abstract class GxAbstractBulkLoadAction extends GxExeAction
{
	
	protected String	m_DataFile;
	protected String	m_BadFileName;

	public GxAbstractBulkLoadAction(String dataFile) throws Throwable
	{
		super();
		m_DataFile = dataFile;
	}
	
	public GxAbstractBulkLoadAction(Element parent) throws Throwable
	{
		// This constructor leaves m_DataFile unset.
		super(parent, null);
	}
	
	protected void setFileNames(String fileName)
	{
		// Shares the given file's name with a new extension, e.g. load.dat gives load.bad and
		// load.log.
		m_BadFileName = GxUtils.changeFileExt(fileName, "bad");
		String logFileName = GxUtils.changeFileExt(fileName, "log");
		this.addLogFileName(logFileName);
	}

	protected void deleteFiles()
	{
		this.deleteLogFiles();
		// m_BadFileName has to be set by setFileNames first, since new File(null) throws
		// NullPointerException.
		File badFile = new File(m_BadFileName); badFile.delete();
	}

}
