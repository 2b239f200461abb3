// Stand-in for the installer framework's adapter action (com.branerix.install.actions), the base of
// the Tomcat and JBoss adapters. install() copies the unit's files from the installer's payload
// (INSTALLER_PAYLOAD_DIR/<key>) into INSTALLER_USER_INSTALL_DIR/<key>, after backing up an earlier
// install of the unit under Backups; lists them in <key>/InstalledFiles, records the unit as
// installed and creates its login shortcut in USER_SHORTCUTS. uninstall() removes all that. The
// subclass hooks run in between; on an error onError() gives the message shown.
package com.branerix.install.actions;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AdapterAction
{
    protected InstallerSupport m_support;

    protected InstallableUnit m_iu;

    /** The files installed (and configured) for the unit, absolute. */
    protected Vector<String> m_InstalledFiles = new Vector<String>();

    protected String m_DestinationDirectory = "";

    /** Backup of the unit's earlier install, or "" where there is none. */
    protected String m_BackupDir = "";

    protected String m_HTTP_PortNo = "";

    protected String m_ShortcutDir = "";

    protected String m_iconFile = "";

    /** Set once files have been installed, so that onError rolls them back. */
    protected boolean m_rollback = false;

    protected void init(InstallerSupport support) throws Exception
    {
        m_support = support;
        m_iu = support.getCurrentIU();
        m_DestinationDirectory = support.substitute("INSTALLER_USER_INSTALL_DIR");
        m_ShortcutDir = support.substitute("USER_SHORTCUTS");
        m_iconFile = getUnitDir() + File.separator + "web" + File.separator + "favicon.ico";
        m_InstalledFiles.clear();
        File list = new File(getUnitDir(), "InstalledFiles");
        if (list.exists())
            InstallerUtils.readInstalledFiles(list.getPath(), m_InstalledFiles);
        InstallableUnit existing = FindExistingIUs.getExistingIU(support, m_iu.getKey());
        if (existing != null)
            m_BackupDir = m_DestinationDirectory + File.separator + "Backups" + File.separator + m_iu.getKey() + "_"
                    + existing.getVersion() + "_" + existing.getBuild() + "_"
                    + support.substitute("INSTALLER_PRODUCT_VERSION_NUMBER") + "_"
                    + support.substitute("INSTALLER_PRODUCT_BUILD_NUMBER");
    }

    /** The folder of the installed unit this one is deployed into, named by getSelectedDependency(). */
    protected String getDependencyDir() throws Exception
    {
        InstallableUnit dependency = FindExistingIUs.getExistingIU(m_support, getSelectedDependency());
        if (dependency == null)
            throw new Exception(getSelectedDependency() + " is not installed in " + m_DestinationDirectory);
        return dependency.getDir();
    }

    protected String getUnitDir()
    {
        return m_DestinationDirectory + File.separator + m_iu.getKey();
    }

    public boolean install(InstallerSupport support)
    {
        try
        {
            init(support);
            LogFile.Log("Install " + m_iu.getKey() + " into " + getUnitDir(), 0);
            preInstall();
            if (!m_BackupDir.equals(""))
                InstallerUtils.copyAllFilesAndFolders(support, getUnitDir(), m_BackupDir, true);
            m_rollback = true;
            File payload = new File(support.substitute("INSTALLER_PAYLOAD_DIR"), m_iu.getKey());
            if (!payload.isDirectory())
                throw new FileNotFoundException(payload.getPath());
            Hashtable<String, String> ignore = getIgnoreTable();
            copyPayload(payload, new File(getUnitDir()), "", ignore == null ? new Hashtable<String, String>() : ignore);
            postInstall();
            Files.write(new File(getUnitDir(), "InstalledFiles").toPath(), m_InstalledFiles);
            m_iu.write(new File(getUnitDir()));
            GeneralUtils.CreateInternetShortcut(getShortcut(), getLoginURL(m_iu), m_iconFile);
            return true;
        }
        catch (Exception e)
        {
            return error(e);
        }
    }

    public boolean uninstall(InstallerSupport support)
    {
        try
        {
            init(support);
            LogFile.Log("Uninstall " + m_iu.getKey() + " from " + getUnitDir(), 0);
            preUninstall();
            for (String f : m_InstalledFiles)
                new File(f).delete();
            postUninstall();
            new File(getShortcut() + (GeneralUtils.isWindows() ? ".url" : ".lnk")).delete();
            GeneralUtils.removeAllFilesAndFolders(getUnitDir(), false);
            return true;
        }
        catch (Exception e)
        {
            return error(e);
        }
    }

    private boolean error(Exception e)
    {
        LogFile.Log(e.toString(), 20, e.getStackTrace());
        try
        {
            InstallerUtils.ShowMessage(m_support, InstallerUtils.getLabel(m_support, "L_ERROR"), onError());
        }
        catch (Exception e2)
        {
            LogFile.Log(e2.toString(), 20, e2.getStackTrace());
        }
        return false;
    }

    private String getShortcut()
    {
        return m_ShortcutDir + File.separator + m_iu.getName() + " (on port " + m_HTTP_PortNo + ")";
    }

    /** Copies the payload folder into dir; a file in the ignore table that is already there stays. */
    private void copyPayload(File from, File dir, String rel, Hashtable<String, String> ignore) throws Exception
    {
        String web = getWebDir() + File.separator;
        for (File f : from.listFiles())
        {
            String path = rel + f.getName();
            File to = new File(dir, path);
            if (f.isDirectory())
                copyPayload(f, dir, path + File.separator, ignore);
            else if (!to.exists() || !ignore.containsKey(to.getPath().replace(web, "")))
            {
                GeneralUtils.copyFile(f.getPath(), to.getPath(), true);
                GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, to.getPath());
            }
        }
    }

    protected void preInstall() throws Exception
    {
    }

    protected void postInstall() throws Exception
    {
    }

    protected void preUninstall() throws Exception
    {
    }

    protected void postUninstall() throws Exception
    {
    }

    /** Paths, relative to the web folder, of files an upgrade leaves as they are; null for none. */
    protected abstract Hashtable<String, String> getIgnoreTable() throws Exception;

    protected abstract String onError() throws Exception;

    protected abstract String getSelectedDependency();

    protected abstract String getLoginURL(InstallableUnit iu);

    protected abstract String getWebDir();
}
