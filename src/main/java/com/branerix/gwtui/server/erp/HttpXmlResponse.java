/*
 * Holds a response that is assembled through setters: status code, versions, headers and an XML
 * body element. Two static factories build error responses that carry a JSON content type header
 * and a JsonXml element holding the status code and the message. addHeader creates the header map
 * on first use.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.erpln.util.XmlUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class HttpXmlResponse {

    private String m_version;
    /**
     * Stays 0 until setStatusCode is called, and toString then prints that 0.
     */
    private int m_statusCode;
    private String m_httpVersion;
    private Map<String, String> m_headers;
    private Element m_body;


//--------------------------------------------------------------------------
// Getters and setters
//--------------------------------------------------------------------------


    public void setVersion(String m_version) {
        this.m_version = m_version;
    }

    public String getVersion() {
        return m_version;
    }

    public void setStatusCode(int m_statusCode) {
        this.m_statusCode = m_statusCode;
    }

    public int getStatusCode() {
        return m_statusCode;
    }

    public void setHttpVersion(String m_httpVersion) {
        this.m_httpVersion = m_httpVersion;
    }

    public String getHttpVersion() {
        return m_httpVersion;
    }

    /**
     * Replaces the whole map by reference, so a later addHeader writes into the caller's map.
     */
    public void setHeaders(Map<String, String> m_headers) {
        this.m_headers = m_headers;
    }

    public Map<String, String> getHeaders() {
        return m_headers;
    }

    public void setBody(Element m_body) {
        this.m_body = m_body;
    }

    public Element getBody() {
        return m_body;
    }


//--------------------------------------------------------------------------
// Static factory methods
//--------------------------------------------------------------------------


    public static HttpXmlResponse createInternalServerError(String a_message) {
        return createResponseWithError(500, a_message);
    }

    public static HttpXmlResponse createBadRequest(String a_message) {
        return createResponseWithError(400, a_message);
    }

    /**
     * For createBadRequest("no id") this yields status 400, a Content-Type header of
     * application/json and a body <JsonXml><code>400</code><message>no id</message></JsonXml>.
     */
    private static HttpXmlResponse createResponseWithError(int a_code, String a_message) {
        // create response with error
        HttpXmlResponse errorResponse = new HttpXmlResponse();
        errorResponse.addHeader("Content-Type", "application/json");
        errorResponse.setStatusCode(a_code);
        Element jsonXml = XmlUtil.newDocument().createElement("JsonXml");
        XmlUtil.createChildElementWithText(jsonXml, "code", String.valueOf(a_code));
        XmlUtil.createChildElementWithText(jsonXml, "message", a_message);
        errorResponse.setBody(jsonXml);

        return errorResponse;
    }


//--------------------------------------------------------------------------
// private methods
//--------------------------------------------------------------------------


    private void addHeader(String key, String value) {
        // The map is created lazily, so a response that never gets a header returns null from
        // getHeaders.
        if (m_headers == null) {
            m_headers = new HashMap<>();
        }
        m_headers.put(key, value);
    }

    @Override
    public String toString() {
        return "HttpXmlResponse[" + getStatusCode() + "]";
    }

}
