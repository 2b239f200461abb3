/*
 * Drives the admin application's screens in cloud mode through a ScreensClient logged in as
 * administrator. Sessions are started by name, fields are changed with change events, sessions are
 * closed by running standard commands, and results are read from the returned SessionUpdate lists.
 * The tests cover the provisioning screen's checks and its save into webuiProperties.xml, the
 * ask-to-save on close, the truststore's upload, list, show and delete cycle, a call with an
 * unknown session, and a raw GWT-RPC call. All tests share one client, and so one server and
 * configuration; a value saved by one test is visible to later ones.
 */
package com.branerix.gwtui.server.admin;

import static com.branerix.gwtui.server.rpc.ScreensClient.command;
import static com.branerix.gwtui.server.rpc.ScreensClient.field;
import static com.branerix.gwtui.server.rpc.ScreensClient.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.rpc.ScreensClient;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.ServerRPCException;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeEvent;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.SelectEvent;
import com.branerix.gwtui.shared.events.ZoomEvent;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens of the admin application (in cloud mode), through BackendService in the
 * administrator's HTTP session.
 */
public class AdminScreensTest {

    /**
     * PEM certificate uploaded by the truststore test; the asserts there expect host
     * backend.example.test and an expiry date in 2126.
     */
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBVjCB/aADAgECAgghWm0Ie6x0nDAKBggqhkjOPQQDAjAfMR0wGwYDVQQDExRi\n"
            + "YWNrZW5kLmV4YW1wbGUudGVzdDAgFw0yNjEyMTcwMzA4MTdaGA8yMTI2MTEyMzAz\n"
            + "MDgxN1owHzEdMBsGA1UEAxMUYmFja2VuZC5leGFtcGxlLnRlc3QwWTATBgcqhkjO\n"
            + "PQIBBggqhkjOPQMBBwNCAASWCFnHX76hVM2FnMtl7w3T+erbYqRF+3ZZ4rTfTwiA\n"
            + "KaZv4i1MHtNwgwfBG5pIQvjlKcEQT5naPeGZhrbjmOcmoyEwHzAdBgNVHQ4EFgQU\n"
            + "gOcv435vZMonlS+3eDuglgBIQcYwCgYIKoZIzj0EAwIDSAAwRQIhAK2LQlLUpPKp\n"
            + "wuXwDWFcX/wUv+zVY3YokZftz+5lY8wsAiAber7eXUXtcPRmwCy44OPL759X8Lco\n"
            + "7qBvxQzhD8x25Q==\n-----END CERTIFICATE-----\n";

    private static ScreensClient s_client;

    @BeforeClass
    public static void start() throws Exception {
        // true selects cloud mode, which puts ProvisioningAPI in the menu.
        s_client = new ScreensClient(true);
        // Every later call runs in the administrator's HTTP session that this login opens.
        s_client.adminLogin();
    }

    @AfterClass
    public static void stop() throws Exception {
        s_client.stop();
    }

    private static SessionUpdate change(String a_session, String a_field, String a_value) throws Exception {
        // Sends a change of one field, using the same 1 that field() reads back, and returns only
        // the first update, the one for the changed session.
        return s_client.send(a_session, new ChangeEvent(new ChangeInfo(a_field, 1, a_value, true), null)).get(0);
    }

    private static List<SessionUpdate> run(String a_session, CommandId.Type a_type, String a_name) throws Exception {
        // Returns every update, because some commands answer for more than one session: closing a
        // zoom also updates its parent.
        return s_client.send(a_session, new FourGLCommand(new CommandId(a_type, a_name)));
    }

