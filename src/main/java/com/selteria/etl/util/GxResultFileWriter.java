package com.selteria.etl.util;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.action.GxEtlUnavailableException;
import com.selteria.etl.action.IxEtl;

import java.sql.ResultSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A result file writer that reports the start
 * of the <i>ETL</i> session and its log.<br>
 *
 * @stereotype	utility
 */
public class GxResultFileWriter {

	protected static boolean m_StartWritten = false;

	/**
	 * Writes the <i>start</i> result document
	 * for a successfully started <i>ETL</i>.
	 *
	 * @param	fileName
	 * 			Name of the result file to be written.
	 *
	 * @see		#writeOnStart(String, Throwable, String)
	 */
	public static void writeOnStart(String fileName) throws Throwable {
		writeOnStart(fileName, null, "");
	}

	/**
	 * Writes the <i>start</i> result document to the specified file.
	 * The code of the document is based on the type of the supplied
	 * exception. The document is written only once.<br>
	 *
	 * The produced document has this structure:
	 *
	 * <blockquote>
	 * <pre>&lt;xml code=<i>"code"</i> id=<i>"id"</i>&gt;
	 *  &lt;message&gt;<i>error message</i>&lt;/message&gt;
	 *&lt;/xml&gt;</pre>
	 * </blockquote>
	 *
	 * @param	fileName
	 * 			Name of the result file to be written.
	 *
	 * @param	e
	 * 			Exception - if <code>null</code> then we assume
	 * 			the <i>ETL</i> has started successfully.
	 *
	 * @param	errorMessage
	 * 			Error message to be reported.
	 *
	 * @see		GxUtils#writeToFile(String, String)
	 * @see		GxXmlUtils#createDocument()
	 */
	public static void writeOnStart(String fileName, Throwable e, String errorMessage) throws Throwable {
		if (m_StartWritten) {
			return;
		}

		String code = "started";
		String id = "";

		if ((e instanceof GxEtlUnavailableException)) {
			switch (((GxEtlUnavailableException) e).getErrorCode()) {
			case 2:
				code = "already_open";
				break;

			case 3:
				code = "prevented_from_run";
				break;

			case 4:
				code = "no_open_etl";
				break;

			default:
				break;
			}
		} else if (e != null) {
			code = "other_failure";
		} else {

			//-----------------------------------
			// Report the id of the started ETL ...
			//-----------------------------------

			id = "" + GxEtlRunner.getEtl().getId();
		}

		Document doc = GxXmlUtils.createDocument();

		//-----------------------------------
		// Add root node ...
		//-----------------------------------
		Element rootElement = doc.createElement("xml");
		doc.appendChild(rootElement);

		//-----------------------------------
		// Put code and ID attributes ...
		//-----------------------------------
		rootElement.setAttribute("code", code);
		rootElement.setAttribute("id", id);

		//-----------------------------------
		// Add message text ...
		//-----------------------------------
		Element messageElement = doc.createElement("message");
		rootElement.appendChild(messageElement);
		Node textNode = doc.createTextNode(errorMessage);
		messageElement.appendChild(textNode);

		GxUtils.writeToFile(fileName, GxXmlUtils.docToString(doc));

		m_StartWritten = true;
	}

	/**
	 * Writes success report.
	 * Reported tables are:
	 * <p>
	 * <ul>
	 *  <li><i>ETL</i></li>
	 *  <li>Actions</li>
	 *  <li>Action steps</li>
	 *</ul>
	 *</p>
	 *
	 * @param	fileName
	 * 			Name of the result file to be written.
	 *
	 * @see		GxUtils#writeToFile(String, String)
	 * @see		GxXmlUtils#createDocument()
	 * @see		GxDbLogger#getEtlLog()
	 * @see		GxDbLogger#getActionLog
	 * @see		GxDbLogger#getActionStepLog
	 */
	public static void writeReport(String fileName) throws Throwable {
		Document doc = GxXmlUtils.createDocument();

		//-----------------------------------
		// Add root node ...
		//-----------------------------------
		Element rootElement = doc.createElement("xml");
		doc.appendChild(rootElement);

		//-----------------------------------
		// Fill request result ...
		//-----------------------------------
		IxEtl etl = GxEtlRunner.getEtl();
		GxDbLogger logger = (GxDbLogger) etl.getLogger();

		ResultSet etlRS = logger.getEtlLog();

		Element etlElement = doc.createElement("etl");
		rootElement.appendChild(etlElement);

		GxSqlReporter.writeResultSetToXml(etlRS, etlElement, etl.getNumberOfEtlToReport(), false);

		ResultSet actionRS = logger.getActionLog(etl.getEtlIdToReport());

		Element actionElement = doc.createElement("action");
		rootElement.appendChild(actionElement);

		GxSqlReporter.writeResultSetToXml(actionRS, actionElement);

		ResultSet actionStepRS = logger.getActionStepLog(etl.getEtlIdToReport());

		Element actionStepElement = doc.createElement("actionStep");
		rootElement.appendChild(actionStepElement);

		GxSqlReporter.writeResultSetToXml(actionStepRS, actionStepElement);

		rootElement.setAttribute("code", "success");

		GxUtils.writeToFile(fileName, GxXmlUtils.docToString(doc));
	}

}
