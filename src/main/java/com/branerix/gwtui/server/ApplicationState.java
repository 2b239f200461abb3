package com.branerix.gwtui.server;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.io.FileDownloader;
import com.branerix.gwtui.server.io.FileUploader;
import com.branerix.gwtui.shared.ApplicationUpdate;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.LogEntry;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SaveCustomizationsInfo;
import com.branerix.gwtui.shared.SelectActivityInfo;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.Update;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.WindowUpdate;
import com.branerix.gwtui.shared.dem.DemProperties;
import com.branerix.gwtui.shared.dem.ProcessDiagram;
import com.branerix.gwtui.shared.dem.Role;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.spi.LoggingEvent;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

/**
 * Holds the state of one application opened by a browser client within a
 * session.<p>
 * An application can have several windows open at the same time (for example
 * several browser tabs); updates are dispatched to the WindowState they belong
 * to.
 *
 */
public abstract class ApplicationState implements IsHandleStore {
    private static final Logger LOG =
        ESAPI.getLogger(ApplicationState.class);

    /**
     * Holds the state of the request being served on this thread. Callers must reset it to null
     * when done, because pooled threads would otherwise carry it into unrelated requests.
     */
    private static final ThreadLocal<ApplicationState> s_perThreadApplication =
        new ThreadLocal<ApplicationState>();

    /** The static number var for getNextApplicationId(). */
    private static int s_nextAppId = 0;

    private final String m_applicationId;

    private final SessionState m_sessionState;

    private final SimpleHandleStore m_handleStore = new SimpleHandleStore();

    private AuthenticationType m_authType = AuthenticationType.BACKEND;
    private boolean m_authenticated = false;
    private Locale m_locale = Locale.ENGLISH;
    /**
     * This starts with the ENGLISH default. setLocale() builds a new resolver so labels follow the
     * new locale.
     */
    private LabelResolver m_labelResolver = new LabelResolver(m_locale);
    private User m_user;

    /** HashMap of all the windows opened in this ApplicationState. */
    private HashMap<String, WindowState> m_windows =
        new HashMap<String, WindowState>();

    /** Number var for getNextWindowId(). */
    private int m_nextWindowId = 0;
    private MessageWindowState m_messageState = new MessageWindowState();

    private Date m_startTime = new Date();

    private String m_userAgent;
    private EventLog m_eventLog;
    private String m_clientHostname;
    private String m_clientAddress;

    /**
     * Set ApplicationState on current thread. This allows other code to
     * retrieve the state for logging purposes.
     * @param state Threads current state
     */
    public static void setThreadLocalApplicationState(ApplicationState state) {
        // The thread-local state and the ESAPI current user are set together. A null state also
        // clears the ESAPI user, so log lines from this thread stop naming a user.
        s_perThreadApplication.set(state);
        if (state == null) {
            ESAPI.authenticator().clearCurrent();
        } else {
            // This goes through getCurrentUser(), which dereferences m_user. A non-null state
            // passed here must already have been given a user via setAuthenticated().
            ESAPI.authenticator().setCurrentUser(state.getCurrentUser());
        }
    }

    /**
     * Get ApplicationState for currently executing thread.
     * @return ApplicationState for current thread or null if not set.
     */
    public static ApplicationState getThreadLocalApplicationState() {
        return s_perThreadApplication.get();
    }

    /**
     * This method is static and synchronized so you are sure that the
     * applicationId's are unique.
     */
    public static synchronized String getNextApplicationId() {
        // The counter is pre-incremented, so the first id is "1". The class-level lock keeps two
        // concurrent callers from getting the same id.
        return String.valueOf(++s_nextAppId);
    }

    /**
     * @param a_applicationId The ID of this app
     * @param a_sessionState The session state in which this application state
     * resides.
     */
    public ApplicationState(String a_applicationId, SessionState a_sessionState) {
        m_applicationId = a_applicationId;
        m_sessionState = a_sessionState;
    }

    /** The url applicationId. */
    public String getApplicationId() {
        return m_applicationId;
    }

    public void setAuthType(AuthenticationType authType) {
        m_authType = authType;
    }

