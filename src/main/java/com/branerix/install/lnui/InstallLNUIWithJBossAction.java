/*
 * Finishes an LNUI web application install on JBoss by extending the JBoss adapter action's hooks.
 * After the superclass postInstall, it either rewrites ConfigPath in the war's
 * configuration.properties or restores that file from the backup, depending on whether
 * m_orgNumInstalledFiles is zero. It then places a BouncyCastle module.xml and provider jar under
 * the external JBoss modules tree and hands off to LNUIUtils.postInstall for the shared steps.
 * onError and postUninstall undo work through InstallerUtils and LNUIUtils.
 */
package com.branerix.install.lnui;

import com.branerix.install.InstallerSupport;
import com.branerix.install.jboss.JBossAdapterAction;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

public class InstallLNUIWithJBossAction extends JBossAdapterAction
{
    /**
     * Returns the installer's substituted value of LNUI_U_CONFIG_DIR, which
     * updateConfigurationProperties writes into ConfigPath.
     */
    protected String getXMLConfigFileContent() throws Exception
    {
        String result = m_support.substitute("LNUI_U_CONFIG_DIR");
        return result;
    }

    @Override
    protected void postInstall() throws Exception
    {
        super.postInstall();

        String warDir = getWebDir();
        // Takes the last path segment of the war directory, so ".../web/webui.war" gives
        // "webui.war"; both the backup path and LNUIUtils.postInstall use this name.
        String warFolderName = warDir.substring(warDir.lastIndexOf(File.separator) + 1, warDir.length());
        
        // ConfigPath is rewritten in place only when the original installed-file count is zero.
        if (m_orgNumInstalledFiles == 0)
        {
            this.updateConfigurationProperties();
        }
        else
        {
            // Otherwise configuration.properties is restored from the backup.
            String relativeTargetFile = File.separator + warFolderName + File.separator + "configuration.properties";
            InstallLNUIWithJBossAction.copyConfigPropsFromBackup(m_support, m_iu, m_BackupDir, relativeTargetFile, m_DestinationDirectory);
        }

        // Creates the BouncyCastle module directory, with any missing parents, under the external
        // JBoss installation so the two copies below have a target.
        File extJbossDirFile = new File(GeneralUtils.fixFileName(m_ExternJBossDir + "/modules/org/bouncycastle/main"));
        if (!extJbossDirFile.exists())
        {
            extJbossDirFile.mkdirs();
        }

        // module.xml comes from the unit's own config folder, while the jar comes from the
        // deployed war's WEB-INF/lib, so the war must already be in place when this runs.
        String bcfile = GeneralUtils.fixFileName(m_iuDestDir + "/config/module.xml");
        String driverFileDst = GeneralUtils.fixFileName(extJbossDirFile + "/module.xml");
        GeneralUtils.copyFile(bcfile, driverFileDst, true);
        LogFile.Log("Copied " + bcfile + " to " + driverFileDst, 0);
        String file = GeneralUtils.fixFileName(warDir + "/WEB-INF/lib/bcprov-jdk15on-147.jar");
        driverFileDst = extJbossDirFile + File.separator + "bcprov-jdk15on-147.jar";
        driverFileDst = GeneralUtils.fixFileName(driverFileDst);
        GeneralUtils.copyFile(file, driverFileDst, true);
        LogFile.Log("Copied " + file + " to " + driverFileDst, 0);
        // Shared LNUI steps run last; m_WebtopIU and m_BackupWebtopDir are never assigned in this
        // class, so they arrive as null and an empty string.
        LNUIUtils.postInstall(m_support, m_iu, m_WebtopIU, m_InstalledFiles, m_BackupWebtopDir, m_HTTP_PortNo,
                m_ShortcutDir, m_iconFile, m_BackupDir, m_DestinationDirectory, warFolderName);
    }

    /**
     * Copies the configuration.properties file from the backup location to the
     * target destination, if it exists in the backup.
     *
     * @param support InstallerSupport
     * @param instUnit InstallableUnit
     * @param backUpDir String Backup directory
     * @param relativeTargetFile  String configuration.properties file path
     * @param destinationDirectory String Destination directory
     */
    private static void copyConfigPropsFromBackup(InstallerSupport support, InstallableUnit instUnit, String backUpDir,  
                                           String relativeTargetFile, String destinationDirectory)
    {
        // Example: backup "B" and relative "/webui.war/configuration.properties" give source
        // "B/web/webui.war/configuration.properties" and target "<destination>/<unit
        // key>/web/webui.war/configuration.properties" with a slash separator.
        String srcPropFile = backUpDir + File.separator + "web" + relativeTargetFile;
        String targetPropFile = destinationDirectory + File.separator + instUnit.getKey() + File.separator + "web" + relativeTargetFile;

        // The file may not be present in the backup, so copy errors are ignored.
        try
        {
            GeneralUtils.copyFile(srcPropFile, targetPropFile, true);
        }
        catch (Exception e)
        {
        }
    }

