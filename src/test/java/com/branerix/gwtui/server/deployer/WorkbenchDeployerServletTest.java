/*
 * Starts a WebuiServer with a temporary copy of the shipped config and talks to the workbench
 * deployer servlet over java.net.http. login answers the servlet's Digest challenge once. Its
 * CookieManager keeps the session cookie, so later requests carry no Authorization header. The
 * main test PUTs an in-memory WAR from war(), then sends commands as query parameters. It checks
 * the WorkbenchDeployer header, the status codes and the pages of the deployed application. The
 * last test adds a second instance of the servlet whose ServletContext reports JBoss as its server
 * info, to check the deployment path that writes into a deployments folder.
 */
package com.branerix.gwtui.server.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.WebuiServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workbench deployer of the started web application, through HTTP, as the deployer user (the
 * shipped configuration's password "webui-deployer"), deploying through the Tomcat Manager beside it.
 */
public class WorkbenchDeployerServletTest {

    private static final String DEPLOYER = "/servlet/deployer";

    private static File s_dir;
    private static WebuiServer s_server;

    @BeforeClass
    public static void start() throws Exception {
        s_dir = Files.createTempDirectory("deployer").toFile();
        File config = new File(s_dir, "config");
        // The server works on a copy, so the shipped config folder in the working directory stays
        // unchanged.
        FileUtils.copyDirectory(new File("config"), config);
        // Port 0 is passed, and every request reads the real port back from getPort().
        s_server = new WebuiServer(0, new File("src/main/webapp"), config, new File(s_dir, "tomcat"));
        s_server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        s_server.stop();
        FileUtils.deleteQuietly(s_dir);
    }

    @Test
    public void aWarPutAndDeployedIsListedAndAnswers() throws Exception {
        HttpClient client = login(DEPLOYER);
        // The PUT body is the WAR, and target names the context it will run under, here /wb.
        HttpResponse<String> put = send(client, "PUT", DEPLOYER + "?target=wb", war("hello"), null);
        assertEquals(200, put.statusCode());
        assertEquals("Transferring Web Application Archive Completed.", put.headers().firstValue("WorkbenchDeployer").get());
        assertEquals("WBDEPLOYERSERVLET", command(client, "ping").headers().firstValue("ping").get());
        HttpResponse<String> deploy = command(client, "deploy");
        assertEquals("Successfully deployed the application. - Response code: 200", deploy.headers().firstValue("WorkbenchDeployer").get());
        HttpResponse<String> list = command(client, "list");
        // list answers 302, yet its body lists wb on a line of its own.
        assertEquals(302, list.statusCode());
        assertTrue(list.body(), list.body().contains("\nwb\n"));
        assertEquals("hello", send(client, "GET", "/wb/", null, null).body());
        // answer.jsp prints 6 * 7, so "42" shows the JSP was compiled and run in the deployed
        // context.
        assertEquals("42", send(client, "GET", "/wb/answer.jsp", null, null).body());

        // After stop, both pages give 404. After start, index.html is served again, also directly
        // by name.
        command(client, "stop");
        assertEquals(404, send(client, "GET", "/wb/", null, null).statusCode());
        assertEquals(404, send(client, "GET", "/wb/answer.jsp", null, null).statusCode());
        assertEquals("Successfully started the application. - Response code: 200", command(client, "start").headers().firstValue("WorkbenchDeployer").get());
        assertEquals("hello", send(client, "GET", "/wb/index.html", null, null).body());
        assertEquals("42", send(client, "GET", "/wb/answer.jsp", null, null).body());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // A fresh client with its own cookie store, so no earlier login carries over.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String uri = DEPLOYER + "?target=wb&command=list";
        String challenge = send(client, "GET", uri, null, null).headers().firstValue("WWW-Authenticate").get();
        // A correctly formed Digest answer made with the wrong password is refused with 401 and a
        // new challenge.
        HttpResponse<String> refused = send(client, "GET", uri, null, answer(challenge, "GET", uri, "wrong"));
        assertEquals(401, refused.statusCode());
        assertTrue(refused.headers().firstValue("WWW-Authenticate").isPresent());
    }

    @Test
    public void anUnknownCommandOrTargetGivesItsErrorMessage() throws Exception {
        HttpClient client = login(DEPLOYER);
        // undeploy is not a command the servlet accepts, so it answers 500 with the message in the
        // body.
        HttpResponse<String> unknown = command(client, "undeploy");
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body(), unknown.body().contains("Unknown command: undeploy"));
        // A target of .. is refused with 500 before anything is deployed.
        HttpResponse<String> outside = send(client, "PUT", DEPLOYER + "?target=..", war("x"), null);
        assertEquals(500, outside.statusCode());
        assertTrue(outside.body(), outside.body().contains("Invalid target: .."));
    }

    @Test
    public void onJBossTheWarGoesToTheDeploymentsFolderWithItsConfigPath() throws Exception {
        File jboss = new File(s_dir, "jboss");
        jboss.mkdir();
        // These system properties point the home and server base directories at a folder under
        // s_dir, where the deployment is then checked.
        System.setProperty("jboss.home.dir", jboss.getPath());
        System.setProperty("jboss.server.base.dir", jboss.getPath());
        // The same servlet, in a container that says it is JBoss.
        Context context = (Context) s_server.getTomcat().getHost().findChild("");
        Tomcat.addServlet(context, "jbossDeployer", new WorkbenchDeployerServlet() {
            @Override
            public ServletContext getServletContext() {
                ServletContext real = super.getServletContext();
                // The proxy forwards every ServletContext call to the real context except
                // getServerInfo, which it answers with "JBoss".
                return (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
                        (proxy, method, args) -> method.getName().equals("getServerInfo") ? "JBoss" : method.invoke(real, args));
            }
        });
        // A separate mapping keeps the original deployer at /servlet/deployer untouched.
        context.addServletMappingDecoded("/servlet/jbossdeployer", "jbossDeployer");
        HttpClient client = login("/servlet/jbossdeployer");
        assertEquals(200, send(client, "PUT", "/servlet/jbossdeployer?target=wb", war("hello"), null).statusCode());
        HttpResponse<String> deploy = send(client, "GET", "/servlet/jbossdeployer?target=wb&command=deploy", null, null);
        // This path's message has no Response code suffix, unlike the message from the Tomcat
        // Manager path.
        assertEquals("Successfully deployed the application.", deploy.headers().firstValue("WorkbenchDeployer").get());

        // A .dodeploy marker file is written beside the WAR in the deployments folder.
        assertTrue(new File(jboss, "deployments/wb.war.dodeploy").exists());
        try (ZipFile war = new ZipFile(new File(jboss, "deployments/wb.war"))) {
            String properties = IOUtils.toString(war.getInputStream(war.getEntry("configuration.properties")), StandardCharsets.UTF_8);
            // The WAR gains a configuration.properties entry whose ConfigPath ends in
            // config/workbenches/wb, and the original index.html is kept.
            assertTrue(properties, properties.matches("ConfigPath=.*/config/workbenches/wb"));
            assertEquals("hello", IOUtils.toString(war.getInputStream(war.getEntry("index.html")), StandardCharsets.UTF_8));
        }
        // The temporaryWarFiles folder is gone after the deploy.
        assertFalse(new File(jboss, "temporaryWarFiles").exists());
    }

    /** A WAR whose web.xml has no servlets, with a page (index.html: a_text) and a JSP (answer.jsp: 42). */
    private static byte[] war(String a_text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream must be closed before toByteArray, because closing writes the central
        // directory without which the archive is unreadable.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write("<web-app/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(a_text.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("answer.jsp"));
            zip.write("<%= 6 * 7 %>".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** @return a client whose session has logged in as the deployer */
    private static HttpClient login(String a_servlet) throws Exception {
        // The CookieManager keeps the session cookie that carries the login, so later requests
        // need no Authorization header.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String uri = a_servlet + "?target=wb&command=ping";
        // The first request without credentials only yields the challenge. Sending the answer to
        // the same URI logs the session in and answers 302.
        String challenge = send(client, "GET", uri, null, null).headers().firstValue("WWW-Authenticate").get();
        assertEquals(302, send(client, "GET", uri, null, answer(challenge, "GET", uri, "webui-deployer")).statusCode());
        return client;
    }

    private static HttpResponse<String> command(HttpClient a_client, String a_command) throws Exception {
        // Every command targets wb on the main deployer mapping.
        return send(a_client, "GET", DEPLOYER + "?target=wb&command=" + a_command, null, null);
    }

    private static HttpResponse<String> send(HttpClient a_client, String a_method, String a_path, byte[] a_body, String a_authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s_server.getPort() + a_path))
                .method(a_method, a_body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(a_body));
        if (a_authorization != null) {
            request.header("Authorization", a_authorization);
        }
        return a_client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The Digest answer (RFC 2617, qop auth) of the deployer to a challenge. */
    private static String answer(String a_challenge, String a_method, String a_uri, String a_password) {
        String realm = value(a_challenge, "realm");
        String nonce = value(a_challenge, "nonce");
        // HA1 is MD5 of user:realm:password, and the response is MD5 of
        // HA1:nonce:nc:cnonce:qop:HA2, where HA2 is MD5 of method:uri. The fixed nc 00000001 and
        // cnonce abc suffice because each challenge is answered once.
        String ha1 = DigestUtils.md5Hex("deployer:" + realm + ":" + a_password);
        String response = DigestUtils.md5Hex(ha1 + ":" + nonce + ":00000001:abc:auth:" + DigestUtils.md5Hex(a_method + ":" + a_uri));
        // opaque is echoed back from the challenge along with realm and nonce.
        return "Digest username=\"deployer\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + a_uri
                + "\", qop=auth, nc=00000001, cnonce=\"abc\", response=\"" + response + "\", opaque=\"" + value(a_challenge, "opaque") + "\"";
    }

    private static String value(String a_header, String a_name) {
        // Takes the first quoted value after name=. If the name is absent, group(1) throws
        // IllegalStateException because find() failed.
        Matcher matcher = Pattern.compile(a_name + "=\"([^\"]*)\"").matcher(a_header);
        matcher.find();
        return matcher.group(1);
    }
}
