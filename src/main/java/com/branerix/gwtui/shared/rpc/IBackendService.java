package com.branerix.gwtui.shared.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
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

import java.util.HashSet;
import java.util.List;

/**
 * The calls of a client window to its application (see ApplicationState). GWT resolves this
 * service's URL as the module base URL plus backend.
 */
@RemoteServiceRelativePath("backend")
public interface IBackendService extends RemoteService {

    /** Waits until the application is connected, then connects the window's user interface. */
    ConnectResult initUIConnection(String a_applicationId, ClientInfo a_clientInfo) throws ServerRPCException;

    UpdateList getStartupSessions(String a_applicationId, String a_windowId) throws ServerRPCException;

    /** The updates waiting for a window (after a NEW_WINDOW or REFRESH_SESSIONS update). */
    UpdateList getSessionList(String a_applicationId, String a_windowId) throws ServerRPCException;

    /** Starts a session (screen). */
    UpdateList getFormFieldData(String a_applicationId, GetFormFieldDataCallInfo a_callInfo) throws ServerRPCException;

    /** Sends a command, event or answer of the user to a session. */
    UpdateList sendCall(String a_applicationId, CallInfoBase a_callInfo) throws ServerRPCException;

    FolderNode getRootNodes(String a_applicationId, boolean a_includeHidden, int a_maxDepth) throws ServerRPCException;

    FolderNode getChildNodes(String a_applicationId, FolderNode a_parent) throws ServerRPCException;

    boolean hideMenu(String a_applicationId, int a_menuId) throws ServerRPCException;

    String getPackageVersion(String a_applicationId, String a_package) throws ServerRPCException;

    void killSessions(String a_applicationId, HashSet<String> a_sessionIds) throws ServerRPCException;

    ProcessDiagram getProcessDiagram(String a_applicationId, String a_diagramId) throws ServerRPCException;

    /** The help of a diagram, as XML text. */
    String getDemHelp(String a_applicationId, String a_helpId) throws ServerRPCException;

    List<Role> getRoles(String a_applicationId, String a_roleGroup) throws ServerRPCException;

    DemProperties getDemProperties(String a_applicationId, String a_property) throws ServerRPCException;

    String setActivityContext(String a_applicationId, SelectActivityInfo a_info) throws ServerRPCException;

    void saveCustomizations(String a_applicationId, SaveCustomizationsInfo a_info) throws ServerRPCException;

    String getSystemMessage(String a_applicationId) throws ServerRPCException;

    String setNonInteruptingMessageMode(String a_applicationId, boolean a_mode) throws ServerRPCException;

    /** Keeps an event log for the application (shown by the log page). */
    void enableLogging(String a_applicationId) throws ServerRPCException;

    void setDebuggingPort(String a_applicationId, int a_port) throws ServerRPCException;

    /** Closes a window of the application; the last one ends the application. */
    void disconnect(String a_applicationId, String a_windowId) throws ServerRPCException;
}
