/*
 * Edits the provisioning API settings (port, consumer key, consumer secret, environment) on a
 * working copy and writes only the changed values back to the shared properties on save.
 * onSessionStart loads the stored settings and the environment list, builds the detail form, and
 * sends the field values and command states. onChangeEvent checks each edited field, updates the
 * copy and marks the session dirty. onSave locks the properties, copies across any differing
 * values and releases the lock. A chosen environment from the zoom session goes back through the
 * same change path, and readFromStorage must fill m_settings before any change, save or field
 * update.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.ProvisioningAPIForm;
import com.branerix.gwtui.server.config.ProvisioningApiSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

/** Properties for the provisioning API */
public class ProvisioningAPI extends FourGLWebSession {

	public ProvisioningAPI(final ApplicationState a_application, final String a_code,
			final String a_title) {
		super(a_application, a_code, a_title);
		// Java runs field initializers after super() and before this body, so
		// m_commandSaveAndClose already exists here. Save and close starts enabled, while Save is
		// switched on and off later by sendCommandUpdates according to the dirty flag.
		m_commandSaveAndClose.setEnabled(true);
	}

	private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand
			.createStandardCommand("file.save_and_close");
	private final ToolbarCommand m_commandSave = ToolbarCommand
			.createStandardCommand("file.save");

	private ProvisioningAPIForm m_formDefinition = null;
	private CurrentEnvironments m_currentEnvironments = new CurrentEnvironments();

	/**
	 * Working copy of the settings: the constructor copies the four values, and every getter and
	 * setter uses this class's own fields. Edits therefore leave the object passed in unchanged
	 * until save() writes them to a store.
	 */
	private static class SettingsState extends ProvisioningApiSettings {
		public SettingsState(final ProvisioningApiSettings a_settings) {
			super(null);
			// read current state
			m_port = a_settings.getPort();
			m_consumerKey = a_settings.getConsumerKey();
			m_consumerSecret = a_settings.getConsumerSecret();
			m_environment = a_settings.getEnvironment();
		}

		@Override
		public void setPort(final String value) {
			m_port = value;
		}

		@Override
		public String getPort() {
			return m_port;
		}

		@Override
		public void setConsumerKey(final String value) {
			m_consumerKey = value;
		}

		@Override
		public String getConsumerKey() {
			return m_consumerKey;
		}

		@Override
		public void setConsumerSecret(final String value) {
			m_consumerSecret = value;
		}

		@Override
		public String getConsumerSecret() {
			return m_consumerSecret;
		}

		@Override
		public void setEnvironment(final String value) {
			m_environment = value;
		}

		@Override
		public String getEnvironment() {
			return m_environment;
		}

		/**
		 * Compares each field with the store and writes only the ones that differ, returning true
		 * if at least one was written. Example: stored port "443" and key "a", copy port "443" and
		 * key "b", so only setConsumerKey is called and the result is true. Each field must be
		 * non-null, since equals is called on it.
		 */
		public boolean save(final ProvisioningApiSettings a_store) {
			boolean saved = false;
			if (!m_port.equals(a_store.getPort())) {
				a_store.setPort(m_port);
				saved = true;
			}
			if (!m_consumerKey.equals(a_store.getConsumerKey())) {
				a_store.setConsumerKey(m_consumerKey);
				saved = true;
			}
			if (!m_consumerSecret.equals(a_store.getConsumerSecret())) {
				a_store.setConsumerSecret(m_consumerSecret);
				saved = true;
			}
			if (!m_environment.equals(a_store.getEnvironment())) {
				a_store.setEnvironment(m_environment);
				saved = true;
			}

			return saved;
		}

		private String m_port;
		private String m_consumerKey;
		private String m_consumerSecret;
		private String m_environment;
	}

	private SettingsState m_settings;

