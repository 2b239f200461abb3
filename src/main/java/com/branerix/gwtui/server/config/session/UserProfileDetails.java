/*
 * Runs the detail form for one profile of a user in one environment, in MODIFY, DUPLICATE or new
 * mode. onSessionStart loads or creates the profile, builds a form of four fields, and sends the
 * first field values and command states. onChangeEvent copies edits into this session's fields,
 * and onSave checks them and writes the profile through the config manager. The name can change
 * only outside MODIFY, and the bshell and command values stay in this session until onSave copies
 * them onto the profile.
 */
package com.branerix.gwtui.server.config.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.session.ToolbarCommand;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

/**
 * The details of a user profile of an environment: a new profile, a copy of one (its name ends in
 * "-Copy", as UserProfiles proposes it) or an existing one, whose name stays. Saving stores the
 * profile; UserProfiles hears of it as a configuration change.
 */
public class UserProfileDetails extends FourGLWebSession {

	private static final String COPY_SUFFIX = "-Copy";

	private static final String ENVNAME = "envname";
	private static final String PROFILENAME = "profilename";
	private static final String BSHELL = "bshell";
	private static final String COMMAND = "command";

	private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
	private final ToolbarCommand m_commandSave = ToolbarCommand.createStandardCommand("file.save");

	/**
	 * The name starts as the one passed in (empty for a new profile, "sales-Copy" for a duplicate
	 * of "sales") and is replaced by trimmed edits outside MODIFY.
	 */
	private final String m_environment;
	private final DetailMode m_mode;
	private final User m_user;
	/**
	 * Set only in onSessionStart, which must therefore run before onSave uses it.
	 */
	private UserProfile m_profile;
	private String m_name;
	private String m_bshell;
	private String m_command;

	public UserProfileDetails(ApplicationState a_application, String a_code, String a_title, String a_environment,
			String a_profile, DetailMode a_mode) {
		super(a_application, a_code, a_title);
		m_environment = a_environment;
		m_name = a_profile;
		m_mode = a_mode;
		m_user = a_application.getUser();
	}

	@Override
	public void onSessionStart() {
		ConfigManager configManager = getConfigManager();
		UserProfile source = null;
		// In MODIFY the stored profile is read by its name and is also the source of the values
		// the form shows.
		if (m_mode == DetailMode.MODIFY) {
			m_profile = configManager.getUserProfile(m_user, m_environment, m_name);
			source = m_profile;
		} else {
			// The other modes create a new profile under the proposed name, and it is named again
			// in onSave once the user has confirmed the name.
			m_profile = configManager.createUserProfile(m_user, m_environment, m_name);
			// The source name comes from stripping the suffix, so "sales-Copy" gives "sales"; a
			// duplicate whose name lacks the suffix gets no source and starts empty.
			if (m_mode == DetailMode.DUPLICATE && m_name.endsWith(COPY_SUFFIX)) {
				source = configManager.getUserProfile(m_user, m_environment,
						m_name.substring(0, m_name.length() - COPY_SUFFIX.length()));
				m_profile.cloneComplete(source);
			}
		}
		// With no source both values stay null, and field() sends them as "".
		m_bshell = source != null ? source.getBshell() : null;
		m_command = source != null ? source.getCommand() : null;

		SessionUpdate update = getSessionUpdate();
		update.setMode(SessionUpdate.SessionMode.DETAIL);
		BasicForm definition = new BasicForm(getApplicationState()) {
			{
				addStringField(ENVNAME, getLabel("label.envname"), 30, FieldOption.READONLY);
				addStringField(PROFILENAME, getLabel("label.profile"), 30);
				addStringField(BSHELL, getLabel("label.bshell"), 30);
				addStringField(COMMAND, getLabel("label.command"), 60);
			}
		};
		Form form = new Form();
		definition.addModelDataToForm(form);
		addRightToolbar(form);
		form.addToolBar(false, new Form.ToolBar(new Form.ToolBar.Item[] {
				new Form.ToolBar.Item(m_commandSaveAndClose.getCommandId(), null, m_commandSaveAndClose.getDescription(), true, false, false),
				new Form.ToolBar.Item(m_commandSave.getCommandId(), null, m_commandSave.getDescription(), true, false, false) }, false));
		form.setPages(new Form.Page[] { new Form.Page("label", definition.createDetailsView(0), null) });
		update.setForm(form);
		// New and duplicated profiles start dirty, so Save is enabled and onSave writes them even
		// if nothing is edited; an existing profile starts clean.
		setDirty(m_mode != DetailMode.MODIFY);
		sendFieldUpdates();
		sendCommandUpdates();
	}

