/*
 * Drives the user-settings screens through one ScreensClient shared by every test. start() runs
 * inside the service to create a config application state in the client's HTTP session. It marks
 * that state authenticated for jdoe through the backend and stores the application and window ids
 * on the client, which later starts and sends depend on. Tests send commands and events to
 * sessions by id, read fields, command states and messages from the returned SessionUpdates, and
 * then reread jdoe's settings file under the client's config folder to confirm what the server
 * persisted. All tests share the one client and settings file.
 */
package com.branerix.gwtui.server.config;

import static com.branerix.gwtui.server.rpc.ScreensClient.command;
import static com.branerix.gwtui.server.rpc.ScreensClient.field;
import static com.branerix.gwtui.server.rpc.ScreensClient.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.rpc.ScreensClient;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeEvent;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.SelectEvent;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens of the user settings application of user jdoe (logged in to the backend, so of the
 * non-secure environments), through BackendService in the user's HTTP session.
 */
public class SettingsScreensTest {

    private static final User USER = new User("jdoe");

    /**
     * Static, so all tests use the same server-side session and application.
     */
    private static ScreensClient s_client;

    @BeforeClass
    public static void start() throws Exception {
        s_client = new ScreensClient(false);
        // As ApplicationLauncher starts it for the "environments" link.
        s_client.m_applicationId = (String) s_client.call(service -> {
            SessionState state = SessionState.getSessionState(service.request().getSession());
            ApplicationState application = state.createConfigApplicationState(ApplicationState.getNextApplicationId(),
                    UserSettingsApplicationState.ENVIRONMENTS, false);
            application.setAuthenticated(USER);
            application.setAuthType(AuthenticationType.BACKEND);
            s_client.m_windowId = application.createWindowState().getWindowId();
            return application.getApplicationId();
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        s_client.stop();
    }

    /**
     * Wraps the command type and name in a FourGLCommand and returns every update the server sends
     * back for that session.
     */
    private static List<SessionUpdate> run(String a_session, CommandId.Type a_type, String a_name) throws Exception {
        return s_client.send(a_session, new FourGLCommand(new CommandId(a_type, a_name)));
    }

    /**
     * Picks the update whose session code matches, or null if none came back.
     */
    private static SessionUpdate details(List<SessionUpdate> a_updates) {
        for (SessionUpdate update : a_updates) {
            if ("uigwt0102s000".equals(update.getCode())) {
                return update;
            }
        }
        return null;
    }

    /**
     * Builds a new UserSettings each time, so it reflects whatever the server last wrote to the
     * file.
     */
    private static UserSettings settings() throws Exception {
        return new UserSettings(new File(s_client.m_config, "users/jdoe/settings.xml"), USER);
    }

    @Test
    public void theDefaultEnvironmentIsStoredInTheUsersSettings() throws Exception {
        SessionUpdate start = ScreensClient.sessions((UpdateList) s_client.call(
                service -> service.getStartupSessions(s_client.m_applicationId, s_client.m_windowId))).get(0);
        String id = start.getId();
        assertEquals("local", field(start, 1, "name"));
        // Row 1 shows defenv as "2" before set.default, and after the command the same field reads
        // "1".
        assertEquals("2", field(start, 1, "defenv"));
        assertEquals(1, start.getTupleUpdates().size());
        assertEquals("DISABLED", command(start, "set.default"));

        // Without a selected row the command does nothing.
        assertTrue(run(id, CommandId.Type.FORM, "set.default").isEmpty());
        // Selecting row 1 switches set.default from DISABLED to ENABLED in the first update.
        assertEquals("ENABLED", command(s_client.send(id, new SelectEvent(1, false, false)).get(0), "set.default"));
        assertEquals("1", field(run(id, CommandId.Type.FORM, "set.default").get(0), 1, "defenv"));
        // The default is stored for false only; asking with true gives an empty string.
        assertEquals("local", settings().getDefaultEnvironment(false));
        assertEquals("", settings().getDefaultEnvironment(true));

        // list.profiles answers with a URL that reopens the login with the settings flag and
        // starts uigwt0102m000 for local, the same session the next test starts directly.
        assertEquals("/servlet/login?settings=true&startupSession=uigwt0102m000&startupArgument=local",
                run(id, CommandId.Type.FORM, "list.profiles").get(0).getOpenUrl().getURL());
    }

    @Test
    public void profilesAreCreatedDuplicatedMadeDefaultAndDeleted() throws Exception {
        SessionUpdate start = s_client.start("uigwt0102m000", "local").get(0);
        String id = start.getId();
        // An empty list and an enabled file.new mean the settings file holds no profiles yet.
        assertTrue(start.getTupleUpdates().isEmpty());
        assertEquals("ENABLED", command(start, "file.new"));

        SessionUpdate details = details(run(id, CommandId.Type.STANDARD, "file.new"));
        assertEquals("uigwt0102s000", details.getCode());
        // The new detail session is a child of the list session, so saving it refreshes the
        // parent.
        assertEquals(id, details.getParentId());
        // Each ChangeEvent sets one field of row 1 of the detail session.
        s_client.send(details.getId(), new ChangeEvent(new ChangeInfo("profilename", 1, "sales", true), null));
        s_client.send(details.getId(), new ChangeEvent(new ChangeInfo("bshell", 1, "bshell2", true), null));
        // The first update closes the detail session, and the second is the refreshed list with
        // the new profile in row 1.
        List<SessionUpdate> saved = run(details.getId(), CommandId.Type.STANDARD, "file.save_and_close");
        assertTrue(saved.get(0).isClosed());
        assertEquals("sales", field(saved.get(1), 1, "profilename"));

        s_client.send(id, new SelectEvent(1, false, false));
        SessionUpdate copy = details(run(id, CommandId.Type.STANDARD, "edit.duplicate"));
        // Duplicate copies every field and appends -Copy to the name, so bshell2 carries over.
        assertEquals("sales-Copy", field(copy, 1, "profilename"));
        assertEquals("bshell2", field(copy, 1, "bshell"));
        saved = run(copy.getId(), CommandId.Type.STANDARD, "file.save_and_close");
        // After saving the copy, the list has sales in row 1 and sales-Copy in row 2.
        assertEquals("sales-Copy", field(saved.get(1), 2, "profilename"));

        // A new profile needs a name that is not taken.
        SessionUpdate taken = details(run(id, CommandId.Type.STANDARD, "file.new"));
        s_client.send(taken.getId(), new ChangeEvent(new ChangeInfo("profilename", 1, "sales", true), null));
        // file.save with a duplicate name leaves the session open and returns the error as a
        // message.
        assertEquals("ERROR: The profile sales already exists.\n",
                messages(run(taken.getId(), CommandId.Type.STANDARD, "file.save").get(0)));
        run(taken.getId(), CommandId.Type.STANDARD, "file.close");
        // Closing asks a question, and the answer no closes the session without saving the
        // duplicate.
        assertTrue(s_client.send(taken.getId(), new SimpleAnswer("no")).get(0).isClosed());

        s_client.send(id, new SelectEvent(1, false, false));
        // Row 1 is sales, so sales becomes the default profile for local.
        run(id, CommandId.Type.FORM, "set.default");
        assertEquals("sales", settings().getDefaultProfile("local"));
        run(id, CommandId.Type.STANDARD, "edit.delete");
        // edit.delete only asks for confirmation, and the yes answer performs the delete and
        // returns the updated list.
        SessionUpdate deleted = s_client.send(id, new SimpleAnswer("yes")).get(0);
        assertEquals("sales-Copy", field(deleted, 1, "profilename"));
        // Searches all tuple updates for row 2 being emptied, because sales-Copy has moved up to
        // row 1.
        boolean emptied = false;
        for (TupleUpdate tuple : deleted.getTupleUpdates()) {
            emptied |= tuple.getNumber() == 2 && tuple.getTupleState() == TupleUpdate.TupleState.EMPTY;
        }
        assertTrue(emptied);
        // Deleting the default profile also clears the stored default for local.
        assertEquals("", settings().getDefaultProfile("local"));
        assertNull(field(deleted, 2, "profilename"));
    }
}
