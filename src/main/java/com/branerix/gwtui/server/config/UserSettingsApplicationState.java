/*
 * Builds the sessions of the user settings application, choosing them by session code: the
 * environments list, or the profile list of one environment. The secure flag comes from the
 * login's authentication type, so a user sees the secure or non-secure defaults as they logged in.
 * A startup session, when given, replaces the inherited startup sessions, and the root menu always
 * offers these two codes.
 */
package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.config.session.UserEnvironments;
import com.branerix.gwtui.server.config.session.UserProfiles;
import com.branerix.gwtui.server.web.FourGLApplicationState;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The user settings application: the user's environments (of the secure or the non-secure kind,
 * as the user logged in) and his profiles of an environment.
 */
public class UserSettingsApplicationState extends FourGLApplicationState {

    public static final String ENVIRONMENTS = "uigwt0101m000";
    public static final String PROFILES = "uigwt0102m000";

    private static final String MENU = "muigwt100";

    /**
     * A null value means the inherited startup sessions are used instead.
     */
    private final String m_startupSession;
    /**
     * Only stored and exposed here; UserProfiles reads it to hide its start command.
     */
    private final boolean m_fromMingle;

    /**
     * @param a_startupSession the session that the application starts with, or null
     */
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

    /**
     * The profiles are those of the environment given as argument, else of the user's default
     * environment.
     */
    @Override
    protected FourGLWebSession createSession(String a_code, List<String> a_arguments) {
        // The same flag goes to the environments list and picks which default environment the
        // profile list falls back to.
        boolean secure = getAuthType().isSecure();
        if (ENVIRONMENTS.equals(a_code)) {
            return new UserEnvironments(this, a_code, getLabel(a_code), secure);
        } else if (PROFILES.equals(a_code)) {
            // Only the first argument counts, and a null or empty argument list leaves the
            // environment null so the fallback below applies.
            String environment = a_arguments != null && !a_arguments.isEmpty() ? a_arguments.get(0) : null;
            if (StringUtils.isBlank(environment)) {
                environment = getConfigManager().getUserSettings(getUser()).getDefaultEnvironment(secure);
            }
            // The fallback gives "" when the user has no default for this kind of login, so a
            // profile list is never opened without an environment.
            if (StringUtils.isBlank(environment)) {
                throw new IllegalArgumentException("No environment for the profiles");
            }
            return new UserProfiles(this, a_code, getLabel(a_code), environment);
        }
        // Any other code gets no session from this application.
        return null;
    }

    @Override
    public UpdateList getStartupSessions(String a_windowId) throws Exception {
        if (m_startupSession != null) {
            // With a startup session set, only that code is started, with null arguments, instead
            // of the inherited list.
            return startSession(a_windowId, m_startupSession, null, 0);
        }
        return super.getStartupSessions(a_windowId);
    }

    @Override
    public FolderNode getRootNodes(boolean a_includeHidden, int a_maxDepth) throws Exception {
        return createMenu(MENU, ENVIRONMENTS, PROFILES);
    }
}