	@Override
	public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to) {
		String value = a_changeInfo.getValue();
		// In MODIFY a name change falls through to the final branch and returns false, just like a
		// change to any unknown field.
		if (PROFILENAME.equals(a_changeInfo.getField()) && m_mode != DetailMode.MODIFY) {
			m_name = value.trim();
		} else if (BSHELL.equals(a_changeInfo.getField())) {
			m_bshell = value;
		} else if (COMMAND.equals(a_changeInfo.getField())) {
			m_command = value;
		} else {
			return false;
		}
		setDirty(true);
		sendCommandUpdates();
		return true;
	}

	/**
	 * A new profile needs a name that the environment does not have yet; a profile changed by
	 * someone else since it was read is not saved.
	 */
	@Override
	public boolean onSave() {
		// An unchanged session reports success without writing, for example Save and close on an
		// existing profile that was not edited.
		if (!isDirty()) {
			return true;
		}
		ConfigManager configManager = getConfigManager();
		if (m_mode != DetailMode.MODIFY) {
			// The name was trimmed on input, so a name of only blanks is empty here and rejected.
			if (m_name.isEmpty()) {
				sendMessage(Message.Severity.ERROR, "mess.profile.name");
				return false;
			}
			// The check is an exact, case-sensitive contains, so "Sales" passes when "sales"
			// already exists.
			if (configManager.getUserProfileNames(m_user, m_environment, true).contains(m_name)) {
				sendMessage(Message.Severity.ERROR, "mess.profile.exists", m_name);
				return false;
			}
			// Only a new or duplicated profile gets a name here; an existing one keeps its stored
			// name.
			m_profile.setName(m_name);
		}
		m_profile.setBshell(m_bshell);
		m_profile.setCommand(m_command);
		// A false result leaves the session dirty, so Save stays enabled and the user can try
		// again.
		if (!configManager.saveUserProfile(m_profile)) {
			sendMessage(Message.Severity.ERROR, "mess.modified");
			return false;
		}
		setDirty(false);
		sendCommandUpdates();
		return true;
	}

	private void sendFieldUpdates() {
		TupleUpdate tuple = new TupleUpdate();
		// All four fields go into tuple 1, the single record of this detail view.
		tuple.setNumber(1);
		tuple.addFieldUpdate(field(ENVNAME, m_environment, VisualState.READONLY));
		// Locking the name in MODIFY matches onChangeEvent, which ignores name changes in that
		// mode.
		tuple.addFieldUpdate(field(PROFILENAME, m_name, m_mode == DetailMode.MODIFY ? VisualState.READONLY : VisualState.ENABLED));
		tuple.addFieldUpdate(field(BSHELL, m_bshell, VisualState.ENABLED));
		tuple.addFieldUpdate(field(COMMAND, m_command, VisualState.ENABLED));
		getSessionUpdate().addTupleUpdate(tuple);
	}

	private FieldUpdate field(String a_name, String a_value, VisualState a_state) {
		FieldUpdate field = new FieldUpdate();
		field.setName(a_name);
		field.setValue(a_value != null ? a_value : "");
		field.setState(a_state);
		return field;
	}

	private void sendCommandUpdates() {
		// Save and close is always enabled, while Save follows the dirty flag, so this runs after
		// every setDirty to keep the toolbar in step.
		m_commandSaveAndClose.setEnabled(true);
		m_commandSave.setEnabled(isDirty());
		getSessionUpdate().addCommandUpdate(m_commandSaveAndClose.getCommandUpdate());
		getSessionUpdate().addCommandUpdate(m_commandSave.getCommandUpdate());
	}
}
