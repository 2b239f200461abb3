/*
 * Starts a user application after login, choosing a launcher subclass from request parameters: a
 * settings launcher with a fixed startup session code, or the main launcher. Callers use
 * doAuthentication, then startApplication, then startWindow. A secure authentication type already
 * counts as authenticated before doAuthentication runs. Each subclass decides how its connection
 * spec is built, built lazily on first need. The client's address is written into that spec and
 * into the new application state. startWindow writes the GWT startup page for a new or existing
 * window.
 */
package com.branerix.gwtui.server.login;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.WindowState;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.erp.BackendConnection;
import com.branerix.gwtui.server.erp.ConnectionSpecFactory;
import com.branerix.gwtui.server.erp.ERPApplicationState;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.resource.ResourceException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

abstract class ApplicationLauncher {

	/**
	 * Set in the constructor to the session's application for the applicationId parameter, which
	 * may be none. startApplication replaces it, and isApplicationStarted tests it.
	 */
	private ApplicationState m_applicationState;

	protected final String m_applicationId;

	protected final HttpServletRequest m_request;

	protected final SessionState m_sessionState;

	protected final AuthenticationType m_authType;

	protected final User m_user;

	/**
	 * Null until a subclass's createConnectionSpec sets it.
	 */
	protected ConnectionSpecImpl m_connectionSpec;

	/**
	 * Starts as the auth type's isSecure value; doAuthentication resets it before checking.
	 */
	private boolean m_authenticated;

	abstract void createConnectionSpec() throws LoginException;

	abstract ApplicationState createApplState() throws LoginException;

	/**
	 * Only whether a parameter is present matters, not its value, and the first match wins:
	 * settings, then environments, then profiles. So "?settings=&profiles=" picks the settings
	 * launcher with a null startup session.
	 */
	public static ApplicationLauncher getInstance(final HttpServletRequest a_request,
			final AuthenticationType authType,
			final User user) throws LoginException {
		ApplicationLauncher appLauncher;
		if (a_request.getParameter("settings") != null) {
			appLauncher = new UserSettingsApplLauncher(a_request, authType, user, null);
		}
		else if (a_request.getParameter("environments") != null) {
			appLauncher = new UserSettingsApplLauncher(a_request, authType, user,
					"uigwt0101m000");
		}
		else if (a_request.getParameter("profiles") != null) {
			appLauncher = new UserSettingsApplLauncher(a_request, authType, user,
					"uigwt0102m000");
		} else {
			appLauncher = new LnApplLauncher(a_request, authType, user);
		}
		return appLauncher;
	}

	/**
	 * The flag is reset first, so even a secure type ends up false unless backend authentication
	 * succeeds here. A BackendConnection is created just for the check and is not kept. If the
	 * subclass leaves the spec null, the result is false.
	 */
	public final boolean doAuthentication() throws LoginException {
		m_authenticated = false;
		if (m_connectionSpec == null) {
			createConnectionSpec();
		}
		if (m_connectionSpec != null) {
			final BackendConnection connection = new BackendConnection(0);
			if (connection.backendAuthenticate(m_connectionSpec)) {
				m_authenticated = true;
			}
		}
		return m_authenticated;
	}

	public final ApplicationState startApplication() throws LoginException {
		if (m_authenticated) {
			// The subclass builds and, where it connects, starts connecting the application. The
			// request's user, locale, auth type and User-Agent are then applied to it, after it is
			// made the thread's current application.
			m_applicationState = createApplState();
			m_applicationState.setAuthenticated(m_user);

			ApplicationState.setThreadLocalApplicationState(m_applicationState);
			m_applicationState.setLocale(Utils.getLocaleLanguage(m_request));

			m_applicationState.setAuthType(m_authType);

			m_applicationState.setUserAgent(m_request.getHeader("User-Agent"));

			// A 60-second session timeout is applied to user agents containing "chrome" or
			// "applewebkit", matched case-insensitively; for example, a Safari User-Agent contains
			// "AppleWebKit" and qualifies.
			if (needSmallSessionTimeout()) {
				m_request.getSession(false).setMaxInactiveInterval(60);
			}

			return m_applicationState;
		} else {
			// Reached when neither the secure auth type nor doAuthentication marked the launcher
			// authenticated.
			throw new RuntimeException("not authenticated");
		}
	}

