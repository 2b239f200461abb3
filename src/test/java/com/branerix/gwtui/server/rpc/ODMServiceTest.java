/*
 * Runs ODMService methods inside real HTTP requests of a logged-in session. A Probe servlet mapped
 * at /test/odm executes whatever Call the test stores in s_call and leaves the outcome in
 * s_result. call() then returns that result or rethrows it once the response is in. login() starts
 * an application for the "local" environment and returns its id. The tests connect, read document
 * data, fetch a download handle, and check the download servlet and the ODM page's close request
 * against that id. call() depends on the synchronous send finishing before s_result is read.
 */
package com.branerix.gwtui.server.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.gwtui.shared.ServerRPCException;
import com.branerix.gwtui.shared.odm.Attachment;
import com.branerix.gwtui.shared.odm.ODMObjectData;
import com.branerix.gwtui.shared.odm.Tables;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The document management (ODM) of the backend application of environment "local" (the stand-in
 * stubs/bse/odm): ODMService called within requests of the user's HTTP session, the download of an
 * attachment and the ODM page's servlet.
 */
public class ODMServiceTest {

    private static ScreensClient s_client;
    /**
     * Written by the test thread before each request and read by the servlet thread in
     * processCall.
     */
    private static Call s_call;
    /**
     * The Call's return value, or the exception it threw, for call() to hand back.
     */
    private static Object s_result;
    /**
     * Next application id for login(); it is raised on each use, so each test gets a new
     * application.
     */
    private static int s_applicationId = 200;

    /**
     * One step run against the servlet instance of the current request; it may throw.
     */
    interface Call {
        Object call(ODMService a_service) throws Exception;
    }

    /** ODMService as mapped in the application, running the test's call within the request. */
    @SuppressWarnings("serial")
    public static class Probe extends ODMService {
        /**
         * Skips RPC decoding of the payload and runs the Call with this servlet while the request
         * is current; the empty string is the whole response body. Exceptions are stored rather
         * than thrown, so call() can rethrow them on the test side.
         */
        @Override
        public String processCall(String a_payload) {
            try {
                s_result = s_call.call(this);
            } catch (Exception e) {
                s_result = e;
            }
            return "";
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        s_client = new ScreensClient(false);
        // The probe is added to the root web application, the same context as the login and
        // download servlets.
        Context context = (Context) s_client.m_server.getTomcat().getHost().findChild("");
        Tomcat.addServlet(context, "odmprobe", new Probe());
        context.addServletMappingDecoded("/test/odm", "odmprobe");
    }

    @AfterClass
    public static void stop() throws Exception {
        s_client.stop();
    }

    @Test
    public void theDocumentsOfRecordsAreReadAndAnAttachmentDownloaded() throws Exception {
        String app = login();
        // connect comes first: theOdmPageClosesTheConnection shows that without it getObjectData
        // returns null and no handle is issued.
        call(service -> { service.connect(app); return null; });
        Tables tables = new Tables();
        // Keys are table names; values are the record keys of a sales order and a customer.
        tables.put("tdsls400", "SO1001");
        tables.put("tccom110", "C100");
        ODMObjectData data = (ODMObjectData) call(service -> service.getObjectData(app, tables));
        StringBuilder files = new StringBuilder();
        for (Attachment attachment : data.getAttachments()) {
            files.append(attachment.getDocumentTitle()).append(": ").append(attachment.getFileName()).append('\n');
        }
        // Attachments come record by record in the order of the tables: both documents of the
        // sales order, then the customer's contract.
        assertEquals("Sales order SO1001: SO1001-order.txt\nSales order SO1001: SO1001-confirmation.txt\n"
                + "Customer contract: C100-contract.txt\n", files.toString());

        // The handle refers to the second attachment, the order confirmation, whose content the
        // download servlet returns.
        int handle = (Integer) call(service -> service.getDownloadFileHandle(app, data.getAttachments().get(1)));
        HttpResponse<String> file = s_client.send(s_client.request("/servlet/download?applicationId=" + app + "&handle=" + handle));
        assertEquals("Order SO1001 confirmed.\n", file.body());
        assertTrue(file.headers().firstValue("Content-Type").get().startsWith("text/plain"));
        // A handle that was never issued answers 404.
        assertEquals(404, s_client.send(s_client.request("/servlet/download?applicationId=" + app + "&handle=" + (handle + 1))).statusCode());
        try {
            // The file name exists, but under another document, so the call fails with a
            // ServerRPCException naming both.
            call(service -> service.getDownloadFileHandle(app, new Attachment("DOC2", "", "SO1001-order.txt")));
            fail();
        } catch (ServerRPCException e) {
            assertEquals("No attachment SO1001-order.txt in document DOC2", e.getMessage());
        }
    }

    @Test
    public void theOdmPageClosesTheConnection() throws Exception {
        String app = login();
        assertTrue(s_client.send(s_client.request("/servlet/odm")).body().contains("src=\"../odm/odm.nocache.js\""));
        Attachment attachment = new Attachment("DOC2", "Customer contract", "C100-contract.txt");
        // without a connection there is no object data, and no download
        assertNull(call(service -> service.getObjectData(app, new Tables())));
        // -1 is returned as the handle when no connection exists.
        assertEquals(-1, call(service -> service.getDownloadFileHandle(app, attachment)));

        call(service -> { service.connect(app); return null; });
        int handle = (Integer) call(service -> service.getDownloadFileHandle(app, attachment));
        assertNotNull(call(service -> service.getObjectData(app, new Tables())));
        // Posting method=close to the ODM page closes this application's connection.
        s_client.send(s_client.request("/servlet/odm").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("method=close&applicationId=" + app)));
        assertNull(call(service -> service.getObjectData(app, new Tables())));
        // The handle issued before the close now answers 403 rather than 404.
        assertEquals(403, s_client.send(s_client.request("/servlet/download?applicationId=" + app + "&handle=" + handle)).statusCode());
    }

    private static Object call(Call a_call) throws Exception {
        s_call = a_call;
        // The RPC content type and the X-GWT-Permutation header let the request pass
        // RemoteServiceServlet's checks and reach processCall; the body itself is ignored.
        s_client.send(s_client.request("/test/odm").header("Content-Type", "text/x-gwt-rpc; charset=utf-8")
                .header("X-GWT-Permutation", "test").POST(HttpRequest.BodyPublishers.ofString("call")));
        // An exception the Call threw is rethrown here, so tests can catch ServerRPCException as
        // if they had called the service directly.
        if (s_result instanceof Exception) {
            throw (Exception) s_result;
        }
        return s_result;
    }

    /** Starts the backend application as jsmith. @return its id */
    private static String login() throws Exception {
        String page = s_client.send(s_client.request("/servlet/login?startupArgument=local&applicationId=" + s_applicationId++)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("jsmith:jsmith-pw".getBytes("UTF-8")))).body();
        // Only the application id is extracted, since that is what ODMService and the download
        // servlet take.
        Matcher matcher = Pattern.compile("applicationId: \"(\\d+)\"").matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1);
    }
}
