package com.selteria.etl.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * File or directory description.<br>
 *
 * The name is always taken as the last component of the file path.
 * In other words, for the <em>/etc/fstab</em> path the file name
 * is <em>fstab</em>. Thus, a name for the <em>C:\autoexec.bat</em>
 * file is <em>autoexec.bat</em>.
 *
 * @stereotype	attribute
 */
public class GxFileDefinition extends GxAbstractDefinition {

	/**
	 * The name.
	 */
	protected String m_Name = "";
	/**
	 * The canonical path.
	 */
	protected String m_Path = "";
	/**
	 * The file size in string representation.
	 */
	protected String m_Size = "";
	/**
	 * Formatted date and time of the last modification.
	 */
	protected String m_Date = "";

	/**
	 * Default constructor.
	 */
	public GxFileDefinition() {
		super();
	}

	/**
	 * Constructs an instance of this class with the supplied file.<br>
	 *
	 * The name, path, size, and date are taken from the file.
	 * If the canonical path cannot be determined, the absolute path is used.
	 *
	 * @param	file
	 * 			The file.
	 */
	public GxFileDefinition(File file) {
		this();

		setName(file.getName());

		try {
			setPath(file.getCanonicalPath());
		} catch (IOException e) {
			setPath(file.getAbsolutePath());
		}

		setSize("" + file.length());

		setDate(GxUtils.formatDateTime(new Date(file.lastModified())));
	}

	/**
	 * Returns file name like <em>autoexec.bat</em>.
	 */
	public String getName() {
		return m_Name;
	}

	/**
	 * Sets the name.
	 *
	 * @param	name
	 * 			The short file name.
	 */
	public void setName(String name) {
		m_Name = name;
	}

	/**
	 * Returns file path like <em>C:\autoexec.bat</em>.
	 */
	public String getPath() {
		return m_Path;
	}

	/**
	 * Sets path.
	 *
	 * @param	path
	 * 			The canonical file path.
	 */
	public void setPath(String path) {
		m_Path = path;
	}

	/**
	 * Returns file size in bytes.
	 */
	public String getSize() {
		return m_Size;
	}

	/**
	 * Sets file size in bytes.
	 *
	 * @param	size
	 * 			The file size.
	 */
	public void setSize(String size) {
		m_Size = size;
	}

	/**
	 * Returns formatted date and time.
	 */
	public String getDate() {
		return m_Date;
	}

	/**
	 * Sets formatted date and time.
	 *
	 * @param	date
	 * 			The date.
	 *
	 * @see		GxUtils#formatDateTime(Date)
	 */
	public void setDate(String date) {
		m_Date = date;
	}

}
