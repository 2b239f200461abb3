package com.branerix.gwtui.server.provisioning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.WebuiServer;
import com.branerix.gwtui.server.config.ProvisioningApiSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.user.UserProfiles;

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

    private static final String KEY = "key1";
    private static final String SECRET = "secret1";

    private static File s_dir;
    private static WebuiServer s_server;

    @BeforeClass
    public static void start() throws Exception {
        s_dir = Files.createTempDirectory("webui").toFile();
        File config = new File(s_dir, "config");
        FileUtils.copyDirectory(new File("004_gwtui/config"), config);
        WebuiProperties properties = new WebuiProperties(new File(config, "webuiProperties.xml"));
        properties.setCloudEnabled(true);
        ProvisioningApiSettings settings = properties.getProvisioningApiSettings();
        settings.setConsumerKey(KEY);
        settings.setConsumerSecret(SECRET);
        settings.setEnvironment("local");
        properties.save();
        s_server = new WebuiServer(0, new File("004_gwtui/src/main/webapp"), config, new File(s_dir, "tomcat"));
        s_server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        s_server.stop();
        FileUtils.deleteQuietly(s_dir);
    }

    @Test
    public void aSignedRequestReachesTheBackend() throws Exception {
        HttpResponse<String> answer = send(sign(KEY, SECRET, now(), "n1"));
        assertNotEquals(answer.body(), 400, answer.statusCode());
        assertNotEquals(answer.body(), 401, answer.statusCode());
        assertEquals("application/json;charset=UTF-8", answer.headers().firstValue("Content-Type").get());
    }

    @Test
    public void unsignedWronglySignedStaleAndReplayedRequestsAreRefused() throws Exception {
        HttpResponse<String> unsigned = send(null);
        assertEquals(400, unsigned.statusCode());
        assertTrue(unsigned.body(), unsigned.body().contains("Missing or unsupported parameters"));
        assertRefused("Invalid signature", sign(KEY, "other", now(), "n2"));
        assertRefused("Invalid client credentials", sign("other", SECRET, now(), "n3"));
        assertRefused("Invalid timestamp", sign(KEY, SECRET, now() - 901, "n4"));
        String once = sign(KEY, SECRET, now(), "n5");
        assertNotEquals(401, send(once).statusCode());
        assertRefused("Invalid or used nonce", once);
    }

    @Test
    public void theUserProfilesOfADeletedTenantAreRemoved() throws Exception {
        File users = new File(s_dir, "users");
        FileUtils.forceMkdir(new File(users, "T1/guid/local"));
        FileUtils.forceMkdir(new File(users, "T2/guid"));
        TenantManagement management = new TenantManagement(new UserProfiles(users, true));
        management.afterSuccess("/provision/v2/tenants/T1");
        management.afterSuccess("/provision/v2/tenants/T2/users/guid/delete");
        management.afterSuccess("/provision/v2/tenants/../delete");
        assertEquals(2, users.list().length);
        management.afterSuccess("/provision/v2/tenants/T1/delete");
        assertArrayEquals(new String[] {"T2"}, users.list());
    }

    private static void assertRefused(String a_message, String a_authorization) throws Exception {
        HttpResponse<String> answer = send(a_authorization);
        assertEquals(answer.body(), 401, answer.statusCode());
        assertEquals("{ \"code\": 401, \"message\": \"" + a_message + "\" }", answer.body());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String url() {
        return "http://127.0.0.1:" + s_server.getPort() + "/provision/v2/tenants";
    }

    /** The OAuth header of a POST to url(), signed as a client does (RFC 5849). */
    private static String sign(String a_key, String a_secret, long a_timestamp, String a_nonce) throws Exception {
        String parameters = "oauth_consumer_key=" + a_key + "&oauth_nonce=" + a_nonce
                + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=" + a_timestamp + "&oauth_version=1.0";
        String base = "POST&" + URLEncoder.encode(url(), "UTF-8") + "&" + URLEncoder.encode(parameters, "UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((a_secret + "&").getBytes("UTF-8"), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
        return "OAuth oauth_consumer_key=\"" + a_key + "\", oauth_nonce=\"" + a_nonce
                + "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"" + a_timestamp
                + "\", oauth_version=\"1.0\", oauth_signature=\"" + URLEncoder.encode(signature, "UTF-8") + "\"";
    }

    private static HttpResponse<String> send(String a_authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url())).header("Accept", "application/json")
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"tenant\": \"T1\"}"));
        if (a_authorization != null) {
            request.header("Authorization", a_authorization);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
