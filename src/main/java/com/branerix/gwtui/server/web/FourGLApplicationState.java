/*
 * Runs an application's sessions inside the web server itself. A getFormFieldData call creates a
 * session through createSession, registers it under a new numeric id and starts it. Later calls
 * reach that session by its id. After each call, pending updates from ended sessions and from
 * every live session are gathered and passed to dispatchUpdateList for the calling window. All
 * session state is guarded by the instance lock, and the features of other application kinds, such
 * as diagrams, roles and downloads, are answered with null, false or nothing.
 */
package com.branerix.gwtui.server.web;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.io.FileDownloader;
import com.branerix.gwtui.server.io.FileUploader;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.SaveCustomizationsInfo;
import com.branerix.gwtui.shared.SelectActivityInfo;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.dem.DemProperties;
import com.branerix.gwtui.shared.dem.ProcessDiagram;
import com.branerix.gwtui.shared.dem.Role;
import com.branerix.gwtui.shared.navigation.FolderNode;
import com.branerix.gwtui.shared.navigation.SessionNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

/**
 * An application whose sessions are FourGLWebSessions that the web server runs itself (the admin
 * and the user settings applications): it starts its sessions by code, passes them the client's
 * calls and sends their updates to the windows they belong to.
 */
public abstract class FourGLApplicationState extends ApplicationState {

    /**
     * Live sessions by id. Insertion order means their updates are gathered in the order the
     * sessions started.
     */
    private final LinkedHashMap<String, FourGLWebSession> m_sessions = new LinkedHashMap<String, FourGLWebSession>();
    /**
     * Final updates of sessions that have ended. They are held here until the next collectUpdates,
     * because an ended session is no longer in m_sessions to be asked.
     */
    private final List<SessionUpdate> m_endedUpdates = new ArrayList<SessionUpdate>();
    /**
     * Pre-incremented, so the first id is 1, and ids are not reused while the application lives.
     */
    private int m_nextSessionId = 0;

    public FourGLApplicationState(String a_applicationId, SessionState a_sessionState) {
        super(a_applicationId, a_sessionState);
    }

    /**
     * @return the session of the code, started with the arguments of its start (which may be null),
     * or null if the application has no such session.
     */
    protected abstract FourGLWebSession createSession(String a_code, List<String> a_arguments);

    /** A menu of sessions, under the code of the menu. */
    protected FolderNode createMenu(String a_code, String... a_sessionCodes) {
        FolderNode menu = new FolderNode();
        menu.setCode(a_code);
        menu.setDescription(getLabel(a_code));
        for (String code : a_sessionCodes) {
            SessionNode session = new SessionNode();
            session.setCode(code);
            session.setDescription(getLabel(code));
            // Order is 1-based by position: the first session code gets 1 and the second gets 2.
            session.setOrder(menu.getChildren().size() + 1);
            menu.addChild(session);
        }
        // The whole menu is built here and marked loaded, which fits getChildNodes returning any
        // folder unchanged.
        menu.setChildrenLoaded(true);
        return menu;
    }

    synchronized void startSession(FourGLWebSession a_session, FourGLWebSession a_parent, boolean a_zoom) {
        String id = String.valueOf(++m_nextSessionId);
        // The session is registered before start runs, so it can already be found or ended while
        // it starts.
        m_sessions.put(id, a_session);
        a_session.start(id, a_parent, a_zoom);
    }

    synchronized void endSession(FourGLWebSession a_session) {
        m_sessions.remove(a_session.getId());
        // The update is taken now, since the session has just left the map that collectUpdates
        // scans.
        SessionUpdate update = a_session.takeSessionUpdate();
        if (update != null) {
            m_endedUpdates.add(update);
        }
    }

    /**
     * Starts a session for the window of the call.
     */
    protected synchronized UpdateList startSession(String a_windowId, String a_code, List<String> a_arguments, int a_lines) {
        FourGLWebSession session = createSession(a_code, a_arguments);
        if (session == null) {
            throw new IllegalArgumentException("Unknown session " + a_code);
        }
        // Zero or less keeps the session's own row limit.
        if (a_lines > 0) {
            session.setMaxTuples(a_lines);
        }
        // Started without a parent session and not zoomed; the lock is reentrant, so the nested
        // synchronized call does not block.
        startSession(session, null, false);
        return collectUpdates(a_windowId);
    }

