package com.branerix.gwtui.server.provisioning;

import com.branerix.gwtui.server.erp.HttpXmlRequest;
import com.branerix.gwtui.server.erp.HttpXmlResponse;
import com.branerix.gwtui.server.util.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

/**
 * Helper class assembles a backend request based on the original
 * HTTP/JSON input; after calling the provided service and setting
 * up the response, the JSON response string can be obtained
 *
 */
public class BackendHttpOperation
{
	private static final Logger LOG = ESAPI.getLogger(BackendHttpOperation.class);
	private static final String ACCEPT_HEADER = "accept";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String APPLICATION_JSON = "application/json";
	
	// HTTP protocol values
	private static final int OK = 200;
	private static final int CRITICAL_ERROR = 500;
	
	private static final String VERSION = "1.0";
	private static final String SERVICE_CLOUD_PROVISIONING = "Cloud_Provisioning";

	private HttpXmlRequest m_request;
	private HttpXmlResponse m_response;
	
    /**
     * Create a backend request from JSON input
     * @param request HTTP/JSON request
     */
    public BackendHttpOperation(HttpServletRequest request)
    {
    	try
		{
			m_request = buildRequest(request);
			if (m_request == null)
			{
				LOG.error(Logger.EVENT_FAILURE, "Error creating backend request");
				m_response = HttpXmlResponse.createBadRequest("Request not valid");
			}
		}
		catch (IOException e)
		{
			LOG.error(Logger.EVENT_FAILURE, "Cannot create:", e);
			m_response = HttpXmlResponse.createInternalServerError(e.getMessage());
		}
    }
    
    /**
     * Send a request to the backend. When successful, additional
     * actions may be required.
     * @param backendService initialised service object
     * @param callback contains actions to perform after successful call
     */
    public void doCall(BackendHttpService backendService, OperationCallback callback)
    {
    	// No operation needs to be done if the request parse failed
    	if (m_request != null)
    	{
            m_response = backendService.dispatch(m_request);
            if (callback != null && m_response.getStatusCode() == OK)
            {
                callback.afterSuccess(m_request.getUri());
            }
    	}
    }
    
    /**
     * Relay backend response to HTTP/JSON
     * @param httpResponse response to update
     * @return HTTP status code - default status is CRITICAL_ERROR
     * @throws IOException
     */
    public int processResponse(HttpServletResponse httpResponse) throws IOException
    {
    	int httpStatus = 500;
    	if (m_response != null)
    	{
        	boolean doJson = setHeaders(m_response.getHeaders(), httpResponse);

        	if (doJson && m_response.getBody() != null)
        	{
            	JsonUtil.xmlToJson(m_response.getBody(), httpResponse.getWriter());
        	}

        	httpStatus = m_response.getStatusCode();
    	}
    	
    	return httpStatus;
    }
    
    /*
     * Create request from the servlet request
     */
    private HttpXmlRequest buildRequest(HttpServletRequest request) throws IOException
    {
    	HttpXmlRequest newRequest = null;
    	
    	if (request != null)
    	{
			Map<String, String> headers = getAllHeaders(request);

			// Do not process any client content types other than json
			if (APPLICATION_JSON.equals(headers.get(ACCEPT_HEADER)))
			{
				String uri = request.getRequestURI();
				uri = uri.substring(uri.indexOf("/provision"));
	
				String httpVersion = request.getProtocol();
				httpVersion = httpVersion.substring(httpVersion.indexOf('/') + 1);
	
				// Fetch the body for 'POST' only
				String method = request.getMethod();
				newRequest = new HttpXmlRequest(VERSION,
                                                method,
                								uri,
                								httpVersion,
                								SERVICE_CLOUD_PROVISIONING,
                								headers,
                								method.equals("POST") ? getJsonBody(request) : null);
			}
    	}

		return newRequest;
    }
    
    private Map<String, String> getAllHeaders(HttpServletRequest request) {
        
    	Map<String, String> headers = new HashMap<>();
        
        Enumeration<String> header = request.getHeaderNames();
    
        if (header != null)
        {
            while (header.hasMoreElements())
            {
                String headerName = header.nextElement();
                headers.put(headerName.toLowerCase(Locale.getDefault()),
                			request.getHeader(headerName));
            }
        }
        
        return headers;
    }
    
    private Element getJsonBody(HttpServletRequest request) throws IOException
    {
    	Element body = null;
    	
    	BufferedReader reader = request.getReader();
    	reader.mark(1);
    	if (reader.read() != -1)
    	{
    		reader.reset();
    		// Convert JSON to XML but only if the reader returns something
			body = JsonUtil.jsonToXml(reader);
    	}
    	
    	return body;
    }
    
    // Copy all headers; Content-Type is set through the dedicated method
    private boolean setHeaders(Map<String, String> headers, HttpServletResponse httpResponse)
    {
    	boolean doJson = false;

    	if (headers != null)
    	{
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				String headerValue = entry.getValue();

				// Use correct content-type method and impose UTF-8
				if (entry.getKey().equalsIgnoreCase(CONTENT_TYPE))
				{
					httpResponse.setContentType(headerValue + "; charset=UTF-8");
					doJson = headerValue.equalsIgnoreCase(APPLICATION_JSON);
				}
				else
				{
					// Put directly in the response
					httpResponse.setHeader(entry.getKey(), headerValue);
				}
			}
    	}

    	return doJson;
    }
    
    HttpXmlRequest getRequest()
    {
    	return m_request;
    }
    
    void setResponse(HttpXmlResponse xmlResponse)
    {
    	m_response = xmlResponse;
    }
}