	@Override
	public void onSessionStart() {

		// Must run before sendFieldUpdates, which reads m_settings.
		readFromStorage();

		m_formDefinition = new ProvisioningAPIForm(getApplicationState());
		final SessionUpdate update = getSessionUpdate();
		update.setMode(SessionUpdate.SessionMode.DETAIL);
		update.setModal(false);

		final Form form = createForm();
		update.setForm(form);

		sendFieldUpdates();
		sendCommandUpdates();
	}

	// ------------------------------------------------------------------------
	// form creation

	private Form createForm() {
		final Form form = new Form();
		addRightToolbar(form);
		addLeftToolbar(form);
		m_formDefinition.addModelDataToForm(form);
		form.setPages(new Form.Page[] { new Form.Page("label",
				m_formDefinition.createDetailsView(0), null) });
		return form;
	}

	private void addLeftToolbar(final Form a_form) {
		final Form.ToolBar toolBar = new Form.ToolBar(new Form.ToolBar.Item[] {
				new Form.ToolBar.Item(m_commandSaveAndClose.getCommandId(),
						null, m_commandSaveAndClose.getDescription(), true,
						false, false),
				new Form.ToolBar.Item(m_commandSave.getCommandId(), null,
						m_commandSave.getDescription(), true, false, false) },
				false);

		a_form.addToolBar(false, toolBar);
	}

	// ------------------------------------------------------------------------
	// user event handling: change

	@Override
	public boolean onChangeEvent(final ChangeInfo a_changeInfo,
			final FocusInfo a_to) {
		// The edited field name is mapped to an enum constant, and each case decides whether the
		// new value is accepted. Only an accepted value reaches m_settings.
		boolean success = false;
		final ProvisioningAPIForm.Field field = ProvisioningAPIForm.Field
				.toEnum(a_changeInfo.getField());
		final String value = a_changeInfo.getValue();
		switch (field) {
		case HTTPS_PORT:
			// An empty port is accepted and clears the stored value.
			if (value.equals("")) {
				m_settings.setPort(value);
				success = true;
				break;
			}
			try {
				// Example: "8443" is accepted, "0" or "70000" gives a warning and is rejected, and
				// "abc" throws NumberFormatException and is rejected with no message.
				final int port = Integer.parseInt(a_changeInfo.getValue());
				if (port <= 0 || port > 65535) {
					sendMessage(Message.Severity.WARNING,
							"mess.invalid.https.port");
					success = false;
					break;
				} else {
					m_settings.setPort(value);
					success = true;
				}
			} catch (NumberFormatException e) {
				success = false;
				break;
			}
			break;
		case OAUTH_CONS_KEY:
			success = true;
			m_settings.setConsumerKey(value);
			break;
		case OAUTH_CONS_SECRET:
			success = true;
			m_settings.setConsumerSecret(value);
			break;
		// An environment must both be in the list built by readFromStorage and pass
		// isBaanLoginSSLEnvironment. Each failed check sends its own error.
		case LN_ENVIRONMENT:
			if (!m_currentEnvironments.exists(value)) {
				sendMessage(Message.Severity.ERROR, "mess.env.exist");
				success = false;
				break;
			} else if (!m_currentEnvironments.isBaanLoginSSLEnvironment(value)) {
				sendMessage(Message.Severity.ERROR, "mess.invalid.env");
				success = false;
				break;
			}
			m_settings.setEnvironment(value);
			success = true;
			break;
		// Any other field leaves success false, so it counts as a rejected change.
		default:
		}
		// An accepted change sets the dirty flag, and a rejected change leaves it as it was. A
		// rejected change also sends no field or command updates.
		setDirty(isDirty() || success);
		if (success) {
			sendFieldUpdates();
			sendCommandUpdates();
		}
		return success;
	}

	@SuppressWarnings("unused")
	private boolean isValidOAuthInput(final String a_input) {
		if (a_input.length() < 8) {
			sendMessage(Message.Severity.WARNING, "mess.invalid.input");
			return false;
		}

		return true;
	}

