package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.CommandId;

/**
 * A command of the user (a toolbar, menu or form button command) for a session.
 */
@SuppressWarnings("serial")
public class FourGLCommand extends CallInfoBase {

	private CommandId m_commandId;

	/** For serialization. */
	protected FourGLCommand() {
	}

	public FourGLCommand(CommandId a_commandId) {
		m_commandId = a_commandId;
	}

	public CommandId getCommandId() {
		return m_commandId;
	}
}
