/*
 * Starts an embedded server on a temporary copy of the config, with the provisioning API enabled
 * for one consumer key and bound to environment "local". It then sends JSON requests to the
 * tenants collection under /provision/v2/tenants. sign() builds the OAuth 1 header the way a
 * client does, and send() issues the request with it. url() resolves a path against the running
 * server's port, so it works only between start() and stop(). One test checks that creating,
 * listing and deleting tenants reach the backend; the other checks each kind of rejected
 * authorization. Every request uses a fresh nonce except where reuse is the point.
 */
package com.branerix.gwtui.server.provisioning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.WebuiServer;
import com.branerix.gwtui.server.config.ProvisioningApiSettings;
import com.branerix.gwtui.server.config.WebuiProperties;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provisioning API of the started application: OAuth 1 (HMAC-SHA1) signed JSON requests on
 * /provision reach the backend; others are refused.
 */
public class ProvisioningApiTest {

    /**
     * Consumer credentials that start() writes into the config and sign() uses for requests that
     * must pass.
     */
    private static final String KEY = "key1";
    private static final String SECRET = "secret1";

    private static File s_dir;
    private static WebuiServer s_server;

    @BeforeClass
    public static void start() throws Exception {
        // Each run works on its own copy of the config, so the saved properties and tenant
        // directories leave the source tree untouched.
        s_dir = Files.createTempDirectory("webui").toFile();
        File config = new File(s_dir, "config");
        FileUtils.copyDirectory(new File("config"), config);
        WebuiProperties properties = new WebuiProperties(new File(config, "webuiProperties.xml"));
        properties.setCloudEnabled(true);
        ProvisioningApiSettings settings = properties.getProvisioningApiSettings();
        settings.setConsumerKey(KEY);
        settings.setConsumerSecret(SECRET);
        settings.setEnvironment("local");
        properties.getNamedEnvironment("local").setUserName("jsmith");
        // Creates an empty password element for the local environment, which setPassword then
        // fills.
        properties.getConfig().addProperty("environments/environment[name='local'] password", "");
        properties.setPassword("environments/environment[name='local']/password", "jsmith-pw");
        properties.save();
        // Profile directories for tenants T1 and T2; the delete test checks that deleting T1
        // removes its directory and leaves T2's.
        FileUtils.forceMkdir(new File(config, "users/T1/guid/local"));
        FileUtils.forceMkdir(new File(config, "users/T2/guid"));
        // Port 0 lets the server choose a port; url() reads the actual one back with getPort().
        s_server = new WebuiServer(0, new File("src/main/webapp"), config, new File(s_dir, "tomcat"));
        s_server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        s_server.stop();
        FileUtils.deleteQuietly(s_dir);
    }

    @Test
    public void signedRequestsAreAnsweredByTheBackendAndADeletedTenantLosesItsProfiles() throws Exception {
        // Creating tenant T1 answers 201 with the backend's JSON echo of the body.
        HttpResponse<String> created = send("POST", "/T1", "{\"name\": \"Tenant one\"}", sign("POST", "/T1", KEY, SECRET, now(), "a1"));
        assertEquals(created.body(), 201, created.statusCode());
        assertEquals("application/json;charset=UTF-8", created.headers().firstValue("Content-Type").get());
        assertEquals("{ \"name\": \"Tenant one\" }", created.body());
        HttpResponse<String> listed = send("GET", "", null, sign("GET", "", KEY, SECRET, now(), "a2"));
        // Whitespace is stripped before matching, so only the structure {"tenants":[... "T1" ...]}
        // matters.
        assertTrue(listed.body(), listed.body().replaceAll("\\s", "").matches("\\{\"tenants\":\\[.*\"T1\".*\\]\\}"));
        // The parameters of the header may also be separated by commas alone.
        assertEquals(200, send("GET", "", null, sign("GET", "", KEY, SECRET, now(), "a5").replace("\", ", "\",")).statusCode());

        File users = new File(s_dir, "config/users");
        HttpResponse<String> deleted = send("POST", "/T1/delete", null, sign("POST", "/T1/delete", KEY, SECRET, now(), "a3"));
        assertEquals(deleted.body(), 200, deleted.statusCode());
        // After the delete, only T2's directory remains.
        assertArrayEquals(new String[] {"T2"}, users.list());
        // T2 has a directory but was never created through the API, so its delete answers 404 and
        // its directory stays.
        assertEquals(404, send("POST", "/T2/delete", null, sign("POST", "/T2/delete", KEY, SECRET, now(), "a4")).statusCode());
        assertArrayEquals(new String[] {"T2"}, users.list());
    }

