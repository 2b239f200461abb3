package com.branerix.gwtui.shared.navigation;

/**
 * A menu entry that starts a session, with an optional start argument.
 */
@SuppressWarnings("serial")
public class SessionNode extends MenuNodeX {

	private String m_argument;

	public String getArgument() {
		return m_argument;
	}

	public void setArgument(String a_argument) {
		m_argument = a_argument;
	}
}
