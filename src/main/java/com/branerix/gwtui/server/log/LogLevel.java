package com.branerix.gwtui.server.log;

import org.apache.log4j.Level;

/**
 * A log level as written in the log configuration file.
 */
public enum LogLevel {
    OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL;

    public Level toLevel() {
        return Level.toLevel(name());
    }

    /** @return the level of that name (any case), or WARN for an unknown one. */
    public static LogLevel fromString(String a_level) {
        for (LogLevel level : values()) {
            if (level.name().equalsIgnoreCase(a_level)) {
                return level;
            }
        }
        return WARN;
    }
}
