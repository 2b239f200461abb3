/*
 * Starts the web application on a copy of the config folder and drives it like a browser. The
 * constructor rewrites webuiProperties.xml with an admin password, the cloud flag and a "cloud"
 * environment, starts the server with port 0 and mounts Probe at /test/probe. adminLogin answers
 * the Digest challenge and reads applicationId and windowId from the host page, so it must run
 * before start and send, which pass m_applicationId. call stores a lambda in Probe's static fields
 * and posts to /test/probe, so the lambda runs inside a real servlet request of the cookie
 * session; the result comes back through the same static fields. The static helpers pick session
 * updates, field values, command states and message texts out of the replies.
 */
package com.branerix.gwtui.server.rpc;

import com.branerix.gwtui.server.WebuiServer;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.Update;
import com.branerix.gwtui.shared.UpdateList;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Test helper: the web application started on a copy of the shipped configuration (with a secure
 * environment "cloud"), and a client (a browser with its session cookie) whose window calls
 * BackendService within real requests of its HTTP session.
 */
public class ScreensClient {

    /** BackendService as mapped in the application, running the test's call within the request. */
    @SuppressWarnings("serial")
    public static class Probe extends BackendService {
        /**
         * Static so that a lambda set by call reaches the Probe instance Tomcat runs; it is set
         * before every post and read on the servlet thread.
         */
        private static Function<Probe, Object> s_call;
        /**
         * Holds the lambda's return value or the RuntimeException it threw; call reads it once the
         * response has arrived, because the HTTP body carries nothing.
         */
        private static Object s_result;

        /**
         * Ignores the posted payload and skips RPC decoding; the lambda runs on the request
         * thread, so getThreadLocalRequest and the session are those of this request.
         */
        @Override
        public String processCall(String a_payload) {
            try {
                s_result = s_call.apply(this);
            } catch (RuntimeException e) {
                s_result = e;
            }
            return "";
        }

        /**
         * Gives calls the current request; it only has a value while processCall is running.
         */
        public HttpServletRequest request() {
            return getThreadLocalRequest();
        }
    }

    /** A call of BackendService that may throw. */
    public interface Call {
        Object call(Probe a_service) throws Exception;
    }

    public final File m_dir;
    public final File m_config;
    public final WebuiServer m_server;
    /**
     * The CookieManager keeps the session cookie, so the login and every Probe post land in the
     * same HTTP session.
     */
    public final HttpClient m_http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    public String m_applicationId;
    /**
     * Used until adminLogin replaces it with the window id that the host page names.
     */
    public String m_windowId = "1";

    public ScreensClient(boolean a_cloud) throws Exception {
        m_dir = Files.createTempDirectory("screens").toFile();
        m_config = new File(m_dir, "config");
        // Works on a copy so that the property edits below leave the project's config folder
        // untouched.
        FileUtils.copyDirectory(new File("config"), m_config);
        WebuiProperties properties = new WebuiProperties(new File(m_config, "webuiProperties.xml"));
        // The password "secret" set here is what adminLogin's digest is computed from.
        properties.setPassword("general/adminpassword", "secret");
        properties.setCloudEnabled(a_cloud);
        Environment secure = properties.createEnvironment("cloud");
        secure.setHost("cloudhost");
        secure.setActivation("baanlogin_ssl");
        properties.save();
        // Port 0 is passed in, and request builds its URLs from getPort rather than from a fixed
        // number.
        m_server = new WebuiServer(0, new File("src/main/webapp"), m_config, new File(m_dir, "tomcat"));
        m_server.start();
        // The application sits in the root context ""; the probe servlet is added to it after
        // start.
        Context context = (Context) m_server.getTomcat().getHost().findChild("");
        Tomcat.addServlet(context, "probe", new Probe());
        context.addServletMappingDecoded("/test/probe", "probe");
    }

    public void stop() throws Exception {
        m_server.stop();
        FileUtils.deleteQuietly(m_dir);
    }

    public HttpResponse<String> send(HttpRequest.Builder a_request) throws Exception {
        return m_http.send(a_request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpRequest.Builder request(String a_path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + m_server.getPort() + a_path));
    }

    /** Logs in as the administrator (HTTP Digest); the host page names the admin application. */
    public void adminLogin() throws Exception {
        // The first, unauthenticated GET returns the challenge; if the header is missing, get()
        // throws NoSuchElementException.
        String challenge = send(request("/servlet/admin")).headers().firstValue("WWW-Authenticate").get();
        String realm = value(challenge, "realm");
        String nonce = value(challenge, "nonce");
        // HA1 is MD5 of "Administrator:realm:secret" and HA2 is MD5 of "GET:/servlet/admin"; the
        // response hashes HA1:nonce:00000001:abc:auth:HA2, and the header repeats the same nc,
        // cnonce and qop values.
        String ha1 = DigestUtils.md5Hex("Administrator:" + realm + ":secret");
        String response = DigestUtils.md5Hex(ha1 + ":" + nonce + ":00000001:abc:auth:" + DigestUtils.md5Hex("GET:/servlet/admin"));
        String page = send(request("/servlet/admin").header("Authorization", "Digest username=\"Administrator\", realm=\""
                + realm + "\", nonce=\"" + nonce + "\", uri=\"/servlet/admin\", qop=auth, nc=00000001, cnonce=\"abc\", response=\""
                + response + "\", opaque=\"" + value(challenge, "opaque") + "\"")).body();
        // The same value() parses the host page, where the name includes ": " and the quoted value
        // follows it directly.
        m_applicationId = value(page, "applicationId: ");
        m_windowId = value(page, "windowId: ");
    }

