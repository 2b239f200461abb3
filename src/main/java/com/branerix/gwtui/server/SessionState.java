package com.branerix.gwtui.server;

import com.branerix.gwtui.server.admin.AdminApplicationState;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.config.UserSettingsApplicationState;
import com.branerix.gwtui.server.erp.ERPApplicationState;
import com.branerix.gwtui.server.lnwebservice.LNWebServiceState;
import com.branerix.gwtui.server.login.authentication.DigestHeader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * A session is the attribute added to the session object.
 * When it is unbound, so are the associated ApplicationState's destroyed
 */
public class SessionState implements HttpSessionBindingListener {
    /**
     * Moves only forward in this class: NOT_AUTHENTICATED to AUTHENTICATING to AUTHENTICATED.
     */
    private enum SSOState {
        NOT_AUTHENTICATED,
        AUTHENTICATING,
        AUTHENTICATED
    };

    private static final Logger LOG = ESAPI.getLogger(SessionState.class);

    private final HttpSession m_session;
    private final ConfigManager m_configManager;

    private static final String SESSION_STATE = "sessionState";
    private HashMap<String, ApplicationState> m_applications = new HashMap<String, ApplicationState>();
    private DigestHeader m_challenge;

    /**
     * Record caution for application session.
     */
    private boolean m_startupPhase = false;

    /**
     * Record current Single Sign On login state.
     */
    private SSOState m_ssoState = SSOState.NOT_AUTHENTICATED;

    /**
     * Synchronisation mutex.
     */
    private final Object m_mutex = new Object();

    /**
     * Hold list of all users that have logged into this session.
     */
    private Set<String> m_userList = new TreeSet<String>();

    /**
     * port# used for debugging
     */
    private int m_debuggingPort = -1;

    private SessionState(HttpSession a_session, ConfigManager a_configManager) {
        m_session = a_session;
        m_configManager = a_configManager;
    }

    /**
     * The class-wide lock makes the check-then-create atomic across all sessions, so one
     * HttpSession never gets two SessionState objects. setAttribute triggers valueBound().
     */
    public static synchronized SessionState getSessionState(HttpSession a_session) {
        SessionState state = (SessionState) a_session.getAttribute(SESSION_STATE);

        if (state == null) {
            ServletContext context = a_session.getServletContext();
            ConfigManager configManager = ContextListener.getConfigManager(context);
            state = new SessionState(a_session, configManager);
            a_session.setAttribute(SESSION_STATE, state);
        }
        return state;
    }

    public synchronized ERPApplicationState createErpApplicationState(String a_applicationId, UserProfile a_userProfile) {
        if (StringUtils.isBlank(a_applicationId)) {
            throw new IllegalArgumentException("applicationId should not be blank");
        }
        // Get-or-create. If the id is already held by a different ApplicationState subclass, the
        // cast throws ClassCastException.
        ERPApplicationState application = (ERPApplicationState) getApplicationState(a_applicationId);
        if (application == null) {
            application = new ERPApplicationState(a_applicationId, this, a_userProfile);
            addApplication(application);
        }
        return application;
    }

    public synchronized AdminApplicationState createAdminApplicationState(String a_applicationId) {
        if (StringUtils.isBlank(a_applicationId)) {
            throw new IllegalArgumentException("applicationId should not be blank");
        }
        AdminApplicationState application = (AdminApplicationState) getApplicationState(a_applicationId);
        if (application == null) {
            application = new AdminApplicationState(a_applicationId, this, m_configManager.isCloudEnabled());
            addApplication(application);
        }
        return application;
    }

    public synchronized UserSettingsApplicationState createConfigApplicationState(String a_applicationId, String startupSession, boolean fromMingle) {
        if (StringUtils.isBlank(a_applicationId)) {
            throw new IllegalArgumentException("applicationId should not be blank");
        }
        UserSettingsApplicationState application = (UserSettingsApplicationState) getApplicationState(a_applicationId);
        if (application == null) {
            application = new UserSettingsApplicationState(a_applicationId, this, startupSession, fromMingle);
            addApplication(application);
        }
        return application;
    }

    public synchronized LNWebServiceState createLNWebServiceState(String a_applicationId) {
        if (StringUtils.isBlank(a_applicationId)) {
            throw new IllegalArgumentException("applicationId should not be blank");
        }
        LNWebServiceState application = (LNWebServiceState) getApplicationState(a_applicationId);
        if (application == null) {
            application = new LNWebServiceState(a_applicationId, this);
            addApplication(application);
        }
        return application;
    }


    public synchronized ApplicationState getApplicationState(String a_applicationId) {
        ApplicationState application = m_applications.get(a_applicationId);
        return application;
    }

    private void addApplication(ApplicationState a_application) {
        m_applications.put(a_application.getApplicationId(), a_application);
        m_configManager.addApplication(a_application);
        // Registering an application ends the startup phase. From then on, removing the last
        // application invalidates the session.
        m_startupPhase = false;
    }

