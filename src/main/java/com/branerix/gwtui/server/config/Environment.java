package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * One backend environment of webuiProperties.xml: where the backend runs (host, port, BSE), how the
 * session is started (bshell, command, activation), the service user (user, password, stored
 * encrypted), and the system message settings.
 */
public class Environment {

    private static final String KEY_NAME = "name";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_BSE = "bse";
    private static final String KEY_BSHELL = "bshell";
    private static final String KEY_COMMAND = "command";
    private static final String KEY_ACTIVATION = "activation";
    private static final String KEY_USER = "user";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USE_UPN = "useupn";
    private static final String KEY_SYSMESS = "sysmess";
    private static final String KEY_SYSMESS_POLL = "sysmesspoll";

    private final HierarchicalConfiguration m_config;

    Environment(HierarchicalConfiguration a_config) {
        m_config = a_config;
    }

    public String getName() {
        return m_config.getString(KEY_NAME, "");
    }

    public String getHost() {
        return m_config.getString(KEY_HOST, "");
    }

    public void setHost(String a_host) {
        m_config.setProperty(KEY_HOST, a_host);
    }

    /** 7150 when not set. */
    public int getPort() {
        return m_config.getInt(KEY_PORT, 7150);
    }

    public void setPort(int a_port) {
        m_config.setProperty(KEY_PORT, a_port);
    }

    public String getBse() {
        return m_config.getString(KEY_BSE, "");
    }

    public void setBse(String a_bse) {
        m_config.setProperty(KEY_BSE, a_bse);
    }

    public String getBshell() {
        return m_config.getString(KEY_BSHELL, "");
    }

    public void setBshell(String a_bshell) {
        m_config.setProperty(KEY_BSHELL, a_bshell);
    }

    public String getCommand() {
        return m_config.getString(KEY_COMMAND, "");
    }

    public void setCommand(String a_command) {
        m_config.setProperty(KEY_COMMAND, a_command);
    }

    /** The name of an Activation constant; "baanlogin" when not set. */
    public String getActivation() {
        return m_config.getString(KEY_ACTIVATION, "baanlogin");
    }

    public void setActivation(String a_activation) {
        m_config.setProperty(KEY_ACTIVATION, a_activation);
    }

    public String getUserName() {
        return m_config.getString(KEY_USER, "");
    }

    public void setUserName(String a_user) {
        m_config.setProperty(KEY_USER, a_user);
    }

    /** @return the plain password of the service user, or null. */
    public String getPassword() {
        return WebuiProperties.decrypt(m_config.getString(KEY_PASSWORD));
    }

    /** Whether the backend user is the user principal name rather than the login name. */
    public boolean isUseUpn() {
        return m_config.getBoolean(KEY_USE_UPN, false);
    }

    public void setSysmess(boolean a_enabled) {
        m_config.setProperty(KEY_SYSMESS, a_enabled);
    }

    /** @param a_seconds how often system messages are polled */
    public void setSysmessPoll(int a_seconds) {
        m_config.setProperty(KEY_SYSMESS_POLL, a_seconds);
    }
}
