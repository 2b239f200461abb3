/*
 * Extracts each entry of a zip file into a target folder. Directory entries become folders and
 * file entries are written from the stream, and the method stops with an IOException at the first
 * entry that would land outside the folder.
 */
package com.branerix.gwtui.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks a zip archive (such as a WAR).
 */
public class UnpackUtil
{
    /**
     * Writes each entry of a_zip to the same relative path in a_dir.
     */
    public static void unpack(File a_zip, File a_dir) throws IOException
    {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(a_zip)))
        {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
            {
                File file = new File(a_dir, entry.getName());
                // Canonical paths resolve .. and links, so an entry named ../x falls outside a_dir
                // and is rejected before it is written. Entries already unpacked stay on disk.
                if (!file.getCanonicalFile().toPath().startsWith(a_dir.getCanonicalFile().toPath()))
                {
                    throw new IOException("Zip entry is outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    FileUtils.forceMkdir(file);
                }
                else
                {
                    // copyToFile leaves the zip stream open, which the loop needs to read the next
                    // entry. Missing parent folders are created.
                    FileUtils.copyToFile(in, file);
                }
            }
        }
    }
}
