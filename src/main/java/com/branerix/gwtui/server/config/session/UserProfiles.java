/*
 * Runs the list page of one user's profiles for one environment, showing each profile name and
 * whether it is the default. onSessionStart builds the form, loads the names into m_profiles
 * through readAll and registers the session as a config change listener, so onChange can reload
 * the list and resend rows. Grid rows are tuples numbered from TUPLE_OFFSET; each handler maps a
 * selected tuple back to a list index by adding getRecordStart(). Toolbar command states are
 * recomputed from the editing permission and the current selection, and the two form commands
 * either save a new default profile or open a standalone URL for the chosen profile.
 */
package com.branerix.gwtui.server.config.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.session.ToolbarCommand;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.LoginSettings;
import com.branerix.gwtui.server.config.UserSettings;
import com.branerix.gwtui.server.config.UserSettingsApplicationState;
import com.branerix.gwtui.server.config.forms.UserProfilesForm;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.OpenUrlInfo;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * The session controlling the User Profiles page. It shows a list of user profiles for the specified environment. The
 * user can select one of the profiles as the default and click on the Set Default button.
 */
public class UserProfiles extends FourGLWebSession implements ConfigManager.ChangeListener {

  private static final Logger LOG =
                                  ESAPI.getLogger(UserProfiles.class);

  /**
   * Tuple numbers start at 1, so a tuple maps to index getRecordStart() + tuple - TUPLE_OFFSET;
   * with record start 20 and tuple 3 that is index 22.
   */
  private static final int TUPLE_OFFSET = 1;

  private final BasicForm m_formDefinition;

  /**
   * Null until readAll runs in onSessionStart, and replaced by each later readAll; every handler
   * that indexes it relies on the session having started.
   */
  private List<String> m_profiles;

  /**
   * These command objects keep their enabled and hidden state between updates; sendCommandUpdates
   * recomputes most of it each time.
   */
  private final ToolbarCommand m_commandSaveClose = ToolbarCommand.createStandardCommand("file.save_and_close");
  private final ToolbarCommand m_commandNew = ToolbarCommand.createStandardCommand("file.new");
  private final ToolbarCommand m_commandDuplicate = ToolbarCommand.createStandardCommand("edit.duplicate");
  private final ToolbarCommand m_commandDelete = ToolbarCommand.createStandardCommand("edit.delete");
  private final ToolbarCommand m_commandRefresh = ToolbarCommand.createStandardCommand("view.refresh");
  private final ToolbarCommand m_commandSetDefault = ToolbarCommand.createFormCommand("set.default");
  private final ToolbarCommand m_commandStartLNUI = ToolbarCommand.createFormCommand("start.lnui");

  private final String m_environment;
  private final User m_user;

  /**
   * Fixed at construction, so permission changes made later in the login settings do not reach an
   * open session.
   */
  private final boolean m_userProfileEditingAllowed;

  private final boolean m_inCloud;
  private final boolean m_fromMingle;

  public UserProfiles(ApplicationState a_application, String a_code, String a_title, String a_environment) {
    super(a_application, a_code, a_title);

    m_environment = a_environment;
    m_formDefinition = new UserProfilesForm(a_application);
    m_user = a_application.getUser();

    LoginSettings loginSettings = a_application.getConfigManager().getProperties().getLoginSettings();
    boolean userProfileEditingProhibited = loginSettings.isUserProfileEditingProhibited();
    boolean userIsStillAllowedToEditProfile =
            loginSettings.getUserProfilePermission(a_application.getUser().getName()).isUserProfileEditingAllowed();
    // Editing is allowed unless it is prohibited globally, and a per-user permission overrides the
    // prohibition; prohibited plus permitted gives true, prohibited without permission gives
    // false.
    m_userProfileEditingAllowed = !userProfileEditingProhibited || userIsStillAllowedToEditProfile;

    m_inCloud = getConfigManager().isCloudEnabled();
    // The instanceof check guards the cast; any other application state gives false.
    m_fromMingle = a_application instanceof UserSettingsApplicationState && ((UserSettingsApplicationState) a_application).isFromMingle();
  }

