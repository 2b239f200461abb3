package com.branerix.gwtui.server.log;

import com.branerix.gwtui.server.ApplicationState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Sets up log4j from the log configuration file (webuiLogConfig.xml) of the configuration folder,
 * creating the file from the shipped default when it is missing. Besides the configured appenders,
 * every event also goes to the event log of the application whose request the thread serves.
 */
public class LogConfigurator {

    static final String LOG_CONFIG = "webuiLogConfig.xml";

    private final File m_dir;

    public LogConfigurator() {
        this(null);
    }

    /**
     * @param a_dir the folder createFiles writes to
     */
    public LogConfigurator(File a_dir) {
        m_dir = a_dir;
    }

    public void initialize(File a_configDir) {
        File config = new File(a_configDir, LOG_CONFIG);
        try {
            if (!config.exists()) {
                new LogConfigurator(a_configDir).createFiles();
            }
            DOMConfigurator.configure(config.getAbsolutePath());
        } catch (IOException e) {
            System.err.println("Failed to create the log configuration " + config + ": " + e);
        }
        org.apache.log4j.Logger root = LogManager.getRootLogger();
        if (root.getAppender(ApplicationEventAppender.NAME) == null) {
            root.addAppender(new ApplicationEventAppender());
        }
    }

    /**
     * Writes the default log configuration file into the folder given at construction.
     *
     * @return the file
     */
    public File createFiles() throws IOException {
        File config = new File(m_dir, LOG_CONFIG);
        try (InputStream in = LogConfigurator.class.getResourceAsStream(LOG_CONFIG)) {
            FileUtils.copyInputStreamToFile(in, config);
        }
        return config;
    }

    /**
     * Hands each event to the application state of the current thread, which keeps it if event
     * logging is on for that application.
     */
    private static class ApplicationEventAppender extends AppenderSkeleton {
        static final String NAME = "applicationEventLog";

        ApplicationEventAppender() {
            setName(NAME);
        }

        @Override
        protected void append(LoggingEvent a_event) {
            ApplicationState application = ApplicationState.getThreadLocalApplicationState();
            if (application != null) {
                application.appendLog(a_event);
            }
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }

        @Override
        public void close() {
        }
    }
}