	private boolean needSmallSessionTimeout() {
		final String userAgent = m_request.getHeader("User-Agent");
		if (userAgent != null) {
			final String userAgentLC = userAgent.toLowerCase();
			return userAgentLC.contains("chrome") || userAgentLC.contains("applewebkit");
		}
		return false;
	}

	/**
	 * Needs m_applicationState non-null, either started here or found through applicationId in the
	 * constructor. An empty windowId creates a new window; a given one must already exist, or
	 * IllegalArgumentException is thrown.
	 */
	public void startWindow(final HttpServletResponse a_response) throws Exception {
		// windowId
		String windowId;
		final String passedWindowId = m_request.getParameter("windowId");
		final int sessionTimeout = m_request.getSession(false).getMaxInactiveInterval();

		if (StringUtils.isEmpty(passedWindowId)) {
			final WindowState window = m_applicationState.createWindowState();
			windowId = window.getWindowId();
			// A non-empty wpsession parameter makes the new window use its own window id as its
			// webui id.
			if (!StringUtils.isEmpty(m_request.getParameter("wpsession"))) {
				window.setWebuiId(windowId);
			}
		} else {
			windowId = passedWindowId;
			if (m_applicationState.getWindowState(windowId) == null) {
				throw new IllegalArgumentException("Wrong windowId passed:" + windowId);
			}
		}

		// parseBoolean is true only for "true" in any case, so a missing parameter leaves the
		// normal UI.
		final boolean minimalUI = Boolean.parseBoolean(m_request.getParameter("minimalUI"));
		if (minimalUI) {
			final WindowState window = m_applicationState.getWindowState(windowId);
			if (window != null) {
				window.setMinimalUI(true);
			}
		}

		final String applicationKey = Utils.getApplicationKey(m_request);

		final String module = Boolean.parseBoolean(m_request.getParameter("shell")) ?
				"shell" :
				"gwtui";

		GwtHtmlWriter.writeStartupHtmlDocument(
				a_response,
				module,
				Utils.getLanguageString(m_request),
				Utils.getLocaleLocale(m_request),
				sessionTimeout,
				m_applicationState.getApplicationId(),
				applicationKey,
				windowId);
	}

	public final boolean isApplicationStarted() {
		return m_applicationState != null;
	}

	/**
	 * Private, so only the nested launchers can extend this class. It reads the session, the user
	 * and the applicationId once, and these stay fixed.
	 */
	private ApplicationLauncher(final HttpServletRequest a_request, final AuthenticationType authType, final User a_user) {
		m_authType = authType;
		m_request = a_request;
		m_sessionState = SessionState.getSessionState(a_request.getSession());
		m_user = a_user;
		m_authenticated = m_authType.isSecure(); // secure authentication type counts as already authenticated
		m_applicationId = a_request.getParameter("applicationId");
		m_applicationState = m_sessionState.getApplicationState(m_applicationId);
	}

	private static class LnApplLauncher extends ApplicationLauncher {

		private ConnectionSpecFactory m_factory;

		private UserProfile m_userProfile;

		public LnApplLauncher(final HttpServletRequest a_request, final AuthenticationType authType, final User a_user) {
			super(a_request, authType, a_user);
		}

		@Override
		void createConnectionSpec() throws LoginException {
			m_factory = new ConnectionSpecFactory(m_sessionState.getConfigManager(), m_user);
			final String logicalId = m_request.getParameter("LogicalId");
			final String environmentName = m_request.getParameter("startupArgument");
			final String requestedProfile = m_request.getParameter("profileName");

			// Precedence: LogicalId, then the startupArgument environment, then the user's
			// settings; blank or whitespace-only values count as absent.
			if (StringUtils.isNotBlank(logicalId)) {
				m_connectionSpec = m_factory.createConnectionSpecForLogicalId(m_authType.isSecure(), logicalId, requestedProfile);
			} else if (StringUtils.isNotBlank(environmentName)) {
				m_connectionSpec = m_factory.createConnectionSpecForEnvironment(m_authType.isSecure(), environmentName, requestedProfile);
			} else {
				m_connectionSpec = m_factory.createConnectionSpecFromUserSettings(m_authType.isSecure());
			}
			m_userProfile = m_factory.getUserProfile();

			// In debugging mode the built spec is changed to "socketout" activation on the
			// session's debugging port.
			if (m_sessionState.isDebuggingActive()) {
				final int debuggingPort = m_sessionState.getDebuggingPort();
				m_connectionSpec.setActivationType("socketout");
				m_connectionSpec.setPort(debuggingPort);
			}
		}

