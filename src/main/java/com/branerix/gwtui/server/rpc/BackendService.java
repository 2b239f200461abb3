/*
 * Serves the RPC calls of the client windows by finding the application that the call names and
 * running one of its methods. Every interface method goes through the private call helper. The
 * helper looks the application up, runs a lambda on it, and in a finally block clears the
 * thread-local application state whether the lambda returned or threw. An exception from the
 * lambda goes to handleRpcException, and if that returns, the RPC yields null. disconnect and the
 * static doDisconnect close windows and applications of an HTTP session.
 */
package com.branerix.gwtui.server.rpc;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.SaveCustomizationsInfo;
import com.branerix.gwtui.shared.SelectActivityInfo;
import com.branerix.gwtui.shared.ServerRPCException;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.dem.DemProperties;
import com.branerix.gwtui.shared.dem.ProcessDiagram;
import com.branerix.gwtui.shared.dem.Role;
import com.branerix.gwtui.shared.navigation.FolderNode;
import com.branerix.gwtui.shared.rpc.IBackendService;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

/**
 * The RPC service of the client windows: each call is served by the application (ApplicationState)
 * that the call names, within the caller's HTTP session.
 */
@SuppressWarnings("serial")
public class BackendService extends BaseService implements IBackendService {

    private static final Logger LOG = ESAPI.getLogger(BackendService.class);

    /** One call of an application. */
    private interface ApplicationCall<T> {
        /**
         * Lets a lambda throw any checked exception, which call then routes to handleRpcException.
         */
        T call(ApplicationState a_application) throws Exception;
    }

    /**
     * Runs a call on the application, with the application set on this thread while it runs.
     */
    private <T> T call(String a_applicationId, ApplicationCall<T> a_call) throws ServerRPCException {
        // This lookup sits outside the try, so whatever it throws reaches the caller directly, not
        // through handleRpcException.
        ApplicationState application = getApplicationState(a_applicationId);
        try {
            return a_call.call(application);
        } catch (Exception e) {
            // Reached only when handleRpcException returns instead of throwing; the RPC then
            // answers null, which void methods ignore.
            handleRpcException(application, e);
            return null;
        } finally {
            // Clearing here means a later request served by the same pooled thread does not start
            // with this application still set.
            ApplicationState.setThreadLocalApplicationState(null);
        }
    }

    /**
     * Closes a window of an application of the session. Without a window, or for its last window,
     * the application ends; the session ends with its last application.
     */
    public static void doDisconnect(String a_applicationId, String a_windowId, HttpSession a_session) {
        // A null result, for an id that this session's state does not hold, makes the whole call a
        // no-op.
        ApplicationState application = SessionState.getSessionState(a_session).getApplicationState(a_applicationId);
        if (application == null) {
            return;
        }
        LOG.info(Logger.EVENT_SUCCESS, "disconnect application " + a_applicationId + " window " + a_windowId);
        // A window is closed alone only when its id is given and the count is at least 2; e.g.
        // with 2 windows one is destroyed and 1 remains, while with 1 window, or an empty id, the
        // application is killed.
        if (StringUtils.isNotEmpty(a_windowId) && application.getWindowCount() > 1) {
            application.destroyWindowState(a_windowId);
        } else {
            application.kill();
        }
    }

    @Override
    public ConnectResult initUIConnection(String a_applicationId, final ClientInfo a_clientInfo) throws ServerRPCException {
        return call(a_applicationId, a -> {
            // The wait comes first, so initUIConnection runs only after waitForConnected has
            // returned.
            a.waitForConnected();
            return a.initUIConnection(a_clientInfo);
        });
    }

    @Override
    public UpdateList getStartupSessions(String a_applicationId, String a_windowId) throws ServerRPCException {
        return call(a_applicationId, a -> a.getStartupSessions(a_windowId));
    }

    @Override
    public UpdateList getSessionList(String a_applicationId, String a_windowId) throws ServerRPCException {
        return call(a_applicationId, a -> a.getSessionList(a_windowId));
    }

    @Override
    public UpdateList getFormFieldData(String a_applicationId, GetFormFieldDataCallInfo a_callInfo) throws ServerRPCException {
        return call(a_applicationId, a -> a.getFormFieldData(a_callInfo));
    }