    @Test
    public void provisioningSettingsAreCheckedAndSavedInWebuiProperties() throws Exception {
        // The root menu's third entry is expected to be the provisioning screen.
        FolderNode menu = (FolderNode) s_client.call(service -> service.getRootNodes(s_client.m_applicationId, false, 1));
        assertEquals("ProvisioningAPI", menu.getChildren().get(2).getCode());

        SessionUpdate start = s_client.start("ProvisioningAPI").get(0);
        String id = start.getId();
        assertEquals("Provisioning API", start.getTitle());
        // An unset port starts empty, and save stays disabled until a valid change is made.
        assertEquals("", field(start, 1, "https_port"));
        assertEquals("DISABLED", command(start, "file.save"));

        // Ports 0 and 70000 are refused with a warning and no tuple update, so the field keeps its
        // old value.
        SessionUpdate port = change(id, "https_port", "0");
        assertEquals("WARNING: The HTTPS port is not valid.\n", messages(port));
        assertTrue(port.getTupleUpdates().isEmpty());
        assertEquals("WARNING: The HTTPS port is not valid.\n", messages(change(id, "https_port", "70000")));
        // An accepted port is echoed back and enables save.
        port = change(id, "https_port", "8443");
        assertEquals("8443", field(port, 1, "https_port"));
        assertEquals("ENABLED", command(port, "file.save"));
        // The local environment exists but is refused with an error; none does not exist at all.
        assertEquals("ERROR: The environment is not valid.\n", messages(change(id, "ln_environment", "local")));
        assertEquals("ERROR: The environment does not exist.\n", messages(change(id, "ln_environment", "none")));
        change(id, "oauth_cons_key", "key1");

        // The environment is chosen from the environments overview (zoom).
        SessionUpdate zoom = s_client.send(id, new ZoomEvent(new ChangeInfo("ln_environment", 1, "", true))).get(0);
        assertEquals("uigwt0010m000", zoom.getCode());
        assertEquals(id, zoom.getParentId());
        assertEquals("cloud", field(zoom, 1, "name"));
        // Selecting record 1 and running open.detail closes the zoom (the first update) and writes
        // the chosen name into the parent's field (the second update).
        s_client.send(zoom.getId(), new SelectEvent(1, false, false));
        List<SessionUpdate> chosen = run(zoom.getId(), CommandId.Type.STANDARD, "open.detail");
        assertTrue(chosen.get(0).isClosed());
        assertEquals("cloud", field(chosen.get(1), 1, "ln_environment"));

        // Saving and closing writes port, consumer key and environment into the properties file,
        // whose revision then reads 1.
        assertTrue(run(id, CommandId.Type.STANDARD, "file.save_and_close").get(0).isClosed());
        WebuiProperties saved = new WebuiProperties(new File(s_client.m_config, "webuiProperties.xml"));
        assertEquals("8443", saved.getProvisioningApiSettings().getPort());
        assertEquals("key1", saved.getProvisioningApiSettings().getConsumerKey());
        assertEquals("cloud", saved.getProvisioningApiSettings().getEnvironment());
        assertEquals(1, saved.getProvisioningApiSettings().getRevision());
    }

    @Test
    public void closingWithChangesAsksToSaveThem() throws Exception {
        String id = s_client.start("ProvisioningAPI").get(0).getId();
        change(id, "oauth_cons_secret", "unsaved");
        // A refused change afterwards keeps the earlier change to save.
        change(id, "ln_environment", "none");
        // Closing with unsaved changes asks a question with three options instead of closing.
        SessionUpdate asked = run(id, CommandId.Type.STANDARD, "file.close").get(0);
        assertEquals("Save the changes?", asked.getInputMessage().getMessage().getText());
        assertEquals(3, asked.getInputMessage().getOptions().size());
        // Answering no closes the session without saving, so the secret in the file stays empty.
        assertTrue(s_client.send(id, new SimpleAnswer("no")).get(0).isClosed());
        assertEquals("", new WebuiProperties(new File(s_client.m_config, "webuiProperties.xml"))
                .getProvisioningApiSettings().getConsumerSecret());
    }

