/*
 * Shows a grid of the configured environments, limited to the secure or the non-secure ones, and
 * lets the user mark one as their default, open the profile settings session for it, or launch the
 * standalone UI with it. onSessionStart builds the form, loads the filtered environment list once
 * into m_environments, and then sends the rows and command states. Later selection, refresh and
 * form-command events reuse that cached list. Rows are sent as 1-based tuple numbers offset from
 * getRecordStart(), so readAll must run before any row is sent or any environment is looked up.
 */
package com.branerix.gwtui.server.config.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.admin.session.ToolbarCommand;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.UserSettings;
import com.branerix.gwtui.server.config.UserSettingsApplicationState;
import com.branerix.gwtui.server.config.forms.UserEnvironmentsForm;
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

public class UserEnvironments extends FourGLWebSession
{
  private static final org.owasp.esapi.Logger LOG = ESAPI.getLogger(UserEnvironments.class);

  /**
   * Chooses both which environments readAll keeps and which of the user's two default slots
   * (secure or non-secure) is read and written.
   */
  private final boolean m_secure;
  private final BasicForm m_formDefinition;
  private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
  private final ToolbarCommand m_commandSetDefault = ToolbarCommand.createFormCommand("set.default");
  private final ToolbarCommand m_commandListProfiles = ToolbarCommand.createFormCommand("list.profiles");
  private final ToolbarCommand m_commandStartLNUI = ToolbarCommand.createFormCommand("start.lnui");
  private final User m_user;
  private final boolean m_inCloud;
  private final boolean m_fromMingle;
  /**
   * Stays null until readAll runs from onSessionStart; holds only environments whose activation
   * security matches m_secure, in configured order.
   */
  private List<Environment> m_environments;

  public UserEnvironments(ApplicationState a_application,
                          String a_code,
                          String a_title,
                          boolean a_secure)
  {
    super(a_application, a_code, a_title);
    m_secure = a_secure;
    m_formDefinition = new UserEnvironmentsForm(getApplicationState());
    m_user = getApplicationState().getUser();
    m_inCloud = getConfigManager().isCloudEnabled();
    // False unless the application state is a UserSettingsApplicationState that reports it was
    // opened from Mingle; it adds a URL flag for profiles and hides the standalone UI command.
    m_fromMingle = a_application instanceof UserSettingsApplicationState && ((UserSettingsApplicationState) a_application).isFromMingle();
  }

  @Override
  public void onSessionStart()
  {
    LOG.info(Logger.EVENT_SUCCESS, "onSessionStart()");
    SessionUpdate update = getSessionUpdate();
    update.setMode(SessionUpdate.SessionMode.OVERVIEW);
    update.setModal(false);
    update.setNcrs(true);
    update.setActive(true);

    // Enabled once here; sendCommandUpdates resends this command's state on every call without
    // changing it.
    m_commandSaveAndClose.setEnabled(true);

    Form form = createForm();
    update.setForm(form);

    // Must come before sendTupleUpdates, which loops over m_environments.
    readAll();
    sendTupleUpdates();
    // Passing true also sends the row command and the always-enabled close command, which are sent
    // only on this first call.
    sendCommandUpdates(true);
  }

  @Override
  public void onRefresh()
  {
    sendTupleUpdates();
  }

  @Override
  public void onTupleSelect(int tuple, boolean ctrl, boolean shift)
  {
    LOG.info(Logger.EVENT_SUCCESS, "onTupleSelect(): " + tuple);
    // The superclass records the new selection first, so the command states computed next use the
    // updated count.
    super.onTupleSelect(tuple, ctrl, shift);
    sendCommandUpdates(false);
    sendTupleUpdates();
  }

  @Override
  public void onFormCommand(FourGLCommand commandInfo)
  {
    LOG.debug(Logger.EVENT_FAILURE, "Form command: " + commandInfo.getCommandId());
    Environment environment = null;
    // A command acts only when exactly one tuple with a non-negative number is selected; otherwise
    // nothing is done and no rows are resent.
    List<Integer> tuples = getSelectedTuples();
    if (tuples.size() == 1)
    {
      int tuple = tuples.get(0);
      if (tuple >= 0)
        environment = getEnvironment(tuple);
    }

    if (environment != null)
    {
      if (commandInfo.getCommandId().equals(m_commandSetDefault.getCommandId()))
      {
        setDefault(environment);
      }
      else if (commandInfo.getCommandId().equals(m_commandListProfiles.getCommandId()))
      {
        startUserProfiles(environment);
      }
      else if (commandInfo.getCommandId().equals(m_commandStartLNUI.getCommandId()))
      {
        startLNUI(environment);
      }

      // Rows are resent after any of the commands, so after set.default the default column shows
      // the newly chosen environment.
      sendTupleUpdates();
    }
  }