    /** The kind of athentication being used. */
    public AuthenticationType getAuthType() {
        return m_authType;
    }

    /**
     * Get if the user has authenticated.
     */
    public boolean isAuthenticated() {
        return m_authenticated;
    }

    /** Set if the user has authenticated. */
    public void setAuthenticated(User a_user) {
        m_authenticated = true;
        m_user = a_user;
    }

    /**
     * Get config manager of the session.
     */
    public ConfigManager getConfigManager() {
        return m_sessionState.getConfigManager();
    }

    /**
     * Enable event logging for this client and elevate the log levels
     */
    public void enableLogging() {
        // Only the first call creates the log and raises the log level; later calls do nothing. If
        // EventLog cannot be created, the level is left as is and the next call tries again.
        if (m_eventLog == null) {
            try {
                m_eventLog = new EventLog();
                getConfigManager().elevateLogLevel();
            } catch (IOException ex) {
                LOG.error(Logger.EVENT_FAILURE,
                    "Unable to create application event log for client", ex);
            }
        }
    }

    public void appendLog(LoggingEvent event) {
        if (m_eventLog != null) {
            m_eventLog.append(event);
        }
    }

    public LogEntry[] getLogEntries(int from, int count) {
        // Without logging enabled, readers get an empty array and a size of 0, never null.
        return m_eventLog != null ? m_eventLog.getEntries(from, count) : new LogEntry[0];
    }

    public int getLogSize() {
        return m_eventLog != null ? m_eventLog.size() : 0;
    }

    @Override
    public synchronized void destroy() {
        // Releases the handle resources before the windows.
        m_handleStore.destroy();
        if (m_eventLog !=null) {
            m_eventLog.destroy();
            m_eventLog = null;
        }
        // Runs even if enableLogging() never raised the level.
        getConfigManager().revertLogLevel();
        for (WindowState window : m_windows.values()) {
            // The false flag is used for every window, since the whole application is going away.
            window.destroy(false);
        }
        m_windows.clear();
        // Clears the ESAPI user on the calling thread only.
        ESAPI.authenticator().clearCurrent();
    }

    public void kill() {
        LOG.info(Logger.EVENT_SUCCESS, "kill application");
        // Resources are released before the entry leaves the session. Removing the last
        // application outside the startup phase invalidates the HTTP session.
        destroy();
        m_sessionState.removeApplicationState(m_applicationId);
    }

    public User getUser() {
        return m_user;
    }

    public org.owasp.esapi.User getCurrentUser() {
        return m_user.getCurrentUser();
    }

    public void setLocale(Locale a_locale) {
        m_locale = a_locale;
        m_labelResolver = new LabelResolver(m_locale);
    }

    public Locale getLocale() {
        return m_locale;
    }

    public Date getStartTime() {
        return m_startTime;
    }

    public int getMaxInactiveInterval() {
        if (m_sessionState != null) {
            return m_sessionState.getMaxInactiveInterval();
        }
        else {
            // -1 when there is no session state to ask.
            return -1;
        }
    }

    public void setUserAgent(String a_userAgent) {
        m_userAgent = a_userAgent;
    }

    public String getUserAgent() {
        return m_userAgent;
    }

    /**
     * Get a label from I18NLabels.properties (or other language) with optional parameters
     * @param a_labelCode Code matching label in I18NLabels.properties
     * @param a_parameters Optional parameters
     * @return The label text
     */
    public String getLabel(String a_labelCode, Object... a_parameters) {
        return m_labelResolver.getText(a_labelCode, a_parameters );
    }

    /**
     * Create a new window &amp; corresponding WindowState.
     * @return A new WindowState
     */
    public synchronized WindowState createWindowState() {
        // Window ids are sequential per application ("1", "2", ...) and are never reused within
        // it.
        String windowId = getNextWindowId();
        WindowState window = new WindowState(windowId, this);
        m_windows.put(windowId, window);
        return window;
    }

    /**
     * @return next window id sequence number
     */
    private String getNextWindowId() {
        return String.valueOf(++m_nextWindowId);
    }

    /**
     * Fetch a WindowState given the window id.
     * @param a_windowId
     * @return The WindowState or null if unknown
     */
    public synchronized WindowState getWindowState(String a_windowId) {
        return m_windows.get(a_windowId);
    }

