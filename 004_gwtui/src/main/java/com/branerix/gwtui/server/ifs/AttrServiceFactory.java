package com.branerix.gwtui.server.ifs;

/**
 * Creates the clients of the attribute service. Minimal form, so that ConfigManager compiles.
 */
public class AttrServiceFactory {

    private final boolean m_multiTenant;

    private AttrServiceFactory(boolean a_multiTenant) {
        m_multiTenant = a_multiTenant;
    }

    public static AttrServiceFactory getInstance(boolean a_multiTenant) {
        return new AttrServiceFactory(a_multiTenant);
    }

    public AttrSvcClient getClient(HasAttrServiceConfig a_config) {
        return new AttrSvcClient(a_config);
    }

    public boolean isMultiTenant() {
        return m_multiTenant;
    }
}
