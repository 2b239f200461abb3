package com.branerix.gwtui.server.deployer;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;
import com.branerix.gwtui.server.log.LogConfigurator;

import java.io.File;
import java.io.IOException;

/**
 * Writes the log configuration of a deployed workbench into its configuration folder.
 */
public class Log4jManager
{
    private static final String PATH_FILE = "/*/appender[@name='file']/param[@name='File']/@value";

    /**
     * Writes the default log configuration (webuiLogConfig.xml) into a_configDir, with its file
     * appender writing to a_logFile (which may hold placeholders such as ${catalina.base}).
     */
    public static void createLog4JConfig(String a_logFile, File a_configDir) throws IOException
    {
        File config = new LogConfigurator(a_configDir).createFiles();
        try
        {
            XmlDoc doc = XmlDoc.parseFrom(config);
            doc.setAttribute(PATH_FILE, a_logFile);
            doc.save();
        }
        catch (ConfigurationException e)
        {
            throw new IOException("Failed to write " + config, e);
        }
    }
}
