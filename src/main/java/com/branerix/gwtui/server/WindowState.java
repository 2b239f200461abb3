package com.branerix.gwtui.server;

import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.Update;
import com.branerix.gwtui.shared.UpdateList;

import java.util.HashSet;
import java.util.Set;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * One browser window (or tab) of an application: the updates waiting for it and the sessions
 * shown in it.
 */
public class WindowState {
    private static final Logger LOG = ESAPI.getLogger(WindowState.class);

    private final String m_windowId;
    private final ApplicationState m_application;
    private String m_webuiId;
    private boolean m_minimalUI;
    private UpdateList m_updates = new UpdateList();
    private final Set<String> m_sessions = new HashSet<String>();

    public WindowState(String a_windowId, ApplicationState a_application) {
        m_windowId = a_windowId;
        m_application = a_application;
    }

    public String getWindowId() {
        return m_windowId;
    }

    public String getWebuiId() {
        return m_webuiId;
    }

    public void setWebuiId(String a_webuiId) {
        m_webuiId = a_webuiId;
    }

    public boolean isMinimalUI() {
        return m_minimalUI;
    }

    public void setMinimalUI(boolean a_minimalUI) {
        m_minimalUI = a_minimalUI;
    }

    /**
     * Queue an update for this window. A session update makes the window hold that session.
     *
     * @return true if this is the first update queued since the updates were last fetched.
     */
    public synchronized boolean addUpdate(Update a_update) {
        boolean first = m_updates.getUpdates().isEmpty();
        m_updates.addUpdate(a_update);
        if (a_update instanceof SessionUpdate) {
            m_sessions.add(((SessionUpdate) a_update).getId());
        }
        return first;
    }

    /**
     * @return the queued updates; the window starts a new, empty list.
     */
    public synchronized UpdateList getAndClearUpdates() {
        UpdateList updates = m_updates;
        m_updates = new UpdateList();
        return updates;
    }

    public synchronized boolean hasSession(String a_sessionId) {
        return m_sessions.contains(a_sessionId);
    }

    /**
     * Release the window. While other windows of the application stay open, the sessions of this
     * window are ended; otherwise they end with the application.
     *
     * @param a_others true if other windows of the application stay open
     */
    public synchronized void destroy(boolean a_others) {
        if (a_others && !m_sessions.isEmpty()) {
            try {
                m_application.killSessions(m_application.getApplicationId(), new HashSet<String>(m_sessions));
            } catch (Exception e) {
                LOG.error(Logger.EVENT_FAILURE, "Failed to end the sessions of window " + m_windowId, e);
            }
        }
        m_sessions.clear();
        m_updates = new UpdateList();
    }
}
