package com.branerix.gwtui.server.admin.session;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.HasUser;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.erp.BackendConnection;

import javax.resource.ResourceException;

/**
 * Tests that a user can connect to the backend of an environment as the web service connects him:
 * a user of a secure environment is checked by the credential validator, then connected; any other
 * user logs in to the backend with his password.
 */
public class ConnectionTestAction extends FormAction {

	private final ConnectionSpecImpl m_spec;
	private final User m_user;
	private final HasUser m_authenticator;

	/**
	 * @param a_authenticator the validator of a secure environment, or null
	 */
	public ConnectionTestAction(ConnectionSpecImpl a_spec, User a_user, HasUser a_authenticator) {
		m_spec = a_spec;
		m_user = a_user;
		m_authenticator = a_authenticator;
	}

	@Override
	public void run() {
		m_spec.setUser(m_user.getName());
		if (m_user.getTenant() != null) {
			m_spec.setTenant(m_user.getTenant());
		}
		BackendConnection connection = new BackendConnection(0);
		try {
			if (m_authenticator != null) {
				if (!m_authenticator.isAuthenticated(m_user)) {
					Exception cause = m_authenticator.getLastException();
					fail(cause != null ? cause.getMessage() : "");
					return;
				}
				connection.connect(m_spec);
				succeed();
			} else {
				m_spec.setPassword(m_user.getPassword());
				if (connection.backendAuthenticate(m_spec)) {
					succeed();
				} else {
					fail("");
				}
			}
		} catch (LoginException e) {
			fail(e.getMessage());
		} catch (ResourceException e) {
			fail(e.getMessage());
		} finally {
			connection.close();
		}
	}

	@Override
	public String getLabel() {
		return isSuccessful() ? "mess.connection.ok" : "mess.connection.failed";
	}
}
