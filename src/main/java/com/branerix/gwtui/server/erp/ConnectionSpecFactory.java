package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.LogicalId;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.config.WebuiProperties;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the connection spec with which a user opens an environment: named directly, through a
 * logical id, or taken from his settings or the configured default. A secure (single sign-on)
 * login opens only secure environments, without a password, and a backend login only the others.
 * The bshell and command of the user's profile of the environment replace the environment's.
 */
public class ConnectionSpecFactory {

    private final ConfigManager m_configManager;
    private final User m_user;
    private UserProfile m_userProfile;

    public ConnectionSpecFactory(ConfigManager a_configManager, User a_user) {
        m_configManager = a_configManager;
        m_user = a_user;
    }

    public ConnectionSpecImpl createConnectionSpecForLogicalId(boolean a_secure, String a_logicalId, String a_profile) throws LoginException {
        LogicalId logicalId = m_configManager.getProperties().getLogicalIdAccessor().getByName(a_logicalId);
        if (logicalId == null) {
            throw new LoginException("mess.env.exist");
        }
        return createConnectionSpecForEnvironment(a_secure, logicalId.getEnvironment(), a_profile);
    }

    /**
     * @param a_profile the profile to use; blank for the user's default profile of the environment
     */
    public ConnectionSpecImpl createConnectionSpecForEnvironment(boolean a_secure, String a_environment, String a_profile) throws LoginException {
        Environment environment = m_configManager.getProperties().getNamedEnvironment(a_environment);
        if (environment == null) {
            throw new LoginException("mess.env.exist");
        }
        if (Activation.valueOf(environment.getActivation()).isSecure() != a_secure) {
            throw new LoginException("mess.invalid.env");
        }
        String profileName = StringUtils.isNotBlank(a_profile) ? a_profile
                : m_configManager.getUserSettings(m_user).getDefaultProfile(a_environment);
        m_userProfile = StringUtils.isNotBlank(profileName) ? m_configManager.getUserProfile(m_user, a_environment, profileName) : null;

        ConnectionSpecImpl spec = new ConnectionSpecImpl();
        spec.setBackend(environment.getHost());
        spec.setActivationType(environment.getActivation());
        spec.setPort(environment.getPort());
        spec.setBSE(environment.getBse());
        spec.setUser(environment.isUseUpn() ? m_user.getUpn() : m_user.getName());
        if (!a_secure) {
            spec.setPassword(m_user.getPassword());
        }
        if (!m_user.getTenant().isEmpty()) {
            spec.setTenant(m_user.getTenant());
        }
        String bshell = m_userProfile != null ? m_userProfile.getBshell() : null;
        spec.setBshellName(StringUtils.isNotBlank(bshell) ? bshell : environment.getBshell());
        String command = m_userProfile != null ? m_userProfile.getCommand() : null;
        spec.setCommand(StringUtils.isNotBlank(command) ? command : environment.getCommand());
        return spec;
    }

    /**
     * The user's default environment (of the secure or non-secure kind), else the configured default.
     */
    public ConnectionSpecImpl createConnectionSpecFromUserSettings(boolean a_secure) throws LoginException {
        String environment = m_configManager.getUserSettings(m_user).getDefaultEnvironment(a_secure);
        if (StringUtils.isBlank(environment)) {
            return createConnectionSpecFromDefaultEnvironment(a_secure);
        }
        return createConnectionSpecForEnvironment(a_secure, environment, "");
    }

    /**
     * The configured default environment if it is of the login's kind, else the first environment
     * of that kind.
     */
    public ConnectionSpecImpl createConnectionSpecFromDefaultEnvironment(boolean a_secure) throws LoginException {
        WebuiProperties properties = m_configManager.getProperties();
        Environment environment = properties.getNamedEnvironment(properties.getLoginSettings().getDefaultEnvironment());
        if (environment == null || Activation.valueOf(environment.getActivation()).isSecure() != a_secure) {
            environment = null;
            for (Environment candidate : properties.getOrderedEnvironments()) {
                if (environment == null && Activation.valueOf(candidate.getActivation()).isSecure() == a_secure) {
                    environment = candidate;
                }
            }
        }
        if (environment == null) {
            throw new LoginException("mess.env.exist");
        }
        return createConnectionSpecForEnvironment(a_secure, environment.getName(), "");
    }

    /**
     * @return the profile of the last spec built, or null if it used none
     */
    public UserProfile getUserProfile() {
        return m_userProfile;
    }
}