    /**
     * Destroy a windows cached values/resources and remove it from the map of
     * windows.
     * @param a_windowId The window id to destroy
     */
    public synchronized void destroyWindowState(String a_windowId) {
        WindowState window = m_windows.get(a_windowId);
        if (window != null) {
            // The flag is evaluated before removal, so it is true only when at least one other
            // window stays open.
            window.destroy(m_windows.size() > 1);
        }
        // Removing an unknown id is a no-op.
        m_windows.remove(a_windowId);
    }

    /**
     * Get the number of windows.
     * @return window count
     */
    public synchronized int getWindowCount() {
        return m_windows.size();
    }

    public MessageWindowState getMessageState() {
        return m_messageState;
    }

    /**
     * Get and clear the pending updates of a window.
     * @param a_windowId Window id to get updates for.
     * @return UpdateList of the window
     */
    public synchronized UpdateList getSessionList(String a_windowId) {
        WindowState requestWindow = m_windows.get(a_windowId);
        // The window id must be known; an unknown id makes requestWindow null and this throws
        // NullPointerException.
        UpdateList list = requestWindow.getAndClearUpdates();
        return list;
    }

    @Override
    public int createHandle(Resource a_resource) {
        return m_handleStore.createHandle(a_resource);
    }

    @Override
    public Resource getObjectFromHandle(int a_id) {
        return m_handleStore.getObjectFromHandle(a_id);
    }

    @Override
    public void removeObject(int a_id) {
        m_handleStore.removeObject(a_id);
    }

    protected IsHandleStore getHandleStore() {
        return m_handleStore;
    }

    public void setDebuggingPort(int a_debuggingPort) {
        m_sessionState.setDebuggingPort(a_debuggingPort);
    }

    public int getDebuggingPort() {
        return m_sessionState.getDebuggingPort();
    }

    public boolean isDebuggingActive() {
        return m_sessionState.isDebuggingActive();
    }

    protected synchronized UpdateList dispatchUpdateList(String a_windowId,
            UpdateList a_updateList) {
        WindowState requestWindow = m_windows.get(a_windowId);
        // The assert is checked only when assertions are enabled; otherwise an unknown id fails at
        // getAndClearUpdates().
        assert requestWindow != null;
        if (a_updateList != null) {
            if (a_updateList.getUpdates() != null) {
                // Session updates are routed before the pending updates are collected. The
                // WindowUpdate and ApplicationUpdate entries they queue on the request window are
                // then part of this response.
                for (Update update : a_updateList.getUpdates()) {
                    if (update instanceof SessionUpdate) {
                        handleSessionUpdate(a_updateList,
                            requestWindow, (SessionUpdate)update);
                    }
                }
            }
            if (a_updateList.getNonIntErrors() != null) {
                handleNonIntErrors(a_updateList, requestWindow);
            }
        }
        // A null incoming list still returns whatever was pending for the window.
        UpdateList list = requestWindow.getAndClearUpdates();
        if (a_updateList != null) {
            // Errors of the incoming list are appended after the queued updates.
            list.addErrors(a_updateList.getErrors());
        }

        return list;
    }

    private void handleNonIntErrors(UpdateList a_updateList, WindowState requestWindow) {
        // Each non-interrupting error becomes an ERROR message in the application-wide message
        // state, not in a window.
        for(String text: a_updateList.getNonIntErrors()) {
            Message message = new Message();
            message.setSeverity(Message.Severity.ERROR);
            message.setText(text);
            message.setCode("bshell");
            message.setSessionCode("unknown");
            m_messageState.addMessage(message);
        }

        // Clearing the list keeps the texts from being added twice. Only the request window gets
        // the flag telling the client that messages are waiting.
        a_updateList.setNonIntErrors(null);
        ApplicationUpdate applicationUpdate = new ApplicationUpdate();
        applicationUpdate.setNonIntMessage(true);
        requestWindow.addUpdate(applicationUpdate);
    }

