package com.branerix.gwtui.server.ifs;

/**
 * Creates the clients of the IFS attribute service (at the endpoint of the settings) and of the
 * provisioning service (at the editable endpoint, which the IFS configuration service tells).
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
        return new AttrSvcClient(a_config.getEndpoint(), a_config, m_multiTenant);
    }

    public AttrSvcClient getProvisioningClient(HasAttrServiceConfig a_config) {
        return new AttrSvcClient(a_config.getEditableEndpoint(), a_config, m_multiTenant);
    }
}
