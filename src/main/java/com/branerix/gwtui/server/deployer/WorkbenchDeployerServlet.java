/*
 * Servlet that receives workbench uploads and management commands and passes them to an
 * ApplicationServer chosen from the container's server info at init. Every PUT or GET first goes
 * through authorize, which refuses an unsupported server or missing config directory, then runs
 * HTTP digest authentication and remembers success in the session. PUT hands the body to
 * prepareArchive; GET reads target and command, answers PING itself, and otherwise runs
 * executeCommand followed by cleanup. Results go back as a WorkbenchDeployer header plus the
 * ResponseMessage status. m_appServer is one instance serving all requests, so its per-upload
 * fields are shared between them.
 */
package com.branerix.gwtui.server.deployer;

import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.GenericDeploymentSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.login.authentication.DigestHeader;
import com.branerix.gwtui.server.login.authentication.DigestingAuthenticator;
import com.branerix.gwtui.server.util.HostUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.errors.ValidationException;

public class WorkbenchDeployerServlet extends HttpServlet
{
    /**
     * The only user name the password callback accepts, also the key for the session's
     * authenticated flag and the prefix of the realm.
     */
    private static final String KEY_DEPLOYER_USERNAME = "deployer";

    /*
     * Key used when generating the nonce of the digest challenge
     */
    private static final String NONCE_PRIVATE_KEY = "NONCE_KEY_PLACEHOLDER";
    /**
     * Opaque value placed in every challenge this servlet creates.
     */
    private static final String CHALLENGE_OPAQUE = "htmlui";
    private static final long serialVersionUID = 1L;

    /*
     * Application Server to perform the deployment
     */
    private ApplicationServer m_appServer;
    /**
     * Config root read in init; authorize answers 500 while it is null.
     */
    private File m_configPath;
    private static final Logger LOG = ESAPI.getLogger(WorkbenchDeployerServlet.class);

    public WorkbenchDeployerServlet()
    {
        super();
    }

    @Override
    public void init(ServletConfig a_config) throws ServletException
    {
        super.init(a_config);
        ConfigManager configManager = ContextListener.getConfigManager(getServletContext());
        // Get the root directory of the config
        m_configPath = configManager.getConfigDir();
        String serverInfo = getServletContext().getServerInfo();
        // getAppServer may return null; init still completes so the servlet stays deployed, and
        // authorize then answers each request with 503.
        m_appServer = getAppServer(serverInfo);
        // Unsupported servers are rejected per request in authorize()
        if (m_appServer != null)
        {
            // Passes the same ServletConfig so the server object reaches the shared ConfigManager.
            m_appServer.init(a_config);

            LOG.info(Logger.EVENT_UNSPECIFIED, "Workbench Deployer init() method called. Application Server: " + m_appServer.getType());
        }
    }

    @Override
    protected void doPut(HttpServletRequest a_request, HttpServletResponse a_response)
    {
        // Logged before authorization, so unauthenticated attempts are recorded too.
        LOG.info(Logger.EVENT_UNSPECIFIED, "HTTP PUT request: " + a_request.getRequestURI() + "?" + a_request.getQueryString());

        String targetString = null;
        // When authorize returns false it has already written the error or 401 response.
        if (!authorize(a_request, a_response))
        {
            return;
        }
        ResponseMessage response = null;

        try
        {
            targetString = getUrlParameter(a_request, "target");
            // prepareArchive reads the request body itself, so nothing may consume the input
            // stream before this call.
            response = m_appServer.prepareArchive(targetString, a_request);
        }
        catch (ValidationException e)
        {
            // ValidationException skips cleanup in handleError; here it arises before
            // prepareArchive has run.
            handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            return;
        }
        catch (DeployerException e)
        {
            handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            return;
        }
        LOG.info(Logger.EVENT_SUCCESS, "HTTP PUT request succeeded for target: " + targetString);
        // The message text travels as a header and the status is the ResponseMessage's code, so a
        // failure reported without an exception, such as the JBoss mkdir case, still reaches the
        // client as 500.
        a_response.addHeader("WorkbenchDeployer", response.getResponseMessage());
        a_response.setStatus(response.getResponseCode());
    }

    @Override
    protected void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
        LOG.info(Logger.EVENT_UNSPECIFIED, "HTTP GET request: " + a_request.getRequestURI() + "?" + a_request.getQueryString());

        String targetString, commandString;
        ResponseMessage response = null;
        if (!authorize(a_request, a_response))
        {
            return;
        }
        try
        {
            // Get the parameters from the request
            targetString = getUrlParameter(a_request, "target");
            commandString = getUrlParameter(a_request, "command");
        }
        catch (ValidationException e)
        {
            handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            return;
        }

