package com.branerix.gwtui.server.provisioning;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.erp.BackendConnection;
import com.branerix.gwtui.server.erp.HttpXmlDispatchCall;
import com.branerix.gwtui.server.erp.HttpXmlRequest;
import com.branerix.gwtui.server.erp.HttpXmlResponse;

import javax.resource.ResourceException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Helper class for dispatching HTTP/XML requests to the backend ERP system
 *
 */
public class BackendHttpService
{
	private static final Logger LOG = ESAPI.getLogger(BackendHttpService.class);

	private final ConnectionSpecImpl m_connectionSpec;

	/**
	 * Create the connection details used for all cloud-provisioning
	 * requests.
	 *
	 * @param environment - environment containing all required fields
	 */
	public BackendHttpService(Environment environment)
	{
		if (environment != null)
		{
	        m_connectionSpec = createConnectionSpec(environment);
	        LOG.info(Logger.EVENT_SUCCESS, "Using environment " + environment.getName());
		}
		else
		{
	        m_connectionSpec = null;
	        LOG.error(Logger.EVENT_FAILURE, "Environment not defined");
		}
	}

	/**
     * Dispatch a HTTP request to the backend ERP
     * @param request request data (URI, headers, body)
     * @return a result which is never null
	 */
	public HttpXmlResponse dispatch(HttpXmlRequest request)
	{
		BackendConnection connection = null;
	    HttpXmlResponse response;

		if (LOG.isDebugEnabled())
        {
		    LOG.debug(Logger.EVENT_UNSPECIFIED, "Sending " + request.toString());
        }

		try
		{
			connection = getConnection();
            if (connection != null) {
    	        HttpXmlDispatchCall dispatchCall = new HttpXmlDispatchCall(connection.createBaanDllCall());
    	        response = dispatchCall.doCall(request);
            } else {
                response = HttpXmlResponse.createInternalServerError("Error connecting to LN backend");
            }
		}
		// Combine all exceptions to one message only
		catch (BaanDLLCallException | ResourceException e)
		{
			response = HttpXmlResponse.createInternalServerError(e.getMessage());
		}
		finally
		{
			// Best effort, so when there is an exception thrown, it cannot really be handled at the moment
			if (connection != null)
			{
				connection.close();
			}
		}

		if (LOG.isDebugEnabled())
        {
		    LOG.debug(Logger.EVENT_UNSPECIFIED, "Result: " + response.toString());
        }

		return response;
	}

	private static ConnectionSpecImpl createConnectionSpec(Environment environment)
	{
        ConnectionSpecImpl connectionSpec = new ConnectionSpecImpl();

        connectionSpec.setBackend(environment.getHost());
        connectionSpec.setActivationType(Activation.baanlogin.name());
        connectionSpec.setPort(environment.getPort());
        connectionSpec.setBSE(environment.getBse());
        connectionSpec.setUser(environment.getUserName());
        connectionSpec.setPassword(environment.getPassword());
        connectionSpec.setBshellName(environment.getBshell());
        connectionSpec.setCommand(environment.getCommand());

        return connectionSpec;
	}

    private BackendConnection getConnection() throws ResourceException
    {
        BackendConnection connection = null;

        if (m_connectionSpec != null) {
            connection = new BackendConnection(0);
            connection.connect(m_connectionSpec);
        }

        return connection;
    }
}
