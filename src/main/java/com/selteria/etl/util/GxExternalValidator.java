package com.selteria.etl.util;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.action.GxMsOlap2Action;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.graph.GxGraphConfig;

import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A class that provides methods for external validation of connections,
 * scripts, SQL statements, the presence of the log tables and the
 * creation of the log objects.<br>
 *
 * Each child node of the source document's root is validated according
 * to its name (<i>connection</i>, <i>script</i>, <i>sql</i>,
 * <i>logTablePresence</i>, <i>createLogObjects</i>). For each of them
 * a node of the same name is added to the result document. It gets
 * a <i>"code"</i> attribute with the value <i>"success"</i> or
 * <i>"failure"</i>; on failure it also gets <i>"message"</i> and
 * <i>"stack"</i> children:
 *
 *<blockquote><pre style='font-size: 80%; color: maroon;'>&lt;xml&gt;
 *  &lt;connection code="success" /&gt;
 *  &lt;sql code="failure"&gt;&lt;message&gt;...&lt;/message&gt;&lt;stack&gt;...&lt;/stack&gt;&lt;/sql&gt;
 *&lt;/xml&gt;</pre>
 *</blockquote>
 *
 * If a result file name is given, the result document is written
 * to that file.
 *
 * @see		GxEtlRunner
 */
public class GxExternalValidator {

	/**
	 * Configuration prefix used for validation.
	 */
	protected static final String PREFIX = "validate";
	/**
	 * Attribute name for the code.
	 */
	protected static final String CODE_ATTR = "code";
	/**
	 * Message tag name.
	 */
	protected static final String MESSAGE_TAG = "message";
	/**
	 * Stack tag name.
	 */
	protected static final String STACK_TAG = "stack";

	protected Document m_SrcDoc;
	protected Document m_ResDoc;

	protected String m_ResultFileName;

	/**
	 * Validates <i>XML</i> file, writes response into file.
	 *
	 * @param	sourceFileName
	 * 			XML file name to be validated.
	 * @param	resultFileName
	 * 			XML file name where results are written to.
	 * 			If <code>null</code> or empty then result file name
	 * 			is ignored and nothing is written.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 */
	public static void validate(String sourceFileName, String resultFileName) throws Throwable {
		GxExternalValidator validator = new GxExternalValidator(sourceFileName, resultFileName);

		validator.validate();
	}

	/**
	 * Validates <i>XML</i> document, returns new <i>XML</i> document
	 * with validation result.
	 *
	 * @param	sourceDocument
	 * 			XML document to be validated.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 */
	public static Document validate(Document sourceDocument) throws Throwable {
		GxExternalValidator validator = new GxExternalValidator(sourceDocument);

		validator.validate();

		return validator.getResultDocument();
	}

	/**
	 * Creates an instance of this class with given source file
	 * containing validation information and result file for a response.
	 */
	protected GxExternalValidator(String sourceFileName, String resultFileName) throws Throwable {
		m_SrcDoc = GxXmlUtils.createDocument(sourceFileName);
		m_ResDoc = GxXmlUtils.createDocument();
		m_ResDoc.appendChild(m_ResDoc.createElement("xml"));

		//-----------------------------------
		// Record result file name.
		// Can be NULL.
		//-----------------------------------

		m_ResultFileName = resultFileName;
	}

	/**
	 * Creates an instance of this class with given source document
	 * containing validation information and result document for a response.
	 */
	protected GxExternalValidator(Document sourceDocument) throws Throwable {
		m_SrcDoc = sourceDocument;
		m_ResDoc = GxXmlUtils.createDocument();
		m_ResDoc.appendChild(m_ResDoc.createElement("xml"));

		//-----------------------------------
		// No result file is written.
		//-----------------------------------

		m_ResultFileName = "";
	}

