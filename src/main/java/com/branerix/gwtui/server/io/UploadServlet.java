/*
 * Checks that the session's application is authenticated, then streams the multipart part named
 * file to that application's FileUploader under the given handle. On success it answers with the
 * plain text OK.
 */
package com.branerix.gwtui.server.io;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Receives a file that the client uploads for its application: a multipart POST with the
 * parameters applicationId and handle (given by the session that asked for the file) and the part
 * file. The application's FileUploader takes it.
 */
@SuppressWarnings("serial")
public class UploadServlet extends HttpServlet {
    private static final Logger LOG = ESAPI.getLogger(UploadServlet.class);

    @Override
    protected void doPost(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException {
        HttpSession session = a_request.getSession(false);
        // Without an existing session, a known and authenticated application, and an uploader, the
        // request is refused with 403 before the body is read.
        ApplicationState application = session == null ? null
                : SessionState.getSessionState(session).getApplicationState(a_request.getParameter("applicationId"));
        FileUploader uploader = application != null && application.isAuthenticated() ? application.getFileUploader() : null;
        if (uploader == null) {
            a_response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        try {
            Part part = a_request.getPart("file");
            // Try-with-resources closes the part's stream even when the uploader throws.
            try (InputStream content = part.getInputStream()) {
                uploader.upload(Integer.parseInt(a_request.getParameter("handle")), part.getSubmittedFileName(), content);
            }
        } catch (Exception e) {
            // Any failure, such as a missing part or a handle that is not a number, is logged and
            // sent back as 400 with the exception's message. The return stops OK from being
            // written afterwards.
            LOG.error(Logger.EVENT_FAILURE, "Upload failed", e);
            a_response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        a_response.setContentType("text/plain");
        a_response.getWriter().print("OK");
    }
}
