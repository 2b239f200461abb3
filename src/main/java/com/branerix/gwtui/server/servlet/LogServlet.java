package com.branerix.gwtui.server.servlet;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.login.GwtHtmlWriter;
import com.branerix.gwtui.server.login.Utils;
import com.branerix.gwtui.shared.LogEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Servlet for handling specific log related requests.
 */
public class LogServlet extends HttpServlet {
    private static final Logger LOG = ESAPI.getLogger(LogServlet.class);

    /**
     * Constructor.
     */
    public LogServlet() {
        super();
    }

    /**
     * Process get request.
     *
     * @param a_request
     *            request
     * @param a_response
     *            response
     * @throws IOException
     *             if the sending of response fails
     */
    @Override
    public void doGet(final HttpServletRequest a_request, final HttpServletResponse a_response)
            throws IOException {
        LOG.debug(Logger.EVENT_SUCCESS, "doGet()");
        // getSession() with no argument creates a session when the request has none.
        final HttpSession session = a_request.getSession();

        if (session != null) {
            final SessionState sessionState = SessionState.getSessionState(session);
            final ApplicationState application = sessionState.getApplicationState(a_request.getParameter("applicationId"));

            if (application != null) {
                // Binds the application state to this request thread before any processing that
                // may read it.
                ApplicationState.setThreadLocalApplicationState(application);

                // For an unknown or unauthenticated application nothing is written, and the
                // response stays empty.
                if (application.isAuthenticated()) {
                    processRequest(application, a_request, a_response);
                }
            }
        }
    }

    /**
     * Process the (authenticated) request.
     *
     * @param application current application state (never null)
     * @param a_request request (never null)
     * @param a_response response (never null)
     * @throws IOException if the sending of response fails
     */
    private void processRequest(final ApplicationState application, final HttpServletRequest a_request, final HttpServletResponse a_response)
            throws IOException {
        // Any value of download, even an empty one, sends the log as a file. Without the
        // parameter, the HTML log page is written instead.
        if (a_request.getParameter("download") != null) {
            sendLogEntries(a_response, application.getLogEntries(0, -1));
        } else {
            GwtHtmlWriter.writeLogHtmlDocument(a_response, Utils.getLanguageString(a_request), Utils.getLocaleLocale(a_request), application.getApplicationId());
        }
    }

    /**
     * Send the specified log entries to I/O stream.
     *
     * @param a_response
     *            response
     * @param entries
     *            log entries
     * @throws IOException
     *             if the sending of response fails
     */
    private void sendLogEntries(final HttpServletResponse a_response, final LogEntry[] entries) throws IOException {
        // Created per call because SimpleDateFormat instances are not thread-safe.
        final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        a_response.setContentType("text/plain; charset=utf-8");
        // These headers together with an Expires date of 0 keep browsers and proxies from serving
        // a stale copy of the log.
        a_response.setHeader("Pragma", "no-cache");
        a_response.setHeader("Cache-Control", "no-cache");
        a_response.setDateHeader("Expires", 0);
        a_response.setHeader("Content-Disposition", "attachment; filename=log.txt");
        OutputStream os = a_response.getOutputStream();
        Writer out = new OutputStreamWriter(os, "UTF-8");

        for (LogEntry entry : entries) {
            // The level is left-aligned and padded to five characters, so "INFO" becomes "INFO ".
            // %n ends each entry with the platform line separator. A null stack trace is written
            // as the text null.
            out.write(String.format("%-5s %s %s %s %s%n",
                                    entry.getLevel(), timestampFormat.format(new Date(entry.getTimestamp())),
                                    entry.getLoggerName(), entry.getMessage(), entry.getStacktrace()));
        }

        // Closing the writer first flushes its buffered characters to the stream.
        IOUtils.closeQuietly(out);
        IOUtils.closeQuietly(os);
    }
}
