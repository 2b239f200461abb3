/*
 * Checks that the request's session holds an authenticated application, then passes the numeric
 * handle to that application's FileDownloader, which writes the response.
 */
package com.branerix.gwtui.server.io;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Sends a file that an application handed to its client by handle: a GET with the parameters
 * applicationId and handle. The application's FileDownloader sends it.
 */
@SuppressWarnings("serial")
public class DownloadServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException {
        HttpSession session = a_request.getSession(false);
        // With getSession(false), a request without a session gets none created. If the session,
        // application, authentication or downloader is missing, the request ends in 403.
        ApplicationState application = session == null ? null
                : SessionState.getSessionState(session).getApplicationState(a_request.getParameter("applicationId"));
        FileDownloader downloader = application != null && application.isAuthenticated()
                ? application.getFileDownloader(getServletContext()) : null;
        if (downloader == null) {
            a_response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        try {
            downloader.download(Integer.parseInt(a_request.getParameter("handle")), a_response);
        } catch (NumberFormatException | FileNotFoundException e) {
            // A handle that is absent, is not a number, or names no file becomes 404.
            a_response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
