package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.LabelResolver;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.lnwebservice.CredentialValidator;
import com.branerix.gwtui.server.login.authentication.BasicAuthenticator;
import com.branerix.gwtui.shared.URLParameters;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Starts an application of the user and writes its host page (ApplicationLauncher): the backend
 * (LN) application, or with settings, environments or profiles the user settings application. The
 * user gives his name and password by HTTP Basic authentication. Mapped three times:
 * <ul>
 * <li>login: for the non-secure environments; the backend checks the user and password.</li>
 * <li>fslogin: for the secure environments; the configured single sign-on service checks them
 * (CredentialValidator).</li>
 * <li>standalone: the backend application of an environment of either kind, started from the user
 * settings.</li>
 * </ul>
 * A request without applicationId is sent on with a new one, so that a reload finds the application.
 */
@SuppressWarnings("serial")
public class LoginServlet extends HttpServlet {
    private static final Logger LOG = ESAPI.getLogger(LoginServlet.class);

    private static final String REALM = "webui";

    @Override
    public void doGet(final HttpServletRequest a_request, final HttpServletResponse a_response) throws IOException {
        LOG.info(Logger.EVENT_SUCCESS, "doGet()");
        final LabelResolver labels = new LabelResolver(Utils.getLocaleLanguage(a_request));
        if (!BrowserDetectAndValidate.isInforSupportedBrowser(a_request)) {
            ErrorPage.getInstance(a_request, new Exception(labels.getText("mess.browser.compliance"))).render(a_response);
            return;
        }
        if (StringUtils.isEmpty(a_request.getParameter(URLParameters.APP_ID))) {
            final String query = a_request.getQueryString();
            a_response.sendRedirect(a_request.getRequestURI() + "?" + (query == null ? "" : query + "&")
                    + URLParameters.APP_ID + "=" + ApplicationState.getNextApplicationId());
            return;
        }
        final User user = BasicAuthenticator.processAuthHeader(a_request);
        if (user == null) {
            BasicAuthenticator.sendAuthChallenge(a_response, REALM);
            return;
        }
        try {
            final ConfigManager configManager = ContextListener.getConfigManager(getServletContext());
            final AuthenticationType authType = isSecure(a_request, configManager)
                    ? configManager.getProperties().getAuthenticationType() : AuthenticationType.BACKEND;
            if (authType.isSecure() && !CredentialValidator.getInstance(configManager).isAuthenticated(user)) {
                BasicAuthenticator.sendAuthChallenge(a_response, REALM);
                return;
            }
            final ApplicationLauncher launcher = ApplicationLauncher.getInstance(a_request, authType, user);
            if (!launcher.isApplicationStarted()) {
                if (!authType.isSecure() && !launcher.doAuthentication()) {
                    BasicAuthenticator.sendAuthChallenge(a_response, REALM);
                    return;
                }
                launcher.startApplication();
            }
            launcher.startWindow(a_response);
        } catch (final LoginException e) {
            LOG.error(Logger.EVENT_FAILURE, "Login failed", e);
            a_response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            ErrorPage.getInstance(a_request, new Exception(labels.getText(e.getLabelCode()))).render(a_response);
        } catch (final Exception e) {
            LOG.error(Logger.EVENT_FAILURE, "Start failed", e);
            a_response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ErrorPage.getInstance(a_request, e).render(a_response);
        } finally {
            ApplicationState.setThreadLocalApplicationState(null);
        }
    }

    /**
     * fslogin is secure; standalone is when the environment it starts is.
     */
    private boolean isSecure(final HttpServletRequest a_request, final ConfigManager a_configManager) {
        if ("standalone".equals(getServletName())) {
            final Environment environment = a_configManager.getProperties()
                    .getNamedEnvironment(a_request.getParameter(URLParameters.STARTUP_ARGUMENT));
            return environment != null && Activation.valueOf(environment.getActivation()).isSecure();
        }
        return "fslogin".equals(getServletName());
    }
}