    @Test
    public void unsignedWronglySignedStaleAndReplayedRequestsAreRefused() throws Exception {
        // Without an Authorization header the request is rejected as a bad request (400), before
        // any credential check.
        HttpResponse<String> unsigned = send("POST", "", "{}", null);
        assertEquals(400, unsigned.statusCode());
        assertTrue(unsigned.body(), unsigned.body().contains("Missing or unsupported parameters"));
        // Each refused request differs from a valid one in a single point: wrong secret, unknown
        // key, a timestamp 901 seconds old, and lastly a nonce already used.
        assertRefused("Invalid signature", sign("POST", "", KEY, "other", now(), "n2"));
        assertRefused("Invalid client credentials", sign("POST", "", "other", SECRET, now(), "n3"));
        assertRefused("Invalid timestamp", sign("POST", "", KEY, SECRET, now() - 901, "n4"));
        String once = sign("POST", "", KEY, SECRET, now(), "n5");
        // The first use of this header passes authentication and gets 405 for POST on the
        // collection. It also spends nonce n5, so sending the same header again must be refused;
        // the order of these two lines matters.
        assertEquals(405, send("POST", "", "{}", once).statusCode());
        assertRefused("Invalid or used nonce", once);
    }

    /**
     * Expects 401 and the exact JSON error body carrying a_message.
     */
    private static void assertRefused(String a_message, String a_authorization) throws Exception {
        HttpResponse<String> answer = send("POST", "", "{}", a_authorization);
        assertEquals(answer.body(), 401, answer.statusCode());
        assertEquals("{ \"code\": 401, \"message\": \"" + a_message + "\" }", answer.body());
    }

    private static long now() {
        // OAuth timestamps are whole seconds since the epoch.
        return System.currentTimeMillis() / 1000;
    }

    /** The OAuth header of a request to the tenants, signed as a client does (RFC 5849, over the lower-case URI). */
    private static String sign(String a_method, String a_path, String a_key, String a_secret, long a_timestamp, String a_nonce)
            throws Exception {
        // The parameters are written already in alphabetical order, which the signature base
        // string requires; the signature itself is not among them.
        String parameters = "oauth_consumer_key=" + a_key + "&oauth_nonce=" + a_nonce
                + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=" + a_timestamp + "&oauth_version=1.0";
        String base = a_method + "&" + URLEncoder.encode(url(a_path).toLowerCase(), "UTF-8") + "&" + URLEncoder.encode(parameters, "UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the consumer secret followed by "&" and an empty token secret, since no
        // token is used.
        mac.init(new SecretKeySpec((a_secret + "&").getBytes("UTF-8"), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
        // Base64 output can contain "+", "/" and "=", so the signature is percent-encoded inside
        // the header value.
        return "OAuth oauth_consumer_key=\"" + a_key + "\", oauth_nonce=\"" + a_nonce
                + "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"" + a_timestamp
                + "\", oauth_version=\"1.0\", oauth_signature=\"" + URLEncoder.encode(signature, "UTF-8") + "\"";
    }

    private static HttpResponse<String> send(String a_method, String a_path, String a_body, String a_authorization)
            throws Exception {
        // Both JSON headers are always sent; a null body becomes an empty body publisher.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(a_path))).header("Accept", "application/json")
                .header("Content-Type", "application/json").method(a_method, a_body == null
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(a_body));
        // A null authorization sends no header at all, which the unsigned case needs.
        if (a_authorization != null) {
            request.header("Authorization", a_authorization);
        }
        // A new HttpClient for each request, without a cookie handler, so nothing is kept between
        // requests.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String url(String a_path) {
        // An empty a_path addresses the tenants collection itself; "/T1" addresses a single
        // tenant.
        return "http://127.0.0.1:" + s_server.getPort() + "/provision/v2/tenants" + a_path;
    }
}
