package com.branerix.gwtui.server.config;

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
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.dem.DemProperties;
import com.branerix.gwtui.shared.dem.ProcessDiagram;
import com.branerix.gwtui.shared.dem.Role;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

/**
 * The user settings application (environments and profiles). Minimal form, so that SessionState
 * compiles: the start session and where the user came from; its screens are not written yet.
 */
public class UserSettingsApplicationState extends ApplicationState {

    private final String m_startupSession;
    private final boolean m_fromMingle;

    public UserSettingsApplicationState(String a_applicationId, SessionState a_sessionState, String a_startupSession, boolean a_fromMingle) {
        super(a_applicationId, a_sessionState);
        m_startupSession = a_startupSession;
        m_fromMingle = a_fromMingle;
    }

    public String getStartupSession() {
        return m_startupSession;
    }

    public boolean isFromMingle() {
        return m_fromMingle;
    }

    @Override
    public void waitForConnected() throws Exception {
    }

    @Override
    public ConnectResult initUIConnection(ClientInfo a_clientInfo) throws Exception {
        return null;
    }

    @Override
    public UpdateList getFormFieldData(GetFormFieldDataCallInfo a_callInfo) throws Exception {
        return null;
    }

    @Override
    public UpdateList sendCall(CallInfoBase a_callInfo) throws Exception {
        return null;
    }

    @Override
    public FolderNode getRootNodes(boolean a_includeHidden, int a_maxDepth) throws Exception {
        return null;
    }

    @Override
    public FolderNode getChildNodes(FolderNode a_parent) throws Exception {
        return null;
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
        return null;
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
