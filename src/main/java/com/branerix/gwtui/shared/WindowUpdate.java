package com.branerix.gwtui.shared;

/**
 * Tells a client window to open a new window, or to fetch the sessions waiting for another one.
 */
@SuppressWarnings("serial")
public class WindowUpdate extends Update {

	public static enum WindowAction {
		NEW_WINDOW,
		REFRESH_SESSIONS
	}

	private String m_windowId;
	private WindowAction m_action;

	/** For serialization. */
	protected WindowUpdate() {
	}

	public WindowUpdate(String a_windowId, WindowAction a_action) {
		m_windowId = a_windowId;
		m_action = a_action;
	}

	public String getWindowId() {
		return m_windowId;
	}

	public WindowAction getAction() {
		return m_action;
	}
}
