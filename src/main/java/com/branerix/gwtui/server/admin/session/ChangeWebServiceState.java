/*
 * Runs an admin session that shows whether the web service is enabled and lets the user test a
 * connection. onSessionStart reads the enabled flag, builds the two-tab form and pushes the field
 * values and command states. Change and zoom events update the session fields and echo them back
 * to the client. onSave writes only the enabled flag back to the locked properties. The test
 * button builds a user and connection spec from the chosen environment, then starts a
 * ConnectionTestAction that checkProgress polls until it can report the outcome as an OK-only
 * message.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.HasUser;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.admin.forms.WebServiceStateForm;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.lnwebservice.CredentialValidator;
import com.branerix.gwtui.server.util.HostUtil;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Input;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.Option;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * LN WebService Settings.<BR>
 */
public class ChangeWebServiceState extends FourGLWebSession {

	/**
	 * The command id is built from the TEST_CONNECTION field name, which is how onFormCommand
	 * recognises the button.
	 */
	private final ToolbarCommand m_testConn;

	/**
	 * This is the only value onSave persists.
	 */
	private boolean m_webserviceState;
	/**
	 * The environment and credentials are used only for the connection test and are never saved;
	 * they start empty.
	 */
	private String m_environment;
	private String m_username;
	private String m_password;
	private String m_tenant;

	private FormAction m_currentAction; // Current Command that runs on a separate thread
	private final boolean m_multiTenant;
	private final String m_serviceUrl;
	private final WebServiceStateForm m_formDefinition;

	/**
	 * The environment list is built in onSessionStart and is used only to warn about unknown
	 * environment names.
	 */
	private CurrentEnvironments m_currentEnvironments;

	public ChangeWebServiceState(ApplicationState a_application, String a_code, String a_title) {
		super(a_application, a_code, a_title);
		m_testConn = ToolbarCommand.createFormCommand(WebServiceStateForm.Field.TEST_CONNECTION.asName());
		m_webserviceState = false;
		m_environment = "";
		m_username = "";
		m_password = "";
		m_tenant = "";
		m_currentEnvironments = new CurrentEnvironments();
		// m_multiTenant must be set before the form definition below, because it decides whether
		// the TENANT field is defined.
		m_multiTenant = getConfigManager().isCloudEnabled();
		m_formDefinition = new WebServiceStateForm(a_application, m_multiTenant);     
		// The service URL is computed once and shown read-only.
		m_serviceUrl = getServiceUrl(getConfigManager());
	}

	@Override
	public void onSessionStart() {
		ConfigManager configManager = getConfigManager();
		WebuiProperties properties = configManager.getProperties();
		m_currentEnvironments.build(configManager);
		// Boolean.parseBoolean gives false for null or any value other than "true" (ignoring
		// case), so a missing property shows as disabled.
		m_webserviceState = Boolean.parseBoolean(properties.getValue("general/webserviceenabled"));

		SessionUpdate update = getSessionUpdate();
		update.setMode(SessionUpdate.SessionMode.DETAIL);
		update.setModal(false);
		Form form = createForm();
		update.setForm(form);
		// Passing true makes this first update also carry the visual states, such as read-only and
		// password masking.
		sendFieldUpdates(true);
		sendCommandUpdates();
	}

	private Form createForm() {
		Form form = new Form();
		m_formDefinition.addModelDataToForm(form);
		addRightToolbar(form);
		addLeftToolbar(form);

		String tabConfigTitle = getLabel("label.configuration");
		String tabTestTitle = getLabel("label.details.test");
		// The page order follows the tab ordinals, so the SETTINGS fields appear on the first page
		// and the TEST fields on the second.
		form.setPages(new Form.Page[] {
				new Form.Page(tabConfigTitle, m_formDefinition.createDetailsView(WebServiceStateForm.Tab.SETTINGS.ordinal()), null),
				new Form.Page(tabTestTitle, m_formDefinition.createDetailsView(WebServiceStateForm.Tab.TEST.ordinal()), null) });
		return form;

	}

	@Override
	public boolean onSave() {
		ConfigManager configManager = getConfigManager();
		boolean doSave = true;
		// The lock is released in finally, so it is freed even if setValue throws. doSave is
		// always true, so the change is always kept.
		WebuiProperties properties = configManager.getAndLockProperties();
		try {
			properties.setValue("general/webserviceenabled", String.valueOf(m_webserviceState));
		} finally {
			configManager.releasePropertiesLock(properties, doSave);
		}
		return doSave;
	}