  @Override
  public void onSessionStart() {
    LOG.info(Logger.EVENT_SUCCESS, "onSessionStart()");
    SessionUpdate update = getSessionUpdate();
    update.setMode(SessionUpdate.SessionMode.OVERVIEW);
    update.setModal(false);
    update.setNcrs(true);
    update.setActive(true);
    m_commandSaveClose.setEnabled(true);
    m_commandNew.setEnabled(true);
    // Duplicate starts disabled because nothing is selected yet; Delete is left for
    // sendCommandUpdates to set.
    m_commandDuplicate.setEnabled(false);
    m_commandRefresh.setEnabled(true);
    Form form = createForm();
    update.setForm(form);

    // readAll must run before the listener is added and before sendTupleUpdates, which asserts
    // that m_profiles is not null.
    readAll();
    getConfigManager().addChangeListener(this);

    sendTupleUpdates();
    // Passing true also sends the row command and the always-enabled close command, which later
    // updates leave out.
    sendCommandUpdates(true);
  }

  @Override
  public void onClose() {
    // Detaching the listener stops the config manager from calling onChange on a closed session.
    getConfigManager().removeChangeListener(this);
    super.onClose();
  }

  @Override
  public void destroy() {
    getConfigManager().removeChangeListener(this);
    super.destroy();
  }

  @Override
  public void onStartDetailView(int selectedTuple, DetailMode mode) {
    LOG.info(Logger.EVENT_SUCCESS, "onStartDetailView(): " + selectedTuple);
    // An empty name is passed when the mode is neither MODIFY nor DUPLICATE, or when no valid
    // tuple is selected.
    String profile = "";
    if (mode == DetailMode.MODIFY && selectedTuple >= TUPLE_OFFSET) {
      profile = m_profiles.get(getRecordStart() + selectedTuple - TUPLE_OFFSET);
    }
    if (mode == DetailMode.DUPLICATE && selectedTuple >= TUPLE_OFFSET) {
      // A duplicate proposes a new name from the selected one, so "sales" becomes "sales-Copy".
      profile = m_profiles.get(getRecordStart() + selectedTuple - TUPLE_OFFSET) + "-Copy";
    }
    String code = "uigwt0102s000";
    startSubSession(new UserProfileDetails(getApplicationState(), code, getLabel(code), m_environment, profile, mode));
    sendTupleUpdates();
  }

  @Override
  public void onChange(ConfigManager manager) {
    LOG.info(Logger.EVENT_SUCCESS, "onChange()");
    // The old size is kept so rows that no longer have a profile can be blanked after the reload.
    int oldSize = m_profiles.size();
    readAll();
    int newSize = m_profiles.size();

    sendTupleUpdates();
    // With 5 profiles before and 3 after, i runs 3 and 4, so tuples 4 and 5 are set EMPTY.
    if (newSize < oldSize) {
      for (int i = newSize; i < oldSize; i++) {
        TupleUpdate update = new TupleUpdate();
        update.setNumber(TUPLE_OFFSET + i);
        update.setTupleState(TupleUpdate.TupleState.EMPTY);
        getSessionUpdate().addTupleUpdate(update);
      }
    }
  }

  @Override
  public void onRefresh() {
    LOG.info(Logger.EVENT_SUCCESS, "onRefresh()");
    readAll();
    sendTupleUpdates();
  }

  @Override
  public void onTupleSelect(int tuple, boolean ctrl, boolean shift) {
    LOG.info(Logger.EVENT_SUCCESS, "onTupleSelect(): " + tuple);
    // super records the selection first; the command and tuple updates then read that new
    // selection.
    super.onTupleSelect(tuple, ctrl, shift);
    sendCommandUpdates(false);
    sendTupleUpdates();
  }

  @Override
  public void onFormCommand(FourGLCommand commandInfo) {
    LOG.info(Logger.EVENT_SUCCESS, "Form command: " + commandInfo.getCommandId());
    List<Integer> tuples = getSelectedTuples();
    // Both form commands act only on exactly one selected row; any other selection count does
    // nothing.
    if (tuples.size() == 1) {
      int tuple = tuples.get(0);
      String name = m_profiles.get(getRecordStart() + tuple - TUPLE_OFFSET);
      if (commandInfo.getCommandId().equals(m_commandSetDefault.getCommandId())) {
        setDefaultProfile(name);
      }
      else if (commandInfo.getCommandId().equals(m_commandStartLNUI.getCommandId())) {
        startLNUI(name);
      }
    }
  }

