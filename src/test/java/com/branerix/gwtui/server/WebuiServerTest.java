/*
 * Starts a WebuiServer once for the class on a copied configuration and checks its servlets over
 * plain HTTP: the environments page and its escaping, Digest login to the admin page, the log page
 * and its download, help lookup with its fallbacks, and the library example's scripts. start()
 * edits the copy before the server starts, so every test sees the admin password, the two extra
 * environments, the help package and the help page it writes. stop() shuts the server down and
 * deletes the temporary directory.
 */
package com.branerix.gwtui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.WebuiProperties;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the started web application, through HTTP.
 */
public class WebuiServerTest {

    /**
     * Temporary root holding the copied config and the Tomcat work directory; stop() deletes it.
     */
    private static File s_dir;
    private static WebuiServer s_server;

    @BeforeClass
    public static void start() throws Exception {
        s_dir = Files.createTempDirectory("webui").toFile();
        File config = new File(s_dir, "config");
        // Working on a copy keeps save() and the raw edits below away from the checked-in config
        // directory.
        FileUtils.copyDirectory(new File("config"), config);
        WebuiProperties properties = new WebuiProperties(new File(config, "webuiProperties.xml"));
        // The password the Digest answers use; "wrong" must fail against it.
        properties.setPassword("general/adminpassword", "secret");
        Environment secure = properties.createEnvironment("cloud");
        // With this activation the cloud environment is linked through fslogin, while R&D with
        // plain baanlogin is linked through login.
        secure.setActivation("baanlogin_ssl");
        // The ampersand in the name exercises both URL and HTML escaping on the environments page.
        properties.createEnvironment("R&D").setActivation("baanlogin");
        properties.save();
        File file = new File(config, "webuiProperties.xml");
        // The help element is spliced into the saved XML as text after save(), declaring package
        // xx with fallback gwtui for the help test.
        FileUtils.write(file, FileUtils.readFileToString(file, "UTF-8")
                .replace("</webui>", "<help><package name=\"xx\" fallback=\"gwtui\"/></help></webui>"), "UTF-8");
        // Only version 10.7 of package ln exists, so a request for 10.8 must fall back to it.
        FileUtils.write(new File(config, "help/en/ln/10.7/a/page.html"), "page 10.7", "UTF-8");
        // Port 0 is passed here; every request builds its URL from getPort() rather than a fixed
        // number.
        s_server = new WebuiServer(0, new File("src/main/webapp"), config, new File(s_dir, "tomcat"));
        s_server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        s_server.stop();
        FileUtils.deleteQuietly(s_dir);
    }

    @Test
    public void environmentsAreListedWithTheirLoginLinks() throws Exception {
        String page = get(HttpClient.newHttpClient(), "/servlet/environments", null).body();
        assertTrue(page, page.contains("<a href='login?startupArgument=local'>local</a>"));
        assertTrue(page, page.contains("<a href='fslogin?startupArgument=cloud'>cloud</a>"));
        // The cloud environment also gets a settings link that starts session uigwt0102m000 on it.
        assertTrue(page, page.contains("fslogin?settings=true&startupSession=uigwt0102m000&startupArgument=cloud"));
        // R%26D, its percent written as an HTML character reference
        assertTrue(page, page.contains("<a href='login?startupArgument=R&#x25;26D'>R&amp;D</a>"));
    }

    @Test
    public void adminLoginAsksForDigestAndRefusesWrongPasswords() throws Exception {
        // The cookie-keeping client returns the session cookie, so the challenge and the answers
        // below belong to one session.
        HttpClient client = newClient();
        HttpResponse<String> challenge = get(client, "/servlet/admin", null);
        assertEquals(401, challenge.statusCode());
        String header = challenge.headers().firstValue("WWW-Authenticate").get();
        assertTrue(header, header.startsWith("Digest "));
        // The realm and nonce are right but the password is not, so the response hash differs and
        // the answer is 401 again.
        assertEquals(401, get(client, "/servlet/admin", answer(header, "Administrator", "wrong", null)).statusCode());
        // An answer to another nonce than the session's challenge is refused too.
        assertEquals(401, get(client, "/servlet/admin", answer(header, "Administrator", "secret", "other")).statusCode());
    }

