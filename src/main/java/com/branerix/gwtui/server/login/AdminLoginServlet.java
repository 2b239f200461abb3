/*
 * Handles administrator login over GET. It first checks that the browser is supported, then runs
 * HTTP digest authentication against the admin password from the configuration, then starts or
 * resumes an admin application and window in the HTTP session and writes the GWT startup page. The
 * digest challenge is kept in the session and reused. A successful login marks the session as
 * authenticated for "Administrator", so later requests skip the digest exchange. Failures after
 * authentication render an error page, set status 500 and are logged.
 */
package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.LabelResolver;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.WindowState;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.login.authentication.DigestHeader;
import com.branerix.gwtui.server.login.authentication.DigestingAuthenticator;
import com.branerix.gwtui.server.util.HostUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Servlet for Administrator login.<br>
 * The Administrator is authenticated with HTTP digest authentication.
 */
@SuppressWarnings("serial")
public class AdminLoginServlet extends HttpServlet {
	private static final Logger LOG = ESAPI.getLogger(AdminLoginServlet.class);

	/**
	 * Required servlet API 2.5, compared as major * 10 + minor in checkSupportedServletApi.
	 */
	private static final int SERVLET_API_MAJOR = 2;

	private static final int SERVLET_API_MINOR = 5;

	/**
	 * Used as the session authentication key, the only digest user name accepted, and the name of
	 * the User set on new admin applications.
	 */
	private final static String ADMINISTRATOR = "Administrator";

	/**
	 * Admin pages always start in this language and locale, whatever the request asks for.
	 */
	private static final String ADMIN_LANGUAGE = "en_US";

	public void doGet(final HttpServletRequest a_request, final HttpServletResponse a_response) throws IOException {
		LOG.info(Logger.EVENT_SUCCESS, "doGet()");

		// *** FIRST CHECK *** - make sure Browser Supported
		if (!BrowserDetectAndValidate.isInforSupportedBrowser(a_request)) {
			final ErrorPage errorPage = ErrorPage.getInstance(
					a_request,
					new Exception(new LabelResolver(Utils.getLocaleLanguage(a_request))
							.getText("mess.browser.compliance") ) );
			errorPage.render(a_response);
			return;
		}

		// *** SECOND CHECK *** - digest authentication
		if (!digestLogin(a_request, a_response)) {
			LOG.debug(Logger.EVENT_UNSPECIFIED, "Unauthorized");
			return;
		}

		try {
			final SessionState sessionState = SessionState.getSessionState(a_request.getSession());
			if (sessionState.isAuthenticated(ADMINISTRATOR)) {

				// Runs only after authentication, so an unsuitable container is reported on the
				// error page below and not before login.
				checkSupportedServletApi(getServletContext());
				startAdminApplication(a_request, a_response, sessionState);
			}

		} catch (final Exception e) {
			// Catches failures from the API check and from application or window startup,
			// including wrong ids.
			final ErrorPage errorPage = ErrorPage.getInstance(a_request, e);
			errorPage.render(a_response);
			a_response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			LOG.error(Logger.EVENT_FAILURE, "Authentication failed", e);
		}
	}

	private void checkSupportedServletApi(final ServletContext servletContext) {
		// Example: 2.5 needs 25; a 3.0 container gives 30 and passes, while 2.4 gives 24 and
		// throws IllegalStateException.
		final int required = SERVLET_API_MAJOR * 10 + SERVLET_API_MINOR;
		final int actual = servletContext.getMajorVersion() * 10 + servletContext.getMinorVersion();
		if (actual < required) {
			throw new IllegalStateException("Web server does not support Servlet API " + SERVLET_API_MAJOR + "." + SERVLET_API_MINOR);
		}
	}

