package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.HasUser;
import com.branerix.gwtui.server.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.StringRenderer;

/**
 * A client to the IFS STS. This client uses a basic authentication scheme (username, password)
 * to communicate with the STS. The IDP service address and the Relying Party ID are read from
 * the IFS configuration files.
 */
public class BasicStsClient implements HasUser {

    private static final Logger LOG = ESAPI.getLogger(BasicStsClient.class);

    private static final String TEMPLATE = "com/branerix/gwtui/server/ifs/sts_soapxml.stg";
    private static final char DELIMITER = '%';
    private final STGroup m_template =
            new STGroupFile(TEMPLATE, DELIMITER, DELIMITER);
    private final String m_rpid;           // The ID of this service on the IDP. Also referred to as Relying Party ID.
    private final String m_service;     // The (public) IDP service
    private Exception lastException;

    /* *****************************************************************
     * public API
     * *****************************************************************/


    /**
     * Creates a new STS client from the specified configuration directory. For this purpose, the
     * IDP and SP configuration files are read.
     *
     * @param ifsConfigDir
     *            the directory containing the IFS configuration files
     */
    public BasicStsClient(File ifsConfigDir) {
        this(new IfsIdpFile(ifsConfigDir).getBaseUrl() + "13/usernamemixed", new IfsSpFile(
                ifsConfigDir).getEntityId());
    }


    /**
     * Creates a new basic STS client from input values.
     *
     * @param service
     *            the (public) IDP service
     * @param rpid
     *            the ID of this service on the IDP
     */
    BasicStsClient(String service, String rpid) {
        m_template.registerRenderer(String.class, new StringRenderer());
        m_rpid = rpid;
        m_service = service;
    }

    /**
     * Authenticates a user by sending the supplied username/password to the STS. If the result of
     * this operation is a SAML token, then the user is authenticated. Otherwise, it is not.
     *
     * Consumers of this API should call the {@link #getLastException()} to retrieve possible
     * exceptions in case of processing errors with (a) the local configuration or (b) the request
     * message.
     *
     * @param user
     *            the user to authenticate
     * @return true if and only if the user is authenticated by means of a SAML token
     */
    @Override
    public boolean isAuthenticated(User user) {
        String message = buildMessage(user.getName(), user.getPassword());
        boolean authenticated = false;
        lastException = null;

        try {
            String response = sendMessage(message);
            authenticated = response.contains("urn:oasis:names:tc:SAML:2.0:assertion");
        } catch (IOException e) {
            LOG.error(Logger.EVENT_FAILURE, "Failure to authenticate " + user, e);
            lastException = e;
        }

        return authenticated;
    }

    // from interface HasUser
    @Override
    public Exception getLastException() {
        return lastException;
    }

    private String sendMessage(String message) throws IOException {
        String result = "";
        URL url = new URL(m_service);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        connection.setDoOutput(true);
        connection.connect();

        OutputStream out = connection.getOutputStream();

        try {
            IOUtils.copy(new StringReader(message), out, "UTF-8");
        } finally {
            IOUtils.closeQuietly(out);
        }

        InputStream in = connection.getInputStream();
        try {
            result = IOUtils.toString(in, "UTF-8");
        } finally {
            IOUtils.closeQuietly(in);
        }

        return result;
    }

    /**
     * Creates a RST message with basic authentication attributes (username, password) and a STS
     * endpoint.
     *
     * @return a RST message formatted as a SOAP envelope
     */
    String buildMessage(String username, String password) {
        ST message = m_template.getInstanceOf("rst_issue");

        // the public URL of the IDP
        message.add("address", m_service);
        // target of request: relying party ID or entity ID which is this service
        message.add("endpoint", m_rpid);
        message.add("username", username);
        message.add("password", password);
        message.add("uuid", "uuid-" + UUID.randomUUID().toString());

        return message.render();
    }

    @Override
    public String toString() {
        return "AD FS 2.0 STS (" + m_rpid + ")";
    }
}
