package com.branerix.gwtui.server.util;

import com.branerix.erpln.util.XmlUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.json.Json;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Converts xml to Json data type using class {@link StringBuffer}
 */
@SuppressWarnings( { "nls" })
public class JsonUtil
{

    /** Attribute name identifying an XML Array **/
    private static final String INFOR_CONTEXT_ARRAY = "INFOR_CONTEXT_ARRAY";

    /** Name of the message node in publish events **/
    private static final String PUBLISH_MESSAGE = "PUBLISHMESSAGE";

    /**
     * Converts XML to JSON
     * 
     * @param a_element -
     *            XML Element
     * @return JSON String
     */
    public static String xmlToJson(Node a_element)
    {
        return fromXmlToJson(a_element);
    }

    /**
     * Converts XML to JSON
     * <p>
     * The method is capable of handling XML Arrays and converts them to the equivalent JSON array. An XML Array is recognized based on the 
     * {@value #INFOR_CONTEXT_ARRAY} attribute.
     * </p>
     * 
     * @param a_element XML Element
     * @return JSON String
     */
    private static String fromXmlToJson(Node a_element)
    {
        // Stays the JSON literal null when the node has no element or text children, such as an
        // empty element.
        String result = "null";
        Node child = a_element.getFirstChild();
        // Child fragments are grouped by node name, and same-named siblings collect in one list
        // that is later written as a JSON array. HashMap order means keys do not come out in
        // document order.
        HashMap<String, ArrayList<String>> xmlContent = new HashMap<String, ArrayList<String>>();

        while (child != null)
        {
            StringBuffer buffer = new StringBuffer();
            switch (child.getNodeType())
            {
                case Node.ELEMENT_NODE:
                {
                    if (child.hasAttributes())
                    {
                        // A marked element gets no braces of its own, unlike other elements with
                        // attributes.
                        if (hasContextArrayAttr(child))
                        {
                            buffer.append(getAttributes(child)); // get the attributes for this child
                            buffer.append(fromXmlToJson(child)); // get the json content for all children of this child
                        }
                        else
                        {
                            buffer.append("{");
                            String attributes = getAttributes(child); // get the attributes for this child
                            String inner = fromXmlToJson(child); // get the json content for all children of this child
                            if (inner.startsWith("{") && inner.endsWith("}"))
                            {
                                inner = inner.substring(1, inner.length() - 1);
                            }
                            else if (inner.equals("null"))
                            {
                                inner = "";
                                if (attributes.endsWith(","))
                                {
                                    attributes = attributes.substring(0, attributes.length() - 1);
                                }
                            }
                            buffer.append(attributes);
                            buffer.append(inner);
                            buffer.append("}");
                        }
                    }
                    else
                    {
                        String inner = fromXmlToJson(child); // get the json content for all children of this child
                        if (inner.startsWith("\"") && inner.indexOf('"', 1) < inner.length() - 1)
                        {
                            inner = "{" + inner + "}";
                        }
                        buffer.append(inner);
                    }
                    String nodeName = child.getNodeName();
                    ArrayList<String> content = new ArrayList<String>();
                    // A later sibling with the same name appends to the list the first one
                    // started.
                    if (xmlContent.get(nodeName) != null && xmlContent.get(nodeName).size() > 0)
                    {
                        content = xmlContent.get(nodeName);
                        content.add(buffer.toString());
                    }
                    else
                    {
                        content.add(buffer.toString());
                    }
                    // The marker is added once per name. It makes the list longer than one, so
                    // even a single marked element is written as an array. It is skipped when
                    // writing.
                    if (hasContextArrayAttr(child) && !content.contains(INFOR_CONTEXT_ARRAY))
                    {
                        content.add(INFOR_CONTEXT_ARRAY);
                    }
                    xmlContent.put(nodeName, content);
                    break;   
                }
                case Node.TEXT_NODE:
                {
                    result = getJsonContent(child.getTextContent());
                    // Text that is the only child of an attribute-less element becomes that
                    // element's value directly. Otherwise it goes under the "content" key beside
                    // attributes and child elements. put replaces the list, so of several text
                    // children only the last is kept.
                    if (!child.getParentNode().hasAttributes() && child.getParentNode().getChildNodes().getLength() <= 1)
                    {
                        // don't add the mandatory #text content node
                    }
                    else
                    {
                        ArrayList<String> list = new ArrayList<String>();
                        list.add(result);
                        xmlContent.put("content", list);
                    }
                    break;
                }
                default:
                    break;
            }
            child = child.getNextSibling();
        }

        if (xmlContent.size() > 0)
        {
            StringBuffer buffer = new StringBuffer();
            Iterator<Map.Entry<String, ArrayList<String>>> iterator = xmlContent.entrySet().iterator();
            boolean isArray = false;
            while (iterator.hasNext())
            {
                String key = iterator.next().getKey();
                ArrayList<String> value = xmlContent.get(key);
                // the entry is an array if we have more attributes
                buffer.append("\"" + key + "\" : ");
                // A list of more than one entry becomes a JSON array, e.g. <a><b>1</b><b>2</b></a>
                // yields "b" : [1,2].
                if (value.size() > 1)
                {
                    // One array entry makes this whole level come back without enclosing braces,
                    // as in the example above. A PUBLISHMESSAGE node keeps its braces.
                    isArray = true;
                    // we deal with an array and we know we have json data type
                    int size = value.size();
                    StringBuffer b = new StringBuffer();
                    for (int j = 0; j < size; j++)
                    {
                        if (!value.get(j).equals(INFOR_CONTEXT_ARRAY)){
                            if (b.length() == 0)
                            {
                                b.append(getJsonValue(value.get(j)));
                            }
                            else if (b.length() > 0)
                            {
                                b.append("," + getJsonValue(value.get(j)));
                            }
                        }
                    }
                    buffer.append("[" + b.toString() + "]");
                }
                else if (value.size() == 1)
                {
                    buffer.append(getJsonValue(value.get(0)));
                }
                if (iterator.hasNext()) buffer.append(",");
            }

            result = buffer.toString();
            // the entry is an array if we have more attributes
            result = isArray && !a_element.getNodeName().equals(PUBLISH_MESSAGE) ? buffer.toString() : "{" + buffer.toString() + "}";
        }
        return result;
    }