    private void handleSessionUpdate(UpdateList a_updateList,
            WindowState requestWindow, SessionUpdate sessionUpdate) {
        String sessionId = sessionUpdate.getId();
        if (sessionUpdate.getChangeCompanyId() != null) {
            // changing the company applies to the application so update
            // all windows (including the one with the connect)
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            applicationUpdate.setChangeCompany(
                sessionUpdate.getChangeCompanyId(),
                sessionUpdate.getChangeCompanyDesc());
            // Each application-wide change is moved out of the session update and cleared on it.
            // The session update is queued to one window afterwards and must not repeat what the
            // broadcast already delivered to every window.
            sessionUpdate.setChangeCompany(null,null);
            broadcastApplicationUpdate(a_updateList, requestWindow, applicationUpdate);
        }
        if (sessionUpdate.getChangeRole() != null) {
            // The role applies to the application, so we need
            // to update all opened windows that are in the same Application.
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            applicationUpdate.setChangeRole(sessionUpdate.getChangeRole());
            sessionUpdate.setChangeRole(null);
            broadcastApplicationUpdate(a_updateList, requestWindow, applicationUpdate);
        }
        if (sessionUpdate.isRefreshTopMenu()) {
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            // Always passes true here, since this branch only runs when the flag is set.
            applicationUpdate.setRefreshTopMenu(sessionUpdate.isRefreshTopMenu());
            sessionUpdate.setRefreshTopMenu(false);
            broadcastApplicationUpdate(a_updateList, requestWindow, applicationUpdate);
        }
        if (sessionUpdate.getChangeDataLanguage() != null) {
            // changing the data language for a session also applies to the
            // application so update all windows with the change
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            applicationUpdate.setChangeDataLanguage(sessionUpdate.getChangeDataLanguage());
            sessionUpdate.setChangeDataLanguage(null);
            broadcastApplicationUpdate(a_updateList, requestWindow, applicationUpdate);
        }
        // Messages go to the shared message state; the request window only gets a flag to fetch
        // them.
        if (sessionUpdate.getNonIntMessages() != null) {
            //move messages to MessageState
            m_messageState.addMessages(sessionUpdate.getNonIntMessages());
            sessionUpdate.setNonIntMessages(null);

            //register ApplicationUpdate
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            applicationUpdate.setNonIntMessage(true);
            requestWindow.addUpdate(applicationUpdate);
        }

        // Only a floating, non-modal session gets its own window. The window is created here,
        // before the client opens it, and the update waits in it until the client asks.
        boolean isNewWindow = sessionUpdate.isFloat() && !sessionUpdate.isModal();
        if (isNewWindow) {
            WindowState sessionWindow = createWindowState();
            // The new window inherits the webui id of the window that caused it.
            sessionWindow.setWebuiId(requestWindow.getWebuiId());
            sessionWindow.addUpdate(sessionUpdate);
            // Tell the request window that a new window has to be opened.
            requestWindow.addUpdate(new WindowUpdate(
                sessionWindow.getWindowId(), WindowUpdate.WindowAction.NEW_WINDOW));
        }
        else {
            //not a new window
            WindowState sessionWindow;
            // Routing precedence: the parent's window when a parent and a sid or cpsId are given,
            // else the window holding the old id, else the window holding this session.
            if (StringUtils.isNotEmpty(sessionUpdate.getParentId()) &&
                (StringUtils.isNotEmpty(sessionUpdate.getSid()) || StringUtils.isNotEmpty(sessionUpdate.getCpsId()))){

                // Open session with sid or cpsid and with parent:
                // send the update to the same window the parent is in.
                sessionWindow = getWindowForSession(sessionUpdate.getParentId());
            }
            else {
                if (StringUtils.isNotEmpty(sessionUpdate.getOldId())) {
                    // Send updates to the window holding the old id.
                    sessionWindow = getWindowForSession(sessionUpdate.getOldId());
                }
                else {
                    // Everything else: send the info to the window holding
                    // the session
                    sessionWindow = getWindowForSession(sessionId);
                }
            }

            if (sessionWindow == null) {
                // A session not found in any window falls back to the request window.
                sessionWindow = requestWindow;
            }
            queueRemoteUpdate(requestWindow, sessionWindow, sessionUpdate);
        }
    }
    /**
     * Send an application update that affects the entire application to all
     * windows. */
    protected synchronized void broadcastApplicationUpdate(UpdateList a_updateList,
            WindowState a_requestWindow, ApplicationUpdate a_update) {
        // The request window is included, so it also receives the change.
        for (WindowState window : m_windows.values()) {
            queueRemoteUpdate(a_requestWindow, window, a_update);
        }
    }
    /**
     * Queue update in the destination window. If the request window is
     * different from the destination and this is the first update queued,
     * tell the request window to refresh the sessions of the destination.
     * @param a_requestWindow
     * @param a_destinationWindow
     * @param a_update
     */
    private static void queueRemoteUpdate(WindowState a_requestWindow,
            WindowState a_destinationWindow, Update a_update) {
        // Relies on addUpdate() returning true only for the first update queued since the window
        // was last cleared. The request window is therefore told once per destination to refresh,
        // however many updates pile up.
        boolean firstUpdate = a_destinationWindow.addUpdate(a_update);
        if (a_destinationWindow != a_requestWindow && firstUpdate) {
            a_requestWindow.addUpdate(new WindowUpdate(
                a_destinationWindow.getWindowId(),
                WindowUpdate.WindowAction.REFRESH_SESSIONS));
        }
    }

