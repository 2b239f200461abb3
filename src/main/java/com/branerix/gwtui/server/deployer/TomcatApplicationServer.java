/*
 * Uploads, unpacks and controls a workbench web application on Tomcat. prepareArchive stops any
 * earlier copy of the target and deletes its directory under workbenches/web in the config
 * directory. It then writes the request body there as <target>.war, unpacks it in place, and
 * writes a context.xml mapping /<target> to that directory with a ConfigPath parameter naming
 * workbenches/<target>; a log4j config is then written there. executeCommand turns LIST, DEPLOY,
 * START and STOP into TomcatAdmin calls. For the last three it requests any returned URL with
 * digest authentication and appends the HTTP status to the message.
 */
package com.branerix.gwtui.server.deployer;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.XmlDoc;
import com.branerix.gwtui.server.util.UnpackUtil;
import com.branerix.gwtui.server.webserver.TomcatAdmin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

public class TomcatApplicationServer implements ApplicationServer
{
    /**
     * Element, attribute and value names for the generated context.xml, followed by the directory
     * and file names of the layout under the config directory.
     */
    private static final String PARAMETER_CONFIG_PATH = "ConfigPath";
    private static final String XML_VALUE_OVERRIDE = "false";
    private static final String XML_VALUE_NAME = "ConfigPath";
    private static final String XML_TAG_VALUE = "value";
    private static final String XML_TAG_OVERRIDE = "override";
    private static final String XML_TAG_NAME = "name";
    private static final String XML_TAG_PARAMETER = "Parameter";
    private static final String XML_TAG_DOCBASE = "docBase";
    private static final String XML_TAG_PATH = "path";
    private static final String XML_TAG_CONTEXT = "Context";
    private static final String DIR_WEB = "web";
    private static final String DIR_WORKBENCH = "workbenches";
    private static final String DIR_CONTEXT = "META_INF";
    private static final String FILE_CONTEXT = "context.xml";

    /**
     * Config root read once in init; every upload and config path is built under it.
     */
    private File m_configPath;
    private ConfigManager m_configManager;
    /**
     * The WAR inside the target's directory; cleanup deletes only this file, so the unpacked
     * application and its context.xml stay in place.
     */
    private File m_warFile;
    /**
     * workbenches/<target>, set by makeContextXML and used for the ConfigPath parameter and the
     * log4j config.
     */
    private File m_configDir;
    /**
     * Assigned on each upload; nothing else in the class reads it.
     */
    private File m_webDir;
    private static final Logger LOG = ESAPI.getLogger(TomcatApplicationServer.class);

    public TomcatApplicationServer()
    {
        // Empty constructor
    }

    @Override
    public void init(ServletConfig a_config)
    {
        m_configManager = ContextListener.getConfigManager(a_config.getServletContext());
        m_configPath = m_configManager.getConfigDir();
    }