    /**
     * Returns the attributes of a Node element in JSON format using tags.
     * 
     * @param element element
     * @return the attributes of the element
     */
    private static String getAttributes(Node element)
    {
        NamedNodeMap attributes = element.getAttributes();
        StringBuffer attributesPart = new StringBuffer();

        if (attributes != null)
            for (int i = 0; i < attributes.getLength(); i++)
            {
                Node n = attributes.item(i);
                if (n.getNodeName().equals(INFOR_CONTEXT_ARRAY))
                {
                    continue; // don't add the context array attribute
                }
                // Each attribute ends with a comma because the element's child content is appended
                // right after it.
                attributesPart.append("\"" + n.getNodeName() + "\" : " + getJsonContent(n.getTextContent()) + ",");
            }

        return attributesPart.toString();
    }

    /**
     * Extracts JSON data from XML, that is , handles the case of strings/booleans
     * 
     * @param a_nodeContent the text content of the node
     * @return content of the node
     */
    private static String getJsonContent(String a_nodeContent)
    {
        Object o = stringToValue(a_nodeContent);
        if (o instanceof String)
        {
            // Strings are HTML-unescaped first, then double quotes become &quot; rather than \"
            // and each backslash is doubled, e.g. a\b becomes "a\\b". Numbers and booleans are
            // written bare.
            String s = StringEscapeUtils.unescapeHtml(o.toString());
            s = s.replaceAll("\"", "&quot;");
            s = s.replaceAll("\\\\", "\\\\\\\\");
            return "\"" + s + "\"";
        }
        return o.toString();
    }

    /**
     * Used to escape other escape characters for passing the String in responses
     * <p>
     * Currently, that covers the case of "new line" characters
     * </p>
     * 
     * @param a_string -
     *            String value
     * @return escaped string
     */
    private static String getJsonValue(String a_string) 
    {
        // Each newline becomes the two characters backslash and n. Carriage returns and tabs are
        // left as they are.
        a_string = a_string.replaceAll("\n", "\\\\n");
        return a_string;
    }

