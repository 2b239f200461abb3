// Stand-in for the token service (WS-Trust STS, .../adfs/services/trust/13/usernamemixed) of the identity server,
// which can't be had here: a small HTTP server on 127.0.0.1 that answers a token request (RequestSecurityToken with
// a user name token) with a SAML 2 assertion for the relying party of the request when it knows the user and
// password, and with a SOAP fault otherwise. The identity provider metadata (idp.xml, the artifact resolution
// service's location) points the web UI at it.
package com.branerix.ifs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TokenService {

    private static final String PATH = "/adfs/services/trust/13/usernamemixed";

    private final HttpServer m_server;
    private final Map<String, String> m_users = new ConcurrentHashMap<String, String>();

    public TokenService(int a_port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), a_port), 0);
        m_server.createContext(PATH, this::handle);
        m_server.start();
    }

    /** @return the location of the artifact resolution service that idp.xml names, from which the STS is found */
    public String getArtifactResolutionUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/adfs/services/trust/artifactresolution";
    }

    public void addUser(String a_name, String a_password) {
        m_users.put(a_name, a_password);
    }

    public void stop() {
        m_server.stop(0);
    }

    /** Runs the token service: TokenService port user=password... */
    public static void main(String[] a_args) throws IOException {
        TokenService service = new TokenService(Integer.parseInt(a_args[0]));
        for (int i = 1; i < a_args.length; i++) {
            service.addUser(a_args[i].substring(0, a_args[i].indexOf('=')), a_args[i].substring(a_args[i].indexOf('=') + 1));
        }
        System.out.println("Artifact resolution service for idp.xml: " + service.getArtifactResolutionUrl());
    }

    private void handle(HttpExchange a_exchange) throws IOException {
        int status = 500;
        String answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultNSInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document request = factory.newDocumentBuilder().parse(a_exchange.getRequestBody());
            String user = text(request, "Username");
            String password = m_users.get(user);
            // Credentials are checked only against the names and passwords given to addUser or on
            // the command line, and a missing user name or password is read as "" by text; the
            // identity server this imitates checks them against its own account store.
            if (password != null && password.equals(text(request, "Password"))) {
                status = 200;
                answer = token(user, text(request, "Address"));
            } else {
                answer = fault("ID3242: The security token could not be authenticated or authorized.");
            }
        } catch (Exception e) {
            answer = fault("Invalid request: " + e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        a_exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        a_exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = a_exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(Document a_document, String a_localName) {
        Node node = a_document.getElementsByTagNameNS("*", a_localName).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    private static String token(String a_user, String a_audience) {
        Instant now = Instant.now();
        // The assertion carries no signature and no attribute statement, unlike the signed tokens
        // of the identity server this imitates; its audience is the first element named Address
        // anywhere in the request.
        return envelope("<trust:RequestSecurityTokenResponseCollection xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
                + "<trust:RequestSecurityTokenResponse><trust:RequestedSecurityToken>"
                + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\"" + now
                + "\" Version=\"2.0\"><saml:Issuer>http://127.0.0.1/adfs/services/trust</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + StringEscapeUtils.escapeXml(a_user) + "</saml:NameID></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + now.plusSeconds(3600) + "\"><saml:AudienceRestriction><saml:Audience>"
                + StringEscapeUtils.escapeXml(a_audience) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "</saml:Assertion></trust:RequestedSecurityToken></trust:RequestSecurityTokenResponse>"
                + "</trust:RequestSecurityTokenResponseCollection>");
    }

    private static String fault(String a_reason) {
        return envelope("<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
                + StringEscapeUtils.escapeXml(a_reason) + "</s:Text></s:Reason></s:Fault>");
    }

    private static String envelope(String a_body) {
        return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" + a_body + "</s:Body></s:Envelope>";
    }
}
