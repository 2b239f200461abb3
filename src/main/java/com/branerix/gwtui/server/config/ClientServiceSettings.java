/*
 * Holds the client service switch and the OAuth consumer credentials as keys below clientservice
 * in the configuration tree it is given, read and written in place.
 */
package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * The client service section of webuiProperties.xml: whether it is on, and the OAuth 1 consumer
 * key and secret its callers sign with.
 */
public class ClientServiceSettings {

    private static final String KEY_ENABLED = "clientservice/enabled";
    private static final String KEY_CONSUMER_KEY = "clientservice/key";
    private static final String KEY_CONSUMER_SECRET = "clientservice/secret";

    private final HierarchicalConfiguration m_config;

    public ClientServiceSettings(HierarchicalConfiguration a_config) {
        m_config = a_config;
    }

    public void setEnabled(boolean a_enabled) {
        m_config.setProperty(KEY_ENABLED, a_enabled);
    }

    /**
     * Both credential getters return an empty string when the key is absent; the secret is stored
     * as given, without the encryption used for passwords elsewhere.
     */
    public String getConsumerKey() {
        return m_config.getString(KEY_CONSUMER_KEY, "");
    }

    public void setConsumerKey(String a_key) {
        m_config.setProperty(KEY_CONSUMER_KEY, a_key);
    }

    public String getConsumerSecret() {
        return m_config.getString(KEY_CONSUMER_SECRET, "");
    }

    public void setConsumerSecret(String a_secret) {
        m_config.setProperty(KEY_CONSUMER_SECRET, a_secret);
    }
}
