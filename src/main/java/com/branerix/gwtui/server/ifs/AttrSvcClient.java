package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.shared.LookupUser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the IFS attribute service (user lookup) or provisioning service (version), called with
 * the user and password of the settings. In a multi-tenant deployment a lookup is done within the
 * tenant of the application's user.
 */
public class AttrSvcClient {

    private final String m_endpoint;
    private final HasAttrServiceConfig m_config;
    private final boolean m_multiTenant;

    AttrSvcClient(String a_endpoint, HasAttrServiceConfig a_config, boolean a_multiTenant) {
        m_endpoint = a_endpoint;
        m_config = a_config;
        m_multiTenant = a_multiTenant;
    }

    /**
     * Fills the name and e-mail address of each user from the attribute service; a user that the
     * service does not know is left as it is.
     */
    public void doLookup(List<LookupUser> a_users) throws Exception {
        List<String> parameters = new ArrayList<String>();
        ApplicationState application = ApplicationState.getThreadLocalApplicationState();
        if (m_multiTenant && application != null && application.getUser() != null) {
            parameters.add("tenant");
            parameters.add(application.getUser().getTenant());
        }
        for (LookupUser user : a_users) {
            parameters.add("id");
            parameters.add(user.getId());
        }
        NodeList found = getClient().call("GetUsers", parameters.toArray(new String[0])).getElementsByTagNameNS("*", "user");
        for (int i = 0; i < found.getLength(); i++) {
            Element element = (Element) found.item(i);
            for (LookupUser user : a_users) {
                if (user.getId().equals(SoapClient.text(element, "id"))) {
                    user.setDisplayName(SoapClient.text(element, "displayName"));
                    user.setEmail(SoapClient.text(element, "email"));
                }
            }
        }
    }

    /** @return the version of the service, for a_tenant in a multi-tenant deployment */
    public String getVersion(String a_tenant) throws WebserviceException {
        return SoapClient.text(getClient().call("GetVersion", "tenant", a_tenant), "version");
    }

    private SoapClient getClient() throws WebserviceException {
        if (m_endpoint.isEmpty()) {
            throw new WebserviceException("No endpoint of the IFS attribute/provisioning service is configured");
        }
        return new SoapClient(m_endpoint, m_config.getUser(), m_config.getPassword());
    }
}
