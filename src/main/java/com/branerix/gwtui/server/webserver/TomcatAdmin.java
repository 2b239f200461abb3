package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.GenericDeploymentSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.deployer.DeployerException;
import com.branerix.gwtui.server.deployer.ResponseMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.reference.DefaultEncoder;

/**
 * Main class that oversees the Tomcat Administrative operations.
 * <p>
 * Currently supports deploying, listing and getting start/stop operations on installed Web Applications
 */
public class TomcatAdmin
{

    private static final String PARAMETER_TAG_CONFIG = "config=file:";

    private static final String PARAMETER_TAG_PATH = "path=";

    private static final String PARAMETER_TAG_UPDATE = "update=";

    private static final String DIR_WEB = "web";

    private static final String DIR_WORKBENCH = "workbenches";

    private static final String DIR_CONTEXT = "META_INF";

    private static final String FILE_CONTEXT = "context.xml";

    /** Tomcat configuration manager **/
    private final ConfigManager m_config;
    /** Configuration directory used to locate the context file of a deployed application **/
    private final File m_configPath;
    /** URL Address to be used to communicate with the Tomcat manager */
    private final String m_address;

    private static final Logger LOG = ESAPI.getLogger(TomcatAdmin.class);

    /**
     * Every call builds a new instance. Construction reads the configuration and may store a
     * default port.
     */
    public static TomcatAdmin getInstance(ConfigManager a_config)
    {
        return new TomcatAdmin(a_config);
    }

    private TomcatAdmin(ConfigManager a_config)
    {
        this.m_config = a_config;
        this.m_configPath = this.m_config.getConfigDir();
        // Must run before getAddress, which reads the port that setDefault may have just filled
        // in.
        setDefault();
        this.m_address = getAddress();

    }