	/**
	 * Performs validation and, optionally, writes back
	 * a file with the result.
	 */
	protected void validate() throws Throwable {

		//-----------------------------------
		// Determine the root node ...
		//-----------------------------------

		Element rootElement = m_SrcDoc.getDocumentElement();

		//-----------------------------------
		// Get children ...
		//-----------------------------------

		NodeList objectNodes = rootElement.getChildNodes();
		for (int i = 0; i < objectNodes.getLength(); i++) {
			Node objectNode = objectNodes.item(i);

			if (!(objectNode instanceof Element)) {
				continue;
			}

			Element objectElement = (Element) objectNode;

			String objectType = objectElement.getNodeName();
			Element resultElement = m_ResDoc.createElement(objectType + ("_encryptedData".equals(objectType) ? "_" : ""));

			//-----------------------------------
			// Append result ...
			//-----------------------------------

			m_ResDoc.getDocumentElement().appendChild(resultElement);

			try {

				//-----------------------------------
				// Scan ...
				//-----------------------------------

				if ("connection".equalsIgnoreCase(objectType)) {
					validateConnection(objectElement);
				} else if ("script".equalsIgnoreCase(objectType)) {
					validateScript(objectElement);
				} else if ("sql".equalsIgnoreCase(objectType)) {
					validateSql(objectElement);
				} else if ("logTablePresence".equalsIgnoreCase(objectType)) {
					validateLogTablePresence(objectElement);
				} else if ("createLogObjects".equalsIgnoreCase(objectType)) {

					//-----------------------------------
					// Write current input/processing instructions ...
					//-----------------------------------

					System.out.println(GxXmlUtils.docToString(m_SrcDoc));

					createLogObjects(objectElement);
				} else {
					throw new GxException(GxUtils.format("Invalid file format: %s node not supported", objectType));
				}

				resultElement.setAttribute(CODE_ATTR, "success");
			} catch (Throwable e) {
				Throwable rootCause = GxUtils.getRootException(e);

				resultElement.setAttribute(CODE_ATTR, "failure");
				String stack = GxUtils.getExceptionStackTrace(rootCause);
				String errorMessage = GxExceptionTranslator.translate(rootCause);

				errorMessage = GxUtils.isEmpty(errorMessage) ? GxUtils.getExceptionDescription(rootCause) : errorMessage;

				Element messageElement = m_ResDoc.createElement(MESSAGE_TAG);
				Text messageText = m_ResDoc.createTextNode(errorMessage);

				messageElement.appendChild(messageText);
				resultElement.appendChild(messageElement);

				Element stackElement = m_ResDoc.createElement(STACK_TAG);
				Text stackText = m_ResDoc.createTextNode(stack);

				stackElement.appendChild(stackText);
				resultElement.appendChild(stackElement);
			}
		}

		if (GxUtils.notEmpty(m_ResultFileName)) {
			String resultText = GxXmlUtils.docToString(m_ResDoc);

			GxUtils.writeStringToFile(resultText, m_ResultFileName);
		}
	}

	/**
	 * Establishes the connection.
	 *
	 * @param	parent
	 * 			The connection node.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 */
	protected void validateConnection(Element parent) throws Throwable {
		String connectionType = GxXmlUtils.getAttributeValue(parent, "type");

		if ("DbConnection".equalsIgnoreCase(connectionType)) {
			validateDbConnection(parent);
		} else if ("MsOlapConnection".equalsIgnoreCase(connectionType)) {
			validateMsOlapConnection(parent);
		}

	}

	/**
	 * Establishes the connection.
	 *
	 * @param	parent
	 * 			The connection node.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 */
	protected void validateDbConnection(Element parent) throws Throwable {
		validateDbConnectionAndSql(parent, "", "");
	}

	/**
	 * Establishes the connection.
	 *
	 * @param	parent
	 * 			The connection node.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 *
	 * @see		GxGraphConfig#readConnection
	 */
	protected void validateMsOlapConnection(Element parent) throws Throwable {
		IxConfig config = GxEtlRunner.getEtlConfig();

		GxGraphConfig.readConnection(parent, PREFIX, GxGraphConfig.MSOLAP_CONN_NODE_NAMES, GxGraphConfig.MSOLAP_CONN_CONFIG_NAMES, config);

		GxMsOlap2Action action = new GxMsOlap2Action("connection.validate");

		try {
			action.findOrProcess(false);
		} finally {
			action.cleanUp();
		}
	}

