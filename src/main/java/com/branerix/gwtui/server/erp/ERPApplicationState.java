package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.WindowState;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.io.FileDownloader;
import com.branerix.gwtui.server.io.FileUploader;
import com.branerix.gwtui.server.odm.OdmState;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.SaveCustomizationsInfo;
import com.branerix.gwtui.shared.SelectActivityInfo;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.UserInfo;
import com.branerix.gwtui.shared.dem.DemProperties;
import com.branerix.gwtui.shared.dem.ProcessDiagram;
import com.branerix.gwtui.shared.dem.Role;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.resource.ResourceException;
import javax.servlet.ServletContext;

import org.apache.commons.lang.math.NumberUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

/**
 * The application of the backend (ERP) sessions: it owns one backend connection, opened with the
 * user's profile of the environment. When a client window connects, the user's information is read
 * from the backend and the client's settings are told to it; then the window reads the menu and
 * starts sessions, whose updates are dispatched to the windows that show them.
 */
public class ERPApplicationState extends ApplicationState {
    private static final Logger LOG = ESAPI.getLogger(ERPApplicationState.class);

    private final UserProfile m_userProfile;
    private final BackendConnection m_connection;
    private FutureTask<Void> m_connecting;
    private boolean m_destroyed;
    private UserInfo m_userInfo;
    private OdmState m_odmState;

    /**
     * @param a_userProfile the profile the application is started with, or null
     */
    public ERPApplicationState(String a_applicationId, SessionState a_sessionState, UserProfile a_userProfile) {
        super(a_applicationId, a_sessionState);
        m_userProfile = a_userProfile;
        m_connection = new BackendConnection(NumberUtils.toInt(a_applicationId));
    }

    public UserProfile getUserProfile() {
        return m_userProfile;
    }

    /**
     * Opens the backend connection, from the client's location.
     */
    public void connect(ConnectionSpecImpl a_spec) throws ResourceException {
        updateClientLocation(a_spec);
        m_connection.connect(a_spec);
    }

    /**
     * Opens the backend connection in the background, after the profile's connection delay;
     * waitForConnected waits for it.
     */
    public synchronized void connectAsync(final ConnectionSpecImpl a_spec) {
        m_connecting = new FutureTask<Void>(() -> {
            if (m_userProfile != null && m_userProfile.getConnectionDelay() > 0) {
                Thread.sleep(m_userProfile.getConnectionDelay());
            }
            connect(a_spec);
            synchronized (this) {
                if (m_destroyed) {
                    m_connection.close();
                }
            }
            return null;
        });
        Thread thread = new Thread(m_connecting, "connect application " + getApplicationId());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @throws Exception the failure of connectAsync
     */
    @Override
    public void waitForConnected() throws Exception {
        FutureTask<Void> connecting;
        synchronized (this) {
            connecting = m_connecting;
        }
        if (connecting != null) {
            try {
                connecting.get();
            } catch (ExecutionException e) {
                LOG.error(Logger.EVENT_FAILURE, "connect failed", e.getCause());
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
    }

    /**
     * Opens the connection to the document management (ODM) of the backend; an open one is closed
     * first, once the backend connection is open.
     */
    public void openOdmConnection() throws Exception {
        waitForConnected();
        synchronized (this) {
            closeOdmConnection();
            m_odmState = new OdmState(m_connection, getHandleStore());
        }
    }

    public synchronized void closeOdmConnection() {
        if (m_odmState != null) {
            m_odmState.close();
            m_odmState = null;
        }
    }

    /**
     * @return the connection to the document management, or null if it is not open
     */
    public synchronized OdmState getOdmState() {
        return m_odmState;
    }

    @Override
    public void destroy() {
        synchronized (this) {
            m_destroyed = true;
            if (m_connecting != null) {
                m_connecting.cancel(true);
            }
        }
        closeOdmConnection();
        m_connection.close();
        super.destroy();
    }

    /**
     * Reads the user's information from the backend and tells the backend the client's settings,
     * which answers the filter operators.
     */
    @Override
    public ConnectResult initUIConnection(ClientInfo a_clientInfo) throws Exception {
        UserInfo userInfo = new UserInfo();
        new GetUserInfoCall(m_connection.createBaanDllCall()).doCall(userInfo);
        userInfo.setName(getUser().getName());
        if (m_userProfile != null) {
            userInfo.setEnvironment(m_userProfile.getEnvironment());
            userInfo.setProfileName(m_userProfile.getName());
            userInfo.setBshell(m_userProfile.getBshell());
            userInfo.setCommand(m_userProfile.getCommand());
            userInfo.setClientMode(m_userProfile.getClientMode());
        }
        new SetClientInfoCall(m_connection.createBaanDllCall()).doCall(a_clientInfo, userInfo);
        synchronized (this) {
            m_userInfo = userInfo;
        }
        return new ConnectResult(userInfo);
    }

    /**
     * @return the user's information, read by initUIConnection
     */
    public synchronized UserInfo getUserInfo() {
        if (m_userInfo == null) {
            throw new IllegalStateException("The client has not connected");
        }
        return m_userInfo;
    }

    /**
     * Starts a session in the window of the call; its updates go to the windows that show them.
     */
    @Override
    public UpdateList getFormFieldData(GetFormFieldDataCallInfo a_callInfo) throws Exception {
        WindowState window = getWindowState(a_callInfo.getWindowId());
        GetFormFieldDataCall call = new GetFormFieldDataCall(m_connection.createBaanDllCall(), true, getHandleStore());
        UpdateList list = call.doCall(a_callInfo, window != null ? window.getWebuiId() : null);
        return dispatchUpdateList(a_callInfo.getWindowId(), list);
    }

    @Override
    public UpdateList sendCall(CallInfoBase a_callInfo) throws Exception {
        return null;
    }

    /**
     * @return the root folder of the menu with a_maxDepth levels of descendants (at least one)
     */
    @Override
    public FolderNode getRootNodes(boolean a_includeHidden, int a_maxDepth) throws Exception {
        IMenuCall call = new ErpMenuCall(m_connection.createBaanDllCall(), getUserInfo());
        FolderNode root = call.getRootNode();
        return root != null && a_maxDepth > 1 ? call.getChildNodes(root, a_maxDepth) : root;
    }

    /**
     * @return the folder with its children
     */
    @Override
    public FolderNode getChildNodes(FolderNode a_parent) throws Exception {
        return new ErpMenuCall(m_connection.createBaanDllCall(), getUserInfo()).getChildNodes(a_parent, 1);
    }

    @Override
    public String getPackageVersion(String a_package) throws Exception {
        return null;
    }

    @Override
    public void killSessions(String a_applicationId, Set<String> a_sessionIds) throws Exception {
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

    @Override
    public FileUploader getFileUploader() {
        return null;
    }

    @Override
    public FileDownloader getFileDownloader(ServletContext a_servletContext) {
        OdmState odmState = getOdmState();
        return odmState != null ? odmState.getFileDownloader(a_servletContext) : null;
    }

    @Override
    public UpdateList getStartupSessions(String a_parserSessionId) throws Exception {
        return null;
    }

    @Override
    public boolean hideMenu(String a_appId, int a_menuId) throws Exception {
        return false;
    }
}
