package com.branerix.gwtui.server.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.owasp.esapi.ESAPI;

/**
 * Utilities to work with files and directories.
 */
public class FileUtil
{
    private static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
    
    private static final int MAX_ATTEMPTS = 10;
    
    /**
     * Create a new file in the system temporary directory.
     * 
     * @param extension the file extension
     * @return the newly created File
     * @throws IOException a nonexistent file could not be created after the max number of attempts
     */
    public static File createTempFile(String extension) throws IOException
    {
        // An empty prefix makes the file name just the random name with the given extension.
        return createTempFile("", extension);
    }
    
    /**
     * Create a new file in the system temporary directory.
     * 
     * @param prefix the file name prefix
     * @param extension the file extension
     * @return the newly created File
     * @throws IOException a nonexistent file could not be created after the max number of attempts
     */
    public static File createTempFile(String prefix, String extension) throws IOException
    {
        // createNewFile creates the file atomically and returns false when the name already
        // exists, so a collision draws a fresh random name. After MAX_ATTEMPTS (10) misses an
        // IOException is thrown.
        for (int i = 0; i < MAX_ATTEMPTS; i++)
        {
            File file = new File(TEMP_DIR, prefix +ESAPI.randomizer().getRandomFilename(extension));
            if (file.createNewFile())
            {
                return file;
            }
        }
        
        throw new IOException("Maximum number of attempts reached creating a temporary file"); //$NON-NLS-1$
    }

    /**
     * Create a backup copy of the specified file, placed in the same directory with a name that includes ".backup_"+yyyyMMddTHHmmss.
     * @param fileToBackup the file to backup
     * @return the absolute path to the backup file
     * @throws IOException if the copy operation fails
     */
    public static String createBackup(File fileToBackup) throws IOException
    {
        // Fails early with the missing path in the message, before a backup name is built.
        if (!fileToBackup.exists())
        {
            throw new FileNotFoundException(fileToBackup.getAbsolutePath());
        }
        
        // The stamp has second resolution: 8 digits, "T", then 6 digits. Two backups of one file
        // in the same second therefore get the same name.
        File backup = new File(fileToBackup.getAbsoluteFile() + ".backup_"+new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date())); //$NON-NLS-1$ //$NON-NLS-2$

        FileUtils.copyFile(fileToBackup, backup);
        
        return backup.getAbsolutePath();
    }
    
    private FileUtil()
    {}
}
