// Stand-in for the installer framework's helpers (com.branerix.install.utils): labels from the
// com.branerix.install.labels bundle, messages, copying and rolling back folders, the list of
// installed files and the install folders recorded in the registry.
package com.branerix.install.utils;

import at.jta.Key;
import at.jta.Regor;

import com.branerix.install.InstallerSupport;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

public class InstallerUtils
{
    public static final String GENFONTFACE = "Dialog";

    /** HTML font sizes. */
    public static final int NORMAL = 3;
    public static final int LARGE = 5;

    /** Registry key whose value InstallDirs lists the install folders of this machine, comma separated. */
    public static final String INSTALLER_KEY = "SOFTWARE\\Branerix\\Installer";

    /** Returns the label for key, or the key itself where the bundle has none. */
    public static String getLabel(InstallerSupport support, String key)
    {
        try
        {
            return ResourceBundle.getBundle("com.branerix.install.labels").getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }

    public static String getLabel1(InstallerSupport support, String key, String p)
    {
        return getLabeln(support, key, p);
    }

    public static String getLabeln(InstallerSupport support, String key, String... p)
    {
        return MessageFormat.format(getLabel(support, key), (Object[]) p);
    }

    /** A message box; without a display the message goes to standard output. */
    public static void ShowMessage(InstallerSupport support, String title, String msg)
    {
        if (GraphicsEnvironment.isHeadless())
            System.out.println(title + ": " + msg);
        else
            JOptionPane.showMessageDialog(null, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /** Deletes the installed files, then puts back the backup of the unit folder dir, if any. */
    public static void rollback(String dir, String backup, Vector<String> files)
    {
        LogFile.Log("Rollback " + dir, 0);
        for (String f : files)
            new File(f).delete();
        try
        {
            if (!backup.equals("") && new File(backup).isDirectory())
                copyAllFilesAndFolders(null, backup, dir, true);
        }
        catch (Exception e)
        {
            LogFile.Log("Rollback of " + dir + " failed: " + e.getMessage(), 20);
        }
    }

    /** Copies the folder src with all it holds into dst; existing files are kept unless overwrite. */
    public static void copyAllFilesAndFolders(InstallerSupport support, String src, String dst, boolean overwrite)
            throws Exception
    {
        File from = new File(src);
        if (!from.exists())
            throw new FileNotFoundException(src);
        if (from.isFile())
        {
            GeneralUtils.copyFile(src, dst, overwrite);
            return;
        }
        new File(dst).mkdirs();
        for (String name : from.list())
            copyAllFilesAndFolders(support, src + File.separator + name, dst + File.separator + name, overwrite);
    }

    /** Adds each line of an InstalledFiles list to out. */
    public static void readInstalledFiles(String file, Vector<String> out) throws Exception
    {
        for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8))
            if (line.trim().length() > 0)
                out.add(line.trim());
    }

    /** Returns the install folders recorded in the registry, comma separated, or "". */
    public static String getInstalldirsFromReg(InstallerSupport support)
    {
        try
        {
            Regor regor = new Regor();
            Key key = regor.openKey(Regor.HKEY_LOCAL_MACHINE, INSTALLER_KEY);
            if (key == null)
                return "";
            String dirs = Regor.parseValue(regor.readValue(key, "InstallDirs"));
            regor.closeKey(key);
            return dirs == null ? "" : dirs;
        }
        catch (Exception e)
        {
            LogFile.Log(e.getMessage(), 20, e.getStackTrace());
            return "";
        }
    }
}
