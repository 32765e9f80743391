/*
 * Turns a SQLException into a configured message. init reads serverSign entries from an XML
 * element; each pairs a text fragment with the name of a sibling decoder element, whose error
 * children list codes, SQL states and a message. translate finds a fragment contained in the
 * exception message and looks up its error list by vendor code or SQL state. m_DecoderMap is
 * filled only by init, so init must run before translate returns anything but an empty string.
 */
package com.selteria.etl.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GxSqlExceptionHandler extends GxAbstractExceptionHandler
	{
	/**
	 * Maps serverSign text to the SqlError list built from its decoder. HashMap iteration order is
	 * unspecified, so when several fragments occur in one message, which one is chosen is not
	 * fixed.
	 */
	protected HashMap m_DecoderMap = new HashMap();

	public GxSqlExceptionHandler() throws Throwable {}

	public void init(String handlerName, Element parent) throws Throwable
		{
		NodeList serverSignList = GxXmlUtils.getChildNodesByTagName(parent, "serverSign");
		for (int i = 0; i < serverSignList.getLength(); ++i)
			{
			Node serverSignNode = serverSignList.item(i);
			String text = GxXmlUtils.getAttributeValue(serverSignNode, "text");
			String decoder = GxXmlUtils.getAttributeValue(serverSignNode, "decoder");
			ArrayList errorList = createErrorList(decoder, parent);
			// A repeated text replaces the earlier entry.
			m_DecoderMap.put(text, errorList);
			}
		}

	public String translate(Throwable exception)
		{
		// Expects a SQLException; any other type fails this cast.
		SQLException sqlEx = (SQLException) exception;
		String message = sqlEx.getMessage();
		String code = sqlEx.getErrorCode()+"";
		String sqlState = sqlEx.getSQLState();

		Set keySet = m_DecoderMap.keySet();
		Iterator it = keySet.iterator();
		while (it.hasNext())
			{
			String text = (String) it.next();
			if (message.indexOf(text) != -1)
				{
				ArrayList list = (ArrayList) m_DecoderMap.get(text);
				return findErrorMessage(list, code, sqlState);
				}
			}
		return "";
		}

	protected ArrayList createErrorList(String decoder, Element parent) throws Throwable
		{
		ArrayList list = new ArrayList();
		// The decoder attribute names a direct child of the same parent that holds the serverSign
		// nodes.
		Element decoderElement = GxXmlUtils.getFirstNamedChild(parent, decoder);
		NodeList errorNodeList = GxXmlUtils.getChildNodesByTagName(decoderElement, "error");
		for (int i = 0; i < errorNodeList.getLength(); ++i)
			{
			Node errorNode = errorNodeList.item(i);
			String code = GxUtils.nvl(GxXmlUtils.getAttributeValue(errorNode, "code"));
			String sqlState = GxUtils.nvl(GxXmlUtils.getAttributeValue(errorNode, "sqlState"));
			String message = GxUtils.trim(GxXmlUtils.getNodeValue(errorNode), "\n\r");
			SqlError sqlError = new SqlError(code, sqlState, message);
			list.add(sqlError);
			}
		return list;
		}

	protected String findErrorMessage(ArrayList list, String code, String sqlState)
		{
		Iterator it = list.iterator();
		while (it.hasNext())
			{
			SqlError sqlError = (SqlError) it.next();
			// Both the code and sqlState attributes may be comma-separated lists. An entry matches
			// when either list contains the value, and the first matching entry in list order
			// wins; for example, code "942,955" matches vendor code 942.
			String [] codes = GxUtils.parseCSV(sqlError.m_Code);
			String [] sqlStates = GxUtils.parseCSV(sqlError.m_SqlState);
			if (GxUtils.indexOf(codes, code) != -1 || GxUtils.indexOf(sqlStates, sqlState) != -1)
				{
				return sqlError.m_Message;
				}
			}
		return "";
		}

	protected class SqlError
		{
		public String m_Code;
		public String m_SqlState;
		public String m_Message;

		public SqlError(String code, String sqlState, String message)
			{
			m_Code = code;
			m_SqlState = sqlState;
			m_Message = message;
			}
		}
	}