	@Override
	public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to) {
		// An unknown field name throws IllegalArgumentException here. SERVICE_URL and
		// TEST_CONNECTION reach the default case and change nothing.
		WebServiceStateForm.Field field = WebServiceStateForm.Field.toEnum(a_changeInfo.getField());
		String fieldValue = a_changeInfo.getValue();
		boolean dirty = false;
		switch (field) {
		case SERVICE_STATE:
			// Only this case marks the session dirty, because the state is the only value onSave
			// writes.
			m_webserviceState = Boolean.parseBoolean(fieldValue);
			dirty = true;
			break;
		case ENVIRONMENT:
			// An unknown environment only triggers a warning, and the name is still stored; the
			// connection test then reports the error.
			if (!m_currentEnvironments.exists(fieldValue)) {
				sendMessage(Message.Severity.WARNING, "mess.env.exist");
			}
			m_environment = fieldValue;
			break;
		case USERNAME:
			m_username = fieldValue;
			break;
		case PASSWORD:
			m_password = fieldValue;
			break;
		case TENANT:
			m_tenant = fieldValue;
			break;
		default:
			break;
		}
		if (dirty) {
			setDirty(true);
		}
		// Every change re-sends all values without states.
		sendFieldUpdates(false);
		return true;
	}

	@Override
	public boolean onZoomEvent(ChangeInfo changeInfo) {
		// The selection from the environment overview comes back through onZoomChildClose.
		startZoomSession(new EnvironmentOverview(getApplicationState(), "uigwt0010m000", getLabel("uigwt0010m000")));
		return true;
	}

	@Override
	public void onZoomChildClose(Object data) {
		if (data != null) {
			// The zoom result is replayed as an ENVIRONMENT change, so it goes through the same
			// existence warning as typed input. A null result is ignored.
			ChangeInfo changeInfo = new ChangeInfo(WebServiceStateForm.Field.ENVIRONMENT.asName(), 0, (String) data, false);
			onChangeEvent(changeInfo, null);
			sendCommandUpdates();
		}
	}

	private void addLeftToolbar(Form form) {
		// These ids match the ones enabled in sendCommandUpdates.
		CommandId cmdId1 = new CommandId(CommandId.Type.STANDARD, "file.save_and_close");
		CommandId cmdId2 = new CommandId(CommandId.Type.STANDARD, "file.close");

		List<Form.ToolBar.Item> items = new ArrayList<Form.ToolBar.Item>();
		items.add(new Form.ToolBar.Item(cmdId1, null, getLabel("mess.ok"), true, false, false));
		items.add(new Form.ToolBar.Item(cmdId2, null, getLabel("mess.cancel"), true, false, false));
		Form.ToolBar toolBar = new Form.ToolBar(items.toArray(new Form.ToolBar.Item[items.size()]), false);
		form.addToolBar(false, toolBar);
	}

	private void sendFieldUpdates(boolean a_first) {
		SessionUpdate update = getSessionUpdate();
		TupleUpdate tuple = new TupleUpdate();
		// All fields go into one tuple, number 1, because the session shows a single detail
		// record.
		tuple.setNumber(1);
		FieldUpdate field = new FieldUpdate();
		field.setName(WebServiceStateForm.Field.SERVICE_URL.asName());
		// States are set only on the first update; later updates change only values.
		if (a_first) {
			field.setState(VisualState.READONLY);
		}
		field.setValue(m_serviceUrl);
		tuple.addFieldUpdate(field);

		field = new FieldUpdate();
		field.setName(WebServiceStateForm.Field.SERVICE_STATE.asName());
		if (a_first) {
			field.setState(VisualState.ENABLED);
		}
		// The boolean is converted through YesOrNo into the list item's enum value, so it matches
		// the items defined in the form.
		field.setValue(String.valueOf(YesOrNo.valueOf(m_webserviceState).enumValue()));
		tuple.addFieldUpdate(field);

		field = new FieldUpdate();
		field.setName(WebServiceStateForm.Field.ENVIRONMENT.asName());
		if (a_first) {
			field.setState(VisualState.ENABLED);
		}
		field.setValue(m_environment);
		tuple.addFieldUpdate(field);

		field = new FieldUpdate();
		field.setName(WebServiceStateForm.Field.USERNAME.asName());
		if (a_first) {
			field.setState(VisualState.ENABLED);
		}
		field.setValue(m_username);
		tuple.addFieldUpdate(field);

		field = new FieldUpdate();
		field.setName(WebServiceStateForm.Field.PASSWORD.asName());
		if (a_first) {
			field.setPassword(true);
			field.setState(VisualState.ENABLED);
		}
		field.setValue(m_password);
		tuple.addFieldUpdate(field);

		// A tenant update is sent only when the form defines the field.
		if (m_multiTenant) {
			field = new FieldUpdate();
			field.setName(WebServiceStateForm.Field.TENANT.asName());
			if (a_first) {
				field.setState(VisualState.ENABLED);
			}
			field.setValue(m_tenant);
			tuple.addFieldUpdate(field);
		}
		update.addTupleUpdate(tuple);
	}

	private void sendCommandUpdates() {
		SessionUpdate update = getSessionUpdate();
		CommandUpdate command;
		command = new CommandUpdate();
		command.setId(new CommandId(CommandId.Type.STANDARD, "file.save_and_close"));
		command.setState(VisualState.ENABLED);
		update.addCommandUpdate(command);
		command = new CommandUpdate();
		command.setId(new CommandId(CommandId.Type.STANDARD, "file.close"));
		command.setState(VisualState.ENABLED);
		update.addCommandUpdate(command);
		// The test button is re-enabled on every command update.
		m_testConn.setEnabled(true);
		update.addCommandUpdate(m_testConn.getCommandUpdate());
	}

	@Override
	public void onFormCommand(FourGLCommand commandInfo) {
		CommandId commandId = commandInfo.getCommandId();

		// Other form commands are ignored.
		if (commandId.equals(m_testConn.getCommandId())) {
			User user = new User(m_username);
			user.setPassword(m_password);
			if(m_multiTenant){
				user.setTenant(m_tenant);
			}

			Environment environment = getConfigManager().getProperties().getNamedEnvironment(m_environment);
			// When the name is unknown, an error is shown and no action starts, so m_currentAction
			// is unchanged.
			if (environment == null) {
				sendMessage(Message.Severity.ERROR, "mess.login.environment", m_environment);
				return;
			}

			ConnectionSpecImpl connectionSpec = getConnectionSpec(environment);

			HasUser authenticator = null;
			// Only secure activation types get the CredentialValidator as authenticator; otherwise
			// null is passed.
			if (Activation.valueOf(environment.getActivation()).isSecure()) {
				authenticator = CredentialValidator.getInstance(getConfigManager());
			}

			m_currentAction = new ConnectionTestAction(connectionSpec, user, authenticator);
			// The session is marked as running before the action starts; checkProgress then
			// reports whether it is still busy.
			getSessionUpdate().setRunning(true);
			m_currentAction.start();
		}
	}

	@Override
	public boolean checkProgress() {
		// Returns true while the action is busy. Once it has finished, it builds the result
		// message and returns false.
		boolean inProgress = false;

		if (m_currentAction != null) {
			if (m_currentAction.isBusy()) {
				inProgress = true;
			} else {
				buildMessage(m_currentAction, m_currentAction.getReport());
			}
		}
		return inProgress;
	}

	/**
	 * The URL is built from the https scheme, the fully qualified local host name, a colon, the
	 * HTTPS port from the login settings and the context path.
	 */
	private String getServiceUrl(ConfigManager configManager) {
		StringBuilder url = new StringBuilder();
		url.append("https://");
		url.append(HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName()));
		url.append(':');
		url.append(configManager.getProperties().getLoginSettings().getHttpsPort());
		url.append(configManager.getContextPath());
		return url.toString();
	}

	/**
	 * Copies the host, activation type, port, BSE, bshell name and command from the environment
	 * into a new spec for the test.
	 */
	private ConnectionSpecImpl getConnectionSpec(Environment environment) {
		ConnectionSpecImpl spec = new ConnectionSpecImpl();

		spec.setBackend(environment.getHost());
		spec.setActivationType(environment.getActivation());
		spec.setPort(environment.getPort());
		spec.setBSE(environment.getBse());
		spec.setBshellName(environment.getBshell());
		spec.setCommand(environment.getCommand());

		return spec;
	}

	/**
	 * build a report, to be shown at client
	 */
	private void buildMessage(FormAction action, String info) {
		SessionUpdate update = getSessionUpdate();
		Input input = new Input();
		Message message = new Message();
		// A successful action gives an INFO message; a failed one gives an ERROR message.
		message.setSeverity(action.isSuccessful() ? Message.Severity.INFO : Message.Severity.ERROR);

		StringBuilder text = new StringBuilder();
		text.append(getLabel(action.getLabel()));
		// The diagnostic text is added after a blank line only when the report is non-empty;
		// otherwise only the action's label is shown.
		if (!info.isEmpty()) {
			text.append("\n\n").append(getLabel("msg.diagnostic", info));
		}
		message.setText(text.toString());

		input.setMessage(message);
		// A single default OK option lets the user dismiss the report.
		Option option = new Option();
		option.setId("OK");
		option.setLabel(getLabel("mess.ok"));
		option.setDefault(true);
		input.addOption(option);

		update.setInputMessage(input);
	}

}
