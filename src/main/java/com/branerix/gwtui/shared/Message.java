package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * A message shown to the user, with the code of its text and of the session that sent it.
 */
@SuppressWarnings("serial")
public class Message implements Serializable {

	public static enum Severity {
		INFO,
		WARNING,
		ERROR
	}

	private Severity m_severity = Severity.INFO;
	private String m_text;
	private String m_code;
	private String m_sessionCode;

	public Severity getSeverity() {
		return m_severity;
	}

	public void setSeverity(Severity a_severity) {
		m_severity = a_severity;
	}

	public String getText() {
		return m_text;
	}

	public void setText(String a_text) {
		m_text = a_text;
	}

	public String getCode() {
		return m_code;
	}

	public void setCode(String a_code) {
		m_code = a_code;
	}

	public String getSessionCode() {
		return m_sessionCode;
	}

	public void setSessionCode(String a_sessionCode) {
		m_sessionCode = a_sessionCode;
	}
}
