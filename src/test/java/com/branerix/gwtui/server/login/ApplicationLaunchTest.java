/*
 * Exercises the login servlets and the backend calls behind them against one embedded server that
 * all tests of the class share. start() edits the running application's properties under the
 * config manager's lock. It puts the "cloud" environment on the same bse as "local", sets logins
 * to SSO_IWA, and writes an accounts file that gives the user a second, Windows-side password.
 * Tests log in through get() with Basic credentials. login() scrapes the application and window
 * ids from the page into the shared client, and call() and start() then rely on them, so login()
 * must come first in each test that uses them.
 */
package com.branerix.gwtui.server.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.rpc.ScreensClient;
import com.branerix.gwtui.shared.ApplicationUpdate;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.FilterOperatorId;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.UserInfo;
import com.branerix.gwtui.shared.navigation.FolderNode;
import com.branerix.gwtui.shared.navigation.MenuNodeX;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The launch of the user's applications from the login links, and the backend application's calls
 * (user information, client settings, menu, sessions) through BackendService. The environment
 * "local" is served by the backend stand-in (stubs/bse); the secure environment "cloud" by the
 * same, with Windows logon (IWA) checking the users.
 */
public class ApplicationLaunchTest {

    /**
     * Shared by every test and helper; holds the embedded server and the application and window
     * ids that login() stores.
     */
    private static ScreensClient s_client;
    /**
     * Next application id for login(). It is raised on each use so every login starts a new
     * application, kept apart from the fixed ids 90 to 94 that the link tests use.
     */
    private static int s_applicationId = 100;

    @BeforeClass
    public static void start() throws Exception {
        s_client = new ScreensClient(false);
        // The root web application is the host's child named by the empty path.
        Context context = (Context) s_client.m_server.getTomcat().getHost().findChild("");
        ConfigManager configManager = ContextListener.getConfigManager(context.getServletContext());
        // The properties are taken under the manager's lock and must be handed back through
        // releasePropertiesLock once edited.
        WebuiProperties properties = configManager.getAndLockProperties();
        // With "cloud" on the same bse as "local", the fslogin and standalone tests reach a
        // backend and only the logon check differs.
        properties.getNamedEnvironment("cloud").setBse("stubs/bse");
        properties.getLoginSettings().setAuthenticationType(AuthenticationType.SSO_IWA);
        configManager.releasePropertiesLock(properties, true);
        // The password in this file differs from the backend password, which lets
        // fsloginChecksTheUserWithWindowsLogon tell which check accepted the user.
        File accounts = new File(s_client.m_dir, "accounts.properties");
        FileUtils.write(accounts, "jsmith=windows-pw\n", "UTF-8");
        // The system property names the accounts file; stop() clears it so it does not outlive
        // this class in the same JVM.
        System.setProperty("waffle.accounts", accounts.getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        System.clearProperty("waffle.accounts");
        s_client.stop();
    }

    @Test
    public void loginStartsTheBackendApplicationForTheBackendsUsers() throws Exception {
        // Without an applicationId, the login servlet answers with a redirect that adds one. The
        // test follows it by hand: first without credentials, then with a wrong password, then
        // with the right one.
        HttpResponse<String> redirect = s_client.send(s_client.request("/servlet/login?startupArgument=local"));
        assertEquals(302, redirect.statusCode());
        String location = redirect.headers().firstValue("Location").get();
        assertTrue(location, location.matches("/servlet/login\\?startupArgument=local&applicationId=\\d+"));
        assertEquals("Basic realm=\"webui\"", get(location, null).headers().firstValue("WWW-Authenticate").get());
        assertEquals(401, get(location, "jsmith:wrong").statusCode());
        String page = get(location, "jsmith:jsmith-pw").body();
        // replaceAll(".*=", "") keeps what follows the last "=", so
        // ".../login?startupArgument=local&applicationId=57" yields "57", which the page must
        // carry as its application id.
        assertTrue(page, page.contains("applicationId: \"" + location.replaceAll(".*=", "") + "\""));
    }

    @Test
    public void fsloginChecksTheUserWithWindowsLogon() throws Exception {
        // fslogin refuses the backend password and accepts only the accounts-file password; each
        // call uses its own application id.
        assertEquals(401, get("/servlet/fslogin?startupArgument=cloud&applicationId=90", "jsmith:jsmith-pw").statusCode());
        assertEquals(200, get("/servlet/fslogin?startupArgument=cloud&applicationId=91", "jsmith:windows-pw").statusCode());
        // the non-secure login does not open a secure environment
        HttpResponse<String> refused = get("/servlet/login?startupArgument=cloud&applicationId=92", "jsmith:jsmith-pw");
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("The environment is not valid."));
    }

    @Test
    public void settingsAndStandaloneLinksStartTheirApplications() throws Exception {
        // The settings link names a start session for a second user; the standalone link reaches
        // the secure environment with the accounts-file password.
        assertEquals(200, get("/servlet/login?settings=true&startupSession=uigwt0102m000&startupArgument=local&applicationId=93", "mary:mary-pw").statusCode());
        assertEquals(200, get("/servlet/standalone?startupArgument=cloud&applicationId=94", "jsmith:windows-pw").statusCode());
    }

