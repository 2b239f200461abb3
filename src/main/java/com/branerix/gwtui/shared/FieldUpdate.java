package com.branerix.gwtui.shared;

import com.branerix.component.shared.VisualState;

import java.io.Serializable;

/**
 * The new value of a field of a tuple, and its state when that changes (null keeps the state).
 */
@SuppressWarnings("serial")
public class FieldUpdate implements Serializable {

	private String m_name;
	private String m_value;
	private VisualState m_state;
	private boolean m_password;

	public String getName() {
		return m_name;
	}

	public void setName(String a_name) {
		m_name = a_name;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(String a_value) {
		m_value = a_value;
	}

	public VisualState getState() {
		return m_state;
	}

	public void setState(VisualState a_state) {
		m_state = a_state;
	}

	/** A password field shows its value masked. */
	public boolean isPassword() {
		return m_password;
	}

	public void setPassword(boolean a_password) {
		m_password = a_password;
	}
}