    /**
     * The pending updates of all sessions, sent to the windows that hold them; the updates for the
     * window of the call come back.
     */
    private UpdateList collectUpdates(String a_windowId) {
        UpdateList list = new UpdateList();
        // Ended sessions' updates come first, then live ones in start order. All callers hold the
        // instance lock, which this unsynchronized method relies on.
        for (SessionUpdate update : m_endedUpdates) {
            list.addUpdate(update);
        }
        m_endedUpdates.clear();
        // A copy is iterated so the map can change while updates are taken without a
        // ConcurrentModificationException.
        for (FourGLWebSession session : new ArrayList<FourGLWebSession>(m_sessions.values())) {
            SessionUpdate update = session.takeSessionUpdate();
            if (update != null) {
                list.addUpdate(update);
            }
        }
        return dispatchUpdateList(a_windowId, list);
    }

    @Override
    public UpdateList getFormFieldData(GetFormFieldDataCallInfo a_callInfo) throws Exception {
        // Every such call starts a fresh session, chosen by its code.
        return startSession(a_callInfo.getWindowId(), a_callInfo.getSessionCode(), a_callInfo.getArguments(), a_callInfo.getLines());
    }

    @Override
    public synchronized UpdateList sendCall(CallInfoBase a_callInfo) throws Exception {
        // The call and the collection of its updates share one lock, so no other call's changes
        // slip in between. An id that ended or was never issued is an error.
        FourGLWebSession session = m_sessions.get(a_callInfo.getSessionId());
        if (session == null) {
            throw new IllegalArgumentException("No session " + a_callInfo.getSessionId());
        }
        session.handleCall(a_callInfo);
        return collectUpdates(a_callInfo.getWindowId());
    }

    /** Also the updates that sessions made outside a call of the client (see ConfigManager.ChangeListener). */
    @Override
    public synchronized UpdateList getSessionList(String a_windowId) {
        return collectUpdates(a_windowId);
    }

    @Override
    public UpdateList getStartupSessions(String a_windowId) throws Exception {
        // No sessions start on their own at startup; only the pending updates are returned.
        return getSessionList(a_windowId);
    }

    @Override
    public synchronized void killSessions(String a_applicationId, Set<String> a_sessionIds) throws Exception {
        // The application id is not used, and ids with no live session are skipped.
        for (String id : a_sessionIds) {
            FourGLWebSession session = m_sessions.remove(id);
            if (session != null) {
                session.destroy();
            }
        }
    }

    @Override
    public synchronized void destroy() {
        // Every live session is destroyed before the map is cleared and the base state is
        // destroyed.
        for (FourGLWebSession session : m_sessions.values()) {
            session.destroy();
        }
        m_sessions.clear();
        super.destroy();
    }

    @Override
    public FolderNode getChildNodes(FolderNode a_parent) throws Exception {
        // The menus are loaded whole.
        return a_parent;
    }

    @Override
    public void waitForConnected() throws Exception {
    }

    @Override
    public ConnectResult initUIConnection(ClientInfo a_clientInfo) throws Exception {
        return new ConnectResult();
    }

    @Override
    public String getPackageVersion(String a_package) throws Exception {
        return null;
    }

    @Override
    public ProcessDiagram getProcessDiagram(String a_diagramId) throws Exception {
        return null;
    }

    @Override
    public Element getDemHelp(String a_helpId) throws Exception {
        return null;
    }

    @Override
    public List<Role> getRoles(String a_roleGroup) throws Exception {
        return null;
    }

    @Override
    public void saveCustomizations(SaveCustomizationsInfo a_info) throws Exception {
    }

    @Override
    public String getSystemMessage() throws Exception {
        return null;
    }

    @Override
    public String setNonInteruptingMessageMode(boolean a_mode) throws Exception {
        return null;
    }

    @Override
    public DemProperties getDemProperties(String a_property) throws Exception {
        return null;
    }

    @Override
    public String setActivityContext(SelectActivityInfo a_info) throws Exception {
        return null;
    }

    /** Hands an upload to the uploader (a FileUploader resource) of its handle. */
    @Override
    public FileUploader getFileUploader() {
        // The handle is looked up at each upload. A handle whose resource is gone or is not a
        // FileUploader, null included, fails with an IOException.
        return (a_handle, a_fileName, a_content) -> {
            Resource resource = getObjectFromHandle(a_handle);
            if (!(resource instanceof FileUploader)) {
                throw new IOException("No upload under handle " + a_handle);
            }
            ((FileUploader) resource).upload(a_handle, a_fileName, a_content);
        };
    }

    @Override
    public FileDownloader getFileDownloader(ServletContext a_servletContext) {
        // No downloader is given, so this application offers no downloads.
        return null;
    }

    @Override
    public boolean hideMenu(String a_appId, int a_menuId) throws Exception {
        // No menu entry is ever hidden.
        return false;
    }
}
