package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.util.CookieProperties;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Client of the IFS configuration web service (ConfigurationService.svc), with which this web UI
 * registers as an application (relying party) of the identity provider. What it does is reported
 * to the given writer.
 */
public class IfsWsConsumer {

    private final String m_url;
    private final PrintWriter m_report;
    private final SoapClient m_client;

    public IfsWsConsumer(String a_wsUrl, PrintWriter a_report) {
        m_url = a_wsUrl;
        m_report = a_report;
        m_client = new SoapClient(a_wsUrl, "", "");
    }

    /** @return true if an application of this name is registered already. */
    public boolean isApplicationPresent(String a_name) throws WebserviceException {
        m_report.println("Looking for application " + a_name + " at " + m_url);
        return Boolean.parseBoolean(SoapClient.text(m_client.call("IsApplicationPresent", "name", a_name), "present"));
    }

    /**
     * Registers the application of a_context (name, description, URL and certificate) and fills the
     * context with what the service answers: the relying party ID, the identity provider's metadata
     * and its user activity cookie.
     */
    public void execute(IfsContext a_context) throws WebserviceException {
        m_report.println("Registering application " + a_context.getName() + " at " + m_url);
        Element answer = m_client.call("AddApplication", "name", a_context.getName(),
                "description", a_context.getDescription(), "url", a_context.getApplicationUrl(),
                "certificate", a_context.getSpCertificate());
        a_context.setRelyingPartyID(SoapClient.text(answer, "relyingPartyId"));
        a_context.setIdpContent(SoapClient.text(answer, "idpMetadata"));
        a_context.setUserActivityCookie(new CookieProperties(SoapClient.text(answer, "cookieName"),
                SoapClient.text(answer, "cookieDomain")));
        m_report.println("Registered with relying party ID " + a_context.getRelyingPartyID());
    }

    /** @return the endpoint URL of the IFS provisioning service. */
    public String getProvisioningServiceEndpoint() throws WebserviceException {
        m_report.println("Getting the endpoint of the provisioning service from " + m_url);
        return SoapClient.text(m_client.call("GetProvisioningServiceEndpoint"), "endpoint");
    }
}
