package com.branerix.gwtui.server.rpc;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.shared.ServerRPCException;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import javax.servlet.http.HttpSession;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Base of the GWT RPC services: finds the application of a call in the caller's HTTP session and
 * turns failures into the client's exception.
 */
@SuppressWarnings("serial")
public abstract class BaseService extends RemoteServiceServlet {

    private static final Logger LOG = ESAPI.getLogger(BaseService.class);

    /**
     * The application of the caller's session, set on this thread; callers reset the thread's
     * application to null when done. Only an authenticated application is served.
     */
    protected ApplicationState getApplicationState(String a_applicationId) throws ServerRPCException {
        HttpSession session = getThreadLocalRequest().getSession(false);
        ApplicationState application = null;
        if (session != null) {
            application = SessionState.getSessionState(session).getApplicationState(a_applicationId);
        }
        if (application == null || !application.isAuthenticated()) {
            LOG.warning(Logger.SECURITY_FAILURE, "No application " + a_applicationId + " in the session");
            throw new ServerRPCException("The application " + a_applicationId + " is not open (the session may have expired).");
        }
        ApplicationState.setThreadLocalApplicationState(application);
        return application;
    }

    /**
     * Logs the failure of a call and throws it on to the client.
     */
    protected void handleRpcException(ApplicationState a_application, Exception a_exception) throws ServerRPCException {
        LOG.error(Logger.EVENT_FAILURE, "Call of application " + a_application.getApplicationId() + " failed", a_exception);
        if (a_exception instanceof ServerRPCException) {
            throw (ServerRPCException) a_exception;
        }
        throw new ServerRPCException(a_exception.getMessage() != null ? a_exception.getMessage() : a_exception.toString());
    }
}