	/**
	 * With no applicationId, a new admin application is created, marked authenticated as
	 * Administrator and given the request's User-Agent; otherwise the existing one is looked up
	 * and an unknown id is refused. The same rule applies to windowId.
	 */
	private void startAdminApplication(final HttpServletRequest a_request, final HttpServletResponse a_response, final SessionState sessionState)
			throws Exception {

		String applicationId = a_request.getParameter("applicationId");
		// The session already exists because doGet called getSession(), so getSession(false)
		// returns it here.
		final int sessionTimeout = a_request.getSession(false).getMaxInactiveInterval();

		ApplicationState application;

		if (StringUtils.isEmpty(applicationId)) {
			applicationId = ApplicationState.getNextApplicationId();
			application = sessionState.createAdminApplicationState(applicationId);
			application.setAuthenticated(new User(ADMINISTRATOR));
			application.setUserAgent(a_request.getHeader("User-Agent"));

		} else {
			application = sessionState.getApplicationState(applicationId);
			if (application == null) {
				throw new IllegalArgumentException("Wrong applicationId passed:" + applicationId);
			}
		}

		// Registers the application for the current thread before any window is created or looked
		// up.
		ApplicationState.setThreadLocalApplicationState(application);

		// windowId
		final String windowId;
		final String passedWindowId = a_request.getParameter("windowId");
		if (StringUtils.isEmpty(passedWindowId)) {
			final WindowState window = application.createWindowState();
			windowId = window.getWindowId();
		} else {
			windowId = passedWindowId;
			if (application.getWindowState(windowId) == null) {
				throw new IllegalArgumentException("Wrong windowId passed:" + windowId);
			}
		}

		GwtHtmlWriter.writeStartupHtmlDocument(
				a_response,
				"gwtui",
				ADMIN_LANGUAGE,
				LocaleUtils.toLocale(ADMIN_LANGUAGE),
				sessionTimeout,
				application.getApplicationId(),
				"adminkey", // dummy non-empty key
				windowId);

	}

	private DigestHeader generateChallenge(final SessionState a_sessionState) {
		// The challenge is built once per session and reused, so every digest retry in that
		// session sees the same nonce.
		if (a_sessionState.getChallenge() == null) {
			final DigestHeader challenge = new DigestHeader("Administrator@" + HostUtil.getLocalHostName(),
					DigestingAuthenticator.generateNonce("NONCE_KEY_PLACEHOLDER"),
					"htmlui",
					"auth");
			a_sessionState.setChallenge(challenge);
		}
		return a_sessionState.getChallenge();
	}

	/**
	 * The admin password is taken from the configuration only for the exact name "Administrator";
	 * every other user name yields null, and so does a password that is not configured. The
	 * properties object is fetched once, when the callback is created.
	 */
	private DigestingAuthenticator.AuthenticationCallback createAdminAuthenticationCallback(
			final HttpServletRequest a_request) {

		final SessionState sessionState = SessionState.getSessionState(a_request.getSession());
		final WebuiProperties properties = sessionState.getConfigManager().getProperties();

		return new DigestingAuthenticator.AuthenticationCallback() {
			@Override
			public String getPasswordForUser(final String a_user) {
				if (ADMINISTRATOR.equals(a_user)) {
					final String password = properties.getPassword("general/adminpassword");
					if (password == null) {
						return null;
					} else {
						return password;
					}
				}
				return null;
			}
		};
	}

	/**
	 * Returns true at once if the session is already authenticated. Otherwise the digest exchange
	 * is delegated, and only on success is the session flagged for Administrator.
	 */
	private boolean digestLogin(final HttpServletRequest a_request, final HttpServletResponse a_response) {
		final SessionState sessionState = SessionState.getSessionState(a_request.getSession());
		if (sessionState.isAuthenticated(ADMINISTRATOR)) {
			return true;
		}

		final DigestingAuthenticator.AuthenticationCallback callback = createAdminAuthenticationCallback(a_request);
		// try authenticate
		if (DigestingAuthenticator.handleDigestAuthentication(a_request, a_response,
				generateChallenge(sessionState),
				callback)) {
			sessionState.setAuthenticated(ADMINISTRATOR, true);
			return true;
		}
		return false;
	}
}
