package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * A logical id of webuiProperties.xml: a name under which callers reach an environment.
 */
public class LogicalId {

    private final HierarchicalConfiguration m_config;

    LogicalId(HierarchicalConfiguration a_config) {
        m_config = a_config;
    }

    public String getName() {
        return m_config.getString("name", "");
    }

    public String getEnvironment() {
        return m_config.getString("environment", "");
    }

    public void setEnvironment(String a_environment) {
        m_config.setProperty("environment", a_environment);
    }
}