    // Sets ConfigPath in the war directory's configuration.properties to the value of "LNUI_U_CONFIG_DIR"
    private void updateConfigurationProperties() throws Exception
    {
        // Backslashes become forward slashes, so "C:\cfg" is written as "C:/cfg"; in a properties
        // file a lone backslash would be read as an escape.
        String configDir = this.getXMLConfigFileContent().replace("\\", "/");
        // Uses the superclass's m_warDir rather than getWebDir; a missing file makes the method a
        // silent no-op.
        String propertiesFileName = m_warDir + File.separator + "configuration.properties";
        File propertiesFile = new File(propertiesFileName);
        if (!propertiesFile.exists())
        {
            return;
        }

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(propertiesFileName));

            String line = reader.readLine();
            String content = "";
            while (line != null)
            {
                // A line containing ConfigPath= keeps its text up to and including the first '='
                // and gets the new value, e.g. "ConfigPath=old" becomes "ConfigPath=C:/cfg"; other
                // lines are copied unchanged, and every line ends with GeneralUtils.endLine(),
                // replacing the original line endings.
                if (line.contains("ConfigPath="))
                {
                    int idx = line.indexOf("=") + 1;
                    content += line.substring(0, idx);
                    content += configDir;
                    content += GeneralUtils.endLine();
                    LogFile.Log("ConfigPath in " + propertiesFileName + "set to " + configDir, 0);
                }
                else
                {
                    content += line;
                    content += GeneralUtils.endLine();
                }
                line = reader.readLine();
            }
            // The reader is closed before FileWriter truncates and rewrites the same file; the
            // second close in the finally block has no effect on an already closed BufferedReader.
            reader.close();

            FileWriter fw = new FileWriter(propertiesFileName);
            fw.write(content);
            fw.close();
        }
        catch (IOException e)
        {
            // Read or write failures are logged with their stack trace and rethrown to
            // postInstall.
            LogFile.Log(e.getMessage(), 20, e.getStackTrace());
            throw e;
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException e)
            {
                LogFile.Log("Cannot close " + propertiesFileName, 30);
            }
        }
    }

    @Override
    protected void postUninstall() throws Exception
    {
        super.postUninstall();

        LNUIUtils.removeShortcuts(m_support, m_iu, m_HTTP_PortNo, m_ShortcutDir);
    }

    protected Hashtable<String, String> getIgnoreTable() throws Exception
    {
        return LNUIUtils.getIgnoreTable(m_iu);
    }

    @Deprecated
    protected void preRollback() throws Exception
    {

    }

    @Deprecated
    protected void postRollback() throws Exception
    {

    }

    private String m_BackupWebtopDir = "";

    private InstallableUnit m_WebtopIU = null;

    @Override
    protected void preInstall() throws Exception
    {
        super.preInstall();
    }

    protected void preUninstall() throws Exception
    {
    }

    protected String getWebDir()
    {
        // Example: destination "/opt/app" and unit key "LNUI" give "/opt/app/LNUI/web/webui.war".
        String webDir = m_DestinationDirectory + File.separator + m_iu.getKey() + File.separator + "web";
        String warDir = webDir + File.separator + "webui.war";
        return warDir;
    }

    protected String onError() throws Exception
    {
        // With rollback enabled, the unit's directory under the destination is restored from
        // m_BackupDir using the installed-file list before the error label is built.
        if (m_rollback)
        {
            InstallerUtils.rollback(m_DestinationDirectory + File.separator + m_iu.getKey(),
                    m_BackupDir, m_InstalledFiles);
        }
        return InstallerUtils.getLabel1(m_support, "E_ADAPTER_INSTALL_ERROR", m_iu.getKey());
    }

    protected String getSelectedDependency()
    {
        return "JBoss";
    }

    protected String getLoginURL(final InstallableUnit iu)
    {
        return "http://localhost:" + m_HTTP_PortNo + "/" + "webui/servlet/login";
    }
}