  private void startUserProfiles(Environment environment)
  {
    StringBuffer url = new StringBuffer();
    ConfigManager configManager = getConfigManager();
    url.append(configManager.getContextPath());

    // Secure environments log in through fslogin and others through login; both open the
    // uigwt0102m000 session with the environment name as its argument.
    if (Activation.valueOf(environment.getActivation()).isSecure())
    {
      url.append("/servlet/fslogin?");
    }
    else
    {
      url.append("/servlet/login?");
    }
    url.append("settings=true");
    url.append("&").append("startupSession").append("=").append("uigwt0102m000");
    // The name is URL-encoded in UTF-8 so characters such as spaces or ampersands cannot break the
    // query, for example "Test env" becomes "Test+env".
    url.append("&").append("startupArgument").append("=").append(URLEncoder.encode(environment.getName(), StandardCharsets.UTF_8));
    if (m_fromMingle)
    {
      url.append("&").append("fromMingle").append("=").append(true);
    }
    // The empty strings are passed as they are; the client opens this URL in the OpenReplace mode.
    OpenUrlInfo info = new OpenUrlInfo(url.toString(), OpenUrlInfo.Mode.OpenReplace, "", "", "");
    getSessionUpdate().setOpenUrl(info);
  }

  private void startLNUI(Environment environment)
  {
    StringBuffer url = new StringBuffer();
    ConfigManager configManager = getConfigManager();
    url.append(configManager.getContextPath());
    url.append("/servlet/standalone?");
    url.append("startupArgument").append("=").append(URLEncoder.encode(environment.getName(), StandardCharsets.UTF_8));
    OpenUrlInfo info = new OpenUrlInfo(url.toString(), OpenUrlInfo.Mode.OpenReplace, "", "", "");
    getSessionUpdate().setOpenUrl(info);
  }

  private Form createForm()
  {
    Form form = new Form();
    m_formDefinition.addModelDataToForm(form);
    addCommandsToCommandPool(form);
    addRightToolbar(form);
    addLeftToolbar(form);
    // The form has one page with no separate fields; all data appears in the grid view built from
    // the form definition.
    form.setPages(new Form.Page[] { new Form.Page("Form 1", new Form.Field[0], m_formDefinition.createGridView()) });
    return form;
  }

  private void sendTupleUpdates()
  {
    int tupleNumber = 1;
    List<Integer> selectedTuples = getSelectedTuples();
    String defaultEnvironment = null;
    UserSettings settings = getConfigManager().getUserSettings(m_user);
    defaultEnvironment = settings.getDefaultEnvironment(m_secure);
    // Fills at most getMaxTuples() rows starting at getRecordStart(); with a start of 10, a
    // maximum of 5 and 12 environments, records 10 and 11 become tuples 1 and 2 and the loop ends
    // at the list's end.
    for (int recordIndex = getRecordStart(); recordIndex < m_environments.size() && tupleNumber <= this.getMaxTuples(); ++recordIndex, ++tupleNumber)
    {
      Environment environment = m_environments.get(recordIndex);
      TupleUpdate update = new TupleUpdate();
      update.setNumber(tupleNumber);

      // Selection is matched by tuple number, not record index, so it refers to the row's position
      // in the current window.
      TupleUpdate.TupleState state = selectedTuples.contains(tupleNumber) ? TupleUpdate.TupleState.SELECT : TupleUpdate.TupleState.DESELECT;
      update.setTupleState(state);

      FieldUpdate field = new FieldUpdate();
      field.setName(UserEnvironmentsForm.Field.NAME.asName());
      field.setValue(environment.getName());
      field.setState(VisualState.DISABLED);
      update.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(UserEnvironmentsForm.Field.HOST.asName());
      field.setValue(environment.getHost());
      field.setState(VisualState.DISABLED);
      update.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(UserEnvironmentsForm.Field.DEFENV.asName());
      // Matching is by name; a null default marks no row, since equals(null) is false.
      boolean isDefault = environment.getName().equals(defaultEnvironment);
      String value = String.valueOf(YesOrNo.valueOf(isDefault).enumValue());
      field.setValue(value);
      field.setState(VisualState.DISABLED);
      update.addFieldUpdate(field);

      getSessionUpdate().addTupleUpdate(update);
    }
  }