    /**
     * Returns <code>true</code> if the node carries the context array attribute
     * 
     * @param a_node -
     *            XML Node
     * @return <code>true</code> or <code>false</code>
     */
    private static boolean hasContextArrayAttr(Node a_node)
    {
        boolean result = false;
        NamedNodeMap attributes = a_node.getAttributes();
        if (attributes != null && attributes.getLength() > 0)
        {
            for (int i = 0; i < attributes.getLength(); i++)
            {
                Node n = attributes.item(i);
                if (n.getNodeName().equals(INFOR_CONTEXT_ARRAY))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Try to convert a string into a number or boolean. If the string
     * can't be converted, return the string.
     * 
     * @param string A String.
     * @return A simple JSON value.
     */
    private static Object stringToValue(String string)
    {
        // Empty text stays an empty string before anything reads charAt(0).
        if (string.equals("")) { return string; }

        // Matched case-insensitively, so "TRUE" becomes true.
        if (string.equalsIgnoreCase("true"))
        {
            return Boolean.TRUE;
        }
        if (string.equalsIgnoreCase("false")) { return Boolean.FALSE; }
        // If it might be a number, try converting it.
        // If a number cannot be produced, then the value will
        // just be a string.

        if (string.equals("0")) { return 0; }

        // A bare "0" is answered above because the leading-zero check below would read past its
        // end. Malformed input such as "-" alone or "1.2.3" throws inside this block and is
        // returned unchanged as a string.
        try
        {
            char initial = string.charAt(0);
            boolean negative = false;
            if (initial == '-')
            {
                initial = string.charAt(1);
                negative = true;
            }
            // A leading zero followed by a digit keeps the text, so "007" and "-01" stay strings
            // while "0.5" goes on to parse.
            if (initial == '0')
            {
                char nextChar = string.charAt(negative ? 2 : 1);
                if (nextChar >= '0' && nextChar <= '9') { return string; }
            }
            if ((initial >= '0' && initial <= '9'))
            {
                // Any dot means Double. Exponent forms without a dot, such as "1e5", skip both
                // branches and stay strings.
                if (string.indexOf('.') >= 0) { return Double.valueOf(string); }
                else if (string.indexOf('e') < 0 && string.indexOf('E') < 0)
                {
                    Long myLong = Long.valueOf(string);
                    // Narrowed to Integer when it fits: "42" gives an int 42, "3000000000" stays a
                    // Long, and values beyond long range fall to the catch.
                    if (myLong.longValue() == myLong.intValue()) { return myLong.intValue(); }
                    else { return myLong; }
                }
            }
        }
        catch (RuntimeException ceie)
        {
            // Not a number.
        }
        return string;
    }

    /**
     * Converts XML data type to Json
     * 
     * @param doc
     *            Document
     * @param writer
     *            To be used to write Json objects
     */
    public static void xmlToJson(Element doc, Writer writer) throws IOException
    {
        // In this streaming variant the first child element decides whether "[" or "{" opens. A
        // "JsonArrayElement" tag means array.
        boolean first = true;
        boolean arrayElement = false;
        Element element = XmlUtil.getFirstChildElement(doc);
        while (element != null)
        {
            // Reassigned for every child, so the closing bracket follows the last child's tag.
            arrayElement = "JsonArrayElement".equals(element.getTagName());
            if (first)
            {
                if (arrayElement)
                {
                    writer.append("[");
                }
                else
                {
                    writer.append("{");
                }
            }
            else
            {
                writer.append(",");
            }

            boolean hasChilds = XmlUtil.getFirstChildElement(element) != null;
            if (hasChilds)
            {
                if (!arrayElement)
                {
                    writer.append("\n \"").append(element.getTagName()).append("\": ");
                }
                xmlToJson(element, writer);
            }
            else
            {
                if (arrayElement)
                {
                    // Array leaves are always quoted, whatever their text.
                    writer.append("\n").append('"').append(StringEscapeUtils.escapeJava(element.getTextContent())).append('"').append(" ");
                }
                else
                {
                    appendNode(element, writer);
                }
            }
            element = XmlUtil.getNextSiblingElement(element);
            first = false;
        }

        // An element with no child elements writes nothing at all, not even empty braces.
        if (!first)
        {
            if (arrayElement)
            {
                writer.append(" ]");
            }
            else
            {
                writer.append(" }");
            }
        }
    }

    private static void appendNode(Element nodeElement, Writer writer) throws IOException
    {
        writer.append(" \"").append(nodeElement.getTagName()).append("\": ");
        String value = nodeElement.getTextContent();
        try
        {
            // Only text that is an int in its plain form is written bare. "1.5", "true", "3000000000",
            // "007", "+5" and empty text are quoted.
            if (!value.equals(String.valueOf(Integer.parseInt(value))))
            {
                throw new NumberFormatException(value);
            }
            writer.append(value);
        }
        catch (NumberFormatException e)
        {
            writer.append('"').append(StringEscapeUtils.escapeJava(nodeElement.getTextContent())).append('"');
        }
    }

    public static Element jsonToXml(Reader reader)
    {
        Document doc = XmlUtil.newDocument();
        // The root is created by the new document but not appended to it. The parser fills it and
        // it is returned as is.
        Element root = doc.createElement("JsonXml");
        JsonToXmParser.Context context = JsonToXmParser.newParser(Json.createParser(reader), root);
        context.parse();
        return root;
    }

}