    /**
     * Get the Window corresponding to this session or null if there is
     * no window opened with it.
     * @param a_sessionId The session ID
     * @return A listening WindowState or null for no listeners
     */
    private WindowState getWindowForSession(String a_sessionId) {
        // Returns the first match in HashMap order. If several windows hold the same session,
        // which one wins is unspecified.
        for (WindowState window : m_windows.values()) {
            if (window.hasSession(a_sessionId)) {
                return window;
            }
        }
        return null;
    }

    public void updateClientLocation(ConnectionSpecImpl connectionSpec) {
        // Only values that were saved overwrite the connection spec; nulls leave its own values in
        // place.
        if (m_clientHostname != null) {
            connectionSpec.setClientLocationHost(m_clientHostname);
        }
        if (m_clientAddress != null) {
            connectionSpec.setClientLocationIP(m_clientAddress);
        }
    }
    public void saveClientLocation(String clientHostname, String clientAddress) {
        m_clientHostname = clientHostname;
        m_clientAddress = clientAddress;
    }
    abstract public void waitForConnected() throws Exception;
    abstract public ConnectResult initUIConnection(ClientInfo a_clientInfo) throws Exception;
    abstract public UpdateList getFormFieldData(GetFormFieldDataCallInfo a_GetFormFieldDataCallInfo) throws Exception;
    abstract public UpdateList sendCall(CallInfoBase a_callInfo) throws Exception;
    abstract public FolderNode getRootNodes(boolean a_includeHidden, int a_maxDepth)  throws Exception;
    abstract public FolderNode getChildNodes(FolderNode a_parent)  throws Exception;
    abstract public String getPackageVersion(String a_version) throws Exception;
    abstract public void killSessions(String applicationId, Set<String> sessionIds) throws Exception;
    abstract public ProcessDiagram getProcessDiagram(String a_diagramId) throws Exception;
    abstract public Element getDemHelp(String a_helpId) throws Exception;
    abstract public List<Role> getRoles(String a_roleGroup) throws Exception;
    abstract public void saveCustomizations(SaveCustomizationsInfo a_saveCustomizationsInfo) throws Exception;
    abstract public String getSystemMessage() throws Exception;
    abstract public String setNonInteruptingMessageMode(boolean a_mode) throws Exception;
    abstract public DemProperties getDemProperties(String a_property) throws Exception;
    abstract public String setActivityContext(SelectActivityInfo a_selectActivityInfo) throws Exception;
    abstract public FileUploader getFileUploader();
    abstract public FileDownloader getFileDownloader(ServletContext a_servletContext);
    abstract public UpdateList getStartupSessions(String a_parserSessionId) throws Exception;
    /**
     * Hide a menu in the top menu.
     * @param a_appId Application ID
     * @param a_menuId ID of menu to hide
     * @return true if successful
     * @throws Exception
     */
    abstract public boolean hideMenu(String a_appId, int a_menuId) throws Exception;
}
