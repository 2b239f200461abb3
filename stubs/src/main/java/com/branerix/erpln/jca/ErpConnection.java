// Stand-in for the backend connector's connection, which can't be had here: a logged-in session of a user with the
// in-process backend (ErpBackend) of the connection spec's BSE. It runs DLL calls (also sent as XML: raw DLL calls),
// BDE requests and reads and writes the backend's files.
package com.branerix.erpln.jca;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.spi.IllegalStateException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ErpConnection {

    private final ErpBackend m_backend;
    private final Element m_user;
    private final Long m_lastLogin;
    private String m_company;
    private boolean m_open = true;

    private ErpConnection(ErpBackend a_backend, Element a_user, String a_company) {
        m_backend = a_backend;
        m_user = a_user;
        m_company = a_company;
        m_lastLogin = a_backend.recordLogin(a_user.getAttribute("name"));
    }

    /**
     * Logs in to the backend of the spec's BSE.
     *
     * @throws javax.resource.spi.SecurityException if the backend refuses the user or password
     * @throws ResourceException if there is no backend
     */
    public static ErpConnection open(ConnectionSpecImpl a_spec) throws ResourceException {
        ErpBackend backend = ErpBackend.get(a_spec.getBSE());
        Element user = backend.login(a_spec);
        String company = a_spec.getCompany() > 0 ? Integer.toString(a_spec.getCompany()) : user.getAttribute("company");
        return new ErpConnection(backend, user, company);
    }

    public void close() {
        m_open = false;
    }

    public boolean isOpen() {
        return m_open;
    }

    public String getUserName() throws ResourceException {
        checkOpen();
        return m_user.getAttribute("name");
    }

    /** @return the time of the user's previous login, or null */
    Long getLastLogin() {
        return m_lastLogin;
    }

    String getCompany() {
        return m_company;
    }

    void setCompany(String a_company) {
        m_company = a_company;
    }

    /** @return a call, which fails when the connection is closed */
    public BaanDLLCall createDLLCall() {
        return new BaanDLLCall(this);
    }

    /** Runs a DLL call (BaanDLLCall.execute). */
    public void execute(BaanDLLCall a_call) throws BaanDLLCallException {
        if (!m_open) {
            throw new BaanDLLCallException("Connection closed");
        }
        m_backend.call(this, a_call);
    }

    /**
     * Runs a DLL call sent as XML: {@code <dllcall dll=".." function=".." return="void|int|string|node">} with
     * {@code <parameter name=".." direction="in|out|inout" type="int|string|xmlstring">value</parameter>} children.
     *
     * @return {@code <dllresult>} with the {@code <return>} value, the out and inout {@code <parameter>}s and the
     *         {@code <error>}s the call raised
     */
    public byte[] executeRawDLL(byte[] a_request) throws ResourceException {
        checkOpen();
        Element request = ErpBackend.parse(a_request);
        List<Parameter> parameters = new ArrayList<Parameter>();
        for (Element element = XmlUtil.getFirstChildElement(request); element != null; element = XmlUtil.getNextSiblingElement(element)) {
            Parameter parameter = new Parameter(element.getAttribute("name"), element.getAttribute("direction"));
            parameter.setType(element.getAttribute("type"));
            Element xml = XmlUtil.getFirstChildElement(element);
            if ("out".equals(parameter.getDirection())) {
                // no value yet
            } else if (xml != null) {
                parameter.setValue(xml);
            } else if ("int".equals(parameter.getType())) {
                parameter.setValue(Integer.parseInt(element.getTextContent().trim()));
            } else {
                parameter.setValue(element.getTextContent());
            }
            parameters.add(parameter);
        }
        BaanDLLCall call = new BaanDLLCall(this);
        call.init(request.getAttribute("dll"), request.getAttribute("function"), request.getAttribute("return"),
                parameters.toArray(new Parameter[parameters.size()]));
        try {
            call.execute();
        } catch (BaanDLLCallException e) {
            throw new ResourceException(e.getMessage(), e);
        }
        Document document = XmlUtil.newDocument();
        Element result = document.createElement("dllresult");
        appendValue(XmlUtil.createChildElement(result, "return"), call.getReturnValue());
        for (Parameter parameter : parameters) {
            if (!"in".equals(parameter.getDirection())) {
                Element element = XmlUtil.createChildElement(result, "parameter");
                element.setAttribute("name", parameter.getName());
                appendValue(element, parameter.getValue());
            }
        }
        for (String error : call.getErrors()) {
            XmlUtil.createChildElementWithText(result, "error", error);
        }
        return ErpBackend.toBytes(result);
    }

    private static void appendValue(Element a_element, Object a_value) {
        if (a_value instanceof Element) {
            XmlUtil.appendChild(a_element, (Element) a_value);
        } else if (a_value != null) {
            a_element.setTextContent(a_value.toString());
        }
    }

    /**
     * Runs a BDE request: a_method (Create, Show, Change, Delete or List) of the BDE a_name, on the XML document
     * a_request.
     *
     * @throws BDEException if the backend refuses the request
     */
    public byte[] executeBDE(String a_name, String a_method, byte[] a_request) throws ResourceException {
        checkOpen();
        return m_backend.bde(a_name, a_method, a_request);
    }

    public InputStream openForRead(String a_path) throws ResourceException, java.io.IOException {
        checkOpen();
        return m_backend.read(a_path);
    }

    public OutputStream openForWrite(final String a_path, final boolean a_append) throws ResourceException {
        checkOpen();
        return new ByteArrayOutputStream() {
            private boolean m_closed;

            @Override
            public void close() {
                if (!m_closed) {
                    m_closed = true;
                    m_backend.write(a_path, toByteArray(), a_append);
                }
            }
        };
    }

    private void checkOpen() throws ResourceException {
        if (!m_open) {
            throw new IllegalStateException("Connection closed");
        }
    }
}