    @Test
    public void anUploadedCertificateIsListedShownAndDeleted() throws Exception {
        SessionUpdate start = s_client.start("SSLTruststoreConfiguration").get(0);
        String id = start.getId();
        // The truststore list starts empty, so delete is disabled.
        assertTrue(start.getTupleUpdates().isEmpty());
        assertEquals("DISABLED", command(start, "edit.delete"));

        // The FORM command import answers with a file upload handle rather than a result; the file
        // itself travels over plain HTTP.
        Integer handle = run(id, CommandId.Type.FORM, "import").get(0).getFileUploadHandle();
        assertNotNull(handle);
        String boundary = "b0undary";
        // A minimal multipart body with one file part named file, closed by the boundary followed
        // by two dashes.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"backend.cer\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + CERTIFICATE + "\r\n--" + boundary + "--\r\n";
        // The upload servlet is addressed by application id and handle, which ties the posted file
        // to the waiting session.
        assertEquals(200, s_client.send(s_client.request("/servlet/upload?applicationId=" + s_client.m_applicationId
                + "&handle=" + handle).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body))).statusCode());
        // Only this answer makes the session read the uploaded file; the update lists the
        // certificate with its host and expiry and reports the upload.
        SessionUpdate imported = s_client.send(id, new FileUploadAnswer(handle)).get(0);
        assertEquals("backend.example.test", field(imported, 1, "host"));
        assertTrue(field(imported, 1, "not_valid_after"), field(imported, 1, "not_valid_after").startsWith("2126-"));
        assertEquals("INFO: The file was uploaded.\n", messages(imported));

        // Selecting the listed record enables delete.
        assertEquals("ENABLED", command(s_client.send(id, new SelectEvent(1, false, false)).get(0), "edit.delete"));
        // open.detail reports the certificate's details as a message rather than opening a screen.
        String details = messages(run(id, CommandId.Type.STANDARD, "open.detail").get(0));
        assertTrue(details, details.contains("Subject: CN=backend.example.test"));
        // Delete asks for confirmation; answering yes empties the list and disables delete again.
        assertEquals("Delete the selected records?",
                run(id, CommandId.Type.STANDARD, "edit.delete").get(0).getInputMessage().getMessage().getText());
        SessionUpdate deleted = s_client.send(id, new SimpleAnswer("yes")).get(0);
        assertEquals(TupleUpdate.TupleState.EMPTY, deleted.getTupleUpdates().get(0).getTupleState());
        assertEquals("DISABLED", command(deleted, "edit.delete"));
    }

    @Test
    public void callsOutsideTheSessionOfTheApplicationAreRefused() throws Exception {
        try {
            // 999 names no session of the administrator's application, so the call throws instead
            // of returning updates.
            s_client.send("999", new SelectEvent(1, false, false));
            fail();
        } catch (ServerRPCException e) {
            assertEquals("No session 999", e.getMessage());
        }
    }

    @Test
    public void aGwtRpcClientGetsTheFailureOfItsCallWithTheMessage() throws Exception {
        // The serialization policy of a compiled client of the service: its exception, with the fields of the superclasses.
        File module = new File(s_client.m_dir, "gwtui");
        // GWT-RPC on the server loads the serialization policy named after the X-GWT-Permutation
        // header from the module base; listing ServerRPCException as serializable lets the
        // exception and its message reach the client.
        FileUtils.write(new File(module, "PERMUTATION.gwt.rpc"),
                "com.branerix.gwtui.shared.ServerRPCException, true\njava.lang.Exception, false\njava.lang.Throwable, false\n", "UTF-8");
        WebResourceRoot resources = ((Context) s_client.m_server.getTomcat().getHost().findChild("")).getResources();
        // Pre-resources take precedence over the web application's own /gwtui folder, so the
        // written policy is served without changing the webapp.
        resources.addPreResources(new DirResourceSet(resources, "/gwtui", module.getPath(), "/"));
        // The module base inside the payload must point at this server's /gwtui/ for the policy
        // lookup to find the file.
        String base = "http://127.0.0.1:" + s_client.m_server.getPort() + "/gwtui/";
        // The body is a serialized GWT-RPC call of getSessionList on IBackendService, as a
        // compiled client would send it, with 999 as the application.
        HttpResponse<String> answer = s_client.send(s_client.request("/gwtui/backend")
                .header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "PERMUTATION")
                .POST(HttpRequest.BodyPublishers.ofString("7|0|7|" + base + "|PERMUTATION|com.branerix.gwtui.shared.rpc.IBackendService"
                        + "|getSessionList|java.lang.String/2004016611|999|1|1|2|3|4|2|5|5|6|7|")));
        assertEquals(200, answer.statusCode());
        // GWT-RPC answers 200 even for a thrown exception and marks the payload with //EX; the
        // serialized exception carries the message.
        assertTrue(answer.body(), answer.body().matches("//EX\\[.*ServerRPCException.*\"The application 999 is not open.*"));
    }
}
