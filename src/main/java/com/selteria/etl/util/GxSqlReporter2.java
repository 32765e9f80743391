/*
 * A reporter variant that applies an XSLT style sheet to the ROWDATA document. The definition file
 * itself serves as the style sheet once its top-level children without the xsl: prefix are
 * removed.
 */
package com.selteria.etl.util;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GxSqlReporter2 extends GxSqlReporter
	{
	public static String generate(String fileName, String prefix) throws Throwable
		{
		GxSqlReporter2 reporter = new GxSqlReporter2(fileName, prefix);
		return reporter.generate();
		}

	protected GxSqlReporter2(String fileName, String prefix)
		{
		super(fileName, prefix);
		}

	public String transformXml(Document doc, String styleSheetName) throws Throwable
		{
		Document styleSheetDoc = GxXmlUtils.createDocument(GxUtils.getFileOrResource(styleSheetName));
		Node rootNode = styleSheetDoc.getDocumentElement();
		// Walks the root's children backwards, saving each previous sibling before removal, and
		// drops every child not named with the xsl: prefix. This removes elements such as query
		// and params, and also whitespace text nodes, so only XSLT instructions reach the
		// transformer.
		Node node = rootNode.getLastChild();
		while (node != null)
			{
			Node prevNode = node.getPreviousSibling();
			if (!node.getNodeName().startsWith("xsl:"))
				{
				rootNode.removeChild(node);
				}
			node = prevNode;
			}
		// The cleaned document becomes the style sheet, and the transformed output is collected in
		// a string.
		Transformer transformer = TransformerFactory.newInstance().newTransformer(
			new DOMSource(styleSheetDoc));
		DOMSource source = new DOMSource(doc);
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		transformer.transform(source, result);
		return sw.toString();
		}
	}
