package com.branerix.gwtui.server.log;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.io.File;

/**
 * The log configuration file (log4j XML) of the web UI, with the values that can be changed: the
 * threshold and file of the "file" appender, and the level of the root logger.
 */
public class Log4jXmlDoc {

    private static final String FILE_APPENDER = "/*/appender[@name='file']";
    private static final String PATH_THRESHOLD = FILE_APPENDER + "/param[@name='Threshold']/@value";
    private static final String PATH_FILE = FILE_APPENDER + "/param[@name='File']/@value";
    private static final String PATH_ROOT_LEVEL = "/*/root/priority/@value";

    private final File m_file;
    private final XmlDoc m_doc;
    private LogLevel m_fileThreshold = LogLevel.WARN;
    private LogLevel m_rootPriorityLevel = LogLevel.WARN;
    private String m_logFile;

    public Log4jXmlDoc(File a_file) throws ConfigurationException {
        m_file = a_file;
        m_doc = XmlDoc.parseFrom(a_file);
    }

    /** Reads the values from the document. */
    public void extractInformation() throws ConfigurationException {
        m_fileThreshold = LogLevel.fromString(m_doc.getAttribute(PATH_THRESHOLD));
        m_rootPriorityLevel = LogLevel.fromString(m_doc.getAttribute(PATH_ROOT_LEVEL));
        m_logFile = m_doc.getAttribute(PATH_FILE);
    }

    /** Writes the values into the document and saves it. */
    public void saveInformation() throws ConfigurationException {
        m_doc.setAttribute(PATH_THRESHOLD, m_fileThreshold.name());
        m_doc.setAttribute(PATH_ROOT_LEVEL, m_rootPriorityLevel.name());
        if (m_logFile != null) {
            m_doc.setAttribute(PATH_FILE, m_logFile);
        }
        m_doc.save();
    }

    public LogLevel getFileThreshold() {
        return m_fileThreshold;
    }

    public void setFileThreshold(LogLevel a_level) {
        m_fileThreshold = a_level;
    }

    public LogLevel getRootPriorityLevel() {
        return m_rootPriorityLevel;
    }

    public void setRootPriorityLevel(LogLevel a_level) {
        m_rootPriorityLevel = a_level;
    }

    public void setLogDirectory(Log4jPath a_path) {
        m_logFile = a_path.getLogFile();
    }

    public File getPropertiesFile() {
        return m_file;
    }
}
