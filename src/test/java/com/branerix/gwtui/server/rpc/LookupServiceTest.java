/*
 * Starts an attribute service on its own port with one known user and points a fresh copy of the
 * config at it. It then starts the web server, logs on as Administrator with Digest
 * authentication, and sends a hand-built GWT RPC request for two user ids. The HttpClient's cookie
 * manager carries the session from the logon to the RPC call. The id scraped from the admin page
 * is sent as the call's application id. The reply must fill in the known user from the attribute
 * service and return the other id with no name or e-mail.
 */
package com.branerix.gwtui.server.rpc;

import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.WebuiServer;
import com.branerix.gwtui.server.config.AttributeServiceSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.shared.LookupUser;
import com.branerix.ifs.IfsServices;
import com.google.gwt.user.server.rpc.impl.LegacySerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The lookup RPC service of the started application fills the users from the IFS attribute service
 * (the stand-in's users).
 */
public class LookupServiceTest {

    /**
     * Created in a field initializer, so createDir() turns the checked exception into an unchecked
     * one.
     */
    private final File m_dir = createDir();
    /**
     * Cookies from the logon response are sent with the RPC request, which ties both to one HTTP
     * session.
     */
    private final HttpClient m_client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private IfsServices m_services;
    private WebuiServer m_server;

    @After
    public void stop() throws Exception {
        // Stops the server before the attribute service it calls, then removes the temporary
        // files.
        m_server.stop();
        m_services.stop();
        FileUtils.deleteQuietly(m_dir);
    }

    @Test
    public void getUsersFillsTheUsersThatTheAttributeServiceKnows() throws Exception {
        m_services = new IfsServices(0, "ifs", "pw");
        m_services.addUser("", "u1", "Ann Smith", "ann@example.com");
        File config = new File(m_dir, "config");
        FileUtils.copyDirectory(new File("config"), config);
        WebuiProperties properties = new WebuiProperties(new File(config, "webuiProperties.xml"));
        // Sets the Administrator password that logOnAsAdministrator() uses to answer the Digest
        // challenge.
        properties.setPassword("general/adminpassword", "secret");
        AttributeServiceSettings settings = properties.getAttrServiceSettings();
        // The endpoint is the attribute service's base URL with the service file name appended.
        settings.setEndpoint(m_services.getUrl() + "AttributeService.svc");
        settings.setUser("ifs");
        settings.setPassword("pw");
        properties.save();
        m_server = new WebuiServer(0, new File("src/main/webapp"), config, new File(m_dir, "tomcat"));
        m_server.start();

        String answer = getUsers(logOnAsAdministrator(), "u1", "u2");
        // Read backwards: an ArrayList of 2, LookupUser(name 3, e-mail 4, id 5), LookupUser(null, null, id 6).
        assertTrue(answer, answer.startsWith("//OK[6,0,0,2,5,4,3,2,2,1,["));
        // The string table ends with the known user's name and e-mail and both requested ids; the
        // id without a match appears only as an id. The closing "0,7" are the flags and the
        // protocol version.
        assertTrue(answer, answer.contains(",\"Ann Smith\",\"ann@example.com\",\"u1\",\"u2\"],0,7]"));
    }

    /** A GWT RPC call of ILookupService.getUsers (protocol version 7), as the client sends it. */
    private String getUsers(String a_applicationId, String... a_ids) throws Exception {
        // The module base, also sent as X-GWT-Module-Base, is the first entry of the string table.
        String base = "http://127.0.0.1:" + m_server.getPort() + "/gwtui/";
        // A class in the payload is written as name/serialization signature, here computed with
        // GWT's own SerializabilityUtil for LookupUser.
        String user = LookupUser.class.getName() + "/"
                + SerializabilityUtil.getSerializationSignature(LookupUser.class, LegacySerializationPolicy.getInstance());
        // The string count is the nine fixed strings plus one per id: base, permutation, service,
        // method, the two parameter types, the application id, ArrayList and LookupUser. The ids
        // therefore start at table index 10.
        StringBuilder payload = new StringBuilder("7|0|" + (9 + a_ids.length) + "|" + base
                + "|P1|com.branerix.gwtui.shared.rpc.ILookupService|getUsers|java.lang.String/2004016611|java.util.List|"
                + a_applicationId + "|java.util.ArrayList/4159755760|" + user + "|");
        for (String id : a_ids) {
            payload.append(id).append('|');
        }
        // Indices count from 1 into the string table: 1 base, 2 permutation, 3 service, 4 method,
        // then 2 parameters of types 5 and 6. Next come value 7 for the String and 8 for the
        // ArrayList, followed by its size; with ids u1 and u2 this yields "...|8|2|".
        payload.append("1|2|3|4|2|5|6|7|8|").append(a_ids.length).append('|');
        for (int i = 0; i < a_ids.length; i++) {
            // the fields in the order of their names: m_displayName, m_email, m_id
            payload.append("9|0|0|").append(10 + i).append('|');
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "lookup"))
                .header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "P1")
                .header("X-GWT-Module-Base", base).POST(HttpRequest.BodyPublishers.ofString(payload.toString())).build();
        return m_client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** @return the id of the administrator's application, after the Digest logon (RFC 2617, qop auth) */
    private String logOnAsAdministrator() throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + m_server.getPort() + "/servlet/admin");
        // The first request carries no credentials and only fetches the challenge with its realm,
        // nonce and opaque.
        String challenge = m_client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString())
                .headers().firstValue("WWW-Authenticate").get();
        String realm = value(challenge, "realm");
        String nonce = value(challenge, "nonce");
        // HA1 is the MD5 of user, realm and password, and HA2 of method and URI. The response
        // hashes HA1, the nonce, count 00000001, client nonce "abc", qop "auth" and HA2, all
        // joined by colons.
        String ha1 = DigestUtils.md5Hex("Administrator:" + realm + ":secret");
        String response = DigestUtils.md5Hex(ha1 + ":" + nonce + ":00000001:abc:auth:" + DigestUtils.md5Hex("GET:/servlet/admin"));
        String page = m_client.send(HttpRequest.newBuilder(uri).header("Authorization", "Digest username=\"Administrator\", realm=\""
                + realm + "\", nonce=\"" + nonce + "\", uri=\"/servlet/admin\", qop=auth, nc=00000001, cnonce=\"abc\", response=\""
                + response + "\", opaque=\"" + value(challenge, "opaque") + "\"").build(), HttpResponse.BodyHandlers.ofString()).body();
        // The admin page reports the id as applicationId: "...", which value() finds because the
        // "=" is optional.
        return value(page, "applicationId: ");
    }

    private static String value(String a_text, String a_name) {
        // a_name is used as a regex, and "=?" lets one pattern match realm="x" in a header and
        // applicationId: "x" in a page. If nothing matches, group(1) throws IllegalStateException,
        // since the result of find() is not checked.
        Matcher matcher = Pattern.compile(a_name + "=?\"([^\"]*)\"").matcher(a_text);
        matcher.find();
        return matcher.group(1);
    }

    private static File createDir() {
        try {
            return Files.createTempDirectory("lookup").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
