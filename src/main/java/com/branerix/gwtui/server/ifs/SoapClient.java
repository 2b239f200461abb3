/*
 * Builds a SOAP 1.1 envelope as text, posts it to the fixed URL with HttpURLConnection and parses
 * the reply into a DOM. A call goes through these steps in order: build the message, add the
 * optional Basic authentication header, write the body, read the stream chosen by the status,
 * check for a fault, then find the response element. Any failure on the way leaves as a
 * WebserviceException.
 */
package com.branerix.gwtui.server.ifs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Calls an operation of an IFS web service: a SOAP 1.1 request whose body holds the operation
 * element, with one child element a parameter, answered with the element
 * {@code <operation>Response} or a SOAP fault. A user, when given, is sent with HTTP Basic
 * authentication.
 */
final class SoapClient {

    static final String NAMESPACE = "urn:branerix:ifs";

    private final String m_url;
    private final String m_user;
    private final String m_password;

    SoapClient(String a_url, String a_user, String a_password) {
        m_url = a_url;
        m_user = a_user;
        m_password = a_password;
    }

    /**
     * @param a_parameters names and values, in pairs; a name may come more than once
     * @return the response element of the operation
     */
    Element call(String a_operation, String... a_parameters) throws WebserviceException {
        StringBuilder message = new StringBuilder("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><")
                .append(a_operation).append(" xmlns=\"").append(NAMESPACE).append("\">");
        // Parameters are read in pairs, with i stepping by two. For example, ("id","7","id","8")
        // gives <id>7</id><id>8</id>. Only the value is XML-escaped.
        for (int i = 0; i < a_parameters.length; i += 2) {
            message.append('<').append(a_parameters[i]).append('>').append(StringEscapeUtils.escapeXml(a_parameters[i + 1]))
                    .append("</").append(a_parameters[i]).append('>');
        }
        message.append("</").append(a_operation).append("></s:Body></s:Envelope>");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(m_url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The SOAPAction is the namespace and the operation joined by a slash. For operation
            // GetUser this gives urn:branerix:ifs/GetUser.
            connection.setRequestProperty("SOAPAction", NAMESPACE + "/" + a_operation);
            // A null or empty user sends no Authorization header at all.
            if (m_user != null && !m_user.isEmpty()) {
                String credentials = m_user + ":" + m_password;
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            // Output must be enabled before getOutputStream is called, or HttpURLConnection will
            // not write the request body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(message.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or above is read from the error stream, because getInputStream
            // throws for such codes. A null stream counts as an empty answer.
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] answer = in != null ? IOUtils.toByteArray(in) : new byte[0];
            // An error status whose body contains Fault still goes on to parsing. That way, a 500
            // carrying a fault envelope reaches the caller as the faultstring, not as a bare
            // status.
            if (status >= 400 && !new String(answer, StandardCharsets.UTF_8).contains("Fault")) {
                throw new WebserviceException("HTTP status " + status + " from " + m_url);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // External DTDs are not loaded and entity references are not expanded while the answer
            // is parsed.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
            // The fault is checked before the response element. Because text matches any
            // namespace, a faultstring anywhere in the reply fails the call.
            String fault = text(document.getDocumentElement(), "faultstring");
            if (fault != null) {
                throw new WebserviceException(a_operation + " failed: " + fault);
            }
            NodeList results = document.getElementsByTagNameNS(NAMESPACE, a_operation + "Response");
            if (results.getLength() == 0) {
                throw new WebserviceException("No answer to " + a_operation + " from " + m_url);
            }
            return (Element) results.item(0);
        } catch (IOException e) {
            throw new WebserviceException("Failure to call " + a_operation + " at " + m_url + ": " + e, e);
        } catch (WebserviceException e) {
            // Exceptions thrown above pass through unchanged, so the general catch below does not
            // wrap them again.
            throw e;
        } catch (Exception e) {
            throw new WebserviceException("Invalid answer to " + a_operation + " from " + m_url + ": " + e.getMessage(), e);
        }
    }

    /** @return the text of the first element named a_name below a_parent, or null if there is none. */
    static String text(Element a_parent, String a_name) {
        // The wildcard namespace matches a_name in any namespace or in none, searching all
        // descendants in document order.
        NodeList nodes = a_parent.getElementsByTagNameNS("*", a_name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
