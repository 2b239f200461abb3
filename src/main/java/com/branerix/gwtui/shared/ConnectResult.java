package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * What the server answers when a client window connects to its application: the user's
 * information (language, company, features) where the application has it.
 */
@SuppressWarnings("serial")
public class ConnectResult implements Serializable {

	private UserInfo m_userInfo;

	/** Without user information. */
	public ConnectResult() {
	}

	public ConnectResult(UserInfo a_userInfo) {
		m_userInfo = a_userInfo;
	}

	public UserInfo getUserInfo() {
		return m_userInfo;
	}
}