  private void startLNUI(String profileName) {
    // The URL has the form context path +
    // "/servlet/standalone?startupArgument=<environment>&profileName=<profile>", and both values
    // are form-encoded as UTF-8, so a space becomes "+".
    StringBuffer url = new StringBuffer();
    ConfigManager configManager = getConfigManager();
    url.append(configManager.getContextPath());
    url.append("/servlet/standalone?");
    url.append("startupArgument").append("=").append(URLEncoder.encode(m_environment, StandardCharsets.UTF_8));
    url.append("&").append("profileName").append("=").append(URLEncoder.encode(profileName, StandardCharsets.UTF_8));

    // OpenReplace mode asks the client to open the URL in place of the current page.
    OpenUrlInfo info = new OpenUrlInfo(url.toString(), OpenUrlInfo.Mode.OpenReplace, "", "", "");
    getSessionUpdate().setOpenUrl(info);
  }

  @Override
  public void deleteConfirmed() {
    List<Integer> tuples = getSelectedTuples();
    UserSettings settings = getConfigManager().getUserSettings(m_user);
    // The default is read before anything is deleted, so the comparison below uses the value from
    // before the deletion.
    String defaultProfile = settings.getDefaultProfile(m_environment);

    LOG.info(Logger.EVENT_SUCCESS, "deleteConfirmed(): deleting " + tuples.size() + " tuples");
    // Names are resolved from indexes before deleting, so each index is read against the list as
    // it stood even if onChange reloads m_profiles during the loop.
    List<String> profiles = new ArrayList<String>();
    for (int tuple : tuples) {
      profiles.add(m_profiles.get(getRecordStart() + tuple - TUPLE_OFFSET));
    }

    for (String profile : profiles) {
      getConfigManager().deleteUserProfile(m_user, m_environment, profile);
      if (profile.equals(defaultProfile)) {
        // An empty name clears the default when the default profile itself is deleted.
        setDefaultProfile("");
      }
    }
  }

  private void sendCommandUpdates(boolean a_first) {
    SessionUpdate update = getSessionUpdate();
    boolean oneSelected = getSelectedTuplesCount() == 1;

    if (a_first) {
      update.setRowCommand(new CommandId("open.detail"));
      CommandUpdate command = new CommandUpdate();
      command.setId(new CommandId(CommandId.Type.STANDARD, "file.close"));
      command.setState(VisualState.ENABLED);
      update.addCommandUpdate(command);
    }
    update.addCommandUpdate(m_commandSaveClose.getCommandUpdate());
    // New is ANDed with its own earlier state, so once it is disabled it stays disabled for the
    // session.
    m_commandNew.setEnabled(m_userProfileEditingAllowed && m_commandNew.isEnabled());
    update.addCommandUpdate(m_commandNew.getCommandUpdate());
    update.addCommandUpdate(m_commandRefresh.getCommandUpdate());
    m_commandDuplicate.setEnabled(m_userProfileEditingAllowed && oneSelected);
    update.addCommandUpdate(m_commandDuplicate.getCommandUpdate());
    // Delete accepts one or more selected rows, unlike Duplicate, Set Default and the standalone
    // start, which need exactly one.
    m_commandDelete.setEnabled(m_userProfileEditingAllowed && getSelectedTuplesCount() > 0);
    update.addCommandUpdate(m_commandDelete.getCommandUpdate());
    m_commandSetDefault.setEnabled(oneSelected);
    update.addCommandUpdate(m_commandSetDefault.getCommandUpdate());

    // In the cloud or when opened from Mingle the start command is hidden rather than disabled,
    // and nothing here unhides it.
    if (m_inCloud || m_fromMingle) {
      m_commandStartLNUI.setHidden(true);
    }
    else {
      m_commandStartLNUI.setEnabled(oneSelected);
    }

    update.addCommandUpdate(m_commandStartLNUI.getCommandUpdate());
  }

