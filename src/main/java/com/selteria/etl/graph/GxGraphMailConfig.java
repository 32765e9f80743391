/*
 * Builds the notifier's event configuration from the mail section of a graph XML document. read
 * first collects every mailingList into a GxMailingList. Then, for each event that is not marked
 * Ignore, it expands the To list of mailing-list names into addresses. It copies that event into a
 * new document shaped xml/events/event, with class, name, type, code and address attributes. The
 * finished document is stored as the Notifier.dom_config object in the ETL runner's config.
 */
package com.selteria.etl.graph;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 This class reads Notifier's mail configuration from graph XML
*/
public class GxGraphMailConfig{

	public static void read(Document doc) throws Throwable{
		// first read mailing lists
		ArrayList mailingLists = new ArrayList();
		Element mailElement = GxXmlUtils.getFirstNamedChild(doc.getDocumentElement(), "mail");
		Element mailingListsElement = GxXmlUtils.getFirstNamedChild(mailElement, "mailingLists");
		NodeList mailingListNodes = GxXmlUtils.getChildNodesByTagName( mailingListsElement, "mailingList" );
		for ( int i=0; i<mailingListNodes.getLength(); i++ ){
			Element mailingListElement = (Element) mailingListNodes.item(i);
			GxMailingList mailingList = new GxMailingList(mailingListElement);
			mailingLists.add(mailingList);
		}		
		// events read them, expand mailing lists
		Document resDoc = GxXmlUtils.createDocument();
		Element resRootElement = resDoc.createElement("xml");
		resDoc.appendChild(resRootElement);
		Element resEventsElement = resDoc.createElement("events");
		resRootElement.appendChild(resEventsElement);
		Element eventsElement = GxXmlUtils.getFirstNamedChild(mailElement, "events");
		NodeList eventNodes = GxXmlUtils.getChildNodesByTagName(eventsElement, "event");
		for ( int i=0; i<eventNodes.getLength(); i++ ){
			Element eventElement = (Element)eventNodes.item(i);
			// Events whose Ignore child is TRUE, in any letter case, are dropped before their
			// other fields are read.
			if ( "TRUE".equalsIgnoreCase(GxUtils.nvl(GxXmlUtils.getChildNodeValue(eventElement, "Ignore"))) ) continue;
			String klass = GxUtils.nvl( GxXmlUtils.getChildNodeValue(eventElement, "Klass") );
			String name = GxUtils.nvl( GxXmlUtils.getChildNodeValue(eventElement, "Name") );
			String type = GxUtils.nvl( GxXmlUtils.getChildNodeValue(eventElement, "Type") );
			String code = GxUtils.nvl( GxXmlUtils.getChildNodeValue(eventElement, "Code") );
			String to = GxUtils.nvl(GxXmlUtils.getChildNodeValue(eventElement, "To"));
			String addresses = expandMailingLists(to, mailingLists);
			// An event whose lists all resolve to nothing (unknown, ignored or empty) is left out
			// of the result document entirely.
			if ( GxUtils.notEmpty(addresses) ){
				// write element to resDoc
				Element resEventElement = resDoc.createElement("event");
				resEventElement.setAttribute("class", klass);
				resEventElement.setAttribute("name", name);
				resEventElement.setAttribute("type", type);
				resEventElement.setAttribute("code", code);
				resEventElement.setAttribute("address", addresses);
				resEventsElement.appendChild(resEventElement);
			}
		}
		GxEtlRunner.getEtlConfig().setObject("Notifier.dom_config", resDoc);
	}
	
	/**
	 * Splits to on ';', looks up each name, and appends the addresses of each found, non-ignored
	 * list followed by ';'. For example, with to = "ops;dev", where ops has addresses a;b and dev
	 * is ignored, result is "a;b;" before GxUtils.trim is applied with ';'.
	 */
	protected static String expandMailingLists(String to, ArrayList mailingListList){
		String result = "";
		String[] mailingLists = GxUtils.decomposeWithSeparator(to, ";"); 
		for ( int i=0; i<mailingLists.length; i++ ){
			String mailingListName = mailingLists[i];
			GxMailingList mailingList = findMailingList(mailingListName, mailingListList);
			if ( mailingList != null && !mailingList.m_Ignore) result += mailingList.m_Addresses + ";"; 
		}
		return GxUtils.trim(result, ";");
	}
	
	/**
	 * A linear, case-insensitive match on the list name. When two lists share a name, the first
	 * one read wins.
	 */
	protected static GxMailingList findMailingList(String name, ArrayList mailingListList){
		Iterator it = mailingListList.iterator();
		while( it.hasNext()){
			GxMailingList ml = (GxMailingList)it.next();
			if ( ml.m_Name.equalsIgnoreCase(name) ) return ml;
		}
		return null;
	}
		
	/**
	 * Holds one mailingList element's Name, its Ignore flag (TRUE in any letter case) and its
	 * Addresses text, each read once in the constructor.
	 */
	protected static class GxMailingList{
		
		public String m_Name;
		public boolean m_Ignore;
		public String m_Addresses;
		
		public GxMailingList(Element parent) throws Throwable{
			m_Name = GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "Name") );
			m_Ignore = "TRUE".equalsIgnoreCase(GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "Ignore") ));
			m_Addresses = GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, "Addresses") );
		}
		
	}
	
}