    @Override
    public ResponseMessage prepareArchive(String a_target, HttpServletRequest a_request) throws DeployerException
    {
        ServletInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        String targetDir = a_target;
        // For target "app" the layout is <config>/workbenches/web/app/app.war, unpacked into that
        // same app directory, with context.xml in its META_INF subdirectory.
        File workbenchDir = new File(m_configPath, DIR_WORKBENCH);
        m_webDir = new File(workbenchDir, DIR_WEB);
        // Only the target name is checked for escaping web; the names derived below add fixed
        // components under the resolved directory.
        File warDir = resolveInside(m_webDir, targetDir);
        File contextDir = new File(warDir, DIR_CONTEXT);
        File contextFile = new File(contextDir, FILE_CONTEXT);
        m_warFile = new File(warDir, targetDir + ".war");

        try
        {
            if (warDir.exists())
            {
                // A redeploy first stops the running application; STOP never reads the response
                // object, so null is passed, and its result is ignored, so a failed stop does not
                // block the upload.
                executeCommand(targetDir, Command.STOP, a_request, null);
                // Removes the old directory and everything in it, so mkdirs below starts from
                // nothing.
                deleteFiles(warDir.listFiles(), warDir);
            }
            // mkdirs returns false if warDir still exists, which is why it is deleted first.
            if (!warDir.mkdirs() || !m_warFile.createNewFile())
            {
                throw new DeployerException("Failed to create Web Application Archive.");
            }
            outputStream = new BufferedOutputStream(new FileOutputStream(m_warFile));

            inputStream = a_request.getInputStream();

            IOUtils.copy(inputStream, outputStream);
        }
        catch (IOException e)
        {
            LOG.error(Logger.EVENT_FAILURE, e.getMessage(), e);
            throw new DeployerException(e.getMessage(), e);
        }
        finally
        {
            // Both streams are closed even after a failed copy; closeQuietly tolerates a stream
            // that was never opened.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
        try
        {
            // Unpacks into warDir itself, so the WAR and its contents share the directory that
            // becomes docBase.
            UnpackUtil.unpack(m_warFile, warDir);
            // Must run before the log4j step because it sets m_configDir.
            makeContextXML(contextFile, targetDir);
            // ${catalina.base} is kept literally; for "app" the string is
            // ${catalina.base}/logs/app.txt.
            String configPath = "${catalina.base}/logs/" + a_target + ".txt";
            Log4jManager.createLog4JConfig(configPath, m_configDir);
        }
        catch (IOException e)
        {
            LOG.error(Logger.EVENT_FAILURE, e.getMessage(), e);
            throw new DeployerException(e.getMessage(), e);
        }
        return new ResponseMessage("Transferring Web Application Archive Completed.", HttpServletResponse.SC_OK);
    }

    @Override
    public ResponseMessage executeCommand(String a_target, Command a_command, HttpServletRequest a_request,
            HttpServletResponse a_response) throws DeployerException
    {
        // Stays at status 500 unless the TomcatAdmin call updates it; a command outside the switch
        // returns it unchanged.
        ResponseMessage rMessage = new ResponseMessage("Failed to execute command: " + a_command.toString(),
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        String targetUrl = null;
        HttpURLConnection connection = null;

        TomcatAdmin admin = TomcatAdmin.getInstance(m_configManager);

        switch (a_command)
        {
            case LIST:

                // LIST writes through a_response and sends no separate manager request.
                admin.list(a_request, a_response, rMessage);

                // Cleanup not necessary, just return
                return rMessage;

            case DEPLOY:
                targetUrl = admin.deploy(a_request, a_target, rMessage);
                break;
            case START:
                targetUrl = admin.start(a_request, a_target, rMessage);
                break;
            case STOP:
                targetUrl = admin.stop(a_request, a_target, rMessage);
                break;
            default:
                break;
        }
        // A null URL means there is nothing to send, as for any command handled by default; the
        // message is returned as it stands.
        if (targetUrl == null)
        {
            return rMessage;
        }
        try
        {
            // If this call throws, connection is still null, so the finally block does nothing;
            // otherwise it reads the status and disconnects.
            connection = admin.digestAuthenticate(targetUrl);
        }
        finally
        {
            if (connection != null)
            {
                int response = 0;
                try
                {
                    // getResponseCode performs the request if it has not yet been sent; an I/O
                    // error here disconnects and becomes a DeployerException.
                    response = connection.getResponseCode();
                }
                catch (IOException e)
                {
                    connection.disconnect();
                    throw new DeployerException("Failed to interpret Server reply.");
                }
                connection.disconnect();
                // Appends the status, for example "<message> - Response code: 200".
                rMessage.setResponseMessage(rMessage.getResponseMessage() + " - Response code: " + response);
            }
        }
        return rMessage;
    }

    /**
     * Creates a_contextFile containing a Context element with path "/<target>" and docBase set to
     * warDir, plus a Parameter named ConfigPath with override false and the config directory as
     * its value. It relies on the fixed depth contextFile, contextDir, warDir, web, workbenches,
     * which places the config directory beside web inside workbenches.
     */
    private void makeContextXML(File a_contextFile, String a_targetDir) throws DeployerException
    {
        File contextDir = a_contextFile.getParentFile();
        File warDir = contextDir.getParentFile();
        File webDir = warDir.getParentFile();
        File workbenchDir = webDir.getParentFile();

        // resolveInside refuses a target that would leave workbenches.
        m_configDir = resolveInside(workbenchDir, a_targetDir);
        try
        {
            // Both branches need a fresh file: createNewFile returns false when the unpacked WAR
            // already contains a context.xml there, and that raises DeployerException.
            if (!contextDir.exists())
            {
                if (!contextDir.mkdirs() || !a_contextFile.createNewFile())
                {
                    throw new DeployerException("Error creating context file.");
                }
            }
            else if (!a_contextFile.createNewFile())
            {
                throw new DeployerException("Error creating context file.");
            }
        }
        catch (IOException e)
        {
            throw new DeployerException(e.getMessage(), e.getCause());
        }

        try
        {
            XmlDoc doc = XmlDoc.createNew(a_contextFile);
            Element contextElement = doc.createRootElement(XML_TAG_CONTEXT);
            // For "app" the path is /app; docBase is the absolute directory the WAR was unpacked
            // into.
            contextElement.setAttribute(XML_TAG_PATH, "/" + a_targetDir);
            contextElement.setAttribute(XML_TAG_DOCBASE, warDir.getAbsolutePath());
            Element parameterElement = doc.appendElement(contextElement, XML_TAG_PARAMETER);
            parameterElement.setAttribute(XML_TAG_NAME, PARAMETER_CONFIG_PATH);
            parameterElement.setAttribute(XML_TAG_OVERRIDE, XML_VALUE_OVERRIDE);
            parameterElement.setAttribute(XML_TAG_VALUE, m_configDir.getAbsolutePath());
            doc.save();
        }
        catch (ConfigurationException e)
        {
            throw new DeployerException("Error creating context file.");
        }
    }

    /**
     * Same containment check as the JBoss deployer: with base /cfg/workbenches/web and name
     * "../x", the canonical /cfg/workbenches/x lacks the prefix /cfg/workbenches/web/ and is
     * refused.
     */
    private static File resolveInside(File a_base, String a_name) throws DeployerException
    {
        File file = new File(a_base, a_name);
        try
        {
            String basePath = a_base.getCanonicalPath();
            if (!basePath.endsWith(File.separator))
            {
                basePath += File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath))
            {
                throw new DeployerException("Invalid target: " + a_name);
            }
        }
        catch (IOException e)
        {
            throw new DeployerException("Invalid target: " + a_name, e);
        }
        return file;
    }

    /**
     * Deletes depth-first: each file, then each subdirectory after its contents. a_parent is
     * deleted last and is passed as null on recursion, so only the top-level call removes it. The
     * first failed delete stops with IOException and leaves the rest in place.
     */
    private void deleteFiles(File[] a_children, File a_parent) throws IOException
    {
        for (int n = 0; n < a_children.length; n++)
        {
            if (a_children[n].isFile())
            {
                if (!a_children[n].delete())
                {
                    throw new IOException("Failed to delete file: " + a_children[n].getAbsolutePath());
                }
            }
            else if (a_children[n].isDirectory())
            {
                deleteFiles(a_children[n].listFiles(), null);
                if (!a_children[n].delete())
                {
                    throw new IOException("Failed to delete directory: " + a_children[n].getAbsolutePath());
                }
            }
        }
        if (a_parent != null)
        {
            if (!a_parent.delete())
            {
                throw new IOException("Failed to delete directory: " + a_parent.getAbsolutePath());
            }
        }
    }

    @Override
    public String getType()
    {
        // Reports the ConfigManager's server info rather than a fixed name; the servlet logs it
        // after init.
        return m_configManager.getServerInfo();
    }

    @Override
    public boolean cleanup()
    {
        boolean success = true;
        if (m_warFile != null)
        {
            success = m_warFile.delete();

            // Cleared even when the delete failed, so later calls return true.
            m_warFile = null;
        }
        return success;
    }
}
