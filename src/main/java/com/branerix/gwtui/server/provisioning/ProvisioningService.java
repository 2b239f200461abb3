package com.branerix.gwtui.server.provisioning;

import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.ProvisioningApiSettings;
import com.branerix.gwtui.server.oauth.Authenticator;
import com.branerix.gwtui.server.oauth.BaseUriUtil;
import com.branerix.gwtui.server.user.UserProfiles;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Parse an incoming HTTP/JSON request, translate it to the
 * corresponding XML request and dispatch it to the backend
 * ERP system.
 *
 */
public class ProvisioningService
{
    private static final Logger LOG = ESAPI.getLogger(ProvisioningService.class);

    private final boolean m_cloudEnabled;
    private final ProvisioningApiSettings m_configuration;
    private final Authenticator m_authenticator;
    private final BackendHttpService m_backendService;
    private final OperationCallback m_tenantManagement;

    /**
     * Create an instance using the provisioning API settings and an
     * environment to log in to the backend (LN server).
     *
     * @param cloudEnabled flag indicating whether or not the provisioning API can be
     *              used for this system
     * @param provisionApiSettings consumer key and secret used for OAuth, plus port
     * @param environment connection parameters used to access the backend ERP
     * @param userProfiles helper class initialised with the correct administration service
     *
     * @return A new service object
     *
     */
    public static ProvisioningService getInstance(boolean cloudEnabled,
                                                  ProvisioningApiSettings provisionApiSettings,
                                                  Environment environment,
                                                  UserProfiles userProfiles)
    {
        Authenticator authenticator = Authenticator.getInstance(provisionApiSettings.getConsumerKey(),
                                                                provisionApiSettings.getConsumerSecret());

        return new ProvisioningService(cloudEnabled,
                                       provisionApiSettings,
                                       authenticator,
                                       new BackendHttpService(environment),
                                       new TenantManagement(userProfiles));
    }

    /**
     * Processing of HTTP servlet request (filter)
     * @param request HTTP request to be processed
     * @param response reply, either a JSON object or empty depending on the API
     *
     * @throws IOException - only from the underlying STREAM implementation, not from this service
     */
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ApiStatus status = validate(request);
        int httpStatus;

        if (status.isOk())
        {
            // Verify the OAuth signature before relaying the message to the backend
            String baseUri = BaseUriUtil.getBaseUri(request);
            status = m_authenticator.verify(request.getMethod(), baseUri, request.getHeader("Authorization"));

            if (status.isOk())
            {
                BackendHttpOperation operation = new BackendHttpOperation(request);
                operation.doCall(m_backendService, m_tenantManagement);
                httpStatus = operation.processResponse(response);
            }
            else
            {
                httpStatus = status.getErrorCode();
            }
        }
        else
        {
            httpStatus = status.getErrorCode();
        }

        // Add a message when not OK; dedicated, simple string
        if (!status.isOk())
        {
            response.setContentType("application/json; charset=UTF-8");
            status.printJson(response.getWriter());

            LOG.error(Logger.EVENT_FAILURE, "Error handling " + request.getMethod() + " " + request.getRequestURI() + ": " + status);
        }

        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setStatus(httpStatus);

        if (LOG.isInfoEnabled())
        {
            LOG.info(Logger.EVENT_UNSPECIFIED, "Completed " + request.getMethod() + " " + request.getRequestURI() + ": HTTP status = " + httpStatus);
        }
    }

    private ProvisioningService(boolean cloudEnabled,
                                ProvisioningApiSettings provisionApiSettings,
                                Authenticator authenticator,
                                BackendHttpService backendHttpService,
                                TenantManagement tenantManagement)
    {
        LOG.info(Logger.EVENT_UNSPECIFIED, "Creating; consumer key=" + provisionApiSettings.getConsumerKey());

        m_cloudEnabled = cloudEnabled;
        m_configuration = provisionApiSettings;
        m_authenticator = authenticator;
        m_backendService = backendHttpService;
        m_tenantManagement = tenantManagement;
    }

    /*
     * Validate the request
     */
    private ApiStatus validate(HttpServletRequest request)
    {
        ApiStatus status = new ApiStatus();

        // Check port number, when configured - all checks are handled through
        // simple messages returned by the ApiStatus object
        if (!m_configuration.getPort().isEmpty()) {
            if (m_cloudEnabled) {
                if (String.valueOf(request.getServerPort()).equals(m_configuration.getPort())) {
                    String method = request.getMethod();

                    // Check supported methods
                    if (!(method.equals("GET") || method.equals("POST"))) {
                        status.badRequest("Unexpected request method '" + method + "'");
                    }
                } else {
                    status.badRequest("HTTP(S) port mismatch");
                }
            } else {
                status.error("System not enabled for cloud");
            }
        }

        return status;
    }
}