    @Test
    public void adminLoginReturnsTheHostPageAndItsLogCanBeShownAndDownloaded() throws Exception {
        HttpClient client = newClient();
        String header = get(client, "/servlet/admin", null).headers().firstValue("WWW-Authenticate").get();
        // The same client answers the challenge it got, with the password set in start().
        HttpResponse<String> page = get(client, "/servlet/admin", answer(header, "Administrator", "secret", null));
        assertEquals(200, page.statusCode());
        assertTrue(page.body(), page.body().contains("src=\"../gwtui/gwtui.nocache.js\""));
        // The host page embeds the application id, which is used both to find the server-side
        // ApplicationState and to address the log servlet.
        Matcher id = Pattern.compile("applicationId: \"(\\d+)\"").matcher(page.body());
        assertTrue(id.find());

        ApplicationState application = null;
        Context context = (Context) s_server.getTomcat().getHost().findChild("");
        // Looks the application up by the id from the page, among those held by the config manager
        // of the root context.
        for (ApplicationState each : ContextListener.getConfigManager(context.getServletContext()).getApplications()) {
            if (each.getApplicationId().equals(id.group(1))) {
                application = each;
            }
        }
        application.enableLogging();
        // Log events are attributed through the thread-local application state; it is set only
        // around the one log call and cleared afterwards, so later events on this thread are not
        // attributed.
        ApplicationState.setThreadLocalApplicationState(application);
        Logger.getLogger("test.job").info("the admin did something");
        ApplicationState.setThreadLocalApplicationState(null);

        String logPage = get(client, "/servlet/log?applicationId=" + id.group(1), null).body();
        // The log page links to its own download form, with the & escaped inside the attribute.
        assertTrue(logPage, logPage.contains("href=\"log?applicationId=" + id.group(1) + "&amp;download\""));
        HttpResponse<String> log = get(client, "/servlet/log?applicationId=" + id.group(1) + "&download", null);
        assertEquals("attachment; filename=log.txt", log.headers().firstValue("Content-Disposition").get());
        // The downloaded text starts with INFO, two spaces and a four-digit year, followed by the
        // logger name and the message; (?s) lets .* span line ends.
        assertTrue(log.body(), log.body().matches("(?s)INFO  \\d{4}-.* test\\.job the admin did something null.*"));
    }

    @Test
    public void helpIsServedWithItsFallbacksAndAnErrorPageWhenMissing() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // nl_NL falls back to en, version 10.8 to the highest there is (external help of "ln").
        HttpResponse<String> external = get(client, "/servlet/webhelp/nl_NL/ln/10.8/a/page.html", null);
        // nl_NL has no help but en does, and ln has no 10.8, so the highest version, 10.7, serves
        // the page written in start().
        assertEquals("page 10.7", external.body());
        // Package xx falls back to gwtui (built-in help of the web application).
        HttpResponse<String> builtin = get(client, "/servlet/webhelp/en/xx/1.0/index.html", null);
        assertEquals(200, builtin.statusCode());
        assertTrue(builtin.body().contains("<h1>Help</h1>"));
        // The ln/10.7 folder exists but holds no none.html, so the servlet answers 404 with its
        // own error page.
        HttpResponse<String> missing = get(client, "/servlet/webhelp/en/ln/10.7/a/none.html", null);
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("No help found for this request"));
    }

    @Test
    public void theLibraryExampleIsServedWithItsScriptsAndCompiledModule() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // Every script tag of the example page must be served; exactly four are expected.
        Matcher script = Pattern.compile("<script src=\"([^\"]+)\"").matcher(get(client, "/example.html", null).body());
        int count = 0;
        for (; script.find(); count++) {
            assertEquals(script.group(1), 200, get(client, "/" + script.group(1), null).statusCode());
        }
        assertEquals(4, count);
        // The loader picks the module's one permutation, compiled by the build.
        Matcher permutation = Pattern.compile("'([0-9A-F]{32})'").matcher(get(client, "/example/example.nocache.js", null).body());
        assertTrue(permutation.find());
        assertEquals(200, get(client, "/example/" + permutation.group(1) + ".cache.js", null).statusCode());
    }

    /**
     * CookieManager keeps the session cookie between requests, which the Digest login needs; the
     * other tests use clients without cookies.
     */
    private static HttpClient newClient() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * Sends a GET to the started server, adding the Authorization header only when one is given.
     */
    private static HttpResponse<String> get(HttpClient a_client, String a_path, String a_authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s_server.getPort() + a_path));
        if (a_authorization != null) {
            request.header("Authorization", a_authorization);
        }
        return a_client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The Digest answer (RFC 2617, qop auth) to a challenge, as a browser computes it. */
    private static String answer(String a_challenge, String a_user, String a_password, String a_nonce) {
        // Realm and opaque are copied from the challenge; a non-null a_nonce replaces its nonce,
        // producing a correct answer to a nonce the server never issued.
        String realm = value(a_challenge, "realm");
        String nonce = a_nonce != null ? a_nonce : value(a_challenge, "nonce");
        // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri); the response is
        // MD5(HA1:nonce:nc:cnonce:qop:HA2) with the fixed nc 00000001 and cnonce abc.
        String ha1 = DigestUtils.md5Hex(a_user + ":" + realm + ":" + a_password);
        String ha2 = DigestUtils.md5Hex("GET:/servlet/admin");
        String response = DigestUtils.md5Hex(ha1 + ":" + nonce + ":00000001:abc:auth:" + ha2);
        return "Digest username=\"" + a_user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"/servlet/admin\", qop=auth, nc=00000001, cnonce=\"abc\", response=\"" + response + "\", opaque=\"" + value(a_challenge, "opaque") + "\"";
    }

    /**
     * Returns the quoted value of the first name="..." in the header; Matcher.group throws
     * IllegalStateException when nothing matched, which fails the calling test.
     */
    private static String value(String a_header, String a_name) {
        Matcher matcher = Pattern.compile(a_name + "=\"([^\"]*)\"").matcher(a_header);
        matcher.find();
        return matcher.group(1);
    }
}