    /*
     * Builds the Tomcat Manager URL that deploys the Application to the target Tomcat instance.
     */
    public String deploy(HttpServletRequest a_request, String a_target, ResponseMessage a_rMessage) throws DeployerException
    {
        // The target becomes the context path, e.g. "webui" gives "/webui".
        String pathParameter = "/" + a_target;
        String configParameter = getContextFile(a_target);
        String updateParameter = "true";

        StringBuilder sb = new StringBuilder();
        try
        {
            sb.append(tomcatManagerUrl("deploy"));
            // The tag already carries "file:", so the encoded absolute path of the context file
            // follows it directly.
            sb.append('?').append(PARAMETER_TAG_CONFIG);
            sb.append(ESAPI.encoder().encodeForURL(configParameter));
            sb.append('&').append(PARAMETER_TAG_PATH);
            sb.append(ESAPI.encoder().encodeForURL(pathParameter));
            sb.append('&').append(PARAMETER_TAG_UPDATE);
            sb.append(ESAPI.encoder().encodeForURL(updateParameter));

        }
        catch (EncodingException e)
        {
            // The message and 500 code are set on a_rMessage before throwing, so the caller can
            // still report them.
            a_rMessage.setResponseMessage("Failed while Deploying the Application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new DeployerException("Error creating deployment URL.");
        }

        // Only the URL is built here. The message reports success before any request reaches the
        // manager.
        a_rMessage.setResponseMessage("Successfully deployed the application.");
        a_rMessage.setResponseCode(HttpServletResponse.SC_OK);
        return sb.toString();
    }

    /*
     * Builds the Tomcat Manager URL that starts an existing Web Application on the Tomcat Server instance.
     */
    public String start(HttpServletRequest a_request, String a_target, ResponseMessage a_rMessage) throws DeployerException
    {
        String pathParameter = "/" + a_target;
        StringBuilder sb = new StringBuilder();

        try
        {
            sb.append(tomcatManagerUrl("start"));
            sb.append('?').append(PARAMETER_TAG_PATH);
            sb.append(ESAPI.encoder().encodeForURL(pathParameter));
        }
        catch (EncodingException ex)
        {
            a_rMessage.setResponseMessage("Failed while Starting the Application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new DeployerException("Error creating deployment URL.");
        }
        a_rMessage.setResponseMessage("Successfully started the application.");
        a_rMessage.setResponseCode(HttpServletResponse.SC_OK);
        return sb.toString();
    }

    /*
     * Builds the Tomcat Manager URL that stops an existing Web Application on the Tomcat Server instance.
     */
    public String stop(HttpServletRequest a_request, String a_target, ResponseMessage a_rMessage) throws DeployerException
    {
        String pathParameter = "/" + a_target;
        StringBuilder sb = new StringBuilder();

        try
        {
            sb.append(tomcatManagerUrl("stop"));
            sb.append('?').append(PARAMETER_TAG_PATH);
            sb.append(ESAPI.encoder().encodeForURL(pathParameter));
        }
        catch (EncodingException e)
        {
            a_rMessage.setResponseMessage("Failed while stopping the Application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new DeployerException("Error creating deployment URL.");
        }
        a_rMessage.setResponseMessage("Successfully stopped the application.");
        a_rMessage.setResponseCode(HttpServletResponse.SC_OK);
        return sb.toString();
    }

    /*
     * This method handles the list of existing installed Applications on the Tomcat Server Instance.
     */
    public void list(HttpServletRequest a_request, HttpServletResponse a_response, ResponseMessage a_rMessage) throws DeployerException
    {
        HttpURLConnection listConnection = null;

        try
        {
            // Only this operation talks to the manager itself. The response body and its 302
            // status are written by writeListToResponse.
            listConnection = digestAuthenticate(tomcatManagerUrl("list"));
            writeListToResponse(getApplicationsList(listConnection), a_response);
        }

        catch (IOException e)
        {
            a_rMessage.setResponseMessage("Failed while obtaining Applications list");
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new DeployerException("Failed to parse Web Applications list");
        }

        // SC_FOUND here matches the status written on the HTTP response.
        a_rMessage.setResponseMessage("Application List obtained.");
        a_rMessage.setResponseCode(HttpServletResponse.SC_FOUND);
    }

    /**
     * Tries to ping the url
     * 
     * @throws DeployerException if the address cannot be reached
     * 
     */
    private void ping() throws DeployerException
    {
        String baseUrl = m_config.getProperties().getGenericDeploymentSettings().getHostAddress();
        String port = m_config.getProperties().getGenericDeploymentSettings().getPort();
        try
        {
            LOG.info(Logger.EVENT_UNSPECIFIED, "Trying to validate the URL: " + baseUrl + ":" + port);
            new Socket(baseUrl.substring(baseUrl.lastIndexOf('/') + 1), Integer.parseInt(port)).close();
            LOG.info(Logger.EVENT_SUCCESS, "Successfully validated the URL, address is reachable");
        }
        catch (IOException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Failed to ping the URL", e);
            throw new DeployerException("Failed to ping the URL", e);
        }
    }

    /*
     * This method will set defaults for the Tomcat Server Instance to be used for getting the list, deployment and start/stop commands.
     * <p> It only acts when no port is configured, in which case the HTTP port of the running Tomcat server is stored.
     */
    private void setDefault()
    {
        GenericDeploymentSettings genSettings = m_config.getProperties().getGenericDeploymentSettings();
        String port = genSettings.getPort();
        // Only an empty port is replaced. A configured one is never touched.
        if (port.isEmpty())
        {
            // Re-read from the locked copy so the new port is set on the properties the lock
            // guards. The finally releases the lock on every path, including the early return.
            WebuiProperties properties = m_config.getAndLockProperties();
            genSettings = properties.getGenericDeploymentSettings();

            try
            {
                port = Integer.toString(TomcatWebServer.getInstance().getHttpPort());

                // A port of -1 from the running server is not stored, leaving the setting empty.
                if (!port.isEmpty() && !port.equals("-1"))
                    genSettings.setPort(port);
            }
            catch (ConfigurationException e)
            {
                return;
            }
            finally
            {
                m_config.releasePropertiesLock(properties, true);
            }
        }
    }

    /*
     * This method will create the required URL address part used for accessing the Tomcat Manager.
     */
    private String getAddress()
    {
        String suffix = null;

        // support 3.x and 4.x servlet api
        if (m_config.getSupportedServletApi().startsWith("3.") || m_config.getSupportedServletApi().startsWith("4."))
        {
            suffix = "/manager/text/";
        }
        else // support 2.5 servlet api
        if (m_config.getSupportedServletApi().startsWith("2.5"))
        {
            suffix = "/manager/";
        }
        if (suffix == null)
        {
            return null;
        }
        GenericDeploymentSettings genSettings = m_config.getProperties().getGenericDeploymentSettings();
        return genSettings.getHostAddress() + ":" + genSettings.getPort() + suffix;
    }

    /*
     * This method will return the path to the config file used when a new Application is deployed.
     */
    private String getContextFile(String a_target)
    {
        // Resolves to <configDir>/workbenches/web/<target>/META_INF/context.xml.
        File workbenchDir = new File(m_configPath, DIR_WORKBENCH);
        File webDir = new File(workbenchDir, DIR_WEB);
        File warDir = new File(webDir, a_target);
        File contextDir = new File(warDir, DIR_CONTEXT);
        File contextFile = new File(contextDir, FILE_CONTEXT);

        return contextFile.getAbsolutePath();
    }

    /*
     * Tests the connection to the tomcat server
     */
    public List<String> testConnection() throws DeployerException
    {
        // Pinging first makes an unreachable host fail before any authentication is attempted.
        ping();
        return getApplicationsList(digestAuthenticate(tomcatManagerUrl("list")));
    }

    /*
     * This method, using the connection provided will obtain the list of Web Applications installed on the Tomcat Server Instance
     */
    private List<String> getApplicationsList(HttpURLConnection a_listConnection) throws DeployerException
    {
        BufferedReader inputStream = null;
        List<String> applications = new ArrayList<String>();
        try
        {
            inputStream = new BufferedReader(new InputStreamReader(a_listConnection.getInputStream(), "UTF-8"));

            String inputLine;
            while ((inputLine = inputStream.readLine()) != null)
            {
                // Lines starting with "/" are taken as applications. The name runs from after the
                // slash to the first colon, e.g. "/webui:running:0:webui" gives "webui".
                if (inputLine.startsWith("/"))
                {
                    int colonIndex = inputLine.indexOf(':');
                    inputLine = inputLine.substring(1, colonIndex);
                    applications.add(inputLine);
                }
            }
        }

        catch (IOException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Error obtaining application list", e);
            throw new DeployerException("Error obtaining application list", e);
        }
        finally
        {
            // The connection is disconnected here, so a connection passed in cannot be reused
            // afterwards.
            if (inputStream != null)
            {
                IOUtils.closeQuietly(inputStream);
            }
            if (a_listConnection != null)
            {
                a_listConnection.disconnect();
            }
        }

        return applications;
    }

    /*
     * This method will encapsulate the authentication to the Tomcat Manager used to control the Tomcat Server Instance.
     * <p> It uses the generated/defined password to authenticate the user and encapsulate the operation of Digest Authentication of Tomcat.
     */
    public HttpURLConnection digestAuthenticate(String a_targetURL) throws DeployerException
    {
        // Lets the credentials be offered only once. Later challenges get null, so a rejected
        // password ends the request instead of being retried.
        final MutableInt counter = new MutableInt();
        LOG.info(Logger.EVENT_UNSPECIFIED, "Authenticating URL: " + a_targetURL);

        final String key = getKey();

        // Checked before the authenticator is installed. Only null is rejected; an empty password
        // passes.
        if (key == null)
        {
            LOG.error(Logger.EVENT_FAILURE, "No password present in properties of LN UI.");
            throw new DeployerException("No password present in properties of LN UI.");
        }

        Authenticator authenticator = new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                PasswordAuthentication pa = null;
                if (counter.toInteger() == 0)
                {
                    // The login name is read when the challenge arrives, not when this method
                    // starts.
                    GenericDeploymentSettings genSettings = m_config.getProperties().getGenericDeploymentSettings();
                    pa = new PasswordAuthentication(genSettings.getLoginName(), key.toCharArray());
                    counter.increment();
                }
                return pa;
            }
        };
        // The default Authenticator is JVM-wide, so this replaces it for every HttpURLConnection
        // in the process until the next call.
        Authenticator.setDefault(authenticator);
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(a_targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("type", "submit");
            connection.setDoOutput(true);
            connection.connect();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Starting validation of the Username and password needed to access the tomcat server");
            /*
             * This method is needed to force the Authenticator to be invoked. Though the server is not expected to return any content, JDK
             * issues a request when getContent or getInputStream is called.
             */
            connection.getContent();

            // A counter still at zero means the Authenticator was never asked. The connection is
            // returned anyway and only a message is logged.
            if (counter.toInteger() == 0)
                LOG.error(Logger.EVENT_UNSPECIFIED, "Warning: saved username and password were NOT used, due to caching");
            else
                LOG.info(Logger.EVENT_SUCCESS, "Successfully validated the Username and password used to access the tomcat server");

            // The caller owns the returned connection. getApplicationsList disconnects it.
            return connection;
        }
        catch (IOException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Failed to open URL connection", e);
            if (connection != null)
            {
                connection.disconnect();
            }
            throw new DeployerException("Failed to open URL connection", e);
        }
    }

    /*
     * This method returns the password used by the Tomcat Manager needed to access the Tomcat Server Instance.
     */
    private String getKey()
    {
        GenericDeploymentSettings genSettings = m_config.getProperties().getGenericDeploymentSettings();
        return genSettings.getManagerPassword();
    }

    /*
     * This method will compose the Tomcat Manager URL.
     */
    private String tomcatManagerUrl(String a_command)
    {
        // m_address is null only for servlet API versions getAddress does not recognise.
        if (m_address == null)
        { throw new IllegalStateException("Unsupported Tomcat Version: " + m_config.getServerInfo() + ", servlet API="
                + m_config.getSupportedServletApi()); }
        return m_address + a_command;
    }

    /*
     * This method writes the application list to the response and sets the HTTP headers and status.
     */
    private void writeListToResponse(List<String> a_list, HttpServletResponse a_response) throws IOException, DeployerException
    {
        a_response.addHeader("list", "LIST");
        a_response.setStatus(HttpServletResponse.SC_FOUND);
        OutputStream os = a_response.getOutputStream();
        Writer out = new OutputStreamWriter(os, "UTF-8");

        try
        {
            for (String string : a_list)
            {
                // Each name is HTML-encoded and ends with a newline.
                out.write(DefaultEncoder.getInstance().encodeForHTML(string) + "\n");
            }
        }
        catch (IOException ex)
        {
            throw new DeployerException("Failed to parse Web Applications list.");
        }
        finally
        {
            // Closing the writer flushes the encoded names before the stream itself is closed.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(os);
        }
    }
}
