package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * Base of the calls that a client window sends to its application: the window it comes from and
 * the session (screen) it is meant for.
 */
@SuppressWarnings("serial")
public abstract class CallInfoBase implements Serializable {

	private String m_windowId;
	private String m_sessionId;

	public String getWindowId() {
		return m_windowId;
	}

	public void setWindowId(String a_windowId) {
		m_windowId = a_windowId;
	}

	public String getSessionId() {
		return m_sessionId;
	}

	public void setSessionId(String a_sessionId) {
		m_sessionId = a_sessionId;
	}
}
