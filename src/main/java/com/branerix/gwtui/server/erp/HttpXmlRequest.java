/*
 * Carries one parsed request as plain values: protocol and message versions, HTTP method, URI, a
 * service name, headers and an XML body element. Every value is fixed by the constructor and only
 * read through the getters afterwards.
 */
package com.branerix.gwtui.server.erp;

import java.util.Map;

import org.w3c.dom.Element;

public class HttpXmlRequest {

    private String m_version;
    private String m_method;
    private String m_uri;
    private String m_httpVersion;
    private String m_service;
    private Map<String, String> m_headers;
    private Element m_body;

    /**
     * Stores each argument as given; the header map and body element are kept by reference, so
     * later changes made by the caller show through the getters.
     */
    public HttpXmlRequest(
            String a_version,
            String a_method,
            String a_uri,
            String a_httpVersion,
            String a_service,
            Map<String, String> a_headers,
            Element a_body)
    {
        m_version = a_version;
        m_method = a_method;
        m_uri = a_uri;
        m_httpVersion = a_httpVersion;
        m_service = a_service;
        m_headers = a_headers;
        m_body = a_body;
    }


//--------------------------------------------------------------------------
// Getters
//--------------------------------------------------------------------------

    public String getVersion() {
        return m_version;
    }

    public String getMethod() {
        return m_method;
    }

    public String getUri() {
        return m_uri;
    }

    public String getHttpVersion() {
        return m_httpVersion;
    }

    public String getService() {
        return m_service;
    }

    public Map<String, String> getHeaders() {
        return m_headers;
    }

    public Element getBody() {
        return m_body;
    }

    @Override
    public String toString() {
        // Prints only the method and URI, e.g. HttpXmlRequest[GET /x], leaving the headers and
        // body out.
        StringBuilder result = new StringBuilder();
        result.append("HttpXmlRequest[");
        result.append(m_method).append(' ');
        result.append(m_uri).append(']');

        return result.toString();
    }
}
