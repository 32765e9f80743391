/*
 * Serves the client-facing controller operations. Each public method runs init first, does one
 * job, then logs any failure with its arguments and rethrows it. The jobs are: reading or
 * replacing the server properties, browsing and transferring files, running SQL on the repository
 * or on a connection given as XML, allocating ids, describing OLAP databases, generating and
 * running launch scripts, and starting or stopping scheduled tasks. Client paths without a leading
 * separator or drive letter are resolved under getFsRoot through normalizeFolderName and
 * normalizeFileName. SQL arrives encrypted and is decrypted before use. Each public SQL method
 * opens a connection, delegates to a protected overload taking that Connection, and closes it in
 * finally.
 */
package com.selteria.etl.sched;

import com.selteria.etl.GxScheduler;
import com.selteria.etl.action.GxMsOlap2Action;
import com.selteria.etl.util.GxDb;
import com.selteria.etl.util.GxDbLogger;
import com.selteria.etl.util.GxEncapsulatedException;
import com.selteria.etl.util.GxExceptionTranslator;
import com.selteria.etl.util.GxExternalValidator;
import com.selteria.etl.util.GxFileDefinition;
import com.selteria.etl.util.GxSqlReporter;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GxController implements IxController {
	/**
	 * Relative folder name only; getFsRoot prefixes it with a path derived from the application
	 * location.
	 */
	protected static final String FS_ROOT = "fs_root" + GxUtils.FS; //корневая папка файловой системы, доступной клиенту
	/**
	 * Resolved through GxUtils.getFullConfigFile in getJavaProps; each listed name is taken
	 * relative to the application jar's folder.
	 */
	protected static final String EXTRA_JAR_LIST_FILE = "conf" + GxUtils.FS + "extra_jar_list.txt"; //список дополнительных jar-файлов (по одному в строке), добавляемых в classpath скрипта запуска

	/**
	 * Manual entry point: prints the application location, then prints the XML description of a
	 * database on the local host for object type "ALL".
	 */
	public static void main(String[] args) throws Throwable {
		GxController controller = new GxController();
		System.out.println(GxUtils.getAppLocation());
		String s = controller.describeMsOlapDatabase("localHost", "FoodMart 2000", "ALL");
		System.out.println(s);
	}

	/**
	 * Called at the start of every public operation so the exception translator is set up before
	 * any work that might throw.
	 */
	protected static void init() throws Throwable {
		GxExceptionTranslator.init();
	}

	/**
	 * Returns the scheduler's shared properties object, so changes made to it affect the live
	 * configuration.
	 */
	protected static GxServerProperties serverProperties() {
		return GxScheduler.getServerProperties();
	}

	/**
	 * Увеличивает счётчик обращений к серверу.
	 * 
	 * @return значение счётчика до увеличения
	 */
	@Override
	public int ping() {		
		// Reading and writing the counter under one lock on the servlet class means two concurrent
		// pings cannot both return the same value; with the counter at 5, a call returns 5 and
		// leaves 6.
		synchronized (GxSchedulerServlet.class) {
			int counter = GxSchedulerServlet.getCounter();
			GxSchedulerServlet.setCounter(counter + 1);		
			return counter;
		}
	}

	@Override
	public String getServerProperties() throws Throwable {
		try {
			init();

			// The properties write themselves under an <xml> root element, then the whole document
			// is encrypted with a freshly generated GUID passed to encryptDoc before serialising.
			Document doc = GxXmlUtils.createDocument();
			Element rootElement = doc.createElement("xml");
			doc.appendChild(rootElement);
			serverProperties().write(rootElement);
			Document encryptedDoc = GxXmlUtils.encryptDoc(doc, GxUtils.newGuid());
			return GxXmlUtils.docToString(encryptedDoc);
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.getServerProperties()", e);
			throw e;
		}
	}

	@Override
	public void setServerProperties(String xml) throws Throwable {
		try {
			init();
			// Reads the XML into the live shared instance and hands it back to the scheduler; no
			// validation happens here, so callers use validateServerProperties first.
			GxServerProperties props = serverProperties();
			props.read(xml);
			GxScheduler.setServerProperties(props);
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.setServerProperties()\r\nxml=\"" + xml + '"', e);
			throw e;
		}
	}

	@Override
	public void validateServerProperties(String xml) throws Throwable {
		try {
			init();
			// A fresh instance is used so that parsing or validating bad XML leaves the live
			// server properties untouched.
			GxServerProperties props = new GxServerProperties();
			props.read(xml);
			props.validate();
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.validateServerProperties()\r\nxml=\"" + xml + '"', e);
			throw e;
		}
	}

	@Override
	public String getPathSeparator() {
		return File.separator;
	}	
	
	@Override
	public String getFileSystem() throws Throwable {
		try {
			init();
			
		    Document doc = GxXmlUtils.createDocument();
		    Element rootElement = doc.createElement("xml");
		    doc.appendChild(rootElement);
		    
		    // The tree starts at the client file-system root, so the client only sees folders
		    // below fs_root.
		    listFilesToXml(new File(getFsRoot()), rootElement);
			
		    return GxXmlUtils.docToString(doc);
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.getFileSystem()", e);
			throw e;
		}
	}	

	/**
	 * Appends a folder element with its name and canonical path, then one file element per plain
	 * file, and then recurses into each subfolder. Files therefore come before subfolders inside
	 * each folder element. When listFiles returns null, for a non-directory or an I/O error, the
	 * folder element stays empty.
	 */
	protected void listFilesToXml(File folder, Element parent) throws Throwable {
	    Element folderElement = parent.getOwnerDocument().createElement("folder"); 
	    folderElement.setAttribute("name", folder.getName()); 
	    folderElement.setAttribute("path", folder.getCanonicalPath()); 
	    parent.appendChild(folderElement);
			
		File[] files = folder.listFiles();
		if ( files == null ) return;
		
	    for (int i = 0; i < files.length; i++) {
	    	if ( files[i].isFile() ) {
			    Element fileElement = folderElement.getOwnerDocument().createElement("file"); 
			    folderElement.appendChild(fileElement);
			    
				GxFileDefinition fileDefinition = new GxFileDefinition(files[i]);
				fileDefinition.write(fileElement);
	    	}
		}		
		
	    // A second pass keeps subfolders after all files of the same folder in the XML.
	    for (int i = 0; i < files.length; i++) {
	    	if ( files[i].isDirectory() ) {
	    		listFilesToXml(files[i], folderElement);
	    	}
		}		
	}

	@Override
	public void uploadFile(String folderName, String fileName, String dateTime, byte[] contents) throws Throwable {
		try {
			init();
			// Deleting any existing file makes the first chunk start a new file, because
			// uploadFileTail only appends. A false result from delete is ignored.
			String folder = normalizeFolderName(folderName);
			GxUtils.createFolder(folder);
			new File(folder + fileName).delete();
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.uploadFile()\r\nfolderName=\"" + folderName + '"'
				+ "\r\nfileName=\"" + fileName + '"',
				e
			);
			throw e;
		}
		// Called outside the try so a failure while writing is logged once, by uploadFileTail, not
		// twice.
		uploadFileTail(folderName, fileName, dateTime, contents);
	}

	@Override
	public void uploadFileTail(String folderName, String fileName, String dateTime, byte[] contents) throws Throwable {
		try {
			init();
			String folder = normalizeFolderName(folderName);
			GxUtils.createFolder(folder);
			File file = new File(folder + fileName);
			// Mode "rw" creates the file if it is missing; seeking to the current length turns
			// every write into an append.
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(raf.length());
				raf.write(contents);
			} finally {
				raf.close();
			}
			// The timestamp is applied after the file is closed, because writing changes the
			// modification time and would overwrite an earlier setting.
			file.setLastModified(GxUtils.parseDateTime(dateTime).getTime());
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.uploadFileTail()\r\nfolderName=\"" + folderName + '"'
				+ "\r\nfileName=\"" + fileName + '"',
				e
			);
			throw e;
		}
	}

	@Override
	public byte[] downloadFile(String folderName, String fileName) throws Throwable {
	// A negative count asks downloadFilePart for the whole file from offset 0.
	return downloadFilePart(folderName, fileName, 0, -1);
}

	@Override
	public byte[] downloadFilePart(String folderName, String fileName, int offset, int count) throws Throwable {
		try {
			init();
			String folder = normalizeFolderName(folderName);
			File file = new File(folder + fileName);
			// For a negative count the size is the whole file length, regardless of offset.
			// Otherwise it is the smaller of count and the bytes after offset: length 1000, offset
			// 900, count 500 gives 100.
			int size = (int)(count < 0 ? file.length() : Math.min(count, file.length() - offset));
			byte[] contents = new byte[size];
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			raf.seek(offset);
			raf.read(contents, 0, size);
			raf.close();
			return contents;
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.downloadFilePart()\r\nfolderName=\"" + folderName + '"'
				+ "\r\nfileName=\"" + fileName + '"'
				+ "\r\noffset=\"" + offset + '"'
				+ "\r\ncount=\"" + count + '"',
				e
			);
			throw e;
		}
	}

	@Override
	public boolean deleteFile(String folderName, String fileName) throws Throwable {
		try {
			init();
			String folder = normalizeFolderName(folderName);
			File file = new File(folder + fileName);
			// Returns false when the file was not deleted, including when it does not exist.
			return file.delete();
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.deleteFile()\r\nfolderName=\"" + folderName + '"'
				+ "\r\nfileName=\"" + fileName + '"',
				e
			);
			throw e;
		}
	}

	/**
	 * The folder name gets a trailing separator through GxUtils.appendToEnd, so callers can
	 * concatenate a file name directly, then is resolved like a file name.
	 */
	protected static String normalizeFolderName(String folderName) {
		String folder = GxUtils.appendToEnd(folderName, GxUtils.FS);
		return normalizeFileName(folder);
	}

	/**
	 * A name is kept as is when it is absolute: it starts with the separator, or has ':' as its
	 * second character, as in "C:\data". Otherwise it is appended to getFsRoot, and an empty name
	 * yields the root itself. A null name throws at startsWith.
	 */
	protected static String normalizeFileName(String fileName) {
		return (fileName.startsWith(GxUtils.FS)		//UNIX-way

			|| fileName.length() >= 2 && fileName.charAt(1) == ':'		//Windows way
		)
			? fileName
			: getFsRoot() + (GxUtils.notEmpty(fileName) ? fileName : "");
	}

	/**
	 * Connects to the configured repository database.
	 */
	protected static Connection openConnection() throws Throwable {
		return serverProperties().getRepository().openConnection();
	}

	/**
	 * The connection definition is an XML string; its root element is passed to
	 * GxExternalValidator.createConnection.
	 */
	protected static Connection openConnection(String connectionDefinition) throws Throwable {
		Document doc = GxXmlUtils.stringToDoc(connectionDefinition);
		return GxExternalValidator.createConnection(doc.getDocumentElement());
	}

	@Override
	public String executeQuery(String sqlX, String paramDefinition) throws Throwable {
		// Starts as the encrypted text so the log still shows something if decryption itself
		// fails.
		String sql = sqlX;
		try {
			init();
			sql = GxUtils.decrypt(sqlX);
			Connection connection = openConnection();
			try {
				return executeQueryOn(sql, paramDefinition, connection);
			} finally {
				GxDb.closeConnection(connection);
			}
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.executeQuery()\r\nsql=\"" + sql + '"'
				+ "\r\nparamDefinition=\"" + paramDefinition + '"',
				e
			);
			throw e;
		}
	}

	@Override
	public String executeQueryOn(String sqlX, String paramDefinition, String connectionDefinition) throws Throwable {
		String sql = sqlX;
		try {
			init();
			sql = GxUtils.decrypt(sqlX);
			Connection connection = openConnection(connectionDefinition);
			try {
				return executeQueryOn(sql, paramDefinition, connection);
			} finally {
				GxDb.closeConnection(connection);
			}
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.executeQueryOn()\r\nsql=\"" + sql + '"'
				+ "\r\nparamDefinition=\"" + paramDefinition + '"'
				+ "\r\nconnectionDefinition=\"" + connectionDefinition + '"',
				e
			);
			throw e;
		}
	}

	/**
	 * Parameter values are decoded from the XML definition and bound by GxDb.openRS. Column
	 * metadata is written before the rows under one <xml> root, and the result set is closed even
	 * if writing fails.
	 */
	protected String executeQueryOn(String sql, String paramDefinition, Connection connection) throws Throwable {
		Object[] paramValues = GxXmlUtils.decodeObjectValues(paramDefinition);
		ResultSet rs = GxDb.openRS(connection, sql, paramValues);
		try {
			//результат запроса вместе с метаданными возвращается в виде XML
			Document doc = GxXmlUtils.createDocument();
			Element rootElement = doc.createElement("xml");
			doc.appendChild(rootElement);
			GxSqlReporter.writeMetadataToXml(rs, rootElement);
			GxSqlReporter.writeResultSetToXml(rs, rootElement, -1, true);
			return GxXmlUtils.docToStringWithIndent(doc, 0);
		} finally {
			GxDb.closeRS(rs);
		}
	}

	@Override
	public void executeNonQuery(String sqlX, String paramDefinition) throws Throwable {
		String sql = sqlX;
		try {
			init();
			sql = GxUtils.decrypt(sqlX);
			Connection connection = openConnection();
			try {
				executeNonQueryOn(sql, paramDefinition, connection);
			} finally {
				GxDb.closeConnection(connection);
			}
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.executeNonQuery()\r\nsql=\"" + sql + '"'
				+ "\r\nparamDefinition=\"" + paramDefinition + '"',
				e
			);
			throw e;
		}
	}

	@Override
	public void executeNonQueryOn(String sqlX, String paramDefinition, String connectionDefinition) throws Throwable {
		String sql = sqlX;
		try {
			init();
			sql = GxUtils.decrypt(sqlX);
			Connection connection = openConnection(connectionDefinition);
			try {
				executeNonQueryOn(sql, paramDefinition, connection);
			} finally {
				GxDb.closeConnection(connection);
			}
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.executeNonQueryOn()\r\nsql=\"" + sql + '"'
				+ "\r\nparamDefinition=\"" + paramDefinition + '"'
				+ "\r\nconnectionDefinition=\"" + connectionDefinition + '"',
				e
			);
			throw e;
		}
	}

	/**
	 * Same parameter decoding as the query path, but no result is returned.
	 */
	protected void executeNonQueryOn(String sql, String paramDefinition, Connection connection) throws Throwable {
		Object[] paramValues = GxXmlUtils.decodeObjectValues(paramDefinition);
		GxDb.execute(connection, sql, paramValues);
	}

	@Override
	public void executeBatch(String[] sqlXs, String[] paramDefinitions) throws Throwable {
		try {
			init();
			Connection connection = openConnection();
			try {
				executeBatchOn(sqlXs, paramDefinitions, connection);
			} finally {
				GxDb.closeConnection(connection);
			}
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.executeBatchOn()", e);
			throw e;
		}
	}

	@Override
	public void executeBatchOn(String[] sqlXs, String[] paramDefinitions, String connectionDefinition) throws Throwable {
		try {
			init();
			Connection connection = openConnection(connectionDefinition);
			try {
				executeBatchOn(sqlXs, paramDefinitions, connection);
			} finally {
				GxDb.closeConnection(connection);
			}
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.executeBatchOn()\r\nconnectionDefinition=\"" + connectionDefinition + '"', e);
			throw e;
		}
	}

	protected void executeBatchOn(String[] sqlXs, String[] paramDefinitions, Connection connection) throws Throwable {
		// Auto-commit is turned off so the whole batch commits once at the end or rolls back as a
		// unit.
		GxDb.setAutoCommit(connection, false);

		String sql = "";
		String paramDefinition = "";
		try{
			// paramDefinitions must have at least as many entries as sqlXs; a shorter array fails
			// at the missing index, which rolls back the statements already run.
			for (int i = 0; i < sqlXs.length; i++) {
				sql = GxUtils.decrypt(sqlXs[i]);
				paramDefinition = paramDefinitions[i];
				executeNonQueryOn(sql, paramDefinition, connection);
			}

			GxDb.commit(connection);
		} catch (Throwable e){
			// A failing rollback is swallowed so the original error, not the rollback error, is
			// the one wrapped and rethrown.
			try {
				GxDb.rollback(connection);
			} catch (Throwable e2) {}
			throw new GxEncapsulatedException(e);
		}
	}

	@Override
	public int[] getNewIds(int count) throws Throwable {
		try {
			init();
			Connection connection = openConnection();
			try {
				// Allocates count ids through GxDbLogger.nextvals, passing the repository's table
				// prefix and lock clause from the server properties.
				return GxDbLogger.nextvals(connection, serverProperties().getRepository().getTablePrefix(), serverProperties().getRepository().getLockClause(), count);
			} finally {
				GxDb.closeConnection(connection);
			}
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.getNewIds()\r\ncount=\"" + count + '"',
				e
			);
			throw e;
		}
	}

	@Override
	public String[] getMsOlapDatabaseList(String serverName) throws Throwable {
		try {
			init();
			// The untyped list returned by the OLAP action is copied into a String array for the
			// interface.
			ArrayList list = GxMsOlap2Action.getMsOlapDatabaseList(serverName);
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.getMsOlapDatabaseList()\r\nserverName=\"" + serverName + '"',
				e
			);
			throw e;
		}
	}

	@Override
	public String describeMsOlapDatabase(String serverName, String databaseName, String objectType) throws Throwable {
		try {
			init();
			Document doc = GxMsOlap2Action.describeMsOlapDatabase(serverName, databaseName, objectType);
			return GxXmlUtils.docToString(doc);
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.describeMsOlapDatabase()\r\nserverName=\"" + serverName + '"'
				+ "\r\ndatabaseName=\"" + databaseName + '"'
				+ "\r\nobjectType=\"" + objectType + '"',
				e
			);
			throw e;
		}
	}

	@Override
	public String validate(String xml) throws Throwable {
		try {
			init();
			Document sourceDoc = GxXmlUtils.stringToDoc(xml);
			Document resultDoc = GxExternalValidator.validate(sourceDoc);
			return GxXmlUtils.docToString(resultDoc);
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.validate()\r\nxml=\"" + xml + '"', e);
			throw e;
		}
	}

	@Override
	public void pingHost(String host, int port) throws Throwable {
		try {
			init();
			GxUtils.ping(host, port);
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.ping()\r\nhost=\"" + host + '"' + "\r\nport=\"" + port + '"', e);
			throw e;
		}
	}

	@Override
	public boolean isFileExists(String fileName) throws Throwable {
		try {
			init();
			String realFileName = normalizeFileName(fileName);
			File file = new File(realFileName);
			return file.exists() && file.isFile();
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.isFileExists()\r\nfileName=\"" + fileName + '"', e);
			throw e;
		}
	}

	@Override
	public boolean isDirectoryExists(String directoryName) throws Throwable {
		try {
			init();
			String realDirectoryName = normalizeFileName(directoryName);
			File file = new File(realDirectoryName);
			return file.exists() && file.isDirectory();
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.isDirectoryExists()\r\ndirectoryName=\"" + directoryName + '"', e);
			throw e;
		}
	}

	@Override
	public String generateCmdShellFile(String directoryName, String etlFileName, String parameters) throws Throwable {
		try {
			init();
			String directory = normalizeFolderName(directoryName);
			GxUtils.createFolder(directory);
			// The canonical path resolves the ".." segments of the fs root, so the script gets a
			// clean absolute path.
			directory = new File(directory).getCanonicalPath() + GxUtils.FS;
			return generateCmdShellFileByEtlPath(directory + etlFileName, parameters);
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.generateCmdShellFile()\r\ndirectoryName=\"" + directoryName + '"'
				+ "\r\netlFileName=\"" + etlFileName + '"'
				+ "\r\nparams=\"" + parameters + '"',
				e
			);
			throw e;
		}
	}

	/**
	 * A "/" separator selects a shell script; any other separator selects a cmd file.
	 */
	public static String generateCmdShellFileByEtlPath(String etlFilePath, String parameters) throws Throwable {
		//в UNIX-системах создаётся shell-скрипт, иначе - cmd-файл
		return "/".equals(GxUtils.FS)
			? generateShellFile(etlFilePath, parameters)
			: generateCmdFile(etlFilePath, parameters)
		;
	}

	/**
	 * The script changes into the ETL file's folder and runs GxEtlRunner on it with -Xrs. Every
	 * '%' in the parameters becomes '$', so "%1 %2" is written as "$1 $2". The script is written
	 * next to the ETL file with ".sh" appended.
	 */
	protected static String generateShellFile(String etlFileName, String parameters) throws Throwable {
		String etlFileFolder = new File(etlFileName).getParent();
		String[] javaProps = getJavaProps();
		String javaPath = javaProps[1];
		String classPath = "$ORACLE_HOME/jdbc/lib/classes12.jar" + File.pathSeparator + "$ORACLE_HOME/jdbc/lib/classes12.zip" + File.pathSeparator + javaProps[2];
		String s = "#!/bin/sh\n"
			+ "cd \"" + etlFileFolder + "\"\n"
			+ javaPath + " -Xrs -cp " + classPath + " com.selteria.etl.GxEtlRunner " + GxUtils.getQuotedFile(etlFileName) + ' ' + parameters.replace('%', '$');
		String cmdFileName = etlFileName + ".sh";
		GxUtils.writeStringToFile(s, cmdFileName);
		// waitFor ensures the execute bit is set before the script path is returned to the caller.
		GxUtils.exec("chmod u+x " + cmdFileName).waitFor();
		return cmdFileName;
	}

	/**
	 * The cmd file puts the jar folder first on PATH, quotes the Java executable path and writes
	 * the script as the ETL file name with quotes trimmed plus ".cmd".
	 */
	protected static String generateCmdFile(String etlFileName, String parameters) throws Throwable {
		String etlFileFolder = new File(etlFileName).getParent();
		String[] javaProps = getJavaProps();
		String jarFolderName = javaProps[0];
		String javaPath = javaProps[1];
		String classPath = javaProps[2];
		String s = "@echo off\n"
			+ "cd \"" + etlFileFolder + "\"\n"
			+ "set PATH=" + jarFolderName + ";%PATH%\n"
			+ GxUtils.getQuotedFile(javaPath) + " -Xrs -cp " + classPath + " com.selteria.etl.GxEtlRunner " + GxUtils.getQuotedFile(etlFileName) + ' ' + parameters;
		String cmdFileName = GxUtils.trim(etlFileName, "\"") + ".cmd";
		GxUtils.writeStringToFile(s, cmdFileName);
		return cmdFileName;
	}

	/**
	 * Returns {jar folder, Java executable, class path}. The class path is built from the extra
	 * jar list, then the Oracle JDBC driver if one is found, then either resource/jar_list.txt or
	 * every .jar and .zip in the jar folder. Entries containing spaces are quoted, and the leading
	 * and trailing separators are trimmed at the end.
	 */
	protected static String[] getJavaProps() throws Throwable {
		String javaPath = GxUtils.getJavaExecutablePath();

		String appJarName = GxUtils.getAppLocation();
		String jarFolderName = new File(appJarName).getParent();
		File jarFolder = new File(jarFolderName);
		String classPath = "";
		String extraJarListFileName = GxUtils.getFullConfigFile(EXTRA_JAR_LIST_FILE);
		System.out.println(extraJarListFileName);
		if (new File(extraJarListFileName).exists()) {
			String s = GxUtils.getFileAsString(extraJarListFileName);
			classPath += ComposeFileListToClassPath(s, jarFolder);
		}
		String oracleJdbcDriver = GxUtils.findOracleJdbcDriver();
		if (GxUtils.notEmpty(oracleJdbcDriver)) {
			if (oracleJdbcDriver.indexOf(" ") != -1) {
				oracleJdbcDriver = GxUtils.getQuotedFile(oracleJdbcDriver);
			}
			classPath += File.pathSeparator + oracleJdbcDriver;
		}

		try {
			// A FileNotFoundException here is the signal to fall back to scanning the application
			// folder.
			String s = GxUtils.getFileOrResourceAsString("resource/jar_list.txt");
			classPath += ComposeFileListToClassPath(s, jarFolder);
		} catch (FileNotFoundException e) {
			//списка нет - в classpath попадают все jar и zip из папки приложения
			File[] files = jarFolder.listFiles();
			// The extension test is case-insensitive because the name is upper-cased first, so
			// "lib.Jar" is included.
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String fileName = file.getCanonicalPath();
				String fileNameUp = fileName.toUpperCase();
				if (file.isFile() && (fileNameUp.endsWith(".JAR") || fileNameUp.endsWith(".ZIP"))) {
					if (fileName.indexOf(" ") != -1) {
						fileName = GxUtils.getQuotedFile(fileName);
					}
					classPath += File.pathSeparator + fileName;
				}
			}
		}

		return new String[] { jarFolderName, javaPath, GxUtils.trim(classPath, File.pathSeparator) };
	}

	/**
	 * Splits the list on newlines, skips empty lines and resolves each name against the jar
	 * folder's canonical path. Each entry is prefixed with the path separator, so the result
	 * starts with a separator that getJavaProps later trims.
	 */
	protected static String ComposeFileListToClassPath(String fileList, File jarFolder) throws Throwable {
		String result = "";
		String[] jarFileNames = GxUtils.decomposeWithSeparator(fileList, "\n");
		for (int i = 0; i < jarFileNames.length; i++) {
			String fileName = jarFileNames[i];
			if (GxUtils.notEmpty(fileName)) {
				fileName = jarFolder.getCanonicalPath() + GxUtils.FS + fileName;
				if (fileName.indexOf(" ") != -1) {
					fileName = GxUtils.getQuotedFile(fileName);
				}
				result += File.pathSeparator + fileName;
			}
		}
		return result;
	}

	@Override
	public String runEtlCmdFile(String etlCmdFileName) throws Throwable {
		try {
			init();
			// The result file shares the script's base name, so "job.cmd" waits for "job.res". A
			// name without any dot makes substring throw, which is logged and rethrown.
			int lastPoint = etlCmdFileName.lastIndexOf('.');
			String fileToWait = etlCmdFileName.substring(0, lastPoint) + ".res";
			StringBuffer output = new StringBuffer();
			// The name is quoted when it contains spaces, unless it already starts with a quote,
			// so it is never double-quoted.
			etlCmdFileName = (etlCmdFileName.indexOf(" ") >= 0 && !etlCmdFileName.startsWith("\"")) ? GxUtils.getQuotedFile(etlCmdFileName) : etlCmdFileName;
			int runResult = GxUtils.run(etlCmdFileName, fileToWait, output);

			// The first line holds the run code. The rest is the result file's contents when the
			// code is EXEC_RESULT_FILE_APPEARED, or the captured process output otherwise.
			String result = runResult + "\n";
			if ( runResult != GxUtils.EXEC_RESULT_FILE_APPEARED )
				result += output.toString();
			else
				result += GxUtils.getFileAsString(fileToWait);
			GxUtils.logger().info("ETL result file:\n" + result + "\n---------------");
			return result;
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.runEtlCmdFile()" + "\r\netlCmdFileName=\"" + etlCmdFileName + '"', e);
			throw e;
		}
	}

	/**
	 * With a known application location, the root is two levels above the jar's folder:
	 * "/opt/x/lib/app.jar" gives "/opt/x/lib/../../fs_root/". With an empty location it stays
	 * "fs_root/", relative to the working directory.
	 */
	protected static String getFsRoot() {
		String fsRoot = FS_ROOT;
		String appPath = GxUtils.getAppLocation();
		if(GxUtils.notEmpty(appPath)) {
			fsRoot = new File(appPath).getParent() + GxUtils.FS + ".." + GxUtils.FS + ".." + GxUtils.FS + fsRoot;
		}
		return fsRoot;
	}

	@Override
	public void startTaskNow(String taskName) throws Throwable {
		try {
			init();
			// Starts the named task right away through the shared scheduler instead of waiting for
			// its schedule.
			GxScheduler.scheduler().startTaskNow(taskName);
		} catch (Throwable e) {
			GxUtils.logger().error("Error in GxController.startTaskNow()\r\ntaskName=\"" + taskName + '"', e);
			throw e;
		}
	}

	@Override
	public void stopTask(int taskLogId, boolean softly) throws Throwable {
		try {
			init();
			// Passes the softly flag straight to the scheduler, which decides how a soft stop
			// differs from a hard one.
			GxScheduler.scheduler().stopTask(taskLogId, softly);
		} catch (Throwable e) {
			GxUtils.logger().error(
				"Error in GxController.stopTask()\r\ntaskLogId=\"" + taskLogId + '"'
				+ "\r\nsoftly=\"" + softly + '"',
				e
			);
			throw e;
		}
	}

	@Override
	public String getProperty(String key) {
		// Returns the JVM system property of this server process, or null when it is not defined.
		return System.getProperty(key);
	}
}
