package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.deployer.ResponseMessage;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Deploys on the JBoss server that runs the web application, through its deployment scanner: the
 * WAR is copied into the server's deployments folder (jboss.server.base.dir/deployments) and then
 * marked for deployment with a &lt;name&gt;.dodeploy file.
 */
public class JBossAdmin
{
    private static final String DIR_DEPLOYMENTS = "deployments";
    private static final String MARKER_DODEPLOY = ".dodeploy";

    private final File m_deploymentsDir;

    private static final Logger LOG = ESAPI.getLogger(JBossAdmin.class);

    /**
     * The deployments folder is the server's own, so a_config is not read.
     */
    public static JBossAdmin getInstance(ConfigManager a_config)
    {
        return new JBossAdmin(new File(System.getProperty("jboss.server.base.dir"), DIR_DEPLOYMENTS));
    }

    private JBossAdmin(File a_deploymentsDir)
    {
        m_deploymentsDir = a_deploymentsDir;
    }

    /**
     * Deploys a_warFile as &lt;a_target&gt;.war and sets the result on a_rMessage.
     */
    public void deploy(ResponseMessage a_rMessage, File a_warFile, String a_target)
    {
        File war = new File(m_deploymentsDir, a_target + ".war");
        try
        {
            FileUtils.copyFile(a_warFile, war);
            // The marker is written last, so the scanner never sees a partly copied WAR.
            FileUtils.touch(new File(m_deploymentsDir, war.getName() + MARKER_DODEPLOY));
            a_rMessage.setResponseMessage("Successfully deployed the application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_OK);
            LOG.info(Logger.EVENT_SUCCESS, "Deployed " + war);
        }
        catch (IOException e)
        {
            a_rMessage.setResponseMessage("Failed while Deploying the Application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOG.error(Logger.EVENT_FAILURE, "Failed to deploy " + war, e);
        }
    }
}
