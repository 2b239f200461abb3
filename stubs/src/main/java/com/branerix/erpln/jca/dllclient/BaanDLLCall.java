// Stand-in for the backend connector's DLL function call, which can't be had here. Minimal form:
// the return values that the web UI reads; the in-process backend that computes them is not
// written yet.
package com.branerix.erpln.jca.dllclient;

public class BaanDLLCall {

    private Object m_returnXMLValue;
    private int m_returnIntValue;

    public Object getReturnXMLValue() { return m_returnXMLValue; }
    public int getReturnIntValue() { return m_returnIntValue; }
}