	@Override
	public boolean onZoomEvent(final ChangeInfo a_changeInfo) {
		startZoomSession(new EnvironmentOverview(getApplicationState(),
				"uigwt0010m000", getLabel("uigwt0010m000")));
		return true;
	}

	@Override
	public void onZoomChildClose(final Object a_data) {
		// A null result means nothing was picked. Otherwise the picked value is wrapped as an
		// LN_ENVIRONMENT change, so it passes the same checks as a typed value.
		if (a_data != null) {
			final ChangeInfo changeInfo = new ChangeInfo(
					ProvisioningAPIForm.Field.LN_ENVIRONMENT.asName(), 0,
					(String) a_data, false);
			onChangeEvent(changeInfo, null);
			// Also runs when the change was rejected, so command states are still refreshed after
			// the zoom closes.
			sendCommandUpdates();
		}
	}

	// ------------------------------------------------------------------------
	// user event handling: save

	@Override
	public boolean onSave() {
		boolean saved = false;
		boolean hasChanges = false;
		// With no edits, save reports success without locking or touching the properties.
		if (isDirty()) {
			final WebuiProperties properties = getConfigManager()
					.getAndLockProperties();
			try {
				// The finally block always releases the lock, even if save throws. hasChanges
				// tells releasePropertiesLock whether anything was written, and the revision is
				// raised only in that case.
				hasChanges = m_settings.save(properties
						.getProvisioningApiSettings());
				if (hasChanges) {
					properties.getProvisioningApiSettings().updateRevision();
				}
				saved = true;
			} finally {
				getConfigManager().releasePropertiesLock(properties, hasChanges);
			}
		} else {
			saved = true;
		}
		sendCommandUpdates();
		return saved;
	}

	// ------------------------------------------------------------------------
	// returns data-to-field mapping

	/**
	 * Sends data from details page to the client.
	 */
	private void sendFieldUpdates() {
		// All four values are sent in tuple number 1 on every call, changed or not.
		final SessionUpdate update = getSessionUpdate();
		final TupleUpdate tuple = new TupleUpdate();
		tuple.setNumber(1);

		FieldUpdate field = new FieldUpdate();
		field.setName(ProvisioningAPIForm.Field.HTTPS_PORT.asName());
		field.setValue(m_settings.getPort());
		tuple.addFieldUpdate(field);
		field = new FieldUpdate();
		field.setName(ProvisioningAPIForm.Field.OAUTH_CONS_KEY.asName());
		field.setValue(m_settings.getConsumerKey());
		tuple.addFieldUpdate(field);
		field = new FieldUpdate();
		field.setName(ProvisioningAPIForm.Field.OAUTH_CONS_SECRET.asName());
		field.setValue(m_settings.getConsumerSecret());
		tuple.addFieldUpdate(field);
		field = new FieldUpdate();
		field.setName(ProvisioningAPIForm.Field.LN_ENVIRONMENT.asName());
		field.setValue(m_settings.getEnvironment());
		tuple.addFieldUpdate(field);
		update.addTupleUpdate(tuple);
	}

	private void sendCommandUpdates() {
		final SessionUpdate update = getSessionUpdate();

		// Save is enabled only while the session is dirty. Close is always sent as enabled.
		m_commandSave.setEnabled(isDirty());
		update.addCommandUpdate(m_commandSave.getCommandUpdate());
		update.addCommandUpdate(m_commandSaveAndClose.getCommandUpdate());
		final CommandUpdate command = new CommandUpdate();
		command.setId(new CommandId(CommandId.Type.STANDARD, "file.close"));
		command.setState(VisualState.ENABLED);
		update.addCommandUpdate(command);
	}

	// ------------------------------------------------------------------------
	// utility methods

	private void readFromStorage() {
		// The environment list is built before the settings are copied, and the copy is read from
		// getProperties without taking the lock that onSave uses.
		m_currentEnvironments.build(getConfigManager());
		m_settings = new SettingsState(getConfigManager().getProperties()
				.getProvisioningApiSettings());
	}
}