        try
        {
            Command command = Command.getCommand(commandString);

            // if PING: answer with a ping header and status 302
            if (command == Command.PING)
            {
                // The app server is not touched on this path, so no cleanup follows.
                a_response.addHeader("ping", "WBDEPLOYERSERVLET");
                a_response.setStatus(HttpServletResponse.SC_FOUND);
                return;
            }
            response = m_appServer.executeCommand(targetString, command, a_request, a_response);
            // Runs after every executed command and removes whatever WAR the server still tracks;
            // a false result is only logged.
            if (!m_appServer.cleanup())
            {
                LOG.error(Logger.EVENT_FAILURE, "Failed to cleanup resources");
            }
        }
        catch (DeployerException e)
        {
            handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            return;
        }
        LOG.info(Logger.EVENT_SUCCESS, "HTTP GET request succeeded for target: " + targetString);
        a_response.addHeader("WorkbenchDeployer", response.getResponseMessage());
        a_response.setStatus(response.getResponseCode());
    }

    /**
     * Returns true only when a server was chosen, the config root is known and digest login
     * succeeded; every false return has already written the response: 503, 500 or 401.
     */
    private boolean authorize(HttpServletRequest a_request, HttpServletResponse a_response)
    {
        // If application server is not supported yet, return error
        if (m_appServer == null)
        {
            handleError(a_response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, new DeployerException("Application Server type not supported."));
            return false;
        }
        if (m_configPath == null)
        {
            handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new DeployerException("Configuration path not known."));
            return false;
        }

        // Perform digest Authentication
        if (!digestLogin(a_request, a_response))
        {
            LOG.info(Logger.EVENT_UNSPECIFIED, "Digest Authentication in progress; client should try again");
            // Digest authentication progress; client plugin should try again
            try
            {
                // If sendError fails with IOException, only the status is set.
                a_response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication failed.");
            }
            catch (IOException e)
            {
                a_response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return false;
        }

        return true;
    }

    /**
     * Cleans up only for DeployerException, so a ValidationException leaves prepared files alone.
     * sendError carries the exception message as the error text; if it throws IOException the
     * status code is set instead, and the exception is logged either way.
     */
    private void handleError(HttpServletResponse a_response, int a_responseCode, Exception a_exception)
    {
        try
        {
            // Always cleanup resources if DeployerException occurs
            if ((a_exception instanceof DeployerException) && m_appServer != null && !m_appServer.cleanup())
            {
                LOG.error(Logger.EVENT_FAILURE, "Failed to cleanup resources");
            }
            a_response.sendError(a_responseCode, a_exception.getMessage());
            LOG.error(Logger.EVENT_FAILURE, a_exception.getMessage(), a_exception);
        }
        catch (IOException e)
        {
            a_response.setStatus(a_responseCode);
            LOG.error(Logger.EVENT_FAILURE, a_exception.getMessage(), a_exception);
        }
    }

    /**
     * Case-insensitive substring match checked in the order tomcat, jboss, websphere, so info
     * containing several of these picks the first; null or no match yields null.
     */
    private static final ApplicationServer getAppServer(String a_serverInfo)
    {
        ApplicationServer server = null;
        if (a_serverInfo != null)
        {
            if (a_serverInfo.toLowerCase().contains("tomcat"))
            {
                server = new TomcatApplicationServer();
            }
            else if (a_serverInfo.toLowerCase().contains("jboss"))
            {
                server = new JBossApplicationServer();
            }
            else if (a_serverInfo.toLowerCase().contains("websphere"))
            {
                server = new WebSphereApplicationServer();
            }
        }
        return server;
    }

    /**
     * Log in through Digest authentication.
     * 
     * @return true if logged in, false otherwise
     */
    private boolean digestLogin(HttpServletRequest a_request, HttpServletResponse a_response)
    {
        // The authenticated flag lives in the HTTP session, so one successful digest exchange
        // covers later requests in the same session.
        SessionState sessionState = SessionState.getSessionState(a_request.getSession());
        if (sessionState.isAuthenticated(KEY_DEPLOYER_USERNAME))
        {
            // User is already logged in.
            return true;
        }

        // User is not logged in. Start login procedure
        if (DigestingAuthenticator.handleDigestAuthentication(a_request, a_response, generateChallenge(sessionState), createDeployerAuthenticationCallback(a_request)))
        {
            // Authentication succeeded!
            sessionState.setAuthenticated(KEY_DEPLOYER_USERNAME, true);
            return true;
        }

        // Authentication started but failed; client should try again
        return false;
    }

    /**
     * Generate a new digest challenge or get the existing one from the session
     * state.
     * 
     * @return challenge
     */
    private DigestHeader generateChallenge(SessionState a_sessionState)
    {
        // The challenge, with realm deployer@<local host name>, qop auth and its nonce, is created
        // once per session and reused on later attempts, so the client's reply is checked against
        // the nonce it was sent.
        if (a_sessionState.getChallenge() == null)
        {
            // Create a new challenge
            DigestHeader challenge = new DigestHeader(KEY_DEPLOYER_USERNAME + "@" + HostUtil.getLocalHostName(), DigestingAuthenticator.generateNonce(NONCE_PRIVATE_KEY), CHALLENGE_OPAQUE, "auth");
            a_sessionState.setChallenge(challenge);
        }
        return a_sessionState.getChallenge();
    }

    /**
     * Create the callback that the Digest Authentication will use to verify the
     * response from the client.
     * 
     * @return callback
     */
    private DigestingAuthenticator.AuthenticationCallback createDeployerAuthenticationCallback(HttpServletRequest a_request)
    {
        // The password is read from the generic deployment settings of the session's ConfigManager
        // when the callback is built.
        SessionState sessionState = SessionState.getSessionState(a_request.getSession());
        WebuiProperties properties = sessionState.getConfigManager().getProperties();
        final GenericDeploymentSettings genSettings = properties.getGenericDeploymentSettings();
        return new DigestingAuthenticator.AuthenticationCallback()
        {
            @Override
            public String getPasswordForUser(String a_user)
            {
                // Only the deployer user has a password; null is returned for any other name.
                if (KEY_DEPLOYER_USERNAME.equals(a_user))
                {
                    return genSettings.getDeployerPassword();
                }
                return null;
            }
        };
    }

    /*
     * Get the value of a parameter from the URL using ESAPI validation
     */
    private String getUrlParameter(HttpServletRequest a_request, String a_parameter) throws ValidationException
    {
        // ESAPI validates the parameter value and throws ValidationException when it fails, which
        // the handlers turn into a 500 error.
        String parameterValue = ESAPI.httpUtilities().getParameter(a_request, a_parameter);
        return parameterValue;
    }
}
