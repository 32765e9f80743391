/*
 * Static helpers over the JDK DOM and JAXP APIs. They parse files, streams and strings with a
 * namespace-aware builder, serialise documents with or without indentation, read direct child
 * elements, attributes and text, decode a typed parameter list and wrap a document's encrypted
 * text in a new document. decodeObjectValues shows the usual path: stringToDoc parses,
 * getChildNodesByTagName picks the direct <param> children, then getAttributeValue and
 * getExactNodeValue read each one. Each call makes a new factory, builder or transformer, so the
 * methods share no state.
 */
package com.selteria.etl.util;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static DOM helpers: reading child elements and attributes, building, parsing and writing
 * documents.
 */
public class GxXmlUtils {
    /**
     * Parameter list a client sends with SQL, e.g.
     * <params><param type="Integer">5</param><param type="Null"/></params>;
     * the types are Null, String, Integer, Double and Timestamp (yyyy-mm-dd hh:mm:ss[.f]).
     */
    public static Object[] decodeObjectValues (String paramDefinition) throws Throwable {
        // An empty definition gives a zero-length array without parsing anything.
        if (GxUtils.isEmpty (paramDefinition)) return new Object[0];
        // Only direct children of the root whose name is exactly "param" count; nested or
        // differently named elements are skipped.
        NodeList params = getChildNodesByTagName (stringToDoc (paramDefinition).getDocumentElement(), "param");
        Object[] values = new Object[params.getLength()];
        for (int i = 0; i < values.length; i++) {
            // A missing type attribute means String. Type names are compared ignoring case, so
            // "integer" also works.
            String type = GxUtils.nvl (getAttributeValue (params.item (i), "type"), "String");
            // The text is read untrimmed so String values keep their spaces, while numbers and
            // timestamps are trimmed before parsing: " 5 " is the String " 5 " or the Integer 5.
            // Bad number text throws NumberFormatException and a badly formed timestamp throws
            // IllegalArgumentException; a Null param ignores its text.
            String text = getExactNodeValue ((Element) params.item (i));
            if ("Null".equalsIgnoreCase (type)) values[i] = null;
            else if ("Integer".equalsIgnoreCase (type)) values[i] = Integer.valueOf (text.trim());
            else if ("Double".equalsIgnoreCase (type)) values[i] = Double.valueOf (text.trim());
            else if ("Timestamp".equalsIgnoreCase (type)) values[i] = Timestamp.valueOf (text.trim());
            else if ("String".equalsIgnoreCase (type)) values[i] = text;
            else throw new GxException (GxUtils.format ("Unknown parameter type %s", type));
        }
        return values;
    }

    /**
     * Returns null when there is no such child, otherwise the child's trimmed text.
     */
    public static String getChildNodeValue (Element parent, String name) {
        Element child = getFirstNamedChild (parent, name);
        return child == null ? null : getNodeValue (child);
    }

    /**
     * The first match is taken in document order.
     */
    public static Element getFirstNamedChild (Element parent, String name) {
        NodeList children = getChildNodesByTagName (parent, name);
        return children.getLength() == 0 ? null : (Element) children.item (0);
    }

    /**
     * Unlike Element.getElementsByTagName, this looks only at direct children, not all
     * descendants. The name is compared with getNodeName, which includes any prefix, so "x:param"
     * does not match "param". A null parent gives an empty list. The list is a snapshot, and an
     * index past its end returns null.
     */
    public static NodeList getChildNodesByTagName (Element parent, String name) {
        final ArrayList result = new ArrayList();
        for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals (child.getNodeName())) result.add (child);
        }
        return new NodeList() {
            public Node item (int index) {
                return index < result.size() ? (Node) result.get (index) : null;
            }
            public int getLength () {
                return result.size();
            }
        };
    }

    public static String getAttributeValue (Node node, String name) {
        // Nodes without attributes, such as text nodes, give null.
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem (name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    public static String getNodeValue (Node node) {
        // A null node gives an empty string; otherwise the text of all descendants is joined and
        // trimmed.
        return node == null ? "" : GxUtils.nvl (node.getTextContent()).trim();
    }

    /**
     * Unlike getNodeValue, this does not trim and does not accept a null element.
     */
    public static String getExactNodeValue (Element element) {
        return GxUtils.nvl (element.getTextContent());
    }

    /**
     * Where getChildNodeValue returns null for a missing child, the result here passes through
     * GxUtils.nvl.
     */
    public static String readTextElement (Element parent, String name) {
        return GxUtils.nvl (getChildNodeValue (parent, name));
    }

    protected static DocumentBuilder builder () throws Throwable {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Parsing is namespace-aware, yet getChildNodesByTagName still matches on the qualified
        // node name.
        factory.setNamespaceAware (true);
        return factory.newDocumentBuilder();
    }

    public static Document createDocument () throws Throwable {
        return builder().newDocument();
    }

    public static Document createDocument (String fileName) throws Throwable {
        return builder().parse (new File (fileName));
    }

    public static Document createDocument (InputStream stream) throws Throwable {
        try {
            return builder().parse (stream);
        } finally {
            // The stream is closed even when parsing throws, so callers must not reuse it.
            stream.close();
        }
    }

    public static Document stringToDoc (String xml) throws Throwable {
        return builder().parse (new InputSource (new StringReader (xml)));
    }

    public static String docToString (Document doc) throws Throwable {
        // An indent of -1 turns indentation off; any indent of 0 or more turns it on with that
        // many spaces.
        return write (doc, -1);
    }

    public static String docToStringWithIndent (Document doc, int indent) throws Throwable {
        return write (doc, indent);
    }

    protected static String write (Document doc, int indent) throws Throwable {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Output starts directly at the root element, with no XML declaration before it.
        transformer.setOutputProperty (OutputKeys.OMIT_XML_DECLARATION, "yes");
        if (indent >= 0) {
            transformer.setOutputProperty (OutputKeys.INDENT, "yes");
            // The indent-amount property is understood by the JDK's built-in transformer; for
            // example, indent 2 indents each level by two spaces.
            transformer.setOutputProperty ("{http://xml.apache.org/xslt}indent-amount", "" + indent);
        }
        StringWriter writer = new StringWriter();
        transformer.transform (new DOMSource (doc), new StreamResult (writer));
        return writer.toString();
    }

    /**
     * Produces <xml><_encryptedData>…</_encryptedData></xml>. The source is serialised without
     * indentation before it is encrypted, and the result is stored as a text node, so it is
     * escaped when written out.
     */
    public static Document encryptDoc (Document doc, String password) throws Throwable {
        Document result = createDocument();
        Element root = result.createElement ("xml");
        result.appendChild (root);
        Element data = result.createElement ("_encryptedData");
        data.appendChild (result.createTextNode (GxUtils.encryptWithEmbeddedPassword (docToString (doc), password)));
        root.appendChild (data);
        return result;
    }
}
