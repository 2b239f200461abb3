package com.branerix.gwtui.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Packs a directory into a zip archive (such as a WAR).
 */
public class ZipUtil
{
    /**
     * Writes the files under a_dir to the archive a_zipPath, with paths relative to a_dir.
     */
    public static void zipFile(String a_zipPath, String a_dir) throws IOException
    {
        File dir = new File(a_dir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a_zipPath)))
        {
            for (File file : FileUtils.listFiles(dir, null, true))
            {
                out.putNextEntry(new ZipEntry(dir.toURI().relativize(file.toURI()).getPath()));
                FileUtils.copyFile(file, out);
                out.closeEntry();
            }
        }
    }
}
