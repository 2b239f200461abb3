package com.branerix.gwtui.server.log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a log file.
 * 
 */
public class LogFile {
    private final String m_configuredName;
    private final String m_pathName;

    /**
     * Creates a LogFile object from the given file name that may contain
     * a system property. The system property must be at the beginning of the file name.
     * 
     * @param a_fileName - uses the following format:  ${PropertyName}Path/Filename.extension
     * @return LogFile object
     */
    public static LogFile getInstance(final String a_fileName) {
        //
        // Normalize the file names on forward slashes.
        //
        final String configuredName = a_fileName.replace('\\', '/');
        // If no key matches, the name is used as is, and a relative name resolves against the
        // working directory.
        String pathName = configuredName;

        // The first key that matches wins and only that key is expanded, so the order of PATTERNS
        // matters. For example, with user.dir set to /opt/app, ${user.dir}/logs/a.log becomes
        // /opt/app/logs/a.log.
        for (final SystemPropertyDirectory property : PATTERNS){
            if (property.hasMatch(configuredName)){
                pathName = property.replace(configuredName);
                break;
            }
        }

        // The configured name keeps its unexpanded key; only m_pathName carries the expanded
        // directory.
        return new LogFile(configuredName, pathName);
    }

    /**
     * @return  true if log file can be created or if it already exists and is writable
     */
    public boolean isValid(){
        final File theFile = new File(m_pathName);
        boolean success = false;

        try {
            // This creates an empty file as a side effect. It returns false if the file already
            // exists, and a missing parent directory throws, which makes the result false.
            success = theFile.createNewFile();
            if (!success){
                success = theFile.canWrite();
            }
        } catch (IOException | SecurityException e) {
            // Doesn't matter
        }

        return success;
    }
    

    /**
     * @return the configured name of the log file.
     */
    public String getName() {
        return m_configuredName;
    }

    private LogFile(final String a_configuredName, final String a_pathName){
        m_configuredName = a_configuredName;
        m_pathName = a_pathName;
    }

    /**
     * Represents a system property that maps to a directory.
     * The key must be <code>${PropertyName}</code>
     */
    private static class SystemPropertyDirectory {
        private final String m_key;
        private final String m_value;

        public SystemPropertyDirectory(final String a_key, final String a_value){
            this.m_key = "${" + a_key + "}";
            this.m_value = a_value;
        }

        /**
         * If <code>a_fileName</code> starts with the key, then replace the key from the <code>a_fileName</code> 
         * with this value.
         * 
         * @param a_fileName (or path name)
         * @return the expanded name if the key is found, otherwise just the name as is.
         */
        public String replace(final String a_fileName){
            String result = a_fileName;
            if (this.hasMatch(a_fileName)){
                // String.replace expands every occurrence of the key, not only the leading one.
                result = a_fileName.replace(this.m_key, this.m_value);
            }

            return result;
        }

        /**
         *
         * @param a_fileName
         * @return true if the key name was found at the beginning of the string.
         */
        public boolean hasMatch(final String a_fileName){
            return a_fileName.startsWith(this.m_key);
        }
    }


    /**
     * This must stay above the static block. Otherwise checkAndAdd would run while PATTERNS is
     * still null and throw.
     */
    private static final List<SystemPropertyDirectory> PATTERNS = new ArrayList<>();
    static {
        // The order is significant!
        checkAndAdd("java.io.tmpdir");
        checkAndAdd("user.dir");
        checkAndAdd("catalina.base");
        checkAndAdd("catalina.home");
        checkAndAdd("jboss.server.log.dir");
        checkAndAdd("user.install.root");
    }

    /**
     * Checks if {@link SystemPropertyDirectory} maps to an existing, non-blank system property and
     * if so adds the SystemPropertyDirectory to an internal List.
     */
    private static void checkAndAdd(final String a_property){
        final String value = System.getProperty(a_property);
        // An unset or blank property adds no pattern, so its ${...} key stays literal in the path.
        if (StringUtils.isNotBlank(value)){
            PATTERNS.add(new SystemPropertyDirectory(a_property, value));
        }
    }
}
