// Stand-in for the IFS web services of the identity server, which can't be had here: the configuration service
// (ConfigurationService.svc), with which the web UI registers as an application, and the attribute and provisioning
// services (AttributeService.svc, ProvisioningService.svc), which look users up and tell their version. A small HTTP
// server on 127.0.0.1 that answers the SOAP calls of com.branerix.gwtui.server.ifs from the request and the
// applications and users it holds.
package com.branerix.ifs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IfsServices {

    private static final String NAMESPACE = "urn:branerix:ifs";

    private final HttpServer m_server;
    private final String m_user;
    private final String m_password;
    private final Map<String, String> m_applications = new ConcurrentHashMap<String, String>();
    private final Map<String, String[]> m_users = new ConcurrentHashMap<String, String[]>();
    private String m_idpUrl;

    /**
     * @param a_user the user (and a_password its password) that the attribute and provisioning services accept; an
     *            empty user lets every caller in
     */
    public IfsServices(int a_port, String a_user, String a_password) throws IOException {
        m_user = a_user;
        m_password = a_password;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), a_port), 0);
        m_server.createContext("/IFSServices/", this::handle);
        m_server.start();
        m_idpUrl = getUrl() + "adfs/services/trust/";
    }

    /** @return the base URL of the services, ending in "/IFSServices/" */
    public String getUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/IFSServices/";
    }

    /** Sets the base URL of the identity provider's token service, which the metadata names. */
    public void setIdpUrl(String a_url) {
        m_idpUrl = a_url;
    }

    public void addUser(String a_tenant, String a_id, String a_displayName, String a_email) {
        m_users.put(a_tenant + "/" + a_id, new String[] {a_displayName, a_email});
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange a_exchange) throws IOException {
        String service = a_exchange.getRequestURI().getPath().substring("/IFSServices/".length());
        int status = 200;
        String answer;
        try {
            Element operation = elementFrom(DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(a_exchange.getRequestBody()).getDocumentElement().getElementsByTagNameNS("*", "Body").item(0).getFirstChild());
            Map<String, List<String>> parameters = new HashMap<String, List<String>>();
            for (Element e = elementFrom(operation.getFirstChild()); e != null; e = elementFrom(e.getNextSibling())) {
                parameters.computeIfAbsent(e.getLocalName(), k -> new ArrayList<String>()).add(e.getTextContent());
            }
            String name = operation.getLocalName();
            if (service.equals("ConfigurationService.svc")) {
                answer = configuration(name, parameters);
            } else if (!service.equals("AttributeService.svc") && !service.equals("ProvisioningService.svc")) {
                throw new IllegalArgumentException("No service " + service);
            } else if (!m_user.isEmpty() && !("Basic " + Base64.getEncoder().encodeToString((m_user + ":" + m_password)
                    .getBytes(StandardCharsets.UTF_8))).equals(a_exchange.getRequestHeaders().getFirst("Authorization"))) {
                a_exchange.sendResponseHeaders(401, -1);
                return;
            } else {
                answer = attributes(name, parameters);
            }
            answer = "<" + name + "Response xmlns=\"" + NAMESPACE + "\">" + answer + "</" + name + "Response>";
        } catch (Exception e) {
            status = 500;
            answer = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + xml(e.getMessage()) + "</faultstring></s:Fault>";
        }
        byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + answer
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        a_exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        a_exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = a_exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String configuration(String a_operation, Map<String, List<String>> a_parameters) {
        switch (a_operation) {
            case "IsApplicationPresent":
                return element("present", String.valueOf(m_applications.containsKey(value(a_parameters, "name"))));
            case "AddApplication":
                String name = value(a_parameters, "name");
                String url = value(a_parameters, "url");
                if (m_applications.putIfAbsent(name, url) != null) {
                    throw new IllegalStateException("Application " + name + " is present already");
                }
                String host = URI.create(url).getHost();
                String metadata = "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + m_idpUrl
                        + "\"><IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                        + "<ArtifactResolutionService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:SOAP\" Location=\""
                        + m_idpUrl + "artifactresolution\" index=\"0\"/><SingleSignOnService Binding="
                        + "\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + m_idpUrl + "ls/\"/>"
                        + "</IDPSSODescriptor></EntityDescriptor>";
                return element("relyingPartyId", url) + element("idpMetadata", metadata)
                        + element("cookieName", "LastActivity") + element("cookieDomain", host.substring(host.indexOf('.') + 1));
            case "GetProvisioningServiceEndpoint":
                return element("endpoint", getUrl() + "ProvisioningService.svc");
            default:
                throw new IllegalArgumentException("No operation " + a_operation);
        }
    }

    private String attributes(String a_operation, Map<String, List<String>> a_parameters) {
        String tenant = a_parameters.containsKey("tenant") ? value(a_parameters, "tenant") : "";
        switch (a_operation) {
            case "GetUsers":
                StringBuilder users = new StringBuilder();
                for (String id : a_parameters.getOrDefault("id", new ArrayList<String>())) {
                    String[] user = m_users.get(tenant + "/" + id);
                    if (user != null) {
                        users.append("<user>").append(element("id", id)).append(element("displayName", user[0]))
                                .append(element("email", user[1])).append("</user>");
                    }
                }
                return users.toString();
            case "GetVersion":
                return element("version", "1.0");
            default:
                throw new IllegalArgumentException("No operation " + a_operation);
        }
    }

    private static String value(Map<String, List<String>> a_parameters, String a_name) {
        if (!a_parameters.containsKey(a_name)) {
            throw new IllegalArgumentException("Missing " + a_name);
        }
        return a_parameters.get(a_name).get(0);
    }

    private static String element(String a_name, String a_text) {
        return "<" + a_name + ">" + xml(a_text) + "</" + a_name + ">";
    }

    private static String xml(String a_text) {
        return StringEscapeUtils.escapeXml(a_text);
    }

    /** @return a_node or the first element after it */
    private static Element elementFrom(Node a_node) {
        Node node = a_node;
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /**
     * Starts the services: {@code IfsServices [port [user password [token service URL]]] [tenant/id=name,e-mail...]}
     * (port 9680 by default); an argument with "=" is a user that the attribute service knows (no tenant: id=...).
     */
    public static void main(String[] a_args) throws IOException {
        List<String> args = new ArrayList<String>();
        List<String> users = new ArrayList<String>();
        for (String arg : a_args) {
            (arg.contains("=") ? users : args).add(arg);
        }
        IfsServices services = new IfsServices(args.size() > 0 ? Integer.parseInt(args.get(0)) : 9680,
                args.size() > 2 ? args.get(1) : "", args.size() > 2 ? args.get(2) : "");
        if (args.size() > 3) {
            services.setIdpUrl(args.get(3));
        }
        for (String user : users) {
            String id = user.substring(0, user.indexOf('='));
            String name = user.substring(user.indexOf('=') + 1);
            services.addUser(id.contains("/") ? id.substring(0, id.indexOf('/')) : "", id.substring(id.indexOf('/') + 1),
                    name.substring(0, name.lastIndexOf(',')), name.substring(name.lastIndexOf(',') + 1));
        }
        System.out.println("IFS services at " + services.getUrl() + "ConfigurationService.svc, AttributeService.svc"
                + " and ProvisioningService.svc");
    }
}
