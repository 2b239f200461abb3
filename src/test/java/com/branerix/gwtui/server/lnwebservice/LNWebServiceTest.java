/*
 * Runs the LN web service of a started WebuiServer over HTTP. start() copies the shipped config,
 * enables the web service and sets the login type to SSO_ADFS. It adds an environment "cloud"
 * using baanlogin_ssl and writes IdP and SP metadata whose artifact resolution URL points at a
 * local TokenService that knows jsmith. Every call goes to /servlet/lnwebservice with the method
 * and its parameters in the query string. connect checks Basic credentials and opens a backend
 * session tied to the client's cookie, so connected() returns a client that later bdecall, dllcall
 * and file calls run under.
 */
package com.branerix.gwtui.server.lnwebservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.WebuiServer;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.ifs.TokenService;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.catalina.Context;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LN web service of the started application, through HTTP: the environment "local" of the
 * shipped configuration (backend stand-in of stubs/bse), and a secure environment "cloud" whose
 * users the token service checks.
 */
public class LNWebServiceTest {

    private static File s_dir;
    private static WebuiServer s_server;
    private static TokenService s_tokenService;

    @BeforeClass
    public static void start() throws Exception {
        s_dir = Files.createTempDirectory("lnwebservice").toFile();
        File config = new File(s_dir, "config");
        FileUtils.copyDirectory(new File("config"), config);
        WebuiProperties properties = new WebuiProperties(new File(config, "webuiProperties.xml"));
        // These settings are saved before the server starts, so it begins with the service enabled
        // and the cloud environment present.
        properties.setValue("general/webserviceenabled", "true");
        properties.getLoginSettings().setAuthenticationType(AuthenticationType.SSO_ADFS);
        Environment secure = properties.createEnvironment("cloud");
        secure.setBse("stubs/bse");
        secure.setActivation("baanlogin_ssl");
        properties.save();
        // The token service listens on a port given by 0, and its resolution URL is written into
        // idp.xml below.
        s_tokenService = new TokenService(0);
        s_tokenService.addUser("jsmith", "sso-pw");
        FileUtils.write(new File(config, "fedlet/conf/idp.xml"), "<EntityDescriptor entityID=\"idp\"><IDPSSODescriptor><ArtifactResolutionService Location=\""
                + s_tokenService.getArtifactResolutionUrl() + "\"/></IDPSSODescriptor></EntityDescriptor>", "UTF-8");
        FileUtils.write(new File(config, "fedlet/conf/sp.xml"), "<EntityDescriptor entityID=\"https://webui/sp\"/>", "UTF-8");
        s_server = new WebuiServer(0, new File("src/main/webapp"), config, new File(s_dir, "tomcat"));
        s_server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        s_server.stop();
        s_tokenService.stop();
        FileUtils.deleteQuietly(s_dir);
    }

    @Test
    public void connectOpensTheBackendSessionInTheCompanyAsked() throws Exception {
        HttpClient client = newClient();
        HttpResponse<String> connect = send(client, "connect&environment=local&company=200", "jsmith:jsmith-pw", null);
        assertEquals(200, connect.statusCode());
        // The pattern allows any prefix before the connect element but fixes company, user,
        // protocol and timeout.
        assertTrue(connect.body(), connect.body().matches(".*<connect><company>200</company><lnuser>jsmith</lnuser><protocol>1</protocol><timeout>1800</timeout></connect>"));
        assertEquals(200, send(client, "ping", null, null).statusCode());
        // a tenant's user
        String tenant = send(newClient(), "connect&environment=local&tenant=acme", "mary:acme-pw", null).body();
        assertTrue(tenant, tenant.contains("<company>100</company><lnuser>acme\\mary</lnuser>"));
    }

