// Stand-in for the installer framework's general helpers (com.branerix.install.utils): file names,
// copying and removing files, internet shortcuts, HTML label text and the port check.
package com.branerix.install.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

public class GeneralUtils
{
    /** Turns every / and \ into the separator of this system. */
    public static String fixFileName(String f)
    {
        return f.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /** Copies src to dst, creating the folders of dst; an existing dst is kept unless overwrite. */
    public static void copyFile(String src, String dst, boolean overwrite) throws Exception
    {
        File to = new File(dst);
        if (to.exists() && !overwrite)
            return;
        if (to.getParentFile() != null)
            to.getParentFile().mkdirs();
        Files.copy(new File(src).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static String endLine()
    {
        return System.lineSeparator();
    }

    public static String getHTMLText(String text, String color, String font, int size, boolean bold, boolean italic,
            boolean underline)
    {
        String s = text;
        if (underline)
            s = "<u>" + s + "</u>";
        if (italic)
            s = "<i>" + s + "</i>";
        if (bold)
            s = "<b>" + s + "</b>";
        return "<font color=\"" + color + "\" face=\"" + font + "\" size=\"" + size + "\">" + s + "</font>";
    }

    /**
     * Writes an internet shortcut to url: file + ".url" on Windows, file + ".lnk" elsewhere, in the
     * [InternetShortcut] format.
     */
    public static void CreateInternetShortcut(String file, String url, String icon)
    {
        File f = new File(file + (isWindows() ? ".url" : ".lnk"));
        f.getParentFile().mkdirs();
        try (Writer w = new FileWriter(f))
        {
            w.write("[InternetShortcut]" + endLine() + "URL=" + url + endLine() + "IconFile=" + icon + endLine()
                    + "IconIndex=0" + endLine());
        }
        catch (IOException e)
        {
            LogFile.Log("Cannot create shortcut " + f + ": " + e.getMessage(), 20);
        }
    }

    public static void addToVectorIfNotExists(Vector<String> v, String s)
    {
        if (!v.contains(s))
            v.add(s);
    }

    /**
     * Removes the folder dir with all it holds; with keepDir the folder itself stays, empty.
     */
    public static void removeAllFilesAndFolders(String dir, boolean keepDir)
    {
        File d = new File(dir);
        File[] files = d.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].isDirectory())
                removeAllFilesAndFolders(files[i].getPath(), false);
            else if (!files[i].delete())
                LogFile.Log(files[i] + " not deleted", 30);
        }
        if (!keepDir)
            d.delete();
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /** Returns true if the port is free on this machine, false if something listens on it. */
    public static boolean checkPort(int port) throws IOException
    {
        try (ServerSocket s = new ServerSocket())
        {
            s.bind(new InetSocketAddress(port));
            return true;
        }
        catch (BindException e)
        {
            return false;
        }
    }
}
