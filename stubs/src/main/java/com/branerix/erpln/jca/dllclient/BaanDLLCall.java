// Stand-in for the backend connector's DLL function call, which can't be had here: a function of a backend DLL
// with its parameters, run by the in-process backend (com.branerix.erpln.jca.ErpBackend) of its connection,
// which sets the return value and the out parameters and reports the messages raised on the way.
package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.jca.ErpConnection;

import java.util.ArrayList;
import java.util.List;

public class BaanDLLCall {

    private final ErpConnection m_connection;
    private String m_dll;
    private String m_function;
    private String m_returnType;
    private Parameter[] m_parameters = new Parameter[0];
    private Object m_returnValue;
    private final List<String> m_errors = new ArrayList<String>();

    public BaanDLLCall(ErpConnection a_connection) {
        m_connection = a_connection;
    }

    /** Sets up the call: a_returnType is "void", "int", "string" or "node" (XML). */
    public void init(String a_dll, String a_function, String a_returnType, Parameter[] a_parameters) {
        m_dll = a_dll;
        m_function = a_function;
        m_returnType = a_returnType;
        m_parameters = a_parameters;
    }

    public void execute() throws BaanDLLCallException {
        m_returnValue = null;
        m_errors.clear();
        m_connection.execute(this);
    }

    public String getDll() { return m_dll; }
    public String getFunction() { return m_function; }
    public String getReturnType() { return m_returnType; }
    public Parameter[] getParameters() { return m_parameters; }

    /** @return the parameter of that name, or null */
    public Parameter getParameter(String a_name) {
        for (Parameter parameter : m_parameters) {
            if (parameter.getName().equals(a_name)) {
                return parameter;
            }
        }
        return null;
    }

    public Object getReturnValue() { return m_returnValue; }
    public void setReturnValue(Object a_value) { m_returnValue = a_value; }
    public Object getReturnXMLValue() { return m_returnValue; }
    public int getReturnIntValue() { return m_returnValue instanceof Integer ? (Integer) m_returnValue : 0; }

    /** Reports a message that the backend raised without stopping the call. */
    public void addError(String a_text) { m_errors.add(a_text); }
    public List<String> getErrors() { return m_errors; }
}
