package com.branerix.gwtui.server.admin;

import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.admin.session.ChangeWebServiceState;
import com.branerix.gwtui.server.admin.session.ProvisioningAPI;
import com.branerix.gwtui.server.admin.session.SSLTruststoreConfiguration;
import com.branerix.gwtui.server.web.FourGLApplicationState;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.util.List;

/**
 * The administration application, started by the administrator's login (AdminLoginServlet). Its
 * sessions, by code: the web service state, the SSL truststore and, in cloud mode, the
 * provisioning API.
 */
public class AdminApplicationState extends FourGLApplicationState {

    public static final String WEB_SERVICE_STATE = "ChangeWebServiceState";
    public static final String TRUSTSTORE = "SSLTruststoreConfiguration";
    public static final String PROVISIONING_API = "ProvisioningAPI";

    private static final String MENU = "muigwt000";

    private final boolean m_cloud;

    public AdminApplicationState(String a_applicationId, SessionState a_sessionState, boolean a_cloud) {
        super(a_applicationId, a_sessionState);
        m_cloud = a_cloud;
    }

    public boolean isCloud() {
        return m_cloud;
    }

    @Override
    protected FourGLWebSession createSession(String a_code, List<String> a_arguments) {
        if (WEB_SERVICE_STATE.equals(a_code)) {
            return new ChangeWebServiceState(this, a_code, getLabel(a_code));
        } else if (TRUSTSTORE.equals(a_code)) {
            return new SSLTruststoreConfiguration(this, a_code, getLabel(a_code));
        } else if (PROVISIONING_API.equals(a_code)) {
            return new ProvisioningAPI(this, a_code, getLabel(a_code));
        }
        return null;
    }

    /** The provisioning API serves only in cloud mode, so only then is it on the menu. */
    @Override
    public FolderNode getRootNodes(boolean a_includeHidden, int a_maxDepth) throws Exception {
        return m_cloud ? createMenu(MENU, WEB_SERVICE_STATE, TRUSTSTORE, PROVISIONING_API)
                : createMenu(MENU, WEB_SERVICE_STATE, TRUSTSTORE);
    }
}