	/**
	 * Parses the script.
	 *
	 * @param	parent
	 * 			The script node.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 *
	 * @see		GxUtils#parseScript(String)
	 */
	protected void validateScript(Element parent) throws Throwable {
		String script = GxXmlUtils.getChildNodeValue(parent, "script");
		String scriptType = GxXmlUtils.getAttributeValue(parent, "type");

		if ("BinaryFunction".equalsIgnoreCase(scriptType)) {
			GxUtils.evalBinaryFunction(script);
		} else {
			GxUtils.parseScript(script);
		}
	}

	/**
	 * Parses the <code>SQL</code> statement.
	 *
	 * @param	parent
	 * 			The <code>SQL</code> node.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 */
	protected void validateSql(Element parent) throws Throwable {
		Element connectionElement = GxXmlUtils.getFirstNamedChild(parent, "connection");
		String scriptType = GxXmlUtils.getAttributeValue(parent, "type");
		String sql = GxXmlUtils.getChildNodeValue(parent, "sql");

		validateDbConnectionAndSql(connectionElement, sql, scriptType);
	}

	/**
	 * Parses the <code>SQL</code> statement.
	 *
	 * @param	parent
	 * 			The connection node.
	 *
	 * @param	sql
	 * 			The statement.
	 *
	 * @param	scriptType
	 * 			The script type.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 *
	 * @see		GxDb#execute(Connection, String)
	 */
	protected void validateDbConnectionAndSql(Element parent, String sql, String scriptType) throws Throwable {
		Connection connection = createConnection(parent);

		try {

			//-----------------------------------
			// Nothing to do for no SQL statements ...
			//-----------------------------------
			if (GxUtils.notEmpty(sql)) {

				//-----------------------------------
				// Binary function has to be treated specially ...
				//-----------------------------------
				if ("BinaryFunction".equalsIgnoreCase(scriptType)) {
					GxDb.calcBinary(connection, sql);
				} else {
					String jdbcDriverType = GxXmlUtils.getNodeValue(GxXmlUtils.getFirstNamedChild(parent, "JdbcDriverType"));

					//-----------------------------------
					// Only Oracle and SQL Server connections
					// support SQL validation ...
					//-----------------------------------
					if ("OracleOci".equalsIgnoreCase(jdbcDriverType) || "OracleThin".equalsIgnoreCase(jdbcDriverType)) {
						String sqlToCall = "declare\n" + "  lnCursor number;\n" + "begin\n" + "  lnCursor := sys.dbms_sql.open_cursor;\n" + "  sys.dbms_sql.parse(lnCursor, ?, sys.dbms_sql.native);\n" + "  sys.dbms_sql.close_cursor(lnCursor);\n" + "end;";

						//-----------------------------------
						// Parse the statement with the DBMS_SQL package.
						//-----------------------------------
						GxDb.execute(connection, sqlToCall, new Object[] { sql });
					} else if ("SqlServer".equalsIgnoreCase(jdbcDriverType)) {

						//-----------------------------------
						// Initiate parse of the statement ...
						//-----------------------------------
						String sqlToCall = new StringBuffer().append("set parseonly on\n").append("set noexec on\n").append(sql).toString();

						GxDb.execute(connection, sqlToCall);
					} else {
						throw new GxException("This type of the connection does not allow SQL validation.");
					}
				}
			}
		} finally {
			GxDb.closeConnection(connection);
		}
	}

	/**
	 * Returns a connection defined by the parent node.
	 *
	 * @param	parent
	 * 			The connection node.
	 *
	 * @exception	Throwable
	 *				If something went wrong.
	 *
	 * @see		GxGraphConfig#readConnection
	 * @see		GxDb#openConnection(IxConfig, String)
	 */
	public static Connection createConnection(Element parent) throws Throwable {
		IxConfig config = GxEtlRunner.getEtlConfig();

		GxGraphConfig.readConnection(parent, PREFIX, GxGraphConfig.DB_CONN_NODE_NAMES, GxGraphConfig.DB_CONN_CONFIG_NAMES, config);

		return GxDb.openConnection(config, "connection.validate");
	}