  private void sendCommandUpdates(boolean first)
  {
    SessionUpdate update = getSessionUpdate();
    // Set-default, list-profiles and start-LNUI are enabled only when exactly one row is selected.
    boolean oneSelected = getSelectedTuplesCount() == 1;
    if (first)
    {
      update.setRowCommand(new CommandId(CommandId.Type.FORM, "list.profiles"));
      CommandUpdate command = new CommandUpdate();
      command.setId(new CommandId(CommandId.Type.STANDARD, "file.close"));
      command.setState(VisualState.ENABLED);
      update.addCommandUpdate(command);
    }
    update.addCommandUpdate(m_commandSaveAndClose.getCommandUpdate());
    m_commandSetDefault.setEnabled(oneSelected);
    update.addCommandUpdate(m_commandSetDefault.getCommandUpdate());
    m_commandListProfiles.setEnabled(oneSelected);
    update.addCommandUpdate(m_commandListProfiles.getCommandUpdate());
    // the standalone UI is not offered in the cloud or when started from Mingle
    if (m_inCloud || m_fromMingle)
    {
      // In this branch setEnabled is not called, so only the hidden flag changes.
      m_commandStartLNUI.setHidden(true);
    }
    else
    {
      m_commandStartLNUI.setEnabled(oneSelected);
    }
    update.addCommandUpdate(m_commandStartLNUI.getCommandUpdate());
  }

  private void addCommandsToCommandPool(Form a_form)
  {
    Map<CommandId, Form.Command> commands = new HashMap<CommandId, Form.Command>();
    String label = getLabel("label.set.def");
    // The same label string fills both label positions; the command has no icon, shortcut or extra
    // text.
    Form.Command command = new Form.Command(m_commandSetDefault.getCommandId(), null, label, label, null, null, false, false, false, 0, (char) 0, "");
    commands.put(m_commandSetDefault.getCommandId(), command);
    // The label key is the session code that startUserProfiles opens.
    label = getLabel("uigwt0102m000");
    command = new Form.Command(m_commandListProfiles.getCommandId(), null, label, label, null, null, false, false, false, 0, (char) 0, "");
    commands.put(m_commandListProfiles.getCommandId(), command);
    label = getLabel("label.start.lnui");
    command = new Form.Command(
        m_commandStartLNUI.getCommandId(),
        null,
        label,
        label,
        null,
        null,
        false,
        false,
        false,
        0,
        (char) 0,
        "");
    commands.put(m_commandStartLNUI.getCommandId(), command);

    a_form.setCommands(commands);
  }

  private void addLeftToolbar(Form form)
  {
    // Save-and-close is the only item with its first boolean flag set to true.
    Form.ToolBar toolBar = new Form.ToolBar(new Form.ToolBar.Item[]
    { new Form.ToolBar.Item(m_commandSaveAndClose.getCommandId(), null, null, true, false, false),
        new Form.ToolBar.Item(m_commandSetDefault.getCommandId(), null, null, false, false, false),
        new Form.ToolBar.Item(m_commandListProfiles.getCommandId(), null, null, false, false, false),
        new Form.ToolBar.Item(m_commandStartLNUI.getCommandId(), null, null, false, false, false) }, false);
    form.addToolBar(false, toolBar);
  }

  private void readAll()
  {
    // The configured order is kept, so rows show in the same order as the configuration.
    List<Environment> environments = getConfigManager().getProperties().getOrderedEnvironments();
    m_environments = new ArrayList<Environment>();
    for (Environment environment : environments)
    {
      Activation activation = Activation.valueOf(environment.getActivation());
      if (m_secure == activation.isSecure())
      {
        m_environments.add(environment);
      }
    }
    // The record count is the filtered count, so paging covers only the environments that are
    // shown.
    setMaxRecords(m_environments.size());
  }

  private void setDefault(Environment environment)
  {
    UserSettings settings = getConfigManager().getUserSettings(m_user);
    // The name is stored under m_secure, so secure and non-secure defaults are kept apart.
    settings.setDefaultEnvironment(environment.getName(), m_secure);
    if (!getConfigManager().saveUserSettings(settings))
    {
      // The error is reported through the message key when saveUserSettings returns false.
      sendMessage(Message.Severity.ERROR, "mess.modified");
    }
  }

  /**
   * Tuple numbers start at 1, so tuple 1 maps to index getRecordStart(). Returns null before readAll has filled
   * the list.
   */
  private Environment getEnvironment(int a_tuple)
  {
    if (m_environments != null)
    {
      // For example, with a record start of 10, tuple 3 reads index 12; an index past the list's
      // end throws IndexOutOfBoundsException.
      Environment env = m_environments.get(getRecordStart() + a_tuple - 1);
      return env;
    }
    return null;
  }
}
