package com.branerix.gwtui.shared.events;

import java.io.Serializable;

/**
 * A new value of a field of a tuple; typed is false for a value that the server itself passes on (such as a zoom result).
 */
@SuppressWarnings("serial")
public class ChangeInfo implements Serializable {

	private String m_field;
	private int m_tuple;
	private String m_value;
	private boolean m_typed;

	/** For serialization. */
	protected ChangeInfo() {
	}

	public ChangeInfo(String a_field, int a_tuple, String a_value, boolean a_typed) {
		m_field = a_field;
		m_tuple = a_tuple;
		m_value = a_value;
		m_typed = a_typed;
	}

	public String getField() {
		return m_field;
	}

	public int getTuple() {
		return m_tuple;
	}

	public String getValue() {
		return m_value;
	}

	public boolean isTyped() {
		return m_typed;
	}
}