    @Override
    public UpdateList sendCall(String a_applicationId, CallInfoBase a_callInfo) throws ServerRPCException {
        return call(a_applicationId, a -> a.sendCall(a_callInfo));
    }

    @Override
    public FolderNode getRootNodes(String a_applicationId, boolean a_includeHidden, int a_maxDepth) throws ServerRPCException {
        return call(a_applicationId, a -> a.getRootNodes(a_includeHidden, a_maxDepth));
    }

    @Override
    public FolderNode getChildNodes(String a_applicationId, FolderNode a_parent) throws ServerRPCException {
        return call(a_applicationId, a -> a.getChildNodes(a_parent));
    }

    @Override
    public boolean hideMenu(String a_applicationId, int a_menuId) throws ServerRPCException {
        // hideMenu and killSessions are the only calls that also pass the application id on to the
        // application.
        return call(a_applicationId, a -> a.hideMenu(a_applicationId, a_menuId));
    }

    @Override
    public String getPackageVersion(String a_applicationId, String a_package) throws ServerRPCException {
        return call(a_applicationId, a -> a.getPackageVersion(a_package));
    }

    @Override
    public void killSessions(String a_applicationId, HashSet<String> a_sessionIds) throws ServerRPCException {
        // Void RPCs return null from the lambda only to fit the generic result of ApplicationCall.
        call(a_applicationId, a -> {
            a.killSessions(a_applicationId, a_sessionIds);
            return null;
        });
    }

    @Override
    public ProcessDiagram getProcessDiagram(String a_applicationId, String a_diagramId) throws ServerRPCException {
        return call(a_applicationId, a -> a.getProcessDiagram(a_diagramId));
    }

    @Override
    public String getDemHelp(String a_applicationId, String a_helpId) throws ServerRPCException {
        return call(a_applicationId, a -> {
            // A missing help element is answered with null, not with empty text.
            Element help = a.getDemHelp(a_helpId);
            if (help == null) {
                return null;
            }
            StringWriter text = new StringWriter();
            // An identity Transformer with default output settings writes the element and its
            // subtree as text; a transformer failure goes to handleRpcException like any other.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(help), new StreamResult(text));
            return text.toString();
        });
    }

    @Override
    public List<Role> getRoles(String a_applicationId, String a_roleGroup) throws ServerRPCException {
        return call(a_applicationId, a -> a.getRoles(a_roleGroup));
    }

    @Override
    public DemProperties getDemProperties(String a_applicationId, String a_property) throws ServerRPCException {
        return call(a_applicationId, a -> a.getDemProperties(a_property));
    }

    @Override
    public String setActivityContext(String a_applicationId, SelectActivityInfo a_info) throws ServerRPCException {
        return call(a_applicationId, a -> a.setActivityContext(a_info));
    }

    @Override
    public void saveCustomizations(String a_applicationId, SaveCustomizationsInfo a_info) throws ServerRPCException {
        call(a_applicationId, a -> {
            a.saveCustomizations(a_info);
            return null;
        });
    }

    @Override
    public String getSystemMessage(String a_applicationId) throws ServerRPCException {
        return call(a_applicationId, a -> a.getSystemMessage());
    }

    @Override
    public String setNonInteruptingMessageMode(String a_applicationId, boolean a_mode) throws ServerRPCException {
        return call(a_applicationId, a -> a.setNonInteruptingMessageMode(a_mode));
    }

    @Override
    public void enableLogging(String a_applicationId) throws ServerRPCException {
        call(a_applicationId, a -> {
            a.enableLogging();
            return null;
        });
    }

    @Override
    public void setDebuggingPort(String a_applicationId, int a_port) throws ServerRPCException {
        call(a_applicationId, a -> {
            a.setDebuggingPort(a_port);
            return null;
        });
    }

    @Override
    public void disconnect(String a_applicationId, String a_windowId) throws ServerRPCException {
        // The application must be of this session; it is then closed as the web service closes its
        // own.
        call(a_applicationId, a -> null);
        // Runs only after the lookup in call has passed; getSession(false) gives the caller's
        // existing session and never creates a new one.
        doDisconnect(a_applicationId, a_windowId, getThreadLocalRequest().getSession(false));
    }
}
