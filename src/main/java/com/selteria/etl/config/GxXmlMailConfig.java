/*
 * Answers which mail addresses should hear about an event raised by a runnable. It does this by
 * scanning the event elements of an XML document. Each event element names a runnable class, a
 * runnable name, an event type, an optional result code, an optional noattach flag and an address.
 * The two public lookups differ only in whether they ask for recipients who get attachments or
 * recipients who do not. Both pass through getRecipients, which rereads the document on every
 * call.
 */
package com.selteria.etl.config;

import com.selteria.etl.action.IxRunnable;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML config subclass that specifies reicipients for certain events
 * (e.g., "successful completion of a filter should be e-mailed to a given address")
 */

public class GxXmlMailConfig
        implements IxMailConfig {

    // constants representing names of elements and attributes in the config file
    public static final String ROOT = "xml";
    public static final String TYPE = "type";
    public static final String CODE = "code";
    public static final String NOATTACH = "noattach";
    public static final String NAME = "name";
    public static final String ADDRESS = "address";
    public static final String EVENTS = "events";
    public static final String EVENT = "event";
    public static final String CLASS = "class";

    /**
     * The whole parsed document is kept and walked again on each lookup, so no lookup results are
     * cached.
     */
    protected Document m_Doc;

    public GxXmlMailConfig(String fileName) throws Throwable {
        m_Doc = GxXmlUtils.createDocument(fileName);
    }

    public GxXmlMailConfig(Document doc) throws Throwable {
        m_Doc = doc;
    }

    /**
     * @InheritDoc
     */

    public String getRecipientsWithAttachment(IxRunnable runnable, String eventType) throws Throwable {
        return getRecipients(runnable, eventType, true);
    }

    /**
     * @InheritDoc
     */

    public String getRecipientsWithoutAttachment(IxRunnable runnable, String eventType) throws Throwable {
        return getRecipients(runnable, eventType, false);
    }

    /**
     * Internal function that retirieves config data as a single method
     */

    public String getRecipients(IxRunnable runnable, String eventType, boolean withAttachments) throws Throwable {
        // The lookup takes the first events child of the root element and tests each event child
        // against the runnable and the event type. Class, name, type and code are compared without
        // regard to case. An empty code matches both outcomes; otherwise the code must equal
        // SUCCESS or FAILURE as reported by runnable.isSuccess().
        String recipients = "";
        Element rootNode = m_Doc.getDocumentElement();
        Element eventsNode = GxXmlUtils.getFirstNamedChild(rootNode, EVENTS);
        NodeList eventList = GxXmlUtils.getChildNodesByTagName(eventsNode, EVENT);
        for (int i = 0; i < eventList.getLength(); i++) {
            Node eventNode = eventList.item(i);
            String className = GxXmlUtils.getAttributeValue(eventNode, CLASS);
            String name = GxXmlUtils.getAttributeValue(eventNode, NAME);
            String type = GxXmlUtils.getAttributeValue(eventNode, TYPE);
            String code = GxXmlUtils.getAttributeValue(eventNode, CODE);
            String noattach = GxXmlUtils.getAttributeValue(eventNode, NOATTACH);
            if (runnable.getType().equalsIgnoreCase(className) &&
                    runnable.getName().equalsIgnoreCase(name) &&
                    eventType.equalsIgnoreCase(type) &&
                    (GxUtils.isEmpty(code) || (runnable.isSuccess() ? "SUCCESS" : "FAILURE").equalsIgnoreCase(code)) &&
                    "Y".equalsIgnoreCase(noattach) != withAttachments) {
                String address = GxXmlUtils.getAttributeValue(eventNode, ADDRESS);
                recipients += GxUtils.nvl(address) + ";";
            }
        }
        // Each match appends its address followed by ';'; for example, two matches build "a;b;",
        // and rtrim with ';' is there to strip the trailing separator.
        return GxUtils.rtrim(recipients, ";");
    }
}
