/*
 * Maps exception classes to handlers, both named in an XML file, and turns a throwable into a
 * message through a handler whose class matches. init must run before translate finds anything;
 * until then the map is empty and translate returns an empty string. The map and the flag are
 * static, so all callers share them.
 */
package com.selteria.etl.util;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.config.IxConfig;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GxExceptionTranslator
{
    protected static final String CONFIG_NAME = "exception_translation.xml";

    /**
     * Set before the file is read, so later calls return at once even if that load threw partway.
     */
    protected static boolean m_Initialized = false;

    // exception type --> handler
    protected static HashMap m_ExceptionMap = new HashMap();

    /**
     * Keys are tested with isInstance, so a handler registered for a superclass also answers for
     * its subclasses. When several registered classes match, HashMap iteration order decides which
     * handler is used.
     */
    public static String translate(Throwable exception)
    {
        Set keySet = m_ExceptionMap.keySet();
        Iterator it = keySet.iterator();

        while (it.hasNext())
        {
            Class exceptionClass = (Class)it.next();

            if (exceptionClass.isInstance(exception))
            {
                IxExceptionHandler handler = (IxExceptionHandler)m_ExceptionMap.get(exceptionClass);
                return handler.translate(exception);
            }
        }

        // undefined
        return "";
    }

    public static void init() throws Throwable
    {
        if (m_Initialized)
        {
            return;
        }

        m_Initialized = true;
        m_ExceptionMap.clear();

        IxConfig config = GxEtlRunner.getEtlConfig();
        // An empty file name, or a file found neither as a file nor as a resource, leaves the map
        // empty.
        String configName = config.get("GENERAL.EXCEPTION_TRANSLATION", CONFIG_NAME);

        if (GxUtils.isEmpty(configName))
        {
           return;
        }

        Document doc;

        try
        {
            doc = GxXmlUtils.createDocument(GxUtils.getFileOrResource(configName));
        }
        catch (FileNotFoundException ignore)
        {
            return;
        }

        // parse xml file and construct handlers

        Element root = doc.getDocumentElement();
        NodeList exceptionList = GxXmlUtils.getChildNodesByTagName(root, "exception");

        for (int i = 0; i < exceptionList.getLength(); i++)
        {
            Node exceptionNode = exceptionList.item(i);

            // exception class
            String className = GxXmlUtils.getAttributeValue(exceptionNode, "class");
            Class exceptionClass = Class.forName(className);

            // creates exception handler
            String handlerName = GxXmlUtils.getAttributeValue(exceptionNode, "handler");
            IxExceptionHandler handler = createHandler(handlerName, root);

            // A later entry for the same exception class replaces the earlier handler.
            m_ExceptionMap.put(exceptionClass, handler);
        }
    }

    /**
     * Takes the first child of the root whose tag equals the handler name, instantiates its class
     * attribute through the no-argument constructor, and lets the handler read that element. Each
     * exception entry gets its own instance.
     */
    protected static IxExceptionHandler createHandler(
            String handlerName,
            Element parent
            ) throws Throwable
    {
        Element handlerNode = GxXmlUtils.getFirstNamedChild(parent, handlerName);

        // handler class
        String className = GxXmlUtils.getAttributeValue(handlerNode, "class");
        Class handlerClass = Class.forName(className);

        // create an instance of the handler
        IxExceptionHandler handler = (IxExceptionHandler)handlerClass.newInstance();

        // initialize the handler
        handler.init(handlerName, handlerNode);

        return handler;
    }
}
