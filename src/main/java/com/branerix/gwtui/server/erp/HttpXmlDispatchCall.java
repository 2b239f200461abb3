package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class executes the HttpRequestHandler.HandleRequest service
 * and returns the result as an HttpXmlResponse object.
 */
public class HttpXmlDispatchCall extends BackendFunctionCall {

    // NOTE: these only have to contain the tags we actually create/parse
    private enum Tags {
        /**
         * toString gives the mixed-case name written to XML. Lookup upper-cases the incoming tag,
         * so parsing ignores case while creation uses these exact names.
         */
        METHOD("Method"),
        URI("Uri"),
        SERVICE("Service"),
        HTTPRESPONSE("HttpResponse"),
        VERSION("Version"),
        STATUSCODE("StatusCode"),
        HTTPVERSION("HttpVersion"),
        HEADERS("Headers"),
        BODY("Body"),
        /**
         * UNKNOWN has an empty name and serves only as a lookup fallback. It is never written.
         */
        UNKNOWN("");

        private final String m_externalName;

        Tags(String externalName) {
            m_externalName = externalName;
        }

        public static Tags toEnum(String a_str) {
            try {
                // A null tag throws inside toUpperCase and also maps to UNKNOWN.
                return valueOf(a_str.toUpperCase());
            } catch (Exception ex) {
                return UNKNOWN;
            }
        }

        @Override
        public String toString() {
            return m_externalName;
        }
    }

    public HttpXmlDispatchCall(BaanDLLCall a_dllcall) {
        super(a_dllcall);
    }

    /**
     * Sends the request to the backend. The request element created
     * looks like this:
     *
     * <HttpRequest version="...">
     *     <Method>...</Method>
     *     <Uri>...</Uri>
     *     <HttpVersion>...</HttpVersion>
     *     <Service>...</Service>
     *     <Headers>
     *         <HEADER_NAME>value</HEADER_NAME>
     *         ...
     *     </Headers>
     *     <Body>
     *         ...
     *     </Body>
     * </HttpRequest>
     *
     * The Body element is only added when the request has a body.
     *
     * @param request The HTTP request
     * @return The HTTP response
     */
    public HttpXmlResponse doCall(HttpXmlRequest request)
            throws BaanDLLCallException {
        // build request element
        Element requestXml = getRequestElement(request);

        // define parameters
        Parameter requestParameter = new Parameter("HttpRequest", "in");
        requestParameter.setType("xmlstring");
        requestParameter.setValue(requestXml);

        // The 'HttpResponse' parameter only receives a returned parameter and
        // has no 'initial' value (hence NOT of type "inout")
        Parameter responseParameter = new Parameter("HttpResponse", "out");
        responseParameter.setType("xmlstring");

        // execute backend function
        initDllCall("ottstphttphand", "HttpRequestHandler.HandleRequest", "int",
                new Parameter[] {requestParameter, responseParameter});
        execute();

        // The function's int return is the first status code. A StatusCode element in the response
        // overrides it.
        int statusCode = getCall().getReturnIntValue();

        HttpXmlResponse response = new HttpXmlResponse();
        response.setStatusCode(statusCode);
        handleResult((Element) responseParameter.getXMLValue(), response);
        return response;
    }

    private Element getRequestElement(HttpXmlRequest request) {

        Element requestXml = createElement("HttpRequest");
        requestXml.setAttribute("version", request.getVersion());

        XmlUtil.createChildElementWithText(requestXml, Tags.METHOD.toString(),
                request.getMethod());
        XmlUtil.createChildElementWithText(requestXml, Tags.URI.toString(),
                request.getUri());
        XmlUtil.createChildElementWithText(requestXml, Tags.HTTPVERSION.toString(),
                request.getHttpVersion());
        XmlUtil.createChildElementWithText(requestXml, Tags.SERVICE.toString(),
                request.getService());
        
        // Headers is always sent, even when empty. Each header becomes an element named after the
        // header, with the value as its text.
        Element headerElement = createElement(Tags.HEADERS.toString());
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            XmlUtil.createChildElementWithText(headerElement, 
                entry.getKey(), entry.getValue());
        }
        requestXml.appendChild(headerElement);

        if (request.getBody() != null) {
            Element body = XmlUtil.createChildElement(requestXml,
                    Tags.BODY.toString());
            XmlUtil.appendChild(body, request.getBody());
        }

        return requestXml;
    }

    /**
     * Parses the response element, which looks like:
     * <HttpResponse version="...">
     *     <StatusCode>...</StatusCode>
     *     <HttpVersion>...</HttpVersion>
     *     <Headers>
     *         <HEADER_NAME>value</HEADER_NAME>
     *         ...
     *     </Headers>
     *     <Body>
     *         ...
     *     </Body>
     * </HttpResponse>
     *
     * @param httpResponseElement The XML HTTP response
     * @param response The HTTP response object
     */
    private void handleResult(Element httpResponseElement,
            HttpXmlResponse response) {
        // When no response element is returned, the response carries only the status code from the
        // return value.
        if (httpResponseElement != null) {
            response.setVersion(httpResponseElement.getAttribute("version"));
            Element element =
                XmlUtil.getFirstChildElement(httpResponseElement);
            while (element != null) {
                String tag = element.getTagName();
                switch (Tags.toEnum(tag)) {
                case STATUSCODE:
                    response.setStatusCode(
                            Integer.parseInt(element.getTextContent()));
                    break;
                case HTTPVERSION:
                    response.setHttpVersion(element.getTextContent());
                    break;
                case HEADERS:
                    response.setHeaders(handleHeaders(element));
                    break;
                case BODY:
                    // Only the first element inside Body is kept. Text and any further elements
                    // are dropped.
                    response.setBody(XmlUtil.getFirstChildElement(element));
                    break;
                default:
                    break;
                }
                element = XmlUtil.getNextSiblingElement(element);
            }
        }
    }

    private HashMap<String, String> handleHeaders(Element headersElement) {
        HashMap<String, String> headers = new HashMap<String, String>();
        Element headerElement = XmlUtil.getFirstChildElement(headersElement);
        while (headerElement != null) {
            // A repeated header name keeps only its last value.
            headers.put(headerElement.getNodeName(), headerElement.getTextContent());
            headerElement = XmlUtil.getNextSiblingElement(headerElement);
        }
        return headers;
    }
}