    @Test
    public void connectIsRefusedOnWrongPasswordUnknownEnvironmentOrDisabledService() throws Exception {
        HttpResponse<String> noAuth = send(newClient(), "connect&environment=local", null, null);
        // Without credentials the service asks for Basic authentication in the LNWebService realm.
        assertEquals("Basic realm=\"LNWebService\"", noAuth.headers().firstValue("WWW-Authenticate").get());
        HttpResponse<String> wrong = send(newClient(), "connect&environment=local", "jsmith:wrong", null);
        assertEquals(401, wrong.statusCode());
        assertTrue(wrong.body(), wrong.body().contains("<error><message>wrong username/password</message></error>"));
        HttpResponse<String> unknown = send(newClient(), "connect&environment=none", "jsmith:jsmith-pw", null);
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body(), unknown.body().contains("<message>Environment: 'none', not found</message>"));
        // A tenant id containing a slash is rejected with its own message.
        assertTrue(send(newClient(), "connect&environment=local&tenant=a/b", "mary:acme-pw", null).body().contains("<message>Illegal Tenant ID: a/b</message>"));

        Context context = (Context) s_server.getTomcat().getHost().findChild("");
        // The live ConfigManager is taken from the servlet context, so the change applies to the
        // running server without a restart.
        ConfigManager configManager = ContextListener.getConfigManager(context.getServletContext());
        setEnabled(configManager, "false");
        try {
            HttpResponse<String> disabled = send(newClient(), "connect&environment=local", "jsmith:jsmith-pw", null);
            assertEquals(500, disabled.statusCode());
            assertTrue(disabled.body(), disabled.body().contains("<error><message>Mobile service disabled</message></error>"));
        } finally {
            // Restored in finally because the server is shared by every test in the class.
            setEnabled(configManager, "true");
        }
    }

    @Test
    public void secureEnvironmentsAcceptTheUsersOfTheTokenService() throws Exception {
        HttpResponse<String> connect = send(newClient(), "connect&environment=cloud", "jsmith:sso-pw", null);
        assertEquals(connect.body(), 200, connect.statusCode());
        // The cloud environment accepts only the token service's password, and the backend
        // password for the same user gets 401.
        assertEquals(401, send(newClient(), "connect&environment=cloud", "jsmith:jsmith-pw", null).statusCode());
    }

    @Test
    public void bdeCallsKeepRecordsAndRefusalsSendTheExceptionHeader() throws Exception {
        HttpClient client = connected();
        String item = "<Item><Code>A1</Code><Description>Bolt</Description></Item>";
        HttpResponse<String> create = send(client, "bdecall&bdename=Item&bdemethod=Create", null, item);
        assertEquals(200, create.statusCode());
        assertTrue(send(client, "bdecall&bdename=Item&bdemethod=Show", null, "<Item><Code>A1</Code></Item>").body().endsWith(item));

        HttpResponse<String> again = send(client, "bdecall&bdename=Item&bdemethod=Create", null, item);
        // A second Create of the same code fails: the header carries the BDE exception code 2, and
        // the body ends with the exception element.
        assertEquals("2", again.headers().firstValue("X-Infor-BDEException").get());
        assertTrue(again.body(), again.body().endsWith("<BDEException><Code>2</Code><Message>Item A1 exists</Message></BDEException>"));
        HttpResponse<String> missing = send(client, "bdecall&bdename=Item&bdemethod=Delete", null, "<Item><Code>B2</Code></Item>");
        // Deleting a code that does not exist gives exception code 1 in the header.
        assertEquals("1", missing.headers().firstValue("X-Infor-BDEException").get());
    }

    @Test
    public void dllCallRunsABackendFunction() throws Exception {
        // Parameters marked in are passed to the backend function, and the errno out parameter
        // comes back after the returned menu node.
        HttpResponse<String> menu = send(connected(), "dllcall", null, "<dllcall dll=\"ottdllreadmenu\" function=\"getmenudatawebtop\" return=\"node\">"
                + "<parameter name=\"menu.code\" direction=\"in\" type=\"string\">tdsls</parameter>"
                + "<parameter name=\"no.levels\" direction=\"in\" type=\"int\">1</parameter>"
                + "<parameter name=\"errno\" direction=\"out\" type=\"int\"/></dllcall>");
        assertTrue(menu.body(), menu.body().contains("<MENU CODE=\"tdslsm\" DESCRIPTION=\"Sales Master Data\" ORDER=\"3\"/></MENU></result></return><parameter name=\"errno\">0</parameter></dllresult>"));
    }

    @Test
    public void anUploadedFileCanBeDownloadedWhenTheBackendHasPutItThere() throws Exception {
        HttpClient client = connected();
        // The upload answers with a generated name of the form tmp followed by digits and .tmp.
        String name = send(client, "file_upload", null, "file content").body();
        assertTrue(name, name.matches("tmp\\d+\\.tmp"));
        // ${BSE_TMP} is sent literally and only expanded on the backend side.
        String dir = "${BSE_TMP}/filetransfer/jsmith/";
        // The upload folder and the download folder are separate, so a backend copy is needed
        // before file_download can find the file.
        send(client, "dllcall", null, "<dllcall dll=\"ottdllfile\" function=\"copy.file\" return=\"void\">"
                + "<parameter name=\"from\" direction=\"in\">" + dir + "upload/" + name + "</parameter>"
                + "<parameter name=\"to\" direction=\"in\">" + dir + "download/" + name + "</parameter></dllcall>");
        assertEquals("file content", send(client, "file_download&filename=" + name, null, null).body());
        // a name with a plus, sent encoded, is decoded once
        send(client, "dllcall", null, "<dllcall dll=\"ottdllfile\" function=\"copy.file\" return=\"void\">"
                + "<parameter name=\"from\" direction=\"in\">" + dir + "upload/" + name + "</parameter>"
                + "<parameter name=\"to\" direction=\"in\">" + dir + "download/a+b.tmp</parameter></dllcall>");
        // %2B is decoded once to a plus, so the file a+b.tmp is found. A second decode would turn
        // the plus into a space.
        assertEquals("file content", send(client, "file_download&filename=a%2Bb.tmp", null, null).body());
        HttpResponse<String> missing = send(client, "file_download&filename=none.tmp", null, null);
        assertEquals(500, missing.statusCode());
        // A missing file answers 500 and names the full download path in the info element.
        assertTrue(missing.body(), missing.body().contains("<info>" + dir + "download/none.tmp</info>"));
    }

    @Test
    public void callsAfterDisconnectAreRefused() throws Exception {
        HttpClient client = connected();
        assertEquals(200, send(client, "disconnect", null, null).statusCode());
        HttpResponse<String> call = send(client, "bdecall&bdename=Item&bdemethod=List", null, "<Item/>");
        assertEquals(500, call.statusCode());
        // After disconnect, the session is marked as disconnected, and the error element says so
        // in its own element.
        assertTrue(call.body(), call.body().contains("<error><disconnected>true</disconnected><message>disconnected</message></error>"));
    }

    private static void setEnabled(ConfigManager a_configManager, String a_enabled) {
        // The lock taken here is released in the next call, which also passes the changed
        // properties back.
        WebuiProperties properties = a_configManager.getAndLockProperties();
        properties.setValue("general/webserviceenabled", a_enabled);
        a_configManager.releasePropertiesLock(properties, true);
    }

    private static HttpClient newClient() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static HttpClient connected() throws Exception {
        HttpClient client = newClient();
        assertEquals(200, send(client, "connect&environment=local", "jsmith:jsmith-pw", null).statusCode());
        return client;
    }

    /** A GET of the method, or a POST of the body. */
    private static HttpResponse<String> send(HttpClient a_client, String a_method, String a_credentials, String a_body) throws Exception {
        // The method string is appended unencoded, so callers pass extra parameters already joined
        // with & and encode values themselves, as with a%2Bb.tmp.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s_server.getPort() + "/servlet/lnwebservice?method=" + a_method));
        if (a_credentials != null) {
            // Basic credentials are user:password in UTF-8, Base64-encoded.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(a_credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (a_body != null) {
            // With a body the request becomes a POST; otherwise the builder's default GET is sent.
            request.POST(HttpRequest.BodyPublishers.ofString(a_body));
        }
        return a_client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
