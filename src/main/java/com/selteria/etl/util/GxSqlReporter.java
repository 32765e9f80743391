/*
 * Builds a report from an XML definition file that holds a params element, whose param1, param2
 * and further children are expressions or output markers, and a query element holding SQL.
 * evalParams fills the inherited value, direction and type arrays. extractQuery takes the SQL and,
 * when calc is Y, first executes it to get the real select from the first output parameter.
 * generateXml runs the query into a ROWDATA document, which transform returns as text. These steps
 * read each other's fields, so evalParams must precede extractQuery, and both must precede
 * generateQueryXml.
 */
package com.selteria.etl.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class GxSqlReporter extends GxAbstractSqlReporter
	{
	protected static final String METADATA = "METADATA";
	protected static final String ROWDATA = "ROWDATA";
	protected Document m_InputDoc;
	protected Document m_OutputDoc;

	/**
	 * Builds a reporter for the file and delegates to the inherited generate().
	 */
	public static String generate(String fileName, String prefix) throws Throwable
		{
		GxSqlReporter reporter = new GxSqlReporter(fileName, prefix);
		return reporter.generate();
		}

	protected GxSqlReporter(String fileName, String prefix)
		{
		super(fileName, prefix);
		}

	protected void createInputDocument() throws Throwable
		{
		m_InputDoc = GxXmlUtils.createDocument(GxUtils.getFileOrResource(m_FileName));
		}

	protected void generateQueryXml() throws Throwable
		{
		m_OutputDoc = generateXml();
		}

	protected String transform() throws Throwable
		{
		return transformXml(m_OutputDoc, m_FileName);
		}

	protected void evalParams() throws Throwable
		{
		Element paramsNode = GxXmlUtils.getFirstNamedChild(m_InputDoc.getDocumentElement(), "params");
		if (paramsNode != null)
			{
			NodeList paramNodeList = paramsNode.getChildNodes();
			if (paramNodeList != null)
				{
				ArrayList valueList = new ArrayList();
				// The loop bound is the number of child nodes of params, text nodes included, so
				// names beyond the real param elements are simply not found and are skipped.
				for (int i = 0; i < paramNodeList.getLength(); ++i)
					{
					String name = "param"+(i+1);
					Element paramNode = GxXmlUtils.getFirstNamedChild(paramsNode, name);
					if (paramNode != null)
						{
						boolean output = "Y".equalsIgnoreCase(GxXmlUtils.getAttributeValue(paramNode, "output"));
						if (output)
							{
							// An output slot holds null until execution writes the returned value,
							// and its position is recorded in m_OutputList.
							valueList.add(null);
							m_OutputList.add(new Integer(i));
							}
						else
							{
							String expr = GxXmlUtils.getNodeValue(paramNode);
							Object value = GxUtils.eval(expr);
							valueList.add(value);
							}
						}
					}

				m_ParamValues = valueList.toArray();
				int count = (m_ParamValues == null ? 0 : m_ParamValues.length);
				m_ParamDirs = new int[count];
				m_ParamTypes = new int[count];
				// setParamAttrs fills the arrays first; output positions are then overwritten with
				// OUT_PARAM and VARCHAR.
				GxDb.setParamAttrs(m_ParamValues, m_ParamDirs, m_ParamTypes);
				Iterator it = m_OutputList.iterator();
				while (it.hasNext())
					{
					int i = ((Integer) it.next()).intValue();
					// output parameter
					m_ParamDirs[i] = GxDb.OUT_PARAM;
					m_ParamTypes[i] = Types.VARCHAR;
					}
				}
			}
		}

	protected void extractQuery() throws Throwable
		{
		Element queryNode = GxXmlUtils.getFirstNamedChild(m_InputDoc.getDocumentElement(), "query");
		m_Calc = "Y".equalsIgnoreCase(GxXmlUtils.getAttributeValue(queryNode, "calc"));
		String sql = GxXmlUtils.getNodeValue(queryNode);
		m_Query = sql;
		if (m_Calc)
			{
			// With calc, the SQL runs as a statement whose first recorded output parameter
			// receives the text of the select to run. This needs at least one output param, or
			// get(0) throws.
			GxDb.execute(m_Conn, sql, m_ParamDirs, m_ParamTypes, m_ParamValues);
			// got our next select
			// though assume there is only one output parameter
			int i = ((Integer) m_OutputList.get(0)).intValue();
			m_Query = (String) m_ParamValues[i];
			}
		}

	public Document generateXml() throws Throwable
		{
		Document doc = GxXmlUtils.createDocument();
		Element rowDataNode = doc.createElement(ROWDATA);
		doc.appendChild(rowDataNode);
		// Parameters are bound only for a direct query; a calculated query runs with none.
		ResultSet rs = GxDb.openRS(m_Conn, m_Query, m_Calc ? null : m_ParamValues);
		writeResultSetToXml(rs, doc.getDocumentElement());
		return doc;
		}

	/**
	 * The base reporter returns its result document untransformed, as XML text.
	 */
	public String transformXml(Document doc, String styleSheetName) throws Throwable
		{
		return GxXmlUtils.docToString(doc);
		}

	public static void writeResultSetToXml(ResultSet rs, Element parent) throws Throwable
		{
		GxSqlReporter.writeResultSetToXml(rs, parent, -1, false);
		}

	/**
	 * A rowCount below zero means no limit, while rowCount 10 stops after ten ROW elements. Rows
	 * go under parent itself when it is already ROWDATA, and otherwise under a new ROWDATA child.
	 */
	public static void writeResultSetToXml(ResultSet rs, Element parent, int rowCount, boolean encodeCrLf) throws Throwable
		{
		Document doc = parent.getOwnerDocument();
		Element rowDataNode = parent;
		if (!ROWDATA.equals(parent.getNodeName()))
			{
			rowDataNode = doc.createElement(ROWDATA);
			parent.appendChild(rowDataNode);
			}
		ResultSetMetaData metadata = rs.getMetaData();
		int count = 0;
		while (rs.next() && (rowCount < 0 || count < rowCount))
			{
			++count;
			Element rowNode = doc.createElement("ROW");
			for (int i = 1; i <= metadata.getColumnCount(); ++i)
				{
				String name = metadata.getColumnName(i).toUpperCase();
				String value = GxUtils.getDbColumnValue(rs.getObject(i), "");
				// Empty values become a single space, so every column element has text, and BEL
				// characters are replaced by spaces.
				value = GxUtils.isEmpty(value) ? " " : value;
				value = value.replace('\7', ' ');
				if (encodeCrLf)
					{
					value = GxUtils.encodeCrLf(value);
					}
				// Column names become element names, so a name that is not a valid XML name makes
				// createElement throw.
				Element columnNode = doc.createElement(name);
				Text text = doc.createTextNode(value);
				columnNode.appendChild(text);
				rowNode.appendChild(columnNode);
				}
			rowDataNode.appendChild(rowNode);
			}
		}

	/**
	 * Writes one element per column, with its database type name in a type attribute, under parent
	 * or a new METADATA child, without reading any rows.
	 */
	public static void writeMetadataToXml(ResultSet rs, Element parent) throws Throwable
		{
		Document doc = parent.getOwnerDocument();
		Element metaDataNode = parent;
		if (!METADATA.equals(parent.getNodeName()))
			{
			metaDataNode = doc.createElement(METADATA);
			parent.appendChild(metaDataNode);
			}
		ResultSetMetaData metadata = rs.getMetaData();
		for (int i = 1; i <= metadata.getColumnCount(); ++i)
			{
			String name = metadata.getColumnName(i).toUpperCase();
			String type = metadata.getColumnTypeName(i);
			Element columnNode = doc.createElement(name);
			columnNode.setAttribute("type", type);
			metaDataNode.appendChild(columnNode);
			}
		}
	}
