package com.branerix.gwtui.server.erp;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.config.UserProfile;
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
 * The application of the backend (ERP) sessions. Minimal form, so that SessionState compiles: the
 * profile it was started with; the backend connection and its calls are not written yet.
 */
public class ERPApplicationState extends ApplicationState {

    private final UserProfile m_userProfile;

    public ERPApplicationState(String a_applicationId, SessionState a_sessionState, UserProfile a_userProfile) {
        super(a_applicationId, a_sessionState);
        m_userProfile = a_userProfile;
    }

    public UserProfile getUserProfile() {
        return m_userProfile;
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
