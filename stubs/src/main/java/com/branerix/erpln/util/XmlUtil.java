// Stand-in for the backend connector's DOM helper library, which can't be had here: the helpers
// that the web UI calls, written on the JDK's DOM.
package com.branerix.erpln.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtil {

    public static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the nodes of the XML text (one or more elements) as a document fragment.
     * @throws IllegalArgumentException if the text is not well-formed
     */
    public static Node convertStringToNode(String a_xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<root>" + a_xml + "</root>")));
            DocumentFragment fragment = document.createDocumentFragment();
            Element root = document.getDocumentElement();
            while (root.getFirstChild() != null) {
                fragment.appendChild(root.getFirstChild());
            }
            return fragment;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid XML: " + a_xml, e);
        }
    }

    public static Element createChildElement(Element a_parent, String a_tag) {
        Element child = a_parent.getOwnerDocument().createElement(a_tag);
        a_parent.appendChild(child);
        return child;
    }

    public static Element createChildElementWithText(Element a_parent, String a_tag, String a_text) {
        Element child = createChildElement(a_parent, a_tag);
        if (a_text != null) {
            child.setTextContent(a_text);
        }
        return child;
    }

    /**
     * Appends a_child, imported first when it belongs to another document.
     */
    public static void appendChild(Element a_parent, Node a_child) {
        Document document = a_parent.getOwnerDocument();
        a_parent.appendChild(a_child.getOwnerDocument() == document ? a_child : document.importNode(a_child, true));
    }

    public static Element getFirstChildElement(Element a_element) {
        return nextElement(a_element.getFirstChild());
    }

    public static Element getNextSiblingElement(Element a_element) {
        return nextElement(a_element.getNextSibling());
    }

    public static Element getFirstChildElementNamed(Element a_element, String a_tag, boolean a_ignoreCase) {
        for (Element child = getFirstChildElement(a_element); child != null; child = getNextSiblingElement(child)) {
            String name = child.getTagName();
            if (a_ignoreCase ? name.equalsIgnoreCase(a_tag) : name.equals(a_tag)) {
                return child;
            }
        }
        return null;
    }

    private static Element nextElement(Node a_node) {
        Node node = a_node;
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
