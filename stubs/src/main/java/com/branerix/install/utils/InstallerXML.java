// Stand-in for the installer framework's XML helper (com.branerix.install.utils): reads an XML file,
// writes the document read back out as indented text.
package com.branerix.install.utils;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstallerXML
{
    private Document m_document;

    public Document readDocument(String f) throws Exception
    {
        m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(f));
        return m_document;
    }

    public void writeXMLtoFile(String f, String xml) throws Exception
    {
        Files.write(new File(f).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The document last read, as text indented by indent spaces a level; width, the line width,
     * is left to the serializer, which does not wrap.
     */
    public String createXMLString(int indent, int width) throws Exception
    {
        removeBlankText(m_document);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
        StringWriter out = new StringWriter();
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        t.transform(new DOMSource(m_document), new StreamResult(out));
        return out.toString();
    }

    /** Drops the whitespace between elements, which the serializer would indent a second time. */
    private static void removeBlankText(Node node)
    {
        NodeList children = node.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty())
                node.removeChild(child);
            else
                removeBlankText(child);
        }
    }
}