    private static String value(String a_text, String a_name) {
        // The name is quoted literally and followed by an optional "=", so realm="r" and
        // applicationId: "r" both yield r; a missing name makes group(1) throw
        // IllegalStateException.
        Matcher matcher = Pattern.compile(Pattern.quote(a_name) + "=?\"([^\"]*)\"").matcher(a_text);
        matcher.find();
        return matcher.group(1);
    }

    /** Runs a call of BackendService in a request of the client's session. */
    public synchronized Object call(Call a_call) throws Exception {
        // Checked exceptions are returned as values because Function cannot throw them;
        // processCall catches RuntimeException, so either kind reaches s_result.
        Probe.s_call = service -> {
            try {
                return a_call.call(service);
            } catch (Exception e) {
                return e;
            }
        };
        // Sends the content type and permutation header that GWT RPC posts carry; the "call" body
        // itself is never read by Probe.
        send(request("/test/probe").header("Content-Type", "text/x-gwt-rpc; charset=utf-8")
                .header("X-GWT-Permutation", "test").POST(HttpRequest.BodyPublishers.ofString("call")));
        // A returned exception is rethrown on the test's thread, so a failing service call fails
        // the test directly.
        if (Probe.s_result instanceof Exception) {
            throw (Exception) Probe.s_result;
        }
        return Probe.s_result;
    }

    /** Starts a session of the application, as a menu entry does. */
    public List<SessionUpdate> start(String a_code, String... a_arguments) throws Exception {
        GetFormFieldDataCallInfo info = new GetFormFieldDataCallInfo();
        info.setSessionCode(a_code);
        info.setWindowId(m_windowId);
        for (String argument : a_arguments) {
            info.addArgument(argument);
        }
        // Casts the reply to UpdateList, so a service result of another type ends in
        // ClassCastException.
        return sessions((UpdateList) call(service -> service.getFormFieldData(m_applicationId, info)));
    }

    /** Sends a command, event or answer to a session. */
    public List<SessionUpdate> send(String a_sessionId, CallInfoBase a_call) throws Exception {
        // Sets the ids on the caller's object itself before sending it.
        a_call.setWindowId(m_windowId);
        a_call.setSessionId(a_sessionId);
        return sessions((UpdateList) call(service -> service.sendCall(m_applicationId, a_call)));
    }

    /**
     * Keeps only the SessionUpdate entries, in their original order.
     */
    public static List<SessionUpdate> sessions(UpdateList a_list) {
        List<SessionUpdate> sessions = new ArrayList<SessionUpdate>();
        for (Update update : a_list.getUpdates()) {
            if (update instanceof SessionUpdate) {
                sessions.add((SessionUpdate) update);
            }
        }
        return sessions;
    }

    /** The value of a field of a tuple of the update, or null. */
    public static String field(SessionUpdate a_update, int a_tuple, String a_field) {
        // When several fields in the tuple match, the last one wins; tuples with null field
        // updates are skipped, and the result stays null.
        String value = null;
        for (TupleUpdate tuple : a_update.getTupleUpdates()) {
            if (tuple.getNumber() == a_tuple && tuple.getFieldUpdates() != null) {
                for (com.branerix.gwtui.shared.FieldUpdate field : tuple.getFieldUpdates()) {
                    if (field.getName().equals(a_field)) {
                        value = field.getValue();
                    }
                }
            }
        }
        return value;
    }

    /** The state the update gives a command, or null. */
    public static String command(SessionUpdate a_update, String a_name) {
        String state = null;
        for (com.branerix.gwtui.shared.CommandUpdate command : a_update.getCommandUpdates()) {
            if (command.getId().getName().equals(a_name)) {
                // A hidden command reports HIDDEN whatever its state; if several commands match,
                // the last one decides.
                state = command.isHidden() ? "HIDDEN" : String.valueOf(command.getState());
            }
        }
        return state;
    }

    /** The texts of the messages of the update. */
    public static String messages(SessionUpdate a_update) {
        // One line per message in the form "severity: text"; an update without messages gives "".
        StringBuilder texts = new StringBuilder();
        for (com.branerix.gwtui.shared.Message message : a_update.getMessages()) {
            texts.append(message.getSeverity()).append(": ").append(message.getText()).append('\n');
        }
        return texts.toString();
    }
}
