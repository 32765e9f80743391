/*
 * Picks a message template by the exception's error code, from error elements under the handler's
 * own configuration element.
 */
package com.selteria.etl.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GxExceptionWithErrorCodeHandler extends GxAbstractExceptionHandler
{
    protected HashMap m_Map = new HashMap();

    public GxExceptionWithErrorCodeHandler() throws Throwable
    {
    }

    /**
     * A code attribute is stored as written and split by parseCSV only at translate time, so one
     * entry can cover several codes.
     */
    public void init(String handlerName, Element parent) throws Throwable
    {
        // generate the map

        NodeList errorList = GxXmlUtils.getChildNodesByTagName(parent, "error");

        for (int i = 0; i < errorList.getLength(); i++)
        {
            Node errorNode = errorList.item(i);

            String code = GxXmlUtils.getAttributeValue(errorNode, "code");
            String message = GxUtils.trim(GxXmlUtils.getNodeValue(errorNode),"\n\r");
            m_Map.put(code, message);
        }
    }

    /**
     * The exception must implement IxExceptionWithErrorCode, or the cast throws
     * ClassCastException. The matching template is formatted with the exception's description; no
     * match gives an empty string.
     */
    public String translate(Throwable exception)
    {
        IxExceptionWithErrorCode ex = (IxExceptionWithErrorCode)exception;

        String exMessage = GxUtils.getExceptionDescription(exception);
        String exCode = "" + ex.getErrorCode();

        // check error codes
        Set keySet = m_Map.keySet();
        Iterator it = keySet.iterator();

        while (it.hasNext())
        {
            String code = (String)it.next();
            String[] codes = GxUtils.parseCSV(code);

            if (GxUtils.indexOf(codes, exCode) != -1)
            {
                String message = (String)m_Map.get(code);
                return GxUtils.format(message, exMessage);
            }
        }

        // undefined
        return "";
    }
}
