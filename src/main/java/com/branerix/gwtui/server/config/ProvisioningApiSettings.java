/*
 * Exposes the provisioning node of a HierarchicalConfiguration that the caller supplies, as
 * getters and setters that read and write it directly. Text values fall back to an empty string
 * and the revision to 0.
 */
package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class ProvisioningApiSettings
{
    private static final String PROVISIONING_PORT = "provisioning/port";
    private static final String PROVISIONING_KEY = "provisioning/key";
    private static final String PROVISIONING_SECRET = "provisioning/secret";
    private static final String PROVISIONING_ENVIRONMENT = "provisioning/environment";
    private static final String PROVISIONING_REVISION = "provisioning/revision";

    private final HierarchicalConfiguration m_config;


    public ProvisioningApiSettings(final HierarchicalConfiguration config)
    {
        m_config = config;
    }


    /**
     * The port is kept as text, so no numeric check happens here.
     */
    public String getPort()
    {
        return m_config.getString(PROVISIONING_PORT, "");
    }

    public void setPort(final String port)
    {
        m_config.setProperty(PROVISIONING_PORT, port);
    }

    public String getConsumerKey()
    {
        return m_config.getString(PROVISIONING_KEY, "");
    }

    public void setConsumerKey(final String key)
    {
        m_config.setProperty(PROVISIONING_KEY, key);
    }

    public String getConsumerSecret()
    {
        return m_config.getString(PROVISIONING_SECRET, "");
    }

    public void setConsumerSecret(final String secret)
    {
        m_config.setProperty(PROVISIONING_SECRET, secret);
    }

    public String getEnvironment()
    {
        return m_config.getString(PROVISIONING_ENVIRONMENT, "");
    }

    public void setEnvironment(final String environment)
    {
        m_config.setProperty(PROVISIONING_ENVIRONMENT, environment);
    }

    /**
     * Reads the current revision and stores one more. Starting from an absent key, the first call
     * stores 1 and the next stores 2.
     */
    public void updateRevision()
    {
        final long newRevision = getRevision() + 1;
        m_config.setProperty(PROVISIONING_REVISION, newRevision);
    }

    public long getRevision()
    {
        return m_config.getLong(PROVISIONING_REVISION, 0);
    }

}
