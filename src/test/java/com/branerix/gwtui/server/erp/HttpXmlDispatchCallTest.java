/*
 * Sends provisioning API requests through BackendHttpService to the environment "local". That
 * environment is read from a temporary webuiProperties.xml with backend stubs/bse, user jsmith and
 * a password stored in encrypted form. request() turns a JSON body into an XML element with
 * JsonUtil before building an HttpXmlRequest. Responses carry XML bodies, which are turned back
 * into JSON for comparison. The password given to service() decides whether the backend login
 * succeeds, and a refused login comes back as status 500 with a JSON error body.
 */
package com.branerix.gwtui.server.erp;

import static org.junit.Assert.assertEquals;

import com.branerix.erpln.util.XmlUtil;
import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.provisioning.BackendHttpService;
import com.branerix.gwtui.server.util.JsonUtil;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * HTTP requests of the provisioning API dispatched to the backend (HttpRequestHandler.HandleRequest)
 * with the environment's service user, as BackendHttpService does.
 */
public class HttpXmlDispatchCallTest {

    @Test
    public void requestsReachTheBackendAndItsAnswerComesBack() throws Exception {
        // The tenant T1 is created, deleted through a POST to its delete path, and then no longer
        // found.
        BackendHttpService service = service("jsmith-pw");
        HttpXmlResponse created = service.dispatch(request("POST", "/provision/v2/tenants/T1", "{\"name\": \"Tenant one\"}"));
        assertEquals(201, created.getStatusCode());
        assertEquals("application/json", created.getHeaders().get("Content-Type"));
        assertEquals("{\"name\" : \"Tenant one\"}", JsonUtil.xmlToJson(created.getBody()));
        assertEquals(200, service.dispatch(request("POST", "/provision/v2/tenants/T1/delete", null)).getStatusCode());
        HttpXmlResponse missing = service.dispatch(request("GET", "/provision/v2/tenants/T1", null));
        assertEquals(404, missing.getStatusCode());
        // The request is built with version 1.1, and the response reports the same.
        assertEquals("1.1", missing.getHttpVersion());
    }

    @Test
    public void arrayItemsAndLiteralsReachTheBackend() throws Exception {
        JsonObject tenant = answer(service("jsmith-pw").dispatch(request("POST", "/provision/v2/tenants/T2",
                "{\"regions\": [\"eu\", 7, false], \"active\": true, \"name\": \"Tenant two\", \"quota\": [2.5, 3000000000]}")));
        // Numbers and booleans inside arrays come back as strings, and so does the literal true: 7
        // becomes "7", false becomes "false", and 3000000000, beyond int range, becomes
        // "3000000000".
        assertEquals("[\"eu\",\"7\",\"false\"] true Tenant two [\"2.5\",\"3000000000\"]",
                tenant.getJsonArray("regions") + " " + tenant.getString("active") + " " + tenant.getString("name")
                + " " + tenant.getJsonArray("quota"));
    }

    @Test
    public void quotesAndLeadingZerosComeBackAsSent() throws Exception {
        JsonObject tenant = answer(service("jsmith-pw").dispatch(request("POST", "/provision/v2/tenants/T3",
                "{\"name\": \"The \\\"third\\\"\", \"zip\": \"0123\"}")));
        // Escaped quotes survive both conversions, and "0123" keeps its leading zero because it
        // was sent as a string.
        assertEquals("The \"third\" 0123", tenant.getString("name") + " " + tenant.getString("zip"));
    }

    @Test
    public void aRefusedLoginIsAnInternalServerError() throws Exception {
        HttpXmlResponse refused = service("wrong").dispatch(request("GET", "/provision/v2/tenants", null));
        assertEquals(500, refused.getStatusCode());
        assertEquals("{\"code\" : 500,\"message\" : \"Login failed for user jsmith\"}", JsonUtil.xmlToJson(refused.getBody()));
    }

    private static BackendHttpService service(String a_password) throws Exception {
        File file = new File(Files.createTempDirectory("dispatch").toFile(), "webuiProperties.xml");
        FileUtils.write(file, "<webui><environments><environment><name>local</name><bse>stubs/bse</bse><user>jsmith</user><password>"
                + PasswordEncryption.getEncryptionPassword(a_password) + "</password></environment></environments></webui>", "UTF-8");
        BackendHttpService service = new BackendHttpService(new WebuiProperties(file).getNamedEnvironment("local"));
        // The folder is deleted once the Environment is obtained, so later dispatches rely only on
        // that object.
        FileUtils.deleteQuietly(file.getParentFile());
        return service;
    }

    /** The answer's body as the provisioning API sends it (BackendHttpOperation). */
    private static JsonObject answer(HttpXmlResponse a_response) throws Exception {
        StringWriter json = new StringWriter();
        // The writer overload of xmlToJson produces the text that javax.json then parses into an
        // object.
        JsonUtil.xmlToJson(a_response.getBody(), json);
        return Json.createReader(new StringReader(json.toString())).readObject();
    }

    private static HttpXmlRequest request(String a_method, String a_uri, String a_json) {
        // A null JSON body gives a null XML body, which is the case for GET and for the delete
        // POST.
        Element body = a_json == null ? null : JsonUtil.jsonToXml(new StringReader(a_json));
        return new HttpXmlRequest("1.0", a_method, a_uri, "1.1", "Cloud_Provisioning", new HashMap<String, String>(), body);
    }
}
