package com.branerix.gwtui.shared;

import com.branerix.component.shared.VisualState;

import java.io.Serializable;

/**
 * The new state of a command of a session: enabled or disabled, or hidden.
 */
@SuppressWarnings("serial")
public class CommandUpdate implements Serializable {

	private CommandId m_id;
	private VisualState m_state;
	private boolean m_hidden;

	public CommandId getId() {
		return m_id;
	}

	public void setId(CommandId a_id) {
		m_id = a_id;
	}

	public VisualState getState() {
		return m_state;
	}

	public void setState(VisualState a_state) {
		m_state = a_state;
	}

	public boolean isHidden() {
		return m_hidden;
	}

	public void setHidden(boolean a_hidden) {
		m_hidden = a_hidden;
	}
}