		@Override
		ApplicationState createApplState() throws LoginException {
			if (m_connectionSpec == null) {
				createConnectionSpec();
			}

			// With a null state this only writes the client location into the connection spec, so
			// it must run before connecting.
			saveClientInfo(null);
			final ERPApplicationState erpApp = m_sessionState.createErpApplicationState(m_applicationId, m_userProfile);

			// Debugging connects synchronously and turns a ResourceException into a LoginException
			// with a message key; otherwise the connection is started asynchronously and the state
			// is returned at once.
			if (m_sessionState.isDebuggingActive()) {
				try {
					erpApp.connect(m_connectionSpec);
				} catch (final ResourceException e) {
					throw new LoginException(e, "mess.login.failure");
				}
			} else {
				erpApp.connectAsync(m_connectionSpec);
			}
			return erpApp;
		}
	}

	private static class UserSettingsApplLauncher extends ApplicationLauncher {

		private ConnectionSpecFactory m_factory;

		private final String m_startupSession;

		public UserSettingsApplLauncher(final HttpServletRequest a_request,
				final AuthenticationType authType,
				final User a_user,
				final String startupSession) {
			super(a_request, authType, a_user);
			m_startupSession = startupSession;
		}

		@Override
		void createConnectionSpec() throws LoginException {
			m_factory = new ConnectionSpecFactory(m_sessionState.getConfigManager(), m_user);
			// An environment in startupArgument is used with an empty profile name. Otherwise the
			// profiles code uses the user's settings, and every other code, null included, uses
			// the default environment.
			final String environmentName = m_request.getParameter("startupArgument");
			if (StringUtils.isNotBlank(environmentName)) {
				m_connectionSpec = m_factory.createConnectionSpecForEnvironment(m_authType.isSecure(), environmentName, "");
			} else {
				if ("uigwt0102m000".equals(m_startupSession)) { // profiles session
					m_connectionSpec = m_factory.createConnectionSpecFromUserSettings(m_authType.isSecure());
				} else {
					m_connectionSpec = m_factory.createConnectionSpecFromDefaultEnvironment(m_authType.isSecure());
				}
			}
		}

		@Override
		ApplicationState createApplState() {
			// This state is created without using the connection spec; the client location is
			// saved both into any spec and into the state.
			final boolean fromMingle = Boolean.parseBoolean(m_request.getParameter("fromMingle"));
			final ApplicationState applState = m_sessionState.createConfigApplicationState(m_applicationId, m_startupSession, fromMingle);
			saveClientInfo(applState);
			return applState;
		}
	}

	protected void saveClientInfo(final ApplicationState applState) {
		// The remote address is resolved to a canonical host name. If that raises
		// UnknownHostException, the host name stays the address string. Null values are never
		// written into the spec, and the state only gets the location when one is passed.
		final String clientIpAddress = m_request.getRemoteAddr();
		String clientHostname = clientIpAddress;
		try {
			final InetAddress addr = InetAddress.getByName(clientIpAddress);
			clientHostname = addr.getCanonicalHostName();
		} catch (final UnknownHostException e) {
			// ignore
		}
		if (m_connectionSpec != null) {
			if (clientHostname != null) {
				m_connectionSpec.setClientLocationHost(clientHostname);
			}
			if (clientIpAddress != null) {
				m_connectionSpec.setClientLocationIP(clientIpAddress);
			}
		}
		if (applState != null) {
			applState.saveClientLocation(clientHostname, clientIpAddress);
		}
	}
}
