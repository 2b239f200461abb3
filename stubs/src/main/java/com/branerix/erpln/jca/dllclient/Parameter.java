// Stand-in for the backend connector's DLL call parameter, which can't be had here: a named
// value passed in, out or both ways, typed ("xmlstring", "node", "int", "string", ...).
package com.branerix.erpln.jca.dllclient;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Parameter {

    private final String m_name;
    private final String m_direction;
    private String m_type;
    private Object m_value;

    /** @param a_direction "in", "out" or "inout" */
    public Parameter(String a_name, String a_direction) {
        m_name = a_name;
        m_direction = a_direction;
    }

    public String getName() { return m_name; }
    public String getDirection() { return m_direction; }
    public String getType() { return m_type; }
    public void setType(String a_type) { m_type = a_type; }
    public Object getValue() { return m_value; }
    public void setValue(Element a_value) { m_value = a_value; }
    public void setValue(int a_value) { m_value = a_value; }
    public void setValue(String a_value) { m_value = a_value; }

    /** @return the XML value (of an "xmlstring" parameter), or null. */
    public Node getXMLValue() {
        return m_value instanceof Node ? (Node) m_value : null;
    }

    /** @return the value as text ("" when not set) */
    public String getStringValue() {
        if (m_value instanceof Node) {
            return ((Node) m_value).getTextContent();
        }
        return m_value == null ? "" : m_value.toString();
    }
}