    public synchronized void removeApplicationState(String a_applicationId) {
        m_configManager.removeApplication(a_applicationId);
        m_applications.remove(a_applicationId);
        // During the startup phase, removing the last application keeps the session alive so the
        // next application can still be added.
        if (m_applications.isEmpty() && !m_startupPhase) {
            // Invalidation unbinds this attribute, which calls valueUnbound() and destroyAll().
            m_session.invalidate();
        }
    }

    public synchronized int destroy() {
        // Returns the number of applications destroyed.
        int n = destroyAll();
        // Invalidation calls valueUnbound(), which runs destroyAll() again over the same map.
        // destroyAll() does not clear it, so each application's destroy() must tolerate a second
        // call.
        m_session.invalidate();
        return n;
    }

    /**
     * Set caution mode for session while attempting to open an application.
     * While set, removing the last application does not invalidate the
     * session.
     */
    public synchronized void setStartupPhase(boolean a_set) {
        m_startupPhase = a_set;
    }

    @Override
    public void valueBound(HttpSessionBindingEvent a_event) {
        LOG.info(Logger.EVENT_SUCCESS, "valueBound()");
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent a_event) {
        LOG.info(Logger.EVENT_SUCCESS, "valueUnBound()");
        destroyAll();
    }

    /**
     * Mark current session as authenticated
     *
     * @param a_authenticate true if authenticating session
     */
    public synchronized void setAuthenticated(String a_username, boolean a_authenticate) {
        if (a_authenticate) {
            // TreeSet uses natural ordering, so a null username throws NullPointerException.
            m_userList.add(a_username);
        } else {
            m_userList.remove(a_username);
        }
    }

    /**
     * Check if current session is already authenticated
     */
    public synchronized boolean isAuthenticated(String a_username) {
        return m_userList.contains(a_username);
    }

    /**
     * Save WWW-Authenticate challenge
     *
     * @param a_challenge
     */
    public void setChallenge(DigestHeader a_challenge) {
        m_challenge = a_challenge;
    }

    /**
     * Provide WWW-Authenticate challenge processed from current session.
     *
     * @return the saved challenge
     */
    public DigestHeader getChallenge() {
        return m_challenge;
    }

    /**
     * Test current state and return false if authorisation needed. The caller
     * can call setSSOAuthenticated() to indicate successful authorisation
     * completed. Waits while another caller is authenticating.
     *
     * @return false if caller must authenticate. Upon completion they should
     *         call setSSOAuthenticated(). true if already authenticated.
     */
    public boolean testAndSetSSOState() {
        LOG.debug(Logger.EVENT_SUCCESS, "testAndSetSSOState - enter");
        synchronized (m_mutex) {
            // The wait lasts at most 20 seconds, or until an interrupt. A caller still finding
            // another caller authenticating then gets false, so it authenticates itself and a
            // sign-on that never completes holds no caller for longer.
            while (m_ssoState == SSOState.AUTHENTICATING) {
                try {
                    m_mutex.wait(20000);
                } catch (InterruptedException e) {
                    LOG.error(Logger.EVENT_FAILURE, "testAndSetSSOState timeout", e);
                }
                break;
            }

            // Only the first caller to see NOT_AUTHENTICATED takes the AUTHENTICATING role and
            // gets false. It must later call setSSOAuthenticated(), or other callers wait 20
            // seconds each. A caller that stops waiting also gets false, without taking that role.
            if (m_ssoState == SSOState.NOT_AUTHENTICATED) {
                m_ssoState = SSOState.AUTHENTICATING;
            }
        }
        LOG.debug(Logger.EVENT_SUCCESS, "testAndSetSSOState - return:"
            + (m_ssoState == SSOState.AUTHENTICATED));
        return m_ssoState == SSOState.AUTHENTICATED;
    }

    /**
     * Indicate successful authentication completed.
     */
    public void setSSOAuthenticated() {
        LOG.debug(Logger.EVENT_SUCCESS, "setSSOAuthenticated");
        synchronized (m_mutex) {
            if (m_ssoState != SSOState.AUTHENTICATED) {
                m_ssoState = SSOState.AUTHENTICATED;
                // Wakes every caller waiting in testAndSetSSOState().
                m_mutex.notifyAll();
            }
        }
    }
    public ConfigManager getConfigManager() {
        return m_configManager;
    }
    public int getMaxInactiveInterval() {
        if (m_session != null) {
            return m_session.getMaxInactiveInterval();
        }
        else {
            return -1;
        }
    }

    /** Set port# to use for debugging */
    public void setDebuggingPort(int a_debuggingPort) {
        m_debuggingPort = a_debuggingPort;
    }
    /** Query port# to use for debugging */
    public int getDebuggingPort() {
        return m_debuggingPort;
    }
    /** Is debugging dynamically activated for this user */
    public boolean isDebuggingActive() {
        // -1 is the "off" value; any other port counts as active.
        return m_debuggingPort != -1;
    }

    /**
     * Internal cleanup method.
     */
    private int destroyAll() {
        int n = 0;
        Collection<ApplicationState> applications = m_applications.values();
        // Entries stay in the map after destroy(). Only the config manager registration and the
        // application resources are released here.
        for (ApplicationState application : applications) {
            m_configManager.removeApplication(application.getApplicationId());
            application.destroy();
            n++;
        }
        return n;
    }
}
