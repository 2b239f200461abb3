package com.branerix.gwtui.server.ifs;

/**
 * Client of the attribute service. Minimal form, so that ConfigManager compiles.
 */
public class AttrSvcClient {

    private final HasAttrServiceConfig m_config;

    AttrSvcClient(HasAttrServiceConfig a_config) {
        m_config = a_config;
    }

    public HasAttrServiceConfig getConfig() {
        return m_config;
    }
}
