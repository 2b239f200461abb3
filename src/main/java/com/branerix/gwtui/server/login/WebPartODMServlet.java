/*
 * Renders the ODM HTML page on GET and handles an ODM close request on POST, scoped to one
 * application in the caller's existing HTTP session. A close POST finds the session's state for
 * the given application id and, if it is an ERP application, closes its ODM connection. The
 * application is set as the thread's current application while it closes, and that thread-local is
 * cleared again whether or not the close succeeds.
 */
package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.erp.ERPApplicationState;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class WebPartODMServlet extends HttpServlet
{
   /**
    * One static logger is shared by every instance of the servlet.
    */
   static private final Logger LOG = ESAPI.getLogger(WebPartODMServlet.class);

    @Override
    public void doGet(HttpServletRequest a_request, HttpServletResponse a_response) 
            throws IOException 
    {
            LOG.debug(Logger.EVENT_SUCCESS, "doGet()"); 
            // Language and locale come from the request; the -1 and false arguments are passed to
            // the writer unchanged.
            GwtHtmlWriter.writeODMHtmlDocument(a_response, Utils.getLanguageString(a_request), 
                    Utils.getLocaleLocale(a_request), -1, false);
    }

    @Override
    public final void doPost(
            HttpServletRequest request,
            HttpServletResponse response) throws IOException
    {
        String applicationId = request.getParameter("applicationId");
        String method = request.getParameter("method");
        // Any other method value, including a missing parameter, ends the POST without writing
        // anything to the response.
        if ("close".equals(method))
        {
            try 
            {
                // Passing false means a close request never creates a session; with no session
                // there is nothing to close.
                HttpSession session = request.getSession(false);
                if (session != null)
                {
                    final SessionState sessionState = SessionState.getSessionState(session);
                    ApplicationState application = sessionState.getApplicationState(applicationId);
                    if (application != null && application instanceof ERPApplicationState)
                    {
                        // The application is made the thread's current application before closing,
                        // so code that runs on this thread during the close can reach it.
                        ApplicationState.setThreadLocalApplicationState(application);
                        ((ERPApplicationState)application).closeOdmConnection();
                    }
                }
            } finally
            {
                // Cleared in finally so the worker thread does not carry this application into a
                // later request, even when the close throws or no state was set.
                ApplicationState.setThreadLocalApplicationState(null);
            }
        }
    }
}
