/*
 * Wraps one XML file as a DOM document: parseFrom reads an existing file and createNew starts an
 * empty one, and both bind the file that save later overwrites. Values are read and changed
 * through XPath expressions evaluated against the whole document, and only the first matching node
 * is used. Getters answer null when nothing fitting is found, while setters throw a
 * ConfigurationException. Every change stays in memory until save is called.
 */
package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ConfigurationException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML file read into a DOM document, read and changed through XPath expressions, and saved back
 * to the same file. Names in the expressions are written without namespace prefixes.
 */
public class XmlDoc {

    private final File m_file;
    /**
     * The document created or parsed at construction is the only one; every method reads or
     * changes it in place.
     */
    private final Document m_document;

    private XmlDoc(File a_file, Document a_document) {
        m_file = a_file;
        m_document = a_document;
    }

    /**
     * @return an empty document that save() writes to a_file.
     */
    public static XmlDoc createNew(File a_file) throws ConfigurationException {
        try {
            // The new document has no root element, so callers build one with createRootElement
            // before any path can match.
            return new XmlDoc(a_file, DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        } catch (ParserConfigurationException e) {
            throw new ConfigurationException(e);
        }
    }

    public static XmlDoc parseFrom(File a_file) throws ConfigurationException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The external DTD named in a DOCTYPE is not fetched, so parsing does not depend on it
            // being reachable, and entity references are kept as nodes instead of being expanded.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setExpandEntityReferences(false);
            return new XmlDoc(a_file, factory.newDocumentBuilder().parse(a_file));
        } catch (Exception e) {
            throw new ConfigurationException("Failed to parse " + a_file, e);
        }
    }

    public Element createRootElement(String a_tag) {
        Element root = m_document.createElement(a_tag);
        // DOM allows a single document element, so a second call fails with a DOMException.
        m_document.appendChild(root);
        return root;
    }

    public Element appendElement(Element a_parent, String a_tag) {
        Element element = m_document.createElement(a_tag);
        a_parent.appendChild(element);
        return element;
    }

    public void save() throws ConfigurationException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The DOCTYPE's system id is handed to the transformer so that the saved file keeps
            // its DOCTYPE reference, which an identity transform does not write on its own.
            if (m_document.getDoctype() != null && m_document.getDoctype().getSystemId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, m_document.getDoctype().getSystemId());
            }
            // The whole file is rewritten from the in-memory document.
            transformer.transform(new DOMSource(m_document), new StreamResult(m_file));
        } catch (TransformerException e) {
            throw new ConfigurationException("Failed to save " + m_file, e);
        }
    }

    /**
     * @return the value of the attribute that a_xpath selects, or null if there is none.
     */
    public String getAttribute(String a_xpath) throws ConfigurationException {
        Node node = selectNode(a_xpath);
        // getNodeValue gives an attribute its value but gives an element null, so a path that
        // selects an element also returns null here.
        return node != null ? node.getNodeValue() : null;
    }

    /**
     * @throws ConfigurationException if a_xpath selects no attribute
     */
    public void setAttribute(String a_xpath, String a_value) throws ConfigurationException {
        Node node = selectNode(a_xpath);
        // instanceof is false for null too, so both "no match" and "matched something that is not
        // an attribute" end in the exception.
        if (!(node instanceof Attr)) {
            throw new ConfigurationException("Attribute not found: " + a_xpath + " in " + m_file);
        }
        node.setNodeValue(a_value);
    }

    /**
     * @return the text of the element that a_xpath selects, or null if there is none.
     */
    public String getElement(String a_xpath) throws ConfigurationException {
        Element element = getElementNode(a_xpath);
        return element != null ? element.getTextContent() : null;
    }

    /**
     * @throws ConfigurationException if a_xpath selects no element
     */
    public void setElement(String a_xpath, String a_value) throws ConfigurationException {
        Element element = getElementNode(a_xpath);
        if (element == null) {
            throw new ConfigurationException("Element not found: " + a_xpath + " in " + m_file);
        }
        // setTextContent replaces all of the element's children, including child elements, with
        // one text node.
        element.setTextContent(a_value);
    }

    public Element getElementNode(String a_xpath) throws ConfigurationException {
        Node node = selectNode(a_xpath);
        // A path that selects an attribute or text node gives null, just as no match does.
        return node instanceof Element ? (Element) node : null;
    }

    private Node selectNode(String a_xpath) throws ConfigurationException {
        try {
            // With XPathConstants.NODE the result is the first selected node in document order, or
            // null; a syntax error in the path becomes a ConfigurationException.
            return (Node) XPathFactory.newInstance().newXPath().evaluate(a_xpath, m_document, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new ConfigurationException("Invalid path " + a_xpath, e);
        }
    }
}
