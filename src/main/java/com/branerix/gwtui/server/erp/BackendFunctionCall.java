package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the backend DLL function calls: a subclass sets up its function with initDllCall, runs
 * it with execute and reads the results from its parameters or the return value. The messages
 * that the backend raised during the call without stopping it are kept as errors.
 */
public abstract class BackendFunctionCall {

    /** The characters that XML 1.0 does not allow. */
    private static final Pattern NOT_XML = Pattern.compile("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");

    private final BaanDLLCall m_call;
    private final boolean m_sanitize;
    private final Document m_document = XmlUtil.newDocument();
    private final ArrayList<String> m_errors = new ArrayList<String>();

    public BackendFunctionCall(BaanDLLCall a_call) {
        this(a_call, false);
    }

    /**
     * @param a_sanitize whether sanitize cleans the texts taken from the client
     */
    public BackendFunctionCall(BaanDLLCall a_call, boolean a_sanitize) {
        m_call = a_call;
        m_sanitize = a_sanitize;
    }

    protected void initDllCall(String a_dll, String a_function, String a_returnType, Parameter[] a_parameters) {
        m_call.init(a_dll, a_function, a_returnType, a_parameters);
    }

    protected void execute() throws BaanDLLCallException {
        m_errors.clear();
        m_call.execute();
        m_errors.addAll(m_call.getErrors());
    }

    protected Element createElement(String a_tag) {
        return m_document.createElement(a_tag);
    }

    protected BaanDLLCall getCall() {
        return m_call;
    }

    /**
     * @return the text without the characters that can't be sent in XML, if this call sanitizes;
     *         null stays null
     */
    protected String sanitize(String a_text) {
        return m_sanitize && a_text != null ? NOT_XML.matcher(a_text).replaceAll("") : a_text;
    }

    protected boolean hasErrors() {
        return !m_errors.isEmpty();
    }

    protected ArrayList<String> getErrors() {
        return m_errors;
    }
}
