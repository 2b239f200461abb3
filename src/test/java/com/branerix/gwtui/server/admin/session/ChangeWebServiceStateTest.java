/*
 * Drives the admin application's web service screen without cloud mode, through a ScreensClient
 * logged in as administrator. A session is started by name, its fields are changed by change
 * events and its commands are run, each returning the first SessionUpdate. The tests check that
 * the switch is saved into webuiProperties.xml, that closing with changes asks to save, and that
 * the connection test, polled with progress checks, reports its outcome. All tests share one
 * client, server and configuration.
 */
package com.branerix.gwtui.server.admin.session;

import static com.branerix.gwtui.server.rpc.ScreensClient.field;
import static com.branerix.gwtui.server.rpc.ScreensClient.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.rpc.ScreensClient;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.commands.ProgressCheckCommand;
import com.branerix.gwtui.shared.events.ChangeEvent;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web service screen of the admin application (not in cloud mode), through BackendService in
 * the administrator's HTTP session.
 */
public class ChangeWebServiceStateTest {

    private static ScreensClient s_client;

    @BeforeClass
    public static void start() throws Exception {
        // false turns off cloud mode, which leaves two menu entries.
        s_client = new ScreensClient(false);
        s_client.adminLogin();
    }

    @AfterClass
    public static void stop() throws Exception {
        s_client.stop();
    }

    private static SessionUpdate change(String a_session, String a_field, String a_value) throws Exception {
        return s_client.send(a_session, new ChangeEvent(new ChangeInfo(a_field, 1, a_value, true), null)).get(0);
    }

    private static SessionUpdate run(String a_session, CommandId.Type a_type, String a_name) throws Exception {
        // Unlike the cloud test's helper, this returns only the first update, since these commands
        // answer for one session.
        return s_client.send(a_session, new FourGLCommand(new CommandId(a_type, a_name))).get(0);
    }

    @Test
    public void theWebServiceIsSwitchedOnAndItsUrlShown() throws Exception {
        // Without cloud mode the menu has no provisioning API.
        FolderNode menu = (FolderNode) s_client.call(service -> service.getRootNodes(s_client.m_applicationId, false, 1));
        assertEquals(2, menu.getChildren().size());

        SessionUpdate start = s_client.start("ChangeWebServiceState").get(0);
        // The screen shows the service URL as https with a host and a port.
        assertTrue(field(start, 1, "service_url"), field(start, 1, "service_url").matches("https://.+:\\d+"));
        // The state field starts at 2; a change to true reads back as 1, and saving stores true.
        assertEquals("2", field(start, 1, "service_state"));
        assertEquals("1", field(change(start.getId(), "service_state", "true"), 1, "service_state"));
        assertTrue(run(start.getId(), CommandId.Type.STANDARD, "file.save_and_close").isClosed());
        // Saving writes the switch under general/webserviceenabled.
        assertEquals("true", new WebuiProperties(new File(s_client.m_config, "webuiProperties.xml"))
                .getValue("general/webserviceenabled"));
    }

    @Test
    public void closingAfterTheSwitchAndATestInputAsksToSave() throws Exception {
        String id = s_client.start("ChangeWebServiceState").get(0).getId();
        change(id, "service_state", "true");
        change(id, "username", "jsmith");
        // After the switch and a typed username, close does not close; it asks with the
        // save-changes message code.
        SessionUpdate close = run(id, CommandId.Type.STANDARD, "file.close");
        assertFalse(close.isClosed());
        assertEquals("mess.save.changes", close.getInputMessage().getMessage().getCode());
    }

    @Test
    public void theConnectionTestRunsUntilItReportsItsOutcome() throws Exception {
        String id = s_client.start("ChangeWebServiceState").get(0).getId();
        // An unknown environment is only a warning on change, but the connection test then fails
        // at once with an error.
        assertEquals("WARNING: The environment does not exist.\n", messages(change(id, "environment", "none")));
        assertEquals("ERROR: Login to environment none failed.\n", messages(run(id, CommandId.Type.FORM, "test_connection")));

        change(id, "environment", "local");
        change(id, "username", "jdoe");
        change(id, "password", "wrong");
        // A wrong password ends the polled test with an error message, and the right one ends it
        // with an info message.
        Message failed = testConnection(id);
        assertEquals(Message.Severity.ERROR, failed.getSeverity());
        assertEquals("The connection test failed.", failed.getText());

        change(id, "username", "jsmith");
        change(id, "password", "jsmith-pw");
        Message succeeded = testConnection(id);
        assertEquals(Message.Severity.INFO + " The connection test succeeded.", succeeded.getSeverity() + " " + succeeded.getText());
    }

    /**
     * Runs the connection test and, while the update says it is running, sends a progress check
     * every 50 ms; the last update's input message holds the outcome.
     */
    private static Message testConnection(String a_session) throws Exception {
        SessionUpdate update = run(a_session, CommandId.Type.FORM, "test_connection");
        while (update.isRunning()) {
            Thread.sleep(50);
            update = s_client.send(a_session, new ProgressCheckCommand()).get(0);
        }
        return update.getInputMessage().getMessage();
    }
}