    @Test
    public void theBackendApplicationReadsTheUserAndTheMenu() throws Exception {
        login();
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setDateFormat("dd-MM-yyyy");
        // initUIConnection returns the user as the backend application reports it, with the date
        // format set in ClientInfo sent along.
        UserInfo user = ((ConnectResult) s_client.call(service -> service.initUIConnection(s_client.m_applicationId, clientInfo))).getUserInfo();
        assertEquals("100 Main company English jsmith", user.getCompany() + " " + user.getCompanyDescription() + " " + user.getLanguageDescription() + " " + user.getName());
        assertEquals(1, user.getMenuVersion());
        // the stand-in grants no licence
        assertEquals("No licence is granted for this user", user.getLicenseMessage());
        assertFalse(user.isLicenseContinue());
        assertEquals("Starts with", user.getFilterOperator(FilterOperatorId.STARTS_WITH).getDescription());
        // ENUM fields are offered exactly two filter operators.
        assertEquals(2, user.getFilterTypeOperators(Form.ModelData.FieldType.ENUM).length);

        // codes() lists the children's codes, so the root holds exactly these two folders in this
        // order.
        FolderNode root = (FolderNode) s_client.call(service -> service.getRootNodes(s_client.m_applicationId, false, 1));
        assertEquals("[tdsls, tcmcs]", codes(root));
        FolderNode sales = (FolderNode) s_client.call(service -> service.getChildNodes(s_client.m_applicationId, (FolderNode) root.getChildren().get(0)));
        assertEquals("[tdsls4100m000, tdsls4500m000, tdslsm]", codes(sales));
        assertEquals(Arrays.asList("root", "tdsls", "tdslsm"), sales.getChildren().get(2).getPath());
        // isChildrenLoaded is false because getChildNodes returned this subfolder without its own
        // children.
        assertFalse(((FolderNode) sales.getChildren().get(2)).isChildrenLoaded());
    }

    @Test
    public void sessionsStartInTheCompanyAskedOrReportWhyNot() throws Exception {
        login();
        s_client.call(service -> service.initUIConnection(s_client.m_applicationId, new ClientInfo()));
        UpdateList list = start("tdsls4100m000", "200");
        // sessions() picks the session updates out of the list; the first one is the started
        // session.
        SessionUpdate session = ScreensClient.sessions(list).get(0);
        assertEquals("Sales Orders OVERVIEW", session.getTitle() + " " + session.getMode());
        // The first update tells the client to switch to the company that was asked for.
        ApplicationUpdate company = (ApplicationUpdate) list.getUpdates().get(0);
        assertEquals("200", company.getChangeCompanyId());

        // An unknown session code yields an error entry instead of a session; a null company is
        // passed through unchanged.
        assertEquals("[Session not found: xx]", start("xx", null).getErrors().toString());
        // the session runs in company 200, and a message waits for the window
        UpdateList unknownCompany = start("tcmcs0110m000", "300");
        // With company "300" the session still opens, and the second update flags a
        // non-interactive message.
        assertEquals(1, ScreensClient.sessions(unknownCompany).size());
        assertTrue(((ApplicationUpdate) unknownCompany.getUpdates().get(1)).isNonIntMessage());
    }

    /**
     * Calls getFormFieldData for the window and application of the last login(); a_company may be
     * null.
     */
    private static UpdateList start(String a_code, String a_company) throws Exception {
        GetFormFieldDataCallInfo info = new GetFormFieldDataCallInfo();
        info.setSessionCode(a_code);
        info.setCompany(a_company);
        info.setWindowId(s_client.m_windowId);
        return (UpdateList) s_client.call(service -> service.getFormFieldData(s_client.m_applicationId, info));
    }

    /**
     * Formats the children's codes as "[a, b]": the first code opens the bracket and each later
     * one is preceded by ", ". A folder without children yields "]" alone.
     */
    private static String codes(FolderNode a_folder) {
        StringBuilder codes = new StringBuilder();
        for (MenuNodeX node : a_folder.getChildren()) {
            codes.append(codes.length() == 0 ? "[" : ", ").append(node.getCode());
        }
        return codes.append("]").toString();
    }

    private static void login() throws Exception {
        String page = get("/servlet/login?startupArgument=local&applicationId=" + s_applicationId++, "jsmith:jsmith-pw").body();
        // [\s\S]* spans line breaks, so the window id may appear anywhere after the application id
        // in the page.
        Matcher matcher = Pattern.compile("applicationId: \"(\\d+)\"[\\s\\S]*windowId: \"(\\d+)\"").matcher(page);
        assertTrue(page, matcher.find());
        // The ids are stored on the shared client, where call() and start() read them afterwards.
        s_client.m_applicationId = matcher.group(1);
        s_client.m_windowId = matcher.group(2);
    }

    private static HttpResponse<String> get(String a_path, String a_credentials) throws Exception {
        // With null credentials no Authorization header is sent. Otherwise "user:password" is
        // encoded as UTF-8 and then Base64 for Basic authentication.
        return s_client.send(a_credentials == null ? s_client.request(a_path) : s_client.request(a_path).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(a_credentials.getBytes(StandardCharsets.UTF_8))));
    }
}
