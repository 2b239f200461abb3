/*
 * Reads and writes the attribute service settings as keys below attrservice in the configuration
 * tree it is given, changing that tree in place. Each getter returns an empty string when its key
 * is absent. The password alone passes through WebuiProperties encryption, on the way in and on
 * the way out.
 */
package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ifs.HasAttrServiceConfig;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * The attribute (and provisioning) service section of webuiProperties.xml: its endpoints, the
 * client keystore, and the user and password (stored encrypted) the web UI calls it with.
 */
public class AttributeServiceSettings implements HasAttrServiceConfig {

    private static final String KEY_ENDPOINT = "attrservice/endpoint";
    private static final String KEY_EDITABLE_ENDPOINT = "attrservice/editableendpoint";
    private static final String KEY_CLIENT_KEYSTORE = "attrservice/clientkeystore";
    private static final String KEY_USER = "attrservice/user";
    private static final String KEY_PASSWORD = "attrservice/password";

    private final HierarchicalConfiguration m_config;

    public AttributeServiceSettings(HierarchicalConfiguration a_config) {
        m_config = a_config;
    }

    @Override
    public String getEndpoint() {
        return m_config.getString(KEY_ENDPOINT, "");
    }

    public void setEndpoint(String a_endpoint) {
        m_config.setProperty(KEY_ENDPOINT, a_endpoint);
    }

    @Override
    public String getEditableEndpoint() {
        return m_config.getString(KEY_EDITABLE_ENDPOINT, "");
    }

    public void setEditableEndpoint(String a_endpoint) {
        m_config.setProperty(KEY_EDITABLE_ENDPOINT, a_endpoint);
    }

    @Override
    public String getClientKeystore() {
        return m_config.getString(KEY_CLIENT_KEYSTORE, "");
    }

    public void setClientKeystore(String a_keystore) {
        m_config.setProperty(KEY_CLIENT_KEYSTORE, a_keystore);
    }

    @Override
    public String getPassword() {
        // The stored value is decrypted first, and a null result becomes an empty string, so
        // callers get the same empty-string rule as the other getters.
        String password = WebuiProperties.decrypt(m_config.getString(KEY_PASSWORD));
        return password != null ? password : "";
    }

    public void setPassword(String a_password) {
        // Only the encrypted form goes into the configuration; getPassword reverses it.
        m_config.setProperty(KEY_PASSWORD, WebuiProperties.encrypt(a_password));
    }

    @Override
    public String getUser() {
        return m_config.getString(KEY_USER, "");
    }

    public void setUser(String a_user) {
        m_config.setProperty(KEY_USER, a_user);
    }
}
