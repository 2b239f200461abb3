/*
 * Installs LNUI on Tomcat through the Tomcat adapter action's hooks. preInstall looks up an
 * existing Webtop unit and, when LNUIUtils reports a backup directory, backs it up, writes a
 * Tomcat backup XML and removes it. The unit and backup directory kept in fields are then passed
 * to LNUIUtils.postInstall after the superclass postInstall. Error handling rolls back the unit
 * directory, and uninstall removes shortcuts.
 */
package com.branerix.install.lnui;

import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.tomcat.TomcatAdapterAction;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.util.Hashtable;

public class InstallLNUIWithTomcatAction extends TomcatAdapterAction
{
    protected String getXMLConfigFileContent() throws Exception
    {
        return LNUIUtils.getXMLConfigFileContent(m_support, m_iu, m_InstalledFiles);
    }

    @Override
    protected void postInstall() throws Exception
    {
        super.postInstall();

        String warDir = getWebDir();
        // Takes the last path segment of getWebDir(), so "/x/web/app.war" gives "app.war", and
        // passes it to LNUIUtils.postInstall as the war folder name.
        String warFolderName = warDir.substring(warDir.lastIndexOf(File.separator) + 1, warDir.length());
        LNUIUtils.postInstall(m_support, m_iu, m_WebtopIU, m_InstalledFiles, m_BackupWebtopDir, m_HTTP_PortNo,
                m_ShortcutDir, m_iconFile, m_BackupDir, m_DestinationDirectory, warFolderName);
    }

    protected String getXMLConfigFileName()
    {
        return "webui";
    }

    protected String getSelectedDependency()
    {
        return "Tomcat";
    }

    @Deprecated
    protected void preRollback() throws Exception
    {
    }

    @Deprecated
    protected void postRollback() throws Exception
    {
    }

    protected void postUninstall() throws Exception
    {
        LNUIUtils.removeShortcuts(m_support, m_iu, m_HTTP_PortNo, m_ShortcutDir);
    }

    protected Hashtable<String, String> getIgnoreTable() throws Exception
    {
        return LNUIUtils.getIgnoreTable(m_iu);
    }

    private String m_BackupWebtopDir = "";

    private InstallableUnit m_WebtopIU = null;

    protected void preInstall() throws Exception
    {
        String webtopName = "Webtop";
        // m_WebtopIU keeps whatever the lookup returned even when no backup follows, and
        // postInstall passes it on.
        m_WebtopIU = FindExistingIUs.getExistingIU(m_support, webtopName);
        String backupWebtopDir = LNUIUtils.checkBackupAndRemoveWebtop(m_support, m_WebtopIU, m_DestinationDirectory,
                webtopName);
        // An empty string from checkBackupAndRemoveWebtop means nothing to back up; otherwise the
        // backup and its XML are written before removeWebtop, so Webtop is saved before it is
        // deleted.
        if (!backupWebtopDir.equals(""))
        {
            m_BackupWebtopDir = backupWebtopDir;
            LNUIUtils.createWebtopBackup(m_support, m_WebtopIU, m_DestinationDirectory, webtopName, backupWebtopDir);
            createBackupXMLForTomcat(m_WebtopIU, backupWebtopDir);
            LNUIUtils.removeWebtop(m_support, m_WebtopIU, m_DestinationDirectory, webtopName);
        }
    }

     protected String getRedirection()
    {
        String redirection = "webui";
        LogFile.Log("Redirection: " + redirection, 0);
        return redirection;
    }

    protected void preUninstall() throws Exception
    {
    }

    protected String onError() throws Exception
    {
        // With rollback enabled, the unit directory is restored from m_BackupDir before the error
        // label is returned.
        if (m_rollback)
        {
            InstallerUtils.rollback(m_DestinationDirectory + File.separator + m_iu.getKey(),
                    m_BackupDir, m_InstalledFiles);
        }
        return InstallerUtils.getLabel1(m_support, "E_ADAPTER_INSTALL_ERROR", m_iu.getKey());
    }

    protected String getLoginURL(final InstallableUnit iu)
    {
        return "http://localhost:" + m_HTTP_PortNo + "/" + "webui/servlet/login";
    }
}
