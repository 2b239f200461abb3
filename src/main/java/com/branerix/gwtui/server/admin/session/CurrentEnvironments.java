package com.branerix.gwtui.server.admin.session;

import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * The environments of the configuration by name, as read by the last build.
 */
public class CurrentEnvironments {

	private final Map<String, Environment> m_environments = new HashMap<String, Environment>();

	public void build(ConfigManager a_configManager) {
		m_environments.clear();
		for (Environment environment : a_configManager.getProperties().getOrderedEnvironments()) {
			m_environments.put(environment.getName(), environment);
		}
	}

	public boolean exists(String a_name) {
		return m_environments.containsKey(a_name);
	}

	/** The environment exists and is reached through single sign-on (baanlogin_ssl). */
	public boolean isBaanLoginSSLEnvironment(String a_name) {
		Environment environment = m_environments.get(a_name);
		return environment != null && Activation.baanlogin_ssl.name().equals(environment.getActivation());
	}
}