  private void sendTupleUpdates() {
    int tupleNumber = TUPLE_OFFSET;

    String defaultProfile = null;
    UserSettings settings = getConfigManager().getUserSettings(m_user);
    defaultProfile = settings.getDefaultProfile(m_environment);

    SessionUpdate sessionUpdate = getSessionUpdate();
    assert m_profiles != null;
    // Rows start at the record start and stop at the end of the list or at getMaxTuples rows; with
    // start 0, 3 profiles and a maximum of 10, tuples 1 to 3 are sent.
    for (int recordIndex = getRecordStart(); recordIndex < m_profiles.size() && tupleNumber <= getMaxTuples(); recordIndex++, tupleNumber++) {
      String name = m_profiles.get(recordIndex);
      TupleUpdate update = new TupleUpdate();
      update.setNumber(tupleNumber);
      // Each row carries its selection state, so a resend keeps the client's highlighting in step
      // with getSelectedTuples.
      update.setTupleState(getSelectedTuples().contains(tupleNumber) ? TupleUpdate.TupleState.SELECT : TupleUpdate.TupleState.DESELECT);

      // The environment name is sent only with the first tuple, because it fills the single
      // read-only field above the grid.
      if (tupleNumber == TUPLE_OFFSET) {
        FieldUpdate field = new FieldUpdate();
        field.setName(UserProfilesForm.Field.ENVNAME.asName());
        field.setValue(m_environment);
        field.setState(VisualState.READONLY);
        update.addFieldUpdate(field);
      }

      FieldUpdate field = new FieldUpdate();
      field.setName(UserProfilesForm.Field.PROFILENAME.asName());
      field.setValue(name);
      field.setState(VisualState.DISABLED);
      update.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(UserProfilesForm.Field.DEFPROFILE.asName());
      // defaultProfile may be null or empty; no name matches null, and an empty name never comes
      // from the profile list.
      boolean isDefault = name.equals(defaultProfile);
      // The default flag is sent as the YesOrNo enum value, not as a boolean string.
      String value = String.valueOf(YesOrNo.valueOf(isDefault).enumValue());
      field.setValue(value);
      field.setState(VisualState.DISABLED);
      update.addFieldUpdate(field);

      sessionUpdate.addTupleUpdate(update);
    }
  }

  private void readAll() {
    m_profiles = getConfigManager().getUserProfileNames(m_user, m_environment, false);
    // setMaxRecords gives paging the total count, which bounds getRecordStart and the tuple loop.
    setMaxRecords(m_profiles.size());
  }

  private Form createForm() {
    Form form = new Form();
    m_formDefinition.addModelDataToForm(form);
    addCommandsToCommandPool(form);
    addRightToolbar(form);
    addLeftToolbar(form);
    // Fields above the grid hold the environment, and the single page holds only the grid view
    // with no fields of its own.
    form.setAbovePages(new Form.Page("Above", m_formDefinition.createViewFields(), null));
    form.setPages(new Form.Page[]{ new Form.Page("Form 1", new Form.Field[0], m_formDefinition.createGridView()) });
    return form;
  }

  private void addCommandsToCommandPool(Form a_form) {
    Map<CommandId, Form.Command> commands = new HashMap<CommandId, Form.Command>();

    String label = getLabel("label.set.def");
    // Only the two form commands go into the pool, with their labels, so the toolbar items can
    // refer to them; the standard commands need no entry.
    Form.Command command = new Form.Command(m_commandSetDefault.getCommandId(), null, label, label, null, null, false, false,
        false, 0, '\0', "");
    commands.put(m_commandSetDefault.getCommandId(), command);

    label = getLabel("label.start.lnui");
    command = new Form.Command(m_commandStartLNUI.getCommandId(), null, label, label, null, null, false, false, false, 0,
        '\0', "");
    commands.put(m_commandStartLNUI.getCommandId(), command);

    a_form.setCommands(commands);
  }

  /**
   * The last two items differ from the standard ones in their fourth flag.
   */
  private void addLeftToolbar(Form a_form) {
    Form.ToolBar toolBar = new Form.ToolBar(
        new Form.ToolBar.Item[]{ new Form.ToolBar.Item(m_commandSaveClose.getCommandId(), null, null, true, false, false),
            new Form.ToolBar.Item(m_commandNew.getCommandId(), null, null, true, false, false),
            new Form.ToolBar.Item(m_commandDuplicate.getCommandId(), null, null, true, false, false),
            new Form.ToolBar.Item(m_commandDelete.getCommandId(), null, null, true, false, false),
            new Form.ToolBar.Item(m_commandRefresh.getCommandId(), null, null, true, false, false),
            new Form.ToolBar.Item(m_commandSetDefault.getCommandId(), null, null, false, false, false),
            new Form.ToolBar.Item(m_commandStartLNUI.getCommandId(), null, null, false, false, false) }, false);
    a_form.addToolBar(false, toolBar);
  }

  private void setDefaultProfile(String a_name) {
    // A null name is ignored, while an empty name is saved and clears the default.
    if (a_name != null) {
      UserSettings settings = getConfigManager().getUserSettings(m_user);
      settings.setDefaultProfile(m_environment, a_name);
      // A failed save shows the "mess.modified" error, and the changed settings object is not
      // saved.
      if (!getConfigManager().saveUserSettings(settings)) {
        sendMessage(Message.Severity.ERROR, "mess.modified");
      }
    }
  }

}
