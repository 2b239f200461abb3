package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * The deployment section of webuiProperties.xml: the password of the workbench deployer, and how
 * the application server's manager is reached (host address, port, login name and password). The
 * passwords are stored encrypted.
 */
public class GenericDeploymentSettings {

    private static final String KEY_DEPLOYER_PASSWORD = "deployment/deployerpassword";
    private static final String KEY_HOST_ADDRESS = "deployment/hostaddress";
    private static final String KEY_PORT = "deployment/port";
    private static final String KEY_LOGIN_NAME = "deployment/loginname";
    private static final String KEY_MANAGER_PASSWORD = "deployment/managerpassword";

    private final HierarchicalConfiguration m_config;

    public GenericDeploymentSettings(HierarchicalConfiguration a_config) {
        m_config = a_config;
    }

    public String getDeployerPassword() {
        return WebuiProperties.decrypt(m_config.getString(KEY_DEPLOYER_PASSWORD));
    }

    /** For example "http://myhost". */
    public String getHostAddress() {
        return m_config.getString(KEY_HOST_ADDRESS, "");
    }

    public String getPort() {
        return m_config.getString(KEY_PORT, "");
    }

    public void setPort(String a_port) {
        m_config.setProperty(KEY_PORT, a_port);
    }

    public String getLoginName() {
        return m_config.getString(KEY_LOGIN_NAME, "");
    }

    public String getManagerPassword() {
        return WebuiProperties.decrypt(m_config.getString(KEY_MANAGER_PASSWORD));
    }
}