	/**
	 * Validates the presence of the log tables.
	 *
	 * @param	parent
	 * 			The validate log table presence node.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 *
	 * @see		GxDbLogger#validateTablePresence(Connection, String)
	 */
	protected void validateLogTablePresence(Element parent) throws Throwable {
		Connection connection = createConnection(parent);

		try {
			String tablePrefix = GxUtils.nvl(GxXmlUtils.getAttributeValue(parent, "table_prefix"));

			GxDbLogger.validateTablePresence(connection, tablePrefix);
		} finally {
			GxDb.closeConnection(connection);
		}
	}

	/**
	 * Performs log objects creation.
	 *
	 * @param	parent
	 * 			The create log objects node.
	 *
	 * @throws	Throwable
	 * 			If something went wrong.
	 */
	protected void createLogObjects(Element parent) throws Throwable {
		Connection connection = createConnection(parent);

		try {
			String jdbcDriverType = GxXmlUtils.getNodeValue(GxXmlUtils.getFirstNamedChild(parent, "JdbcDriverType"));

			Document createLogDoc = GxXmlUtils.createDocument(GxUtils.getFileOrResource("create_log.xml"));

			//-----------------------------------
			// Choose script list that will create database objects ...
			//-----------------------------------
			Element dbmsElement = null;
			NodeList dbmsNodes = createLogDoc.getDocumentElement().getElementsByTagName("dbms");

			for (int i = 0; i < dbmsNodes.getLength(); i++) {
				dbmsElement = (Element) dbmsNodes.item(i);

				String types = GxUtils.nvl(GxXmlUtils.getAttributeValue(dbmsElement, "jdbcDriverType"));

				String[] typeArr = GxUtils.parseCSV(types);

				if (GxUtils.indexOf(typeArr, jdbcDriverType) != -1) {
					break;
				}

				dbmsElement = null;
			}

			if (dbmsElement == null) {
				throw new GxException("This type of the connection does not allow log object creation.");
			}

			NodeList fileNodes = dbmsElement.getElementsByTagName("file");

			for (int i = 0; i < fileNodes.getLength(); i++) {
				Element fileElement = (Element) fileNodes.item(i);
				String fileName = GxXmlUtils.getAttributeValue(fileElement, "name");
				Element separatorElement = GxXmlUtils.getFirstNamedChild(fileElement, "separator");
				String separator = separatorElement != null ? GxXmlUtils.getExactNodeValue(separatorElement) : "";

				String script = GxUtils.getInputStreamAsString(GxUtils.getFileOrResource(fileName));
				String sql = "";

				try {

					//-----------------------------------
					// If separator is defined, decompose ...
					//-----------------------------------
					if (!GxUtils.isEmpty(separator)) {
						String[] sqls = GxUtils.decomposeWithSeparator(script, separator);

						for (int j = 0; j < sqls.length; j++) {
							sql = GxUtils.trimSpace(sqls[j]);

							//-----------------------------------
							// Remove possible separators left ...
							//-----------------------------------
							sql = GxUtils.rtrim(sql, "/ \n\r\t");

							if (GxUtils.notEmpty(sql)) {
								GxDb.execute(connection, sql);
							}
						}
					} else {
						script = GxUtils.rtrim(script, "/ \n\r\t");

						GxDb.execute(connection, script);
					}

				} catch (SQLException e) {

					String errorText = GxUtils.notEmpty(sql) ? GxUtils.format("Error executing\n%s\nin file %s:\n%s", sql, fileName, e.getMessage()) : GxUtils.format("Error executing file %s:\n%s", fileName, e.getMessage());

					throw new GxException(errorText);
				}
			}
		} finally {
			GxDb.closeConnection(connection);
		}
	}

	/**
	 * @return	The result document.
	 */
	public Document getResultDocument() {
		return m_ResDoc;
	}
}
