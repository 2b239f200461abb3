// Stand-in for the installer framework's Tomcat adapter (com.branerix.install.tomcat): installs a
// web unit into the Tomcat unit named by getSelectedDependency(). Its context file, made by
// getXMLConfigFileContent(), is deployed as conf/Catalina/localhost/<getXMLConfigFileName()>.xml,
// Tomcat's root page redirects to getRedirection(), and the HTTP port is read from conf/server.xml.
package com.branerix.install.tomcat;

import com.branerix.install.InstallerSupport;
import com.branerix.install.actions.AdapterAction;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class TomcatAdapterAction extends AdapterAction
{
    protected void init(InstallerSupport support) throws Exception
    {
        super.init(support);
        m_HTTP_PortNo = InstallTomcatAction.getPortNumber(
                GeneralUtils.fixFileName(getDependencyDir() + "/conf/server.xml"), "TC_HTTP_PORT");
    }

    protected String getWebDir()
    {
        return getUnitDir() + File.separator + "web";
    }

    private String getContextFile(String name) throws Exception
    {
        return GeneralUtils.fixFileName(getDependencyDir() + "/conf/Catalina/localhost/" + name + ".xml");
    }

    protected void postInstall() throws Exception
    {
        String context = getContextFile(getXMLConfigFileName());
        GeneralUtils.copyFile(getXMLConfigFileContent(), context, true);
        GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, context);
        LogFile.Log("Deployed " + context, 0);

        String redirection = getRedirection();
        if (!redirection.equals(""))
        {
            File index = new File(GeneralUtils.fixFileName(getDependencyDir() + "/webapps/ROOT/index.html"));
            index.getParentFile().mkdirs();
            Files.write(index.toPath(), ("<html><head><meta http-equiv=\"refresh\" content=\"0; url=/" + redirection
                    + "/\"></head></html>").getBytes(StandardCharsets.UTF_8));
            GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, index.getPath());
        }
    }

    /** Copies the Tomcat context file of the unit iu into backupDir/config, if it is deployed. */
    protected void createBackupXMLForTomcat(InstallableUnit iu, String backupDir) throws Exception
    {
        String context = getContextFile(iu.getName().toLowerCase());
        if (new File(context).exists())
            GeneralUtils.copyFile(context, GeneralUtils.fixFileName(backupDir + "/config/" + new File(context).getName()),
                    true);
    }

    /** The path of the unit's Tomcat context file, made from its template. */
    protected abstract String getXMLConfigFileContent() throws Exception;

    protected abstract String getXMLConfigFileName();

    protected abstract String getRedirection();
}
