package com.branerix.gwtui.server.log;

/**
 * The folder of the web UI's log file, as written in the log configuration (it may hold
 * placeholders such as ${catalina.base}, which log4j fills in).
 */
public class Log4jPath {

    static final String LOG_FILE = "webui.log";

    private final String m_directory;

    private Log4jPath(String a_directory) {
        m_directory = a_directory;
    }

    public static Log4jPath createDirectory(String a_directory) {
        return new Log4jPath(a_directory);
    }

    /** @return the folder's log file, with '/' separators. */
    public String getLogFile() {
        return m_directory.replace('\\', '/') + "/" + LOG_FILE;
    }
}
