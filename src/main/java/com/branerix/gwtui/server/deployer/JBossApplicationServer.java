/*
 * Receives an uploaded WAR for a JBoss server and deploys it. prepareArchive streams the request
 * body into a temporaryWarFiles directory under the jboss.home.dir property. createConfProperties
 * then unpacks it, adds a configuration.properties naming the workbench's config directory,
 * re-zips it under the same name, and a log4j config is written into that config directory.
 * executeCommand with DEPLOY hands the rebuilt WAR to JBossAdmin and then runs cleanup, which
 * removes the temporary directory. m_warFile and m_configDir carry state between these calls, so
 * prepareArchive must run before DEPLOY on the same instance.
 */
package com.branerix.gwtui.server.deployer;

import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.util.UnpackUtil;
import com.branerix.gwtui.server.util.ZipUtil;
import com.branerix.gwtui.server.webserver.JBossAdmin;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class JBossApplicationServer implements ApplicationServer
{
    private ConfigManager m_configManager;
    /**
     * Path of the uploaded WAR between prepareArchive and DEPLOY; null after cleanup, which makes
     * further cleanup calls do nothing and return true.
     */
    private File m_warFile;
    /**
     * Set by createConfProperties to workbenches/<target> under the config directory, and read
     * afterwards when the log4j config is written.
     */
    private File m_configDir;
    private static final Logger LOG = ESAPI.getLogger(JBossApplicationServer.class);

    public JBossApplicationServer()
    {
        // Empty constructor
    }
    
    @Override
    public void init(ServletConfig a_config) 
    {
        // Takes the ConfigManager registered for this web application; it supplies the config
        // directory and is handed to JBossAdmin.
        m_configManager = ContextListener.getConfigManager(a_config.getServletContext());
    }

    @Override
    public ResponseMessage prepareArchive(String a_target, HttpServletRequest a_request) throws DeployerException
    {
        // Get path to war directory
        String homeDir = System.getProperty("jboss.home.dir");
        File warFileDir = new File(homeDir, "temporaryWarFiles");
        // resolveInside throws DeployerException for a target that would leave warFileDir, such as
        // "../app", before anything is created on disk.
        File warFile = resolveInside(warFileDir, a_target + ".war");
        // mkdir returns false when the directory already exists or cannot be created; either way
        // the upload is refused with status 500 before m_warFile is set.
        if (!warFileDir.mkdir())
        {
            return new ResponseMessage("Failed while copying the WAR File", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        // Recorded before the copy so that cleanup, which the servlet runs after a
        // DeployerException, can remove the directory holding a partial file.
        m_warFile = warFile;

        ServletInputStream inputStream = null;
        OutputStream outputStream = null;
        try
        {
            // Get the war file from request
            inputStream = a_request.getInputStream();

            // Write the received war file in the folder
            outputStream = new BufferedOutputStream(new FileOutputStream(m_warFile));

            // Copy war file provided in request to new location
            IOUtils.copy(inputStream, outputStream);
        }
        catch (IOException ex)
        {
            LOG.error(Logger.EVENT_FAILURE,"!! Deployment MSG: Failed to create archive for " + a_target + " and deployment is aborted");
            throw new DeployerException("Failed while copying the WAR File");
        }
        finally
        {
            // Both streams are closed even after a failed copy; closeQuietly ignores nulls, so a
            // failure before either stream was opened is covered too.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }

        // Confirms the copy produced a file before it is rewritten with the configuration.
        if (m_warFile.exists())
        {
            // A configuration failure is logged and the archive is reported as not ready with
            // status 500.
            if (!createConfProperties(a_target))
            {
                LOG.error(Logger.EVENT_FAILURE, "Failed to create Configuration.properties for the warFile");
                // Removes the temporary directory with the half-built archive so the next upload
                // can create it again.
                cleanup();
                return new ResponseMessage("Failed to create configuration properties for the WAR File", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            else
            {
                try
                {
                    // The ${jboss.server.log.dir} placeholder is kept literally in the string; for
                    // target "app" this gives ${jboss.server.log.dir}/app.txt.
                    String configPath = "${jboss.server.log.dir}/" + a_target + ".txt";
                    // Depends on m_configDir, set by createConfProperties just before; a failure
                    // here is only logged and the archive is still reported ready.
                    Log4jManager.createLog4JConfig(configPath, m_configDir);
                }
                catch (IOException e)
                {
                    LOG.error(Logger.EVENT_FAILURE, "Failed to create the log4j.xml config file");
                }
            }
         	LOG.info(Logger.EVENT_UNSPECIFIED,"Created archive for " + a_target + " and is ready for deployment");
            return new ResponseMessage("Created archive, and is ready for deployment", HttpServletResponse.SC_OK);
        }
        else
        {
            LOG.error(Logger.EVENT_FAILURE, "Failed to create archive for " + a_target + " and deployment is aborted");
            return new ResponseMessage("Failed while copying the WAR File", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public ResponseMessage executeCommand(String a_target, Command a_command, HttpServletRequest a_request,
            HttpServletResponse a_response)
    {
        // Only DEPLOY passes this message on to be filled in; any other command returns it
        // unchanged with status 500.
        ResponseMessage rMessage = new ResponseMessage("Executing command, nothing executed", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        switch (a_command)
        {
            case DEPLOY:
                deployApplication(a_target, rMessage);
                // Runs whatever deploy reported; the servlet's own cleanup call afterwards then
                // finds m_warFile null and returns true.
                cleanup();
                break;
            default:
                break;
        }
        return rMessage;
    }

    @Override
    public String getType()
    {
        return "jboss";
    }

    @Override
    public boolean cleanup()
    {
        boolean success = true;
        if (m_warFile != null)
        {
            try
            {
                // Deletes the whole temporaryWarFiles directory, which holds the WAR and any
                // unpacked copy, so the next prepareArchive can recreate it.
                FileUtils.deleteDirectory(m_warFile.getParentFile());
            }
            catch (IOException e)
            {
                // If the directory cannot be removed, falls back to deleting only the WAR and
                // reports that result.
                success = m_warFile.delete();
            }
            // Cleared even when deletion failed, so a repeated call returns true without touching
            // the disk.
            m_warFile = null;
        }
        return success;
    }

    private void deployApplication(String a_target, ResponseMessage a_rMessage)
    {
    	JBossAdmin admin = JBossAdmin.getInstance(m_configManager);
    	admin.deploy(a_rMessage, m_warFile, a_target);
    }

    private boolean createConfProperties(String a_target) throws DeployerException
    {
        // The unpacked copy sits beside the WAR: for target "app", temporaryWarFiles/app next to
        // temporaryWarFiles/app.war.
        File unpackedWar = resolveInside(m_warFile.getParentFile(), a_target);
        // Returning false rather than throwing lets prepareArchive answer 500 and clean up itself.
        if (!unpackedWar.mkdir())
        {
            return false;
        }
        File workbenchConfigDir = new File(m_configManager.getConfigDir(), "workbenches");
        // Creates workbenches under the config directory on first use; mkdir creates only that one
        // level, so the config directory itself must already exist.
        if (!workbenchConfigDir.exists() && !workbenchConfigDir.mkdir())
        {
            return false;
        }
        Writer out = null;
        try
        {
            UnpackUtil.unpack(m_warFile, unpackedWar);
            File confProperties = new File(unpackedWar,"configuration.properties");

            // createNewFile returns false when the unpacked WAR already contains
            // configuration.properties, which stops the rebuild instead of overwriting that file.
            if (!confProperties.createNewFile())
            {
                return false;
            }
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(confProperties), "UTF8"));

            // Write configuration
            m_configDir = resolveInside(workbenchConfigDir, a_target);
            // Backslashes become forward slashes, so C:\cfg\workbenches\app is written as
            // C:/cfg/workbenches/app; in a properties file a backslash would be read as an escape.
            out.write("ConfigPath=" + m_configDir.getAbsolutePath().replace('\\','/'));
            // Closed here so the content is on disk before the directory is zipped; the close in
            // finally then has nothing left to do.
            out.close();
            
            // The original upload must be gone before the rebuilt archive is written to the same
            // path.
            if (!m_warFile.delete())
                return false;

            // Resolves to the same path as the upload, so the rebuilt archive takes its place.
            m_warFile = resolveInside(unpackedWar.getParentFile(), a_target + ".war");
            ZipUtil.zipFile(m_warFile.getAbsolutePath(), unpackedWar.getAbsolutePath());
            // Afterwards only the rebuilt WAR remains in temporaryWarFiles.
            FileUtils.deleteDirectory(unpackedWar);
            LOG.info(Logger.EVENT_SUCCESS, "Successfully created configuration properties file");
            return true;
        }
        catch (IOException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Failed to create Configuration properties file", e);
            // Unlike the boolean failures above, I/O errors propagate, and the servlet's
            // handleError then runs cleanup.
            throw new DeployerException("Failed to create configuration properties file", e);
        }
        finally 
        {
            if (out != null)
                IOUtils.closeQuietly(out);
        }
    }

    /**
     * Returns a_base/a_name, or throws DeployerException unless its canonical path lies under
     * a_base's canonical path plus a separator. The added separator stops a base of /srv/web from
     * accepting /srv/webx. With name "../x", /srv/web/../x canonicalises to /srv/x and is refused.
     * A name that resolves to a_base itself, such as ".", is refused as well, because its path
     * lacks the trailing separator.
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
}
