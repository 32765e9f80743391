/*
 * Copies an object's String properties to and from XML child elements by reflection.
 * getStorableProperties finds public, non-static getX/setX pairs that return or take a single
 * String, and keeps those that isStorable accepts. read and write loop over that list, using
 * getPropertyTagName for each element name. The String and file overloads wrap the Element
 * versions by parsing or building a whole document, and readSubDefinition/writeSubDefinition nest
 * another definition under a named child element.
 */
package com.selteria.etl.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public abstract class GxAbstractDefinition {
    public void read (Element parent) throws Throwable {
        Iterator it = getStorableProperties().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            String tagName = getPropertyTagName (name);
            String value = GxXmlUtils.readTextElement (parent, tagName);
            // The setter is looked up by the same "set" + name pattern that getStorableProperties
            // used to qualify the property, so the lookup matches the method that was found there.
            Method method = getClass().getMethod ("set" + name, new Class[] {String.class});
            try {
                method.invoke (this, new Object[] {value});
            } catch (Throwable e) {
                // Any failure from the setter call is rethrown as whatever
                // GxUtils.getRootException returns for it.
                throw GxUtils.getRootException (e);
            }
        }
    }

    public void read (String xml) throws Throwable {
        Document doc = GxXmlUtils.stringToDoc (xml);
        Element root = doc.getDocumentElement();
        read (root);
    }

    public void write (Element parent) throws Throwable {
        Iterator it = getStorableProperties().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            String tagName = getPropertyTagName (name);
            Method method = getClass().getMethod ("get" + name, new Class[] {});
            String value = null;
            try {
                value = (String) method.invoke (this, new Object[] {});
            } catch (Throwable e) {
                throw GxUtils.getRootException (e);
            }
            // The element is created from the parent's owner document so it can be appended to
            // parent, and each property gets its own element.
            Element node = parent.getOwnerDocument().createElement (tagName);
            parent.appendChild (node);
            Text text = parent.getOwnerDocument().createTextNode (value);
            node.appendChild (text);
        }
    }
    
    /**
     * The caller names the root, but read(String) reads the children of the document element
     * whatever its name.
     */
    public String write (String rootName) throws Throwable {
    	Document doc = GxXmlUtils.createDocument();
    	Element root = doc.createElement (rootName);
    	doc.appendChild (root);
    	write (root);
    	return GxXmlUtils.docToString (doc);
    }
    
    /**
     * For example, getName() returning String plus setName(String) returning void yield "Name".
     * getCount() returning int is skipped, and a getName without a matching setName is dropped.
     * Results follow the order of getters as returned by getMethods, which includes inherited
     * public methods.
     */
    protected ArrayList getStorableProperties() {
        ArrayList getters = new ArrayList();
        ArrayList setters = new ArrayList();
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            int modifiers = methods[i].getModifiers();
            if (! Modifier.isPublic (modifiers) || Modifier.isStatic (modifiers)) continue;
            String name = methods[i].getName();
            boolean getter = name.startsWith ("get");
            boolean setter = name.startsWith ("set");
            if (getter || setter) {
                Class returnType = methods[i].getReturnType();
                Class[] parameterTypes = methods[i].getParameterTypes();
                if (getter) {
                    if (returnType != String.class || (parameterTypes != null && parameterTypes.length != 0)) continue;
                } else {
                    // A setter must return void and take exactly one String parameter.
                    if (! "void".equals (returnType.toString()) || parameterTypes == null || parameterTypes.length != 1 || parameterTypes[0] != String.class) continue;
                }
                String propertyName = name.substring (3);
                (getter? getters: setters).add (propertyName);
            }
        }
        ArrayList result = new ArrayList();
        Iterator it = getters.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            // A getter counts only if a setter with the same suffix was found.
            if (setters.indexOf (name) == -1) continue;
            if (isStorable (name)) result.add (name);
        }
        return result;
    }

    /**
     * Hook that stores every qualifying property by default; override it to exclude some.
     */
    protected boolean isStorable (String name) {
        return true;
    }

    /**
     * Hook whose default makes the tag equal the property name, e.g. property "Name" is stored as
     * <Name>.
     */
    protected String getPropertyTagName (String name) {
        return name;
    }
    
    public void readFromFile (String fileName) throws Throwable {
    	String xml = GxUtils.getFileAsString (fileName);
    	read (xml);
    }
    
    public void writeToFile (String fileName, String rootName) throws Throwable {
    	String xml = write (rootName);
    	GxUtils.writeToFile (fileName, xml);
    }
    
    protected void readSubDefinition (Element parent, GxAbstractDefinition subDefinition, String tagName) throws Throwable {
    	// When no child with tagName exists, subDefinition is left as it was.
    	Element subElement = GxXmlUtils.getFirstNamedChild (parent, tagName);
        if (subElement != null)
            subDefinition.read (subElement);
    }
    
    protected void writeSubDefinition (Element parent, GxAbstractDefinition subDefinition, String tagName) throws Throwable {
    	Element subElement = parent.getOwnerDocument().createElement (tagName);
        subDefinition.write (subElement);
        parent.appendChild (subElement);
    }
}
