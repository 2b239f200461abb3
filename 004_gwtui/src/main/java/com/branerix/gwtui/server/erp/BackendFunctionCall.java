package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the backend DLL function calls. Minimal form, so that its subclasses compile: the call
 * is set up, but executing it is not written yet.
 */
public abstract class BackendFunctionCall {

    private final BaanDLLCall m_call;
    private final Document m_document = XmlUtil.newDocument();

    public BackendFunctionCall(BaanDLLCall a_call) {
        m_call = a_call;
    }

    protected void initDllCall(String a_dll, String a_function, String a_returnType, Parameter[] a_parameters) {
    }

    protected void execute() throws BaanDLLCallException {
        throw new BaanDLLCallException("Backend function calls are not available");
    }

    protected Element createElement(String a_tag) {
        return m_document.createElement(a_tag);
    }

    protected BaanDLLCall getCall() {
        return m_call;
    }
}
