package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * One line of an application's event log.
 */
@SuppressWarnings("serial")
public class LogEntry implements Serializable {

	private String m_level;
	private long m_timestamp;
	private String m_loggerName;
	private String m_message;
	private String m_stacktrace;

	/** For serialization. */
	protected LogEntry() {
	}

	/**
	 * @param a_stacktrace the stack trace of the logged exception, or null
	 */
	public LogEntry(String a_level, long a_timestamp, String a_loggerName, String a_message, String a_stacktrace) {
		m_level = a_level;
		m_timestamp = a_timestamp;
		m_loggerName = a_loggerName;
		m_message = a_message;
		m_stacktrace = a_stacktrace;
	}

	public String getLevel() {
		return m_level;
	}

	public long getTimestamp() {
		return m_timestamp;
	}

	public String getLoggerName() {
		return m_loggerName;
	}

	public String getMessage() {
		return m_message;
	}

	public String getStacktrace() {
		return m_stacktrace;
	}
}
