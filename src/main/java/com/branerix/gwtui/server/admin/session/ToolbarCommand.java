package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.LabelResolver;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;

import java.util.Locale;

/**
 * A command on the toolbar of a FourGLWebSession, with its state: enabled, disabled or hidden.
 * A new command is disabled.
 */
public class ToolbarCommand {

	private final CommandId m_commandId;
	private boolean m_enabled;
	private boolean m_hidden;

	private ToolbarCommand(CommandId a_commandId) {
		m_commandId = a_commandId;
	}

	/** A standard command, such as file.save. */
	public static ToolbarCommand createStandardCommand(String a_name) {
		return new ToolbarCommand(new CommandId(CommandId.Type.STANDARD, a_name));
	}

	/** A command of the session's own form. */
	public static ToolbarCommand createFormCommand(String a_name) {
		return new ToolbarCommand(new CommandId(CommandId.Type.FORM, a_name));
	}

	public CommandId getCommandId() {
		return m_commandId;
	}

	/** The label of the command (its name is its label code). */
	public String getDescription() {
		return new LabelResolver(Locale.getDefault()).getText(m_commandId.getName());
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean a_enabled) {
		m_enabled = a_enabled;
	}

	public void setHidden(boolean a_hidden) {
		m_hidden = a_hidden;
	}

	/** The state of the command for the client. */
	public CommandUpdate getCommandUpdate() {
		CommandUpdate update = new CommandUpdate();
		update.setId(m_commandId);
		update.setState(m_enabled ? VisualState.ENABLED : VisualState.DISABLED);
		update.setHidden(m_hidden);
		return update;
	}
}
